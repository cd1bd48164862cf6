/*
 * Fragment-capable twin of BaseActivity, built on the support FragmentActivity so fragment-hosting
 * screens get the same lifecycle reporting: the push agent on create, analytics page start and end
 * plus the error logger on resume and pause. onPostCreate runs the same status bar setup: a light
 * bar and the immersive setting when any support check passes, then the icon color and the
 * fitsSystemWindows flag for the content root.
 */
package com.kk.poem.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.Toast;

import com.kk.poem.log.ErrorLogger;
import com.kk.poem.provider.SettingsProvider;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.view.StatusBarHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public abstract class BaseFragmentActivity extends FragmentActivity {

    /**
     * Holds the settings value read in onPostCreate; it stays false when no support check passes,
     * and the icon color is then set with false.
     */
    private boolean immersiveMode;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        PushAgent.getInstance(this).onAppStart();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (StoragePaths.lightStatusBarSupported || DeviceUtils.isStatusBarModeSupported() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarHelper.setLightStatusBar(true, BaseFragmentActivity.this);
            updateImmersiveMode();
        }
        // On API 23 and up the icon color and fits flag are always applied; older versions need
        // one of the two device checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarHelper.setDarkStatusBarIcons(immersiveMode, BaseFragmentActivity.this);
            applyFitsSystemWindows(fitsSystemWindows());
        } else {
            if (StoragePaths.lightStatusBarSupported) {
                StatusBarHelper.setDarkStatusBarIcons(immersiveMode, BaseFragmentActivity.this);
                applyFitsSystemWindows(fitsSystemWindows());
            } else if (DeviceUtils.isStatusBarModeSupported()) {
                StatusBarHelper.setDarkStatusBarIcons(immersiveMode, BaseFragmentActivity.this);
                applyFitsSystemWindows(fitsSystemWindows());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        ErrorLogger.onResume(this);
        ErrorLogger.logEvent(this, "true_activity_resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        ErrorLogger.onPause(this);
    }

    protected void updateImmersiveMode() {
        if (SettingsProvider.isImmersiveDisabled()) {
            setImmersiveMode(false);
        } else {
            setImmersiveMode(true);
        }
    }

    protected void setImmersiveMode(boolean enable) {
        immersiveMode = enable;
    }

    /**
     * Override to return false when a screen's content should extend under the status bar.
     */
    protected boolean fitsSystemWindows() {
        return true;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void applyFitsSystemWindows(boolean fits) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
                if (content.getChildAt(0) != null) {
                    content.getChildAt(0).setFitsSystemWindows(fits);
                }
            }
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            String location = element.getFileName() + ":" + element.getLineNumber();
            e.toString();
        }
    }

    protected void showToast(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
