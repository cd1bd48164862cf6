/*
 * Maps the response body of this Volley request to an ArticleCommentRet. The constructor disables
 * caching, and parseResponse hands the body straight to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.ArticleCommentRet;

public class ArticleCommentRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public ArticleCommentRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * Malformed JSON makes Gson throw here, and an empty string yields null.
     */
    protected ArticleCommentRet parseJson(String json){
        Gson gson = new Gson();
        ArticleCommentRet resp = gson.fromJson(json, ArticleCommentRet.class);
        return resp;
    }
}
