/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a sign-in and share SDK that Maven Central
 * doesn't serve and that needs the Weibo app and server: a request that shares one text.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

/**
 * Shares a message of one text.
 */
public class SendMessageToWeiboRequest extends BaseRequest {

    public WeiboMessage message;
}
