/*
 * Opens DetailActivity for a poem id and reads its reading pages: page finds a PoemDetailFragment
 * by the reading type's tag, and content reads its text or "" while the page or its view is
 * missing. Polling can therefore start before the pages exist without a null failure. Tests cover
 * the text, the dictionary popup, the annotation and author pages and their package downloads, the
 * bar's functions, swipes and the view stat sent to the server.
 */
package com.kk.poem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.account.ConditionRecorder;
import com.kk.poem.net.RecordingServer;
import org.robolectric.shadows.ShadowToast;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import com.kk.poem.download.FontDownloadChecker;
import org.robolectric.shadows.ShadowDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs C1 to C10 and D1, D4, D6: a poem's detail screen, its functions and its audio. */
@RunWith(RobolectricTestRunner.class)
public class DetailJobsTest {

    @Rule
    public final JobTestSupport.App app = new JobTestSupport.App();

    static DetailActivity open(int poemId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("_id", poemId);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    static PoemDetailFragment page(DetailActivity detail, String type) {
        return (PoemDetailFragment) detail.getSupportFragmentManager().findFragmentByTag(type);
    }

    static String content(DetailActivity detail, String type) {
        PoemDetailFragment page = page(detail, type);
        return page == null || page.getView() == null ? ""
                : ((TextView) page.getView().findViewById(R.id.poem_content_tv)).getText().toString();
    }

    /** A finger's tap at (x, y) of a view. */
    static void tap(View v, float x, float y) {
        // Down at time 0 and up at 50 ms on the same point, so the view sees a short tap rather
        // than a press or a drag.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void readsThePoemItsAnnotationsAuthorAndCharacters() throws Exception {
        DetailActivity detail = open(1);
        assertTrue(JobTestSupport.idleUntil(() -> content(detail, "read_type_wen").startsWith("床前明月光")));

        // C7: a tapped character is looked up in the dictionary
        TextView text = page(detail, "read_type_wen").getView().findViewById(R.id.poem_content_tv);
        // Idling lets the first layout pass run, since getLayout stays null until the text is laid
        // out.
        shadowOf(Looper.getMainLooper()).idle();
        tap(text, text.getTotalPaddingLeft() + text.getLayout().getLineLeft(0) + 1, text.getTotalPaddingTop() + 1);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertEquals("床", ((TextView) popup.getContentView().findViewById(R.id.view_text_select_zi)).getText().toString());
        assertTrue(((TextView) popup.getContentView().findViewById(R.id.view_text_select_pinyin)).getText().length() > 0);

        // C2: annotations need their package: the dialog downloads it, then the page shows
        detail.findViewById(R.id.detail_function_zhushi_btn).performClick();
        // The OK button downloads the annotation package that the page needs.
        ShadowDialog.getLatestDialog().findViewById(R.id.view_confirm_ok).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> FontDownloadChecker.isInstalled("poem_zhujie")));
        // Switching to the main text and back makes the annotation page load again, now that the
        // package is there.
        detail.findViewById(R.id.detail_function_zhengwen_btn).performClick();
        detail.findViewById(R.id.detail_function_zhushi_btn).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> content(detail, "read_type_zhu").contains("静夜思")));

        // C3: the author line, once its package is downloaded the same way
        View author = page(detail, "read_type_wen").getView().findViewById(R.id.poem_author_tv);
        // Without the author package, a tap on the author line brings up the download dialog.
        // After the download, a second tap opens the author page.
        tap(author, 1, 1);
        assertTrue(JobTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(R.id.view_confirm_ok).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> FontDownloadChecker.isInstalled("poem_zuozhe")));
        tap(author, 1, 1);
        assertTrue(JobTestSupport.idleUntil(() -> content(detail, "read_type_zuo").contains("李白")));

        // a poem and an author that the packages lack: the pages say there is none
        DetailActivity other = open(18);
        assertTrue(JobTestSupport.idleUntil(() -> content(other, "read_type_wen").startsWith("鹅")));
        other.findViewById(R.id.detail_function_zhushi_btn).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> other.getString(R.string.empty_zhujie).equals(content(other, "read_type_zhu"))));
        other.findViewById(R.id.detail_function_zhengwen_btn).performClick();
        tap(page(other, "read_type_wen").getView().findViewById(R.id.poem_author_tv), 1, 1);
        assertTrue(JobTestSupport.idleUntil(() -> other.getString(R.string.empty_zuozhe).equals(content(other, "read_type_zuo"))));
    }

    @Test
    public void barFavouritesFontArticlesHistoryAndSwipes() throws Exception {
        // LinkedHashSet drops the second -1 and keeps order, leaving -1, 1, 2. Poem 1 is then the
        // first poem and poem 2 the last.
        DetailActivity.POEM_IDS = new LinkedHashSet<Integer>(List.of(-1, 1, 2, -1));
        // With poem_param_update_read set, opening records poem 1 as the last one read.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                        .putExtra("_id", 1).putExtra("poem_param_update_read", true)).setup().get();
        // C5: the read position is recorded
        assertEquals(1, ConditionRecorder.getInstance(detail).getLastPoemId());
        // C9: the article count from the server, which opens the poem's articles
        TextView count = detail.findViewById(R.id.detail_bar_comment_count_text);
        // The server answers with two articles for poem 1, and that count arrives asynchronously.
        assertTrue(JobTestSupport.idleUntil(() -> count.getText().toString().contains("2")));
        detail.findViewById(R.id.detail_bar_comment_layout).performClick();
        assertEquals(1, BrowseJobsTest.next(detail, PoemArticleActivity.class).getIntExtra("_id", 0));

        // C6: the favourite toggles
        TextView tip = detail.findViewById(R.id.bar_readlist_add_tips_text);
        // Each click toggles the favourite, and the tip reports an add, then a removal.
        detail.findViewById(R.id.bar_readlist_btn).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> detail.getString(R.string.fav_add_success).equals(tip.getText().toString())));
        detail.findViewById(R.id.bar_readlist_btn).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> detail.getString(R.string.fav_del_success).equals(tip.getText().toString())));

        // C8: the more menu's font size
        detail.findViewById(R.id.bar_more_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.view_more_font_large).performClick();
        TextView text = page(detail, "read_type_wen").getView().findViewById(R.id.poem_content_tv);
        // A tolerance of 0.1 absorbs float rounding between the dimension and the applied text
        // size.
        assertEquals(detail.getResources().getDimension(R.dimen.text_size_big), text.getTextSize(), 0.1f);

        // C4: a swipe up at the first poem, then right to the next, then right at the last
        detail.onSwipeUp();
        assertEquals(detail.getString(R.string.first_poem), ShadowToast.getTextOfLatestToast());
        // A rightward swipe starts poem 2, passes the read flag on and finishes this screen.
        detail.onSwipeRight();
        Intent next = BrowseJobsTest.next(detail, DetailActivity.class);
        assertEquals(2, next.getIntExtra("_id", 0));
        assertTrue(next.getBooleanExtra("poem_param_update_read", false));
        assertTrue(detail.isFinishing());
        DetailActivity last = Robolectric.buildActivity(DetailActivity.class, next).setup().get();
        // Poem 2 is the last entry, so a further swipe only shows a toast.
        last.onSwipeRight();
        assertEquals(detail.getString(R.string.last_poem), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingAPoemSendsItsViewStat() throws Exception {
        RecordingServer server = new RecordingServer();
        // The server property points the app at a local recording server, so the stat request can
        // be read back.
        System.setProperty("poem.server", server.url());
        try {
            open(3);
            // Matches the stat path, action=1 and, after URL decoding of the query, the JSON
            // holding poemId 3.
            assertTrue(JobTestSupport.idleUntil(() -> server.requests.stream().anyMatch(r ->
                    r.path.equals("/stat.app.example/api/stat/dot.do") && r.query.contains("action=1")
                            && URLDecoder.decode(r.query, StandardCharsets.UTF_8).contains("{\"poemId\":3}"))));
        } finally {
            // Stopped in finally, so the server goes away even when the wait fails.
            server.stop();
        }
    }
}
