/*
 * Runs once per process before any screen and fills the static fields of StoragePaths that other
 * code reads: the context, the storage root, the version, the build text and the user agent. The
 * order matters. These fields are set first so they are in place before the request queue, the
 * push token and the favourite sync are started at the end.
 */
package com.kk.poem;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.kk.poem.cache.PushTokenHolder;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.manager.sync.FavoriteSyncHelper;
import com.kk.poem.util.StoragePaths;

import java.io.File;

/**
 * The app's start: sets what the screens read before any of them runs (the context, the storage
 * root, version and user agent), creates the default request queue, registers for push and
 * connects the favourites to the account in use.
 */
public class PoemApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        StoragePaths.appContext = getApplicationContext();
        File root = getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is missing or not mounted; the
        // app's internal files directory is used then.
        if (root == null) {
            root = getFilesDir();
        }
        // The trailing slash lets callers append file names directly; a root of /data/files
        // becomes /data/files/.
        StoragePaths.rootPath = root.getAbsolutePath() + "/";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            StoragePaths.versionName = info.versionName;
            StoragePaths.buildInfo = " build " + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, both values stay empty, so the user agent below reads poem/
            // (Linux; ...) rather than containing null.
            StoragePaths.versionName = "";
            StoragePaths.buildInfo = "";
        }
        StoragePaths.USER_AGENT = "poem/" + StoragePaths.versionName + " (Linux; Android "
                + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        // These three calls are made only for their side effects of creating the queue, fetching
        // the token and connecting the sync early; nothing they return is kept.
        RequestQueues.getDefaultQueue(this);
        PushTokenHolder.getPushToken(this);
        FavoriteSyncHelper.getInstance(this).connectSync(true, false);
    }
}
