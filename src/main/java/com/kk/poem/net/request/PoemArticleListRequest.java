/*
 * Deserialises the body of an uncached Volley request into a PoemArticleRet. The result class name
 * differs from this request's name.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.PoemArticleRet;

public class PoemArticleListRequest extends BasicRequest {

    private static final String TAG = "PoemArticleListRequest";

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public PoemArticleListRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * The target type is PoemArticleRet. Malformed JSON makes fromJson throw.
     */
    protected PoemArticleRet parseJson(String json){
        Gson gson = new Gson();
        PoemArticleRet resp = gson.fromJson(json, PoemArticleRet.class);
        return resp;
    }
}
