/*
 * Runs DownloadQueue against an HttpServer on a free loopback port that streams 200000 seeded
 * random bytes slowly, so a download lasts long enough to be paused. A Recorder listener turns
 * every callback into a string on a blocking queue. The tests read those strings in order with
 * next and nextState, each waiting up to a minute. Two flags make the listener itself pause at the
 * first progress or cancel at the pause, to test calls made from inside callbacks. The server
 * keeps each request's Range header, so a resume can be checked to ask only for the rest of the
 * part file.
 */
package com.lorvalin.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The download queue's states, progress, pause and resume against a local HTTP server. */
public class DownloadQueueTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The served file, filled from Random(7) so its bytes are the same on every run.
     */
    private final byte[] data = new byte[200000];
    /**
     * Written on the server's threads and read by the test, hence synchronized; a request without
     * Range is stored as "null".
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled by the listener from the queue's side and drained by the test thread.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private HttpServer server;
    private String base;
    private DownloadQueue queue;
    /** When set, the listener pauses the running task at its first progress. */
    private volatile boolean pauseAtProgress;
    /** When set, the listener cancels a task as soon as it is paused, before the worker has stopped. */
    private volatile boolean cancelAtPause;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(data);
        // Port 0 takes any free port and backlog 0 the system default; base is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A new queue for each test, reporting to the Recorder.
        queue = new DownloadQueue(new Recorder());
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Serves data in slow 10 kB blocks, from the offset of a "bytes=N-" range when one is asked. */
    private void serve(HttpExchange exchange) throws java.io.IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(String.valueOf(range));
        // replaceAll keeps only the digits, so "bytes=120000-" gives 120000; only open-ended
        // ranges parse this way.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        // A ranged request gets 206 with the remaining length, and any other request 200 with the
        // whole length.
        exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            // The whole file is 20 blocks, 20 ms apart, so it takes at least 400 ms, time enough
            // to pause part-way.
            for (int i = from; i < data.length; i += 10000) {
                out.write(data, i, Math.min(10000, data.length - i));
                out.flush();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // the client stopped reading (paused)
        }
    }

    private String next() throws InterruptedException {
        // poll gives null after 60 seconds without an event, which fails the test instead of
        // hanging it.
        String event = events.poll(60, TimeUnit.SECONDS);
        assertTrue("no event", event != null);
        return event;
    }

    /** Skips progress events, checking that they only grow. */
    private String nextState() throws InterruptedException {
        // Each progress value must be strictly above the one before; the first event that is not
        // progress is returned.
        int last = -1;
        String event;
        while ((event = next()).startsWith("progress ")) {
            int progress = Integer.parseInt(event.substring(9));
            assertTrue(progress > last);
            last = progress;
        }
        return event;
    }

    @Test
    public void downloadsWithProgressAndLeavesTheQueue() throws Exception {
        File file = new File(folder.getRoot(), "a/file.bin");
        // Folder a does not exist yet; reading the file back afterwards shows that the download
        // created it.
        DownloadQueue.Task task = queue.add(base + "/file.bin", file.getPath(), "a");
        assertEquals("waiting a", next());
        assertEquals("start a", next());
        assertEquals("finished a true", nextState());
        assertEquals(100, task.getProgress());
        assertEquals(DownloadQueue.STATE_FINISHED, task.getState());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // A finished task leaves the queue.
        assertTrue(queue.getTasks().isEmpty());

        // The server only answers /file.bin, so this path gets 404. The task finishes with false,
        // and no progress comes between start and finish.
        queue.add(base + "/missing.bin", new File(folder.getRoot(), "b").getPath(), "b");
        assertEquals("waiting b", next());
        assertEquals("start b", next());
        assertEquals("finished b false", next());
    }

    @Test
    public void pauseKeepsThePartAndResumeGoesOnFromIt() throws Exception {
        File file = new File(folder.getRoot(), "file.bin");
        pauseAtProgress = true;
        DownloadQueue.Task task = queue.add(base + "/file.bin", file.getPath(), "a");
        assertEquals("waiting a", next());
        assertEquals("start a", next());
        // The first progress event makes the listener pause the task from inside the callback.
        assertTrue(next().startsWith("progress"));
        assertEquals("paused a", next());
        assertEquals(DownloadQueue.STATE_PAUSED, task.getState());
        Thread.sleep(200);
        // 200 ms without events shows that the paused task sent nothing more.
        assertTrue(events.isEmpty());
        // Bytes go to a .part file next to the target; the target exists only once the download
        // finishes.
        assertFalse(file.exists());
        long part = new File(file.getPath() + ".part").length();
        assertTrue(part > 0 && part < data.length);

        pauseAtProgress = false;
        // With the flag off, resume reports resumed then start, and this time the download runs to
        // the end.
        queue.resume(task);
        assertEquals("resumed a", next());
        assertEquals("start a", next());
        assertEquals("finished a true", nextState());
        // The first request had no Range; the second asks from the part's length, so no byte is
        // fetched twice.
        assertEquals("bytes=" + part + "-", ranges.get(1));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelDeletesThePartAndRemovesTheTask() throws Exception {
        File file = new File(folder.getRoot(), "file.bin");
        pauseAtProgress = true;
        DownloadQueue.Task task = queue.add(base + "/file.bin", file.getPath(), "a");
        while (!next().equals("paused a")) {
            // waiting, start, progress
        }
        // Cancelling a paused task reports cancelled then removed, deletes the part and empties
        // the queue.
        queue.cancel(task);
        assertEquals("cancelled a", next());
        assertEquals("removed a", next());
        assertFalse(new File(file.getPath() + ".part").exists());
        assertTrue(queue.getTasks().isEmpty());
    }

    @Test
    public void cancelWhileThePausedTaskStillDownloadsRemovesItOnce() throws Exception {
        // With both flags set, the listener pauses at the first progress and then cancels from
        // onPaused, before the worker has stopped.
        pauseAtProgress = true;
        cancelAtPause = true;
        File file = new File(folder.getRoot(), "file.bin");
        queue.add(base + "/file.bin", file.getPath(), "a");
        while (!next().equals("paused a")) {
            // waiting, start, progress
        }
        assertEquals("cancelled a", next());
        assertEquals("removed a", next());
        pauseAtProgress = false;
        // A second task b runs to the end. Meanwhile no second "removed a" may arrive, so the
        // first worker's late stop does not remove the task again.
        queue.add(base + "/file.bin", new File(folder.getRoot(), "b.bin").getPath(), "b");
        String event;
        while (!(event = next()).equals("finished b true")) {
            assertFalse(event.equals("removed a"));
        }
        // The first task's part file is gone once b has finished.
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    /**
     * Records each callback as a short string: progress carries only the number, the other events
     * the task's tag.
     */
    private class Recorder implements Downloader.DownloadListener {
        @Override
        public void onWaiting(DownloadQueue.Task task) {
            events.add("waiting " + task.tag);
        }

        @Override
        public void onStart(DownloadQueue.Task task) {
            events.add("start " + task.tag);
        }

        @Override
        public void onResumed(DownloadQueue.Task task) {
            events.add("resumed " + task.tag);
        }

        @Override
        public void onProgress(DownloadQueue.Task task, int progress) {
            events.add("progress " + progress);
            // Pauses from inside the progress callback when the flag is set.
            if (pauseAtProgress) {
                queue.pause(task);
            }
        }

        @Override
        public void onCancelled(DownloadQueue.Task task) {
            events.add("cancelled " + task.tag);
        }

        @Override
        public void onPaused(DownloadQueue.Task task) {
            events.add("paused " + task.tag);
            if (cancelAtPause) {
                queue.cancel(task);
            }
        }

        @Override
        public void onRemoved(DownloadQueue.Task task) {
            events.add("removed " + task.tag);
        }

        @Override
        public void onFinished(DownloadQueue.Task task, boolean success) {
            events.add("finished " + task.tag + " " + success);
        }
    }
}
