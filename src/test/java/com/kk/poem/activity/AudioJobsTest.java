package com.kk.poem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.download.AudioDownloadSettings;
import com.kk.poem.media.PoemPlayController;
import com.kk.poem.net.ServerUrlRewriter;
import com.kk.poem.service.PlayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Jobs D1 to D8: playing, the play queue, the notification player, downloads and recitations. */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {
    /** The seed's user recitation of poem 1. */
    private static final String RECITATION = "http://static.example/audio/recite1.mp3";

    @Before
    public void setUp() throws Exception {
        JobTestSupport.startServer();
        JobTestSupport.freshApp();
        // the simulated player knows the recitations the server stand-in serves
        for (String url : new String[]{AudioDownloadSettings.getCachedPath(2), RECITATION}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(JobTestSupport.context(),
                    Uri.parse(ServerUrlRewriter.rewrite(url))), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    @After
    public void tearDown() {
        PoemPlayController.getInstance(JobTestSupport.context()).release();
        JobTestSupport.stopServer();
    }

    @Test
    public void aPoemPlaysFromItsDetailBarAndTheListsQueueGoesOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AbsListView collection = main.findViewById(R.id.poem_collect_list);
        assertTrue(JobTestSupport.idleUntil(() -> BrowseJobsTest.rows(collection).toString().contains("静夜思")));
        BrowseJobsTest.tapRow(collection, "静夜思");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                BrowseJobsTest.next(main, DetailActivity.class)).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PlayService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(PlayService.class, service).create().startCommand(0, 1);

        // D6 and D1: a user's recitation shows the audio button, which flips the bar; play starts it
        View audio = detail.findViewById(R.id.bar_audio_btn);
        assertTrue(JobTestSupport.idleUntil(audio::isShown));
        audio.performClick();
        detail.findViewById(R.id.bar_poem_play_start_btn).performClick();
        PoemPlayController controller = PoemPlayController.getInstance(app);
        assertTrue(JobTestSupport.idleUntil(controller::isPlaying));
        assertEquals(1, controller.getCurrentPoem().getPoemId());
        assertEquals("由用户「浅吟低唱」为您朗读", ShadowToast.getTextOfLatestToast());

        // D3: the notification's pause button pauses, and again plays on
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(500);
        assertNotNull(n);
        assertEquals("poemplay", n.getChannelId());
        app.sendBroadcast(new Intent("com.kk.poem.action.broadcast_pause_play_notify"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(103, controller.getState());
        app.sendBroadcast(new Intent("com.kk.poem.action.broadcast_pause_play_notify"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.isPlaying());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(1, open.getIntExtra("_id", 0));

        // D2: at its end the next poem of the list plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(2, controller.getCurrentPoem().getPoemId());
        assertTrue(controller.isPlaying());

        // D8: the main screen's playing icon opens the poem that plays
        main.findViewById(R.id.poem_main_audio_playing_menu).performClick();
        assertEquals(2, BrowseJobsTest.next(main, DetailActivity.class).getIntExtra("_id", 0));

        // the notification's close button stops it all
        app.sendBroadcast(new Intent("com.kk.poem.action.broadcast_close_play_notify"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!controller.isPlaying());
    }
}
