/*
 * A single, eagerly created instance whose release deletes the files in the shareqqdir folder
 * under StoragePaths.rootPath through CacheCleaner.
 */
package com.kk.poem.util;

/**
 * Frees what the shares left behind: the pictures written under the storage root only to be
 * handed to QQ and Qzone.
 */
public class ResourceCleaner {
    private static final ResourceCleaner instance = new ResourceCleaner();

    public static ResourceCleaner getInstance() {
        return instance;
    }

    public void release() {
        CacheCleaner.deleteFiles(StoragePaths.rootPath + "shareqqdir/");
    }
}
