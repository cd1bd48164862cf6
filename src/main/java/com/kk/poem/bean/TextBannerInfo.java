/*
 * A bean with a getter and a setter for each field; img holds the image URL as plain text.
 */
package com.kk.poem.bean;

/**
 * One banner: its title and image URL.
 */
public class TextBannerInfo {
    private String title;
    private String img;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }
}
