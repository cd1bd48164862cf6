/*
 * Parses search responses into a SearchPoemRet, with Volley caching explicitly turned on in the
 * constructor.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.SearchPoemRet;

public class SearchPoemRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public SearchPoemRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        // Because caching is on, a repeated identical URL can be answered from Volley's cache.
        setShouldCache(true);
    }

    protected SearchPoemRet parseJson(String json){
        Gson gson = new Gson();
        SearchPoemRet resp = gson.fromJson(json, SearchPoemRet.class);
        return resp;
    }
}
