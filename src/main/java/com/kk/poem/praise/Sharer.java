/*
 * Lets a caller share a preview bitmap and its file to one platform.
 */
package com.kk.poem.praise;

import android.graphics.Bitmap;

import com.kk.poem.util.ShareHelper;

public interface Sharer {
    /**
     * @param filePath          图片本地路径
     */
    void share(Bitmap preview,String filePath, ShareHelper.SharePlatform sharePlatform);
}
