/*
 * Robolectric tests that record a recitation, list recitations by poem, by user and on the home
 * page, and upload a local recording. Each test builds an activity, acts through its views, and
 * waits with JobTestSupport.idleUntil, which polls a condition while the app works. Results are
 * checked through the Screens helpers, which read view texts, and through
 * PoemProvider.LOCAL_RECORD_URI, which holds recordings kept on the device. In m3 and m4 the
 * checks depend on the order of steps: a failed pull, then a scroll, then a withdrawal made as
 * another user.
 */
package com.kk.poem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.EditText;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.provider.PoemProvider;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.view.MultiListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Jobs M1-M5: recitations recorded, listed, uploaded and shown on the home page. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {

    @Rule
    public final JobTestSupport.App app = new JobTestSupport.App();

    /**
     * The record screen and the per-poem list are both started with this pair of extras: the poem
     * id under "_id" and its name under the picker key.
     */
    private static Intent poem(Class<?> screen, int id, String name) {
        return new Intent(JobTestSupport.context(), screen).putExtra("_id", id)
                .putExtra("pick_background_param_poem_mingcheng", name);
    }

    /**
     * Every screen tested here keeps its list under the same id, poem_record_list; the return type
     * lets findViewById infer ListView.
     */
    private static ListView list(android.app.Activity a) {
        return a.findViewById(R.id.poem_record_list);
    }

    @Test
    public void m1RecordingIsKeptLocallyAndOfferedForUpload() throws Exception {
        // The microphone permission is granted on the application before the screen is built.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PoemRecordActivity screen = Robolectric.buildActivity(PoemRecordActivity.class,
                poem(PoemRecordActivity.class, 10, "春晓")).setup().get();
        View record = screen.findViewById(R.id.record_button);
        // The first click starts recording and the second click, further down, stops it.
        record.performClick();
        File folder = new File(StoragePaths.rootPath, "record");
        // listFiles returns null while the folder does not exist, so the check guards that case
        // first; it then waits for a non-empty file to appear.
        assertTrue(JobTestSupport.idleUntil(() -> folder.listFiles() != null // the voice is being kept
                && Arrays.stream(folder.listFiles()).anyMatch(f -> f.length() > 0)));
        record.performClick();

        // Exactly one stored row is expected, carrying the poem id 10 from the intent and a path
        // to a non-empty file.
        try (Cursor c = screen.getContentResolver().query(PoemProvider.LOCAL_RECORD_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(10, c.getInt(c.getColumnIndexOrThrow("poem_id")));
            assertTrue(new File(c.getString(c.getColumnIndexOrThrow("file"))).length() > 0);
        }
        // Once recording stops, an upload dialog is offered; cancelling it must close the dialog
        // and toast that the recording was saved locally.
        Dialog upload = ShadowDialog.getLatestDialog();
        assertTrue(upload.isShowing());
        upload.findViewById(R.id.upload_cancel_btn).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> false == upload.isShowing()));
        assertEquals(screen.getString(R.string.record_saved_local_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void m2RecitationsOfOnePoem() throws Exception {
        PoemRecordArticleListActivity screen = Robolectric.buildActivity(PoemRecordArticleListActivity.class,
                poem(PoemRecordArticleListActivity.class, 1, "静夜思")).setup().get();
        // shows reads only the visible child views, so this waits until a row is actually on
        // screen; listShows below reads every adapter row.
        assertTrue(JobTestSupport.idleUntil(() -> Screens.shows(list(screen), "试着朗读了一遍")));
        assertTrue(Screens.shows(screen.findViewById(R.id.title_only_bar_name), "静夜思"));
        assertTrue(Screens.listShows(list(screen), "浅吟低唱"));
    }

    @Test
    public void m3AnotherUsersRecitations() throws Exception {
        // Only the user id extra is passed; the title then reads netuser_record_text instead of
        // the signed-in user's own title.
        Intent intent = new Intent(JobTestSupport.context(), MinePoemRecordListActivity.class)
                .putExtra("bbs_param_user_id", "3");
        MinePoemRecordListActivity screen = Robolectric.buildActivity(MinePoemRecordListActivity.class, intent)
                .setup().get();
        assertTrue(JobTestSupport.idleUntil(() -> Screens.shows(list(screen), "试着朗读了一遍")));
        assertEquals(screen.getString(R.string.netuser_record_text),
                Screens.texts(screen.findViewById(R.id.title_only_bar_name)).get(0));

        // a pull while the network is down keeps the rows; scrolling on then asks for page 1 again, in their place
        ShadowToast.reset();
        // The address returned here is written back to poem.server after the failed pull has
        // produced a toast, so the scroll that follows reaches a working server.
        String server = ServerScreens.serverDown();
        ((MultiListView) list(screen)).startRefresh();
        assertTrue(JobTestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null));
        System.setProperty("poem.server", server);
        // The answered list records requested URLs, and the wait below looks for a userPubList
        // request.
        List<String> answered = ServerScreens.answered();
        Screens.scrollToEnd(list(screen));
        assertTrue(JobTestSupport.idleUntil(() -> answered.stream().anyMatch(u -> u.contains("userPubList"))));
        // Exactly one matching row shows that page 1 replaced the kept rows instead of being
        // appended to them.
        assertEquals(1, Screens.rows(list(screen)).stream().filter(row -> row.contains("试着朗读了一遍")).count());

        // the reciter withdraws it on another device: a pull empties the list
        Screens.asUser("wb-1003", "bbs.example/api/article/delete.do?articleId=6");
        ((MultiListView) list(screen)).startRefresh();
        // The pull after the deletion must show the empty view and no longer show the withdrawn
        // row.
        assertTrue(JobTestSupport.idleUntil(() -> screen.findViewById(R.id.emptyView).isShown()));
        assertTrue(!Screens.shows(list(screen), "试着朗读了一遍"));
    }

    @Test
    public void m4LocalRecordingIsUploadedFromMyList() throws Exception {
        // Signs in first and stores one local recording, a four-byte file, with poem 10, a name
        // and a record time.
        JobTestSupport.login("qq-1001");
        File mp3 = new File(JobTestSupport.context().getFilesDir(), "r.mp3");
        Files.write(mp3.toPath(), new byte[]{(byte) 0xFF, (byte) 0xFB, 0, 0});
        ContentValues row = new ContentValues();
        row.put("poem_id", 10);
        row.put("file", mp3.getPath());
        row.put("name", "我的春晓");
        row.put("record_time", "1700000000000");
        JobTestSupport.context().getContentResolver().insert(PoemProvider.LOCAL_RECORD_URI, row);

        // No user id extra is passed, so the list is the signed-in user's own list, including the
        // local row.
        MinePoemRecordListActivity screen = Robolectric.buildActivity(MinePoemRecordListActivity.class).setup().get();
        assertTrue(JobTestSupport.idleUntil(() -> Screens.row(list(screen), "我的春晓") != null));
        // Screens.row builds the row through adapter.getView, and the click goes to the upload
        // button in that row.
        Screens.row(list(screen), "我的春晓").findViewById(R.id.record_article_upload_btn).performClick();
        Dialog upload = ShadowDialog.getLatestDialog();
        ((EditText) upload.findViewById(R.id.upload_record_desc_text_1)).setText("春眠");
        ((EditText) upload.findViewById(R.id.upload_record_desc_text_2)).setText("不觉晓");
        // The two description fields are joined in the uploaded row's text: "春眠" + "不觉晓" gives
        // "春眠不觉晓".
        upload.findViewById(R.id.upload_start_btn).performClick();

        assertTrue(JobTestSupport.idleUntil(() -> Screens.shows(list(screen), "春眠不觉晓")));
        // After upload, the local row, its file and the provider row must all be gone.
        assertNull(Screens.row(list(screen), "我的春晓"));
        assertTrue(!mp3.exists());
        try (Cursor c = screen.getContentResolver().query(PoemProvider.LOCAL_RECORD_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // the server keeps it: the poem's recitations list it too
        PoemRecordArticleListActivity poemList = Robolectric.buildActivity(PoemRecordArticleListActivity.class,
                poem(PoemRecordArticleListActivity.class, 10, "春晓")).setup().get();
        // A fresh list for poem 10 must show a row with this text, so the upload is checked from a
        // second screen.
        assertTrue(JobTestSupport.idleUntil(() -> Screens.shows(list(poemList), "青莲居士")));
    }

    @Test
    public void m5LatestRecitationsOnTheHomePage() throws Exception {
        // The home page's hot list is read through its adapter rows, so the row need not be
        // scrolled into view.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View list = main.findViewById(R.id.poem_hot_list);
        assertTrue(JobTestSupport.idleUntil(() -> Screens.listShows(list, "试着朗读了一遍")));
    }
}
