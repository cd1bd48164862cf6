/*
 * Shows a ConfirmDialog twice in a fresh activity, once per button. Each time, the test clicks
 * that button through the shown dialog and checks that the dialog closes. The shared calls list
 * then proves that each button ran only its own listener, in order.
 */
package com.kk.poem.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.kk.poem.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Each button of the confirm dialog runs its own listener and closes the dialog. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    @Test
    public void buttonsCallTheirListenersAndClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<String>();
        // Each pass builds a new dialog, so the listeners of one pass never see the other's click.
        for (int button : new int[] {R.id.view_confirm_ok, R.id.view_confirm_cancel}) {
            ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.setMessage("删除这首诗？");
            dialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calls.add("confirm");
                }
            });
            dialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calls.add("cancel");
                }
            });
            dialog.show();
            // The button is found on the latest dialog Robolectric saw shown.
            Dialog shown = ShadowDialog.getLatestDialog();
            shown.findViewById(button).performClick();
            assertFalse(shown.isShowing());
        }
        // OK ran only the confirm listener and cancel ran only the cancel listener, each once.
        assertEquals("[confirm, cancel]", calls.toString());
    }
}
