/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a sign-in and share SDK that Maven Central
 * doesn't serve and that needs the Weibo app and server: a share of one text.
 */
package com.sina.weibo.sdk.api;

/**
 * The text of one share.
 */
public class WeiboMessage {

    public TextObject mediaObject;
}
