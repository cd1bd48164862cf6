/*
 * Reports start, success and failure of a share for the given platform.
 */
package com.kk.poem.praise;

import com.kk.poem.util.ShareHelper;

public interface ShareListener {
    void onStart(ShareHelper.SharePlatform shareType);

    void onSuccess(ShareHelper.SharePlatform shareType);

    void onFailure(ShareHelper.SharePlatform shareType);
}
