/*
 * Records the push agent's app start, logs a resume event and starts analytics page tracking, then
 * calls onBackPressed right away; onPause ends the page tracking.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.os.Bundle;

import com.kk.poem.log.ErrorLogger;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class SystemSettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            PushAgent.getInstance(this).onAppStart();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不调用父类方法，不保存实例状态
    }

    @Override
    protected void onResume() {
        super.onResume();

        ErrorLogger.logEvent(this, "system_setting_resume");
        MobclickAgent.onPageStart(this.getClass().getName());
        ErrorLogger.onResume(this);
        try {
            // Calling onBackPressed on every resume closes this screen as soon as it appears.
            onBackPressed();
        }catch (Exception ignored){

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        ErrorLogger.onPause(this);
    }
}
