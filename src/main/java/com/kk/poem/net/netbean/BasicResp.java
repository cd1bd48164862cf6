/*
 * No code sets these fields, so an instance holds exactly what was parsed. status stays 0 if the
 * reply has no status key, which matches neither 200 nor any tested error code.
 */
package com.kk.poem.net.netbean;

/**
 * The server's reply envelope {status, message, data}. Status 200 is success; the error codes the
 * app tests are negative (-597 not logged in, -596, -552, -551, -549, -548, -530). Parsed as the
 * raw type, data is whatever Gson makes of the JSON (a map, a list, a string or a number); the
 * *Ret beans extend it with the type their callers read.
 */
public class BasicResp<T> {
    private int status;
    private String message;
    private T data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    /**
     * The data of a reply to a post: vo is the item the server created.
     */
    public static class Vo<T> {
        /**
         * Unless a subclass fixes T, vo parses like raw data, as a map or a list.
         */
        private T vo;

        public T getVo() {
            return vo;
        }
    }
}
