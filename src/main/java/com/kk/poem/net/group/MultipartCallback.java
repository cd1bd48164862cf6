/*
 * Receives upload start, a failure code, a server status with its message, or a network error.
 */
package com.kk.poem.net.group;

public interface MultipartCallback {
    void onStart();

    void onFailure(int errorCode);

    void onSuccess(int statusCode, String message);

    void onNetworkError();
}
