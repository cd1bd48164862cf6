/*
 * Wraps Volley for the sync API: send builds a SyncJsonRequest, puts it on the app's shared
 * default request queue, and on its answer fans the JSON out to every registered Callback,
 * choosing onResponse or onOtherResponse by whether SyncRequestBuilder recognises the URL.
 * Callbacks may register and unregister at any time, and the single instance keeps only the
 * application context.
 */
package com.lorvalin.sync.net;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.image.RequestQueues;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends the sync API's requests on the app's request queue and hands each answer to every
 * registered callback, on the main thread.
 */
public class SyncNetwork {

    /** Receives the answers to every request sent here. */
    public interface Callback {
        /** An answer to a list or sync request. */
        void onResponse(String url, Object response);

        /** An answer to any other request. */
        void onOtherResponse(String url, Object response);

        void onError(String url, VolleyError error);
    }

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static SyncNetwork instance;

    private final Context context;
    /**
     * Copy-on-write so a callback can add or remove callbacks while an answer is being dispatched;
     * each dispatch loop walks a snapshot and cannot throw ConcurrentModificationException.
     */
    private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();

    private SyncNetwork(Context context) {
        // The application context, so the process-lifetime singleton never holds on to an
        // Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized SyncNetwork getInstance(Context context) {
        if (instance == null) {
            instance = new SyncNetwork(context);
        }
        return instance;
    }

    public void addCallback(Callback callback) {
        // Registering the same callback twice is ignored, so it never receives one answer twice.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * post and json name the request's form: the sync API takes POST forms and answers in JSON,
     * which is what SyncJsonRequest sends.
     */
    public void send(String url, Map<String, String> params, boolean post, boolean json) {
        // Uses Volley's default timeout and retry count.
        send(url, params, post, json, DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES);
    }

    public void send(final String url, Map<String, String> params, boolean post, boolean json,
                     int timeoutMs, int retries) {
        SyncJsonRequest request = new SyncJsonRequest(url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A URL that SyncRequestBuilder classifies as TYPE_UNKNOWN is not a list or sync
                // request, so callbacks get its answer through onOtherResponse instead.
                boolean sync = !SyncApiConfig.TYPE_UNKNOWN.equals(SyncRequestBuilder.classifyUrl(url));
                for (Callback callback : callbacks) {
                    if (sync) {
                        callback.onResponse(url, response);
                    } else {
                        callback.onOtherResponse(url, response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                for (Callback callback : callbacks) {
                    // Errors are not classified: every callback gets every failure and must match
                    // it by url.
                    callback.onError(url, error);
                }
            }
        }, new DefaultRetryPolicy(timeoutMs, retries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueues.getDefaultQueue(context).add(request);
    }
}
