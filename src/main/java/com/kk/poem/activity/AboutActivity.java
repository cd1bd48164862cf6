/*
 * Shows the app's About screen: the version label, links to the user and privacy agreements, an
 * update check, and two hidden diagnostics. onCreate looks up the views and registers this
 * activity as their click or long-click listener, and onClick and onLongClick then tell the views
 * apart by reference. A long press on the channel view shows the channel, the build type and build
 * info, and logs both push registration ids. Every third tap on the icon copies those ids to the
 * clipboard.
 */
package com.kk.poem.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.poem.R;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.SignatureUtils;
import com.kk.poem.util.StoragePaths;
import com.tencent.bugly.beta.Beta;
import com.umeng.message.PushAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

public class AboutActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener
{
	private static final String TAG = "AboutActivity";
	private ImageButton backButton;
	private TextView titleText;
	private Button checkUpdateButton;
	private View channelView;
	private TextView userProtocolText;
	private TextView privacyProtocolText;
	private ImageView iconImage;
	/**
	 * Counts taps on the icon for the life of the activity and is never reset, so the copy fires
	 * on taps 3, 6, 9 and so on.
	 */
	private int clickCount;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// Keeps the display on while this screen is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		backButton = (ImageButton) findViewById(R.id.image_back);
		titleText = (TextView) findViewById(R.id.title_only_bar_name);
		titleText.setText(R.string.setting_about_text);
		findViewById(R.id.title_only_bar_divider).setVisibility(View.VISIBLE);
		TextView versionText = (TextView) findViewById(R.id.version_tv_id);
		checkUpdateButton = (Button) findViewById(R.id.button_check_update);
		channelView = findViewById(R.id.view_channel);
		userProtocolText = (TextView) findViewById(R.id.text_user_protocol);
		privacyProtocolText = (TextView) findViewById(R.id.text_user_privacy_protocol);
		iconImage = (ImageView) findViewById(R.id.image_icon);

		FontUtils.applyFont(this, titleText);

		// Prefixes the stored version name with "v".
		versionText.setText("v" + StoragePaths.versionName);
		backButton.setOnClickListener(this);
		checkUpdateButton.setOnClickListener(this);
		// The channel view only reacts to a long press; a normal tap on it does nothing here.
		channelView.setOnLongClickListener(this);
		userProtocolText.setOnClickListener(this);
		privacyProtocolText.setOnClickListener(this);
		iconImage.setOnClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ErrorLogger.logEvent(this, "about_resume");
		ActivityTracker.track(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onClick(View v)
	{
		// The view fields compared here are the ones assigned in onCreate, so that setup must have
		// run first.
		if (v.equals(backButton))
		{
			finish();
		} else if (v.equals(checkUpdateButton))
		{
			// 检查更新前判断下是否有网络，以提示用户
			boolean hasNetwork = NetworkUtils.isNetworkAvailable(this);
			// With no network the upgrade check is skipped and a short toast is shown instead.
			if (hasNetwork)
				Beta.checkUpgrade();
			else
			{
				Toast.makeText(this, R.string.about_without_network, Toast.LENGTH_SHORT).show();
			}
		} else if (v.equals(userProtocolText))
		{
			Intent userProtocol = new Intent(this, UserProtocolActivity.class);
			// The user agreement and the privacy agreement open the same activity and differ only
			// by this extra, 10 here and 11 below.
			userProtocol.putExtra("param_url_type", 10);
			startActivity(userProtocol);
		} else if (v.equals(privacyProtocolText))
		{
			Intent userProtocol = new Intent(this, UserProtocolActivity.class);
			userProtocol.putExtra("param_url_type", 11);
			startActivity(userProtocol);
		} else if (v.equals(iconImage))
		{
			clickCount++;
			// A remainder of zero means the copy runs on the third, sixth and later taps, while
			// taps 1 and 2 do nothing.
			if (clickCount % 3 == 0)
			{
				String tokenInfor = "UMengPushDeviceToken: " + PushAgent.getInstance(this).getRegistrationId()+"\n"+"XiaomiPushRegId: "+MiPushClient.getRegId(this);
				// Uses the older text-only ClipboardManager from android.text, which stores plain
				// text through setText.
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(tokenInfor);
				Toast.makeText(this, "Push Key Copied!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onLongClick(View v)
	{
		if (v.equals(channelView))
		{
			// Builds a text such as "<channel>(Release)", or "(Release Piracy)" when the signing
			// digest differs; buildInfo is appended when the toast is shown.
			String message = DeviceUtils.getChannel((Context) this) + "(";

			if (DebugCheck.isDebuggable())
			{
				message += "Debug";
			} else
			{
				message += "Release";

				String md5 = getSignatureMd5();
				// Compares the hex digest of the first signing certificate with one fixed value.
				if (!md5.equals("29456c3896bddb65f3f5ee967caf084d"))
				{
					message += " Piracy";
				}
			}

			message += ")";

			Toast.makeText(this, message + StoragePaths.buildInfo, Toast.LENGTH_SHORT).show();

			Log.i(TAG, "UMengPushDeviceToken: " + PushAgent.getInstance(this).getRegistrationId());
			Log.i(TAG, "XiaomiPushRegId: "+MiPushClient.getRegId(this));
		}
		// Returning false leaves the long press unconsumed, so the view may still treat it as a
		// normal click.
		return false;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Returns the hex digest of the first signature found for this package, or the initial empty
	 * string when none is returned.
	 */
	private String getSignatureMd5() {
		String md5 = "";
		Signature[] signs = SignatureUtils.getSignatures(this, getPackageName());
		if(signs!=null && signs.length!=0) {
			md5 = DeviceUtils.hexDigest(signs[0].toByteArray());
		}
		
		return md5;
	}
}
