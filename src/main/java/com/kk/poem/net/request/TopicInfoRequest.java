/*
 * Maps the response of an uncached Volley request to a TopicInfoResp. parseResponse delegates to
 * parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.TopicInfoResp;

public class TopicInfoRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public TopicInfoRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * A new Gson is made for each call. Malformed JSON throws.
     */
    protected TopicInfoResp parseJson(String json){
        Gson gson = new Gson();
        TopicInfoResp resp = gson.fromJson(json, TopicInfoResp.class);
        return resp;
    }
}
