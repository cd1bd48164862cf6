/*
 * Robolectric tests of the recitation player: playing from a poem page, the queue moving on, the
 * notification's buttons, downloading and the download lists. setUp starts the server, resets the
 * app and registers a 3000 ms clip with ShadowMediaPlayer for the recitations of poems 1 and 2.
 * The URLs are passed through ServerUrlRewriter first, so they match what the app opens. The tests
 * then observe the shared PoemPlayController, which tearDown releases before the server stops.
 */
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
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.download.AudioDownloadSettings;
import com.kk.poem.media.PoemPlayController;
import com.kk.poem.media.PoemPlayItem;
import com.kk.poem.net.ServerUrlRewriter;
import com.kk.poem.service.PlayService;
import com.kk.poem.view.AudioListFragment;
import com.kk.poem.view.DownloadedAudioFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

/** Jobs D1 to D8: playing, the play queue, the notification player, downloads and recitations. */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {

    @Before
    public void setUp() throws Exception {
        // The server is started before the app is reset.
        JobTestSupport.startServer();
        JobTestSupport.freshApp();
        // the simulated player knows the recitations the server stand-in serves
        for (String url : new String[]{AudioDownloadSettings.getRemoteUrl(1), AudioDownloadSettings.getRemoteUrl(2)}) {
            // MediaInfo(3000, 0) gives the simulated player a 3000 ms clip that prepares with no
            // delay. A URL left unregistered here would have no media info for the shadow player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(JobTestSupport.context(),
                    Uri.parse(ServerUrlRewriter.rewrite(url))), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    @After
    public void tearDown() throws Exception {
        // The controller comes from getInstance, so it is released here before the server goes
        // down.
        PoemPlayController.getInstance(JobTestSupport.context()).release();
        JobTestSupport.stopServer();
    }

    @Test
    public void aPoemPlaysFromItsDetailBarAndTheListsQueueGoesOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // MainActivity is set up with Robolectric.buildActivity(...).setup(), not opened through
        // ForumScreens.open.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the poem page's view is rebuilt, as when it comes back from the back stack
        Fragment poemPage = main.getSupportFragmentManager().findFragmentByTag("poem_content");
        // Detaching and then attaching, each committed now, rebuilds the fragment's view in place
        // before the list is read.
        main.getSupportFragmentManager().beginTransaction().detach(poemPage).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(poemPage).commitNow();
        AbsListView collection = main.findViewById(R.id.poem_collect_list);
        assertTrue(JobTestSupport.idleUntil(() -> BrowseJobsTest.rows(collection).toString().contains("静夜思")));
        BrowseJobsTest.tapRow(collection, "静夜思");
        // The Intent that MainActivity started is built into a live DetailActivity, because
        // Robolectric only records started activities.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                BrowseJobsTest.next(main, DetailActivity.class)).setup().get();
        // Opening the poem page starts PlayService, but Robolectric only records the start, so the
        // test creates the service and runs its start command itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PlayService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(PlayService.class, service).create().startCommand(0, 1);

        // D1: the audio button flips the bar, play starts the poem's recitation
        View audio = detail.findViewById(R.id.bar_audio_btn);
        assertTrue(JobTestSupport.idleUntil(audio::isShown));
        audio.performClick();
        View play = detail.findViewById(R.id.bar_poem_play_start_btn);
        // Before play, the play button's background was created from the big play drawable.
        assertEquals(R.drawable.detail_bar_play_big_slt, shadowOf(play.getBackground()).getCreatedFromResId());
        play.performClick();
        PoemPlayController controller = PoemPlayController.getInstance(app);
        assertTrue(JobTestSupport.idleUntil(controller::isPlaying));
        // The controller plays poem 1, the row that was tapped.
        assertEquals(1, controller.getCurrentPoem().getPoemId());
        assertTrue(main.findViewById(R.id.poem_main_audio_playing_menu).isShown());

        // D3: the notification's pause button pauses, and again plays on
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The player notification is posted under id 500 on the "poemplay" channel.
        Notification n = shadowOf(nm).getNotification(500);
        assertNotNull(n);
        assertEquals("poemplay", n.getChannelId());
        app.sendBroadcast(new Intent("com.kk.poem.action.broadcast_pause_play_notify"));
        // Idling the main looper lets the broadcast reach its receiver before the state is
        // checked; the state after the first broadcast is 103.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(103, controller.getState());
        app.sendBroadcast(new Intent("com.kk.poem.action.broadcast_pause_play_notify"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.isPlaying());
        // The notification's tap Intent opens the playing poem, _id 1.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(1, open.getIntExtra("_id", 0));

        // D2: at its end the next poem of the list plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(2, controller.getCurrentPoem().getPoemId());
        assertTrue(controller.isPlaying());

        // D8: the main screen's playing icon opens the poem that plays
        main.findViewById(R.id.poem_main_audio_playing_menu).performClick();
        // The playing icon opens poem 2, the one playing now, not poem 1 that was opened first.
        assertEquals(2, BrowseJobsTest.next(main, DetailActivity.class).getIntExtra("_id", 0));

        // the notification's close button stops it all
        app.sendBroadcast(new Intent("com.kk.poem.action.broadcast_close_play_notify"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!controller.isPlaying());
    }

    /** The rows of the first list in a view tree. */
    private static String listed(View v) {
        // Depth-first search. An AdapterView returns the text of its rows at once, and an empty
        // one returns "[]", so the first list found wins even when it has no rows.
        if (v instanceof AdapterView) {
            return BrowseJobsTest.rows((AdapterView<?>) v).toString();
        }
        // The instanceof check in the loop condition makes leaf views skip the loop and return "".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String rows = listed(((ViewGroup) v).getChildAt(i));
            if (!rows.isEmpty()) {
                return rows;
            }
        }
        return "";
    }

    @Test
    public void aRecitationDownloadsFromTheDetailBarIntoTheDownloadList() throws Exception {
        // D6: a poem without a recitation of its own asks the server for a user's; none: no controls
        List<String> answered = ServerScreens.answered();
        // Poem 3 is the poem the last test queues with no recitation; only its request to the
        // server is awaited before the button is checked.
        DetailActivity none = DetailJobsTest.open(3);
        assertTrue(JobTestSupport.idleUntil(() -> answered.stream().anyMatch(u -> u.contains("audioList"))));
        assertTrue(!none.findViewById(R.id.bar_audio_btn).isShown());

        // D4: on mobile data the download asks first
        DetailActivity detail = DetailJobsTest.open(4);
        detail.findViewById(R.id.bar_audio_btn).performClick();
        detail.findViewById(R.id.bar_poem_download_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.view_confirm_ok).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> AudioDownloadSettings.isAudioDownloaded(4)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bar_audio_btn).getVisibility());

        // D5: the downloaded tab lists it, the other tab every poem with a recitation
        AudioDownloadActivity lists = Robolectric.buildActivity(AudioDownloadActivity.class).setup().get();
        String[] shown = {"", ""}; // the downloaded tab, the other tab
        // Each poll reads the fragments again, because their lists fill in later. The array keeps
        // the last texts read for the checks that follow.
        assertTrue(JobTestSupport.idleUntil(() -> {
            for (Fragment page : lists.getSupportFragmentManager().getFragments()) {
                if (page instanceof DownloadedAudioFragment) {
                    shown[0] = listed(page.getView());
                } else if (page instanceof AudioListFragment) {
                    shown[1] = listed(page.getView());
                }
            }
            return shown[0].contains("赠汪伦") && shown[1].contains("静夜思");
        }));
        // Poem 1 has a recitation but was never downloaded, so it must not be in the downloaded
        // tab.
        assertTrue(shown[0], !shown[0].contains("静夜思"));
        // The other tab lists poem 4 but not poem 3, which has no recitation.
        assertTrue(shown[1], shown[1].contains("赠汪伦") && !shown[1].contains("早发白帝城"));
    }

    @Test
    public void aUsersRecitationPlaysFromTheHotPage() throws Exception {
        // This recitation URL is not one of the two registered in setUp, so it gets its own media
        // info.
        String recitation = "http://static.example/audio/recite1.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(JobTestSupport.context(),
                Uri.parse(ServerUrlRewriter.rewrite(recitation))), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> hot = main.findViewById(R.id.poem_hot_list);
        assertTrue(JobTestSupport.idleUntil(() -> BrowseJobsTest.rows(hot).toString().contains("最新朗诵")));
        int row = BrowseJobsTest.rowOf(hot, "最新朗诵");
        // getView builds a new row each time, so both taps go to freshly built buttons. The pause
        // therefore comes from the controller's own state, not from the row.
        hot.getAdapter().getView(row, null, hot).findViewById(R.id.record_play_btn).performClick();
        PoemPlayController controller = PoemPlayController.getInstance(JobTestSupport.context());
        assertTrue(JobTestSupport.idleUntil(controller::isPlaying));
        // getSourcePath gives back the URL as given, not its rewritten form.
        assertEquals(recitation, controller.getCurrentPoem().getSourcePath());
        // the same button pauses it
        hot.getAdapter().getView(row, null, hot).findViewById(R.id.record_play_btn).performClick();
        // After the second tap the controller's state is 103.
        assertEquals(103, controller.getState());
    }

    @Test
    public void theQueueSkipsAPoemThatHasNoRecitationAnywhere() throws Exception {
        PoemPlayController controller = PoemPlayController.getInstance(JobTestSupport.context());
        PoemPlayItem none = new PoemPlayItem(3, "早发白帝城", null, false);
        // Poem 3 comes first in the list with no source path and false as its last argument; poem
        // 2 follows with true.
        controller.setPlayList(java.util.Arrays.asList(none, new PoemPlayItem(2, "望庐山瀑布", null, true)));
        // Queuing poem 3 has to end with poem 2 playing, so the controller moves on to the next
        // entry.
        controller.queuePoem(none);
        assertTrue(JobTestSupport.idleUntil(controller::isPlaying));
        assertEquals(2, controller.getCurrentPoem().getPoemId());
    }
}
