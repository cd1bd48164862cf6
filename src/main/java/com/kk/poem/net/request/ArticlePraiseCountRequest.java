/*
 * Turns the body of an uncached Volley request into a PraiseCountRet. parseResponse is the single
 * route from the raw text to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.PraiseCountRet;

public class ArticlePraiseCountRequest extends BasicRequest {

    private static final String TAG = "ArticlePraiseCountRequest";

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public ArticlePraiseCountRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * The result type is PraiseCountRet, not a class named after this request. Absent JSON keys
     * leave its fields at Java defaults.
     */
    protected PraiseCountRet parseJson(String json){
        Gson gson = new Gson();
        PraiseCountRet resp = gson.fromJson(json, PraiseCountRet.class);
        return resp;
    }
}
