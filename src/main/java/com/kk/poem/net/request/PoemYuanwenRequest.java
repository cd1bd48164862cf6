/*
 * Parses the body into a PoemYuanwenRet. This is one of the few classes here that explicitly turns
 * on Volley's response cache.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.PoemYuanwenRet;

public class PoemYuanwenRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public PoemYuanwenRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        // With caching on, Volley may serve a stored response for the same URL instead of going to
        // the network.
        setShouldCache(true);
    }

    protected PoemYuanwenRet parseJson(String json){
        Gson gson = new Gson();
        PoemYuanwenRet resp = gson.fromJson(json, PoemYuanwenRet.class);
        return resp;
    }
}
