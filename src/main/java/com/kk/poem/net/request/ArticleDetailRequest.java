/*
 * Turns the body of an uncached Volley request into an ArticleDetailRet. parseResponse delegates
 * to parseJson, which builds a new Gson instance for each response.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.ArticleDetailRet;

public class ArticleDetailRequest extends BasicRequest {

    private static final String TAG = "ArticleDetailRequest";

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public ArticleDetailRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * The return type narrows parseResponse's Object result to ArticleDetailRet for subclasses. An
     * empty body returns null.
     */
    protected ArticleDetailRet parseJson(String json){
        Gson gson = new Gson();
        ArticleDetailRet resp = gson.fromJson(json, ArticleDetailRet.class);
        return resp;
    }
}
