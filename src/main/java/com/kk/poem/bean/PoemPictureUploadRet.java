/*
 * Read-only fields with getters only; data stays null when the answer has no data block, so it
 * must be checked before getUri is called.
 */
package com.kk.poem.bean;

/**
 * Answer to a shared picture's upload: the envelope, and the picture's URL in data.uri.
 */
public class PoemPictureUploadRet {
    private int status;
    private String message;
    private Data data;

    /** The uploaded picture. */
    public static class Data {
        private String uri;

        public String getUri() {
            return uri;
        }
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }
}
