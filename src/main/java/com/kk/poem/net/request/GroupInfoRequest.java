/*
 * Turns the body of an uncached Volley request into a GroupInfoRet. parseResponse delegates to
 * parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.GroupInfoRet;

public class GroupInfoRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public GroupInfoRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * A new Gson is made for each call. Malformed JSON throws from fromJson.
     */
    protected GroupInfoRet parseJson(String json){
        Gson gson = new Gson();
        GroupInfoRet resp = gson.fromJson(json, GroupInfoRet.class);
        return resp;
    }
}
