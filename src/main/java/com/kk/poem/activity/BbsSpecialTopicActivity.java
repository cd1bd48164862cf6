/*
 * Shows one forum special topic, and closes at once when the launching intent has no special id.
 * With an id, it sets up the title bar and back arrow, then places a SpecialTopicFragment in the
 * content area. That fragment is set to request specialListPath with the id as its only parameter
 * and to show the optional picture URL as its header.
 */
package com.kk.poem.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.FontUtils;
import com.kk.poem.view.SpecialTopicFragment;

import java.util.LinkedHashMap;

public class BbsSpecialTopicActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Relative path of the special-list request; showTopicFragment joins it to a fixed host to
     * build the fragment's request URL.
     */
    public static final String specialListPath = "/api/special/list.do";

    private static final String contentTag = "topic_content";
    private String specialId;
    private String picUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_special_topic);
        Intent intent = getIntent();
        specialId = intent.getStringExtra("bbs_param_special_id");
        if (TextUtils.isEmpty(specialId)) {
            finish();
        } else {
            picUrl = intent.getStringExtra("bbs_param_pic_url");
            findViewById(R.id.image_back).setOnClickListener(this);
            TextView titleView = (TextView) findViewById(R.id.title_only_bar_name);
            titleView.setText(R.string.bbs_special_topic);
            findViewById(R.id.title_only_bar_divider).setVisibility(View.VISIBLE);

            Context context = getApplicationContext();
            FontUtils.applyFont(context, titleView);

            showTopicFragment();
        }
    }

    private void showTopicFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Looking up the tag first lets a fragment the manager restored keep its own state; only a
        // freshly created fragment gets the request URL, the specialId parameter and the header
        // picture.
        SpecialTopicFragment topicFragment = (SpecialTopicFragment) fragmentManager.findFragmentByTag(contentTag);
        if (topicFragment == null) {
            topicFragment = SpecialTopicFragment.newInstance();
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("specialId", specialId);
            topicFragment.setRequestUrl("http://forum.example/" + specialListPath);
            topicFragment.setRequestParams(params);
            topicFragment.setHeaderUrl(picUrl);
        }
        transaction.replace(R.id.spacial_content_layout, topicFragment, contentTag);
        // This commit does not throw if the activity state was already saved, but the transaction
        // may then be lost.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
        }
    }

}
