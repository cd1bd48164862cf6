/*
 * Parses the response of this uncached Volley request into an ArticleCommentRet, the same result
 * type ArticleCommentRequest uses. The two classes differ only in name.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.ArticleCommentRet;

public class ArticleCommentSecondRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public ArticleCommentSecondRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * JSON keys that ArticleCommentRet does not declare are skipped, and missing keys leave fields
     * at their defaults.
     */
    protected ArticleCommentRet parseJson(String json){
        Gson gson = new Gson();
        ArticleCommentRet resp = gson.fromJson(json, ArticleCommentRet.class);
        return resp;
    }
}
