/*
 * Robolectric tests of the forum's topic screens; each test opens a screen through
 * ForumScreens.open, polls with idleUntil until the server's data shows, and reads rows back with
 * the Screens helpers. The App rule from JobTestSupport wraps every test, and tests call
 * JobTestSupport.login before acting as a user. Topic pages are opened with the topic id in a push
 * extra. Several tests chain screens: a topic saved in one editor is then looked for in the user's
 * topic list, in the message centre's notices or on its own page.
 */
package com.kk.poem.activity;

import static com.kk.poem.JobTestSupport.idleUntil;
import static com.kk.poem.activity.ForumScreens.open;
import static com.kk.poem.activity.ForumScreens.popupView;
import static com.kk.poem.activity.ForumScreens.shows;
import static com.kk.poem.activity.ForumScreens.started;
import static com.kk.poem.activity.ForumScreens.text;
import static com.kk.poem.activity.ForumScreens.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.view.FunnyTopicFragment;
import com.kk.poem.view.FunnyTopicFragment2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** BBS topic jobs (jobs.md K): the topic lists, a topic's page, following, replying, creating, poetry. */
@RunWith(RobolectricTestRunner.class)
public class TopicJobsTest {

    @Rule
    public final JobTestSupport.App app = new JobTestSupport.App();

    /**
     * The push_poem_bbs_detail extra carries the topic id, e.g. "404" for a topic the server does
     * not have.
     */
    private static Intent topic(String id) {
        return new Intent().putExtra("push_poem_bbs_detail", id);
    }

    /**
     * Builds a Topic with only its id and title set, enough to open the editor on an existing
     * topic.
     */
    private static Topic topicBean(String id, String title) {
        Topic t = new Topic();
        t.setTopicId(id);
        t.setTitle(title);
        return t;
    }

    /** The view of the forum tab's page of the given type, once it is made. */
    private static View page(MainActivity main, Class<? extends Fragment> type) {
        // Looks exactly one level down, at the main activity's fragments and then at
        // BbsMainFragment's children; it returns null until the page exists, so callers poll.
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof BbsMainFragment) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(page)) {
                        return page.getView();
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void hotPageFeaturesTopTopicsUnderTheBannersAndPlazaListsTheOthers() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent());
        main.findViewById(R.id.side_bar_chashe_btn).performClick();
        // Waits until the hot page exists, lists its topic and shows the banner text, since these
        // load separately.
        assertTrue(idleUntil(() -> page(main, FunnyTopicFragment.class) != null
                && Screens.anyListShows(page(main, FunnyTopicFragment.class), "每天分享一首喜欢的诗")
                && Screens.shows(page(main, FunnyTopicFragment.class).findViewById(R.id.bbs_banner_view), "每日一诗")));
        View hot = page(main, FunnyTopicFragment.class);
        // A topic that is not featured is absent from the hot page and shows up only on the plaza
        // page.
        assertFalse(Screens.anyListShows(hot, "读书心得"));
        assertEquals(View.GONE, main.findViewById(R.id.create_group_btn).getVisibility()); // only the group tab's
        // Switches to the second page, FunnyTopicFragment2.
        main.findViewById(R.id.bbs_main_title_qingcha).performClick();
        assertTrue(idleUntil(() -> Screens.anyListShows(page(main, FunnyTopicFragment2.class), "读书心得")));
        // Screens.listShowing picks the list that holds the title, and Screens.row picks the row
        // inside it.
        View plain = Screens.row(Screens.listShowing(page(main, FunnyTopicFragment2.class), "读书心得"), "读书心得");
        assertFalse(Screens.shows(plain, main.getString(R.string.label_line_group_text))); // no top mark
    }

    @Test
    public void specialTopicListsItsTopics() throws Exception {
        // Special id "1" lists both topics, 春日诗会 and 每日一诗.
        BbsSpecialTopicActivity special = open(BbsSpecialTopicActivity.class,
                new Intent().putExtra("bbs_param_special_id", "1"));
        assertTrue(idleUntil(() -> shows(special, "春日诗会") && shows(special, "每日一诗")));
    }

    @Test
    public void topicPageShowsTheTopicAndItsReplies() throws Exception {
        BBSTopicDetailActivity detail = open(BBSTopicDetailActivity.class, topic("1"));
        // Waits for both the topic text and a reply to load; the title check after it then needs
        // no wait.
        assertTrue(idleUntil(() -> shows(detail, "孤篇盖全唐") && shows(detail, "每次读都想家")));
        assertTrue(shows(detail, "每天分享一首喜欢的诗"));
    }

    @Test
    public void goneTopicClosesItsPage() throws Exception {
        BBSTopicDetailActivity detail = open(BBSTopicDetailActivity.class, topic("404"));
        // Topic 404 does not exist, so its page finishes itself and toasts bbs_topic_not_exists.
        assertTrue(idleUntil(detail::isFinishing));
        assertTrue(toasted(R.string.bbs_topic_not_exists));
    }

    /** A topic's page once it shows the topic and its first page of replies, which a reply must follow. */
    private static BBSTopicDetailActivity openWithItsReplies(String id) throws InterruptedException {
        BBSTopicDetailActivity detail = open(BBSTopicDetailActivity.class, topic(id));
        // The bbs_article_empty text shows that the reply list has finished loading, and loaded
        // empty.
        assertTrue(idleUntil(() -> shows(detail, "读诗读史") && shows(detail, detail.getString(R.string.bbs_article_empty))));
        return detail;
    }

    @Test
    public void followTopicToggles() throws Exception {
        BBSTopicDetailActivity guest = open(BBSTopicDetailActivity.class, topic("3"));
        // As a guest, tapping follow starts LoginActivity instead.
        guest.findViewById(R.id.bbs_topic_detail_follow_btn).performClick();
        assertEquals(LoginActivity.class.getName(), started(guest));

        JobTestSupport.login("qq-1001");
        // After logging in, a new page is opened; the guest page is not reused.
        BBSTopicDetailActivity detail = open(BBSTopicDetailActivity.class, topic("3"));
        assertTrue(idleUntil(() -> shows(detail, "读诗读史")));
        // The first click follows and the second unfollows, each one confirmed by the text it
        // shows on the page.
        detail.findViewById(R.id.bbs_topic_detail_follow_btn).performClick();
        assertTrue(idleUntil(() -> shows(detail, detail.getString(R.string.follow_topic_success))));
        detail.findViewById(R.id.bbs_topic_detail_follow_btn).performClick();
        assertTrue(idleUntil(() -> shows(detail, detail.getString(R.string.unfollow_topic_success))));
    }

    @Test
    public void replyIsListedAndTooLongReplyIsRefused() throws Exception {
        JobTestSupport.login("qq-1001");
        BBSTopicDetailActivity detail = openWithItsReplies("3");
        EditText reply = (EditText) detail.findViewById(R.id.bbs_topic_reply_edit);
        reply.setText("以史为鉴，可以知兴替。");
        // The reply is confirmed by a toast and then appears in the list.
        detail.findViewById(R.id.bbs_topic_reply_btn).performClick();
        assertTrue(idleUntil(() -> toasted(R.string.comment_success)));
        assertTrue(idleUntil(() -> shows(detail, "可以知兴替")));

        // A reply of 5001 characters is refused with comment_content_length_limit.
        reply.setText("长".repeat(5001));
        detail.findViewById(R.id.bbs_topic_reply_btn).performClick();
        assertTrue(idleUntil(() -> toasted(R.string.comment_content_length_limit)));
    }

    /**
     * Distinct substrings of topic 1's three replies; any row containing one of them counts as
     * that reply.
     */
    private static final List<String> REPLIES = List.of("想家", "孤篇", "初见月");

    /** The replies of topic 1 in the order its page lists them. */
    private static List<String> replyOrder(BBSTopicDetailActivity detail) {
        // Goes through the rows in list order and adds every marker each row contains; rows
        // without a marker, such as headers, are skipped.
        List<String> order = new ArrayList<>();
        for (String row : Screens.rows((AbsListView) detail.findViewById(R.id.bbs_topic_detail_list))) {
            REPLIES.stream().filter(row::contains).forEach(order::add);
        }
        return order;
    }

    @Test
    public void repliesSortNewestFirstOldestFirstOrMostPraisedFirst() throws Exception {
        // Two users praise article 1 and a third adds the reply 江畔何人初见月, each request made as that
        // user before the page opens.
        Screens.asUser("qq-3101", "bbs.example/api/article/praise.do?articleId=1");
        Screens.asUser("qq-3102", "bbs.example/api/article/praise.do?articleId=1");
        // URLEncoder.encode percent-encodes the Chinese text as UTF-8 for the query string.
        Screens.asUser("qq-3103", "bbs.example/api/article/add.do?topicId=1&content="
                + URLEncoder.encode("江畔何人初见月", StandardCharsets.UTF_8));
        BBSTopicDetailActivity detail = open(BBSTopicDetailActivity.class, topic("1"));
        // The default order is newest first, so the reply just added comes first.
        assertTrue(idleUntil(() -> replyOrder(detail).equals(List.of("初见月", "孤篇", "想家"))));
        detail.findViewById(R.id.article_head_order_view).performClick();
        // article_head_order_view switches to oldest first, the exact reverse.
        assertTrue(idleUntil(() -> replyOrder(detail).equals(List.of("想家", "孤篇", "初见月"))));
        detail.findViewById(R.id.article_head_hot_view).performClick();
        // article_head_hot_view sorts by praise, giving 想家, then 初见月, then 孤篇.
        assertTrue(idleUntil(() -> replyOrder(detail).equals(List.of("想家", "初见月", "孤篇"))));
    }

    @Test
    public void aReplyIsCopiedAndItsAuthorDeletesIt() throws Exception {
        JobTestSupport.login("qq-1001");
        BBSTopicDetailActivity detail = openWithItsReplies("3");
        ((EditText) detail.findViewById(R.id.bbs_topic_reply_edit)).setText("以史为鉴，可以知兴替。");
        detail.findViewById(R.id.bbs_topic_reply_btn).performClick();
        AbsListView list = detail.findViewById(R.id.bbs_topic_detail_list);
        assertTrue(idleUntil(() -> Screens.listShows(list, "可以知兴替")));
        // The row view is found once and kept for both the copy and the delete.
        View mine = Screens.row(list, "可以知兴替");

        // A long press on the content opens a popup, whose copy_all_text item puts the whole reply
        // on the clipboard.
        mine.findViewById(R.id.bbs_article_item_content).performLongClick();
        popupView(R.id.copy_all_text).performClick();
        assertTrue(toasted(R.string.copy_success));
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("以史为鉴，可以知兴替。", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // On the user's own reply this button, once confirmed with button_ok, removes the reply
        // from the list.
        mine.findViewById(R.id.bbs_article_item_focus_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertTrue(idleUntil(() -> !Screens.listShows(list, "可以知兴替")));
    }

    /** Opens the topic editor, fills in the title and the text and submits them. */
    private static BBSCreateTopicActivity submitTopic(Intent intent, String title, String text) {
        BBSCreateTopicActivity editor = open(BBSCreateTopicActivity.class, intent);
        ((EditText) editor.findViewById(R.id.bbs_create_topic_title_edit)).setText(title);
        ((EditText) editor.findViewById(R.id.bbs_create_topic_content_edit)).setText(text);
        editor.findViewById(R.id.create_topic_submit_text).performClick();
        return editor;
    }

    @Test
    public void createdTopicIsPublishedAndAGroupTopicNeedsMembership() throws Exception {
        JobTestSupport.login("qq-1001");
        BBSCreateTopicActivity create = submitTopic(new Intent(), "咏月诗集", "写月亮的诗，大家来贴。");
        // Right after the tap, the button still shows its submit label and the title field still
        // shows its default hint.
        assertEquals(create.getString(R.string.bbs_create_topic_submit), text(create, R.id.create_topic_submit_text));
        assertEquals(create.getString(R.string.bbs_input_topic_title_hint),
                ((EditText) create.findViewById(R.id.bbs_create_topic_title_edit)).getHint().toString());
        // The editor finishes once the topic has been saved.
        assertTrue(idleUntil(create::isFinishing));
        BBSMineTopicActivity mine = open(BBSMineTopicActivity.class, new Intent());
        // On this screen, create_topic_btn shows the topics the user has created.
        mine.findViewById(R.id.create_topic_btn).performClick();
        assertTrue(idleUntil(() -> shows(mine, "咏月诗集")));

        // Edit type 2 with group id "2" is a group topic; this user is not a member of that group,
        // so the server refuses it.
        submitTopic(new Intent().putExtra("bbs_param_topic_edit_type", 2).putExtra("bbs_param_group_id", "2"),
                "宋词同读", "一起读宋词。");
        assertTrue(idleUntil(() -> toasted(R.string.bbs_create_topic_unauthorized)));
    }

    /** The system notices of the message centre, once they show the text. */
    private static boolean noticed(String text) throws InterruptedException {
        // Opens a new message centre on every call and switches to the topic notices; the caller
        // asserts the returned boolean.
        MineMessageActivity centre = open(MineMessageActivity.class, new Intent());
        centre.findViewById(R.id.message_topic_notification_btn).performClick();
        return idleUntil(() -> Screens.anyListShows(centre.getWindow().getDecorView(), text));
    }

    @Test
    public void aTopicWithAListedWordFailsItsAuditAndPassesOnceEdited() throws Exception {
        JobTestSupport.login("qq-1001");
        // The title contains 代购, a word on the audit list, so the topic is saved but fails its
        // audit.
        BBSCreateTopicActivity create = submitTopic(new Intent(), "代购诗集", "好书便宜卖。");
        assertTrue(idleUntil(create::isFinishing));
        // The expected notice is the format string with the topic title filled in.
        assertTrue(noticed(create.getString(R.string.bbs_topic_check_not_pass_system_msg, "代购诗集")));

        BBSMineTopicActivity mine = open(BBSMineTopicActivity.class, new Intent());
        mine.findViewById(R.id.create_topic_btn).performClick();
        String rejected = mine.getString(R.string.bbs_topic_check_not_pass);
        AbsListView[] created = new AbsListView[1]; // the list of the page of created topics
        // Polls until the created-topics list shows the title on a row that also carries the
        // rejected label; the array carries that list out of the lambda.
        assertTrue(idleUntil(() -> (created[0] = Screens.listShowing(mine.getWindow().getDecorView(), "代购诗集")) != null
                && Screens.rows(created[0]).stream().anyMatch(t -> t.contains("代购诗集") && t.contains(rejected))));
        List<String> rows = Screens.rows(created[0]);
        int row = 0;
        // Finds the row's index in Screens.rows order and uses it as the item position; the wait
        // above ensures such a row exists, so the loop always stops.
        while (!rows.get(row).contains("代购诗集")) {
            row++;
        }
        created[0].performItemClick(null, row, 0);
        // Confirming the dialog starts the editor again on the rejected topic, and its intent is
        // taken from the activities the list screen started.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        Intent reedit = shadowOf(mine).getNextStartedActivity();
        // The new title 咏物诗集 contains no listed word, so the topic passes and the passed notice
        // follows.
        BBSCreateTopicActivity edit = submitTopic(reedit, "咏物诗集", "好书共读。");
        assertTrue(idleUntil(edit::isFinishing));
        assertTrue(noticed(create.getString(R.string.bbs_topic_check_pass_system_msg, "咏物诗集")));
        BBSMineTopicActivity again = open(BBSMineTopicActivity.class, new Intent());
        again.findViewById(R.id.create_topic_btn).performClick();
        // A newly opened list must show the new title with no row marked as rejected.
        assertTrue(idleUntil(() -> (created[0] = Screens.listShowing(again.getWindow().getDecorView(), "咏物诗集")) != null
                && Screens.rows(created[0]).stream().noneMatch(t -> t.contains(rejected))));
    }

    @Test
    public void editedTopicKeepsTheNewTitle() throws Exception {
        JobTestSupport.login("qq-1001");
        // Passing a Topic opens the editor on topic 1, so submitting saves over that topic instead
        // of creating a new one.
        BBSCreateTopicActivity edit = submitTopic(new Intent().putExtra("bbs_param_topic", topicBean("1", "每日一诗")),
                "每日一首诗", "分享喜欢的诗。");
        assertTrue(idleUntil(edit::isFinishing));
        BBSTopicDetailActivity detail = open(BBSTopicDetailActivity.class, topic("1"));
        // Topic 1's page then shows the new text.
        assertTrue(idleUntil(() -> shows(detail, "分享喜欢的诗。")));
    }

    @Test
    public void poetryCollectionsAreListedCreatedAndFilled() throws Exception {
        // Another user's collections are listed before anyone logs in.
        BBSPoetryManagerActivity theirs = open(BBSPoetryManagerActivity.class,
                new Intent().putExtra("bbs_param_user_id", "2"));
        assertTrue(idleUntil(() -> shows(theirs, "春日诗会")));

        JobTestSupport.login("qq-1001");
        BBSCreatePoetryEditTopicActivity create = open(BBSCreatePoetryEditTopicActivity.class, new Intent());
        ((EditText) create.findViewById(R.id.edit_poetry_content)).setText("秋日集");
        create.findViewById(R.id.edit_poetry_name_save_btn).performClick();
        assertTrue(idleUntil(create::isFinishing));
        // The created collection comes back in the result intent, and its topic id is then used to
        // add a poem to it.
        Topic made = org.robolectric.Shadows.shadowOf(create).getResultIntent().getParcelableExtra("bbs_param_topic");

        BBSCreatePoetryEditArticleActivity add = open(BBSCreatePoetryEditArticleActivity.class,
                new Intent().putExtra("bbs_param_topic_id", made.getTopicId()));
        ((EditText) add.findViewById(R.id.edit_poetry_article_content)).setText("空山新雨后，天气晚来秋。");
        add.findViewById(R.id.edit_poetry_article_save).performClick();
        assertTrue(idleUntil(add::isFinishing));
        // The collection's view page then shows the poem just added.
        BBSViewPoetryActivity view = open(BBSViewPoetryActivity.class, new Intent().putExtra("bbs_param_topic", made));
        assertTrue(idleUntil(() -> shows(view, "天气晚来秋")));
    }

    @Test
    public void myTopicsAndAnotherUsersTopics() throws Exception {
        JobTestSupport.login("qq-1001");
        BBSMineTopicActivity mine = open(BBSMineTopicActivity.class, new Intent());
        // create_topic_btn and publish_article_btn switch between the user's created topics and
        // published articles.
        mine.findViewById(R.id.create_topic_btn).performClick();
        assertTrue(idleUntil(() -> shows(mine, "唐诗精读")));
        mine.findViewById(R.id.publish_article_btn).performClick();
        assertTrue(idleUntil(() -> shows(mine, "王维《山居秋暝》")));
        BBSNetUserTopicActivity theirs = open(BBSNetUserTopicActivity.class,
                new Intent().putExtra("bbs_param_user_id", "2"));
        assertTrue(idleUntil(() -> shows(theirs, "每日一诗")));
    }

    @Test
    public void createMenuIsForApprovedUsersOnly() throws Exception {
        JobTestSupport.login("qq-1001");
        MainActivity main = open(MainActivity.class, new Intent());
        main.findViewById(R.id.side_bar_chashe_btn).performClick();
        // Polls because the button only exists once the forum tab has been built.
        assertTrue(idleUntil(() -> main.findViewById(R.id.create_topic_btn) != null));
        main.findViewById(R.id.create_topic_btn).performClick();
        // For qq-1001 the button opens a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        JobTestSupport.login("qq-2000");
        MainActivity other = open(MainActivity.class, new Intent());
        other.findViewById(R.id.side_bar_chashe_btn).performClick();
        assertTrue(idleUntil(() -> other.findViewById(R.id.create_topic_btn) != null));
        other.findViewById(R.id.create_topic_btn).performClick();
        // For qq-2000 the same button starts BBSCreateTopicDescActivity instead of opening a
        // dialog.
        assertEquals(BBSCreateTopicDescActivity.class.getName(), started(other));
    }
}
