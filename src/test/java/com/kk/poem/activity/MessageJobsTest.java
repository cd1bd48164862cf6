/*
 * Covers the message centre, its unread badges, received comments and praise, notices, new fans,
 * follows and forum news. Each test signs in as qq-1001 where it needs to, then has another user
 * act on the server through Screens.asUser. Those actions must happen before the screen that
 * fetches them is opened, since screens load on open. fanWrites produces a comment on each of two
 * kinds of content, a praise and a follow, all from one user, and centreFromSideBar reaches the
 * centre the way the side bar does, so the counts fetched in main travel along. Network failure is
 * simulated with ServerScreens.serverDown and undone by restoring the poem.server property.
 */
package com.kk.poem.activity;

import static com.kk.poem.activity.ForumScreens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.view.MultiListView;
import com.kk.poem.view.SelectableTextButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.List;

/** Jobs O1-O8: the message centre and its badges, received messages, fans and follows, news. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    /** The new user another device signs in as; the server names it after its QQ id. */
    private static final String FAN = "诗友qq-2001";

    @Rule
    public final JobTestSupport.App app = new JobTestSupport.App();

    /** The new user comments on user 1's forum reply (4) and poem article (7), praises 4, follows user 1. */
    private static void fanWrites() throws Exception {
        // The text goes into a query string, so it is URL-encoded as UTF-8.
        String text = URLEncoder.encode("好诗", "UTF-8");
        Screens.asUser("qq-2001", "bbs.example/api/comment/add.do?articleId=4&content=" + text);
        // Appending "2" makes the second comment's text differ, so o2o3 can tell the poem-article
        // comment row from the forum one.
        Screens.asUser("qq-2001", "bbs.example/api/comment/add.do?articleId=7&content=" + text + "2");
        Screens.asUser("qq-2001", "bbs.example/api/article/praise.do?articleId=4");
        Screens.asUser("qq-2001", "forum.example/api/profile/follow.do?uid=1");
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The message centre as the side bar's message button opens it, with the counts it fetched. */
    private static MineMessageActivity centreFromSideBar() throws InterruptedException {
        MainActivity main = open(MainActivity.class, new Intent());
        SelectableTextButton message = main.findViewById(R.id.side_bar_message_btn);
        // The badge is the button's second child; it only turns visible once main has fetched the
        // unread counts.
        View badge = message.getChildAt(1);
        assertTrue(JobTestSupport.idleUntil(() -> badge.getVisibility() == View.VISIBLE));
        shadowOf(main).clearNextStartedActivities();
        message.performClick();
        // Clicking hides the badge at once, before any idling.
        assertEquals(View.GONE, badge.getVisibility());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MineMessageActivity.class.getName(), next.getComponent().getClassName());
        // The centre is opened with the very intent main started, so any extras main attached come
        // along.
        return open(MineMessageActivity.class, next);
    }

    @Test
    public void o1MessageBadgesShowUntilEachTabIsRead() throws Exception {
        JobTestSupport.login("qq-1001");
        fanWrites();
        MineMessageActivity centre = centreFromSideBar();
        // fanWrites leaves unread items of all three kinds: comments, praise and notices (the
        // follow).
        assertTrue(shown(centre, R.id.message_comment_tips));
        assertTrue(shown(centre, R.id.message_praise_tips));
        assertTrue(shown(centre, R.id.message_topic_notification_tips));
        View comments = centre.findViewById(R.id.mine_message_viewPager);
        // Selecting the forum tab leaves the comment tip on while the poem-article comment is
        // still unread; it goes only once the poem tab has been opened as well.
        comments.findViewById(R.id.bbs_tab_layout).performClick();
        assertTrue(shown(centre, R.id.message_comment_tips));
        comments.findViewById(R.id.shici_tab_layout).performClick();
        assertTrue(!shown(centre, R.id.message_comment_tips));
        centre.findViewById(R.id.message_topic_notification_btn).performClick();
        assertTrue(!shown(centre, R.id.message_topic_notification_tips));
    }

    @Test
    public void o2o3ReceivedCommentsAndPraise() throws Exception {
        JobTestSupport.login("qq-1001");
        fanWrites();
        MineMessageActivity centre = open(MineMessageActivity.class, new Intent());
        View root = centre.getWindow().getDecorView();
        // The row is matched by its texts joined with spaces: the fan's name, the relative time,
        // the comment and the title of what was commented on.
        assertTrue(JobTestSupport.idleUntil(() -> Screens.anyListShows(root, FAN + " 刚刚 好诗 本周精读")));
        centre.findViewById(R.id.mine_message_viewPager).findViewById(R.id.shici_tab_layout).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> Screens.anyListShows(root, "好诗2 气象开阔")));
        centre.findViewById(R.id.message_praise_btn).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> Screens.anyListShows(root, FAN + " 刚刚 本周精读")));
    }

    @Test
    public void o4TopicAuditNoticeOpensTheTopic() throws Exception {
        JobTestSupport.login("qq-1001");
        // The user posts a topic themselves; the audit notice names it by title through
        // bbs_topic_check_pass_system_msg.
        Screens.asUser("qq-1001", "forum.example/api/topic/add.do?type=0&title=" + URLEncoder.encode("秋兴", "UTF-8"));
        MineMessageActivity centre = open(MineMessageActivity.class, new Intent());
        centre.findViewById(R.id.message_topic_notification_btn).performClick();
        String notice = centre.getString(R.string.bbs_topic_check_pass_system_msg, "秋兴");
        View root = centre.getWindow().getDecorView();
        assertTrue(JobTestSupport.idleUntil(() -> Screens.anyListShows(root, notice)));
        ListView list = root.findViewById(R.id.bbs_mine_message_system_notification_list);
        shadowOf(centre).clearNextStartedActivities();
        // ListView positions count header views, so getHeaderViewsCount() is the position of the
        // first real row.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent next = shadowOf(centre).getNextStartedActivity();
        assertEquals(BBSTopicDetailActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void o4o6AFollowShowsAsANewFansNoticeAndAFollowMessage() throws Exception {
        JobTestSupport.login("qq-1001");
        // Only a follow is made, so the comment and praise tips must stay hidden while the notice
        // tip shows.
        Screens.asUser("qq-2001", "forum.example/api/profile/follow.do?uid=1");
        MineMessageActivity centre = centreFromSideBar();
        assertTrue(shown(centre, R.id.message_topic_notification_tips));
        assertTrue(!shown(centre, R.id.message_comment_tips) && !shown(centre, R.id.message_praise_tips)); // nothing unread there
        centre.findViewById(R.id.message_topic_notification_btn).performClick();
        View root = centre.getWindow().getDecorView();
        assertTrue(JobTestSupport.idleUntil(() -> Screens.anyListShows(root, FAN + "关注了你")));
        ListView list = root.findViewById(R.id.bbs_mine_message_system_notification_list);
        shadowOf(centre).clearNextStartedActivities();
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent fans = shadowOf(centre).getNextStartedActivity();
        assertEquals(BBSFriendRelateActivity.class.getName(), fans.getComponent().getClassName());
        // List type 10 is the fans list; o7 opens 10 for fans and 11 for follows.
        assertEquals(10, fans.getIntExtra("bbs_param_list_type", 0));

        // The same follow also appears among the IM system messages, as the fan's name followed by
        // msg_focus_user_request.
        ImSystemMessageActivity im = open(ImSystemMessageActivity.class, new Intent());
        ListView messages = im.findViewById(R.id.new_message_list);
        assertTrue(JobTestSupport.idleUntil(() -> Screens.listShows(messages, FAN + " " + im.getString(R.string.msg_focus_user_request))));
    }

    @Test
    public void o5NewFans() throws Exception {
        JobTestSupport.login("qq-1001");
        fanWrites();
        MineMessageNewFansActivity screen = open(MineMessageNewFansActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.bbs_mine_message_newfans_list);
        assertTrue(JobTestSupport.idleUntil(() -> Screens.listShows(list, FAN)));
        // Rows carry the group-owner auth label only for group owners, and this fan owns none.
        assertTrue(!Screens.listShows(list, screen.getString(R.string.bbs_mine_group_auth))); // a fan is no group owner
    }

    @Test
    public void o6JoinRequestOpensTheApplicant() throws Exception {
        // signed out the server refuses the list; the refresh still ends, so a pull asks again
        List<String> answered = ServerScreens.answered();
        // While signed out, exactly one request is answered and refused; a second one after
        // startRefresh shows the refresh ended and can run again.
        ImSystemMessageActivity refused = open(ImSystemMessageActivity.class, new Intent());
        assertTrue(JobTestSupport.idleUntil(() -> answered.size() == 1));
        ((MultiListView) refused.findViewById(R.id.new_message_list)).startRefresh();
        assertTrue(JobTestSupport.idleUntil(() -> answered.size() == 2));

        JobTestSupport.login("qq-1001");
        ImSystemMessageActivity screen = open(ImSystemMessageActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.new_message_list);
        assertTrue(JobTestSupport.idleUntil(() -> Screens.listShows(list, "浅吟低唱") && Screens.listShows(list, "诗词雅集")));
        shadowOf(screen).clearNextStartedActivities();
        // Each row is built fresh with getView(i, null, list) so its texts can be searched; the
        // one naming the applicant is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Screens.shows(list.getAdapter().getView(i, null, list), "浅吟低唱")) {
                list.performItemClick(null, i, i);
            }
        }
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(NetUserInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3", next.getStringExtra("bbs_param_user_id"));
        // String.valueOf makes the check pass whether the extra is stored as a number or a string.
        assertEquals("1", String.valueOf(next.getExtras().get("bbs_param_from_group_apply_id")));

        // a pull while the network is down keeps the messages; scrolling on asks for page 1 again, in their place
        int shown = list.getAdapter().getCount();
        List<String> pages = ServerScreens.answered();
        String server = ServerScreens.serverDown();
        ((MultiListView) list).startRefresh();
        // Only imMsgList requests are counted; others may also pass through the recorded list.
        assertTrue(JobTestSupport.idleUntil(() -> pages.stream().filter(u -> u.contains("imMsgList")).count() == 1));
        System.setProperty("poem.server", server);
        // With the server back, scrolling asks for page 1 again, and its rows replace the kept
        // ones instead of adding to them, so the count is unchanged.
        Screens.scrollToEnd(list);
        assertTrue(JobTestSupport.idleUntil(() -> pages.stream().filter(u -> u.contains("imMsgList")).count() == 2));
        assertEquals(shown, list.getAdapter().getCount());
    }

    /** The follow button's icon on a user's row, which changes once the server has answered. */
    private static int followIcon(ListView list, String user) {
        ImageView button = Screens.row(list, user).findViewById(R.id.related_user_item_focus_btn);
        // getCreatedFromResId returns the drawable resource the icon was loaded from, which is
        // compared with the followed and not-followed icons.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void o7FollowBackAFanAndTheCountsFollow() throws Exception {
        JobTestSupport.login("qq-1001");
        BBSFriendRelateActivity fans = open(BBSFriendRelateActivity.class, new Intent().putExtra("bbs_param_list_type", 10));
        ListView list = fans.findViewById(R.id.bbs_relate_user_list);
        assertTrue(JobTestSupport.idleUntil(() -> Screens.listShows(list, "浅吟低唱") && Screens.listShows(list, "东篱采菊")));
        // Following back a fan switches that row's icon to the already-followed drawable once the
        // server answers.
        Screens.row(list, "浅吟低唱").findViewById(R.id.related_user_item_focus_btn).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> followIcon(list, "浅吟低唱") == R.drawable.bbs_item_focus_user_already_slt));
        BBSFriendRelateActivity follows = open(BBSFriendRelateActivity.class, new Intent().putExtra("bbs_param_list_type", 11));
        ListView followList = follows.findViewById(R.id.bbs_relate_user_list);
        assertTrue(JobTestSupport.idleUntil(() -> Screens.listShows(followList, "浅吟低唱")));
        MineInfoActivity mine = open(MineInfoActivity.class, new Intent());
        // After the follow-back, the follow count on the user's info screen reads 2.
        String following = mine.getString(R.string.bbs_mine_info_focus, "2");
        assertTrue(JobTestSupport.idleUntil(() -> Screens.shows(mine.findViewById(R.id.mine_info_focus_btn), following)));

        // Unfollowing asks for confirmation first; button_ok in the latest dialog confirms it.
        Screens.row(followList, "浅吟低唱").findViewById(R.id.related_user_item_focus_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> followIcon(followList, "浅吟低唱") == R.drawable.bbs_item_focus_user_slt));
        // A fresh follows list is opened so the server's list is read again: the other followee
        // stays and the unfollowed user is gone.
        BBSFriendRelateActivity again = open(BBSFriendRelateActivity.class, new Intent().putExtra("bbs_param_list_type", 11));
        ListView againList = again.findViewById(R.id.bbs_relate_user_list);
        assertTrue(JobTestSupport.idleUntil(() -> Screens.listShows(againList, "东篱采菊")));
        assertTrue(!Screens.listShows(againList, "浅吟低唱"));
    }

    @Test
    public void o8ForumNewsOfFollowedUsers() throws Exception {
        JobTestSupport.login("qq-1001");
        // The news count extra is passed as the centre would pass it; followed users' topics are
        // expected to show.
        PlazaNewsActivity news = open(PlazaNewsActivity.class, new Intent().putExtra("bbs_param_msg_topic_news_count", 1));
        View root = news.getWindow().getDecorView();
        assertTrue(JobTestSupport.idleUntil(() -> Screens.anyListShows(root, "每日一诗") && Screens.anyListShows(root, "东篱采菊")));
    }

    @Test
    public void o8LoggedOutUserIsAskedToSignIn() throws Exception {
        // Without a login, the news screen shows bbs_not_login_tips in place of the list.
        PlazaNewsActivity news = open(PlazaNewsActivity.class, new Intent());
        View root = news.getWindow().getDecorView();
        assertTrue(JobTestSupport.idleUntil(() -> Screens.shows(root, news.getString(R.string.bbs_not_login_tips))));
        shadowOf(news).clearNextStartedActivities();
        // The login button in the empty view starts LoginActivity.
        root.findViewById(R.id.emptyView_login_btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
    }
}
