/*
 * Builds one popup from its layout and reuses it for every lookup. show first fills in the
 * character. It then queries the zidian table of DictDatabaseHelper's database for the character's
 * pinyin and explanation. Finally it shows the popup along the bottom of the activity's window.
 */
package com.kk.poem.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.FontUtils;
import com.kk.poem.db.dict.DictDatabaseHelper;

/**
 * The dictionary popup of the poem text: a tapped character with its pinyin and meaning, looked
 * up in the character dictionary (poem_zidian.db) that the splash copies from the assets. A touch
 * outside closes it.
 */
public class TextSelectPopup {

    private final Context context;
    private final PopupWindow popup;
    private final TextView ziView;
    private final TextView pinyinView;
    private final TextView jieshiView;

    public TextSelectPopup(Context context) {
        this.context = context;
        View content = LayoutInflater.from(context).inflate(R.layout.view_text_select_popup, null);
        ziView = (TextView) content.findViewById(R.id.view_text_select_zi);
        pinyinView = (TextView) content.findViewById(R.id.view_text_select_pinyin);
        jieshiView = (TextView) content.findViewById(R.id.view_text_select_jieshi);
        FontUtils.applyFont(context, ziView, pinyinView, jieshiView);
        // Full width and as tall as its content; true makes the popup focusable, so it takes the
        // touches while it is shown.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background, here a transparent colour, lets the popup react to touches outside it and
        // close.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
    }

    /**
     * Looks the character up and shows the popup at the bottom of the screen.
     */
    public void show(String zi) {
        ziView.setText(zi);
        // Reset first, so a character with no row shows the not-found text and no pinyin left over
        // from the previous lookup.
        pinyinView.setText("");
        jieshiView.setText(R.string.view_dict_not_found);
        Cursor cursor = DictDatabaseHelper.getInstance().getDatabase().rawQuery(
                "SELECT pinyin, jieshi FROM zidian WHERE zi = ?", new String[] {zi});
        // Only the first matching row is used.
        if (cursor.moveToFirst()) {
            pinyinView.setText(cursor.getString(0));
            jieshiView.setText(cursor.getString(1));
        }
        cursor.close();
        // The views are filled either way; the popup is shown only on an Activity that is not
        // finishing.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            View anchor = ((Activity) context).getWindow().getDecorView();
            popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        }
    }
}
