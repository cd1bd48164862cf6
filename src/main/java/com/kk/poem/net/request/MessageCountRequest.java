/*
 * Turns the response of this uncached Volley request into a MessageCountRet. parseResponse
 * delegates the body to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.MessageCountRet;

public class MessageCountRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public MessageCountRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * An empty body makes fromJson return null rather than an object with zero counts.
     */
    protected MessageCountRet parseJson(String json){
        Gson gson = new Gson();
        MessageCountRet resp = gson.fromJson(json, MessageCountRet.class);
        return resp;
    }
}
