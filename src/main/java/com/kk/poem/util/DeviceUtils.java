/*
 * Stateless helpers used across the screens: display metrics, relative time text, the manifest
 * channel and client string, intents for links and the market, MD5 hex, storage checks, asset and
 * stream reading, and two switches from the online config service. Several helpers need
 * StoragePaths (appContext, rootPath, versionName, isMiui) to have been filled in first; the
 * others need only the Context passed in.
 */
package com.kk.poem.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.MediaStore;

import com.umeng.onlineconfig.OnlineConfigAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Device, display, storage and format helpers shared by the screens.
 */
public class DeviceUtils {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public static float dpToPx(Context context, float dp) {
        // Example: 16 dp at a density of 3.0 gives 48 px; the result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A post time as readers see it: "刚刚" under a minute, then minutes, hours and days ago up to
     * a week, then the date.
     */
    public static String formatTime(long time, Context context) {
        // A time in the future gives a negative elapsed value and so reads as 刚刚. Counts are whole
        // units by integer division: 90 minutes ago gives 1小时前, and 6 days 23 hours gives 6天前.
        long elapsed = System.currentTimeMillis() - time;
        if (elapsed < MINUTE) {
            return "刚刚";
        } else if (elapsed < HOUR) {
            return elapsed / MINUTE + "分钟前";
        } else if (elapsed < DAY) {
            return elapsed / HOUR + "小时前";
        } else if (elapsed < 7 * DAY) {
            return elapsed / DAY + "天前";
        }
        return formatDate(time);
    }

    /** yyyy-MM-dd of a time in ms. */
    public static String formatDate(long time) {
        // A new formatter is made on each call, so no SimpleDateFormat, which is not thread-safe,
        // is shared between threads. The date is taken in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
    }

    /** The release channel from the manifest's UMENG_CHANNEL meta-data; "official" without one. */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            // A missing bundle, or a missing or non-string UMENG_CHANNEL entry, falls through to
            // "official".
            if (meta != null && meta.getString("UMENG_CHANNEL") != null) {
                return meta.getString("UMENG_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // falls back to the default channel
        }
        return "official";
    }

    /** App version, OS version and model, as handed to the ad loaders. */
    public static String getClientInfo(Context context) {
        return "poem/" + StoragePaths.versionName + " (Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + "; " + getChannel(context) + ")";
    }

    /** Opens a link in the browser. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets this start from a non-activity Context such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens this app's page in an app market; false when no market is installed. */
    public static boolean openAppMarket(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        // resolveActivity gives null when no installed app handles market: links; startActivity
        // would then throw ActivityNotFoundException.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    public static boolean isFlyme() {
        return Build.DISPLAY != null && Build.DISPLAY.contains("Flyme");
    }

    /** The status bar can show dark icons through the vendor's own API (MIUI or Flyme). */
    public static boolean isStatusBarModeSupported() {
        return StoragePaths.isMiui || isFlyme();
    }

    public static boolean supportsTranslucentStatus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** Lower-case hex MD5 of the bytes. */
    public static String hexDigest(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0-255 so %02x prints exactly two digits:
                // byte -1 becomes ff, not ffffffff. The result is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required MessageDigest algorithm on Java platforms, so this branch is not
            // expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** A content package can be downloaded when the app's storage is there. */
    public static boolean canDownload(Activity activity, String packageName) {
        // Only storage availability is checked; the activity and the package name do not change
        // the answer.
        return hasSdcard();
    }

    public static boolean hasSdcard() {
        // getExternalFilesDir returns null when shared storage is not available. This also gives
        // false while StoragePaths.appContext is unset.
        return StoragePaths.appContext != null && StoragePaths.appContext.getExternalFilesDir(null) != null;
    }

    /** Free bytes under the storage root. */
    public static long getSdcardAvailableSize() {
        File root = new File(StoragePaths.rootPath);
        // StatFs needs an existing path, so the root is created first; mkdirs simply returns false
        // when the root already exists.
        root.mkdirs();
        return new StatFs(root.getPath()).getAvailableBytes();
    }

    /** The text of an asset, or null when it can't be read. */
    public static String readAssetText(Context context, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed on every path, including when the copy failed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to read
                }
            }
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Stops at end of stream, when read returns -1. Neither stream is closed here; closing
        // stays with the caller.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /** Remembers that storage was refused, so the next start can tell. */
    public static void recordStorageDenied(Context context) {
        // Stored as storage_denied in the "share" preferences. apply writes to disk
        // asynchronously.
        context.getSharedPreferences("share", Context.MODE_PRIVATE).edit()
                .putBoolean("storage_denied", true).apply();
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that code further up can still see the interruption;
            // the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the fully qualified class name exactly, so a simple class name never matches.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /** The search section of a keyword's first character: its code point. */
    public static int getLetterIndex(String firstChar) {
        // firstChar must not be empty. Example: "李" gives 26446 (U+674E).
        return firstChar.codePointAt(0);
    }

    /** A picked image's file path: the media DATA column, or the path of a file: URI. */
    public static String getRealPathFromUri(Activity activity, Uri uri) {
        // A file: URI already holds the path, so no query is made.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            // When no provider answers the query, this falls back to the URI's path component.
            return uri.getPath();
        }
        try {
            // An empty result gives null, and the cursor is closed in every case.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Favourites sync is on unless the online parameter "sync_enabled" turns it off ("0"). */
    public static boolean isSyncEnabled(Context context) {
        // Any value other than exactly "0" keeps sync on.
        return !"0".equals(OnlineConfigAgent.getInstance().getConfigParams(context, "sync_enabled"));
    }

    /**
     * Hosts a web page may load resources from: the online parameter "webview_white_list",
     * comma separated. Empty when the parameter isn't set, which lets every host through.
     */
    public static List<String> getWhiteList(Context context) {
        List<String> hosts = new ArrayList<String>();
        // Entries are trimmed and blank ones dropped: " a.com, ,b.com" gives [a.com, b.com].
        for (String host : OnlineConfigAgent.getInstance().getConfigParams(context, "webview_white_list").split(",")) {
            if (host.trim().length() > 0) {
                hosts.add(host.trim());
            }
        }
        return hosts;
    }
}
