/*
 * Runs the app's first screen. It gets the needed permissions, then shows either a first-launch
 * guide or a splash view with an ad, and brings the bundled databases up to date. After permission
 * is granted, MSG_START_MAIN runs startSplashFlow. That picks the view and starts
 * DatabaseUpdateThread. The thread compares each installed database's CRC with the value in its
 * matching .info asset and copies any database that is missing or differs. The thread reports
 * progress and failures only by sending messages to SplashHandler on the main thread. The
 * allowBack, paused and resumed flags are shared between those messages, the lifecycle methods and
 * the ad callbacks.
 */
package com.kk.poem.activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.poem.R;
import com.kk.poem.db.dict.DictDatabaseHelper;
import com.kk.poem.data.db.LiteDatabaseHelper;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FileUtils;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.view.SplashGuideView;
import com.kk.poem.view.SplashView;
import com.lorvalin.ads.AdConfig;
import com.lorvalin.ads.splash.AdListener;
import com.lorvalin.ads.splash.SplashAdLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 说明：进入应用时的第一个页面，主要完成数据库文件的初始化和更新适配
 */
public class SplashActivity extends BaseActivity implements AdListener, EasyPermissions.PermissionCallbacks,
        EasyPermissions.RationaleCallbacks {
    private static final String TAG = "SplashActivity";

    // 以下定义的数字将会作为消息的参数，不要随意修改
    private static final int MSG_SDCARD_NOT_FOUND = 1;
    private static final int MSG_SDCARD_FULL = 2;
    private static final int MSG_SDCARD_REBOOT = 3;
    /**
     * Update codes: the thread sends MSG_UPDATE_START only when at least one database will be
     * copied, and it always sends MSG_UPDATE_COMPLETE last; MSG_START_MAIN only starts the splash
     * flow.
     */
    private static final int MSG_UPDATE_START = 4;
    private static final int MSG_UPDATE_COMPLETE = 5;
    private static final int MSG_START_MAIN = 6;

    /**
     * Delay in milliseconds before MSG_START_MAIN, used both when permissions are already held and
     * right after they are granted.
     */
    private static final long splashDelay = 300;

    // 数据库文件的名称和校验信息文件的名称，一定要一一对应
    private static final String LITE_DB_NAME = "poem_lite.db";
    private static final String LITE_INFO_NAME = "poem_lite.info";

    private static final String DICT_DB_NAME = "poem_zidian.db";
    private static final String DICT_INFO_NAME = "poem_zidian.info";

    /**
     * Read with a default of true, so a fresh install with no stored value counts as the first
     * launch.
     */
    private static final String KEY_IS_FIRST = "isFirst";

    private static final String PREFS_NAME = "share";

    /**
     * The permission callbacks compare against this code and ignore results for any other request.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 100;


    private FrameLayout splashLayout;
    private SplashGuideView guideView;
    private SplashView splashView;
    private ViewGroup splashContainer;
    private LinearLayout lineSplashContainer;
    private TextView skipView;

    private SplashHandler handler;
    /**
     * Stays false until a MSG_SDCARD_* failure is handled; it then unlocks Back in onBackPressed
     * and onKeyDown and is passed to setUpdateComplete.
     */
    private boolean allowBack;
    /**
     * paused is set in onPause and cleared in onResume; onAdDismissed reads it to decide whether
     * to advance now or wait for the next onResume.
     */
    private boolean paused;
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ac_splash);
        splashLayout = findViewById(R.id.splash_layout);
        splashContainer = findViewById(R.id.splash_container);
        lineSplashContainer = findViewById(R.id.line_splash_container);
        skipView =  findViewById(R.id.skip_view);
        // The no-argument Handler binds to the looper of the thread that creates it, the main
        // thread here, so messages sent from DatabaseUpdateThread run on the UI thread; it must
        // exist before any message is sent.
        handler = new SplashHandler();

        // Without all three permissions nothing else starts here; the flow continues only from
        // onPermissionsGranted once WRITE_EXTERNAL_STORAGE is among the granted permissions.
        if (!hasStoragePermissions()) {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_permissions_storage),
                    REQUEST_STORAGE_PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            handler.sendEmptyMessageDelayed(MSG_START_MAIN, splashDelay);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorLogger.logEvent(this, "splash_resume");
        // onStop stops the guide animation, so it is restarted whenever the activity comes back.
        if (guideView != null && !guideView.isAnimationStarted()) {
            guideView.startAnimation();
        }
        // onPause clears resumed, so it is normally false here; it is true only when onAdDismissed
        // arrived while paused, and the deferred advance to the next screen happens now.
        if (resumed) {
            showSplashAfterResume();
        }
        resumed = true;
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        paused = true;
    }

    @Override
    public void onBackPressed() {
        if (allowBack) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (guideView != null) {
            guideView.stopAnimation();
        }
    }

    @Override
    protected void updateImmersiveMode() {
        super.setImmersiveMode(false);
    }

    @Override
    protected boolean fitsSystemWindows() {
        return false;
    }

    private void startSplashFlow() {
        String searchInput = getIntent().getStringExtra("input_search");
        boolean fromIM = getIntent().getBooleanExtra("param_im_push_conversation_list", false);

        // setFirstLaunch(false) stores false under KEY_IS_FIRST, so the guide shows only
        // on this launch. Later launches use SplashView and load ads.
        if (isFirstLaunch(this)) {
            setFirstLaunch(false);
            guideView = new SplashGuideView(this);
            if (!TextUtils.isEmpty(searchInput)) {
                guideView.setSearchText(searchInput);
            }
            splashLayout.addView(guideView);
        } else {
            splashView = new SplashView(this);
            if (!TextUtils.isEmpty(searchInput)) {
                splashView.setSearchText(searchInput);
            }
            splashView.setFromIMPushConversationlist(fromIM);
            splashLayout.addView(splashView);
            initAds();
        }
        // When there is no SD card, the failure message is queued before the completion message,
        // so allowBack is already true when setUpdateComplete reads it.
        if (!DeviceUtils.hasSdcard()) {
            handler.sendEmptyMessage(MSG_SDCARD_NOT_FOUND);
            handler.sendEmptyMessage(MSG_UPDATE_COMPLETE);
            ErrorLogger.logEvent(this, "splash_update_database2", "splash_key_result", "splash_value_without_sdcard");
        } else {
            // The database check runs off the main thread because it reads and copies asset files.
            new DatabaseUpdateThread().start();
        }
    }

    private boolean hasStoragePermissions() {
        return EasyPermissions.hasPermissions(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        if (requestCode != REQUEST_STORAGE_PERMISSION) {
            return;
        }
        // Only a grant that includes WRITE_EXTERNAL_STORAGE creates the storage folders and starts
        // the flow; grants of the other permissions alone do nothing here.
        for (String perm : perms) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)) {
                createStorageDirectories();
                handler.sendEmptyMessageDelayed(MSG_START_MAIN, splashDelay);
                return;
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (requestCode != REQUEST_STORAGE_PERMISSION) {
            return;
        }
        // The first denied storage or phone-state permission in the list shows its message and
        // closes the screen; a denied location permission alone does not finish the activity.
        for (String perm : perms) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)) {
                DeviceUtils.recordStorageDenied(this);
                Toast.makeText(SplashActivity.this,
                        R.string.rationale_permissions_storage_deny,
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }else if (Manifest.permission.READ_PHONE_STATE.equals(perm)) {
                Toast.makeText(SplashActivity.this,
                        R.string.rationale_permissions_read_phone_state_deny,
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }

    private void createStorageDirectories() {
        // Creates the root folder and its crash/ subfolder if missing; the mkdirs results are not
        // checked.
        String category = StoragePaths.rootPath;
        File dir = new File(category);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String crashDir = StoragePaths.rootPath + "crash/";
        File crashFile = new File(crashDir);
        if (!crashFile.exists()) {
            crashFile.mkdirs();
        }
    }

    /**
     * Static so that any Context can read the first-launch flag from the same preferences file and
     * key.
     */
    public static boolean isFirstLaunch(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(KEY_IS_FIRST, true);
    }

    private void setFirstLaunch(boolean isFirstLaunch) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_IS_FIRST, isFirstLaunch);
        // apply() saves in the background, so the flag can be read back at once but may not yet be
        // on disk.
        editor.apply();
    }

    private void initAds() {
        final AdConfig config = new AdConfig();
        config.deviceId = ErrorLogger.getDeviceId(this);
        // 5 * 1000 ms gives a 5000 ms ad timeout.
        config.timeout = 5 * (int) DateUtils.SECOND_IN_MILLIS;
        config.appInfo = new AdConfig.AdAppInfo();
        config.appInfo.appName = "poem";
        config.appInfo.adKey = getChannelAdKey();
        config.appInfo.channel = DeviceUtils.getChannel(this);
        config.positionInfo = new AdConfig.AdPositionInfo();
        config.positionInfo.appId = "YOUR_APP_ID";
        config.positionInfo.positionId = "YOUR_POSITION_ID";
        // The loader gets the ad container, the skip view and this activity as listener; its
        // results come back through the onAd* callbacks below.
        new SplashAdLoader(this, MainActivity.class, splashContainer, skipView, config, this);
    }

    //广告渠道ID
    private String getChannelAdKey(){
        // Matches the channel name against a fixed set; "xiaomi1" and "xiaomi" share one key, and
        // any other channel gets the default key.
        if (DeviceUtils.getChannel(this).equals("huawei")) {
            return "YOUR_HUAWEI_AD_KEY";
        } else if (DeviceUtils.getChannel(this).equals("nearme")) {
            return "YOUR_NEARME_AD_KEY";
        } else if (DeviceUtils.getChannel(this).equals("xiaomi1") || DeviceUtils.getChannel(this).equals("xiaomi")) {
            return "YOUR_XIAOMI_AD_KEY";
        } else if (DeviceUtils.getChannel(this).equals("vivo")) {
            return "YOUR_VIVO_AD_KEY";
        } else if (DeviceUtils.getChannel(this).equals("meizu")) {
            return "YOUR_MEIZU_AD_KEY";
        } else if (DeviceUtils.getChannel(this).equals("360")){
            return "YOUR_360_AD_KEY";
        }else if (DeviceUtils.getChannel(this).equals("baidu")){
            return "YOUR_BAIDU_AD_KEY";
        }else if (DeviceUtils.getChannel(this).equals("taobao")){
            return "YOUR_TAOBAO_AD_KEY";
        }
        return "YOUR_DEFAULT_AD_KEY";
    }

    /**
     * With resumed true it hides the skip label and moves splashView on. Otherwise it only sets
     * resumed, so the next onResume performs the advance.
     */
    private void showSplashAfterResume() {
        if (resumed) {
            skipView.setVisibility(View.GONE);
            if (splashView != null) {
                splashView.goToNext();
            }
        } else {
            resumed = true;
        }
    }

    /**
     * Runs on the main thread. Each failure case sets allowBack and shows its prompt on whichever
     * view exists; a null splashView means the guide path was taken and guideView is set.
     */
    private class SplashHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SDCARD_NOT_FOUND:
                    allowBack = true;
                    if (splashView == null) {
                        guideView.setFailedPrompt(R.string.splash_open_failed);
                        guideView.setFailedReason(R.string.splash_sdcard_notfound);
                    } else {
                        splashView.setFailedPrompt(R.string.splash_open_failed);
                        splashView.setFailedReason(R.string.splash_sdcard_notfound);
                    }
                    break;

                case MSG_SDCARD_FULL:
                    allowBack = true;
                    if (splashView == null) {
                        guideView.setFailedPrompt(R.string.splash_update_failed);
                        guideView.setFailedReason(R.string.splash_sdcard_full);
                    } else {
                        splashView.setFailedPrompt(R.string.splash_update_failed);
                        splashView.setFailedReason(R.string.splash_sdcard_full);
                    }
                    break;

                case MSG_SDCARD_REBOOT:
                    allowBack = true;
                    if (splashView == null) {
                        guideView.setFailedPrompt(R.string.splash_update_failed);
                        guideView.setFailedReason(R.string.splash_sdcard_reboot);
                    } else {
                        splashView.setFailedPrompt(R.string.splash_update_failed);
                        splashView.setFailedReason(R.string.splash_sdcard_reboot);
                    }
                    break;

                case MSG_UPDATE_START:
                    // Only the regular splash view shows an updating state; the guide view gets
                    // only the final result.
                    if (splashView != null) {
                        splashView.setIsUpdating(true);
                    }
                    break;

                case MSG_UPDATE_COMPLETE:
                    if (splashView == null) {
                        // allowBack tells the view whether a failure message came before
                        // completion.
                        guideView.setUpdateComplete(allowBack);
                    } else {
                        splashView.setIsUpdating(false);
                        splashView.setUpdateComplete(allowBack);
                    }
                    break;

                case MSG_START_MAIN:
                    // startSplashFlow adds views, so it must run here on the main thread.
                    startSplashFlow();
                    break;

                default:
                    DebugCheck.assertNotReachedCode(msg.what);
                    break;
            }
        }
    }

    /**
     * Steps run in order: wait 500 ms, delete the databases in debuggable builds, collect asset
     * names mapped to target paths for any database that needs copying, copy them, then always
     * report completion.
     */
    private class DatabaseUpdateThread extends Thread {
        @Override
        public void run() {
            super.run();
            DeviceUtils.sleep(500);
            deleteCorruptedDatabases();

            Map<String, String> list = new HashMap<String, String>();

            prepareLiteDatabase(list);
            prepareDictDatabase(list);

            // When both databases match their expected CRCs the map stays empty, and only
            // MSG_UPDATE_COMPLETE is sent.
            if (list.size() > 0) {
                handler.sendEmptyMessage(MSG_UPDATE_START);
                applyUpdates(list);
            }
            // Sent even after applyUpdates fails; the failure message was queued first, so the
            // handler sees allowBack as true.
            handler.sendEmptyMessage(MSG_UPDATE_COMPLETE);
        }

        private void prepareLiteDatabase(Map<String, String> list) {
            LiteDatabaseHelper db = LiteDatabaseHelper.getInstance();
            if (db.isDatabaseExists()) {
                // A CRC mismatch resets the helper and schedules a fresh copy. readExpectedCrc
                // returns 0 when the .info asset cannot be read, so any nonzero stored CRC then
                // counts as a mismatch.
                if (db.getCrc() != readExpectedCrc(LITE_INFO_NAME)) {
                    db.reset();
                    list.put(LITE_DB_NAME, db.getDbDir() + db.getDbName());

                    // Only the lite database clears old downloaded files, both when its CRC
                    // differs and when its file is missing.
                    deleteStaleDownloads();
                }
            } else {
                list.put(LITE_DB_NAME, db.getDbDir() + db.getDbName());

                deleteStaleDownloads();
            }
        }

        private void prepareDictDatabase(Map<String, String> list) {
            DictDatabaseHelper db = DictDatabaseHelper.getInstance();
            if (db.isDatabaseExists()) {
                if (db.getCrc() != readExpectedCrc(DICT_INFO_NAME)) {
                    db.reset();
                    list.put(DICT_DB_NAME, db.getDbDir() + db.getDbName());
                }
            } else {
                list.put(DICT_DB_NAME, db.getDbDir() + db.getDbName());
            }
        }

        private void deleteStaleDownloads() {
            LiteDatabaseHelper db = LiteDatabaseHelper.getInstance();
            if (db.hasDownloadedDatabase()) {
                int offset = db.getDownloadedVersionOffset();
                // Only offsets 1 to 7 remove the downloaded file; for example, 0 or 8 leaves it.
                // The helper is reset only if the file was actually deleted.
                if (offset > 0 && offset <= 7) {
                    String path = db.getDownloadedPath();
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.exists() && file.isFile()) {
                            if (file.delete()) {
                                db.reset();
                            }
                        }
                    }
                }
            }
        }

        private void deleteCorruptedDatabases() {
            // In debuggable builds both database files are removed first, so the prepare steps
            // find them missing and copy fresh ones from assets on every start.
            if (DebugCheck.isDebuggable()) {
                LiteDatabaseHelper liteDbHelper = LiteDatabaseHelper.getInstance();
                String filename = liteDbHelper.getDbDir() + liteDbHelper.getDbName();
                File file = new File(filename);
                if (file.exists()) {
                    file.delete();
                }

                DictDatabaseHelper dictDbHelper = DictDatabaseHelper.getInstance();
                String dictFilename = dictDbHelper.getDbDir() + dictDbHelper.getDbName();
                File dictFile = new File(dictFilename);
                if (dictFile.exists()) {
                    dictFile.delete();
                }
            }
        }

        /**
         * Reads the whole .info asset, trims it and parses it as a decimal long; for example
         * "3141592\n" becomes 3141592. On IOException it logs the location of this method and
         * returns 0.
         */
        private long readExpectedCrc(String infoname) {
            byte[] buffer;
            try {
                InputStream in = getAssets().open(infoname);
                int size = in.available();
                buffer = new byte[size];
                in.read(buffer);
                in.close();
            } catch (IOException e) {
                StackTraceElement[] stack = new Throwable().getStackTrace();
                String msg = stack[0].getFileName() + ":"
                        + stack[0].getLineNumber();
                ErrorLogger.logError(msg, e.toString());
                return 0;
            }
            return Long.parseLong(new String(buffer).trim());
        }

        /**
         * 更新SDCard上的数据库文件，本函数要工作正常，要求SDCard可读可写
         *
         * @return 所有数据库文件都拷贝成功时返回true
         */
        private boolean applyUpdates(Map<String, String> list) {
            // Requires at least 64 * 1024 * 1024 = 67,108,864 bytes free before copying anything.
            if (DeviceUtils.getSdcardAvailableSize() < 64 * 1024 * 1024L) {
                handler.sendEmptyMessage(MSG_SDCARD_FULL);
                ErrorLogger.logEvent(SplashActivity.this, "splash_update_database2", "splash_key_result", "splash_value_sdcard_full");
                return false;
            }

            // 只有当所有数据库文件都拷贝成功后，才认为更新成功
            for (String assetName : list.keySet()) {
                String path = list.get(assetName);
                // Each file gets one retry. A failed retry returns at once, so entries later in the
                // HashMap's unspecified order are not copied on this start.
                if (!copyAssetDatabase(assetName, path)) {
                    // 失败后重试一次，重试仍失败则提示重启
                    if (!copyAssetDatabase(assetName, path)) {
                        handler.sendEmptyMessage(MSG_SDCARD_REBOOT);
                        return false;
                    }
                }
            }
            ErrorLogger.logEvent(SplashActivity.this, "splash_update_database2", "splash_key_result", "splash_value_succ");
            return true;
        }

        /**
         * Returns false when the old file cannot be removed, when copying throws, or when the CRC
         * of the written file does not match its .info asset. Returning false even after the
         * rename-and-delete succeeds lets the retry start with the file already gone.
         */
        private boolean copyAssetDatabase(String assetName, String path) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                if (!deleteFileSafely(file)) {
                    ErrorLogger.logEvent(SplashActivity.this, "splash_update_database2", "splash_key_result", "splash_value_update_delete_error");
                }
                return false;
            }

            BufferedInputStream bis;
            BufferedOutputStream bos;
            // Copies in 64 KiB chunks from a 256 KiB buffered asset stream into a 64 KiB buffered
            // file stream.
            byte buffer[] = new byte[64 * 1024];
            try {
                bis = new BufferedInputStream(getAssets().open(assetName), 256 * 1024);
                bos = new BufferedOutputStream(new FileOutputStream(file), 64 * 1024);
                int count;
                while ((count = bis.read(buffer)) > 0) {
                    bos.write(buffer, 0, count);
                }
                bis.close();
                bos.close();
            } catch (IOException e) {
                ErrorLogger.logEvent(SplashActivity.this, "splash_update_database2", "splash_key_result", "splash_value_update_exception");
                StackTraceElement[] stack = new Throwable().getStackTrace();
                String msg = stack[0].getFileName() + ":" + stack[0].getLineNumber();
                ErrorLogger.logError(msg, e.toString());
                // A partly written file is removed so it cannot be mistaken for a valid database.
                file.delete();
                return false;
            }
            // The .info name comes from the target file by swapping its last extension:
            // "poem_lite.db" gives "poem_lite" + ".info". The helper's database name must
            // therefore share its base name with the asset's .info file.
            if (FileUtils.crc32(path) != readExpectedCrc(file.getName().replaceAll("[.][^.]+$", "") + ".info")) {
                ErrorLogger.logEvent(SplashActivity.this, "splash_update_database2", "splash_key_result", "splash_value_update_crc_error");
                file.delete();
                return false;
            }
            return true;
        }

        public boolean deleteFileSafely(File file) {
            // Renames the file to its parent folder plus the current time in milliseconds and then
            // deletes it; returns false if the rename fails.
            String deletePath = file.getParent() + File.separator + System.currentTimeMillis();
            File deleteFile = new File(deletePath);
            if (file.renameTo(deleteFile)) {
                return deleteFile.delete();
            }
            return false;
        }
    }

    @Override
    public void onAdPresent() {
        // Hides whichever splash view exists and shows the ad containers, with the skip label
        // starting at 5.
        if (guideView != null) {
            guideView.setVisibility(View.INVISIBLE);
        }
        if (splashView != null) {
            splashView.setVisibility(View.INVISIBLE);
        }
        splashContainer.setVisibility(View.VISIBLE);
        lineSplashContainer.setVisibility(View.VISIBLE);
        skipView.setText(String.format(getResources().getString(R.string.splash_click_to_skip_format), 5));
        skipView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdFailed(int code) {
        // The guide path never loads ads, so only splashView needs to be moved on when the ad
        // fails.
        if (splashView != null) {
            splashView.goToNext();
        }
    }

    @Override
    public void onAdDismissed() {
        // While paused, it only records resumed so the next onResume advances; otherwise it
        // advances now through showSplashAfterResume.
        if (paused) {
            resumed = true;
        } else {
            showSplashAfterResume();
        }
    }

    @Override
    public void onAdClicked() {

    }

    @Override
    public void onAdTick(long time) {
        // time is in milliseconds and rounded to whole seconds: 4600 gives 4.6, shown as 5, and
        // 4400 gives 4.
        skipView.setText(String.format(getResources().getString(R.string.splash_click_to_skip_format), Math.round(time / 1000f)));
    }

    @Override
    public void onOpenUrl(String url) {
        DeviceUtils.openUrl(this, url);
    }

    @Override
    public void onAdError(int code, String msg) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home key-downs are consumed here; Back goes on to onBackPressed once a failure
        // has set allowBack.
        if ((keyCode == KeyEvent.KEYCODE_BACK && !allowBack) || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
