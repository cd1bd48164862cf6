/*
 * Turns the body of an uncached Volley request into a RongImNewMessageRet. parseResponse hands the
 * text to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.RongImNewMessageRet;

public class RongImNewMessageRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public RongImNewMessageRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * An empty body yields null, and malformed JSON throws.
     */
    protected RongImNewMessageRet parseJson(String json){
        Gson gson = new Gson();
        RongImNewMessageRet resp = gson.fromJson(json, RongImNewMessageRet.class);
        return resp;
    }
}
