/*
 * Fetches a response without Volley caching and deserialises the body into an ArticleListRet. The
 * constructor forwards the URL and both listeners unchanged to BasicRequest.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.ArticleListRet;

public class ArticleListRequest extends BasicRequest {

    private static final String TAG = "ArticleListRequest";

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public ArticleListRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * Gson builds ArticleListRet reflectively. Malformed JSON throws rather than returning a
     * partial object.
     */
    protected ArticleListRet parseJson(String json){
        Gson gson = new Gson();
        ArticleListRet resp = gson.fromJson(json, ArticleListRet.class);
        return resp;
    }
}
