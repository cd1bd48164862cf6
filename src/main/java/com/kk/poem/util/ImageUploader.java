/*
 * Builds the whole multipart body layout up front as two byte blocks around the file and computes
 * its exact length. It then streams head, file and tail through an HttpURLConnection in
 * fixed-length mode. The URL first goes through ServerUrlRewriter, and the session cookie from
 * SessionStore is attached when there is one. Every progress and result report passes through
 * notifyState, which stays silent once cancel has run. cancel may come from another thread, so
 * cancelled and connection are volatile.
 */
package com.kk.poem.util;

import android.text.TextUtils;

import com.kk.poem.account.SessionStore;
import com.kk.poem.net.ServerUrlRewriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts form fields and one file as multipart/form-data, on the calling thread. Two params entries
 * are instructions, not fields: "Content-Type" is the type of the file part and "Key-Content-Name"
 * its field name. The file part is left out when filePath is null or names no file. The listener
 * hears state 100 when the upload starts, 101 with the bytes sent so far, then either 102 with
 * the HTTP status and the response body, or 103 with the HTTP status of a failed request, or 2000
 * when the server could not be reached. A cancelled upload reports nothing more.
 */
public class ImageUploader {
    private static final String BOUNDARY = "----PoemUploadBoundary7d93b1";
    private static final String LINE_END = "\r\n";

    /**
     * Upload states, called on the uploading thread.
     */
    public interface UploadListener {
        void onStateChanged(int state, long current, long total, int statusCode, String responseBody);
    }

    private UploadListener listener;
    /**
     * Never reset, so once cancelled an instance stays silent for every later upload too.
     */
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    public void setUploadListener(UploadListener listener) {
        this.listener = listener;
    }

    /**
     * Stops a running upload by closing its connection.
     */
    public void cancel() {
        cancelled = true;
        HttpURLConnection running = connection;
        if (running != null) {
            // Disconnecting makes the blocked write or read in upload throw IOException. That ends
            // in the catch block with no report, because cancelled is already set.
            running.disconnect();
        }
    }

    public void upload(String url, Map<String, String> params, String filePath) {
        notifyState(100, 0, 0, 0, null);
        File file = filePath == null ? null : new File(filePath);
        boolean withFile = file != null && file.isFile();

        StringBuilder head = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            String name = param.getKey();
            if (!"Content-Type".equals(name) && !"Key-Content-Name".equals(name)) {
                head.append("--").append(BOUNDARY).append(LINE_END)
                        .append("Content-Disposition: form-data; name=\"").append(name).append('"')
                        .append(LINE_END).append(LINE_END)
                        .append(param.getValue()).append(LINE_END);
            }
        }
        if (withFile) {
            // Content-Type and Key-Content-Name are read only when a file is sent; the file's own
            // name becomes the filename.
            head.append("--").append(BOUNDARY).append(LINE_END)
                    .append("Content-Disposition: form-data; name=\"")
                    .append(params.get("Key-Content-Name")).append("\"; filename=\"")
                    .append(file.getName()).append('"').append(LINE_END)
                    .append("Content-Type: ").append(params.get("Content-Type"))
                    .append(LINE_END).append(LINE_END);
        }
        byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
        // The file bytes need a CRLF before the closing boundary, while text fields already end
        // with one. With no file and no fields the whole body is just --BOUNDARY--\r\n.
        byte[] tailBytes = ((withFile ? LINE_END : "") + "--" + BOUNDARY + "--" + LINE_END)
                .getBytes(StandardCharsets.UTF_8);
        // Must equal the bytes written exactly, since fixed-length mode fails the request when
        // fewer or more are sent. Example: a 300-byte head, a 10,000-byte file and a 50-byte tail
        // give 10,350.
        long total = headBytes.length + (withFile ? file.length() : 0) + tailBytes.length;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(ServerUrlRewriter.rewrite(url))
                    .openConnection();
            connection = conn;
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // Fixed-length mode streams the body instead of buffering all of it in memory.
            conn.setFixedLengthStreamingMode(total);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            String cookie = SessionStore.getCookie();
            if (!TextUtils.isEmpty(cookie)) {
                conn.setRequestProperty("Cookie", cookie);
            }
            OutputStream out = conn.getOutputStream();
            out.write(headBytes);
            long sent = headBytes.length;
            if (withFile) {
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        sent += count;
                        // Reported after each buffer of at most 8192 bytes. current includes the
                        // head, so the first report is already above 0.
                        notifyState(101, sent, total, 0, null);
                    }
                } finally {
                    in.close();
                }
            }
            out.write(tailBytes);
            out.close();
            // This final 101, with current equal to total, also covers the tail and uploads
            // without a file.
            notifyState(101, total, total, 0, null);

            int statusCode = conn.getResponseCode();
            // Only 200 counts as success; any other status, other 2xx codes included, is reported
            // as 103 with no body.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                notifyState(102, total, total, statusCode, readBody(conn.getInputStream()));
            } else {
                notifyState(103, total, total, statusCode, null);
            }
            conn.disconnect();
        } catch (IOException e) {
            // State 103 is reused here, and only statusCode 2000 tells it apart from an HTTP
            // error. current is reported as 0 however much had been sent.
            notifyState(103, 0, total, 2000, null);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Reads to the end of the stream and decodes as UTF-8 only once all bytes are in, so a
        // multi-byte character split across buffers stays intact.
        while ((count = in.read(buffer)) > 0) {
            body.write(buffer, 0, count);
        }
        in.close();
        return body.toString("UTF-8");
    }

    private void notifyState(int state, long current, long total, int statusCode, String body) {
        if (listener != null && !cancelled) {
            listener.onStateChanged(state, current, total, statusCode, body);
        }
    }
}
