/*
 * Shows a bottom-docked date picker built from three WheelViews for year, month and day, with
 * years from MIN_YEAR to MAX_YEAR. showWithDate binds the views and listeners, calls setupWheels
 * to fill the wheels for the current dateMode, then docks the window and shows it. In modes 0 and
 * 1, change listeners on the year and month wheels rebuild the day wheel with 31, 30, 29 or 28
 * days, using the month and the Gregorian leap rule. OK hands a formatted string from
 * getDateString to the confirm listener. The cancel button and a dialog cancel go to separate
 * listeners. Neither button dismisses the dialog, so callers must call dismiss.
 */
package com.kk.poem.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.kk.poem.R;
import com.kk.poem.util.DeviceUtils;

import java.util.Arrays;
import java.util.List;

public class BirthDatePickerDialog implements DialogInterface.OnCancelListener,
        View.OnClickListener {

    /**
     * Year wheel indices are offsets from MIN_YEAR: index 0 is 1900. Code converts with MIN_YEAR +
     * index and back with year - MIN_YEAR.
     */
    private static int MIN_YEAR = 1900;
    private static int MAX_YEAR = 2014;

    private Dialog dialog;
    private Button okButton, cancelButton;
    private WheelView yearWheel, monthWheel, dayWheel;

    /**
     * The constructor sets this to 1 and no method here changes it. The mode decides which wheels
     * are shown, the text size and the shape of the date string.
     */
    private int dateMode; // 0 for date detail, 1 for date, 2 for year;

    /**
     * The three callback fields may stay null. Each is checked before use.
     */
    private DialogInterface.OnCancelListener cancelListener;
    private View.OnClickListener cancelClickListener;
    private OnDateConfirmListener confirmListener;

    private Context context;

    public BirthDatePickerDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.birth_dialog);

        this.context = context;
        //设置默认值；
        dateMode = 1;
    }

    /**
     * Docks the window at the bottom, removes decor padding and spans the full width, with the
     * height wrapping the wheels.
     */
    private void configureWindow() {
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);

        //set width and height
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
    }

    public void setCancelClickListener(
            View.OnClickListener cancelClickListener) {
        this.cancelClickListener = cancelClickListener;
    }
    public void setConfirmListener(
            OnDateConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * month is a zero-based index (0 is January) and day is one-based. Views are looked up and
     * listeners wired on every call, before setupWheels uses the wheel fields.
     */
    public void showWithDate(int year, int month, int day) {
        cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
        okButton = (Button) dialog.findViewById(R.id.button_ok);
        yearWheel = (WheelView) dialog.findViewById(R.id.birth_dialog_year);
        monthWheel = (WheelView) dialog.findViewById(R.id.birth_dialog_month);
        dayWheel = (WheelView) dialog.findViewById(R.id.birth_dialog_day);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        dialog.setOnCancelListener(this);
        setupWheels(year, month, day, 0, 0);

        // Applied after the content view is set and before show, so the bottom gravity and width
        // hold from the first frame.
        configureWindow();

        dialog.show();
    }

    public void setupWheels(int yearDefault, int monthDefault,
                            int dayDefault, int yearDefault2, int monthDefault2) {
        // Month numbers are compared as strings: the index plus 1 is turned into text and looked
        // up. Index 1 gives "2", which is in neither list, so it takes the February branch.
        String[] longMonthArray = {"1", "3", "5", "7", "8", "10", "12"};
        String[] shortMonthArray = {"4", "6", "9", "11"};

        final List<String> longMonthList = Arrays.asList(longMonthArray);
        final List<String> shortMonthList = Arrays.asList(shortMonthArray);

        OnWheelChangedListener yearWheelListener = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Uses the new year with the current month. Only February's length depends on the
                // year, so the other months get the same range back.
                int year = MIN_YEAR + newValue;

                if (longMonthList.contains(String.valueOf(monthWheel
                        .getCurrentItem() + 1))) {
                    dayWheel.setAdapter(new NumberRange(1, 31));
                } else if (shortMonthList.contains(String.valueOf(monthWheel
                        .getCurrentItem() + 1))) {
                    dayWheel.setAdapter(new NumberRange(1, 30));
                } else {
                    // Gregorian leap rule. 2012 gives 29 days, 1900 (divisible by 100 but not 400)
                    // gives 28, and 2000 (divisible by 400) gives 29.
                    if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
                        dayWheel.setAdapter(new NumberRange(1, 29));
                    } else {
                        dayWheel.setAdapter(new NumberRange(1, 28));
                    }
                }
            }
        };

        OnWheelChangedListener monthWheelListener = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Uses the new month with the year currently on the year wheel.
                int month = newValue + 1;

                if (longMonthList.contains(String.valueOf(month))) {
                    dayWheel.setAdapter(new NumberRange(1, 31));
                } else if (shortMonthList.contains(String.valueOf(month))) {
                    dayWheel.setAdapter(new NumberRange(1, 30));
                } else {
                    if (((yearWheel.getCurrentItem() + MIN_YEAR) % 4 == 0 && (yearWheel
                            .getCurrentItem() + MIN_YEAR) % 100 != 0)
                            || (yearWheel.getCurrentItem() + MIN_YEAR) % 400 == 0) {
                        dayWheel.setAdapter(new NumberRange(1, 29));
                    } else {
                        dayWheel.setAdapter(new NumberRange(1, 28));
                    }
                }
            }
        };

        // set max,min year

        if (dateMode == 2) {
            // Year-only mode: the month and day wheels are hidden and no change listeners are
            // attached.
            dayWheel.setVisibility(View.GONE);
            monthWheel.setVisibility(View.GONE);

            yearWheel.setAdapter(new NumberRange(MIN_YEAR, MAX_YEAR));
            yearWheel.setCyclic(true);
            yearWheel.setLabel("年");
            yearWheel.setCurrentItem(yearDefault - MIN_YEAR);
        } else if(dateMode == 0) {
            yearWheel.setAdapter(new NumberRange(MIN_YEAR, MAX_YEAR));
            yearWheel.setCyclic(true);
            yearWheel.setLabel("年");
            yearWheel.setCurrentItem(yearDefault - MIN_YEAR);

            monthWheel.setAdapter(new NumberRange(1, 12));
            monthWheel.setCyclic(true);
            monthWheel.setLabel("月");
            // monthDefault is already a zero-based index, so no offset is applied.
            monthWheel.setCurrentItem(monthDefault);

            dayWheel.setCyclic(true);
            if (longMonthList.contains(String.valueOf(monthDefault + 1))) {
                dayWheel.setAdapter(new NumberRange(1, 31));
            } else if (shortMonthList.contains(String.valueOf(monthDefault + 1))) {
                dayWheel.setAdapter(new NumberRange(1, 30));
            } else {
                if ((yearDefault % 4 == 0 && yearDefault % 100 != 0)
                        || yearDefault % 400 == 0) {
                    dayWheel.setAdapter(new NumberRange(1, 29));
                } else {
                    dayWheel.setAdapter(new NumberRange(1, 28));
                }
            }
            dayWheel.setLabel("日");
            // The day wheel is zero-based, so day 15 selects index 14.
            dayWheel.setCurrentItem(dayDefault - 1);

            // add change listeners
            yearWheel.addChangingListener(yearWheelListener);
            // Listeners are added only after the defaults are set, so the initial setCurrentItem
            // calls above run before they are attached.
            monthWheel.addChangingListener(monthWheelListener);

        } else if (dateMode == 1) {
            yearWheel.setAdapter(new NumberRange(MIN_YEAR, MAX_YEAR));
            yearWheel.setCyclic(true);
            yearWheel.setLabel("年");
            yearWheel.setCurrentItem(yearDefault - MIN_YEAR);

            monthWheel.setAdapter(new NumberRange(1, 12));
            monthWheel.setCyclic(true);
            monthWheel.setLabel("月");
            monthWheel.setCurrentItem(monthDefault);

            dayWheel.setCyclic(true);
            if (longMonthList.contains(String.valueOf(monthDefault + 1))) {
                dayWheel.setAdapter(new NumberRange(1, 31));
            } else if (shortMonthList.contains(String.valueOf(monthDefault + 1))) {
                dayWheel.setAdapter(new NumberRange(1, 30));
            } else {
                if ((yearDefault % 4 == 0 && yearDefault % 100 != 0)
                        || yearDefault % 400 == 0) {
                    dayWheel.setAdapter(new NumberRange(1, 29));
                } else {
                    dayWheel.setAdapter(new NumberRange(1, 28));
                }
            }
            dayWheel.setLabel("日");
            dayWheel.setCurrentItem(dayDefault - 1);

            // add change listeners
            yearWheel.addChangingListener(yearWheelListener);
            monthWheel.addChangingListener(monthWheelListener);
        }
        int textSize = 0;
        if(dateMode == 0) {
            // context must be an Activity because it is cast here. The integer division runs
            // first: a 1920-pixel screen gives 1920 / 100 = 19, so mode 1 (× 4) yields 76.
            textSize = DeviceUtils.getScreenHeight((Activity) context) / 100 * 3;
        } else if(dateMode == 1) {
            textSize = DeviceUtils.getScreenHeight((Activity) context) / 100 * 4;
        } else if(dateMode == 2) {
            textSize = DeviceUtils.getScreenHeight((Activity) context) / 100 * 6;
        }
        dayWheel.textSize = textSize;
        monthWheel.textSize = textSize;
        yearWheel.textSize = textSize;
    }

    /**
     * Indices are turned back into values with no zero padding. Indices 90, 4 and 9 give
     * "1990-5-10" in mode 1, the same plus a trailing space in mode 0, and "1990" in mode 2.
     */
    private String getDateString() {
        StringBuffer buf = new StringBuffer();
        if (dateMode == 1) {
            buf.append(yearWheel.getCurrentItem() + MIN_YEAR).append("-")
                    .append((monthWheel.getCurrentItem() + 1)).append("-")
                    .append((dayWheel.getCurrentItem() + 1));
        } else if (dateMode == 0) {
            buf.append(yearWheel.getCurrentItem() + MIN_YEAR).append("-")
                    .append((monthWheel.getCurrentItem() + 1)).append("-")
                    .append((dayWheel.getCurrentItem() + 1)).append(" ");
        } else if(dateMode == 2) {
            buf.append(yearWheel.getCurrentItem() + MIN_YEAR);
        }
        return buf.toString();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onClick(View view) {
        // Neither branch dismisses the dialog. The listeners decide whether to call dismiss.
        if (view.equals(cancelButton)) {
            if (cancelClickListener != null) {
                cancelClickListener.onClick(view);
            }
        } else if (view.equals(okButton)) {
            if (confirmListener != null) {
                confirmListener.onConfirm(view, getDateString());
            }
        }
    }

    /**
     * Scrolling listener interface
     */
    public interface OnWheelScrollListener {
        /**
         * Callback method to be invoked when scrolling started.
         *
         * @param wheel
         *            the wheel view whose state has changed.
         */
        void onScrollingStarted(WheelView wheel);

        /**
         * Callback method to be invoked when scrolling ended.
         *
         * @param wheel
         *            the wheel view whose state has changed.
         */
        void onScrollingFinished(WheelView wheel);
    }

    /**
     * oldValue and newValue are wheel item indices. The listeners above add MIN_YEAR or 1 to them.
     */
    public static interface OnWheelChangedListener {

        void onChanged(WheelView wheel, int oldValue, int newValue);

    }
    /**
     * dateString has the format built by getDateString for the current mode.
     */
    public static interface OnDateConfirmListener {
        public void onConfirm(View v, String dateString);
    }


}
