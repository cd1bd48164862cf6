/*
 * Holds the one value ShangxiLoader reads; content is null when the package or entry is missing.
 */
package com.kk.poem.data.shangxi.model;

/**
 * An appreciation (赏析) of one poem, from the poem_shangxi package.
 */
public class ShangxiItem {
    public String content;
}
