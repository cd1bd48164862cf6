/*
 * Holds one row of the chaodai table, built by DataLoader's dynasty list.
 */
package com.kk.poem.data.entity.category;

/**
 * A dynasty of the poem database.
 */
public class Chaodai {
    public String name;
}
