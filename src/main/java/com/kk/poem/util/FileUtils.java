/*
 * Computes the CRC-32 checksum of a file by streaming it in 8 KB blocks, so a large file is never
 * held in memory whole.
 */
package com.kk.poem.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * File checks.
 */
public class FileUtils {
    /** CRC-32 of the file's bytes; -1 when it can't be read. */
    public static long crc32(String path) {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        try {
            InputStream in = new FileInputStream(path);
            try {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    crc.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // -1 can't be a real checksum, since getValue only yields 0 to 2^32-1.
            return -1;
        }
        return crc.getValue();
    }
}
