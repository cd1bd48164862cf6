/*
 * Turns the body of an uncached Volley request into a TopicBannerRet. parseResponse passes the
 * text to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.TopicBannerRet;

public class TopicBannerRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public TopicBannerRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * Unlike the other banner request, the raw JSON is not kept on the result. An empty body gives
     * null.
     */
    protected TopicBannerRet parseJson(String json){
        Gson gson = new Gson();
        TopicBannerRet resp = gson.fromJson(json, TopicBannerRet.class);
        return resp;
    }
}
