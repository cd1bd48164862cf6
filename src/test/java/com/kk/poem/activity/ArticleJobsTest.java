/*
 * Robolectric tests that drive the forum article screens and the poem-article screens against the
 * test server, through the ForumScreens helpers. Each test opens an activity with its Intent
 * extras, taps views or fills in fields, then polls with idleUntil until a text, a toast, a
 * started activity or a server request shows up. A test that needs a signed-in reader calls
 * JobTestSupport.login before opening the screen that needs it. commentRules depends on that
 * order: its guest screen, opened before the login, sends the reply tap to LoginActivity.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.net.netbean.Article;
import com.kk.poem.net.netbean.PoemArticle;
import com.kk.poem.view.MultiListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** BBS article jobs (jobs.md L): an article's page, comments and their rules, praise, reports, poem articles. */
@RunWith(RobolectricTestRunner.class)
public class ArticleJobsTest {

    /**
     * JUnit builds a new test instance for each test method, so this rule surrounds every test on
     * its own.
     */
    @Rule
    public final JobTestSupport.App app = new JobTestSupport.App();

    /**
     * Builds the Intent that every forum article screen here is opened with. Only the article id
     * changes between tests: "1" is the article whose comments and praise the server has, and
     * "404" is one it reports as gone.
     */
    private static Intent article(String id) {
        Article a = new Article();
        a.setArticleId(id);
        a.setTopicId("1");
        a.setShouldLoadFromNetwork(1);
        return new Intent().putExtra("bbs_param_article", a);
    }

    @Test
    public void articlePageShowsItsComments() throws Exception {
        // idleUntil returns a boolean instead of failing by itself, so each poll is wrapped in
        // assertTrue.
        BBSArticleDetailActivity detail = open(BBSArticleDetailActivity.class, article("1"));
        assertTrue(idleUntil(() -> shows(detail, "月亮总让人想家")));
    }

    @Test
    public void goneArticleIsReported() throws Exception {
        // Nothing is shown for id "404", so the test only waits for the not-exists toast.
        open(BBSArticleDetailActivity.class, article("404"));
        assertTrue(idleUntil(() -> toasted(R.string.bbs_article_not_exists)));
    }

    @Test
    public void commentRules() throws Exception {
        // This screen is opened before any login, so the reply tap is expected to start
        // LoginActivity instead of posting.
        BBSArticleDetailActivity guest = open(BBSArticleDetailActivity.class, article("1"));
        ((EditText) guest.findViewById(R.id.bbs_article_reply_edit)).setText("好诗");
        guest.findViewById(R.id.bbs_article_reply_btn).performClick();
        assertEquals(LoginActivity.class.getName(), started(guest));

        // A new screen is opened after the login because the guest screen above was opened signed
        // out.
        JobTestSupport.login("qq-1001");
        BBSArticleDetailActivity detail = open(BBSArticleDetailActivity.class, article("1"));
        View comments = detail.findViewById(R.id.bbs_article_detail_list);
        assertTrue(idleUntil(() -> shows(comments, "月亮总让人想家"))); // the first page, which a post must follow
        EditText reply = (EditText) detail.findViewById(R.id.bbs_article_reply_edit);
        reply.setText("床前明月，千古同心。");
        detail.findViewById(R.id.bbs_article_reply_btn).performClick();
        // The post has to both toast success and appear in the comment list, which proves the list
        // is reloaded after posting.
        assertTrue(idleUntil(() -> toasted(R.string.comment_success) && shows(comments, "千古同心")));
        reply.setText("床前明月，千古同心。");
        // The same text sent again from the same screen must be refused as a duplicate, not posted
        // a second time.
        detail.findViewById(R.id.bbs_article_reply_btn).performClick();
        assertTrue(idleUntil(() -> toasted(R.string.comment_fail_duplicate)));
        // 501 characters is past the comment length limit, so this post is refused by its length.
        reply.setText("月".repeat(501));
        detail.findViewById(R.id.bbs_article_reply_btn).performClick();
        assertTrue(idleUntil(() -> toasted(R.string.comment_content_length_limit)));
    }

    @Test
    public void praiseTogglesTheCountAndThePraiseListCountsIt() throws Exception {
        BBSArticleDetailActivity detail = open(BBSArticleDetailActivity.class, article("1"));
        assertTrue(idleUntil(() -> shows(detail, "月亮总让人想家")));
        TextView praise = detail.findViewById(R.id.bbs_article_comment_praise_count);
        // Article "1" starts with one praise, and the first tap on the count raises it to "2".
        assertTrue(idleUntil(() -> "1".equals(praise.getText().toString())));
        praise.performClick();
        assertTrue(idleUntil(() -> "2".equals(praise.getText().toString())));

        // A second screen for the same article id reads the praise from the server, so its count
        // of 2 must match the tap above.
        ArticlePraiseListActivity list = open(ArticlePraiseListActivity.class,
                new Intent().putExtra("bbs_param_article_id", "1"));
        assertTrue(idleUntil(() -> shows(list, "青莲居士") && "2".equals(text(list, R.id.bbs_article_praise_count_text))));
        // A second tap on the same view withdraws the praise, so the count goes back to "1".
        praise.performClick();
        assertTrue(idleUntil(() -> "1".equals(praise.getText().toString())));
    }

    @Test
    public void articleIsReported() throws Exception {
        // The open-flag extra is passed here, and the report tap then opens a popup whose
        // report_btn is fetched through popupView.
        BBSArticleDetailActivity detail = open(BBSArticleDetailActivity.class,
                article("1").putExtra("bbs_param_topic_open_flag", true));
        detail.findViewById(R.id.report_topic_btn).performClick();
        popupView(R.id.report_btn).performClick();
        assertTrue(idleUntil(() -> toasted(R.string.bbs_report_success)));
    }

    @Test
    public void poemArticlePageShowsItsComments() throws Exception {
        PoemArticle a = new PoemArticle();
        a.setArticleId("5");
        a.setPoemId(1);
        // No login is done here, so the more-popup below must hide the delete button.
        PoemArticleDetailActivity detail = open(PoemArticleDetailActivity.class,
                new Intent().putExtra("param_poem_article", a));
        assertTrue(idleUntil(() -> shows(detail, "说得好。")));
        detail.findViewById(R.id.poem_article_detail_more_btn).performClick();
        assertEquals(View.GONE, popupView(R.id.delete_article_btn).getVisibility()); // not the reader's article
        // Tapping the poem name opens the poem itself: DetailActivity with _id equal to the
        // article's poem id, 1.
        detail.findViewById(R.id.poem_article_detail_name).performClick();
        Intent poem = shadowOf(detail).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), poem.getComponent().getClassName());
        assertEquals(1, poem.getIntExtra("_id", 0));

        // the server refuses the comments of an article it no longer has; each pull still asks again
        a.setArticleId("99");
        // The answered list is read again on each poll, so its count of comment-list requests
        // rises by exactly one per refresh: 1 after opening, then 2 and 3.
        List<String> answered = ServerScreens.answered();
        MultiListView gone = open(PoemArticleDetailActivity.class, new Intent().putExtra("param_poem_article", a))
                .findViewById(R.id.poem_article_detail_list);
        assertTrue(idleUntil(() -> answered.stream().filter(u -> u.contains("comment/list.do")).count() == 1));
        gone.startRefresh();
        assertTrue(idleUntil(() -> answered.stream().filter(u -> u.contains("comment/list.do")).count() == 2));
        gone.startRefresh();
        assertTrue(idleUntil(() -> answered.stream().filter(u -> u.contains("comment/list.do")).count() == 3));
    }

    @Test
    public void cancelledCommentLeavesNoDraft() throws Exception {
        JobTestSupport.login("qq-1001");
        PoemArticle a = new PoemArticle();
        a.setArticleId("5");
        a.setPoemId(1);
        PoemArticleDetailActivity detail = open(PoemArticleDetailActivity.class,
                new Intent().putExtra("param_poem_article", a));
        detail.findViewById(R.id.poem_article_comment_add_btn).performClick();
        // The dialog is kept from this first tap and read again at the end of the test.
        Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.dialog_article_edit_text)).setText("未完的话");
        comment.findViewById(R.id.dialog_article_cancel_btn).performClick();
        // Runs the work the cancel tap posted, so it is done before the comment button is tapped
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        detail.findViewById(R.id.poem_article_comment_add_btn).performClick();
        // The edit text of the dialog kept at the first tap must now be empty, so the typed draft
        // was cleared, not kept for reopening.
        assertEquals("", ((EditText) comment.findViewById(R.id.dialog_article_edit_text)).getText().toString());
    }

    @Test
    public void poemArticlesAreListed() throws Exception {
        // The poem's id and name are passed in the Intent the way the poem pages pass them.
        PoemArticleActivity list = open(PoemArticleActivity.class,
                new Intent().putExtra("_id", 1).putExtra("param_poem_name", "静夜思"));
        assertTrue(idleUntil(() -> shows(list, "千古名句")));
    }

    @Test
    public void articleOnAPoemIsWrittenAndListed() throws Exception {
        JobTestSupport.login("qq-1001");
        PoemArticleActivity list = open(PoemArticleActivity.class,
                new Intent().putExtra("_id", 1).putExtra("param_poem_name", "静夜思"));
        // the hot articles, then the first page of all articles under its header
        assertTrue(idleUntil(() -> shows(list, "千古名句") && shows(list, list.getString(R.string.poem_all_article))));
        // The add button opens the write dialog; its add button posts the text under poem 1.
        list.findViewById(R.id.poem_article_add_btn).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.dialog_article_edit_text)).setText("一轮明月，写尽游子心。");
        add.findViewById(R.id.dialog_article_add_btn).performClick();
        // The new article has to appear in the reloaded list as well as the success toast.
        assertTrue(idleUntil(() -> toasted(R.string.bbs_topic_publish_success) && shows(list, "写尽游子心")));
    }
}
