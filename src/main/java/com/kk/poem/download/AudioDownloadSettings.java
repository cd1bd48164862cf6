/*
 * Queues poem recitation downloads in one lazily made DownloadQueue, skipping poems whose file is
 * already on disk or whose task is already queued. startDownload is the entry point: it checks the
 * network first and asks before using mobile data. The user's yes is remembered in
 * SharedPreferences, so later requests skip the dialog. The downloaded path and the queue target
 * are the same file, so a finished download is exactly what isAudioDownloaded finds later.
 */
package com.kk.poem.download;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.kk.poem.R;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.view.ConfirmDialog;
import com.lorvalin.download.DownloadQueue;

import java.io.File;

/**
 * Downloads of poem recitations. The recitation of a poem with the audio flag is on the download
 * server, where it is played from until it is downloaded under the storage root. The queue's events
 * go to DownloadBroadcaster, which tells the screens and records a finished download in Poem.db's
 * audio_download table. Whether mobile data may be used is asked and kept.
 */
public class AudioDownloadSettings {
    private static final String AUDIO_URL = "http://download.example/audio/";
    private static final String PREFS_NAME = "audio_download";
    private static final String KEY_MOBILE_ALLOWED = "mobile_download_allowed";
    /**
     * Made by getQueue on first use; every task in it carries a DownloadTagData tag, and
     * isAudioDownloading relies on that when it casts.
     */
    private static DownloadQueue queue;

    /**
     * The tag of every audio download task.
     */
    public static class DownloadTagData {
        public int poemId;
    }

    /**
     * Synchronized so that concurrent first calls cannot make two queues with two
     * DownloadBroadcasters.
     */
    private static synchronized DownloadQueue getQueue() {
        if (queue == null) {
            queue = new DownloadQueue(new DownloadBroadcaster());
        }
        return queue;
    }

    public static String getDownloadedPath(int poemId) {
        // The same path is the queue's target and what isAudioDownloaded checks; e.g. poem 12 maps
        // to the storage root plus audio/12.mp3.
        return StoragePaths.rootPath + "audio/" + poemId + ".mp3";
    }

    /** The recitation on the download server. */
    public static String getRemoteUrl(int poemId) {
        return AUDIO_URL + poemId + ".mp3";
    }

    public static boolean isAudioDownloaded(int poemId) {
        return new File(getDownloadedPath(poemId)).isFile();
    }

    /** In the download queue. */
    public static boolean isAudioDownloading(int poemId) {
        for (DownloadQueue.Task task : getQueue().getTasks()) {
            // The cast holds because the queue is private and download() is the only place that
            // adds to it, always with a DownloadTagData tag.
            if (((DownloadTagData) task.tag).poemId == poemId) {
                return true;
            }
        }
        return false;
    }

    private static SharedPreferences prefs() {
        return StoragePaths.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isMobileDownloadAllowed() {
        // Defaults to false, so the dialog is shown on mobile data until the user confirms once.
        return prefs().getBoolean(KEY_MOBILE_ALLOWED, false);
    }

    public static void setMobileDownloadAllowed(boolean allowed) {
        prefs().edit().putBoolean(KEY_MOBILE_ALLOWED, allowed).apply();
    }

    /**
     * Queues the download of a poem's recitation unless it is downloaded or queued already.
     */
    public void download(Context context, int poemId) {
        // This keeps a poem from having two tasks and keeps an existing file from being fetched
        // again; a repeat call does nothing.
        if (isAudioDownloaded(poemId) || isAudioDownloading(poemId)) {
            return;
        }
        DownloadTagData tag = new DownloadTagData();
        tag.poemId = poemId;
        getQueue().add(getRemoteUrl(poemId), getDownloadedPath(poemId), tag);
    }

    /**
     * The download a web page asks for: on mobile data the user is asked first, unless that was
     * allowed before.
     */
    public void startDownload(final Activity activity, final int poemId) {
        // The mobile check comes first. With mobile data already allowed, the request falls
        // through to the isNetworkAvailable branch. Cancelling the dialog queues nothing and
        // stores nothing.
        if (NetworkUtils.isMobileNetwork(activity) && !isMobileDownloadAllowed()) {
            final ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.setMessage(R.string.mobiledata_download_audio);
            dialog.setCancelText(R.string.no);
            dialog.setConfirmText(R.string.yes);
            dialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The choice is saved before the download is queued, so the next request on
                    // mobile data goes straight through.
                    setMobileDownloadAllowed(true);
                    download(activity, poemId);
                }
            });
            dialog.show();
        } else if (NetworkUtils.isNetworkAvailable(activity)) {
            download(activity, poemId);
        } else {
            // Shown when there is no network at all.
            Toast.makeText(activity, R.string.network_disabled, Toast.LENGTH_SHORT).show();
        }
    }
}
