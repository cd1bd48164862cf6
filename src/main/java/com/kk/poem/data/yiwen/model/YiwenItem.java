/*
 * Holds the one value YiwenLoader reads; content is null when the package or entry is missing.
 */
package com.kk.poem.data.yiwen.model;

/**
 * A translation (译文) of one poem, from the poem_yiwen package.
 */
public class YiwenItem {
    public String content;
}
