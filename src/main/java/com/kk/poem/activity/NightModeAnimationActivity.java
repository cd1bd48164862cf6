/*
 * Plays a full-screen transition when the theme switches between day and night. The intent flag
 * picks the image and the immersive setting. The image then fades from 80% to full opacity, holds
 * for two seconds and fades back. The screen then reopens MainActivity and closes itself, and
 * because back presses are ignored the sequence always runs to the end.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.kk.poem.R;

/**
 * show animation while switching between day mode and night mode
 */
public class NightModeAnimationActivity extends BaseActivity {

    private ImageView animImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_nightmode_anim);
        animImage = (ImageView) findViewById(R.id.anim_img);
        // The single flag chooses both the background image and the argument passed to
        // setImmersiveMode.
        boolean night = getIntent().getBooleanExtra("param_poem_night_mode", false);
        if (night) {//night mode
            animImage.setImageResource(R.drawable.day_theme_bg);
            setImmersiveMode(true);
        } else {
            animImage.setImageResource(R.drawable.night_theme_bg);
            setImmersiveMode(false);
        }
        startFadeIn();
    }

    @Override
    protected boolean fitsSystemWindows() {
        return false;
    }

    private void startFadeIn() {
        // Half-second fade from 0.8 to full alpha. fillAfter keeps the final opacity during the
        // two-second hold instead of snapping back.
        Animation animation = new AlphaAnimation(0.8f, 1.0f);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animImage.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The Handler is built on the UI thread here, so the fade-out also runs there. The
                // whole sequence lasts about 500 + 2000 + 500 = 3000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startFadeOutAndFinish();
                    }
                }, 2000);
            }
        });
    }

    private void startFadeOutAndFinish() {
        Animation animation = new AlphaAnimation(1.0f, 0.8f);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animImage.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Intent intent = new Intent(NightModeAnimationActivity.this, MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity forward and finishes any activities
                // above it in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                // Called after finish so that this slide animation replaces the default transition
                // when leaving.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
    }

    @Override
    public void onBackPressed() {
        //forbid back key
    }
}
