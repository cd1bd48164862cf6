/*
 * Deserialises a response into the shared BasicResp type, with Volley caching turned off in the
 * constructor. parseResponse simply delegates to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.BasicResp;

public class BasicSecondRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public BasicSecondRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * BasicResp is the result; an empty body yields null and malformed JSON throws.
     */
    protected BasicResp parseJson(String json){
        Gson gson = new Gson();
        BasicResp resp = gson.fromJson(json, BasicResp.class);
        return resp;
    }
}
