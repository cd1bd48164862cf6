/*
 * Holds the values that PoemTable.query reads from the poem table's columns; an empty instance,
 * with id 0, stands for a missing poem.
 */
package com.kk.poem.data.entity.poem;

/**
 * One poem row of the poem database. Only the columns selected by a query's mask are filled; an
 * id of 0 means the poem was not found.
 */
public class PoemItem {
    public int id;
    public String title;
    public String author;
    public String dynasty;
    public String summary;
    public String content;
    /**
     * 1 when a recitation exists for the poem.
     */
    public int cacheFlag;
    /**
     * 1 when the detail screen should fit system windows.
     */
    public int displayFlag;
    public int popularity;
    /**
     * Form of the poem: 1 shi, 2 ci, 3 qu.
     */
    public int type;
    /**
     * Set by lists when the poem is not in the local database and must be fetched.
     */
    public boolean needsFetch;
}
