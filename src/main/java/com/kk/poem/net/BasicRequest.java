/*
 * Base for Volley requests whose body is read as text and turned into T by a subclass's
 * parseResponse. Volley reads getHeaders and getParams while sending, then calls
 * parseNetworkResponse to decode the body and build either a success or a ParseError, and finally
 * calls deliverResponse or deliverError. Both listeners are cleared after the first delivery that
 * finds one, so a request makes at most one listener call. addToQueue hands the request to the
 * shared queue returned by RequestQueues.
 */
package com.kk.poem.net;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.kk.poem.account.SessionStore;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.util.CacheCleaner;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.StoragePaths;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public abstract class BasicRequest<T> extends Request<T>{
    private static final String TAG = "BasicRequest";
    private Response.Listener<T> successListener;
    private Response.ErrorListener errorListener;
    private Map<String, String> params;

    public BasicRequest(String url, Response.Listener<T> listener, Response.ErrorListener errorListener){
    	super(Method.GET, url, null);
    	successListener = listener;
    	this.errorListener = errorListener;
    }
    public BasicRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener){
        super(method, url, null);
        successListener = listener;
        this.errorListener = errorListener;
    }

    /**
     * Only this constructor sets params; the other two leave it null, which getParams returns as
     * it is.
     */
    public BasicRequest(int method, String url, Map<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorListener){
        super(method, url, null);
        this.params = params;
        successListener = listener;
        this.errorListener = errorListener;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected void deliverResponse(T response) {
        if(successListener != null){
            successListener.onResponse(response);
            // Clearing both listeners here means a later deliverError on the same request finds
            // nothing to call, and the request stops holding the caller's listeners.
            clearListeners();
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if(errorListener != null){
            errorListener.onErrorResponse(error);
            clearListeners();
        }
    }

    @Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		HashMap<String, String> headers = new HashMap<String, String>();
		// Because gzip is requested, parseNetworkResponse must check the response headers and
		// unzip the body itself.
		headers.put("Accept-Encoding", "gzip");
		headers.put("User-Agent", StoragePaths.USER_AGENT);
		String cookie = SessionStore.getCookie();
		// The Cookie header is sent only when the session store has a non-empty cookie, so
		// requests made before a session exists go out without one.
		if (!TextUtils.isEmpty(cookie)) {
			headers.put("Cookie", cookie);
		}
	    return headers;
	}

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String jsonString = null;
		// A gzipped body is read through CacheCleaner. Any other body is decoded with the charset
		// that HttpHeaderParser.parseCharset takes from the headers, or with the platform default
		// if that charset is unsupported.
		if (CacheCleaner.isGzipped(response.headers)) {
			jsonString = CacheCleaner.readGzipBody(response);
		} else {
			try {
				jsonString = new String(response.data,
						HttpHeaderParser.parseCharset(response.headers));
			} catch (UnsupportedEncodingException e) {
				// fall back to the platform default charset
				jsonString = new String(response.data);
			}
		}

        Response<T> ret = null;
        try{
        	// The decoded body is logged only in debuggable builds.
        	if (DebugCheck.isDebuggable()) {
				Log.e(TAG, "resp json:"+jsonString);
			}
            T info = parseResponse(jsonString);
            // A null result and any exception thrown by parseResponse both become a ParseError, so
            // Volley routes them to deliverError. A success carries the cache entry parsed from
            // the response headers.
            if(info == null){
                ret = Response.error(new ParseError(response));
            }else{
                ret = Response.success(info, HttpHeaderParser.parseCacheHeaders(response));
            }
        }catch (Exception e){
            ret = Response.error(new ParseError(e));
        }

        return ret;
    }

    /**
     * Subclasses turn the decoded body into T; returning null or throwing makes the request fail.
     */
    protected abstract T parseResponse(String jsonString);

    private void clearListeners(){
    	successListener = null;
    	errorListener = null;
    }
    
    public void addToQueue() {
		RequestQueues.getExistingQueue().add(this);
	}
}
