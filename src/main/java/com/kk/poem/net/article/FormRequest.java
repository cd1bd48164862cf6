/*
 * Uploads form fields and one file through ImageUploader on a new thread and reports the outcome
 * to a FormCallback. The upload listener turns each state change into a Message for a Handler,
 * whose handleMessage then calls the callback on that handler's thread. The Handler is built by
 * the no-argument constructor, so it binds to the looper of the thread that constructs
 * FormRequest, and that thread must have one. The callback is read only when each message is
 * handled, so it may be set or replaced after submit.
 */
package com.kk.poem.net.article;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.kk.poem.net.netbean.AddReplyArticleRet;
import com.kk.poem.net.netbean.Article;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.ImageUploader;

import java.lang.ref.WeakReference;
import java.util.Map;

public class FormRequest implements FormSubmitter {
    private static final int MSG_START = 101;
    private static final int MSG_SUCCESS = 102;
    private static final int MSG_FAILURE = 103;
    private static final int MSG_NETWORK_ERROR = 104;

    private FormCallback callback;
    private MessageHandler handler;

    public FormRequest() {
        handler = new MessageHandler(this);
    }

    public void setCallback(FormCallback callback) {
        this.callback = callback;
    }

    @Override
    public void submit(String url, Map<String, String> params, String filePath) {
        // Each call starts its own thread and ImageUploader. Concurrent submits share this handler
        // and callback, so their messages interleave on one callback.
        new Thread(){
            @Override
            public void run(){
                ImageUploader uploader = new ImageUploader();
                uploader.setUploadListener(uploadListener);
                uploader.upload(url, params, filePath);
            }
        }.start();
    }

    /**
     * Handles the uploader's states 100 to 103. The current and total values are never forwarded,
     * and state 101 is dropped.
     */
    private ImageUploader.UploadListener uploadListener = new ImageUploader.UploadListener(){

        @Override
        public void onStateChanged(int state, long current, long total, int statusCode,
                      String responseBody) {
            switch (state){
                case 100:
                    handler.sendEmptyMessage(MSG_START);
                    break;
                case 101:
                    break;
                case 102:
                    // Example: a body with status 200 and non-null data is parsed again as
                    // AddReplyArticleRet and yields onSuccess(200, article). Status 200 with no
                    // data and the message "ok" yields onSuccess(200, "ok"). If the message is
                    // empty, content is null.
                    try {
                        Gson json =
                                new Gson();
                        BasicResp basicResp = json.fromJson(responseBody,
                                BasicResp.class);
                        int ret = basicResp.getStatus();
                        String msg = basicResp.getMessage();
                        Object data = basicResp.getData();
                        Article article = null;

                        if (ret == 200) {
                            if (data != null) {
                                AddReplyArticleRet addReplyArticleRet = json.fromJson(
                                        responseBody, AddReplyArticleRet.class);
                                msg = addReplyArticleRet.getMessage();
                                article = addReplyArticleRet.getData().getVo();
                            }

                            Message addReplyObtainMessage = handler.obtainMessage();
                            addReplyObtainMessage.what = MSG_SUCCESS;
                            addReplyObtainMessage.arg1 = ret;
                            if (article != null) {
                                addReplyObtainMessage.obj = article;
                            } else if(!TextUtils.isEmpty(msg)) {
                                addReplyObtainMessage.obj = msg;
                            }
                            addReplyObtainMessage.sendToTarget();
                        } else {
                            Message addReplyObtainMessage = handler.obtainMessage();
                            // The callbacks tell the server's statuses (-597, -549, -530)
                            // apart in onSuccess, with the message as the content.
                            addReplyObtainMessage.what = MSG_SUCCESS;
                            addReplyObtainMessage.arg1 = ret;
                            addReplyObtainMessage.obj = msg;
                            addReplyObtainMessage.sendToTarget();
                        }
                    } catch (Exception e) {
                        // A parse error, or a null parse result that throws on getStatus, is
                        // reported as a failure carrying the transport statusCode instead of a
                        // server status.
                        Message addReplyObtainMessage = handler.obtainMessage(MSG_FAILURE);
                        addReplyObtainMessage.arg1 = statusCode;
                        handler.sendMessage(addReplyObtainMessage);
                    }
                    break;
                case 103:
                    // 2000 means the server could not be reached and goes to onNetworkError. Any
                    // other code goes to onFailure.
                    if (statusCode == 2000) {
                        handler.sendEmptyMessage(MSG_NETWORK_ERROR);
                    } else {
                        Message addReplyObtainMessage = handler.obtainMessage(MSG_FAILURE);
                        addReplyObtainMessage.arg1 = statusCode;
                        handler.sendMessage(addReplyObtainMessage);
                    }
                    break;
                default:
                    // Any other state reaches only the debug assertion, and the callback hears
                    // nothing.
                    DebugCheck.assertNotReachedMessage("Upload response state == " + state);
            }
        }
    };

    /**
     * The handler is a static class holding a weak reference, so pending messages do not keep the
     * FormRequest or its callback alive. A message that arrives after collection is dropped.
     */
    private static class MessageHandler extends Handler{
        private WeakReference<FormRequest> requestRef;

        public MessageHandler(FormRequest request){
            requestRef = new WeakReference<>(request);
        }

        @Override
        public void handleMessage(Message msg) {
            FormRequest request = requestRef.get();
            if (request == null) {
                return;
            }
            switch(msg.what){
                case MSG_START:
                    if (request.callback != null) {
                        request.callback.onStart();
                    }
                    break;
                case MSG_SUCCESS:
                    if (request.callback != null) {
                        int statusCode = msg.arg1;
                        // Content passes as a String for a message, as the Article object for
                        // parsed data, or as null when neither was set, so callbacks must check
                        // its type.
                        Object content = msg.obj instanceof String ? msg.obj.toString() : msg.obj;
                        request.callback.onSuccess(statusCode, content);
                    }
                    break;
                case MSG_FAILURE:
                    if (request.callback != null) {
                        int statusCode = msg.arg1;
                        // The code is passed on unchanged and may be zero or negative.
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
                    break;
            }
        }
    }
}
