/*
 * Maps the response of an uncached Volley request to a PoemHotRet and attaches the raw JSON string
 * to it.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.PoemHotRet;

public class PoemHotRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public PoemHotRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    protected PoemHotRet parseJson(String json){
        Gson gson = new Gson();
        PoemHotRet resp = gson.fromJson(json, PoemHotRet.class);
        // The unparsed body is stored on the result through setJson. It sits next to the fields
        // Gson filled.
        resp.setJson(json);
        return resp;
    }
}
