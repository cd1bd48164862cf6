/*
 * Static helpers the screen tests share: building an activity from an intent, reading a text view,
 * taking the next started screen, checking the last toast and searching a window for text. shows()
 * walks the shown view tree depth first. For a list it also builds, through the adapter, the rows
 * outside the visible range and searches them with has(). Those rows are not attached to a window,
 * so has() checks only each view's own visibility.
 */
package com.kk.poem.activity;

import static com.kk.poem.JobTestSupport.context;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the job tests of these screens share: opening a screen, reading its texts and what it starts. */
final class ForumScreens {

    /**
     * No instances; every member is static.
     */
    private ForumScreens() {
    }

    /**
     * Points the intent at the screen class, so callers pass an intent with only extras, then runs
     * setup() and returns the activity.
     */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(context(), screen)).setup().get();
    }

    /**
     * Throws NullPointerException when the id is not found, and ClassCastException when the view
     * is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The class name of the next screen the activity started, or null. */
    static String started(Activity a) {
        // Each call takes the next intent off the shadow's queue, so a second call sees the one
        // started after it.
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** A view of the popup window shown last. */
    static View popupView(int id) {
        // Reads the popup window shown last from the application shadow. It throws if no popup has
        // been shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    static boolean toasted(int resId) {
        // Compares against the latest toast only, so a later toast hides an earlier match.
        return context().getString(resId).equals(ShadowToast.getTextOfLatestToast());
    }

    /** Whether a shown text view under {@code v}, or a row of a shown list, contains {@code s}. */
    static boolean shows(View v, String s) {
        // isShown() is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!v.isShown()) {
            return false;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) {
            return true;
        }
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            Adapter rows = ((AdapterView<?>) v).getAdapter();
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < rows.getCount(); i++) {
                // Rows in the visible range are already child views, and the ViewGroup walk below
                // searches them. Only the others are built fresh from the adapter, with no view to
                // reuse.
                boolean laidOut = i >= list.getFirstVisiblePosition() && i <= list.getLastVisiblePosition();
                // has() is used for these fresh rows, because isShown() is false for a view that
                // is not attached to a window.
                if (!laidOut && has(rows.getView(i, null, (ViewGroup) v), s)) {
                    return true;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), s)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean has(View v, String s) {
        // Checks only the view's own visibility, since a detached row has no shown ancestors to
        // check.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().toString().contains(s)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (has(((ViewGroup) v).getChildAt(i), s)) {
                return true;
            }
        }
        return false;
    }

    static boolean shows(Activity a, String s) {
        // Searches the whole window, starting from its decor view.
        return shows(a.getWindow().getDecorView(), s);
    }
}
