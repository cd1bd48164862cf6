/*
 * Wraps a title-less Dialog shown as a full-width bottom sheet, with the font buttons and the
 * background row all routed to onClick. Font levels 1 to 3 map to indices 0 to 2 of fontButtons.
 * The highlight comes from the saved setting at construction and moves on each tap, while the log
 * entry, with poemId, and the listener call happen only when the settings store accepts the
 * change. Callers set night mode, poem id, background alias and label conversion after
 * construction and before show().
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.provider.SettingsProvider;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;

/**
 * The "more" menu of the poem detail: the text size (small, medium, large; saved in the settings)
 * and the reading background, which opens the background picker. The background cannot be
 * changed in night mode. Labels follow the simplified/traditional setting.
 */
public class MoreMenuDialog implements View.OnClickListener {

    public interface MoreMenuListener {
        /** level is 1 small, 2 medium or 3 large. */
        void onFontSizeChanged(int level);

        void openBackgroundPicker();
    }

    private final Context context;
    private final Dialog dialog;
    private final TextView[] fontButtons = new TextView[3];
    private final TextView backgroundName;
    private MoreMenuListener listener;
    private boolean nightMode;
    /**
     * Used only as a value in the logged event, and 0 until setPoemId is called.
     */
    private int poemId;

    public MoreMenuDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_more_menu);
        fontButtons[0] = (TextView) dialog.findViewById(R.id.view_more_font_small);
        fontButtons[1] = (TextView) dialog.findViewById(R.id.view_more_font_medium);
        fontButtons[2] = (TextView) dialog.findViewById(R.id.view_more_font_large);
        for (TextView button : fontButtons) {
            button.setOnClickListener(this);
        }
        backgroundName = (TextView) dialog.findViewById(R.id.view_more_background_name);
        dialog.findViewById(R.id.view_more_background).setOnClickListener(this);
        // The starting highlight comes from the stored level, and a stored value outside 1 to 3
        // leaves every button unhighlighted.
        highlightFontSize(SettingsProvider.getFontSize(context));
        FontUtils.applyFont(context, fontButtons[0], fontButtons[1], fontButtons[2], backgroundName,
                (TextView) dialog.findViewById(R.id.view_more_font_label),
                (TextView) dialog.findViewById(R.id.view_more_background_label));
    }

    public void setListener(MoreMenuListener listener) {
        this.listener = listener;
    }

    /**
     * In traditional mode the menu's labels are shown in traditional characters.
     */
    public void setChineseOptions(boolean traditional, ChineseConverter converter) {
        // Simplified mode, or a missing converter, leaves the labels as the layout set them.
        if (!traditional || converter == null) {
            return;
        }
        int[] ids = {R.id.view_more_font_label, R.id.view_more_font_small, R.id.view_more_font_medium,
                R.id.view_more_font_large, R.id.view_more_background_label};
        // The background name is not in this list, so setBackgroundAlias shows its text as given.
        for (int id : ids) {
            TextView label = (TextView) dialog.findViewById(id);
            label.setText(converter.toTraditional(label.getText().toString()));
        }
    }

    public void setPoemId(int poemId) {
        this.poemId = poemId;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        // This only dims the row; the nightMode check in onClick is what blocks the tap.
        dialog.findViewById(R.id.view_more_background).setAlpha(nightMode ? 0.4f : 1f);
    }

    /**
     * The name of the background in use.
     */
    public void setBackgroundAlias(String alias) {
        backgroundName.setText(alias);
    }

    public void show() {
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    private void highlightFontSize(int level) {
        for (int i = 0; i < fontButtons.length; i++) {
            fontButtons[i].setTextColor(context.getResources().getColor(
                    i == level - 1 ? R.color.view_accent : R.color.view_text_light));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_more_background) {
            // In night mode, or with no listener, the tap does nothing and the dialog stays open.
            if (!nightMode && listener != null) {
                dialog.dismiss();
                listener.openBackgroundPicker();
            }
            return;
        }
        for (int i = 0; i < fontButtons.length; i++) {
            if (v == fontButtons[i]) {
                int level = i + 1;
                // The highlight moves at once, even if saving below fails.
                highlightFontSize(level);
                // The result of setFontSize decides whether the change is logged and reported. The
                // dialog stays open either way.
                if (SettingsProvider.setFontSize(context, level)) {
                    ErrorLogger.logEvent(context, "detail_more_font_size", "poem_id", String.valueOf(poemId));
                    if (listener != null) {
                        listener.onFontSizeChanged(level);
                    }
                }
            }
        }
    }
}
