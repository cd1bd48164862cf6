/*
 * Binds the name poem_shangxi to one shared manager created when the class loads. ShangxiLoader
 * builds the same poem_shangxi.db path on its own, so the two names must match.
 */
package com.kk.poem.content.shangxi;

import com.kk.poem.content.ContentPackageManager;

/**
 * The appreciations (赏析) package poem_shangxi, which ShangxiLoader reads once it is installed.
 */
public class ShangxiPackageManager extends ContentPackageManager {
    private static final ShangxiPackageManager instance = new ShangxiPackageManager();

    private ShangxiPackageManager() {
        super("poem_shangxi");
    }

    public static ShangxiPackageManager getInstance() {
        return instance;
    }
}
