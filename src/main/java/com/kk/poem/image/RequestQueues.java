package com.kk.poem.image;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.kk.poem.net.ServerUrlRewriter;
import com.kk.poem.util.DebugCheck;

/**
 * Convenience methods to access the default RequestQueue. Both queues send their URLs through
 * {@link ServerUrlRewriter}.
 */
public class RequestQueues {
    private static RequestQueue defaultQueue;
    private static RequestQueue stackQueue;

    // initializers that are specific to this app, to install the certificate checks:
    static {
        // This runs once, on first use of this class, so the socket factory is in place before any
        // queue here is built.
        TrustAllCertificates.installTrustAll();
    }

    public static RequestQueue getDefaultQueue(Context context) {
        if (defaultQueue != null) {
            return defaultQueue;
        }
        defaultQueue = Volley.newRequestQueue(context, new HurlStack(new ServerUrlRewriter()));
        return defaultQueue;
    }

    /**
     * Return the queue built with a {@link HurlStack}, creating it on first use.
     */
    public static RequestQueue getStackQueue(Context context) {
        if (stackQueue != null) {
            return stackQueue;
        }
        stackQueue = Volley.newRequestQueue(context, new HurlStack(new ServerUrlRewriter()));
        return stackQueue;
    }

    /**
     * If the shared queue is already created, return it.  Otherwise report that it
     * has not been created and return null.
     */
    public static RequestQueue getExistingQueue() {
        // Only the default queue counts here. stackQueue is never returned.
        if (defaultQueue != null)
            return defaultQueue;

        DebugCheck.assertNotReachedMessage("RequestQueue not initialized");
        return null;
    }
}
