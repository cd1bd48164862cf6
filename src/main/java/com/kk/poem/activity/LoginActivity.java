/*
 * Lets the user sign in through QQ, Weixin or Sina authorisation, or hands over to a phone-login
 * screen. A provider helper reports back through loginListener; with a user id and token,
 * loginByThirdParty logs out any current session, sends a signed request to the forum server,
 * keeps only the session cookies from the reply and stores them with the user profile, then
 * uploads the push token and sends login broadcasts. Each visible outcome is posted as a message
 * to LoginHandler, which shows a toast or toggles the progress bar and then cancels pending QQ and
 * Weixin authorisation. A successful login goes on to checkSyncData, which may ask whether to keep
 * local favorites, and then finishLogin calls AppManager.finishAll and either opens
 * MineInfoActivity or just finishes, depending on closeAfterLogin.
 */
package com.kk.poem.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.account.SessionStore;
import com.kk.poem.account.UserManager;
import com.kk.poem.account.login.QqLoginHelper;
import com.kk.poem.account.login.SinaLoginHelper;
import com.kk.poem.account.login.WeixinLoginHelper;
import com.kk.poem.account.login.callback.ThirdPartyLoginListener;
import com.kk.poem.cache.PushTokenHolder;
import com.kk.poem.manager.sync.FavoriteSyncHelper;
import com.kk.poem.praise.LoadingListener;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.netbean.ThirdPartyLoginRet;
import com.kk.poem.net.request.LowPriorityRequest;
import com.kk.poem.net.request.ThirdPartyLoginRequest;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.AppManager;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.ConfirmDialog;

import java.lang.ref.WeakReference;
import java.util.regex.PatternSyntaxException;

/** 登录界面 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, LoadingListener {

    private static final String TAG = "LoginActivity";

    /**
     * Message codes posted to LoginHandler; each one maps to a single toast or a progress-bar
     * change in handleMessage.
     */
    private static final int MSG_LOGIN_SUCCESS = 100;

    private static final int MSG_LOGIN_FAIL = 101;

    private static final int MSG_QQ_FAIL = 102;

    private static final int MSG_WEIBO_FAIL = 103;

    private static final int MSG_WEIXIN_FAIL = 104;

    private static final int MSG_QQ_CANCEL = 105;

    private static final int MSG_WEIBO_CANCEL = 106;

    private static final int MSG_WEIXIN_CANCEL = 107;

    private static final int MSG_BBS_FAIL = 108;

    private static final int MSG_SHOW_PROGRESS = 109;

    private static final int MSG_HIDE_PROGRESS = 110;

    private static final int MSG_UNUSED = 111;

    /**
     * Read from the "bbs_param_login_close_flag" extra; when true the screen only finishes after
     * login instead of opening MineInfoActivity, and the flag is passed on to the phone-login
     * screen.
     */
    private boolean closeAfterLogin;

    private LoginHandler handler;

    private ImageButton qqLoginButton;

    private ImageButton weixinLoginButton;

    private ImageButton sinaLoginButton;

    private ImageButton phoneLoginButton;

    /**
     * Used to log out before a third-party login request and to save the returned user after it
     * succeeds.
     */
    private UserManager sessionManager;

    private final String loginByThirdUrl = "api/profile/loginByThird.do";

    private final String setUmengTokenUrl = "api/profile/setUmengToken.do";

    /**
     * Tag on the third-party login request so that onDestroy can cancel it; the push-token request
     * carries no tag.
     */
    private Object requestTag = new Object();

    private ProgressBar progressBar;

    /**
     * Keys passed to ErrorLogger.logEvent to say which stage of the login failed: cookie parsing,
     * server status, network or the provider itself.
     */
    private String cookieKey = "cookie";
    private String statusKey = "status";
    private String networkKey = "network";
    private String thirdPartyKey = "thirdparty";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        closeAfterLogin = getIntent().getBooleanExtra("bbs_param_login_close_flag", false);

        sessionManager = UserManager.getInstance(getApplicationContext());

        initViews();
        // Every loginListener callback and LoadingListener callback posts to this handler, so it
        // has to exist before any button click can start a login.
        handler = new LoginHandler(this);

        ActivityTracker.track(this);
    }

    private void initViews() {
        TextView title = (TextView) findViewById(R.id.bbs_login_app_desc);
        TextView desc = (TextView) findViewById(R.id.bbs_login_third_party_desc);

        qqLoginButton = (ImageButton) findViewById(R.id.qq_login_btn);
        weixinLoginButton = (ImageButton) findViewById(R.id.weixin_login_btn);
        sinaLoginButton = (ImageButton) findViewById(R.id.sina_login_btn);
        phoneLoginButton = (ImageButton) findViewById(R.id.phone_login_btn);

        qqLoginButton.setOnClickListener(this);
        weixinLoginButton.setOnClickListener(this);
        sinaLoginButton.setOnClickListener(this);
        phoneLoginButton.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.bbs_loading_progress);

        FontUtils.applyFont(getApplicationContext(), title, desc);
    }

    @Override
    protected void updateImmersiveMode() {
        super.setImmersiveMode(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorLogger.logEvent(getApplicationContext(), "bbs_login_main");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Sina helper keeps a static authHandler; when one is set it receives the result of
        // its authorisation screen here, and onDestroy clears it.
        if (null != SinaLoginHelper.authHandler) {
            SinaLoginHelper.authHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    // 用qq登录
    private void loginWithQq() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
        } else {
            // The QQ helper is created afresh for each attempt, while Weixin below uses a
            // singleton whose listener is replaced each time; all three report to loginListener.
            QqLoginHelper task = new QqLoginHelper(getApplicationContext());
            task.setListener(loginListener);
            task.login(this);
        }
    }

    // 用微信登录
    private void loginWithWeixin() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
        } else {
            WeixinLoginHelper.getInstance().setListener(loginListener);
            WeixinLoginHelper.getInstance().login(getApplicationContext());
        }
    }

    // 用新浪登录
    private void loginWithSina() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
        } else {
            // The Sina helper is given this activity, and its authorisation result comes back
            // through onActivityResult above.
            SinaLoginHelper sinaLogin = new SinaLoginHelper();
            sinaLogin.setListener(loginListener);
            sinaLogin.login(this);
        }
    }

    /**
     * One callback object serves all three providers; thirdType "qq", "sina" or "weixin" selects
     * which message is posted, and any other value posts nothing.
     */
    ThirdPartyLoginListener loginListener = new ThirdPartyLoginListener() {

        @Override
        public void onComplete(String thirdType, String thirdUserId, String accessToken) {
            // An empty provider user id or access token is reported as that provider's failure and
            // is never sent to the forum server.
            if (TextUtils.isEmpty(thirdUserId) || TextUtils.isEmpty(accessToken)) {
                if ("qq".equals(thirdType)) {
                    handler.sendEmptyMessage(MSG_QQ_FAIL);
                } else if ("sina".equals(thirdType)) {
                    handler.sendEmptyMessage(MSG_WEIBO_FAIL);
                } else if ("weixin".equals(thirdType)) {
                    handler.sendEmptyMessage(MSG_WEIXIN_FAIL);
                }
                return;
            }

            loginByThirdParty(thirdType, thirdUserId, accessToken);
        }

        @Override
        public void onCancel(String thirdType) {
            if ("qq".equals(thirdType)) {
                handler.sendEmptyMessage(MSG_QQ_CANCEL);
            } else if ("sina".equals(thirdType)) {
                handler.sendEmptyMessage(MSG_WEIBO_CANCEL);
            } else if ("weixin".equals(thirdType)) {
                handler.sendEmptyMessage(MSG_WEIXIN_CANCEL);
            }
        }

        @Override
        public void onError(String thirdType) {
            if ("qq".equals(thirdType)) {
                handler.sendEmptyMessage(MSG_QQ_FAIL);

                ErrorLogger.logEvent(getApplicationContext(), "bbs_login_error", thirdPartyKey, "qq_login_err");
            } else if ("sina".equals(thirdType)) {
                handler.sendEmptyMessage(MSG_WEIBO_FAIL);

                ErrorLogger.logEvent(getApplicationContext(), "bbs_login_error", thirdPartyKey, "sina_login_err");
            } else if ("weixin".equals(thirdType)) {
                handler.sendEmptyMessage(MSG_WEIXIN_FAIL);

                ErrorLogger.logEvent(getApplicationContext(), "bbs_login_error", thirdPartyKey, "weixin_login_err");
            }
        }
    };

    // 用手机登录
    private void loginWithPhone() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
        } else {
            // Phone login replaces this screen: closeAfterLogin is forwarded and this activity
            // finishes at once, so no result comes back here.
            Intent intent = new Intent(LoginActivity.this, PhoneLoginActivity.class);
            intent.putExtra("bbs_param_login_close_flag", closeAfterLogin);
            startActivity(intent);
            finish();
        }
    }

    /** 移动论坛第三方登录 */
    private void loginByThirdParty(String thirdType, String thirdUserId, String accessToken) {
        // Any current session is logged out before the progress bar is shown and the new request
        // is built.
        sessionManager.logout();

        handler.sendEmptyMessage(MSG_SHOW_PROGRESS);

        String url = "https://forum.example/" + loginByThirdUrl;
        url = UrlBuilder.appendParam(url, "thirdType", thirdType);
        url = UrlBuilder.appendParam(url, "thirdUserId", thirdUserId);
        url = UrlBuilder.appendParam(url, "accessToken", accessToken);
        // Signing is applied only after all three parameters are appended.
        url = UrlBuilder.signUrl(url);

        ThirdPartyLoginRequest request = new ThirdPartyLoginRequest(url, new Response.Listener<ThirdPartyLoginRet>() {
            @Override
            public void onResponse(ThirdPartyLoginRet ret) {
                // The progress bar is hidden first, on every response path, before the result is
                // examined.
                handler.sendEmptyMessage(MSG_HIDE_PROGRESS);
                boolean loginSuccess = false;

                if (ret != null && ret.getStatus() == 200) {
                    String cookie = ret.getCookie();

                    if (!TextUtils.isEmpty(cookie)) {
                        try {
                            StringBuilder sb = new StringBuilder();

                            // keep only the session cookies
                            String[] cookies = cookie.split(";");
                            // Only pieces containing one of the two session-cookie names are kept,
                            // each followed by ";". Example: "a=1; UDBSESSIONID=x; path=/;
                            // poembbs_session_id=y" keeps " UDBSESSIONID=x; poembbs_session_id=y;"
                            // with the leading spaces left by split; a piece containing both names
                            // is appended twice.
                            if (cookies.length >= 1) {
                                for (String cStr : cookies) {
                                    if (TextUtils.isEmpty(cStr)) {
                                        continue;
                                    } else {
                                        if (cStr.contains("UDBSESSIONID")) {
                                            sb.append(cStr);
                                            sb.append(";");
                                        }

                                        if (cStr.contains("poembbs_session_id")) {
                                            sb.append(cStr);
                                            sb.append(";");
                                        }
                                    }
                                }
                            }

                            String localCookie = sb.toString();

                            // If neither session cookie is found, nothing is saved, loginSuccess
                            // stays false and only the raw cookie length is logged.
                            if (!TextUtils.isEmpty(localCookie)) {
                                SessionStore.saveCookie(getApplicationContext(), localCookie);

                                loginSuccess = true;
                            } else {
                                ErrorLogger.logEvent(LoginActivity.this, "bbs_login_error", cookieKey, "parse_format_error:"
                                        + cookie.length());
                            }

                        } catch (PatternSyntaxException e) {
                            // The log location is taken from the top frame of a new Throwable,
                            // which is this listener method.
                            StackTraceElement ste = new Throwable().getStackTrace()[0];
                            ErrorLogger.logError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());

                            ErrorLogger.logEvent(LoginActivity.this, "bbs_login_error", cookieKey, "parse_pattern_error:"
                                    + cookie.length());
                        }
                    } else {
                        ErrorLogger.logEvent(getApplicationContext(), "bbs_login_error", cookieKey, "empty_cookie");
                    }

                    // Success requires a saved session cookie; the profile then comes from
                    // ret.getData(), and the last two saveUser arguments are always 0 and 0L.
                    if (loginSuccess) {
                        ThirdPartyLoginRet.LoginUserInfo userInfo = ret.getData();

                        sessionManager.saveUser(userInfo.getUserId(), userInfo.getNickname(), userInfo.getPortrait(),
                                userInfo.getTags(), userInfo.getType(), userInfo.getApproveAuth(),
                                userInfo.getGroupAuth(), userInfo.getGroupCount(), 0, 0L);

                        uploadUmengToken();

                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                                new Intent("com.kk.poem.action.broadcast_bbs_login_success"));

                        // Users of type 2 also trigger an app-wide broadcast, in addition to the
                        // local login broadcast above.
                        if (userInfo.getType() == 2) {
                            getApplicationContext().sendBroadcast(
                                    new Intent("com.kk.poem.action.broadcast_bbs_user_with_authority"));
                        }

                        handler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(MSG_BBS_FAIL);
                    }
                } else if (ret != null && !TextUtils.isEmpty(ret.getMessage())) {
                    String message = ret.getMessage();
                    showToast(message);

                    ErrorLogger.logEvent(getApplicationContext(), "bbs_login_error", statusKey, "status:" + ret.getStatus()
                            + " msg:" + ret.getMessage());
                } else {
                    handler.sendEmptyMessage(MSG_BBS_FAIL);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                handler.sendEmptyMessage(MSG_HIDE_PROGRESS);
                handler.sendEmptyMessage(MSG_LOGIN_FAIL);

                // The HTTP status is logged only when the error carries a network response; an
                // error without one, such as a timeout, logs nothing.
                if (error != null && error.networkResponse != null) {
                    ErrorLogger.logEvent(getApplicationContext(), "bbs_login_error", networkKey,
                            "" + error.networkResponse.statusCode);
                }
            }
        });
        request.setTag(requestTag);
        request.addToQueue();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.image_back:
            finish();
            break;
        case R.id.phone_login_btn:
            loginWithPhone();
            break;
        case R.id.qq_login_btn: // 使用QQ登录按钮
            loginWithQq();
            break;

        case R.id.sina_login_btn: // 使用新浪登录按钮
            loginWithSina();
            break;
        case R.id.weixin_login_btn: // 使用微信登录
            loginWithWeixin();
            break;
        default:
            break;
        }
    }

    /**
     * A static handler holding only a weak reference, so queued messages do not keep a destroyed
     * activity alive; a message arriving after the activity is gone is dropped.
     */
    private static class LoginHandler extends Handler {

        private WeakReference<LoginActivity> activityRef;

        public LoginHandler(LoginActivity activity) {
            activityRef = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // All work, including the toasts, runs only while the activity is still reachable.
            LoginActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                case MSG_LOGIN_SUCCESS: // 登录成功
                    activity.showToast(R.string.login_success);
                    activity.checkSyncData();
                    break;
                case MSG_LOGIN_FAIL: // 登录失败
                    activity.showToast(R.string.login_fail);
                    break;
                case MSG_QQ_FAIL:
                    activity.showToast(R.string.login_qq_fail);
                    break;
                case MSG_WEIBO_FAIL:
                    activity.showToast(R.string.login_weibo_fail);
                    break;
                case MSG_WEIXIN_FAIL:
                    activity.showToast(R.string.login_weixin_fail);
                    break;
                case MSG_QQ_CANCEL:
                    activity.showToast(R.string.login_qq_cancle);
                    break;
                case MSG_WEIBO_CANCEL:
                    activity.showToast(R.string.login_weibo_cancle);
                    break;
                case MSG_WEIXIN_CANCEL:
                    activity.showToast(R.string.login_weixin_cancle);
                    break;
                case MSG_BBS_FAIL:
                    activity.showToast(R.string.login_bbs_fail);
                    break;
                case MSG_SHOW_PROGRESS:
                    if (activity.progressBar != null) {
                        activity.progressBar.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_HIDE_PROGRESS:
                    if (activity.progressBar != null) {
                        activity.progressBar.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
                }
                // Runs after every handled message, including the show- and hide-progress ones, so
                // pending QQ and Weixin authorisation is cancelled each time.
                activity.cleanUp();
            }
        }
    }

    @Override
    public void onShow() {
        // Progress requests from LoadingListener go through the same handler, so they too end with
        // cleanUp.
        handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
    }

    @Override
    public void onHide() {
        handler.sendEmptyMessage(MSG_HIDE_PROGRESS);
    }

    /** 上传友盟token */
    private void uploadUmengToken() {
        // Skipped when no push token is stored; the server's reply and any error are ignored, so a
        // failed upload has no effect on the login.
        String umengToken = PushTokenHolder.getPushToken(getApplicationContext());
        if (!TextUtils.isEmpty(umengToken)) {
            String url = "https://forum.example/" + setUmengTokenUrl;
            url = UrlBuilder.appendParam(url, "umengToken", umengToken);
            url = UrlBuilder.appendParam(url, "type", "android");
            LowPriorityRequest request = new LowPriorityRequest(url, new Response.Listener<BasicResp>() {
                @Override
                public void onResponse(BasicResp response) {

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
            // Added without a tag, so onDestroy does not cancel it and it may finish after this
            // screen closes.
            request.addToQueue();
        }
    }

    /**
     * If hasLocalFavorites returns true, the user chooses whether to keep old data. Keep calls
     * connectSync(true, false); discard and cancel call connectSync(false, false). Every path
     * calls finishLogin exactly once.
     */
    private void checkSyncData() {
        if (FavoriteSyncHelper.getInstance(this).hasLocalFavorites()) {
            final ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setMessage(R.string.sync_keep_old_data);
            dialog.setCancelText(R.string.discard);
            dialog.setConfirmText(R.string.keep);
            dialog.setCancelListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    FavoriteSyncHelper.getInstance(LoginActivity.this).connectSync(false, false);
                    finishLogin();
                }
            });

            dialog.setConfirmListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    FavoriteSyncHelper.getInstance(LoginActivity.this).connectSync(true, false);
                    finishLogin();
                }
            });

            // Dismissing the dialog without pressing either button is handled the same as Discard.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    FavoriteSyncHelper.getInstance(LoginActivity.this).connectSync(false, false);
                    finishLogin();
                }
            });

            dialog.show();
        } else {
            FavoriteSyncHelper.getInstance(this).connectSync(false, false);
            finishLogin();
        }
    }

    private void finishLogin() {
        // The AppManager call comes first; this activity is finished afterwards on both branches,
        // and MineInfoActivity is opened only when closeAfterLogin is false.
        AppManager.getInstance().finishAll();
        if (closeAfterLogin) {
            finish(); // 完成本Activity
        } else {
            openMineInfo();
            finish();
        }
    }

    private void openMineInfo() {
        Intent nextIntent = new Intent(this, MineInfoActivity.class);
        startActivity(nextIntent);
    }

    /**
     * Cancels authorisation through a new QQ helper instance and the Weixin singleton; the Sina
     * flow is not touched here.
     */
    private void cleanUp() {
        // 取消QQ、微信授权登录
        new QqLoginHelper(getApplicationContext()).cancel();

        WeixinLoginHelper.getInstance().cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the static Sina handler means onActivityResult no longer forwards results to
        // this login's authorisation.
        SinaLoginHelper.authHandler = null;

        // 取消QQ、微信授权登录
        cleanUp();

        RequestQueue queue = RequestQueues.getExistingQueue();
        if (queue != null) {
            queue.cancelAll(requestTag);
        }
    }
}
