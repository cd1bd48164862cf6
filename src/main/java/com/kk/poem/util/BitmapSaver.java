/*
 * Compresses a Bitmap into a file, choosing the format from the file's extension.
 */
package com.kk.poem.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes pictures to files.
 */
public class BitmapSaver {
    /**
     * Saves the bitmap, as PNG for a ".png" file and else as JPEG of the given quality (0-100),
     * making the folder; false on failure.
     */
    public static boolean save(Bitmap bitmap, File file, int quality) {
        if (bitmap == null) {
            return false;
        }
        // The result is ignored; if the folder cannot be made, opening the stream throws and save
        // returns false.
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // The check is case sensitive, so "a.PNG" is written as JPEG; PNG output ignores
                // quality.
                return bitmap.compress(file.getName().endsWith(".png")
                        ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                // Runs even when compress throws, so the stream is always closed.
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
    }
}
