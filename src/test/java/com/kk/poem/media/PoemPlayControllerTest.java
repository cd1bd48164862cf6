/*
 * Drives the play controller through a two-poem queue on Robolectric's media player shadow and
 * paused main looper. Each poem's remote URL is registered as 3-second media. The test then
 * advances virtual time and checks what happens: the first poem ends, the next one starts a second
 * later, and playback stays stopped on the last poem once the queue runs out. The listener records
 * "id:state" strings.
 */
package com.kk.poem.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.kk.poem.download.AudioDownloadSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The play queue, as a poem list hands it to the controller. */
@RunWith(RobolectricTestRunner.class)
public class PoemPlayControllerTest {

    @Test
    public void theQueueMovesOnToTheNextPoemAndStopsAtItsEnd() {
        for (int id = 1; id <= 2; id++) {
            // Without registered media info, the shadow player cannot prepare these URLs. Here
            // each one gets a 3000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioDownloadSettings.getRemoteUrl(id)),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // The controller is a shared instance, so it is released at the end of the test.
        PoemPlayController controller = PoemPlayController.getInstance(RuntimeEnvironment.getApplication());
        final List<String> states = new ArrayList<String>();
        controller.setListener(new DimensionListener() {
            @Override
            public void onPlayStateChanged(int state, int currentTime, int duration, int buffer, PoemPlayItem item) {
                states.add(item.getPoemId() + ":" + state);
            }
        });
        PoemPlayItem first = new PoemPlayItem(1, "静夜思", null, true);
        controller.setPlayList(Arrays.asList(first, new PoemPlayItem(2, "望庐山瀑布", null, true)));
        controller.queuePoem(first);
        // Idling runs the posted prepare and start. 101 is the state that goes with isPlaying()
        // being true.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(101, controller.getState());
        assertTrue(controller.isPlaying());

        // the end of the first poem, then the next one a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(states.contains("1:99"));
        assertEquals(1, controller.getCurrentPoem().getPoemId());
        // One more second starts poem 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, controller.getCurrentPoem().getPoemId());
        assertEquals(101, controller.getState());

        // 5000 ms is well past poem 2's 3000 ms end, and no third poem follows, so the queue stays
        // on 2 in state 99.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(2, controller.getCurrentPoem().getPoemId());
        assertEquals(99, controller.getState());
        controller.release();
    }
}
