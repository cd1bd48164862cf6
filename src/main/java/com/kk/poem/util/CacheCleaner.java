/*
 * Holds two unrelated helpers. isGzipped and readGzipBody let a response handler detect and
 * inflate a gzip body, and clean empties the picturetemp folder under StoragePaths.rootPath.
 * readGzipBody reads the whole inflated body into memory.
 */
package com.kk.poem.util;

import com.android.volley.NetworkResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Gzip response bodies, and the temporary pictures left under the storage root.
 */
public class CacheCleaner {

    /** True when the response says its body is gzip encoded. */
    public static boolean isGzipped(Map<String, String> headers) {
        if (headers == null) {
            return false;
        }
        // Header names match case-insensitively, and the value only has to contain gzip, so
        // "x-gzip" counts too.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if ("Content-Encoding".equalsIgnoreCase(header.getKey())
                    && header.getValue() != null && header.getValue().toLowerCase().contains("gzip")) {
                return true;
            }
        }
        return false;
    }

    /** The inflated body as UTF-8 text; "" when it isn't valid gzip. */
    public static String readGzipBody(NetworkResponse response) {
        try {
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(response.data));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DeviceUtils.copyStream(in, out);
            in.close();
            // Always decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        } catch (IOException e) {
            // Also returned for data that is not gzip at all, because GZIPInputStream throws on a
            // bad header.
            return "";
        }
    }

    /** Deletes the temporary pictures (picked or cropped for an upload) under the storage root. */
    public static void clean() {
        deleteFiles(StoragePaths.rootPath + "picturetemp/");
    }

    static void deleteFiles(String dir) {
        // listFiles gives null when the folder is missing, leaving nothing to delete; a non-empty
        // subfolder stays, because File.delete fails on it.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
