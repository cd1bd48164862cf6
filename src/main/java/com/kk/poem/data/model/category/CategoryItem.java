/*
 * Holds one row of the fenlei table, built by DataLoader's category list.
 */
package com.kk.poem.data.model.category;

/**
 * A poem category (分类) of the poem database.
 */
public class CategoryItem {
    public String name;
}
