/*
 * Response holder: status, message, and data wrapping one integer key.
 */
package com.kk.poem.net.netbean;

/**
 * APP配置
 */
public class AppConfigInfo {

    public int status;
    public String message;
    public Data data;

    public static class Data {
        public int key;
    }
}
