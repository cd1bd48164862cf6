/*
 * Uploads form fields and one file through ImageUploader on a new thread and reports to a
 * MultipartCallback. Upload state changes become Messages for a Handler bound to the looper of the
 * thread that constructs the request, and its handleMessage calls the callback there. Success
 * content is always a String, and resubmit is simply another submit. The handler holds the request
 * only weakly, and the callback is read at handling time.
 */
package com.kk.poem.net.group;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.ImageUploader;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MultipartRequest implements MultipartSubmitter {
    private static final int MSG_START = 101;
    private static final int MSG_SUCCESS = 102;
    private static final int MSG_FAILURE = 103;
    private static final int MSG_NETWORK_ERROR = 104;

    private MultipartCallback callback;
    private MessageHandler handler;

    public MultipartRequest(){
        handler = new MessageHandler(this);
    }

    public void setCallback(MultipartCallback callback) {
        this.callback = callback;
    }

    public void submit(final String requestUrl, final Map<String, String> params,
                       final String filePath) {
        // Every call, including each resubmit, starts a new thread and a new ImageUploader.
        // Earlier uploads are not cancelled and report to the same callback.
        new Thread(){
            @Override
            public void run(){
                ImageUploader uploader = new ImageUploader();
                uploader.setUploadListener(uploadListener);
                uploader.upload(requestUrl, params, filePath);
            }
        }.start();
    }

    public void resubmit(final String requestUrl, final Map<String, String> params,
                         final String filePath) {
        // No state from an earlier attempt is reused; this is a fresh upload with the same
        // arguments.
        submit(requestUrl, params, filePath);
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
                // Any parsed server status, success or error, is sent as MSG_SUCCESS. Example: a
                // body with status -530 and message "x" yields onSuccess(-530, "x").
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
                        // The message is attached only when non-empty; handleMessage turns a
                        // missing one into "".
                        if (!TextUtils.isEmpty(msg)) {
                            msgObtainMessage.obj = msg;
                        }
                        msgObtainMessage.sendToTarget();
                    } catch (Exception e) {
                        // A parse error, or a null parse result that throws on getStatus, is
                        // reported as a failure with the transport statusCode.
                        Message msgObtainMessage = handler.obtainMessage(MSG_FAILURE);
                        msgObtainMessage.arg1 = statusCode;
                        handler.sendMessage(msgObtainMessage);
                    }
                    break;
                case 103:
                    // 2000 means the server could not be reached; other codes go to onFailure.
                    if (statusCode == 2000) {
                        handler.sendEmptyMessage(MSG_NETWORK_ERROR);
                    } else {
                        Message msgObtainMessage = handler.obtainMessage(MSG_FAILURE);
                        msgObtainMessage.arg1 = statusCode;
                        handler.sendMessage(msgObtainMessage);
                    }
                    break;
                default:
                    // Any other state reaches only the debug assertion, and the callback hears
                    // nothing.
                    DebugCheck.assertNotReachedMessage("Create Group response state == " + state);
            }
        }
    };

    /**
     * The handler is a static class with a weak reference, so queued messages do not keep the
     * request or its callback alive.
     */
    private static class MessageHandler extends Handler{
        private WeakReference<MultipartRequest> requestRef;

        public MessageHandler(MultipartRequest request){
            requestRef = new WeakReference<>(request);
        }

        @Override
        public void handleMessage(Message msg) {
            MultipartRequest request = requestRef.get();
            if (request != null) {
                switch(msg.what){
                    case MSG_START:
                        if (request.callback != null) {
                            request.callback.onStart();
                        }
                        break;
                    case MSG_SUCCESS:
                        if (request.callback != null) {
                            int statusCode = msg.arg1;
                            // The callback never receives a null message; a missing one arrives as
                            // "".
                            String obj = "";
                            if (msg.obj != null && msg.obj instanceof String) {
                                obj = msg.obj.toString();
                            }
                            request.callback.onSuccess(statusCode, obj);
                        }
                        break;
                    case MSG_FAILURE:
                        if (request.callback != null) {
                            // Codes of zero or below are reported as -1: 0 becomes -1, and 500
                            // stays 500.
                            int statusCode = msg.arg1 > 0 ? msg.arg1
                                    : -1;
                            request.callback.onFailure(statusCode);
                        }
                        break;
                    case MSG_NETWORK_ERROR:
                        if (request.callback != null) {
                            request.callback.onNetworkError();
                        }
                        break;
                    default:
                        // Unknown message codes reach only the debug assertion.
                        DebugCheck.assertNotReached();
                }
            }
        }
    }
}
