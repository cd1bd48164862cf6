/*
 * Both entry points share the one static rewrite. It reads the property on every call, so setting
 * or clearing the property affects the next URL without a restart.
 */
package com.kk.poem.net;

import android.text.TextUtils;

import com.android.volley.toolbox.HurlStack;

/**
 * The server setting, in one place: when the system property poem.server is set (for example
 * http://127.0.0.1:8080), every URL to a host ending in .example goes to that server instead, as
 * {@code <server>/<original host><path>?<query>}, so that the server can tell the hosts apart.
 * Other URLs, and all URLs while the property is unset, stay as they are. The request queues use it
 * through their HurlStack; direct downloads and uploads call {@link #rewrite}.
 */
public class ServerUrlRewriter implements HurlStack.UrlRewriter {
    public static final String SERVER_PROPERTY = "poem.server";

    @Override
    public String rewriteUrl(String originalUrl) {
        return rewrite(originalUrl);
    }

    public static String rewrite(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server) || url == null) {
            return url;
        }
        int hostStart = url.indexOf("://");
        if (hostStart < 0) {
            return url;
        }
        hostStart += 3;
        int hostEnd = hostStart;
        // The host part runs from just after :// up to the first /, ? or #, or to the end of the
        // URL.
        while (hostEnd < url.length() && "/?#".indexOf(url.charAt(hostEnd)) < 0) {
            hostEnd++;
        }
        String host = url.substring(hostStart, hostEnd);
        int port = host.indexOf(':');
        String hostName = (port < 0 ? host : host.substring(0, port)).toLowerCase();
        if (!hostName.endsWith(".example")) {
            return url;
        }
        // Trimming one trailing slash keeps the joined URL from getting a double slash after the
        // server part.
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + "/" + hostName + url.substring(hostEnd);
    }
}
