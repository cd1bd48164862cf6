/*
 * Sends a GET to the dot path with the article id as a query parameter and ignores both the result
 * and any error.
 */
package com.kk.poem.net.article;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.util.UrlBuilder;

public class ArticleActionRequest {
    private static final String DOT_PATH = "api/audio/dot.do";

    public static void sendDot(String articleId){
        // A null or empty id sends nothing.
        if (!TextUtils.isEmpty(articleId)) {
            String url = UrlBuilder.appendParam("http://forum.example/" + DOT_PATH, "articleId", articleId);
            // Both listeners have empty bodies, so the response and any failure are dropped once
            // the request completes.
            BasicSecondRequest request = new BasicSecondRequest(
                    url,
                    new Response.Listener<BasicResp>() {
                        @Override
                        public void onResponse(BasicResp response) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
            request.addToQueue();
        }
    }
}
