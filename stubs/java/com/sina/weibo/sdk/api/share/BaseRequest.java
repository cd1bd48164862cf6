/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a sign-in and share SDK that Maven Central
 * doesn't serve and that needs the Weibo app and server: a share request to the Weibo app.
 */
package com.sina.weibo.sdk.api.share;

/**
 * A request to the Weibo app, told apart by its transaction id.
 */
public abstract class BaseRequest {

    public String transaction;
}
