/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a sign-in and share SDK that Maven Central
 * doesn't serve and that needs the Weibo app and server: the text of a share.
 */
package com.sina.weibo.sdk.api;

/**
 * Text to share.
 */
public class TextObject {

    public String text;
}
