/*
 * Inflates the guide layout into itself and keeps its line container, start button and failure
 * texts. startAnimation fades the lines in one after another and records that it ran, which
 * isAnimationStarted reports back; stopAnimation drops those animations again. The owner passes in
 * the search text and, once the databases are done, calls setUpdateComplete. After that, a tap on
 * the start button hands the search text to SplashView.openNext.
 */
package com.kk.poem.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kk.poem.R;

/**
 * The guide of the first launch: the app's features fade in one line after another, and once the
 * poem databases are ready a start button leads on (to the search for a query the app was started
 * with, else the main screen). A failure shows its prompt and reason instead.
 */
public class SplashGuideView extends FrameLayout implements View.OnClickListener {

    private final ViewGroup lines;
    private final View startButton;
    private final TextView failedPromptView;
    private final TextView failedReasonView;
    private String searchText;
    private boolean animationStarted;

    public SplashGuideView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_splash_guide, this, true);
        lines = (ViewGroup) findViewById(R.id.view_guide_lines);
        startButton = findViewById(R.id.view_guide_start);
        startButton.setOnClickListener(this);
        failedPromptView = (TextView) findViewById(R.id.view_splash_failed_prompt);
        failedReasonView = (TextView) findViewById(R.id.view_splash_failed_reason);
    }

    public boolean isAnimationStarted() {
        return animationStarted;
    }

    public void startAnimation() {
        animationStarted = true;
        for (int i = 0; i < lines.getChildCount(); i++) {
            Animation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(600);
            // Each line waits for the ones before it: at 600 ms each, the third line (i = 2)
            // starts at 1200 ms and is fully shown at 1800 ms.
            fadeIn.setStartOffset(i * 600L);
            // Keeps a waiting line at alpha 0 during its offset, so it does not show before its
            // turn.
            fadeIn.setFillBefore(true);
            lines.getChildAt(i).startAnimation(fadeIn);
        }
    }

    public void stopAnimation() {
        for (int i = 0; i < lines.getChildCount(); i++) {
            lines.getChildAt(i).clearAnimation();
        }
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setFailedPrompt(int resId) {
        failedPromptView.setText(resId);
    }

    public void setFailedReason(int resId) {
        failedReasonView.setText(resId);
    }

    /**
     * The databases are done; the start button shows unless they failed.
     */
    public void setUpdateComplete(boolean failed) {
        startButton.setVisibility(failed ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Only an Activity context can start the next screen and be finished; with any other
        // context the tap does nothing.
        if (getContext() instanceof Activity) {
            // Disabled before leaving so a second tap cannot open the next screen twice.
            startButton.setEnabled(false);
            SplashView.openNext((Activity) getContext(), searchText, false);
        }
    }
}
