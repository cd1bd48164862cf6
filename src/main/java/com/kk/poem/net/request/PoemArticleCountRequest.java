/*
 * Turns the response body into a PoemArticleCountRet through parseJson. The constructor does not
 * touch the caching flag.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.PoemArticleCountRet;

public class PoemArticleCountRequest extends BasicRequest {

    private static final String TAG = "PoemArticleCountRequest";

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    /**
     * With no setShouldCache call, caching follows the base class setting.
     */
    public PoemArticleCountRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    /**
     * Gson fills matching fields only. An empty body returns null.
     */
    protected PoemArticleCountRet parseJson(String json){
        Gson gson = new Gson();
        PoemArticleCountRet resp = gson.fromJson(json, PoemArticleCountRet.class);
        return resp;
    }
}
