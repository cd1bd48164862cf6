/*
 * Deserialises the body of an uncached Volley request into a MessagePraiseRet. parseResponse hands
 * the text to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.MessagePraiseRet;

public class MessagePraiseRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public MessagePraiseRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * A new Gson is made for each call. Malformed JSON throws out of this method.
     */
    protected MessagePraiseRet parseJson(String json){
        Gson gson = new Gson();
        MessagePraiseRet resp = gson.fromJson(json, MessagePraiseRet.class);
        return resp;
    }
}
