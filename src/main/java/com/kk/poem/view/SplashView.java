/*
 * Inflates the splash layout and shows or hides the updating note and the failure texts as the
 * owner reports progress. Two events must both happen before the next screen opens:
 * setUpdateComplete without failure, and goToNext. They may come in either order, and whichever
 * arrives second calls openNext. The launched flag keeps it to one launch. openNext is shared with
 * SplashGuideView.
 */
package com.kk.poem.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.activity.MainActivity;
import com.kk.poem.activity.PoemSearchActivity;

/**
 * The splash of every launch but the first: the app's name, a note while the poem databases are
 * copied and, if that fails, the failure and its reason. goToNext (the splash ad is over) opens
 * the next screen as soon as the databases are ready; never after a failure.
 */
public class SplashView extends FrameLayout {

    private final TextView updatingView;
    private final TextView failedPromptView;
    private final TextView failedReasonView;
    private String searchText;
    private boolean fromIMPushConversationlist;
    private boolean updateComplete;
    private boolean updateFailed;
    private boolean nextRequested;
    private boolean launched;

    public SplashView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_splash, this, true);
        updatingView = (TextView) findViewById(R.id.view_splash_updating);
        failedPromptView = (TextView) findViewById(R.id.view_splash_failed_prompt);
        failedReasonView = (TextView) findViewById(R.id.view_splash_failed_reason);
    }

    /**
     * Opens the search for a query the app was started with, else the main screen, and closes the
     * splash.
     */
    static void openNext(Activity activity, String searchText, boolean fromIMPushConversationlist) {
        Intent intent;
        // A non-empty query wins and goes to the search screen without the push flag; only the
        // main screen gets that flag.
        if (!TextUtils.isEmpty(searchText)) {
            intent = new Intent(activity, PoemSearchActivity.class);
            intent.putExtra("input_search", searchText);
        } else {
            intent = new Intent(activity, MainActivity.class);
            intent.putExtra("param_im_push_conversation_list", fromIMPushConversationlist);
        }
        activity.startActivity(intent);
        // Finishing the splash takes it off the back stack, so going back from the next screen
        // does not return here.
        activity.finish();
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setFromIMPushConversationlist(boolean fromIM) {
        fromIMPushConversationlist = fromIM;
    }

    public void setIsUpdating(boolean updating) {
        // INVISIBLE rather than GONE keeps the note's space, so the layout does not shift when the
        // note hides.
        updatingView.setVisibility(updating ? View.VISIBLE : View.INVISIBLE);
    }

    public void setFailedPrompt(int resId) {
        failedPromptView.setText(resId);
    }

    public void setFailedReason(int resId) {
        failedReasonView.setText(resId);
    }

    /**
     * The databases are done; failed means they could not be prepared and the app stays here.
     */
    public void setUpdateComplete(boolean failed) {
        updateComplete = true;
        updateFailed = failed;
        // goToNext came first; it is honoured now that the databases are done.
        if (nextRequested) {
            goToNext();
        }
    }

    public void goToNext() {
        // The request is remembered even when it cannot be met yet, so setUpdateComplete can
        // replay it.
        nextRequested = true;
        // After a failure nothing opens and the splash stays on screen. launched stops a second
        // launch if goToNext is called again.
        if (updateComplete && !updateFailed && !launched && getContext() instanceof Activity) {
            launched = true;
            openNext((Activity) getContext(), searchText, fromIMPushConversationlist);
        }
    }
}
