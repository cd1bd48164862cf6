/*
 * Defines a GET-style Volley request that maps the response body to an ArticleCommentListRet
 * through parseJson. Each response is fetched fresh because caching is disabled in the
 * constructor.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.ArticleCommentListRet;

public class ArticleCommentListRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public ArticleCommentListRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * Gson fills only the fields of ArticleCommentListRet whose names match JSON keys; other keys
     * are ignored.
     */
    protected ArticleCommentListRet parseJson(String json){
        Gson gson = new Gson();
        ArticleCommentListRet resp = gson.fromJson(json, ArticleCommentListRet.class);
        return resp;
    }
}
