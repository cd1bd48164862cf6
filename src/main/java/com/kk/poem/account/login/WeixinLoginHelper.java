/*
 * A single shared helper that sends a WeChat authorisation request. login reports to the listener
 * only when the WeChat app is missing. Otherwise it sends the request with the userinfo scope and
 * a fixed state, and the answer is not delivered from this code. cancel clears the listener.
 */
package com.kk.poem.account.login;

import android.content.Context;

import com.kk.poem.account.login.callback.ThirdPartyLoginListener;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Asks the WeChat app to sign the user in; without the WeChat app the sign-in fails at once.
 */
public class WeixinLoginHelper {

    private static final String APP_ID = "YOUR_WX_APP_ID";

    private static final WeixinLoginHelper instance = new WeixinLoginHelper();

    private ThirdPartyLoginListener listener;

    public static WeixinLoginHelper getInstance() {
        return instance;
    }

    public void setListener(ThirdPartyLoginListener listener) {
        this.listener = listener;
    }

    public void login(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        if (!api.isWXAppInstalled()) {
            // Checked for null because cancel, or no call to setListener, leaves it null.
            if (listener != null) {
                listener.onError("weixin");
            }
            return;
        }
        // The app id is registered before sendReq, on the same IWXAPI that sends the request.
        api.registerApp(APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "poem_login";
        api.sendReq(req);
    }

    /** Drops the listener, so a late answer reaches no screen. */
    public void cancel() {
        listener = null;
    }
}
