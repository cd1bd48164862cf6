/*
 * Sends an HTTP HEAD request through BasicRequest with caching turned off, and hands back the raw
 * NetworkResponse, with its status and headers, as the result instead of a parsed body.
 */
package com.kk.poem.media;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.kk.poem.net.BasicRequest;

public class HeadRequest extends BasicRequest {

    public HeadRequest(String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(Request.Method.HEAD, url, listener, errorListener);
        setShouldCache(false);
    }

    @Override
    protected Object parseResponse(String responseString) {
        return parseResponse2(responseString);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse networkResponse) {
        // A HEAD response has no body, so the response is built from its headers.
        return Response.success(networkResponse, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    /**
     * Always returns null, so parseResponse maps any body string to null.
     */
    protected NetworkResponse parseResponse2(String responseString) {
        return null;
    }
}
