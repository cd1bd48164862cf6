/*
 * Shows one image full screen from the URL in the "bbs_param_user_portrait_url" extra and finishes
 * at once if that extra is missing or empty. Loading waits for the first window focus, when the
 * screen width can be read. URLs on the listed image hosts get a 150-wide thumbnail in the small
 * view and a screen-width version in the large view, while other URLs load as they are into the
 * small view only. Tapping either view or pressing back closes the screen with the scale-out
 * animation.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.kk.poem.R;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.DeviceUtils;
import com.polites.android.GestureImageView;

/**
 * 查看大图
 */
public class ScaleImageViewActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = "ScaleImageViewActivity";

	private GestureImageView smallImageView;
	private GestureImageView largeImageView;

	private String imageUrl;
	/**
	 * Set on the first focus so that focus coming back later, for example after a dialog, does not
	 * reload the image.
	 */
	private boolean hasLoadedImage;

	public static final String THUMBNAIL_PARAM_PREFIX = "?ips_thumbnail/0/w/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_scale_image);

		Intent intent = getIntent();
		imageUrl = intent.getStringExtra("bbs_param_user_portrait_url");
		if (TextUtils.isEmpty(imageUrl)) {
			finish();
			return;
		}

		initViews();

		ActivityTracker.track(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if ((hasFocus) && !hasLoadedImage) {
			hasLoadedImage = true;
			loadImage();
		}
	}

	private void initViews() {
		smallImageView = (GestureImageView) findViewById(R.id.scale_image_small);
		largeImageView = (GestureImageView) findViewById(R.id.scale_image_large);

		findViewById(R.id.scale_image_small).setOnClickListener(this);
		findViewById(R.id.scale_image_large).setOnClickListener(this);
	}

	private void loadImage() {
		String path = imageUrl;
		if (path.contains("cdn-one.example") ||
				path.contains("cdn-two.example")||
				path.contains("cdn-two.example")) {
			// For an image URL P the thumbnail URL becomes P + "?ips_thumbnail/0/w/150/".
			String thumbnailPath = path + THUMBNAIL_PARAM_PREFIX + "150" + "/";
			smallImageView.setScaleType(ImageView.ScaleType.CENTER);
			ImageLoader.getInstance(getApplicationContext()).loadImageWithSize(
					thumbnailPath, smallImageView, 0);

			largeImageView.setVisibility(View.VISIBLE);
			largeImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// With a screen width of 1080 the large image is requested as imageUrl +
			// "?ips_thumbnail/0/w/1080/".
			String widthParam = THUMBNAIL_PARAM_PREFIX + DeviceUtils.getScreenWidth(this) + "/";
			String imagePath = imageUrl + widthParam;
			ImageLoader.getInstance(getApplicationContext()).loadImageWithSize(
					imagePath, largeImageView, 0);

		} else {
			smallImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			ImageLoader.getInstance(getApplicationContext()).loadImageWithSize(
					imageUrl, smallImageView, 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scale_image_small:
		case R.id.scale_image_large:
			finish();
			// No enter animation and the scale-out exit animation, the same as a back press.
			overridePendingTransition(0, R.anim.scaleimage_out);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, R.anim.scaleimage_out);
	}

}
