/*
 * Maps the body of an uncached Volley request to a NetUserInfoRet. parseResponse forwards the body
 * text to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.NetUserInfoRet;

public class NetUserInfoRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public NetUserInfoRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * Malformed JSON throws, and missing keys leave fields at their defaults.
     */
    protected NetUserInfoRet parseJson(String json){
        Gson gson = new Gson();
        NetUserInfoRet resp = gson.fromJson(json, NetUserInfoRet.class);
        return resp;
    }
}
