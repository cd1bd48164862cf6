/*
 * Drives the picture-making screens with Robolectric. It opens the template screen and waits until
 * its background bitmap is full size, then picks templates from the strip. It follows the intents
 * that screen starts into the poem editor, the couplet editor and the share screen. A new picture
 * is detected by comparing bitmap references on bg_layout, not pixels. Editor results go back to
 * the template screen through receiveResult, which is how the chosen text reaches the intent its
 * confirm button starts. The last test checks the couplet guide's button and its timed hand-off to
 * the main screen.
 */
package com.kk.poem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.bean.Condition;
import com.kk.poem.util.StoragePaths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Objects;

/** Jobs H1–H5: pick a picture template, fill in a poem or a couplet, render, save and share it, the couplet guide. */
@RunWith(RobolectricTestRunner.class)
public class MakePictureJobsTest {

    @Rule
    public final JobTestSupport.App app = new JobTestSupport.App();

    /**
     * Yields null whenever the background is absent or is not a BitmapDrawable, so callers must
     * check for null before reading its size.
     */
    private static Bitmap background(Activity template) {
        Drawable bg = template.findViewById(R.id.bg_layout).getBackground();
        return bg instanceof BitmapDrawable ? ((BitmapDrawable) bg).getBitmap() : null;
    }

    /** The template screen once its first template shows at full size. */
    private static MakePoemTemplateActivity openTemplates() throws InterruptedException {
        // setup() runs create, start and resume. The wait then needs a bitmap taller than 1000
        // pixels and a hidden spinner, so a small first picture or a load still in progress does
        // not count.
        MakePoemTemplateActivity template = Robolectric.buildActivity(MakePoemTemplateActivity.class).setup().get();
        assertTrue(JobTestSupport.idleUntil(() -> background(template) != null && background(template).getHeight() > 1000
                && template.findViewById(R.id.loading_progress).getVisibility() == View.GONE));
        return template;
    }

    /**
     * The shadow keeps a queue of started intents and this call removes the head, so two calls in
     * a row return two different starts, or null once the queue is empty.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Picks the template at a position of the strip and waits for its full-size picture. */
    private static void pick(MakePoemTemplateActivity template, int position) throws InterruptedException {
        // The old reference is kept because the wait below needs a different bitmap object, so
        // picking the template already on screen would never satisfy it.
        Bitmap before = background(template);
        AdapterView<?> strip = template.findViewById(R.id.template_lsw);
        // No row view is passed and the id is set equal to the position, which is all the strip's
        // click listener is given here.
        strip.performItemClick(null, position, position);
        assertTrue(JobTestSupport.idleUntil(() -> background(template) != before && background(template).getHeight() > 1000));
    }

    /** Taps the row of the editor's list at a position, then the confirm button; answers the result. */
    private static Intent chooseAndConfirm(Activity editor, int position) throws InterruptedException {
        ListView list = editor.findViewById(R.id.poems_lsw);
        // Rows arrive later than setup, so this waits until the list has at least position + 1
        // rows; for example, position 1 needs a count of 2.
        assertTrue(JobTestSupport.idleUntil(() -> list.getAdapter().getCount() > position));
        list.performItemClick(null, position, position);
        editor.findViewById(R.id.confirm_button_id).performClick();
        // This is the intent the editor handed to setResult when confirm was clicked, or null if
        // it set none.
        return shadowOf(editor).getResultIntent();
    }

    @Test
    public void templatesRenderAndACoupletTemplateOpensTheCoupletEditor() throws Exception {
        MakePoemTemplateActivity template = openTemplates();
        // The first template's bitmap, kept so the next assertion can prove that picking position
        // 5 replaced it.
        Bitmap love = background(template);
        pick(template, 5);
        assertNotSame(love, background(template));
        template.findViewById(R.id.bg_layout).performClick();
        Intent editor = next(template);
        assertEquals(MakeCoupletContentActivity.class.getName(), editor.getComponent().getClassName());
        // The default 0 makes the check fail if the editor intent carries no type extra at all.
        assertEquals(MakePoemTemplateActivity.SPRING_TYPE, editor.getIntExtra("make_poem_param_type", 0));
        assertEquals("春意盎然", ((Condition) editor.getParcelableExtra("condition")).mFenlei);
    }

    @Test
    public void poemEditorListsPoemsOfTheTemplatesThemeAndFillsTheChosenOneIn() throws Exception {
        MakePoemTemplateActivity template = openTemplates();
        template.findViewById(R.id.bg_layout).performClick();
        Intent editorIntent = next(template);
        MakePoemContentActivity editor = Robolectric.buildActivity(MakePoemContentActivity.class, editorIntent).setup().get();
        ListView list = editor.findViewById(R.id.poems_lsw);
        // The count must be exactly 2, so extra poems of other themes in the list would fail the
        // test.
        assertTrue(JobTestSupport.idleUntil(() -> list.getAdapter().getCount() == 2)); // the 爱情 poems
        Intent result = chooseAndConfirm(editor, 0);
        String json = result.getStringExtra("make_poem_param_result_json");
        // The title is read from the editor after the choice was filled in, and the JSON must hold
        // it in quotes, that is, as a string value.
        String title = ((TextView) editor.findViewById(R.id.edit_title)).getText().toString();
        assertTrue(json, json.contains("\"" + title + "\""));

        Bitmap before = background(template);
        // The result is delivered with the same intent that started the editor, which is how the
        // template screen matches it to its request before it redraws.
        shadowOf(template).receiveResult(editorIntent, Activity.RESULT_OK, result);
        assertTrue(JobTestSupport.idleUntil(() -> background(template) != before));
        template.findViewById(R.id.confirm_button_id).performClick();
        // The title must survive from the editor's result into the JSON that the confirm button
        // passes on.
        assertTrue(next(template).getStringExtra("make_poem_param_json").contains("\"" + title + "\""));
    }

    @Test
    public void coupletEditorFillsInAChosenSample() throws Exception {
        MakePoemTemplateActivity template = openTemplates();
        pick(template, 6);
        template.findViewById(R.id.bg_layout).performClick();
        MakeCoupletContentActivity editor = Robolectric.buildActivity(MakeCoupletContentActivity.class, next(template))
                .setup().get();
        // Row 1 of the couplet samples; the result must carry the template's MONKEY_TYPE so the
        // template screen knows which couplet kind came back.
        Intent result = chooseAndConfirm(editor, 1);
        assertEquals(MakePoemTemplateActivity.MONKEY_TYPE, result.getIntExtra("make_poem_param_result_type", 0));
        // The couplet's first line comes before the first newline; requiring more than 2
        // characters rules out an empty or near-empty fill.
        String upper = ((TextView) editor.findViewById(R.id.edit_content)).getText().toString().split("\n")[0];
        assertTrue(upper.length() > 2);
        assertTrue(result.getStringExtra("make_poem_param_result_json").contains(upper));
    }

    private static void assertShareAnswers(Activity share, int button, int toast) throws InterruptedException {
        // Both WeChat buttons answer with the same text, so without this reset the toast left by
        // the first click would satisfy the second wait at once.
        ShadowToast.reset();
        share.findViewById(button).performClick();
        String expected = share.getString(toast);
        assertTrue(expected, JobTestSupport.idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void confirmedPictureIsSavedAndSharedToEachPlatformsStandIn() throws Exception {
        MakePoemTemplateActivity template = openTemplates();
        template.findViewById(R.id.confirm_button_id).performClick();
        MakePoemShareActivity share = Robolectric.buildActivity(MakePoemShareActivity.class, next(template)).setup().get();
        TextView saved = share.findViewById(R.id.share_bitmap_save_text);
        assertTrue(JobTestSupport.idleUntil(() -> share.getString(R.string.make_poem_saved).equals(saved.getText().toString())));
        // listFiles returns null if the directory is missing, which makes the length check throw;
        // exactly one non-empty .jpg must have been written.
        File[] pictures = new File(StoragePaths.rootPath + "picture/").listFiles();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].getName().endsWith(".jpg") && pictures[0].length() > 0);

        assertShareAnswers(share, R.id.share_preview_text_weixin, R.string.share_weixin_not_installed);
        assertShareAnswers(share, R.id.share_preview_text_weixin_circle, R.string.share_weixin_not_installed);
        assertShareAnswers(share, R.id.share_preview_text_sina, R.string.wb_no_install);
        assertShareAnswers(share, R.id.share_preview_text_qq, R.string.share_faild);
        // Qzone uploads the picture to the server first, then shares its link: the QQ stand-in refuses
        assertShareAnswers(share, R.id.share_preview_text_qqzone, R.string.share_faild);
    }

    @Test
    public void coupletGuideMakesACoupletOrGoesOnToTheMainScreen() throws Exception {
        SpringCoupletGuideActivity guide = Robolectric.buildActivity(SpringCoupletGuideActivity.class).setup().get();
        // The guide's picture loads after setup, so the button is pressed only once the image has
        // a drawable.
        assertTrue(JobTestSupport.idleUntil(() -> ((android.widget.ImageView) guide.findViewById(R.id.couplet_poem_img))
                .getDrawable() != null));
        guide.findViewById(R.id.couplet_guide_btn).performClick();
        assertEquals(MakePoemTemplateActivity.class.getName(), next(guide).getComponent().getClassName());
        // The guide finishes itself as it starts the template screen, so Back cannot return to it.
        assertTrue(guide.isFinishing());

        SpringCoupletGuideActivity waited = Robolectric.buildActivity(SpringCoupletGuideActivity.class).setup().get();
        // Advancing the main looper by five seconds runs the guide's delayed start on a second
        // instance that nobody tapped.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(MainActivity.class.getName(), Objects.requireNonNull(next(waited)).getComponent().getClassName());
    }
}
