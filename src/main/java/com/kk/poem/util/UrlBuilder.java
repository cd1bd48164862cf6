/*
 * appendParam builds the query one parameter at a time. signUrl must be called last, because it
 * appends t and then a sign computed over every parameter already present, so anything added
 * afterwards lies outside the signature.
 */
package com.kk.poem.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds request URLs: adds URL-encoded query parameters and signs the finished URL.
 */
public class UrlBuilder {
    /** Shared secret of the request signature. */
    static final String SIGN_SALT = "YOUR_URL_SIGN_SALT";

    /**
     * Appends key=value, the value URL-encoded as UTF-8 (null counts as empty), after "?" for the
     * first parameter and "&" after that.
     */
    public static String appendParam(String url, String key, String value) {
        String encoded;
        try {
            encoded = URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // Only whether a '?' exists anywhere is checked, and the key goes in unencoded. Example:
        // appendParam("/a", "q", "x y") gives "/a?q=x+y", and a second call then joins with "&".
        return url + (url.indexOf('?') < 0 ? "?" : "&") + key + "=" + encoded;
    }

    /**
     * Adds the request time "t" (ms) and then "sign", the MD5 hex of the query string so far
     * (everything after "?", as sent) followed by {@link #SIGN_SALT}. Signing is the last step,
     * after every other parameter.
     */
    public static String signUrl(String url) {
        url = appendParam(url, "t", String.valueOf(System.currentTimeMillis()));
        // For "/a?q=x+y&t=5" the signed text is "q=x+y&t=5" followed by the salt. A '?' always
        // exists at this point, because appendParam has just added one if the URL had none.
        String query = url.substring(url.indexOf('?') + 1);
        return appendParam(url, "sign", DeviceUtils.hexDigest((query + SIGN_SALT).getBytes()));
    }
}
