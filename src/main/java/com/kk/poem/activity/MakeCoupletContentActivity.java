/*
 * Lets the user edit a couplet title and text for a picture template, then returns the result to
 * the caller. The template's type code and a JSON picture description arrive as extras. The type
 * sets the heading and chooses which couplet file CoupletLoader fills the list from; tapping a row
 * copies it into the edit fields. Gson parses the picture info, whose earlier text fills the
 * fields. On confirm the fields are written back, and the info is serialized again and returned as
 * the activity result along with the type.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.bean.PoemPictureInfo;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.CoupletLoader;
import com.kk.poem.util.CoupletLoader.CoupletEntry;
import com.kk.poem.util.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class MakeCoupletContentActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MakePoemContentActivity";

    private ImageButton closeButton;

    private TextView confirmButton;

    private LinearLayout editContentLayout;

    private EditText titleEdit;

    private EditText contentEdit;

    private TextView classicText;

    private PoemPictureInfo pictureInfo;

    /**
     * -1 marks a missing type; both the type and the JSON extra are required.
     */
    private int paramType = -1;
    private String paramJson;
    private ListView poemsList;
    private TextView emptyView;
    private CoupletAdapter adapter;
    /**
     * Backs CoupletAdapter and is filled by loadPoems; it is never reassigned, so it is never
     * null.
     */
    private List<CoupletEntry> poemList = new ArrayList<CoupletEntry>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.make_poem_content);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 解析参数
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            paramType = bundle.getInt("make_poem_param_type", -1);
            paramJson = bundle.getString("make_poem_param_json");
        }

        // 参数错误关闭页面
        if (paramType == -1 || TextUtils.isEmpty(paramJson)) {
            finish();
        }

        closeButton = (ImageButton) findViewById(R.id.close_button_id);
        confirmButton = (TextView) findViewById(R.id.confirm_button_id);

        closeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        editContentLayout = (LinearLayout) findViewById(R.id.edit_content_layout);
        titleEdit = (EditText) findViewById(R.id.edit_title);
        // Title is capped at 5 characters and content at 36 characters in up to 4 lines. The
        // filters also cut text put in with setText, such as a long couplet tapped from the list.
        titleEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        contentEdit = (EditText) findViewById(R.id.edit_content);
        contentEdit.setMaxLines(4);
        contentEdit.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(36)
        });
        titleEdit.setHint(R.string.make_couplet_title);
        contentEdit.setHint(R.string.make_couplet_content);
        classicText = (TextView) findViewById(R.id.classic_text);
        // The scholar template hides the title field and gives the content a textbox background.
        // The other known types only set a heading, and unknown types leave the heading as
        // inflated.
        if (paramType == MakePoemTemplateActivity.SPRING_TYPE) {
            classicText.setText("春意盎然");
        } else if (paramType == MakePoemTemplateActivity.MONKEY_TYPE) {
            classicText.setText("金猴献瑞");
        }else if (paramType == MakePoemTemplateActivity.SCHOLAR_TYPE) {
            titleEdit.setVisibility(View.GONE);
            editContentLayout.setBackgroundResource(R.drawable.textbox_bg);
            classicText.setText("学子励志");
        }else if (paramType == MakePoemTemplateActivity.BLESSING_TYPE) {
            classicText.setText("祝福满满");
        }else if (paramType == MakePoemTemplateActivity.FESTIVAL_TYPE) {
            classicText.setText("福气春节");
        }
        poemsList = (ListView) findViewById(R.id.poems_lsw);
        adapter = new CoupletAdapter();
        poemsList.setAdapter(adapter);
        emptyView = (TextView) findViewById(R.id.emptyView);
        poemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap replaces both fields: the title, and the upper and lower lines joined by a
                // newline, with a further break after each punctuation mark.
                CoupletEntry entry = (CoupletEntry) parent.getItemAtPosition(position);
                if(entry != null){
                    titleEdit.setText(entry.title);
                    String poem = insertLineBreaks(entry.upperLine + "\n" + entry.lowerLine);
                    contentEdit.setText(poem);
                }
            }
        });

        pictureInfo = parseInfo(paramJson);

        if (pictureInfo != null) {
            // 设置默认值用于还原上一次的编辑内容
            if (pictureInfo.getTitle() != null && !TextUtils.isEmpty(pictureInfo.getTitle().getTitle())){
                titleEdit.setText(pictureInfo.getTitle().getTitle());
            }
            contentEdit.setText(pictureInfo.getContent().getContent());
        }

        FontUtils.applyFont(this, confirmButton, titleEdit, contentEdit, classicText);
        ActivityTracker.track(this);

        String fileName = null;
        if(paramType == MakePoemTemplateActivity.SPRING_TYPE){
            fileName = "couplet_chunyiangran.json";
        }else if(paramType == MakePoemTemplateActivity.MONKEY_TYPE){
            fileName = "couplet_jinhouxianrui.json";
        }else if(paramType == MakePoemTemplateActivity.SCHOLAR_TYPE){
            fileName = "couplet_xuezilizhi.json";
        }else if(paramType == MakePoemTemplateActivity.BLESSING_TYPE){
            fileName = "couplet_zhufumanman.json";
        }else if(paramType == MakePoemTemplateActivity.FESTIVAL_TYPE){
            fileName = "couplet_fuqichunjie.json";
        }

        // Unknown types fall back to the first template's file.
        if(TextUtils.isEmpty(fileName)){
            fileName = "couplet_chunyiangran.json";
        }

        loadPoems(fileName);
    }

    /**
     * Returns null for malformed JSON and prints the stack trace; restoring and writing back the
     * fields are then skipped.
     */
    private PoemPictureInfo parseInfo(String json) {
        PoemPictureInfo info = null;
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            info = gson.fromJson(json, PoemPictureInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * If parsing failed, pictureInfo is null and Gson writes the JSON literal null.
     */
    private String toJson() {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        return gson.toJson(pictureInfo);
    }

    private void submitResult() {
        String json = toJson();
        Intent intent = new Intent();
        intent.putExtra("make_poem_param_result_json", json);
        intent.putExtra("make_poem_param_result_type", paramType);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Each row shows the title and an "upper，lower" summary. Rows are recycled through a
     * ViewHolder tag, so fonts are applied only when a row is first inflated.
     */
    private class CoupletAdapter extends BaseAdapter {

        class ViewHolder {
            TextView nameView;
            TextView summaryView;
        }

        @Override
        public Object getItem(int position) {
            return getPoem(position);
        }

        @Override
        public int getCount() {
            return (poemList == null) ? 0 : poemList.size();
        }

        public CoupletEntry getPoem(int position) {
            return poemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.mingju_item, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.item_mingcheng);
                holder.summaryView = (TextView) convertView.findViewById(R.id.item_zhaiyao);
                convertView.setTag(holder);
                FontUtils.applyFont(getApplicationContext(), holder.nameView, holder.summaryView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CoupletEntry entry = poemList.get(position);
            String name = entry.title;

            if (!TextUtils.isEmpty(name)) {
                holder.nameView.setText(name);
            } else {
                // Untitled couplets are numbered from 1 by position; for example, position 2 shows
                // 第3幅.
                holder.nameView.setText("第" + (position + 1) + "幅");
            }

            String summary = entry.upperLine + "，" + entry.lowerLine;

            if (!TextUtils.isEmpty(summary)) {
                holder.summaryView.setText(summary);
            }

            return convertView;
        }
    }

    /**
     * Appends to the list rather than replacing it. A null or empty result leaves the list as it
     * was, and the adapter still refreshes.
     */
    private void loadPoems(String filename) {
        List<CoupletEntry> couplets = CoupletLoader.load(getApplicationContext(), filename);

        if (couplets != null && !couplets.isEmpty()) {
            poemList.addAll(couplets);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Adds a newline after each Chinese or ASCII comma, full stop or question mark. The loop
     * re-reads the growing length, and the inserted newline at j+1 is simply stepped over on the
     * next pass. For example, 春来，福到 becomes 春来，, a newline, then 福到.
     */
    private String insertLineBreaks(String poem) {
        StringBuilder rich = new StringBuilder();
        rich.append(poem);
        // insert line breaks
        for (int j = 0; j < rich.length(); j += 1) {
            char c = rich.charAt(j);
            if (c == '，' || c == '。' || c == ',' || c == '.' || c == '？' ||
                    c == '?') {
                rich.insert(j + 1, '\n');
            }
        }

        return rich.toString();
    }

    @Override
    public void onClick(View v) {
        // Close finishes without setting a result, so the caller gets RESULT_CANCELED.
        if (v.equals(closeButton)) {
            finish();
        } else if (v.equals(confirmButton)) {
            if (pictureInfo != null) {
                // The title is written back only if the parsed info has a title object; the
                // content is always written when the info parsed.
                if (pictureInfo.getTitle() != null) {
                    pictureInfo.getTitle().setTitle(titleEdit.getText().toString());
                }
                pictureInfo.getContent().setContent(contentEdit.getText().toString());
            }

            submitResult();
        }
    }
}
