/*
 * Maps the response of this uncached Volley request into a FollowTopicRet. parseResponse hands the
 * body text on to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.FollowTopicRet;

public class FollowTopicRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public FollowTopicRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * Malformed JSON makes fromJson throw. Keys that FollowTopicRet lacks are dropped silently.
     */
    protected FollowTopicRet parseJson(String json){
        Gson gson = new Gson();
        FollowTopicRet resp = gson.fromJson(json, FollowTopicRet.class);
        return resp;
    }
}
