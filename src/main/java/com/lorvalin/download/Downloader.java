package com.lorvalin.download;

import com.kk.poem.net.ServerUrlRewriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one task's file over HTTP into its part file, going on from the bytes already there with
 * a Range request (a server that answers the whole file again makes it start over), and renames
 * the part to the task's path once it is whole.
 */
public class Downloader {

    /**
     * The events of a DownloadQueue's tasks.
     */
    public interface DownloadListener {
        void onWaiting(DownloadQueue.Task task);

        void onStart(DownloadQueue.Task task);

        void onResumed(DownloadQueue.Task task);

        /** progress: percent of the file on disk, sent when it changes. */
        void onProgress(DownloadQueue.Task task, int progress);

        void onCancelled(DownloadQueue.Task task);

        void onPaused(DownloadQueue.Task task);

        /** The task has left the queue and its part is deleted. */
        void onRemoved(DownloadQueue.Task task);

        void onFinished(DownloadQueue.Task task, boolean success);
    }

    private static final int TIMEOUT = 30000;

    /**
     * Returns true when the file is whole at the task's path; false when it failed or the task was
     * paused or cancelled on the way.
     */
    boolean download(DownloadQueue.Task task, DownloadListener listener) {
        File part = task.getPartFile();
        File parent = part.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        HttpURLConnection connection = null;
        try {
            long done = part.length();
            connection = (HttpURLConnection) new URL(ServerUrlRewriter.rewrite(task.url)).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                done = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                return false;
            }
            long length = connection.getContentLengthLong();
            long total = length < 0 ? -1 : done + length;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part, done > 0);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (task.state == DownloadQueue.STATE_RUNNING && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != task.progress) {
                        task.progress = progress;
                        listener.onProgress(task, progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (task.state != DownloadQueue.STATE_RUNNING || (total > 0 && done != total)) {
                return false;
            }
            File file = new File(task.path);
            file.delete();
            return part.renameTo(file);
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
