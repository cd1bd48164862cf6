/*
 * Receives upload start, a failure code, a server status with its content, or a network error.
 */
package com.kk.poem.net.article;

public interface FormCallback {
    void onStart();

    void onFailure(int errorCode);

    void onSuccess(int statusCode, Object article);

    void onNetworkError();
}
