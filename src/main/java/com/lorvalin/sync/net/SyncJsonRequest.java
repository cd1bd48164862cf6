/*
 * Sends a Volley POST whose form body is the given parameter map. It decodes the response bytes
 * into a JSONObject, using the charset from the response headers or UTF-8 when none is given, and
 * passes the result to the success listener. A decoding or JSON error becomes a ParseError for the
 * error listener.
 */
package com.lorvalin.sync.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//以POST表单发送参数，并将响应解析为JSON
public class SyncJsonRequest extends Request {
    //回调接口
    private Response.Listener<JSONObject> listener;
    //POST的表单数据
    private Map<String, String> params;

    //将响应结果交付给监听者
    @Override
    protected void deliverResponse(Object response) {
        // The cast holds because parseNetworkResponse produces only JSONObject results.
        onJsonResponse((JSONObject) response);
    }

    public SyncJsonRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        this(url, params, listener, errorListener, null);
    }

    public SyncJsonRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener, RetryPolicy retryPolicy) {
        super(Request.Method.POST, url, errorListener);
        this.listener = listener;
        this.params = params;
        // A null retry policy leaves Volley's default policy in place.
        if (null != retryPolicy) setRetryPolicy(retryPolicy);
    }

    //返回POST参数
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley encodes this map as the form body of the POST.
        return this.params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> res = null;

        try {
            // parseCacheHeaders attaches the response's cache headers to the result for Volley's
            // cache handling.
            final String json = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            res = Response.success(
                    new JSONObject(json),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            res = Response.error(new ParseError(e));
        } catch (JSONException je) {
            res = Response.error(new ParseError(je));
        }
        return res;
    }

    //调用监听者来处理
    protected void onJsonResponse(JSONObject response) {
        this.listener.onResponse(response);
    }
}
