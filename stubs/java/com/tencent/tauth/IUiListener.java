/*
 * Stand-in for Tencent's QQ SDK (com.tencent.tauth), which Maven Central doesn't serve: the listener
 * of a login or share (see Tencent).
 */
package com.tencent.tauth;

/**
 * The outcome of a QQ login or share.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
