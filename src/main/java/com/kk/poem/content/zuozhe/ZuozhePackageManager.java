/*
 * Binds the name poem_zuozhe to one shared manager created when the class loads.
 * PoemRequestManager builds the same poem_zuozhe.db path on its own, so the two names must match.
 */
package com.kk.poem.content.zuozhe;

import com.kk.poem.content.ContentPackageManager;

/**
 * The author lives (作者) package poem_zuozhe, which PoemRequestManager's author query reads once it
 * is installed.
 */
public class ZuozhePackageManager extends ContentPackageManager {
    private static final ZuozhePackageManager instance = new ZuozhePackageManager();

    private ZuozhePackageManager() {
        super("poem_zuozhe");
    }

    public static ZuozhePackageManager getInstance() {
        return instance;
    }
}
