/*
 * Reuses the all-recitations screen with a title that names the poem and the same list URL
 * narrowed by a poemId parameter.
 */
package com.kk.poem.activity;

import com.kk.poem.R;
import com.kk.poem.view.PoemRecordListFragment;

import java.util.LinkedHashMap;

/**
 * The recitations of one poem (_id), titled with its name
 * (pick_background_param_poem_mingcheng).
 */
public class PoemRecordArticleListActivity extends PoemHotRecordListActivity {

    @Override
    protected String getTitleText() {
        return getString(R.string.poem_name_article_audio_ref,
                getIntent().getStringExtra("pick_background_param_poem_mingcheng"));
    }

    @Override
    protected void setUpList(PoemRecordListFragment list) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // A missing _id is sent as "0". Unlike the base version, this setup does not call
        // setShowRecommend.
        params.put("poemId", String.valueOf(getIntent().getIntExtra("_id", 0)));
        list.setListUrl(LIST_URL);
        list.setExtraParams(params);
    }
}
