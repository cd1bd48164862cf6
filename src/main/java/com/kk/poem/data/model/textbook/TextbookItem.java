/*
 * Holds one row of the keben table, built by DataLoader's textbook list.
 */
package com.kk.poem.data.model.textbook;

/**
 * A textbook volume (课本) of the poem database, with the school stage label its index bar shows.
 */
public class TextbookItem {
    public String name;
    public String indexLabel;
}
