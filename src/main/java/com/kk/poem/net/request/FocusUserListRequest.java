/*
 * Parses the body of an uncached Volley request into a FocusUserListRet. The constructor passes
 * the URL and listeners to BasicRequest, then disables caching.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.FocusUserListRet;

public class FocusUserListRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public FocusUserListRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * A new Gson is created on every parse. An empty body makes fromJson return null.
     */
    protected FocusUserListRet parseJson(String json){
        Gson gson = new Gson();
        FocusUserListRet resp = gson.fromJson(json, FocusUserListRet.class);
        return resp;
    }
}
