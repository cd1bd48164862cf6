/*
 * Receives upload start, a failure code, a server status with its message, or a network error.
 */
package com.kk.poem.net.userinfo;

public interface UploadListener {
    public void onStart();

    public void onFailure(int errorCode);

    public void onSuccess(int statusCode, String responseBody);

    public void onNetworkError();
}
