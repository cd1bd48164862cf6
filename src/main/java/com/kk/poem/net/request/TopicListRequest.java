/*
 * Turns the body of an uncached Volley request into a TopicListRet. parseResponse hands the text
 * to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.TopicListRet;

public class TopicListRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public TopicListRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * An empty body gives null, and malformed text throws.
     */
    protected TopicListRet parseJson(String json){
        Gson gson = new Gson();
        TopicListRet resp = gson.fromJson(json, TopicListRet.class);
        return resp;
    }
}
