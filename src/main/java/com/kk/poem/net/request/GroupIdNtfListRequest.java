/*
 * Maps the response of this uncached Volley request to a GroupIdNtfListRet. parseResponse passes
 * the body text through parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.GroupIdNtfListRet;

public class GroupIdNtfListRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public GroupIdNtfListRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * JSON keys without a matching field are ignored. An empty body gives null.
     */
    protected GroupIdNtfListRet parseJson(String json){
        Gson gson = new Gson();
        GroupIdNtfListRet resp = gson.fromJson(json, GroupIdNtfListRet.class);
        return resp;
    }
}
