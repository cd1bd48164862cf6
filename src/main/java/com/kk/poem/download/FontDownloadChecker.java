/*
 * Downloads fonts and content packages through one shared DownloadQueue, and identifies every task
 * by its key string, which is also the task tag. Where a key goes comes from getPackage: a package
 * key has a manager, so it downloads to a separate download folder and is installed through the
 * manager in the Broadcaster's onFinished; a font downloads straight to its final file. State is
 * read back from three places: the queue's tasks, the ".part" file beside the download path, and
 * FontProvider's downloaded flag. delete undoes all three on a worker thread. The isX checks
 * combine these sources, so they must use the same path rules as startDownload.
 */
package com.kk.poem.download;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.kk.poem.content.ContentPackageManager;
import com.kk.poem.content.shangxi.ShangxiPackageManager;
import com.kk.poem.content.yiwen.YiwenPackageManager;
import com.kk.poem.content.zhujie.ZhujiePackageManager;
import com.kk.poem.content.zuozhe.ZuozhePackageManager;
import com.kk.poem.data.db.LiteDatabaseHelper;
import com.kk.poem.provider.FontProvider;
import com.kk.poem.util.StoragePaths;
import com.lorvalin.download.DownloadQueue;
import com.lorvalin.download.Downloader;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads of fonts (font_ruifs, ...) and content packages (poem_full, poem_zhujie, poem_yiwen,
 * poem_shangxi, poem_zuozhe) from the download server, in one queue, by their key. A font is
 * written to the font folder under the storage root; a package is handed to its package manager,
 * which installs it where its loader reads it. Each step goes out as a local broadcast with the key
 * (download_start, download_step, download_paused, download_finished, delete_finished, and
 * functionpackage_poem_full_download_finish once poem_full is installed); progress and the
 * installed flag are kept in FontProvider.
 */
public class FontDownloadChecker {
    private static final String SERVER_URL = "http://download.example/";
    /**
     * Built here and held statically, so getPackage returns the same poem_full manager object on
     * every call.
     */
    private static final ContentPackageManager FULL_PACKAGE = new ContentPackageManager("poem_full");
    /**
     * Keys whose delete is still running. The set is synchronized because keys are added on the
     * caller's thread and removed on the delete worker.
     */
    private static final Set<String> deleting = Collections.synchronizedSet(new HashSet<String>());
    private static DownloadQueue queue;

    private static synchronized DownloadQueue getQueue() {
        if (queue == null) {
            queue = new DownloadQueue(new Broadcaster());
        }
        return queue;
    }

    /** The manager of a package key; null for a font. */
    private static ContentPackageManager getPackage(String key) {
        // The key must not be null, because a switch on a null String throws NullPointerException.
        switch (key) {
            case "poem_full":
                return FULL_PACKAGE;
            case "poem_zhujie":
                return ZhujiePackageManager.getInstance();
            case "poem_yiwen":
                return YiwenPackageManager.getInstance();
            case "poem_shangxi":
                return ShangxiPackageManager.getInstance();
            case "poem_zuozhe":
                return ZuozhePackageManager.getInstance();
            default:
                return null;
        }
    }

    /** The file the app uses: the package manager's, or the font folder's. */
    private static String getInstalledPath(String key) {
        ContentPackageManager contentPackage = getPackage(key);
        // e.g. font_ruifs maps to the storage root plus font/font_ruifs.ttf; a package key maps to
        // whatever its manager's getPath reports.
        return contentPackage != null ? contentPackage.getPath() : StoragePaths.rootPath + "font/" + key + ".ttf";
    }

    /** A package is written beside and installed from there; a font is written in place. */
    private static String getDownloadPath(String key) {
        // e.g. poem_yiwen downloads to the storage root plus download/poem_yiwen.db, and
        // onFinished then hands that file to the manager's install.
        return getPackage(key) != null ? StoragePaths.rootPath + "download/" + key + ".db" : getInstalledPath(key);
    }

    private static DownloadQueue.Task findTask(String key) {
        for (DownloadQueue.Task task : getQueue().getTasks()) {
            // Tags here are the key strings passed to add in startDownload; the first matching
            // task is returned.
            if (key.equals(task.tag)) {
                return task;
            }
        }
        return null;
    }

    /** Waiting in the queue or running. */
    public static boolean isDownloading(String key) {
        DownloadQueue.Task task = findTask(key);
        // A task that is found in any other state does not count as downloading.
        return task != null && (task.getState() == DownloadQueue.STATE_WAITING
                || task.getState() == DownloadQueue.STATE_RUNNING);
    }

    /** Part of the file is on disk while no download runs: it was paused. */
    public static boolean isPaused(String key) {
        // This relies on the partial file being the download path plus ".part", the same name that
        // startDownload and delete remove.
        return !isDownloading(key) && new File(getDownloadPath(key) + ".part").isFile();
    }

    /** Downloaded and installed. */
    public static boolean isInstalled(String key) {
        // Both conditions are needed: the flag alone stays true if the file vanished, and the file
        // alone is present while a package is installing or a delete is under way (see isOffline).
        return FontProvider.isDownloaded(StoragePaths.appContext, key) && new File(getInstalledPath(key)).isFile();
    }

    /** An installed package made for an older poem database than the one the app has. */
    public static boolean isUpgradeRequired(String key) {
        ContentPackageManager contentPackage = getPackage(key);
        // Only a ready package is compared, so a font never needs an upgrade. For example, a
        // package at version 3 with LiteDatabaseHelper.VERSION at 4 gives true.
        return contentPackage != null && contentPackage.isReady()
                && contentPackage.getVersion() < LiteDatabaseHelper.VERSION;
    }

    /** The file is there but not installed: it is being installed or deleted. */
    public static boolean isOffline(Context context, String key) {
        return new File(getInstalledPath(key)).isFile() && !FontProvider.isDownloaded(context, key);
    }

    public static boolean isDeleting(String key) {
        return deleting.contains(key);
    }

    /**
     * Queues the download; a paused one goes on. restart drops a part left on disk by an earlier
     * run of the app instead of going on from it.
     */
    public static void startDownload(Context context, String key, boolean restart) {
        DownloadQueue.Task task = findTask(key);
        // An existing task for the key is resumed rather than duplicated, so this method never
        // gives a key two tasks.
        if (task != null) {
            getQueue().resume(task);
            return;
        }
        if (restart) {
            new File(getDownloadPath(key) + ".part").delete();
        }
        // e.g. poem_zhujie is fetched from SERVER_URL plus package/poem_zhujie.db, and font_ruifs
        // from SERVER_URL plus font/font_ruifs.ttf. The key is passed as the tag, which findTask
        // and the Broadcaster casts depend on.
        String url = SERVER_URL + (getPackage(key) != null ? "package/" + key + ".db" : "font/" + key + ".ttf");
        getQueue().add(url, getDownloadPath(key), key);
    }

    public static void pauseDownload(String key) {
        DownloadQueue.Task task = findTask(key);
        if (task != null) {
            getQueue().pause(task);
        }
    }

    /**
     * Cancels a download of the key and deletes what is on disk, on a worker thread; the result
     * comes as broadcast_delete_finished.
     */
    public static void delete(Context context, final String key) {
        // The application context is used because the worker thread can outlive the caller.
        final Context appContext = context.getApplicationContext();
        // The key is added before the thread starts, so isDeleting is true as soon as this
        // returns.
        deleting.add(key);
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadQueue.Task task = findTask(key);
                if (task != null) {
                    getQueue().cancel(task);
                }
                // The flag is cleared before the file goes; in between, isOffline reports true.
                FontProvider.saveDownloaded(appContext, key, false);
                ContentPackageManager contentPackage = getPackage(key);
                // The broadcast result reflects only the installed file or package; whether the
                // ".part" file was removed is ignored.
                boolean deleted = contentPackage != null ? contentPackage.delete() : new File(getInstalledPath(key)).delete();
                new File(getDownloadPath(key) + ".part").delete();
                // The key is removed before the broadcast, so receivers already see isDeleting as
                // false.
                deleting.remove(key);
                Intent intent = new Intent("com.kk.poem.action.broadcast_delete_finished");
                intent.putExtra("param_delete_param", key);
                intent.putExtra("param_delete_result", deleted);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }
        }).start();
    }

    /**
     * Tells the screens about each step of a download and installs a finished package. It reaches
     * the app through StoragePaths, as DownloadBroadcaster does.
     */
    private static class Broadcaster implements Downloader.DownloadListener {

        /**
         * Every broadcast carries the key under param_download_resname. Only an Integer or Boolean
         * value adds the named extra; calls with null add none.
         */
        private void send(String action, DownloadQueue.Task task, String extra, Object value) {
            Intent intent = new Intent("com.kk.poem.action." + action);
            intent.putExtra("param_download_resname", (String) task.tag);
            if (value instanceof Integer) {
                intent.putExtra(extra, (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(extra, (Boolean) value);
            }
            LocalBroadcastManager.getInstance(StoragePaths.appContext).sendBroadcast(intent);
        }

        @Override
        public void onWaiting(DownloadQueue.Task task) {
        }

        @Override
        public void onStart(DownloadQueue.Task task) {
            send("broadcast_download_start", task, null, null);
        }

        @Override
        public void onResumed(DownloadQueue.Task task) {
        }

        @Override
        public void onProgress(DownloadQueue.Task task, int progress) {
            // Progress is stored before the broadcast, so a screen that reacts by reading
            // FontProvider sees the new value.
            FontProvider.saveProgress(StoragePaths.appContext, (String) task.tag, progress);
            send("broadcast_download_step", task, "param_download_step", progress);
        }

        @Override
        public void onCancelled(DownloadQueue.Task task) {
        }

        @Override
        public void onPaused(DownloadQueue.Task task) {
            send("broadcast_download_paused", task, null, null);
        }

        @Override
        public void onRemoved(DownloadQueue.Task task) {
        }

        @Override
        public void onFinished(DownloadQueue.Task task, boolean success) {
            String key = (String) task.tag;
            ContentPackageManager contentPackage = getPackage(key);
            if (success && contentPackage != null) {
                // For a package, success becomes the result of install. A font counts as done once
                // written, because its download path is its installed path.
                success = contentPackage.install(new File(task.path));
            }
            // The flag is written for fonts and packages alike, and it is false after a failed
            // download or install.
            FontProvider.saveDownloaded(StoragePaths.appContext, key, success);
            send("broadcast_download_finished", task, "param_download_result", success);
            // This extra broadcast is sent only after poem_full has been installed successfully.
            if (success && key.equals("poem_full")) {
                send("broadcast_functionpackage_poem_full_download_finish", task, null, null);
            }
        }
    }
}
