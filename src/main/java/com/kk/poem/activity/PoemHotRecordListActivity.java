/*
 * Puts a PoemRecordListFragment under a title bar, sets it to MODE_SAVED and lets setUpList give
 * it a list URL. getTitleText and setUpList are the hooks a subclass overrides, and onCreate calls
 * both. The fragment is looked up by tag first, so after a recreation the restored one is reused
 * rather than a second one being added.
 */
package com.kk.poem.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.FontUtils;
import com.kk.poem.view.PoemRecordListFragment;

/**
 * The latest recitations of all users, under the recommended reciters.
 */
public class PoemHotRecordListActivity extends BaseFragmentActivity implements View.OnClickListener {

    protected static final String LIST_URL = "http://bbs.example/api/audio/poemAllAudioList.do";

    /**
     * Tag under which the list fragment is added and later found again.
     */
    private static final String CONTENT_TAG = "record_list_content_tag";

    private PoemRecordListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_mine_poem_record);
        findViewById(R.id.image_back).setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.title_only_bar_name);
        titleText.setText(getTitleText());
        FontUtils.applyFont(this, titleText);

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager has already restored the fragment, and
        // adding another to the same container would stack two lists.
        fragment = (PoemRecordListFragment) fm.findFragmentByTag(CONTENT_TAG);
        if (fragment == null) {
            fragment = new PoemRecordListFragment();
            fm.beginTransaction().replace(R.id.content_layout, fragment, CONTENT_TAG).commit();
        }
        // recitations of many users: each row shows its reciter
        fragment.setMode(PoemRecordListFragment.MODE_SAVED);
        // Runs on a new and on a reused fragment alike, so the URL and options are set again on
        // every create.
        setUpList(fragment);
    }

    protected String getTitleText() {
        return getString(R.string.new_audio_poem);
    }

    /**
     * Default setup: the all-users list with the recommended reciters shown. Subclasses replace
     * the whole method.
     */
    protected void setUpList(PoemRecordListFragment list) {
        list.setListUrl(LIST_URL);
        list.setShowRecommend(true);
    }

    @Override
    public void onClick(View v) {
        // Goes through onBackPressed so that the back button also releases the player.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The list's player stops with the screen.
        fragment.releasePlayer();
        super.onBackPressed();
    }
}
