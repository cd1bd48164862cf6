/*
 * Stand-in for Alibaba's feedback SDK (com.alibaba.sdk.android.feedback), which Maven Central doesn't
 * serve: the callback that receives the number of unread feedback replies.
 */
package com.alibaba.sdk.android.feedback.util;

/**
 * Receives the count of unread feedback replies, or why it could not be had.
 */
public interface IUnreadCountCallback {

    void onSuccess(int count);

    void onError(int code, String error);
}
