/*
 * Parses responses into BasicResp like BasicSecondRequest does, but reports LOW priority to
 * Volley. Caching is also turned off here.
 */
package com.kk.poem.net.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.BasicResp;

public class LowPriorityRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public LowPriorityRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * Volley's queue orders waiting requests by priority first. Requests of this class are
     * therefore taken after waiting NORMAL, HIGH or IMMEDIATE ones.
     */
    @Override
    public Request.Priority getPriority() {
        return Request.Priority.LOW;
    }

    /**
     * An empty body yields null, and malformed JSON throws.
     */
    protected BasicResp parseJson(String json){
        Gson gson = new Gson();
        BasicResp resp = gson.fromJson(json, BasicResp.class);
        return resp;
    }
}
