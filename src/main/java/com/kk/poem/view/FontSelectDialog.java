/*
 * Presents a bottom-anchored dialog listing reader fonts, tracks which ones are on disk or being
 * downloaded, and saves the confirmed choice. The constructor builds a fixed list of built-in and
 * downloadable FontItems, then scans the font directory. Every file found there is marked
 * downloaded and, except for two named fonts, gets a traditional-script twin row inserted after
 * it. Row taps only stage a choice in selectedItem and selectedFont, and the adapter checks the
 * row whose selectionKey equals selectedFont. The confirm button runs applySelection, which saves
 * the font path and script flag, notifies listeners, and closes the dialog.
 */
package com.kk.poem.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.poem.R;
import com.kk.poem.activity.FontSettingActivity;
import com.kk.poem.download.FontDownloadChecker;
import com.kk.poem.util.AppExitHelper;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.StoragePaths;

import java.io.File;
import java.util.ArrayList;

public class FontSelectDialog implements View.OnClickListener {
    private Dialog dialog;
    private Context context;
    private TextView styleText;
    private TextView confirmButton;
    private ListView fontListView;

    /**
     * Row order of the list: index 0 is the system font and index 1 the simplified 华文中宋 row. Twins
     * inserted by insertTraditionalVariant shift every later index by one.
     */
    private ArrayList<FontItem> fontItems = new ArrayList<FontItem>();
    private FontListAdapter fontAdapter;

    /**
     * Holds a selection key, not a path, so it can be compared with FontItem.selectionKey;
     * traditional choices carry the FANTI_ prefix.
     */
    private String selectedFont;
    /**
     * The row that confirm will apply. It is reset to null by refreshSelection, so confirming
     * without a new tap changes nothing.
     */
    private FontItem selectedItem;
    /**
     * Bare file names found in the font directory plus the two built-in names. getFontState treats
     * membership as downloaded, whatever the item's own state says.
     */
    private ArrayList<String> installedFonts = new ArrayList<String>();

    /**
     * Values for FontItem.state.
     */
    private static final int STATE_NOT_DOWNLOADED = 0;
    private static final int STATE_FLAG_ONE = 1;
    private static final int STATE_DOWNLOADING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_DOWNLOADED = 4;
    private static final int STATE_FLAG_FIVE = 5;
    private static final String TRADITIONAL_PREFIX = "FANTI_";
    private static final String TAG = "PoemReadSettingDialog";

    /**
     * Values for FontItem.variantType. The field's default of -1 means the row shows no 简/繁 tag.
     */
    private static int SIMPLIFIED_TYPE = 1, TRADITIONAL_TYPE = 2;

    /**
     * initViews must run before scanFontDirectory, because the scan matches files against the
     * fontItems list that initViews builds and inserts twins into it.
     */
    public FontSelectDialog(Context context) {
        dialog = new Dialog(context, R.style.loading_dialog);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题
        this.dialog.setContentView(R.layout.poem_font_select_dialog_layout);
        this.dialog.setCancelable(true);
        this.context = context;
        initViews();
        scanFontDirectory();
    }

    private void initViews() {
        styleText = (TextView) dialog.findViewById(R.id.font_style_text);
        confirmButton = (TextView) dialog.findViewById(R.id.font_select_confirm_btn);
        confirmButton.setOnClickListener(this);
        FontUtils.applyFont(context, styleText, confirmButton);

        fontListView = (ListView) dialog.findViewById(R.id.font_select_lsw);
        fontAdapter = new FontListAdapter();
        fontListView.setAdapter(fontAdapter);

        fontListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FontItem item = (FontItem) parent.getItemAtPosition(position);
                if (item != null) {
                    boolean isTraditional = item.variantType == TRADITIONAL_TYPE;
                    String fontName = item.fileName;
                    // The system font and the bundled asset copy of 华文中宋 need no download, so they
                    // are staged directly in the else branch. Every other row must first be found
                    // downloaded.
                    if (!fontName.equals("system") && !fontName.equals("fonts/font_hwzs.ttf")) {
                        int state = getFontState(fontName, position);
                        if (state == STATE_DOWNLOADED) {
                            selectedItem = item;
                            selectedFont = fontName;
                            // The prefix makes the key match the traditional twin's selectionKey;
                            // for example, tapping that twin of font_ruikt.ttf gives
                            // "FANTI_font_ruikt.ttf".
                            if (isTraditional)
                                selectedFont = TRADITIONAL_PREFIX + selectedFont;
                        } else if (state == STATE_DOWNLOADING) {
                            Toast.makeText(context, R.string.setting_download_downloading_text, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        else{
                            // Any other state, including not downloaded and paused, opens
                            // FontSettingActivity so the font can be fetched, and closes this
                            // dialog.
                            context.startActivity(new Intent(context, FontSettingActivity.class));
                            dismiss();
                        }
                    } else {
                        selectedItem = item;
                        selectedFont = fontName;
                        if (isTraditional && fontName.equals("fonts/font_hwzs.ttf"))
                            selectedFont = item.selectionKey;
                    }
                    // Redraws the rows so the check mark moves to the newly staged key.
                    fontAdapter.notifyDataSetChanged();
                }
            }
        });

        // Checks whether a downloaded copy of 华文中宋 sits in the font directory, as opposed to the
        // bundled asset.
        boolean fontExist = new File((getFontDirectory()) + "font_hwzs.ttf").exists();
        // These asset typefaces draw each row's title and tag in the face it offers.
        Typeface hTypeface = AppExitHelper.loadAssetTypeface(context.getAssets(), "fonts/font_hwzs.ttf");
        Typeface kTypeface = AppExitHelper.loadAssetTypeface(context.getAssets(), "fonts/font_cut_ksj.ttf");
        Typeface sTypeface = AppExitHelper.loadAssetTypeface(context.getAssets(), "fonts/font_cut_SentyZHAO.ttf");
        Typeface yuFsTypeface = AppExitHelper.loadAssetTypeface(context.getAssets(), "fonts/font_cut_ruifs.ttf");
        Typeface yuKtTypeface = AppExitHelper.loadAssetTypeface(context.getAssets(), "fonts/font_cut_ruikt.ttf");
        Typeface yuNbTypeface = AppExitHelper.loadAssetTypeface(context.getAssets(), "fonts/font_cut_ruinb.ttf");
        Typeface yuYtTypeface = AppExitHelper.loadAssetTypeface(context.getAssets(), "fonts/font_cut_ruiyt.ttf");
        // The system row has a null typeface, so getView draws it with Typeface.DEFAULT.
        fontItems.add(new FontItem("系统默认字体", "", "system", "system", "", STATE_DOWNLOADED, null));
        FontItem hItem = new FontItem("华文中宋", "", "fonts/font_hwzs.ttf", "fonts/font_hwzs.ttf", "", STATE_DOWNLOADED, hTypeface);
        hItem.variantType = SIMPLIFIED_TYPE;
        // With a downloaded copy present, the simplified row points at the file name instead of
        // the asset path. It then takes the downloaded-file path in clicks and applySelection, and
        // its key matches the name refreshSelection derives from a saved path.
        if (fontExist) {
            hItem.selectionKey = "font_hwzs.ttf";
            hItem.fileName = "font_hwzs.ttf";
        }
        fontItems.add(hItem);
        // This traditional twin is built here by hand because updateFontState skips
        // insertTraditionalVariant for font_hwzs.ttf. It counts as downloaded only when the file
        // exists.
        FontItem hItem2 = new FontItem("华文中宋", "", "font_hwzs.ttf", TRADITIONAL_PREFIX + "font_hwzs.ttf", "font_hwzs", STATE_DOWNLOADED, hTypeface);
        hItem2.variantType = TRADITIONAL_TYPE;
        if (!fontExist) {
            hItem2.state = STATE_NOT_DOWNLOADED;
        }
        fontItems.add(hItem2);
        // This font gets no traditional twin, since updateFontState excludes font_ksj.ttf from
        // insertion.
        fontItems.add(new FontItem("全新硬笔楷书", "", "font_ksj.ttf", "font_ksj.ttf", "font_ksj", STATE_NOT_DOWNLOADED, kTypeface));
        // Once the font is downloaded, the subtitle replaces the title, dropping the (简/繁) hint
        // because the two scripts then have separate rows.
        fontItems.add(new FontItem("新蒂赵孟頫字体(简/繁)", "新蒂赵孟頫字体", "font_SentyZHAO.ttf", "font_SentyZHAO.ttf", "font_SentyZHAO", STATE_NOT_DOWNLOADED, sTypeface));
        fontItems.add(new FontItem("锐字云字库仿宋体(简/繁)", "锐字云字库仿宋体", "font_ruifs.ttf", "font_ruifs.ttf", "font_ruifs", STATE_NOT_DOWNLOADED, yuFsTypeface));
        fontItems.add(new FontItem("锐字云字库楷体(简/繁)", "锐字云字库楷体", "font_ruikt.ttf", "font_ruikt.ttf", "font_ruikt", STATE_NOT_DOWNLOADED, yuKtTypeface));
        fontItems.add(new FontItem("锐字云字库隶变体(简/繁)", "锐字云字库隶变体", "font_ruinb.ttf", "font_ruinb.ttf", "font_ruinb", STATE_NOT_DOWNLOADED, yuNbTypeface));
        fontItems.add(new FontItem("锐字云字库姚体(简/繁)", "锐字云字库姚体", "font_ruiyt.ttf", "font_ruiyt.ttf", "font_ruiyt", STATE_NOT_DOWNLOADED, yuYtTypeface));
        // Relies on fontAdapter already being set above, since refreshSelection notifies it.
        refreshSelection();
    }

    /**
     * Anchors the dialog to the bottom, removes the decor padding and widens it to full width, so
     * it spans the screen edge to edge.
     */
    private void adjustWindow() {
        Window w = dialog.getWindow();
        w.setGravity(Gravity.BOTTOM);
        w.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams lp = w.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        w.setAttributes(lp);
    }

    public void updateStyleText(boolean isTraditional, ChineseConverter converter) {
        FontUtils.applyFont(context, styleText);
        String text = context.getString(R.string.font_style_set);
        if (isTraditional) {
            // Only the label text is converted; the font is reapplied either way.
            text = converter.toTraditional(text);
        }
        styleText.setText(text);
    }

    /**
     * Re-reads the saved setting on every show, so unconfirmed taps from an earlier showing are
     * discarded and the check mark follows the persisted font.
     */
    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            adjustWindow();
            refreshSelection();
            dialog.show();
        }

    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

    }

    /**
     * The two built-in names are added first so getFontState reports them as downloaded.
     */
    private void scanFontDirectory() {
        if (!installedFonts.contains("system"))
            installedFonts.add("system");
        if (!installedFonts.contains("fonts/font_hwzs.ttf"))
            installedFonts.add("fonts/font_hwzs.ttf");
        String fontDir = getFontDirectory();
        File fds = new File(fontDir);
        if (fds.isDirectory()) {
            File[] files = fds.listFiles();
            if (files != null) {
                int size = files.length;
                for (int i = 0; i < size; i++) {
                    File f = files[i];
                    // The contains guard means a second scan neither re-adds names nor inserts
                    // twins again for files already seen.
                    if (!installedFonts.contains(f.getName())) {
                        installedFonts.add(f.getName());
                        updateFontState(f.getName(), FontSelectDialog.STATE_DOWNLOADED);
                    }
                }
            }
        }
        // Downloading flags are applied after the scan, so they also reach twins that were just
        // inserted.
        markDownloadedFonts();
        if (fontAdapter != null)
            fontAdapter.notifyDataSetChanged();
    }

    /**
     * Example: saved path rootPath + "font/font_ruikt.ttf" with the traditional setting on gives
     * "FANTI_font_ruikt.ttf", checking the traditional twin. A saved file that no longer exists
     * falls back to the asset 华文中宋 key.
     */
    private void refreshSelection() {

        String font = NetworkUtils2.getFontPath(context);//保存选择的字体
        if (font.equals("system") || font.equals("fonts/font_hwzs.ttf")) {
            selectedFont = font;
            // 使用中的繁体字需要FANTI_前缀
            if (NetworkUtils2.isTraditionalChinese(context)) {
                selectedFont = TRADITIONAL_PREFIX + font;
            }
        } else {
            File f = new File(font);
            if (f.exists()) {
                selectedFont = new File(font).getName();
                // 使用中的繁体字需要FANTI_前缀
                if (NetworkUtils2.isTraditionalChinese(context)) {
                    selectedFont = TRADITIONAL_PREFIX + selectedFont;
                }
            } else {
                selectedFont = "fonts/font_hwzs.ttf";
            }
        }
        selectedItem = null;
        fontAdapter.notifyDataSetChanged();
    }


    /**
     * Updates only the first item whose fileName matches. The break is also required because the
     * insertion adds to the list while the loop keeps its cached size. Example: "font_ruifs.ttf"
     * at index 5 becomes simplified and its twin lands at index 6.
     */
    private void updateFontState(String fontName, int state) {
        int size = fontItems.size();
        for (int i = 0; i < size; i++) {
            FontItem item = fontItems.get(i);
            if (item.fileName.equals(fontName)) {
                item.state = state;
                if (state == STATE_DOWNLOADED) {
                    if (!item.fileName.contains("font_ksj.ttf") && !item.fileName.contains("font_hwzs.ttf")) {
                        insertTraditionalVariant(item, i);
                    }
                }
                break;
            }
        }
    }

    /**
     * Starts at index 2, skipping the system row and the first 华文中宋 row. It sets DOWNLOADING by
     * downloadKey, though getFontState still reports installed files as downloaded.
     */
    private void markDownloadedFonts() {
        int size = fontItems.size();
        for (int i = 2; i < size; i++) {
            FontItem item = fontItems.get(i);
            if (FontDownloadChecker.isDownloading(item.downloadKey)) {
                item.state = STATE_DOWNLOADING;
            }
        }
    }

    /**
     * The position must index fontItems directly; the adapter maps positions one to one, so list
     * positions qualify.
     */
    private int getFontState(String fontName, int position) {
        if (installedFonts.contains(fontName)) {
            return STATE_DOWNLOADED;
        }
        return fontItems.get(position).state;
    }

    // Marks the item as simplified and adds its traditional counterpart right after it
    private void insertTraditionalVariant(FontItem sourceItem, int position) {
        sourceItem.variantType = SIMPLIFIED_TYPE;
        // The twin copies fileName, downloadKey and typeface, so getFontState treats both rows
        // alike. Only the prefixed selectionKey lets the check mark tell them apart.
        FontItem newItem = new FontItem(
                sourceItem.title,
                sourceItem.subtitle,
                sourceItem.fileName,
                TRADITIONAL_PREFIX + sourceItem.fileName,
                sourceItem.downloadKey,
                STATE_DOWNLOADED,
                sourceItem.typeface
        );
        newItem.variantType = TRADITIONAL_TYPE;
        fontItems.add(position + 1, newItem);
    }

    private String getFontDirectory() {
        // The trailing slash matters because callers append bare file names, such as rootPath +
        // "font/" + "font_ruikt.ttf".
        return StoragePaths.rootPath + "font" +  "/";
    }

    private void applySelection() {
        if (selectedItem != null) {
            FontItem item = selectedItem;
            boolean isTraditional = item.variantType == TRADITIONAL_TYPE;
            String fontPath = item.fileName;
            // The script flag is saved before any branch, so it is stored even when the font path
            // is not.
            if (isTraditional)
                NetworkUtils2.setTraditional(context, true);
            else
                NetworkUtils2.setTraditional(context, false);
            // The previous path is read before it is overwritten, so a switch away from
            // font_ksj.ttf can be detected.
            String font = NetworkUtils2.getFontPath(context);//保存选择的字体
            if (fontPath.equals("system") || fontPath.equals("fonts/font_hwzs.ttf")) {
                FontUtils.updateFont(context, fontPath);
                NetworkUtils2.setFontPath(context, fontPath);
                // Leaving font_ksj.ttf signals a configuration change and a text-size reset. When
                // the context is an Activity, it finishes that activity, requests a main-activity
                // recreate, and returns without the font-changed notification.
                if (font.contains("font_ksj.ttf")) {
                    SettingsNotifier.getInstance().notifyConfigurationChanged();
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.kk.poem.action.broadcast_text_size_reset_by_configuration"));
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.kk.poem.action.broadcast_main_activity_recreate"));
                        return;
                    }
                }
            } else if (item.state == STATE_DOWNLOADED) {
                // Downloaded fonts are saved as a full path under the font directory, which
                // refreshSelection later reduces back to the file name.
                String fontFile = getFontDirectory() + fontPath;
                FontUtils.updateFont(context, fontFile);
                NetworkUtils2.setFontPath(context, fontFile);
                // Switching to font_ksj.ttf, or away from it, triggers the same restart sequence
                // and returns early.
                if (fontPath.contains("font_ksj.ttf")) {
                    SettingsNotifier.getInstance().notifyConfigurationChanged();
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.kk.poem.action.broadcast_text_size_reset_by_configuration"));
                    ((Activity) context).finish();
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.kk.poem.action.broadcast_main_activity_recreate"));
                    return;
                } else if (font.contains("font_ksj.ttf")) {
                    SettingsNotifier.getInstance().notifyConfigurationChanged();
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.kk.poem.action.broadcast_text_size_reset_by_configuration"));
                    ((Activity) context).finish();
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.kk.poem.action.broadcast_main_activity_recreate"));
                    return;
                }
            }
            // Reached only when no restart path returned above.
            if (isTraditional)
                SettingsNotifier.getInstance().notifyFontChanged(context, 1);//繁体
            else
                SettingsNotifier.getInstance().notifyFontChanged(context, 2);//简体
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.font_select_confirm_btn) {
            // Applies the staged row (a no-op if none was tapped since the last refresh), then
            // closes the dialog.
            applySelection();
            dismiss();
        }

    }

    /**
     * Caches a row's child views on the row via setTag, so recycled rows skip the findViewById
     * lookups.
     */
    class ItemViewHolder {
        TextView nameText;
        TextView statusText;
        ImageView selectedIcon;
        TextView tagText;
    }

    class FontItem {
        String title;
        String subtitle;
        /**
         * Either "system", the asset path "fonts/font_hwzs.ttf", or a bare file name inside the
         * font directory.
         */
        String fileName;
        /**
         * Compared with selectedFont to place the check mark; traditional twins carry the FANTI_
         * prefix.
         */
        String selectionKey;
        /**
         * Key passed to FontDownloadChecker.isDownloading by markDownloadedFonts.
         */
        String downloadKey;
        int state;
        Typeface typeface;
        int variantType = -1;

        FontItem(String title, String subtitle, String fileName, String selectionKey, String downloadKey, int state, Typeface typeface) {
            this.title = title;
            this.subtitle = subtitle;
            this.fileName = fileName;
            this.selectionKey = selectionKey;
            this.downloadKey = downloadKey;
            this.state = state;
            this.typeface = typeface;
        }
    }

    private class FontListAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getFontItem(position);
        }

        @Override
        public int getCount() {
            return fontItems.size();
        }

        public FontItem getFontItem(int position) {
            return fontItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since rows have no other stable identifier.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.poem_font_select_item, null);
                holder = new ItemViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.font_set_name_txt);
                holder.tagText = (TextView) convertView.findViewById(R.id.font_jianfan_tag_text);
                holder.statusText = (TextView) convertView.findViewById(R.id.font_set_downloaded_text);
                holder.selectedIcon = (ImageView) convertView.findViewById(R.id.font_set_select_img);
                convertView.setTag(holder);
            } else
                holder = (ItemViewHolder) convertView.getTag();
            FontItem item = getFontItem(position);
            if (item.typeface != null) {
                holder.nameText.setTypeface(item.typeface);
                holder.tagText.setTypeface(item.typeface);
            } else {
                holder.nameText.setTypeface(Typeface.DEFAULT);
                holder.tagText.setTypeface(Typeface.DEFAULT);
            }
            holder.nameText.setText(item.title);

            // Status comes from getFontState, so a file on disk shows as downloaded even if the
            // item is flagged downloading.
            int fontState = getFontState(item.fileName, position);
            if (fontState == STATE_DOWNLOADED) {
                if (!TextUtils.isEmpty(item.subtitle))
                    holder.nameText.setText(item.subtitle);
                holder.statusText.setText("已下载");
            } else if (fontState == STATE_DOWNLOADING) {
                holder.statusText.setText("下载中");
            } else if (fontState == STATE_PAUSED) {
                holder.statusText.setText("暂停下载");
            } else {
                holder.statusText.setText("未下载");
            }
            // Rows without a variant (system, font_ksj.ttf, and fonts not yet downloaded) hide the
            // tag.
            if (item.variantType == -1) {
                holder.tagText.setVisibility(View.GONE);
            } else if (item.variantType == SIMPLIFIED_TYPE) {
                holder.tagText.setText("(简体)");
                holder.tagText.setVisibility(View.VISIBLE);
            } else if (item.variantType == TRADITIONAL_TYPE) {
                holder.tagText.setText("(繁体)");
                holder.tagText.setVisibility(View.VISIBLE);
            }

            // At most one row is checked per key. If selectedFont matches no key, no row shows the
            // icon.
            if (selectedFont.equals(item.selectionKey)) {
                holder.selectedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.selectedIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

    }
}
