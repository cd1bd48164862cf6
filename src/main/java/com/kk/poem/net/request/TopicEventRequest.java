/*
 * Parses the body of an uncached Volley request into a TopicEventRet. parseResponse forwards the
 * text to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.TopicEventRet;

public class TopicEventRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public TopicEventRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * An empty body yields null, and unknown keys are ignored.
     */
    protected TopicEventRet parseJson(String json){
        Gson gson = new Gson();
        TopicEventRet resp = gson.fromJson(json, TopicEventRet.class);
        return resp;
    }
}
