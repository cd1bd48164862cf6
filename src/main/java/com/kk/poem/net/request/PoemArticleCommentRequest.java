/*
 * Parses responses into a PoemArticleCommentRet. It differs from its neighbours because the
 * constructor never calls setShouldCache.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.PoemArticleCommentRet;

public class PoemArticleCommentRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    /**
     * The caching flag stays at whatever the base constructor leaves. Responses may therefore be
     * cached, unlike most requests here.
     */
    public PoemArticleCommentRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    /**
     * Malformed JSON throws, and an empty body gives null.
     */
    protected PoemArticleCommentRet parseJson(String json){
        Gson gson = new Gson();
        PoemArticleCommentRet resp = gson.fromJson(json, PoemArticleCommentRet.class);
        return resp;
    }
}
