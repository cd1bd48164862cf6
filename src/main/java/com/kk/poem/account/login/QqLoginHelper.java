/*
 * Starts the QQ SDK login for an activity and passes the answer to one ThirdPartyLoginListener,
 * tagged "qq". The static pending field marks the helper that started last. Each callback first
 * checks that it still belongs to that helper, so answers for a replaced or cancelled login are
 * dropped. setListener has to be called before login, because the callbacks call the listener
 * directly.
 */
package com.kk.poem.account.login;

import android.app.Activity;
import android.content.Context;

import com.kk.poem.account.login.callback.ThirdPartyLoginListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * Signs the user in at QQ and hands on the QQ open id and access token.
 */
public class QqLoginHelper {

    private static final String APP_ID = "YOUR_QQ_APP_ID";

    /** The helper whose sign-in is under way; cancel() on any helper drops its answer. */
    private static QqLoginHelper pending;

    private final Context context;
    private ThirdPartyLoginListener listener;

    public QqLoginHelper(Context context) {
        this.context = context;
    }

    public void setListener(ThirdPartyLoginListener listener) {
        this.listener = listener;
    }

    public void login(Activity activity) {
        // Set before the SDK call so that even an immediate callback sees this helper as current.
        pending = this;
        Tencent.createInstance(APP_ID, context).login(activity, "all", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                if (pending == QqLoginHelper.this) {
                    // The response is cast to JSONObject. optString gives "" for a missing openid
                    // or access_token instead of throwing.
                    JSONObject json = (JSONObject) response;
                    listener.onComplete("qq", json.optString("openid"), json.optString("access_token"));
                }
            }

            @Override
            public void onError(UiError error) {
                if (pending == QqLoginHelper.this) {
                    listener.onError("qq");
                }
            }

            @Override
            public void onCancel() {
                if (pending == QqLoginHelper.this) {
                    listener.onCancel("qq");
                }
            }
        });
    }

    /**
     * Clears pending whichever helper calls it, so it also silences another helper's login that is
     * under way.
     */
    public void cancel() {
        pending = null;
    }
}
