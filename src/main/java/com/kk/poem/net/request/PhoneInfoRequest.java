/*
 * Sends a POST carrying the given parameter map and parses the reply into a PhoneInfoResp. The
 * listener is typed to that result, and caching is turned off.
 */
package com.kk.poem.net.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.PhoneInfoResp;

import java.util.Map;

public class PhoneInfoRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    /**
     * Unlike the other request classes, this one chooses the POST method and passes params to the
     * five-argument base constructor.
     */
    public PhoneInfoRequest(String url, Map params, Response.Listener<PhoneInfoResp> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST,url, params, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * An empty reply body makes fromJson return null, which would then be the value handed on as
     * the result.
     */
    protected PhoneInfoResp parseJson(String json){
        Gson gson = new Gson();
        PhoneInfoResp resp = gson.fromJson(json, PhoneInfoResp.class);
        return resp;
    }
}
