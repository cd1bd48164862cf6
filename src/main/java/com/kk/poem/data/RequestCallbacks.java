/*
 * Holds the one callback type that DataLoader.submit, and every loader built on it, delivers to.
 */
package com.kk.poem.data;

/**
 * Callback types of the local data loaders. Results are delivered on the main thread.
 */
public class RequestCallbacks {

    /**
     * Receives the result of one request. code is the request code the caller passed; result is
     * null when nothing was found or the query failed.
     */
    public interface Callback {
        /**
         * For ActionRecorder tasks, code is the action code; otherwise it is the value passed to
         * submit.
         */
        void onResult(int code, Object result);
    }
}
