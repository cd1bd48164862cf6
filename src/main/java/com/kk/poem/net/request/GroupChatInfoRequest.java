/*
 * Deserialises the response of an uncached Volley request into a GroupChatInfoRet. parseResponse
 * delegates the body text to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.GroupChatInfoRet;

public class GroupChatInfoRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public GroupChatInfoRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * Gson creates the object reflectively. A syntax error in the body throws out of this method.
     */
    protected GroupChatInfoRet parseJson(String json){
        Gson gson = new Gson();
        GroupChatInfoRet resp = gson.fromJson(json, GroupChatInfoRet.class);
        return resp;
    }
}
