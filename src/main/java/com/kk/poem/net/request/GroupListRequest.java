/*
 * Deserialises the response of an uncached Volley request into a GroupListRet. parseResponse
 * passes the body text to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.GroupListRet;

public class GroupListRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public GroupListRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * An empty body gives null. Missing keys leave GroupListRet fields at their defaults.
     */
    protected GroupListRet parseJson(String json){
        Gson gson = new Gson();
        GroupListRet resp = gson.fromJson(json, GroupListRet.class);
        return resp;
    }
}
