/*
 * Uploads form fields and one file through ImageUploader on a new thread and reports to an
 * UploadListener from this package, not to ImageUploader's own listener type. Upload state changes
 * become Messages for a Handler bound to the looper of the constructing thread, and its
 * handleMessage calls the listener there. The handler holds the request weakly, so messages
 * arriving after collection are dropped. The listener is read when each message is handled, so it
 * may be set after submit.
 */
package com.kk.poem.net.userinfo;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.kk.poem.net.article.FormSubmitter;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.ImageUploader;

import java.lang.ref.WeakReference;
import java.util.Map;

public class UploadRequest implements FormSubmitter {
    private static final String TAG = "UserInfoActionImpl";
    private static final int MSG_START = 301;
    private static final int MSG_SUCCESS = 302;
    private static final int MSG_FAILURE = 303;
    private static final int MSG_NETWORK_ERROR = 304;

    private UploadListener listener;
    private MessageHandler handler;

    public UploadRequest() {
        this.handler = new MessageHandler(this);
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void submit(String url, Map<String, String> params, String filePath) {
        // Each call starts its own thread and ImageUploader, and concurrent uploads report to the
        // same listener.
        new Thread(){
            @Override
            public void run(){
                ImageUploader uploader = new ImageUploader();
                uploader.setUploadListener(uploadListener);
                uploader.upload(url, params, filePath);
            }
        }.start();
    }

    private ImageUploader.UploadListener uploadListener = new ImageUploader.UploadListener(){

        @Override
        public void onStateChanged(int state, long current, long total, int statusCode,
                      String responseBody) {
            // The current and total values are never forwarded, and state 101 is dropped.
            switch (state){
                case 100:
                    handler.sendEmptyMessage(MSG_START);
                    break;
                case 101:
                    break;
                // Any parsed server status is sent as MSG_SUCCESS with the status in arg1.
                // Example: status 200 with message "done" yields onSuccess(200, "done"), and an
                // empty message yields onSuccess(200, "").
                case 102:
                    try {
                        Gson json = new Gson();
                        BasicResp basicResp = json
                                .fromJson(responseBody, BasicResp.class);
                        int ret = basicResp.getStatus();
                        String msg = basicResp.getMessage();

                        Message msgObtainMessage = handler.obtainMessage();
                        msgObtainMessage.what = MSG_SUCCESS;
                        msgObtainMessage.arg1 = ret;
                        if (!TextUtils.isEmpty(msg)) {
                            msgObtainMessage.obj = msg;
                        }
                        msgObtainMessage.sendToTarget();
                    } catch (Exception e) {
                        // A parse error, or a null parse result that throws on getStatus, becomes
                        // a failure carrying the transport statusCode.
                        Message msgObtainMessage = handler.obtainMessage(MSG_FAILURE);
                        msgObtainMessage.arg1 = statusCode;
                        handler.sendMessage(msgObtainMessage);
                    }
                    break;
                case 103:
                    // 2000 means the server could not be reached and goes to onNetworkError. Other
                    // codes go to onFailure.
                    if (statusCode == 2000) {
                        handler.sendEmptyMessage(MSG_NETWORK_ERROR);
                    } else {
                        Message msgObtainMessage = handler.obtainMessage(MSG_FAILURE);
                        msgObtainMessage.arg1 = statusCode;
                        handler.sendMessage(msgObtainMessage);
                    }
                    break;
                default:
                    // Any other state reaches only the debug assertion, and the listener hears
                    // nothing.
                    DebugCheck.assertNotReached();
            }
        }
    };

    private static class MessageHandler extends Handler{
        private WeakReference<UploadRequest> requestRef;

        public MessageHandler(UploadRequest request){
            requestRef = new WeakReference<>(request);
        }

        @Override
        public void handleMessage(Message msg) {
            UploadRequest request = requestRef.get();
            if (request == null) {
                return;
            }
            switch(msg.what){
                case MSG_START:
                    if (request.listener != null) {
                        request.listener.onStart();
                    }
                    break;
                case MSG_SUCCESS:
                    if (request.listener != null) {
                        int statusCode = msg.arg1;
                        String obj = "";
                        // The listener never receives a null body; a missing message arrives as
                        // "".
                        if (msg.obj != null && msg.obj instanceof String) {
                            obj = msg.obj.toString();
                        }
                        request.listener.onSuccess(statusCode, obj);
                    }
                    break;
                case MSG_FAILURE:
                    if (request.listener != null) {
                        // Codes of zero or below become -1, so 0 is reported as -1 and 413 as 413.
                        int statusCode = msg.arg1 > 0 ? msg.arg1
                                : -1;
                        request.listener.onFailure(statusCode);
                    }
                    break;
                case MSG_NETWORK_ERROR:
                    if (request.listener != null) {
                        request.listener.onNetworkError();
                    }
                    break;
                // Unknown message codes are ignored without any assertion.
                default:
                    break;
            }
        }
    }
}
