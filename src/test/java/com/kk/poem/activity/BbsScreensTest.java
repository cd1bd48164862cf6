/*
 * Opens two forum screens straight from their intent extras: the news screen with its tab counts,
 * and a user's groups with the groups they joined or the list's empty message. setUp only resets
 * the app. The groups test starts the server itself and stops it in finally, even when an
 * assertion fails.
 */
package com.kk.poem.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The forum screens the first commit opens: the news and a user's groups. */
@RunWith(RobolectricTestRunner.class)
public class BbsScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        JobTestSupport.freshApp();
    }

    @Test
    public void newsOpensOnTheTabWithNewsAndShowsTheCounts() {
        // A topic count of 0 and a friend count of 3: the screen must open on tab 1, the tab that
        // has news. Only that tab's title carries a count.
        PlazaNewsActivity screen = Robolectric.buildActivity(PlazaNewsActivity.class,
                new Intent(app, PlazaNewsActivity.class).putExtra("bbs_param_msg_topic_news_count", 0)
                        .putExtra("bbs_param_msg_friend_news_count", 3)).setup().get();
        assertEquals(1, screen.viewPager.getCurrentItem());
        assertEquals("话题动态", screen.tabs[0].getTextView().getText().toString());
        assertEquals("好友动态（3）", screen.tabs[1].getTextView().getText().toString());
    }

    /** The first page of a user's groups: the groups they joined. */
    private ListView joinedGroups(final String userId) throws Exception {
        // openAndAwait waits for the screen's server answer before the list is read, so the
        // adapter already holds the groups.
        NetUserGroupActivity screen = ServerScreens.openAndAwait(() -> Robolectric.buildActivity(
                NetUserGroupActivity.class, new Intent(app, NetUserGroupActivity.class)
                        .putExtra("bbs_param_user_id", userId)).setup().get(), 1);
        // Fragment 0 is taken to be the joined-groups page.
        Fragment page = screen.getSupportFragmentManager().getFragments().get(0);
        return (ListView) page.getView().findViewById(R.id.bbs_group_list);
    }

    @Test
    public void aUsersGroupsOrWhatTheListSaysWithoutAny() throws Exception {
        JobTestSupport.startServer();
        try {
            // In the seed user 2 is in both groups and user 3 in none.
            ListView groups = joinedGroups("2");
            // ListView's adapter counts header and footer views, so they are subtracted to leave
            // only group rows.
            assertEquals(2, groups.getAdapter().getCount() - groups.getHeaderViewsCount()
                    - groups.getFooterViewsCount());
            // User 3 joined none, so the list shows its empty view with the joined-groups empty
            // string.
            View empty = joinedGroups("3").getEmptyView();
            assertEquals(View.VISIBLE, empty.getVisibility());
            assertEquals(app.getString(R.string.group_netuser_join_empty),
                    ((TextView) empty).getText().toString());
        } finally {
            JobTestSupport.stopServer();
        }
    }
}
