/*
 * Handles a login response by decoding the raw network bytes itself instead of going through
 * parseResponse. Gzip-encoded bodies are read through CacheCleaner, and other bodies are decoded
 * with the charset from the headers. The result is parsed into a ThirdPartyLoginRet, and the
 * Set-Cookie header is attached before the success response is built.
 */
package com.kk.poem.net.request;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.kk.poem.net.BasicRequest;
import com.kk.poem.net.netbean.ThirdPartyLoginRet;
import com.kk.poem.util.CacheCleaner;
import com.kk.poem.util.DebugCheck;

import java.io.UnsupportedEncodingException;

public class ThirdPartyLoginRequest extends BasicRequest {

    private static final String TAG = "LoginRequest";

    @Override
    protected Object parseResponse(String json) {
        return parseJson(json);
    }

    public ThirdPartyLoginRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * Volley calls this on a worker thread. Overriding it gives access to the response headers,
     * which the cookie step needs.
     */
    @Override
    protected Response<ThirdPartyLoginRet> parseNetworkResponse(NetworkResponse response) {
        String json;
        // The body is first checked for gzip so compressed bytes are unpacked before any text
        // decoding.
        if (CacheCleaner.isGzipped(response.headers)) {
            json = CacheCleaner.readGzipBody(response);
        } else {
            try {
                // parseCharset reads the charset from Content-Type. Volley falls back to
                // ISO-8859-1 when none is given.
                json = new String(
                        response.data, HttpHeaderParser.parseCharset(response.headers));
            } catch (UnsupportedEncodingException e) {
                // If the named charset is unsupported, the platform default charset is used
                // instead.
                json = new String(response.data);
            }
        }
        // The full login response is written to the error log only when DebugCheck.isDebuggable()
        // returns true.
        if (DebugCheck.isDebuggable()) {
            Log.e(TAG, "login resp json:" + json);
        }
        Gson gson = new Gson();
        ThirdPartyLoginRet resp = gson.fromJson(json, ThirdPartyLoginRet.class);

        // the login cookie is handed on with the parsed result
        resp.setCookie(response.headers.get("Set-Cookie"));

        // parseCacheHeaders builds a cache entry from the headers. Because shouldCache is false,
        // Volley does not store it.
        return Response.success(resp, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * parseNetworkResponse does its own parsing, so this override is not what produces the login
     * result.
     */
    protected ThirdPartyLoginRet parseJson(String json){
        Gson gson = new Gson();
        ThirdPartyLoginRet resp = gson.fromJson(json, ThirdPartyLoginRet.class);
        return resp;
    }
}
