/*
 * Shows a confirm dialog with only the confirm button, and skips it for an activity that is
 * already finishing, since its window is going away.
 */
package com.kk.poem.view;

import android.app.Activity;

import com.kk.poem.R;

/**
 * Tells the user that the account was signed out because it signed in on another device (the
 * server's forced-offline notice).
 */
public class OfflineDialogHelper {

    public static void show(Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setMessage(R.string.view_offline_message);
        dialog.setCancelVisible(false);
        dialog.show();
    }
}
