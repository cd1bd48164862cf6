package com.kk.poem.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.kk.poem.R;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.provider.SettingsProvider;
import com.kk.poem.util.ActivityRegistry;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.AdIntervalConfig;
import com.kk.poem.util.AssetHelper;
import com.kk.poem.util.BackgroundPrefs;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.ShareHelper;
import com.kk.poem.view.ShareDialog;
import com.kk.poem.view.WxAccountGuideDialog;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class SettingActivity extends BaseActivity implements View.OnClickListener, Observer {

	public static final int PICK_BACKGROUND_REQUEST = 300;
	public static String sPendingText;
	public static String sPendingExtraText;

	private ImageButton backButton;
	private TextView titleText;
	
	private TextView fontsizeTitleText;
	private TextView fontsizeDetailText;
	
	private View fontSettingButton;
	private TextView fontSelectText;
	private TextView fontSelectDetailText;
	private TextView fontSelectedText;
	
	private View pickBackgroundButton;
	private TextView pickBackgroundSelectedText;
	
	private TextView fontSmallButton;
	private TextView fontMediumButton;
	private TextView fontLargeButton;
	
	private TextView recordHistoryText;
	private TextView recordHistoryDetailText;
	private ToggleButton recordHistoryToggle;
	
	private TextView downloadText;
	private TextView downloadDetailText;
	private RelativeLayout pushSettingButton;
	private RelativeLayout downloadButton;
	private RelativeLayout appRecommendButton;
	
	private TextView feedbackText;
	private TextView feedbackDetailText;
	private TextView aboutText;
	
	private RelativeLayout feedbackButton;
	private RelativeLayout aboutButton;
	private RelativeLayout weixinButton;
	
	private Button shareButton;
	private Button rewardButton;
	// 小红点
	private ImageView redDotView;

	private ChineseConverter chineseConverter;
	private ShareHelper mShareHelper;

	private String mBackgroundName = PickBackgroundActivity.DEFAULT_BACKGROUND;
	private String mBackgroundAlias = "默认背景";

	private AssetHelper mBackgroundResolver;

	private TextSizeResetReceiver mTextSizeResetReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		chineseConverter = ChineseConverter.getInstance(getApplicationContext());
		try {
			chineseConverter.loadDictionary();
		} catch (IOException e) {
			StackTraceElement traceElement = new Throwable().getStackTrace()[0];
			ErrorLogger.logError("" + traceElement.getFileName() + ":"
					+ traceElement.getLineNumber(), e.toString());
		}
		mBackgroundResolver = new AssetHelper(getResources(),
				getApplicationContext());
		bindViews();
		if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
			applyChineseVariant(true);
		} else {
			applyChineseVariant(false);
		}
		SettingsNotifier.getInstance().addObserver(this);
		loadBackgroundSetting();
		mShareHelper = new ShareHelper(this);
		registerSizeReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadUnreadCount();
		ActivityTracker.track(this);
		ErrorLogger.logEvent(this, "setting_resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		SettingsNotifier.getInstance().deleteObserver(this);
		unregisterSizeReceiver();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mShareHelper.handleActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case PICK_BACKGROUND_REQUEST:
			if (data != null) {
				String result = data
						.getStringExtra("pick_background_param_result_name");
				String alias = data
						.getStringExtra("pick_background_param_result_alias");
				if (!TextUtils.isEmpty(result)
						&& mBackgroundResolver.getDrawableId(result) != 0) {
					mBackgroundName = result;
				}
				if (!TextUtils.isEmpty(alias)) {
					mBackgroundAlias = alias;
				}
				if (!TextUtils.isEmpty(result) && !TextUtils.isEmpty(alias)) {
					BackgroundPrefs.BackgroundConfig config = new BackgroundPrefs.BackgroundConfig();
					config.name = result;
					config.alias = alias;
					BackgroundPrefs.save(SettingActivity.this, config);
					pickBackgroundSelectedText.setText(alias);
				}
			}
			break;
		default:
			break;
		}
	}

	private void registerSizeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.poem.action.broadcast_text_size_reset_by_configuration");
		mTextSizeResetReceiver = new TextSizeResetReceiver();
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(mTextSizeResetReceiver, filter);
	}

	private void unregisterSizeReceiver() {
		if (mTextSizeResetReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext())
					.unregisterReceiver(mTextSizeResetReceiver);
		}
	}

	private class TextSizeResetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			if (intent.getAction().equals(
					"com.kk.poem.action.broadcast_text_size_reset_by_configuration")) {
				// 字体大小重置后关闭当前页面
				finish();
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (v.equals(backButton)) {
			this.finish();
		} else if (v.equals(fontSmallButton)) {
			highlightFontSize(fontSmallButton);
			//第一个参数是context,第二个参数是字体大小级别
			if(SettingsProvider.setFontSize(this, 1)){
				Toast.makeText(this, R.string.fontsize_change_small, Toast.LENGTH_SHORT).show();
			}
			ErrorLogger.logEvent(this, "setting_fontsize_small");
		} else if (v.equals(fontMediumButton)) {
			highlightFontSize(fontMediumButton);
			if(SettingsProvider.setFontSize(this, 2)){
				Toast.makeText(this, R.string.fontsize_change_medium, Toast.LENGTH_SHORT).show();
			}
			ErrorLogger.logEvent(this, "setting_fontsize_middle");
		} else if (v.equals(fontLargeButton)) {
			highlightFontSize(fontLargeButton);
			if(SettingsProvider.setFontSize(this, 3)){				
				Toast.makeText(this, R.string.fontsize_change_big, Toast.LENGTH_SHORT).show();
			}
			ErrorLogger.logEvent(this, "setting_fontsize_large");
		} else if (v.equals(fontSettingButton)) {
			startActivity(new Intent(this, FontSettingActivity.class));
		} else if (v.equals(pickBackgroundButton)) {
			Intent pickBackground = new Intent(SettingActivity.this,
					PickBackgroundActivity.class);
			if (TextUtils.isEmpty(mBackgroundName)) {
				mBackgroundName = PickBackgroundActivity.DEFAULT_BACKGROUND;
			}
			pickBackground.putExtra("pick_background_param_result_name",
					mBackgroundName);
			startActivityForResult(pickBackground, PICK_BACKGROUND_REQUEST);
		} else if (v.equals(recordHistoryToggle)) {
			SettingsProvider.setRecordHistory(this, recordHistoryToggle.isChecked());	
			ErrorLogger.logEvent(this, "setting_save_history");
		} else if (v.equals(pushSettingButton)) {
			startActivity(new Intent(this, PushSettingActivity.class));
		} else if (v.equals(downloadButton)) {
			startActivity(new Intent(this, DownloadActivity.class));
		} else if (v.equals(appRecommendButton)) {
			startActivity(new Intent(this, TradeActivity.class));
		} else if (v.equals(feedbackButton)) {
			ActivityRegistry.openFeedback(this);
		} else if (v.equals(aboutButton)) {
			startActivity(new Intent(this, AboutActivity.class));
		} else if (v.equals(weixinButton)) {
			// 弹提示框
			new WxAccountGuideDialog(this).show();
			ErrorLogger.logEvent(this, "wx_account_report", "wx_account_channel",
					DeviceUtils.getChannel(this));
		} else if (v.equals(shareButton)) {
			if (!NetworkUtils.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.network_disabled,
						Toast.LENGTH_SHORT).show();
			} else {
				ShareDialog shareDialog = new ShareDialog(SettingActivity.this);
				shareDialog
						.setListener(new ShareDialog.ShareSelectListener() {
							@Override
							public void onShareSelected(ShareHelper.SharePlatform which) {
								
								if(which == ShareHelper.SharePlatform.WEIXIN_CIRCLE){
									String wxCircleTitle = getString(R.string.app_name);
									String wxCircleDescription = getString(R.string.share_content);
									mShareHelper.share(which, wxCircleTitle,
											wxCircleDescription, R.drawable.share_image,
											"http://download.example/poems/default.html" );
								}else if (which == ShareHelper.SharePlatform.WEIXIN) {
									String wxTitle = getString(R.string.app_name);
									String wxDescription = getString(R.string.share_content);
									mShareHelper.share(which, wxTitle,
											wxDescription, R.drawable.share_image,
											"http://download.example/poems/default.html" );
								} else if (which == ShareHelper.SharePlatform.SINA) {
									String sinaDescription = getString(R.string.share_content) +"http://download.example/poems/default.html";
									mShareHelper.share(which, "", sinaDescription,
											R.drawable.share_image, "");
								} else if (which == ShareHelper.SharePlatform.QZONE) {
									String qzoneTitle = getString(R.string.app_name);
									String qzoneDescription = getString(R.string.share_content);
									mShareHelper.share(which, qzoneTitle,
											qzoneDescription, R.drawable.share_image,
											"http://download.example/poems/default.html" );
								} else if (which == ShareHelper.SharePlatform.QQ) {
									String qqTitle = getString(R.string.app_name);
									String qqDescription = getString(R.string.share_content);
									mShareHelper.share(which, qqTitle,
											qqDescription, R.drawable.share_image_qq,
											"http://download.example/poems/default.html" );
								}
							}

						});
				shareDialog.show();
			}
		} else if (v.equals(rewardButton)) {
			if(!DeviceUtils.openAppMarket(this)){
				ActivityRegistry.openFeedback(this);
			}
		}
	}

	private void openWeixin() {
		IWXAPI api = WXAPIFactory.createWXAPI(getApplicationContext(),
				"YOUR_WX_APP_ID", false);
		if (!api.isWXAppInstalled()) {
			Toast.makeText(this, R.string.pls_install_wx, Toast.LENGTH_SHORT)
					.show();
		} else {
			api.registerApp("YOUR_WX_APP_ID");
			api.openWXApp();
			api.unregisterApp();
		}
	}

	@SuppressWarnings("deprecation")
	private void highlightFontSize(TextView view) {
		if (view.equals(fontSmallButton)) {
			fontSmallButton.setBackgroundResource(R.drawable.circle_left_corner_layout);
			fontSmallButton.setTextColor(getResources().getColor(R.color.white));
			
			clearBackground(fontMediumButton);
			fontMediumButton.setTextColor(getResources().getColor(R.color.text_gray_999999));
			
			clearBackground(fontLargeButton);
			fontLargeButton.setTextColor(getResources().getColor(R.color.text_gray_999999));
		} else if (view.equals(fontMediumButton)) {
			clearBackground(fontSmallButton);
			fontSmallButton.setTextColor(getResources().getColor(R.color.text_gray_999999));
			
			fontMediumButton.setBackgroundColor(getResources().getColor(R.color.yellow_cead53));
			fontMediumButton.setTextColor(getResources().getColor(R.color.white));
			
			clearBackground(fontLargeButton);
			fontLargeButton.setTextColor(getResources().getColor(R.color.text_gray_999999));
		} else if (view.equals(fontLargeButton)) {
			clearBackground(fontSmallButton);
			fontSmallButton.setTextColor(getResources().getColor(R.color.text_gray_999999));
			
			clearBackground(fontMediumButton);
			fontMediumButton.setTextColor(getResources().getColor(R.color.text_gray_999999));
			
			fontLargeButton.setBackgroundResource(R.drawable.circle_right_corner_layout);
			fontLargeButton.setTextColor(getResources().getColor(R.color.white));
		}
	}

	@SuppressWarnings("deprecation")
	private void clearBackground(TextView view) {
		if (android.os.Build.VERSION.SDK_INT < 16) {
			view.setBackgroundDrawable(null);
		} else {
			view.setBackground(null);
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		FontUtils.applyFont(
				this, titleText, shareButton, rewardButton);
		if(((SettingsNotifier.ThemeState) data).getMode() == 1){
			applyChineseVariant(true);
		}else{
			applyChineseVariant(false);
		}
	}

	private void loadBackgroundSetting() {
		BackgroundPrefs.BackgroundConfig config = new BackgroundPrefs.BackgroundConfig();
		BackgroundPrefs.load(this, config);

		if (!TextUtils.isEmpty(config.name)
				&& !PickBackgroundActivity.DEFAULT_BACKGROUND.equals(config.name)
				&& mBackgroundResolver.getDrawableId(config.name) != 0) {
			mBackgroundName = config.name;
			if (!TextUtils.isEmpty(config.alias)) {
				mBackgroundAlias = config.alias;
			} else {
				mBackgroundAlias = "默认背景";
			}
		}
		pickBackgroundSelectedText.setText(mBackgroundAlias);
	}

	private void applyChineseVariant(boolean traditional) {
		String title = getString(R.string.split_setting);
		String sina = getString(R.string.setting_fenxiang_text);
		String reward = getString(R.string.setting_guli_text);
		if (traditional) {
			title = chineseConverter.toTraditional(title);
			sina = chineseConverter.toTraditional(sina);
			reward = chineseConverter.toTraditional(reward);
		}
		titleText.setText(title);
		shareButton.setText(sina);
		rewardButton.setText(reward);
		String defaultFontSize = FontUtils.getFontDisplayName(NetworkUtils2.getFontPath(this), true);
		if (NetworkUtils2.isTraditionalChinese(this)){
			defaultFontSize += "(繁)";
		} else {
			defaultFontSize += "(简)";
		}
		
		fontSelectedText.setText(defaultFontSize);
	}

	private void bindViews() {
		backButton = (ImageButton) findViewById(R.id.image_back);
		titleText = (TextView) findViewById(R.id.title_only_bar_name);
		titleText.setText(R.string.split_setting);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
		findViewById(R.id.title_only_bar_divider).setVisibility(View.VISIBLE);
		
		fontsizeTitleText = (TextView) findViewById(R.id.fontsize_title_textview_id);
		fontsizeDetailText = (TextView) findViewById(R.id.fontsize_detail_title_textview_id);
		
		fontSettingButton = findViewById(R.id.setting_font_select_button_id);
		fontSelectText = (TextView) findViewById(R.id.font_select_setting_textview_id);
		fontSelectDetailText = (TextView) findViewById(R.id.font_select_detail_setting_textview_id);
		fontSelectedText = (TextView) findViewById(R.id.font_select_setting_selected_text);
		
		pickBackgroundButton = findViewById(R.id.setting_pick_background_button_id);
		pickBackgroundSelectedText = (TextView) findViewById(R.id.pick_background_setting_selected_text);
		
		fontSmallButton = (TextView) findViewById(R.id.fontsize_small_btn);
		fontMediumButton = (TextView) findViewById(R.id.fontsize_medium_btn);
		fontLargeButton = (TextView) findViewById(R.id.fontsize_large_btn);
		
		recordHistoryText = (TextView) findViewById(R.id.record_history_tv);
		recordHistoryDetailText = (TextView) findViewById(R.id.record_history_detail_tv);
		recordHistoryToggle = (ToggleButton) findViewById(R.id.setting_record_history_togglebutton_id);
		
		downloadText = (TextView) findViewById(R.id.functionpackagedownload_tv);
		downloadDetailText = (TextView) findViewById(R.id.functionpackagedownload_detail_tv);
		
		pushSettingButton = (RelativeLayout) findViewById(R.id.setting_functionpackagepush_button_id);
		downloadButton = (RelativeLayout) findViewById(R.id.setting_functionpackagedownload_button_id);
		appRecommendButton = (RelativeLayout) findViewById(R.id.setting_app_recommend_button_id);
		
		feedbackText = (TextView) findViewById(R.id.function_feedback_tv);
		feedbackDetailText = (TextView) findViewById(R.id.function_feedback_detail_tv);
		aboutText = (TextView) findViewById(R.id.text_about);
		
		feedbackButton = (RelativeLayout) findViewById(R.id.setting_feedback_button_id);
		aboutButton = (RelativeLayout) findViewById(R.id.setting_about_button_id);
		weixinButton = (RelativeLayout) findViewById(R.id.setting_weixin_button_id);
		
		shareButton = (Button) findViewById(R.id.setting_fenxiang_button_id);
		rewardButton = (Button) findViewById(R.id.setting_guli_button_id);
		redDotView = (ImageView) findViewById(R.id.image_reddot);
		FontUtils.applyFont(
				this, titleText, shareButton, rewardButton);
		// 添加事件监听
		backButton.setOnClickListener(this);
		
		fontSettingButton.setOnClickListener(this);
		pickBackgroundButton.setOnClickListener(this);
		
		recordHistoryToggle.setOnClickListener(this);
		
		pushSettingButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		appRecommendButton.setOnClickListener(this);
		
		feedbackButton.setOnClickListener(this);
		weixinButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);
		
		shareButton.setOnClickListener(this);
		rewardButton.setOnClickListener(this);
		
		fontSmallButton.setOnClickListener(this);
		fontMediumButton.setOnClickListener(this);
		fontLargeButton.setOnClickListener(this);
		
		int fontSize = SettingsProvider.getFontSize(this);
		if(fontSize <= 1){
			highlightFontSize(fontSmallButton);
		} else if (fontSize == 2){
			highlightFontSize(fontMediumButton);
		} else if (fontSize == 3){
			highlightFontSize(fontLargeButton);
		}
		
		if(AdIntervalConfig.isAdEnabled(this)) {
			appRecommendButton.setVisibility(View.VISIBLE); 
		}
		boolean isRecordHistoryOn = SettingsProvider.isRecordHistoryEnabled(this);
		recordHistoryToggle.setChecked(isRecordHistoryOn);
	}

	private void loadUnreadCount() {
		ActivityRegistry.getUnreadCount(new IUnreadCountCallback() {
			@Override
			public void onSuccess(final int count) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (count > 0) {
							redDotView.setVisibility(View.VISIBLE);
						} else {
							redDotView.setVisibility(View.INVISIBLE);
						}
					}
				});

			}

			@Override
			public void onError(int code, String error) {
			}
		});
	}

}
