/*
 * Shared contract for share targets: sharing a web page, bitmap or local image, forwarding
 * activity results, and RESULT_* codes marking outcomes.
 */
package com.kk.poem.share;

import android.content.Intent;
import android.graphics.Bitmap;

public interface SocialShare {

    int RESULT_FAILED = 0;
    int RESULT_SUCCESS = 1;
    int RESULT_CANCEL = 2;

    void shareWebPage(String title, String description, Object icon, String targetUrl);

    void shareBitmap(Bitmap target);

    void shareLocalImage(String localPath);

    void handleActivityResult(int requestCode, int resultCode, Intent data);

}
