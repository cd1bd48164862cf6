/*
 * Maps the body of an uncached Volley request to a MessageCommentRet. parseResponse hands the text
 * to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.MessageCommentRet;

public class MessageCommentRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public MessageCommentRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * Malformed JSON throws here. Keys absent from the body leave fields unset.
     */
    protected MessageCommentRet parseJson(String json){
        Gson gson = new Gson();
        MessageCommentRet resp = gson.fromJson(json, MessageCommentRet.class);
        return resp;
    }
}
