/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a sign-in and share SDK that Maven Central
 * doesn't serve and that needs the Weibo app and server: a share of text and image.
 */
package com.sina.weibo.sdk.api;

/**
 * The text and the image of one share.
 */
public class WeiboMultiMessage {

    public TextObject textObject;
    public ImageObject imageObject;
}
