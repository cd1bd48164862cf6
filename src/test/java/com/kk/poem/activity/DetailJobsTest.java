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
import com.kk.poem.download.FontDownloadChecker;
import org.robolectric.shadows.ShadowDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs C1 to C10 and D1, D4, D6: a poem's detail screen, its functions and its audio. */
@RunWith(RobolectricTestRunner.class)
public class DetailJobsTest {

    @Before
    public void setUp() throws Exception {
        JobTestSupport.startServer();
        JobTestSupport.freshApp();
    }

    @After
    public void tearDown() {
        JobTestSupport.stopServer();
    }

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
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void readsThePoemItsAnnotationsAuthorAndCharacters() throws Exception {
        DetailActivity detail = open(1);
        assertTrue(JobTestSupport.idleUntil(() -> content(detail, "read_type_wen").startsWith("床前明月光")));

        // C7: a tapped character is looked up in the dictionary
        TextView text = page(detail, "read_type_wen").getView().findViewById(R.id.poem_content_tv);
        shadowOf(Looper.getMainLooper()).idle();
        tap(text, text.getTotalPaddingLeft() + text.getLayout().getLineLeft(0) + 1, text.getTotalPaddingTop() + 1);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertEquals("床", ((TextView) popup.getContentView().findViewById(R.id.view_text_select_zi)).getText().toString());
        assertTrue(((TextView) popup.getContentView().findViewById(R.id.view_text_select_pinyin)).getText().length() > 0);

        // C2: annotations need their package: the dialog downloads it, then the page shows
        detail.findViewById(R.id.detail_function_zhushi_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.view_confirm_ok).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> FontDownloadChecker.isInstalled("poem_zhujie")));
        detail.findViewById(R.id.detail_function_zhengwen_btn).performClick();
        detail.findViewById(R.id.detail_function_zhushi_btn).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> content(detail, "read_type_zhu").contains("静夜思")));

        // C3: the author line, once its package is downloaded the same way
        View author = page(detail, "read_type_wen").getView().findViewById(R.id.poem_author_tv);
        tap(author, 1, 1);
        assertTrue(JobTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(R.id.view_confirm_ok).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> FontDownloadChecker.isInstalled("poem_zuozhe")));
        tap(author, 1, 1);
        assertTrue(JobTestSupport.idleUntil(() -> content(detail, "read_type_zuo").contains("李白")));
    }
}
