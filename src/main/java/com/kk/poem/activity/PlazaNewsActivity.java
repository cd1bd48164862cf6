/*
 * Reads two news counts from the launching intent, lets TabPagerActivity build a topic tab and a
 * friends' tab labelled with them, and then picks the opening page. The counts must be set before
 * the base onCreate runs, because that call asks getTabTitles for the labels. The page choice must
 * come after it, because viewPager exists only from then on.
 */
package com.kk.poem.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.kk.poem.R;
import com.kk.poem.view.PlazaFriendNewsFragment;
import com.kk.poem.view.PlazaTopicNewsFragment;

/**
 * The forum's news: new posts in followed topics and what followed users did, one tab each. A tab
 * shows the count of new items the caller passed, and the screen opens on the friends' tab when
 * only that one has news.
 */
public class PlazaNewsActivity extends TabPagerActivity {

    private int topicNewsCount;

    private int friendNewsCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate because the base class calls getTabTitles from there; with
        // these lines after it, both labels would be built from zero counts. A missing extra reads
        // as 0, so that tab shows no count.
        topicNewsCount = getIntent().getIntExtra("bbs_param_msg_topic_news_count", 0);
        friendNewsCount = getIntent().getIntExtra("bbs_param_msg_friend_news_count", 0);
        super.onCreate(savedInstanceState);
        // Example: topic 0 and friend 3 opens page 1, the friends' tab, and the pager's page
        // change then marks that tab selected. Topic 2 and friend 3 stays on page 0. The false
        // turns off the animation, so no swipe is seen.
        if (topicNewsCount == 0 && friendNewsCount > 0) {
            viewPager.setCurrentItem(1, false);
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.plaza_news_title;
    }

    @Override
    protected CharSequence[] getTabTitles() {
        return new CharSequence[]{tabTitle(R.string.plaza_news_topic_tab, topicNewsCount),
                tabTitle(R.string.plaza_news_friend_tab, friendNewsCount)};
    }

    private String tabTitle(int resId, int count) {
        String title = getString(resId);
        // With a count of 5 the label is the plaza_news_count format filled with the plain title
        // and 5; with 0 or less it is the plain title.
        return count > 0 ? getString(R.string.plaza_news_count, title, count) : title;
    }

    @Override
    protected Fragment createPage(int position) {
        // Position 0 pairs with the first label in getTabTitles, and any other position with the
        // second.
        return position == 0 ? new PlazaTopicNewsFragment() : new PlazaFriendNewsFragment();
    }
}
