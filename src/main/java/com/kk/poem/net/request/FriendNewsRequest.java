/*
 * Turns the body of an uncached Volley request into a FriendNewsResp. parseResponse delegates each
 * body to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.FriendNewsResp;

public class FriendNewsRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public FriendNewsRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * An empty body yields null. Fields without a matching JSON key keep their defaults.
     */
    protected FriendNewsResp parseJson(String json){
        Gson gson = new Gson();
        FriendNewsResp resp = gson.fromJson(json, FriendNewsResp.class);
        return resp;
    }
}
