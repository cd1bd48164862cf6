/*
 * Lets the user write one text article for a topic and posts it as a form request, returning
 * RESULT_OK to the caller on success. The topic id and the current list size come from the intent.
 * contentWatcher keeps content in step with the edit box, and the save button passes it to
 * submitArticle with no image path. The server's state then decides between a success toast with
 * finish, opening login, or one of several failure toasts.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.net.article.FormCallback;
import com.kk.poem.net.article.FormRequest;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;

import java.io.File;
import java.util.LinkedHashMap;

public class BBSCreatePoetryEditArticleActivity extends BaseActivity implements
        View.OnClickListener {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "BBSCreatePoetryEditArticleActivity";

    private static final String ARTICLE_ADD_PATH = "api/article/add.do";

    private String content;
    private String topicId;
    /**
     * Count of existing entries taken from the intent, 0 if absent; used only for the header.
     */
    private int listSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_bbs_edit_poetry_article);
        topicId = getIntent().getStringExtra("bbs_param_topic_id");
        listSize = getIntent().getIntExtra("bbs_param_list_size", 0);
        initViews();
        ActivityTracker.track(this);
    }

    private void initViews() {
        TextView cancelBtn = (TextView) findViewById(R.id.edit_poetry_article_cancel);
        cancelBtn.setOnClickListener(this);

        TextView headerView = (TextView) findViewById(R.id.edit_poetry_title);
        // The header shows the new item's place out of the new total; with listSize 3 it reads
        // 4/4.
        headerView.setText((listSize + 1) + "/" + (listSize + 1));

        EditText editText = (EditText) findViewById(R.id.edit_poetry_article_content);
        editText.addTextChangedListener(contentWatcher);

        TextView saveBtn = (TextView) findViewById(R.id.edit_poetry_article_save);
        saveBtn.setOnClickListener(this);

        FontUtils.applyFont(getApplicationContext(), headerView, editText, cancelBtn, saveBtn);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_poetry_article_cancel:
                finish();
                break;
            case R.id.edit_poetry_article_save:
                // The image path is always null from this screen, so only the text decides whether
                // submitArticle goes ahead.
                submitArticle(topicId, this.content, null);
                break;

            default:
                break;
        }
    }

    private void submitArticle(String topicId, String content, String path) {
        // Content is not trimmed here, so text of only spaces counts as present and is sent.
        boolean hasText = !TextUtils.isEmpty(content);
        boolean hasImage = false;
        if (path != null) {
            File f = new File(path);
            if (f.exists()) {
                hasImage = true;
            }
        }
        if (!hasText && !hasImage) {
            showToast(R.string.bbs_input_topic_content_empty);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            showToast(R.string.network_disabled);
            return;
        }

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("topicId", topicId);
        // Empty content is sent as a single space, which can happen only when an image exists.
        map.put("content", TextUtils.isEmpty(content) ? " " : content);

        FormRequest request = new FormRequest();
        request.setCallback(new FormCallback() {

            @Override
            public void onNetworkError() {
                showToast(R.string.network_disabled);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(int state) {
                showToast(getString(R.string.poetry_comment_fail) + " code:"
                        + state);
            }

            @Override
            public void onSuccess(int state, Object data) {
                // A 200 state returns RESULT_OK and closes; -597 opens login; -549 and -530 each
                // show their own toast; any other state shows the server's message when data is a
                // String, else a generic failure toast.
                if (state == 200) {
                    showToast(R.string.poetry_comment_success);
                    finishWithResult();
                } else if (state == -597) {
                    openLogin();
                } else if (state == -549) {
                    showToast(R.string.comment_fail_duplicate);
                } else if (state == -530) {
                    showToast(R.string.comment_content_length_limit);
                } else {
                    if (data != null && data instanceof String) {
                        String msg = (String) data;
                        showToast(msg);
                    } else {
                        showToast(R.string.poetry_comment_fail);
                    }
                }
            }
        });
        request.submit("https://forum.example/" + ARTICLE_ADD_PATH, map, path);
    }

    private TextWatcher contentWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.toString().length() > 0) {
                content = editable.toString();
            } else {
                content = "";
            }
        }
    };

    private void finishWithResult() {
        // RESULT_OK is set before finishing, so a caller that started this screen for a result can
        // tell that a post was made.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("bbs_param_login_close_flag", true);
        startActivity(intent);
    }

}
