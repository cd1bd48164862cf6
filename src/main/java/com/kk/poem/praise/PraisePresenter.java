/*
 * Sends a praise or unpraise request for an article and reports the server's answer to a
 * PraiseCallback. praise picks the endpoint from the action, sends the user to the login screen
 * when there is neither a push token nor a logged-in user, and otherwise builds the URL with the
 * token and article id and queues a request whose Volley listeners map the reply status onto the
 * callback.
 */
package com.kk.poem.praise;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.activity.LoginActivity;
import com.kk.poem.account.UserManager;
import com.kk.poem.cache.PushTokenHolder;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.util.UrlBuilder;

public class PraisePresenter implements Praisable {
    private static final String PRAISE_PATH = "api/article/praise.do";
    private static final String UNPRAISE_PATH = "api/article/unpraise.do";

    private Context context;
    private UserManager loginManager;
    private PraiseCallback callback;
    private String lastArticleId;

    public PraisePresenter(Context context) {
        // Only the application context is kept, so the presenter holds no activity.
        this.context = context.getApplicationContext();
        loginManager = UserManager.getInstance(this.context);
    }

    public void setCallback(PraiseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void praise(final String articleId, final int action, final int
            count) {
        String path = "http://board.example/api/article/praise.do";
        if (action == ACTION_UNPRAISE) {
            path = "http://board.example/api/article/unpraise.do";
        }
        String uuid = PushTokenHolder.getPushToken(context);
        // Login is demanded only when both checks fail; a logged-in user with no push token still
        // goes on to send the request.
        if (TextUtils.isEmpty(uuid) && !loginManager.isLoggedIn()) {
            navigateToLogin();
        } else {
            String url = UrlBuilder.appendParam(path, "uuid", uuid);
            url = UrlBuilder.appendParam(url, "articleId", articleId);
            BasicSecondRequest request = new BasicSecondRequest(url, new
                    Response.Listener<BasicResp>() {
                @Override
                public void onResponse(BasicResp basicResp) {
                    // Status 200 counts as success, and the count passed in is handed back
                    // unchanged rather than a count from the reply; any other status calls
                    // onFailure with the requested action.
                    if (basicResp.getStatus() == 200) {
                        if (action == ACTION_PRAISE) {
                            if (callback != null) {
                                callback.onSuccess(ACTION_PRAISE, count);
                            }
                        } else if (action == ACTION_UNPRAISE) {
                            if (callback != null) {
                                callback.onSuccess(ACTION_UNPRAISE, count);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure(action);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A network error only shows a toast; the callback is not told.
                    Toast.makeText(context, R.string.network_disabled, Toast
                            .LENGTH_SHORT).show();
                }
            });
            request.addToQueue();
        }
    }

    private void navigateToLogin() {
        Intent intent = new Intent(context, LoginActivity.class);
        // Needed because the context is the application context, which has no task of its own to
        // start an activity into.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("bbs_param_login_close_flag", true);
        context.startActivity(intent);
    }
}
