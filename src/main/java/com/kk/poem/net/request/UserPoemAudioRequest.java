/*
 * Deserialises the body of an uncached Volley request into a UserPoemAudioRet. parseResponse
 * delegates to parseJson.
 */
package com.kk.poem.net.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.UserPoemAudioRet;

public class UserPoemAudioRequest extends BasicRequest {

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public UserPoemAudioRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * Gson fills only the fields that match JSON keys. A syntax error throws.
     */
    protected UserPoemAudioRet parseJson(String json){
        Gson gson = new Gson();
        UserPoemAudioRet resp = gson.fromJson(json, UserPoemAudioRet.class);
        return resp;
    }
}
