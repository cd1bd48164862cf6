/*
 * Holds the one value ZhujieLoader reads; content is null when the package or entry is missing.
 */
package com.kk.poem.data.zhujie.model;

/**
 * The annotations (注释) of one poem, from the poem_zhujie package.
 */
public class ZhujieItem {
    public String content;
}
