/*
 * Deserialises the response of an uncached Volley request into a RongImTokenRet. parseResponse
 * delegates to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.RongImTokenRet;

public class RongImTokenRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public RongImTokenRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * A new Gson is made for each call. Unknown keys are ignored and missing ones left at their
     * defaults.
     */
    protected RongImTokenRet parseJson(String json){
        Gson gson = new Gson();
        RongImTokenRet resp = gson.fromJson(json, RongImTokenRet.class);
        return resp;
    }
}
