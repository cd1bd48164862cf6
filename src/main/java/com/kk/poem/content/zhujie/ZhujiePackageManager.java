/*
 * Binds the name poem_zhujie to one shared manager created when the class loads. ZhujieLoader
 * builds the same poem_zhujie.db path on its own, so the two names must match.
 */
package com.kk.poem.content.zhujie;

import com.kk.poem.content.ContentPackageManager;

/**
 * The annotations (注释) package poem_zhujie, which ZhujieLoader reads once it is installed.
 */
public class ZhujiePackageManager extends ContentPackageManager {
    private static final ZhujiePackageManager instance = new ZhujiePackageManager();

    private ZhujiePackageManager() {
        super("poem_zhujie");
    }

    public static ZhujiePackageManager getInstance() {
        return instance;
    }
}
