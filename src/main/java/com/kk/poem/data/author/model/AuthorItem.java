/*
 * Holds author data filled by PoemRequestManager: the list sets name and letter, and the single
 * load sets name and info.
 */
package com.kk.poem.data.author.model;

/**
 * An author: name and index letter from the poem database, life story from the poem_zuozhe
 * package.
 */
public class AuthorItem {
    public String name;
    /**
     * Upper-case initial of the name's pinyin, the key of the letter index.
     */
    public String letter;
    public String info;
}
