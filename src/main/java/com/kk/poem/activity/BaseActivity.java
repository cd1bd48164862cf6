/*
 * Base for the app's plain activities: on create it reports app start to the push agent, and on
 * resume and pause it reports page start and end to analytics and the error logger. After
 * creation, onPostCreate turns on a light status bar and reads the immersive setting if any of
 * three support checks passes. It then sets the status bar icon color and applies
 * fitsSystemWindows to the content root. Subclasses can override fitsSystemWindows or call
 * setImmersiveMode.
 */
package com.kk.poem.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.widget.Toast;

import com.kk.poem.log.ErrorLogger;
import com.kk.poem.provider.SettingsProvider;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.view.StatusBarHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public abstract class BaseActivity extends Activity {

    /**
     * Set from settings during onPostCreate and passed to setDarkStatusBarIcons; it stays false
     * when no support check passes.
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
            StatusBarHelper.setLightStatusBar(true, BaseActivity.this);
            updateImmersiveMode();
        }
        // From API 23 on, the icon color is always applied; below that, only when one of the two
        // device-specific checks passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarHelper.setDarkStatusBarIcons(immersiveMode, BaseActivity.this);
            applyFitsSystemWindows(fitsSystemWindows());
        } else {
            if (StoragePaths.lightStatusBarSupported) {
                StatusBarHelper.setDarkStatusBarIcons(immersiveMode, BaseActivity.this);
                applyFitsSystemWindows(fitsSystemWindows());
            } else if (DeviceUtils.isStatusBarModeSupported()) {
                StatusBarHelper.setDarkStatusBarIcons(immersiveMode, BaseActivity.this);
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
     * Subclasses return false to let content draw under the status bar; the default keeps it
     * below.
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
