/*
 * Holds one row of the congshu table, built by DataLoader's loadDynastyList.
 */
package com.kk.poem.data.model.dynasty;

/**
 * A poem collection (丛书) of the poem database.
 */
public class DynastyItem {
    public String name;
}
