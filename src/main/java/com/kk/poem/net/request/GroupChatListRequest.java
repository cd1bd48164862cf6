/*
 * Parses the body of an uncached Volley request into a GroupChatListRet. The constructor forwards
 * the URL and listeners, then disables caching.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.GroupChatListRet;

public class GroupChatListRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public GroupChatListRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * An empty body returns null, and malformed JSON throws.
     */
    protected GroupChatListRet parseJson(String json){
        Gson gson = new Gson();
        GroupChatListRet resp = gson.fromJson(json, GroupChatListRet.class);
        return resp;
    }
}
