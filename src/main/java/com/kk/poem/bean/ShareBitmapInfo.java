/*
 * Two public fields, kept together so the bitmap and its file travel as one.
 */
package com.kk.poem.bean;

import android.graphics.Bitmap;

/**
 * A picture made for sharing and the file it was saved to.
 */
public class ShareBitmapInfo {
    public Bitmap bit;
    public String filePath;
}
