/*
 * Parses the response of this uncached Volley request into a MineInfoRet. parseResponse delegates
 * to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.MineInfoRet;

public class MineInfoRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public MineInfoRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * An empty body yields null, and unknown JSON keys are skipped.
     */
    protected MineInfoRet parseJson(String json){
        Gson gson = new Gson();
        MineInfoRet resp = gson.fromJson(json, MineInfoRet.class);
        return resp;
    }
}
