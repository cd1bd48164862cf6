/*
 * Maps the body of an uncached Volley request to a SystemTopicRet. parseResponse delegates to
 * parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.SystemTopicRet;

public class SystemTopicRequest extends BasicRequest {

    private static final String TAG = "SystemTopicRequest";

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public SystemTopicRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * Malformed JSON throws from fromJson, and an empty body gives null.
     */
    protected SystemTopicRet parseJson(String json){
        Gson gson = new Gson();
        SystemTopicRet resp = gson.fromJson(json, SystemTopicRet.class);
        return resp;
    }
}
