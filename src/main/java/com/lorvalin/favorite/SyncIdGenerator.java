/*
 * Small static helpers the sync code shares: a process-wide request id counter, an MD5 hex
 * signature, the mapping between numeric ops and the server's op words, the installed version
 * name, and a file copy that first creates the target's folders. Only the id counter keeps state.
 */
package com.lorvalin.favorite;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers of the sync module: request ids, the request sign, the op names sent to the server, the
 * app version and file copies for the local store.
 */
public class SyncIdGenerator {

    /**
     * Shared by all threads; it starts at 0, so the first id handed out is 1.
     */
    private static final AtomicInteger lastId = new AtomicInteger(0);

    /** A new positive id, never the same twice in a run. */
    public static int next() {
        // The mask clears the sign bit, so even after the counter wraps past Integer.MAX_VALUE the
        // result stays non-negative.
        return lastId.incrementAndGet() & Integer.MAX_VALUE;
    }

    /** The MD5 hex digest of the signed text. */
    public static String sign(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // b & 0xff keeps negative bytes from sign-extending, so each of the 16 digest
                // bytes becomes exactly two lowercase hex digits, 32 characters in all; byte -1,
                // for example, gives ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The op as the server names it: 0 add, 1 delete. */
    public static String formatOp(int op) {
        return op == 1 ? "delete" : "add";
    }

    /**
     * The inverse of formatOp: anything but "delete", null included, maps to 0, just as any op
     * other than 1 is sent as "add".
     */
    public static int parseOp(String op) {
        return "delete".equals(op) ? 1 : 0;
    }

    public static String getAppVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Creates the folders above the file; true when they exist. */
    public static boolean makeParentDirs(String path) {
        File parent = new File(path).getParentFile();
        // A bare file name has no parent and counts as success; an existing directory is accepted
        // before mkdirs is tried.
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    /** Copies a file, replacing the target; false when the source is missing or a write fails. */
    public static boolean copyFile(String src, String dest) {
        if (!new File(src).isFile() || !makeParentDirs(dest)) {
            return false;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            Log.e("kksync", "copyFile: " + src + " -> " + dest + ": " + e);
            return false;
        }
    }
}
