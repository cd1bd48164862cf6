/*
 * Stand-in for Tencent's QQ SDK (com.tencent.tauth), which Maven Central doesn't serve: the error a
 * login or share reports (see Tencent).
 */
package com.tencent.tauth;

/**
 * Why a QQ login or share failed.
 */
public class UiError {

    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
