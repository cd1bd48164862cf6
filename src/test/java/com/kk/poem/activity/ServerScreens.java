/*
 * Helpers that tie screens to the requests they make, using the default Volley request queue's
 * event listener. answered records the URLs of finished requests for good. serverDown redirects
 * the app to a port with nothing listening and returns the previous address for restoring.
 * openAndAwait counts finished requests only while its screen opens, pumping the main looper until
 * the count is reached or the time runs out.
 */
package com.kk.poem.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.kk.poem.image.RequestQueues;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Screens against the server stand-in: waiting for a screen's requests. */
final class ServerScreens {

    private ServerScreens() {
    }

    /** The URLs of the app's requests as they are answered, from now on. */
    static List<String> answered() {
        // A copy-on-write list lets the test read the URLs while the listener keeps adding to
        // them. The listener is never removed, so it records for the rest of the queue's life.
        List<String> urls = new CopyOnWriteArrayList<>();
        RequestQueues.getDefaultQueue(RuntimeEnvironment.getApplication()).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                urls.add(request.getUrl());
            }
        });
        return urls;
    }

    /** Points the app at a port where no server listens, as when the network is down; returns the server it had. */
    static String serverDown() throws IOException {
        String server = System.getProperty("poem.server");
        // Port 0 makes the system pick a free port. The socket closes at the end of the try, so
        // nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("poem.server", "http://127.0.0.1:" + socket.getLocalPort());
        }
        return server;
    }

    /**
     * Opens a screen and runs the main looper until the given number of its requests are answered
     * (or a minute passes).
     */
    static <T extends Activity> T openAndAwait(Callable<T> open, int requests) throws Exception {
        RequestQueue queue = RequestQueues.getDefaultQueue(RuntimeEnvironment.getApplication());
        // The count lives in a one-element array so that the listener lambda can change it.
        final int[] finished = new int[1];
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                finished[0]++;
            }
        };
        queue.addRequestEventListener(listener);
        T screen = open.call();
        // 12000 rounds of 5 ms is about a minute. The method returns the screen even if fewer
        // requests finished, so callers must check the result themselves.
        for (int i = 0; i < 12000 && finished[0] < requests; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The listener is removed so that later requests do not count toward this wait.
        queue.removeRequestEventListener(listener);
        return screen;
    }
}
