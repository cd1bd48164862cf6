/*
 * Shows the list of built-in and downloadable fonts, lets the user preview one in simplified or
 * traditional Chinese, and saves the choice as the app font. onCreate builds the rows in
 * initViews, registers a local download receiver, then scans the font directory; the scan must run
 * after the rows exist because it updates rows by file name and inserts traditional copies next to
 * them. Rows live in fontItems, while downloadedFontKeys holds file names known to be on disk, so
 * getFontState reports a file as downloaded for every row sharing it. Broadcasts from the download
 * code then change rows through changeFontState and updateDownloadProgress, and currentFontName
 * drives the check mark.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.poem.R;
import com.kk.poem.download.FontDownloadChecker;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.provider.FontProvider;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.AppExitHelper;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.view.ConfirmDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Screen logic and list state live in this one class; the adapter, the click listeners and the
 * receiver all read and change fontItems, downloadedFontKeys, currentFontName and selectedFontItem
 * directly.
 */
public class FontSettingActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = FontSettingActivity.class.getSimpleName();

    /**
     * Value 3 sits between STATE_DOWNLOADING (2) and STATE_DOWNLOADED (4) below, so all six state
     * codes stay distinct; getView draws this one with the continue icon.
     */
    private static final int STATE_PAUSED = 3;

    /**
     * Application context taken in onCreate, used for the converter, settings writes and font
     * updates that do not need this activity.
     */
    private Context appContext;

    /**
     * One list row. fileName is the key into downloadedFontKeys and the name under the font
     * directory; fontKey is compared with currentFontName to place the check mark; resourceKey
     * names the font in download and delete broadcasts and is empty for rows that cannot be
     * downloaded.
     */
    class FontItem{
        int variantTag = -1;
        String name;
        String displayName;
        String fileName; //key
        Typeface typeface;
        int state;
        /**
         * For a traditional copy this is FANTI_PREFIX plus the file name, so the simplified and
         * traditional rows of one file share fileName but differ here.
         */
        String fontKey;
        String resourceKey;//资源key

        FontItem(String name, String displayName, String fileName, String fontKey, String resKey, int state, Typeface typeface){
            this.name = name;
            this.displayName = displayName;
            this.fileName = fileName;
            this.fontKey = fontKey;
            this.resourceKey = resKey;
            this.state = state;
            this.typeface = typeface;
        }
    }
    /**
     * Caches one row's child views in the row's tag, so getView and updateDownloadProgress skip
     * repeated findViewById lookups.
     */
    class ViewHolder{
        TextView nameText;
        TextView statusText;
        FrameLayout buttonLayout;
        ImageView selectImage;
        ImageView downloadImage;
        ImageView continueImage;
        ProgressBar progressBar;
        TextView stepText;
        TextView tagText;
    }
    /**
     * Adapter over fontItems; positions map one to one onto list indexes, so any insertion into
     * fontItems must be followed by notifyDataSetChanged.
     */
    private class FontListAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getFontItem(position);
        }
        @Override
        public int getCount() {
            return fontItems.size();
        }

        public FontItem getFontItem(int position){
            return fontItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * Rebinds every part of a recycled row from the FontItem, since a reused view still shows
         * the last row it held; state comes from getFontState, not only from the item's own field.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated once and its holder stored in the tag; later calls reuse
            // both.
            if (convertView == null) {
                convertView = LayoutInflater.from(FontSettingActivity.this).inflate(
                        R.layout.font_set_item, null);
                holder = new ViewHolder();

                holder.nameText = (TextView) convertView.findViewById(R.id.font_set_name_txt);
                holder.tagText = (TextView) convertView.findViewById(R.id.font_jianfan_tag_text);
                holder.statusText = (TextView) convertView.findViewById(R.id.font_set_downloaded_text);
                holder.selectImage = (ImageView) convertView.findViewById(R.id.font_set_select_img);
                holder.downloadImage = (ImageView) convertView.findViewById(R.id.font_set_download_font);
                holder.continueImage = (ImageView) convertView.findViewById(R.id.font_set_continue_download);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.font_set_progress_download);
                holder.stepText = (TextView) convertView.findViewById(R.id.font_set_download_step);
                holder.buttonLayout = (FrameLayout) convertView.findViewById(R.id.font_button_layout);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            FontItem fontItem = getFontItem(position);
            //设置字体样式
            if(fontItem.typeface != null){
                holder.nameText.setTypeface(fontItem.typeface);
                holder.tagText.setTypeface(fontItem.typeface);
            }else{
                holder.nameText.setTypeface(Typeface.DEFAULT);
                holder.tagText.setTypeface(Typeface.DEFAULT);
            }
            //字体名称
            holder.nameText.setText(fontItem.name);
            //下载状态
            int state = getFontState(fontItem.fileName, position);
            if(state == STATE_DOWNLOADED){
                // The shorter displayName replaces the list name only once the file is present,
                // e.g. "锐字云字库楷体(简/繁)" becomes "锐字云字库楷体"; rows with an empty displayName keep their
                // name.
                if(!TextUtils.isEmpty(fontItem.displayName)) {
                    holder.nameText.setText(fontItem.displayName);
                }
                holder.statusText.setText("已下载");
                holder.downloadImage.setVisibility(View.GONE);
                holder.continueImage.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.stepText.setVisibility(View.GONE);
            } else if(state == STATE_DOWNLOADING){
                holder.statusText.setText("下载中");
                holder.downloadImage.setVisibility(View.GONE);
                holder.continueImage.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.stepText.setVisibility(View.VISIBLE);
            } else if(state == STATE_PAUSED){
                holder.statusText.setText("暂停下载");
                holder.downloadImage.setVisibility(View.GONE);
                holder.continueImage.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.stepText.setVisibility(View.GONE);
            } else{
                holder.statusText.setText("未下载");
                holder.downloadImage.setVisibility(View.VISIBLE);
                holder.continueImage.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
            }
            // 简繁体字
            if(fontItem.variantTag == -1){
                holder.tagText.setVisibility(View.GONE);
            }else if(fontItem.variantTag == SIMPLIFIED_TAG){
                holder.tagText.setText("(简体)");
                holder.tagText.setVisibility(View.VISIBLE);
            }else if(fontItem.variantTag == TRADITIONAL_TAG){
                holder.tagText.setText("(繁体)");
                holder.tagText.setVisibility(View.VISIBLE);
            }

            //选中图标
            if (currentFontName.equals(fontItem.fontKey)) {
                holder.selectImage.setVisibility(View.VISIBLE);
            }else{
                holder.selectImage.setVisibility(View.GONE);
            }

            //点击事件
            holder.buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFontDownload(position);
                }
            });
            return convertView;
        }
    }

    private TextView titleText;
    private TextView previewNameText;
    private TextView previewContentText;
    private Button saveButton;
    private FontListAdapter fontAdapter;
    private ListView fontListView;
    private ArrayList<FontItem> fontItems = new ArrayList<FontItem>();       //所有的字体项目
    private ArrayList<String> downloadedFontKeys = new ArrayList<String>();  //已下载的字体文件名称，不带繁体标记的

    /**
     * Asset paths of the bundled typefaces used to preview each font's name in the list before its
     * full file is downloaded.
     */
    public final static String FONT_KSJ_PATH = "fonts/font_cut_ksj.ttf";
    public final static String FONT_SENTY_ZHAO_PATH = "fonts/font_cut_SentyZHAO.ttf";
    public final static String FONT_RUIFS_PATH = "fonts/font_cut_ruifs.ttf";
    public final static String FONT_RUIKT_PATH = "fonts/font_cut_ruikt.ttf";
    public final static String FONT_RUINB_PATH = "fonts/font_cut_ruinb.ttf";
    public final static String FONT_RUIYT_PATH = "fonts/font_cut_ruiyt.ttf";

    /**
     * Prefix that turns a file name into the fontKey of its traditional row, e.g. "font_ruikt.ttf"
     * becomes "FANTI_font_ruikt.ttf".
     */
    private static final String FANTI_PREFIX = "FANTI_";

    /**
     * Codes for FontItem.state; STATE_DELETED is only passed to changeFontState and is never
     * stored on a row.
     */
    private static final int STATE_NOT_DOWNLOADED = 0;
    private static final int STATE_LOCAL          = 1;
    private static final int STATE_DOWNLOADING    = 2;
    private static final int STATE_DOWNLOADED     = 4;
    private static final int STATE_DELETED        = 5;

    /**
     * Values for FontItem.variantTag; -1 is used for rows with no variant pair.
     */
    private static int SIMPLIFIED_TAG = 1;      // 简体标记
    private static int TRADITIONAL_TAG = 2;     // 繁体标记

    /**
     * Compared with FontItem.fontKey, not fileName; "system" and "fonts/font_hwzs.ttf" are used
     * for the built-in choices.
     */
    private String currentFontName;             // 当前选中字体的fontKey

    private FontDownloadReceiver downloadReceiver;
    private ChineseConverter textConverter;     //简繁体转换
    /**
     * Stays null until a downloaded row is tapped, and saveFontSelection does nothing while it is
     * null.
     */
    private FontItem selectedFontItem;          //记录当前选择的字体


    /**
     * The order of the last three calls matters: rows must exist before the receiver can match
     * broadcasts to them and before the scan updates them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.font_setting);
        // Keeps the screen on while the user waits for downloads to finish.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        appContext = getApplicationContext();
        textConverter =  ChineseConverter.getInstance(appContext);
        // If the dictionary fails to load, the error is logged and the screen still opens.
        try{
            textConverter.loadDictionary();
        }catch(IOException e){
            // Element 0 of a fresh stack trace is this method, so the log entry records this file
            // and line.
            StackTraceElement errorInfo = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(errorInfo.getFileName() + ":"
                    + errorInfo.getLineNumber(), e.toString());
        }

        initViews();
        registerDownloadReceiver();
        scanDownloadedFonts();
    }

    // 初始化基本内容，不管下载不下载
    private void initViews(){
        // Builds views and the fixed list of rows whatever is on disk; state from disk is applied
        // afterwards by scanDownloadedFonts.
        titleText = (TextView)findViewById(R.id.font_select_title);
        titleText.setText(R.string.setting_font_select_text);
        saveButton = (Button)findViewById(R.id.font_select_save_btn);
        saveButton.setOnClickListener(this);

        previewNameText = (TextView)findViewById(R.id.font_select_preview_mingcheng_id);
        previewContentText = (TextView)findViewById(R.id.font_select_preview_content_id);

        // 返回事件
        findViewById(R.id.image_back).setOnClickListener(this);

        // With null, the preview takes the saved app font through FontUtils.applyFont.
        applyPreviewTypeface(null);

        fontListView = (ListView)findViewById(R.id.font_content_lsw);
        fontAdapter = new FontListAdapter();
        fontListView.setAdapter(fontAdapter);
        fontListView.setOnItemClickListener(itemClickListener);
        fontListView.setOnItemLongClickListener(itemLongClickListener);

        //华文中宋
        String fontPath = getFontDirectory() + "font_hwzs.ttf";
        // Checks whether the downloaded copy of 华文中宋 exists in the font directory, as opposed to
        // the bundled asset.
        boolean isExist = new File(fontPath).exists();
        Typeface typefaceHWZS = AppExitHelper.loadAssetTypeface(getApplicationContext().getAssets(), "fonts/font_hwzs.ttf");
        //全新硬笔楷书
        Typeface typefaceKSJ = AppExitHelper.loadAssetTypeface(getApplicationContext().getAssets(), FONT_KSJ_PATH);
        //新蒂赵孟頫
        Typeface typefaceSentyZhao = AppExitHelper.loadAssetTypeface(getApplicationContext().getAssets(), FONT_SENTY_ZHAO_PATH);
        //锐字云字库仿宋体
        Typeface typefaceRuiFS = AppExitHelper.loadAssetTypeface(getApplicationContext().getAssets(), FONT_RUIFS_PATH);
        //锐字云字库楷体
        Typeface typefaceRuiKT = AppExitHelper.loadAssetTypeface(getApplicationContext().getAssets(), FONT_RUIKT_PATH);
        //锐字云字库隶变体
        Typeface typefaceRuiNB = AppExitHelper.loadAssetTypeface(getApplicationContext().getAssets(), FONT_RUINB_PATH);
        //锐字云字库姚体
        Typeface typefaceRuiYT = AppExitHelper.loadAssetTypeface(getApplicationContext().getAssets(), FONT_RUIYT_PATH);

        // Row 0, the system font, and rows 1 and 2 for 华文中宋 are always present and are placed
        // first; updateFontStates skips indexes 0 and 1 on that basis.
        fontItems.add(new FontItem("系统默认字体", "", "system", "system", "", STATE_DOWNLOADED, null));
        // Simplified 华文中宋 starts on the bundled asset path, which scanDownloadedFonts puts into
        // downloadedFontKeys, so it always counts as downloaded.
        FontItem temp = new FontItem("华文中宋", "", "fonts/font_hwzs.ttf", "fonts/font_hwzs.ttf", "", STATE_DOWNLOADED, typefaceHWZS);
        temp.variantTag = SIMPLIFIED_TAG;
        // 已经下载的，判断之前是否有内置和下载两个的情况。
        if(isExist) {
            // When the downloaded file exists, this row switches to it, so both rows share
            // fileName "font_hwzs.ttf" and one file backs both.
            temp.fontKey = "font_hwzs.ttf";
            temp.fileName = "font_hwzs.ttf";
        }
        fontItems.add(temp);
        // Traditional 华文中宋 uses the downloaded file name and carries resourceKey "font_hwzs", the
        // only 华文中宋 row that can be downloaded.
        temp = new FontItem("华文中宋", "", "font_hwzs.ttf", FANTI_PREFIX + "font_hwzs.ttf", "font_hwzs", STATE_DOWNLOADED, typefaceHWZS);
        temp.variantTag = TRADITIONAL_TAG;
        // Without the downloaded file, the traditional row is offered as a download.
        if (!isExist) {
            temp.state = STATE_NOT_DOWNLOADED;
        }
        fontItems.add(temp);
        // 全新硬笔楷书 has no traditional row; updateFontStateByName and changeFontState skip it when
        // inserting copies.
        fontItems.add(new FontItem("全新硬笔楷书", "", "font_ksj.ttf", "font_ksj.ttf", "font_ksj", STATE_NOT_DOWNLOADED, typefaceKSJ));
        // These fonts get a traditional copy inserted right after them once their file is found or
        // finishes downloading.
        fontItems.add(new FontItem("新蒂赵孟頫字体(简/繁)", "新蒂赵孟頫字体", "font_SentyZHAO.ttf", "font_SentyZHAO.ttf", "font_SentyZHAO", STATE_NOT_DOWNLOADED, typefaceSentyZhao));
        fontItems.add(new FontItem("锐字云字库仿宋体(简/繁)", "锐字云字库仿宋体", "font_ruifs.ttf", "font_ruifs.ttf", "font_ruifs", STATE_NOT_DOWNLOADED, typefaceRuiFS));
        fontItems.add(new FontItem("锐字云字库楷体(简/繁)", "锐字云字库楷体", "font_ruikt.ttf", "font_ruikt.ttf", "font_ruikt", STATE_NOT_DOWNLOADED, typefaceRuiKT));
        fontItems.add(new FontItem("锐字云字库隶变体(简/繁)", "锐字云字库隶变体", "font_ruinb.ttf", "font_ruinb.ttf", "font_ruinb", STATE_NOT_DOWNLOADED, typefaceRuiNB));
        fontItems.add(new FontItem("锐字云字库姚体(简/繁)", "锐字云字库姚体", "font_ruiyt.ttf", "font_ruiyt.ttf", "font_ruiyt", STATE_NOT_DOWNLOADED, typefaceRuiYT));
        // Sets the current selection from the saved font path and the saved traditional flag.
        fontAdapter.notifyDataSetChanged();

        //初始化当前字体
        String currentFontPath = NetworkUtils2.getFontPath(getApplicationContext());
        boolean isTraditional = NetworkUtils2.isTraditionalChinese(getApplicationContext());
        // The built-in choices are stored as their key itself rather than as a file path.
        if(currentFontPath.equals("system")
                || currentFontPath.equals("fonts/font_hwzs.ttf")){
            currentFontName = currentFontPath;
            if(isTraditional){
                // Only 华文中宋 has a traditional row among the built-ins; with "system" the name
                // stays unprefixed and only the preview text is converted.
                if(currentFontPath.equals("fonts/font_hwzs.ttf")){
                    currentFontName = FANTI_PREFIX + currentFontName;
                }
                applyChineseVariant(true);
            }
        }else{
            // A downloaded font is stored as a full path; its file name plus the prefix when
            // traditional gives the fontKey, e.g. ".../font/font_ruikt.ttf" becomes
            // "FANTI_font_ruikt.ttf".
            File fontFile = new File(currentFontPath);
            if(fontFile.exists()){
                currentFontName = new File(currentFontPath).getName();
                if(isTraditional){
                    currentFontName = FANTI_PREFIX + currentFontName;
                    applyChineseVariant(true);
                }
            } else {
                // A saved file that is gone falls back to the bundled 华文中宋 for the check mark; the
                // stored path itself is left as it is.
                currentFontName = "fonts/font_hwzs.ttf";
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this activity to ActivityTracker each time it comes to the front.
        ActivityTracker.track(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.font_select_save_btn:
                saveFontSelection();
                break;
            default:
                break;
        }
    }

    /**
     * Saves the tapped row: writes the traditional flag, then the font path, then sends
     * notifications and closes. When the old or new font is 全新硬笔楷书, it sends a text size reset and
     * a main screen recreate broadcast around finish and returns early, so notifyFontChanged is
     * skipped in that case.
     */
    private void saveFontSelection() {
        if (selectedFontItem != null) {
            boolean isTraditional = (selectedFontItem.variantTag == TRADITIONAL_TAG);
            String selectedFontName  = selectedFontItem.fileName;
            //保存简繁体设置
            if (isTraditional) {
                NetworkUtils2.setTraditional(appContext, true);
            }else {
                NetworkUtils2.setTraditional(appContext, false);
            }
            String oldFontPath = NetworkUtils2.getFontPath(getApplicationContext());
            // Built-in choices are stored as the key itself; 全新硬笔楷书 can only have been the old
            // font here, so only the old path is checked.
            if(selectedFontName.equals("system") || selectedFontName.equals("fonts/font_hwzs.ttf")) {
                //修改默认字体
                FontUtils.updateFont(appContext, selectedFontName);
                NetworkUtils2.setFontPath(appContext, selectedFontName);
                if(oldFontPath.contains("font_ksj.ttf")) {
                    //涉及到字号变化
                    SettingsNotifier.getInstance().notifyConfigurationChanged();
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.kk.poem.action.broadcast_text_size_reset_by_configuration"));
                    finish();
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.kk.poem.action.broadcast_main_activity_recreate"));
                    return;
                }
            }else if(selectedFontItem.state == STATE_DOWNLOADED){
                //替换默认字体
                String path = getFontDirectory() + selectedFontName;
                FontUtils.updateFont(appContext, path);
                NetworkUtils2.setFontPath(appContext, path);
                if(selectedFontName.contains("font_ksj.ttf")) {
                    //涉及到字号变化
                    SettingsNotifier.getInstance().notifyConfigurationChanged();    //通知配置项更新
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.kk.poem.action.broadcast_text_size_reset_by_configuration"));
                    finish();
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.kk.poem.action.broadcast_main_activity_recreate"));
                    return;
                }else if(oldFontPath.contains("font_ksj.ttf")) {
                    //涉及到字号变化
                    SettingsNotifier.getInstance().notifyConfigurationChanged();
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.kk.poem.action.broadcast_text_size_reset_by_configuration"));
                    finish();
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.kk.poem.action.broadcast_main_activity_recreate"));
                    return;
                }
            }

            // 通知简繁体变化
            if(isTraditional) {
                SettingsNotifier.getInstance().notifyFontChanged(appContext, 1);
            } else{
                SettingsNotifier.getInstance().notifyFontChanged(appContext, 2);
            }
            finish();
        }
    }

    /**
     * Marks files already on disk: the built-in keys always count as present, and each file in the
     * font directory is added and its first matching row marked downloaded, which may insert a
     * traditional copy. The contains checks keep repeat calls from adding duplicate keys.
     */
    private void scanDownloadedFonts(){
        //默认字体+华文中宋
        if (!downloadedFontKeys.contains("system")) {
            downloadedFontKeys.add("system");
        }
        if (!downloadedFontKeys.contains("fonts/font_hwzs.ttf")) {
            downloadedFontKeys.add("fonts/font_hwzs.ttf");
        }

        // 扫描字体目录
        String fontDir = getFontDirectory();
        File typefaceDir = new File(fontDir);

        if (typefaceDir.isDirectory()) {
            File[] fontFiles = typefaceDir.listFiles();
            if (fontFiles != null) {
                for (int i=0; i<fontFiles.length;++i) {
                    File fontFile = fontFiles[i];
                    // Any file in the directory is recorded, even one with no matching row;
                    // updateFontStateByName then finds no row and changes nothing.
                    if (!downloadedFontKeys.contains(fontFile.getName())) {
                        downloadedFontKeys.add(fontFile.getName());
                        updateFontStateByName(fontFile.getName(), STATE_DOWNLOADED);
                    }
                }
            }
        }

        // Runs after the scan so rows still being fetched show the progress bar instead of the
        // download icon.
        updateFontStates(); //更新下载中的字体状态
        // 更新状态
        if (fontAdapter != null) {
            fontAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tapping a row only previews it, and only when its file is present; rows not on disk ignore
     * the tap and are downloaded through the button area instead.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            FontItem fontItem = fontItems.get(position);
            boolean  isTraditional = (fontItem.variantTag == TRADITIONAL_TAG);
            String fileName = fontItem.fileName;

            int state = getFontState(fileName, position);
            if(state == STATE_DOWNLOADED){
                Typeface typeface = null;
                // Built-in fonts need no file: the system typeface or the bundled asset is loaded
                // directly.
                if(fileName.equals("system")
                        || fileName.equals("fonts/font_hwzs.ttf")){
                    selectedFontItem = fontItem;
                    currentFontName = fileName;
                    // For the traditional 华文中宋 row fileName is the asset path only when the
                    // downloaded file is absent, and its fontKey carries the prefix.
                    if(isTraditional && fileName.equals("fonts/font_hwzs.ttf")){
                        currentFontName = fontItem.fontKey; // currentFontName返回的是fontKey
                    }

                    if(fileName.equals("system")){
                        typeface = AppExitHelper.getSystemTypeface();
                    }else if(fileName.equals("fonts/font_hwzs.ttf")){
                        typeface = AppExitHelper.loadAssetTypeface(getAssets(), fileName);
                    }
                }else{
                    state = getFontState(fileName, position);
                    if(state == STATE_DOWNLOADED){
                        selectedFontItem = fontItem;
                        // Selection is recorded before loading, so if loading throws the row still
                        // counts as chosen and the preview falls back through
                        // applyPreviewTypeface(null).
                        currentFontName = isTraditional?fontItem.fontKey:fileName;
                        try {
                            typeface = AppExitHelper.loadTypeface(getFontDirectory() + fileName);
                        } catch (Exception e) {
                            StackTraceElement errorInfo = new Throwable().getStackTrace()[0];
                            ErrorLogger.logError(errorInfo.getFileName() + ":"
                                    + errorInfo.getLineNumber(), e.toString());
                        }
                    }
                }

                // Redraws the check mark and switches the preview text between simplified and
                // traditional to match the tapped row.
                applyChineseVariant(isTraditional);
                fontAdapter.notifyDataSetChanged();
                applyPreviewTypeface(typeface);
            }
        }
    };

    /**
     * Long press offers to delete a downloaded font. It always returns true so the press is
     * consumed and no item click follows.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       final int position, long id) {

            final FontItem item = fontItems.get(position);
            // Both 华文中宋 rows share this name, so neither can be deleted here, nor can the system
            // font.
            if (item.name.equals("系统默认字体") || item.name.equals("华文中宋")) {    //不能进行删除操作
                return true;
            }

            // A traditional copy shares fileName and resourceKey with its original, so long
            // pressing either row deletes the same file.
            if (downloadedFontKeys.contains(item.fileName)) {
                String fontKey = item.resourceKey;

                int promptResId = -1;

                if (fontKey.equals("font_SentyZHAO")) {
                    promptResId = R.string.delete_font_sentyzhao_prompt;
                }else if (fontKey.equals("font_ruifs")) {
                    promptResId = R.string.delete_font_ruifs_prompt;
                }else if (fontKey.equals("font_ruikt")) {
                    promptResId = R.string.delete_font_ruikt_prompt;
                }else if (fontKey.equals("font_ruinb")) {
                    promptResId = R.string.delete_font_ruinb_prompt;
                }else if (fontKey.equals("font_ruiyt")) {
                    promptResId = R.string.delete_font_ruiyt_prompt;
                }else if (fontKey.equals("font_ksj")) {
                    promptResId = R.string.delete_font_ybks_prompt;
                }else {
                    // Any resourceKey without a prompt reaches here, and promptResId stays -1 so
                    // no dialog opens.
                    DebugCheck.assertNotReachedMessage(fontKey);
                }

                if (promptResId != -1) {
                    showDeleteConfirm(promptResId, fontKey);
                }
            }
            return true;
        }
    };

    //插入繁体字字体
    private void insertTraditionalCopy(FontItem item, int i){
        // Marks the original simplified and puts a traditional copy right after it;
        // removeFontByKey relies on the copy being at the next index with the same fileName.
        item.variantTag = SIMPLIFIED_TAG;
        FontItem traditionalItem = new FontItem(item.name, item.displayName, item.fileName, FANTI_PREFIX + item.fileName, item.resourceKey, STATE_DOWNLOADED, item.typeface);
        traditionalItem.variantTag = TRADITIONAL_TAG;
        fontItems.add(i + 1, traditionalItem);
    }

    /**
     * Removes by object equality; FontItem does not override equals, so only this exact row is
     * removed.
     */
    private void removeFontItem(FontItem item) {
        if (fontItems.contains(item)) {
            fontItems.remove(item);
        }
    }

    /**
     * Starts at index 2 to skip the system and simplified 华文中宋 rows, which have empty resource
     * keys; rows still downloading are marked STATE_DOWNLOADING.
     */
    private void updateFontStates(){
        int size = fontItems.size();
        FontItem fontItem;
        //忽略默认字体和华文中宋
        for(int i = 2;i< size; ++i){
            fontItem = fontItems.get(i);
            if(FontDownloadChecker.isDownloading(fontItem.resourceKey)) {
                fontItem.state = STATE_DOWNLOADING;
            }
        }
    }

    /**
     * Sets only the first row with this resourceKey, which is the original since any traditional
     * copy is inserted after it.
     */
    private void setFontStateByKey(String fontKey, int state) {
        int size = fontItems.size();
        for (int i=0;i<size;++i) {
            FontItem item = fontItems.get(i);
            if (fontKey.equals(item.resourceKey)) {
                item.state = state;
                break;
            }
        }
    }

    /**
     * Font files live in a "font/" folder under the app's root storage path; callers append file
     * names directly.
     */
    private String getFontDirectory() {
        return StoragePaths.rootPath + "font/";
    }

    /**
     * Sets the title, preview and save button to the given typeface, or with null restores the
     * saved app font through FontUtils.
     */
    private void applyPreviewTypeface(Typeface typeface){
        if(typeface != null) {
            titleText.setTypeface(typeface);
            previewNameText.setTypeface(typeface);
            previewContentText.setTypeface(typeface);
            saveButton.setTypeface(typeface);
        } else{
            FontUtils.applyFont(appContext, titleText, previewNameText, previewContentText, saveButton);
        }
    }

    /**
     * Updates the first row whose fileName matches and returns, so the traditional copy inserted
     * just after it is never reached in the same call. Example: finding "font_ruifs.ttf" marks row
     * 5 simplified and inserts its copy at 6, moving 锐字云字库楷体 to 7.
     */
    private void updateFontStateByName(String fileName, int state){
        int size = fontItems.size();
        for(int i = 0; i< size; ++i){
            FontItem fontItem = fontItems.get(i);
            if (!fontItem.fileName.equals(fileName)) {
                continue;
            }
            fontItem.state = state;
            if (state == STATE_DOWNLOADED) {
                //插入繁体字字体
                if(!fileName.contains("font_ksj.ttf") && !fileName.contains("font_hwzs.ttf")){
                    insertTraditionalCopy(fontItems.get(i), i);
                }
            }
            return;
        }
    }

    /**
     * Applies a download or delete result to the row with this resourceKey, then redraws the list;
     * keys with no row are ignored.
     */
    private void changeFontState(String resourceKey, int state) {
        int targetIndex = -1;
        int numFonts = fontItems.size();

        for(int i = 0; i < numFonts; ++i){
            String thisResKey = fontItems.get(i).resourceKey;
            if(resourceKey.equals(thisResKey)){
                targetIndex = i;
                break;
            }
        }

        if (targetIndex < 0 || targetIndex >= numFonts) {
            return;
        }

        switch(state){
            // removeFontByKey removes only the copy after targetIndex, so targetIndex still points
            // at the original row; its key and file go away and its state becomes STATE_LOCAL,
            // which getView draws as not downloaded.
            case STATE_DELETED:
                removeFontByKey(resourceKey);
                downloadedFontKeys.remove(fontItems.get(targetIndex).fileName);
                AppExitHelper.deleteFile(getFontDirectory() + fontItems.get(targetIndex).fileName);
                setFontStateByKey(resourceKey, STATE_LOCAL);
                break;
            case STATE_DOWNLOADING:
            case STATE_PAUSED :
                setFontStateByKey(resourceKey, state);
                break;
            // Adding the file name makes both rows of this file report downloaded through
            // getFontState.
            case STATE_DOWNLOADED:
                fontItems.get(targetIndex).state = STATE_DOWNLOADED;
                downloadedFontKeys.add(fontItems.get(targetIndex).fileName);
                // 全新硬笔楷书没有繁体项，华文中宋更新已有项
                if(!resourceKey.equals("font_ksj")){
                    // For 华文中宋 the matched row is the traditional one at index 2; the simplified
                    // row is switched to the downloaded file instead of a copy being added.
                    if(resourceKey.equals("font_hwzs")){
                        updateHwzsEntry();
                    }else{
                        insertTraditionalCopy(fontItems.get(targetIndex), targetIndex);
                    }
                }
                break;
        }
        fontAdapter.notifyDataSetChanged();
    }

    /**
     * Writes the percentage straight into the visible row instead of rebinding the whole list.
     * ListView children cover only visible rows, so the child index is the list index minus the
     * first visible position, e.g. row 5 with row 3 at the top is child 2; rows off screen are
     * skipped.
     */
    private void updateDownloadProgress(String resourceKey, int step) {
        int targetIndex = -1;
        int numFonts = fontItems.size();

        for(int i=0; i<numFonts; ++i){
            String thisResKey = fontItems.get(i).resourceKey;
            if(resourceKey.equals(thisResKey)){
                targetIndex = i;
                break;
            }
        }

        if (targetIndex < 0 || targetIndex >= numFonts) {
            return;
        }

        int currentFirst = fontListView.getFirstVisiblePosition();
        int currentLast = fontListView.getLastVisiblePosition();

        if (targetIndex < currentFirst || targetIndex > currentLast) {
            return;
        }

        View listItem = fontListView.getChildAt(targetIndex - currentFirst);
        ViewHolder holder = (ViewHolder) listItem.getTag();
        holder.stepText.setText(step + "%");
    }

    /**
     * Toggles the row's download: a running download is paused, any other state not on disk starts
     * one after the network check. Rows with an empty resourceKey, the system and built-in rows,
     * do nothing.
     */
    private void startFontDownload(int position) {

        int state = getFontState(fontItems.get(position).fileName, position);
        String resourceKey = fontItems.get(position).resourceKey;

        if (TextUtils.isEmpty(resourceKey) || state == STATE_DOWNLOADED) {
            return;
        }

        if (state == STATE_DOWNLOADING) {
            FontDownloadChecker.pauseDownload(resourceKey);
        }else {
            downloadFontWithNetworkCheck(resourceKey, this);
        }
    }

    /**
     * The file name list wins over the row's own state, so a file seen on disk counts as
     * downloaded whatever the row still holds.
     */
    private int getFontState(String fileName, int position) {
        if (downloadedFontKeys.contains(fileName)) {
            return STATE_DOWNLOADED;
        }

        return fontItems.get(position).state;
    }

    /**
     * Reloads the three screen strings from resources each time, so switching back to simplified
     * restores the original text rather than converting twice.
     */
    private void applyChineseVariant(boolean isTraditional){
        String titleStr = getString(R.string.setting_font_select_text);
        String previewNameStr = getString(R.string.font_select_preview_mingcheng);
        String previewContentStr = getString(R.string.font_select_preview_content);
        if(isTraditional){
            titleStr = textConverter.toTraditional(titleStr);
            previewNameStr = textConverter.toTraditional(previewNameStr);
            previewContentStr = textConverter.toTraditional(previewContentStr);
        }
        titleText.setText(titleStr);
        previewNameText.setText(previewNameStr);
        previewContentText.setText(previewContentStr);
    }

    /**
     * Static so other screens can start a font download. On mobile data the user must confirm
     * first; on any other available network the download starts at once; with no network only a
     * toast is shown. Both start paths check first that the key is not already downloading and
     * that DeviceUtils.canDownload allows it.
     */
    public static void downloadFontWithNetworkCheck(final String fontKey, final Activity activity) {
        if (NetworkUtils.isMobileNetwork(activity)) {
            String message = activity.getString(R.string.mobiledata_download_audio);
            final ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.setMessage(message);

            dialog.setCancelText(R.string.no);
            dialog.setConfirmText(R.string.yes);
            dialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!FontDownloadChecker.isDownloading(fontKey)) {
                        if(DeviceUtils.canDownload(activity, fontKey)) {
                            FontDownloadChecker.startDownload(activity, fontKey, false);
                        }
                    }
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else if (NetworkUtils.isNetworkAvailable(activity)) {
            if(!FontDownloadChecker.isDownloading(fontKey)) {
                if(DeviceUtils.canDownload(activity, fontKey)) {
                    FontDownloadChecker.startDownload(activity, fontKey, false);
                }
            }
        } else {
            Toast.makeText(activity, R.string.without_network_to_download,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On confirm, asks FontDownloadChecker to delete unless a delete is already running, and
     * clears the saved progress and downloaded flag. The list itself changes only when a
     * successful delete_finished broadcast reaches changeFontState.
     */
    private void showDeleteConfirm(int promptResId, final String resourceKey) {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(promptResId);

        dialog.setCancelText(R.string.no);
        dialog.setConfirmText(R.string.yes);
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!FontDownloadChecker.isDeleting(resourceKey)) {
                    FontDownloadChecker.delete(FontSettingActivity.this, resourceKey);
                }
                FontProvider.saveProgress(FontSettingActivity.this, resourceKey, 0);
                FontProvider.saveDownloaded(FontSettingActivity.this, resourceKey, false);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Removes the traditional copy that sits just after the first row with this key, clears the
     * original's variant tag, and if either row was selected reverts the app to the bundled 华文中宋
     * in simplified.
     */
    private void removeFontByKey(String key) {
        int size = fontItems.size();
        int removeIdx = -1;
        for (int i=0;i<size;++i) {
            FontItem item = fontItems.get(i);
            if (key.equals(item.resourceKey)) {
                removeIdx = i;
                break;
            }
        }

        boolean chooseDefaultFont = false;
        FontItem removedItem = null;
        FontItem relatedItem = null;

        if (removeIdx != -1) {
            removedItem = fontItems.get(removeIdx);

            // A row counts as the copy only if it is the next one and has the same fileName, as
            // insertTraditionalCopy left it.
            if (removeIdx + 1 < fontItems.size() && fontItems.get(removeIdx+1).fileName.equals(removedItem.fileName)) {
                relatedItem = fontItems.get(removeIdx + 1);
            }

            removedItem.variantTag = -1;

            if (currentFontName.equals(removedItem.fontKey) || (relatedItem != null && currentFontName.equals(relatedItem.fontKey))) {
                chooseDefaultFont = true;
            }

            if (relatedItem != null) {
                removeFontItem(relatedItem);
            }
        }

        //选择默认字体
        if (chooseDefaultFont) {
            currentFontName = "fonts/font_hwzs.ttf";
            selectedFontItem = null;

            // The old path is read before it is replaced, so the 全新硬笔楷书 check below sees the
            // deleted font.
            String currentFontPath = NetworkUtils2.getFontPath(getApplicationContext());
            //修改默认字体
            FontUtils.updateFont(getApplicationContext(), "fonts/font_hwzs.ttf");
            NetworkUtils2.setFontPath(getApplicationContext(), "fonts/font_hwzs.ttf");

            //修改简繁体设置
            NetworkUtils2.setTraditional(getApplicationContext(), false);

            applyChineseVariant(false);

            if (fontAdapter != null) {
                fontAdapter.notifyDataSetChanged();
            }

            applyPreviewTypeface(null);
            // 当删除了当前在使用的字体时，检查是否使用的是全新硬笔楷书来计算字号。
            if(currentFontPath.contains("font_ksj.ttf")) {
                SettingsNotifier.getInstance().notifyConfigurationChanged();  //通知配置项更新
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.kk.poem.action.broadcast_text_size_reset_by_configuration"));
                finish();
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.kk.poem.action.broadcast_main_activity_recreate"));
            } else {
                SettingsNotifier.getInstance().notifyFontChanged(getApplicationContext(), 2);
            }
        }
    }

    /**
     * After 华文中宋 downloads, points the first row still on the asset path, the simplified one, at
     * the downloaded file, so both rows share one file. If that row was selected, the selection
     * and the saved path follow, e.g. to the font directory plus "font_hwzs.ttf".
     */
    private void updateHwzsEntry() {
        int numItems = fontItems.size();
        for (int i=0; i<numItems; ++i) {
            FontItem item = fontItems.get(i);
            if (item.fileName.equals("fonts/font_hwzs.ttf")) {
                item.fontKey = "font_hwzs.ttf";
                item.fileName = "font_hwzs.ttf"; //下载完成后改用下载的字体文件

                //更新默认字体
                if (currentFontName.equals("fonts/font_hwzs.ttf")) {
                    currentFontName = item.fontKey;
                    NetworkUtils2.setFontPath(appContext, getFontDirectory() + item.fileName);
                }
                break;
            }
        }
    }

    /**
     * Listens on the local broadcast manager for download start, step, pause, finish and delete
     * results sent by the download code.
     */
    private void registerDownloadReceiver() {
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction("com.kk.poem.action.broadcast_download_start");
        receiverFilter.addAction("com.kk.poem.action.broadcast_download_step");
        receiverFilter.addAction("com.kk.poem.action.broadcast_download_paused");
        receiverFilter.addAction("com.kk.poem.action.broadcast_download_finished");
        receiverFilter.addAction("com.kk.poem.action.broadcast_delete_finished");

        downloadReceiver = new FontDownloadReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, receiverFilter);
    }

    /**
     * Null only if registration never ran.
     */
    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Unregisters before the base class teardown so no broadcast reaches a destroyed activity's
     * views.
     */
    @Override
    protected void onDestroy() {
        unregisterDownloadReceiver();
        super.onDestroy();
    }

    /**
     * Maps each download broadcast to a row update, matching rows by the resourceKey sent in
     * "param_download_resname" or "param_delete_param".
     */
    private class FontDownloadReceiver extends BroadcastReceiver {

        /**
         * Start resets the shown percentage to 0 and marks the row downloading; a step only
         * updates the percentage; pause marks the row paused.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.kk.poem.action.broadcast_download_start")) {
                String resourceKey = intent.getStringExtra("param_download_resname");
                updateDownloadProgress(resourceKey, 0);
                changeFontState(resourceKey, STATE_DOWNLOADING);
            }else if (action.equals("com.kk.poem.action.broadcast_download_step")) {
                String resourceKey = intent.getStringExtra("param_download_resname");
                int step = intent.getIntExtra("param_download_step", 0);
                updateDownloadProgress(resourceKey, step);
            }else if (action.equals("com.kk.poem.action.broadcast_download_paused")) {
                String resourceKey = intent.getStringExtra("param_download_resname");
                changeFontState(resourceKey, STATE_PAUSED);
            }else if (action.equals("com.kk.poem.action.broadcast_download_finished")) {
                // A failed finish is shown as paused so the row offers the continue icon; a
                // success forces 100% before the row is rebuilt.
                String resourceKey = intent.getStringExtra("param_download_resname");
                boolean results = intent.getBooleanExtra("param_download_result", false);
                int state = results ? STATE_DOWNLOADED : STATE_PAUSED;
                if (state == STATE_DOWNLOADED) {
                    updateDownloadProgress(resourceKey, 100);
                }
                changeFontState(resourceKey, state);
            }else if (action.equals("com.kk.poem.action.broadcast_delete_finished")) {
                String delParam = intent.getStringExtra("param_delete_param");
                boolean delState = intent.getBooleanExtra("param_delete_result", false);
                // Failed deletes leave the list unchanged.
                if (delState) { //删除成功
                    changeFontState(delParam, STATE_DELETED);
                }
            }
        }
    }


}
