/*
 * Deserialises the response of an uncached Volley request into a TopicDetailRet. parseResponse
 * delegates to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.TopicDetailRet;

public class TopicDetailRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public TopicDetailRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * Malformed JSON makes fromJson throw. Missing keys leave fields at their defaults.
     */
    protected TopicDetailRet parseJson(String json){
        Gson gson = new Gson();
        TopicDetailRet resp = gson.fromJson(json, TopicDetailRet.class);
        return resp;
    }
}
