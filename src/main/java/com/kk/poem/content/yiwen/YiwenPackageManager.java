/*
 * Binds the name poem_yiwen to one shared manager created when the class loads. YiwenLoader builds
 * the same poem_yiwen.db path on its own, so the two names must match.
 */
package com.kk.poem.content.yiwen;

import com.kk.poem.content.ContentPackageManager;

/**
 * The translations (译文) package poem_yiwen, which YiwenLoader reads once it is installed.
 */
public class YiwenPackageManager extends ContentPackageManager {
    private static final YiwenPackageManager instance = new YiwenPackageManager();

    private YiwenPackageManager() {
        super("poem_yiwen");
    }

    public static YiwenPackageManager getInstance() {
        return instance;
    }
}
