/*
 * Hosts a web page in a WebView and lets its scripts ask the app to close the screen, share, or
 * start downloads through a JavaScript bridge. Bridge calls arrive on a WebView thread, so each
 * one is packed into a Message and posted to a Handler. The Handler runs the action on the main
 * thread, and except for close it first checks the host of the page currently loaded. The same
 * host list also filters which http sub-resources the page may load. Script alert and confirm
 * boxes are shown as native ConfirmDialogs.
 */
package com.kk.poem.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kk.poem.R;
import com.kk.poem.download.AudioDownloadSettings;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.ShareHelper;
import com.kk.poem.view.ConfirmDialog;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventActivity extends BaseActivity {
    public static final String EXTRA_URL = "url";

    /**
     * Name of the global object through which page scripts reach JsInterface, e.g. kkdict.close().
     */
    private static final String JS_BRIDGE_NAME = "kkdict";

    /**
     * Codes carried in Message.what from JsInterface to MessageHandler; each bridge method posts
     * exactly one of them.
     */
    private static final int MSG_CLOSE = 1;
    private static final int MSG_SHARE = 2;
    private static final int MSG_SHARE_DATA = 3;
    private static final int MSG_DOWNLOAD = 4;
    private static final int MSG_APK_DOWNLOAD = 5;

    private WebView webView;
    private JsInterface jsInterface;
    private MessageHandler messageHandler;
    private ShareHelper shareHelper;
    /**
     * Loaded once in onCreate and shared by isWhiteListed, the page check in MessageHandler and
     * resource interception; an empty list turns interception off entirely.
     */
    private List<String> whiteListHosts;
    /**
     * Start address from the intent; its host is always accepted by isTrustedPage, even when it is
     * not in the list.
     */
    private String url;
    private boolean fromSplash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.event);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        url = getIntent().getStringExtra(EXTRA_URL);
        fromSplash = getIntent().getBooleanExtra("from_splash", false);

        // A missing or empty url ends the screen before any of the fields below are created.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        // The handler is built here on the main thread, so it binds to the main looper and every
        // bridge request is handled there.
        jsInterface = new JsInterface();
        messageHandler = new MessageHandler();
        shareHelper = new ShareHelper(this);

        webView = (WebView) findViewById(R.id.web_content);
        whiteListHosts = DeviceUtils.getWhiteList(this);

        // JavaScript must be on for the bridge to work, and DOM storage and script-opened windows
        // are enabled for the page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.addJavascriptInterface(jsInterface, JS_BRIDGE_NAME);
        webView.setWebViewClient(new ResourceInterceptClient());
        webView.setWebChromeClient(new DialogChromeClient());
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorLogger.logEvent(this, "event_resume");
        ActivityTracker.track(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (fromSplash) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        shareHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Matches exactly or as a subdomain: entry "foo.test" accepts "foo.test" and "m.foo.test" (via
     * endsWith ".foo.test") but not "barfoo.test". An entry with a leading dot, like ".foo.test",
     * is matched by plain suffix, so it accepts "m.foo.test" but not "foo.test" itself. Comparison
     * is case-sensitive.
     */
    private boolean isWhiteListed(String host) {
        for (String white : whiteListHosts) {
            if (host.equals(white) || (white.startsWith(".") ? host.endsWith(white) : host.endsWith("." + white))) {
                return true;
            }
        }
        return false;
    }

    private boolean isTrustedPage(String pageUrl) {
        // A null address, or one Uri cannot extract a host from, gives a null host and fails the
        // check.
        String host = pageUrl == null ? null : Uri.parse(pageUrl).getHost();
        // The host of the start url is compared ignoring case. Every other host must pass
        // isWhiteListed.
        return host != null && (host.equalsIgnoreCase(Uri.parse(url).getHost()) || isWhiteListed(host));
    }

    private class ShareData {
        public ShareHelper.SharePlatform platform;
        public String content;
        public String title;
        public String imageUrl;
        public String targetUrl;
    }

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Reads the address currently shown in the WebView, not the one that made the call.
            // Every request except close is dropped silently when that page's host fails the
            // check.
            if (msg.what != MSG_CLOSE && !isTrustedPage(webView.getUrl())) {
                return;
            }
            switch (msg.what) {
                case MSG_CLOSE:
                    finish();
                    break;
                case MSG_SHARE: {
                    // The int from the page is compared with SharePlatform ordinals. Any index
                    // other than the three handled here reaches the debug assertion and shares
                    // nothing.
                    int index = (Integer) msg.obj;
                    if (index == ShareHelper.SharePlatform.WEIXIN_CIRCLE.ordinal()) {
                        String title = getString(R.string.share_weixin_circle_title);
                        String content = getString(R.string.share_content_other);
                        // Fixed app texts, a bundled image and a fixed download link are used, so
                        // the page only picks the platform.
                        shareHelper.share(ShareHelper.SharePlatform.WEIXIN_CIRCLE, title, content, R.drawable.share_image, "http://download.example/client/poemdownload");
                    } else if (index == ShareHelper.SharePlatform.WEIXIN.ordinal()) {
                        String title = getString(R.string.app_name);
                        String content = getString(R.string.share_content_friends);
                        shareHelper.share(ShareHelper.SharePlatform.WEIXIN, title, content, R.drawable.share_image, "http://download.example/client/poemdownload");
                    } else if (index == ShareHelper.SharePlatform.QQ.ordinal()) {
                        String title = getString(R.string.app_name);
                        String content = getString(R.string.share_content_friends);
                        shareHelper.share(ShareHelper.SharePlatform.QQ, title, content, R.drawable.share_image_qq, "http://download.example/client/poemdownload");
                    } else {
                        DebugCheck.assertNotReached();
                    }
                }
                    break;
                case MSG_SHARE_DATA: {
                    // Content, title and image come from the page. The platform was already
                    // resolved from its index in JsInterface.share.
                    ShareData data = ((ShareData) msg.obj);
                    ShareHelper.SharePlatform platform = data.platform;
                    String content = data.content;
                    String title = data.title;
                    String imageUrl = data.imageUrl;
                    String targetUrl = data.targetUrl;

                    if (platform == ShareHelper.SharePlatform.WEIXIN_CIRCLE) {
                        shareHelper.share(platform, content, title, imageUrl, targetUrl);
                    } else if (platform == ShareHelper.SharePlatform.WEIXIN
                            || platform == ShareHelper.SharePlatform.QZONE
                            || platform == ShareHelper.SharePlatform.QQ) {
                        shareHelper.share(platform, title, content, imageUrl, targetUrl);
                    } else if (platform == ShareHelper.SharePlatform.SINA) {
                        // For SINA the title and target are left empty and the fixed download link
                        // is appended to the content text. Platforms not listed here do nothing.
                        shareHelper.share(platform, "", content + "http://download.example/client/poemdownload", imageUrl, "");
                    }
                }
                    break;
                case MSG_DOWNLOAD: {
                    int downloadIndex = (Integer) msg.obj;
                    // The index is passed unchanged to AudioDownloadSettings, which decides what
                    // it means.
                    new AudioDownloadSettings().startDownload(EventActivity.this, downloadIndex);
                }
                    break;
                case MSG_APK_DOWNLOAD: {
                    String downloadUrl = (String) msg.obj;
                    // The APK download is not done here; its URL is broadcast for whichever
                    // receiver handles this action.
                    Intent intent = new Intent("com.kk.poem.action_broadcast_download_file");
                    intent.putExtra("param_download_url", downloadUrl);
                    sendBroadcast(intent);
                }
                    break;
                default:
                    DebugCheck.assertNotReachedCode(msg.what);
            }
        }
    }

    private class JsInterface {

        @JavascriptInterface
        public void close() {
            messageHandler.sendEmptyMessage(MSG_CLOSE);
        }

        @JavascriptInterface
        public void share(int index) {
            Message msg = new Message();
            msg.what = MSG_SHARE;
            msg.obj = index;
            messageHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void share(int index, String title, String content, String imageUrl, String targetUrl) {
            ShareData data = new ShareData();
            // The index is used directly as a SharePlatform position. Out-of-range input throws in
            // this call, before any message is posted.
            data.platform = ShareHelper.SharePlatform.values()[index];
            data.content = content;
            data.title = title;
            data.imageUrl = imageUrl;
            data.targetUrl = targetUrl;

            Message msg = new Message();
            msg.what = MSG_SHARE_DATA;
            msg.obj = data;
            messageHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void startDownload(int downloadIndex) {
            Message msg = new Message();
            msg.what = MSG_DOWNLOAD;
            msg.obj = downloadIndex;
            messageHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void startApkDownload(String downloadUrl) {
            Message msg = new Message();
            msg.what = MSG_APK_DOWNLOAD;
            msg.obj = downloadUrl;
            messageHandler.sendMessage(msg);
        }
    }

    private class DialogChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if (!isFinishing()) {
                final ConfirmDialog dialog = new ConfirmDialog(EventActivity.this);
                dialog.setMessage(message);
                // An alert has only the OK button.
                dialog.setCancelVisible(false);
                dialog.setConfirmText(R.string.ok);
                dialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.confirm();
                        dialog.dismiss();
                    }
                });
                // Dismissing by back or by touching outside still resolves the script call, as a
                // cancel.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                dialog.show();
            }
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            if (!isFinishing()) {
                final ConfirmDialog dialog = new ConfirmDialog(EventActivity.this);
                dialog.setMessage(message);
                dialog.setCancelText(R.string.cancel);
                dialog.setConfirmText(R.string.ok);
                dialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                // OK makes the script's confirm() return true, and Cancel or dismissal makes it
                // return false.
                dialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.confirm();
                        dialog.dismiss();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                dialog.show();
            }
            return true;
        }
    }

    private class ResourceInterceptClient extends WebViewClient {

        // Blocks http resources whose host is not in the white list (when the list is non-empty)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Pattern pattern = Pattern.compile("^(http://)([^/]*)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(url);
            String host = matcher.find() ? matcher.group(2) : "";
            if (!TextUtils.isEmpty(host) && whiteListHosts.size() > 0) {
                // Returning null lets the WebView fetch the resource itself.
                if (isWhiteListed(host)) {
                    return null;
                }
                // A response with no MIME type, encoding or data replaces the request, so the
                // resource loads as empty.
                return new WebResourceResponse(null, null, null);
            }
            return null;
        }
    }
}
