/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a sign-in and share SDK that Maven Central
 * doesn't serve and that needs the Weibo app and server: the Weibo app's answer to a share request.
 */
package com.sina.weibo.sdk.api.share;

/**
 * An answer from the Weibo app.
 */
public class BaseResponse {
}
