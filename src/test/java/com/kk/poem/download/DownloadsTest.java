/*
 * Drives audio and package downloads against a StubServer started on a free port for each test and
 * named through the ServerUrlRewriter system property. A local broadcast receiver registered in
 * setUp appends every download-related intent to broadcasts. waitForBroadcast takes those intents
 * off in arrival order and checks each action. Each test locks the download queue found by
 * reflection while it starts a download and checks the in-progress state. It then reads the
 * outcome back through AudioDownloadSettings, FontDownloadChecker, AudioDownloadDao and
 * ZhujieLoader.
 */
package com.kk.poem.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.kk.poem.content.zhujie.ZhujiePackageManager;
import com.kk.poem.data.ZhujieLoader;
import com.kk.poem.data.zhujie.model.ZhujieItem;
import com.kk.poem.net.ServerUrlRewriter;
import com.kk.poem.provider.AudioDownloadDao;
import com.kk.poem.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Audio and package downloads from the server stand-in, as the detail and font screens start them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Written by the receiver while the test thread idles the main looper and drained by
     * waitForBroadcast on that same thread, so it needs no locking.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        // StubServer.start(0) returns the port it bound. The property is set before any download
        // starts and cleared in tearDown, so later tests see no server.
        System.setProperty(ServerUrlRewriter.SERVER_PROPERTY, "http://127.0.0.1:" + StubServer.start(0));
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"download_voice_finished", "download_start", "download_finished",
                "delete_finished"}) {
            // Only these four actions are captured; they all share the prefix that
            // waitForBroadcast checks.
            filter.addAction("com.kk.poem.action.broadcast_" + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        StubServer.stop();
        System.clearProperty(ServerUrlRewriter.SERVER_PROPERTY);
    }

    /**
     * Checks the condition first and returns at once if it already holds. Otherwise it sleeps 20
     * ms and idles the main looper each round, so posted broadcasts and callbacks get to run. It
     * fails with "timed out" once 60 seconds have passed.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent waitForBroadcast(final String action) throws Exception {
        // Broadcasts are consumed strictly in order, so a test must wait for each action in the
        // sequence it is sent; any other intent in front fails the action check.
        waitFor(() -> !broadcasts.isEmpty());
        Intent intent = broadcasts.remove(0);
        assertEquals("com.kk.poem.action.broadcast_" + action, intent.getAction());
        return intent;
    }

    /**
     * The download queue of a class; holding its lock keeps the queue's worker from ending a task
     * (a fast download could end before a check that it is under way).
     */
    private static Object queueOf(Class<?> owner) throws Exception {
        // A static field, read with a null receiver; both AudioDownloadSettings and
        // FontDownloadChecker keep their queue under this name.
        Field queue = owner.getDeclaredField("queue");
        queue.setAccessible(true);
        return queue.get(null);
    }

    @Test
    public void aRecitationIsDownloadedAndRecorded() throws Exception {
        AudioDownloadSettings.isAudioDownloading(2); // makes the queue
        synchronized (queueOf(AudioDownloadSettings.class)) {
            new AudioDownloadSettings().download(context, 2);
            assertTrue(AudioDownloadSettings.isAudioDownloading(2));
        }
        // Poem 2 has a recitation on the server, so its finished broadcast carries the poem id and
        // true.
        Intent finished = waitForBroadcast("download_voice_finished");
        assertEquals(2, finished.getIntExtra("param_download_voice_poem_id", 0));
        assertTrue(finished.getBooleanExtra("param_download_voice_result", false));
        assertTrue(AudioDownloadSettings.isAudioDownloaded(2));
        assertFalse(AudioDownloadSettings.isAudioDownloading(2));
        // The download record is written apart from the broadcast, so it is awaited on its own
        // before it is read.
        waitFor(() -> !AudioDownloadDao.loadDownloads(context).isEmpty());
        assertEquals(2, AudioDownloadDao.loadDownloads(context).get(0).poemId);

        // a poem without a recitation on the server: a failed download, no record
        new AudioDownloadSettings().download(context, 3);
        assertFalse(waitForBroadcast("download_voice_finished").getBooleanExtra("param_download_voice_result", true));
        assertFalse(AudioDownloadSettings.isAudioDownloaded(3));
        assertEquals(1, AudioDownloadDao.loadDownloads(context).size());
    }

    @Test
    public void aPackageIsInstalledForItsLoaderAndDeleted() throws Exception {
        // The package starts uninstalled. A start broadcast naming the resource must come before
        // the finished one, and afterwards the package manager reports ready with no upgrade
        // pending.
        assertFalse(FontDownloadChecker.isInstalled("poem_zhujie"));
        FontDownloadChecker.isDownloading("poem_zhujie"); // makes the queue
        synchronized (queueOf(FontDownloadChecker.class)) {
            FontDownloadChecker.startDownload(context, "poem_zhujie", false);
            assertTrue(FontDownloadChecker.isDownloading("poem_zhujie"));
        }
        assertEquals("poem_zhujie", waitForBroadcast("download_start").getStringExtra("param_download_resname"));
        assertTrue(waitForBroadcast("download_finished").getBooleanExtra("param_download_result", false));
        assertTrue(FontDownloadChecker.isInstalled("poem_zhujie"));
        assertTrue(ZhujiePackageManager.getInstance().isReady());
        assertFalse(FontDownloadChecker.isUpgradeRequired("poem_zhujie"));
        // ZhujieLoader reads the newly installed package at once for poem 2.
        assertTrue(loadZhujie(2).content.contains("香炉"));

        // Deletion reports back through a delete_finished broadcast that carries the resource name
        // and a result flag; afterwards the same load returns null content.
        FontDownloadChecker.delete(context, "poem_zhujie");
        Intent deleted = waitForBroadcast("delete_finished");
        assertEquals("poem_zhujie", deleted.getStringExtra("param_delete_param"));
        assertTrue(deleted.getBooleanExtra("param_delete_result", false));
        assertFalse(FontDownloadChecker.isInstalled("poem_zhujie"));
        assertNull(loadZhujie(2).content);
    }

    /**
     * Uses the test instance as the "not yet answered" marker in result[0]. Any value the callback
     * stores, null included, ends the wait. Request code 1 and the long argument 0 are fixed.
     */
    private ZhujieItem loadZhujie(int poemId) throws Exception {
        final Object[] result = {this};
        ZhujieLoader.getInstance().load(1, poemId, 0, (code, item) -> result[0] = item);
        waitFor(() -> result[0] != this);
        return (ZhujieItem) result[0];
    }
}
