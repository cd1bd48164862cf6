/*
 * Parses the body of an uncached Volley request into a PoemHotBannerRet. The raw JSON text is also
 * stored on the result object.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.PoemHotBannerRet;

public class PoemHotBannerRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public PoemHotBannerRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    protected PoemHotBannerRet parseJson(String json){
        Gson gson = new Gson();
        PoemHotBannerRet resp = gson.fromJson(json, PoemHotBannerRet.class);
        // setJson keeps the original body text on the result, so later code can read the raw
        // response as well as the parsed fields.
        resp.setJson(json);
        return resp;
    }
}
