/*
 * Maps each response of this uncached Volley request to an ArticlePageRet. parseResponse forwards
 * the body text to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.ArticlePageRet;

public class ArticlePageRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public ArticlePageRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * An empty body gives null from fromJson, and malformed text throws a JSON syntax exception.
     */
    protected ArticlePageRet parseJson(String json){
        Gson gson = new Gson();
        ArticlePageRet resp = gson.fromJson(json, ArticlePageRet.class);
        return resp;
    }
}
