/*
 * Builds a Volley request whose response text becomes an AddReplyPoemArticleRet. The constructor
 * turns off Volley's response cache, and parseResponse passes the body on to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.AddReplyPoemArticleRet;

public class AddReplyPoemArticleRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public AddReplyPoemArticleRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * A new Gson is made for each call. Malformed JSON makes fromJson throw, and an empty body
     * gives null.
     */
    protected AddReplyPoemArticleRet parseJson(String json){
        Gson gson = new Gson();
        AddReplyPoemArticleRet resp = gson.fromJson(json, AddReplyPoemArticleRet.class);
        return resp;
    }
}
