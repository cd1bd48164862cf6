/*
 * Wraps a title-less Dialog whose three buttons all route to this class's onClick, and show() pins
 * the window to the bottom at full width before showing it. A choice is handed to the listener set
 * by setListener, and every click, cancel included, dismisses the dialog.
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
import com.kk.poem.util.FontUtils;

/**
 * A bottom sheet to pick the gender on the profile editor: male is 1 and female 2, the values the
 * user info stores; cancel picks nothing.
 */
public class GenderPickerDialog implements View.OnClickListener {

    private static final int GENDER_MALE = 1;
    private static final int GENDER_FEMALE = 2;

    public interface GenderPickerListener {
        void onGenderSelected(int gender);
    }

    private final Dialog dialog;
    private GenderPickerListener listener;

    public GenderPickerDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_gender_picker);
        dialog.findViewById(R.id.view_gender_male).setOnClickListener(this);
        dialog.findViewById(R.id.view_gender_female).setOnClickListener(this);
        dialog.findViewById(R.id.view_gender_cancel).setOnClickListener(this);
        FontUtils.applyFont(context, (TextView) dialog.findViewById(R.id.view_gender_male),
                (TextView) dialog.findViewById(R.id.view_gender_female),
                (TextView) dialog.findViewById(R.id.view_gender_cancel));
    }

    public void setListener(GenderPickerListener listener) {
        this.listener = listener;
    }

    public void show() {
        Window window = dialog.getWindow();
        // Gravity and size are applied on each show, so the sheet spans the screen width and sits
        // on the bottom edge.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // With no listener a choice is dropped, but the dialog still closes below.
        if (listener != null && id != R.id.view_gender_cancel) {
            // Any id other than male and cancel counts as female; only the three buttons are wired
            // to this listener, so that id is the female button.
            listener.onGenderSelected(id == R.id.view_gender_male ? GENDER_MALE : GENDER_FEMALE);
        }
        dialog.dismiss();
    }
}
