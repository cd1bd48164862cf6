/*
 * Shows and edits the signed-in user's nickname, gender, birthday and portrait, submits them as
 * one upload, then refreshes the stored account from the server. onCreate fills the form from
 * UserManager's cached UserInfo through updateField. Edits land in the nickname, gender, birthday
 * and avatarUri/portraitPath fields, which submitProfile reads into an ordered parameter map. On a
 * 200 result, onUpdateSuccess calls fetchMyInfo, which saves the server's copy into UserInfo,
 * redraws the form and sends local refresh broadcasts; a locally decoded portrait is cached under
 * the new thumbnail URL so it shows without a download. A local logout broadcast closes the
 * screen, and onDestroy cancels pending info requests and empties the temporary picture folder.
 */
package com.kk.poem.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.manager.sync.FavoriteSyncHelper;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.media.ImagePicker;
import com.kk.poem.net.netbean.MineInfoRet;
import com.kk.poem.net.netbean.NetUser;
import com.kk.poem.net.request.MineInfoRequest;
import com.kk.poem.net.userinfo.UploadListener;
import com.kk.poem.net.userinfo.UploadRequest;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.view.BirthDatePickerDialog;
import com.kk.poem.view.CircleImageView;
import com.kk.poem.view.GenderPickerDialog;
import com.kk.poem.view.PicturePickerDialog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 编辑个人资料
 */
public class MineInfoEditActivity extends BaseActivity implements View.OnClickListener, GenderPickerDialog.GenderPickerListener {
	private static final String TAG = "MineInfoEditActivity";
	private static final String MY_INFO_PATH = "api/profile/myInfo.do";
	private static final String UPDATE_INFO_PATH = "api/profile/updateInfo.do";

	/**
	 * These keys do two jobs: updateField switches on them to pick the view to refresh, and
	 * submitProfile uses them as the form parameter names.
	 */
	private final String nicknameKey = "nickname";
	private final String genderKey = "gender";
	private final String birthdayKey = "birthday";

	private EditText nicknameEdit;
	private ImageButton clearButton;
	private View genderLayout;
	private TextView genderText;
	private View birthLayout;
	private TextView birthText;
	private CircleImageView portraitView;
	
	private TextView saveButton;
	private UserManager accountManager;
	/**
	 * Edited values waiting to be submitted. nickname is written only by nicknameWatcher. gender
	 * and birthday hold numbers as text: a gender code, and a birthday in epoch milliseconds.
	 */
	private String nickname;
	private String gender;
	private String birthday;
	
	private PicturePickerDialog photoPicker;
	/**
	 * avatarUri and portraitPath are set together when the picker returns an existing file, and
	 * both are cleared after a successful update. A non-null avatarUri is what makes submitProfile
	 * add the media entries.
	 */
	private Uri avatarUri;
	/**
	 * Downsampled preview of the picked picture. It is kept until fetchMyInfo caches it under the
	 * server's portrait URL, or drops it on a request error.
	 */
	private Bitmap portraitBitmap;
	private String portraitPath;

	private LogoutReceiver logoutReceiver;

	/**
	 * Tag set on every fetchMyInfo request so that onDestroy can cancel them all in one call.
	 */
	private Object requestTag = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_mine_info_edit);
		
		accountManager = UserManager.getInstance(getApplicationContext());
		
		// initViews must run before loadUserInfo, because updateField writes into the views that
		// initViews looks up.
		initViews();
		
		ActivityTracker.track(this);
		registerLogoutReceiver();
		
		loadUserInfo();
	}

	private void initViews() {
		findViewById(R.id.image_back).setOnClickListener(this);
		saveButton = (TextView) findViewById(R.id.edit_mine_info_save);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setOnClickListener(this);
		
		Button logoutButton = (Button) findViewById(R.id.logout_btn);
		logoutButton.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.edit_mine_info_title);
		TextView PortraitText = (TextView) findViewById(R.id.portrait_text);
		TextView nicknameText = (TextView) findViewById(R.id.nickname_text);
		TextView genderTextView = (TextView) findViewById(R.id.gender_text);
		TextView birthdayTextView = (TextView) findViewById(R.id.birth_text);
		portraitView = (CircleImageView) findViewById(R.id.edit_mine_info_portrait);
		View portraitLayout = findViewById(R.id.edit_mine_info_portrait_layout);
		portraitView.setOnClickListener(this);
		portraitLayout.setOnClickListener(this);
		
		nicknameEdit = (EditText) findViewById(R.id.edit_nickname);
		nicknameEdit.addTextChangedListener(nicknameWatcher);
		// clearButton is assigned a few lines below. The listener only reads it when focus later
		// changes, so it is set by then.
		nicknameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					clearButton.setVisibility(View.VISIBLE);
					nicknameEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
				} else {
					clearButton.setVisibility(View.GONE);
					nicknameEdit.setGravity(Gravity.RIGHT);
				}
			}
		});
		
		clearButton = (ImageButton) findViewById(R.id.edit_nickname_clear_btn);
		clearButton.setOnClickListener(this);
		
		genderLayout = findViewById(R.id.gender_layout_bg);
		genderLayout.setOnClickListener(this);
		genderText = (TextView) findViewById(R.id.edit_gender);
		
		birthLayout = findViewById(R.id.birth_layout_bg);
		birthLayout.setOnClickListener(this);
		birthText = (TextView) findViewById(R.id.edit_birth);
		FontUtils.applyFont(getApplicationContext(), title, saveButton, PortraitText, nicknameText, nicknameEdit, genderTextView, genderText, birthdayTextView, birthText, logoutButton);
	}
	
	private void loadUserInfo() {
		UserInfo userInfo = accountManager.getUserInfo();

		// The setText inside updateField fires nicknameWatcher, which is how the nickname field
		// gets its initial value.
		updateField(MineInfoEditActivity.this.nicknameKey, userInfo.getNickname());
		
		// Stored as text so that updateField and submitProfile treat it like the other fields. For
		// example, gender 0 becomes "0", which is still sent and is shown as not filled in.
		gender = String.valueOf(userInfo.getGender());
		updateField(MineInfoEditActivity.this.genderKey, gender);
		
		birthday = String.valueOf(userInfo.getBirthday());
		updateField(MineInfoEditActivity.this.birthdayKey, birthday);
		
		String url = ImageLoader.addThumbnailSuffix(userInfo.getPortrait());
		ImageLoader.getInstance(getApplicationContext()).loadCircleImage(url, portraitView, R.drawable.ic_launcher);
	}
	
	private void registerLogoutReceiver() {
		IntentFilter filter = new IntentFilter();
		// This is the same action that logout() sends, so a logout started from any screen also
		// closes this one.
		filter.addAction("com.kk.poem.action.broadcast_bbs_logout");
		
		logoutReceiver = new LogoutReceiver();
		Context context = getApplicationContext();
		LocalBroadcastManager.getInstance(context).registerReceiver(logoutReceiver, filter);
	}

	private void unregisterLogoutReceiver() {
		if (logoutReceiver != null) {
			Context context = getApplicationContext();
			LocalBroadcastManager.getInstance(context).unregisterReceiver(logoutReceiver);
		}
	}
	
	private TextWatcher nicknameWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Input made only of whitespace becomes "", so submitProfile rejects it as empty.
			if (s.toString().trim().length() > 0) {
				nickname = s.toString().trim();
			} else {
				nickname = "";
			}
		}
	};
	
	private void submitProfile() {
		// The checks run in order: an empty nickname is reported before a missing network, and
		// nothing is sent unless both checks pass.
		if (TextUtils.isEmpty(nickname)) {
			showToast(R.string.bbs_edit_nickname_hint);
		} else if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			showToast(R.string.network_not_connect);
		} else {
			hideKeyboard();
			// LinkedHashMap keeps insertion order, so the media entries come before nickname,
			// gender and birthday in the request.
			LinkedHashMap<String, String> paramsMap = new LinkedHashMap<String, String>();
			// portrait
			if (avatarUri != null) {
				// The path is read again from the URI, and the media entries are added only if
				// that file still exists. portraitPath is then given to submit as the file to
				// upload; it is null when no new picture was picked.
				portraitPath = avatarUri.getPath();
				if (!TextUtils.isEmpty(portraitPath)) {
					File file = new File(portraitPath);
					if (file.exists()) {
						paramsMap.put("Content-Type", "media");
						paramsMap.put("Key-Content-Name", "portrait");
					}
				}
				

			}
			
			// nickname
			paramsMap.put(nicknameKey, nickname.trim());
			// gender
			if (!TextUtils.isEmpty(gender)) {
				paramsMap.put(genderKey, gender.trim());
			}
			// birthday
			if (!TextUtils.isEmpty(birthday)) {
				paramsMap.put(birthdayKey, birthday.trim());
			}

			UploadRequest request = new UploadRequest();
			request.setListener(new UploadListener() {

				@Override
				public void onStart() {
				}

				@Override
				public void onSuccess(int statusCode, String status) {
					// Only 200 counts as success. Other codes show the server's status text when
					// there is one, and a generic failure message otherwise.
					if (statusCode == 200) {
						showToast(R.string.bbs_edit_change_ok);
						onUpdateSuccess();
					} else if (statusCode == -597) { // 未登录
						showToast(R.string.login_bbs_fail);
					} else if(!TextUtils.isEmpty(status)) {
						showToast(status);						
					} else {
						showToast(R.string.bbs_edit_change_fail);
					}
				}

				@Override
				public void onFailure(int statusCode) {
					// The code is appended to the message, for example "<failure text> code:500".
					String change_fail = MineInfoEditActivity.this.getString(R.string.bbs_edit_change_fail);
					MineInfoEditActivity.this.showToast(change_fail + " code:" + statusCode);
				}

				@Override
				public void onNetworkError() {
					showToast(R.string.network_disabled);
				}
			});
			
			final String url = "https://forum.example/api/profile/updateInfo.do";
			request.submit(url, paramsMap, portraitPath);
		}
	}

	/**
	 * The pending portrait path and URI are cleared so that a later save without a new pick sends
	 * no file. portraitBitmap is left in place for fetchMyInfo's response to use.
	 */
	private void onUpdateSuccess() {
		fetchMyInfo();
		
		avatarUri = null;
		portraitPath = null;
	}
	
	@Override
	public void onClick(View v) {
		// Cases that open a dialog or another screen set this flag. Dropping focus from the
		// nickname box makes its focus listener hide the clear button and restore right alignment.
		boolean clearFocus = false;
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
			
		// 提交资料编辑
		case R.id.edit_mine_info_save:
			submitProfile();
			break;

		case R.id.gender_layout_bg:
			nicknameEdit.clearFocus();
			showGenderDialog();
			break;

		case R.id.birth_layout_bg:
			clearFocus = true;
			showBirthdayDialog();
			break;
			
		case R.id.edit_mine_info_portrait_layout:
			// Without camera permission, this tap only asks for it. pickPortrait runs on a later
			// tap, once hasCameraPermission returns true.
			if (!hasCameraPermission()) {// 相机权限
				EasyPermissions.requestPermissions(this, getString(R.string.rationale_permissions_camera), 0, Manifest.permission.CAMERA);
			} else {
				clearFocus = true;
				pickPortrait();
			}
			break;
			
		case R.id.edit_mine_info_portrait:
			clearFocus = true;
			openPortraitPreview();
			break;
			
		case R.id.edit_nickname_clear_btn:
			nicknameEdit.setText("");
			break;
			
		case R.id.logout_btn:
			clearFocus = true;
			logout();
			break;
		default:
			// Any other view id routed to this listener trips the debug assertion.
			DebugCheck.assertNotReached();
			break;		
		}
		
		if (clearFocus) {
			nicknameEdit.clearFocus();
		}
	}
	
    private boolean hasCameraPermission() {
    	return EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA);
    }

	/**
	 * Updates only the view matching the key; an unknown key changes nothing. Values that fail to
	 * parse fall back to 0, which both gender and birthday show as not filled in.
	 */
	private void updateField(String key, String value) {
		if (nicknameKey.equals(key)) {
			nicknameEdit.setGravity(Gravity.RIGHT);
			nicknameEdit.setText(value);
		} else if (genderKey.equals(key)) {
			int val = 0;
			try {
				val = Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
			// Gender mapping: 0 shows not filled in and 1 shows male. Every other value, such as 2
			// or -1, shows female.
			if (val == 0) {
				genderText.setText(R.string.not_fill_in);
			} else if (val == 1) {
				genderText.setText(R.string.bbs_edit_gender_male);
			} else {
				genderText.setText(R.string.bbs_edit_gender_female);
			}
		} else if (birthdayKey.equals(key)) {
			long birthday = 0;
			try {
				birthday = Long.parseLong(value);
			} catch (NumberFormatException e) {
			}
			// Birthday mapping: a value of zero or below, for example "0" from an unset account,
			// shows not filled in. Positive milliseconds are formatted by DeviceUtils.formatDate.
			if (birthday <= 0) {
				birthText.setText(R.string.not_fill_in);
			} else {
				String dateValue = DeviceUtils.formatDate(birthday);
				birthText.setText(dateValue);
			}
		}
	}
	
	//更新本地帐户信息
	private void fetchMyInfo() {		
		final String url = "https://forum.example/api/profile/myInfo.do";
		
		MineInfoRequest request = new MineInfoRequest(url, new Response.Listener<MineInfoRet>() {
			@Override
			public void onResponse(MineInfoRet response) {
				if (response != null) {
					NetUser netUser = response.getData();
					if (netUser != null) {

						// portrait
						UserInfo userInfo = accountManager.getUserInfo();
						// The portrait is updated only when the server returns a non-empty URL
						// that differs from the cached one.
						if (!TextUtils.isEmpty(netUser.getPortrait()) && !netUser.getPortrait().equals(userInfo.getPortrait())) {
							// The decoded preview is reused only if it is still usable. Otherwise
							// only the new URL is stored, and the image loads from the network
							// later.
							if (portraitBitmap != null && !portraitBitmap.isRecycled()) {
								String portrait = netUser.getPortrait();
								// The cache key puts "#W0#H0" in front of the sized URL. For
								// example, "a.jpg" becomes "#W0#H0a.jpg?ips_thumbnail/0/w/150/".
								// This same key goes out in the broadcast so that receivers hit
								// the cached bitmap.
								String thumbUrl = buildThumbnailUrl(portrait + "?ips_thumbnail/0/w/150/", 0, 0);
								ImageLoader.getInstance(getApplicationContext()).cacheBitmap(thumbUrl, portraitBitmap);
								ImageLoader.getInstance(getApplicationContext()).loadCircleFromCache(thumbUrl, 
										portraitView, 0);
								// Cleared after caching, so the preview is handed over once only.
								portraitBitmap = null;
								Intent intent = new Intent("com.kk.poem.action.broadcast_refresh_user_info_portrait");
								intent.putExtra("bbs_param_image_key", thumbUrl);
								Context context = getApplicationContext();
								LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
							}
							userInfo.setPortrait(netUser.getPortrait());
						}
						userInfo.setUserId(netUser.getUserId());
						userInfo.setNickname(netUser.getNickname());
						userInfo.setType(netUser.getType());
						userInfo.setGender(netUser.getGender());
						userInfo.setBirthday(netUser.getBirthday());
						// 保存个人信息
						userInfo.save();
						
						updateField(MineInfoEditActivity.this.nicknameKey, netUser.getNickname());
						updateField(MineInfoEditActivity.this.genderKey, String.valueOf(netUser.getGender()));
						updateField(MineInfoEditActivity.this.birthdayKey, String.valueOf(netUser.getBirthday()));
						
						// send broadcast
						Intent intent = new Intent("com.kk.poem.action.broadcast_refresh_user_info");
						Context context = getApplicationContext();
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Drops the preview so that a later successful fetch cannot cache a picture that
				// may be out of date.
				portraitBitmap = null;
				showToast(R.string.network_disabled);
			}
		});
		request.setTag(requestTag);
		// Turns off Volley's response cache, so every fetch goes to the network and returns the
		// server's current profile.
		request.setShouldCache(false);

		request.addToQueue();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// photoPicker is created lazily in pickPortrait and stays null before the first pick.
		// Forwarding lets it receive the camera or gallery result.
		if (photoPicker != null) {
			photoPicker.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void pickPortrait() {
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			showToast(R.string.network_not_connect);
		} else {
			if (photoPicker == null) {
				photoPicker = new PicturePickerDialog(this);
			}
			
			// The listener is replaced on every pick. Only an existing local file is accepted, and
			// the preview is then decoded off the main thread.
			photoPicker.setListener(new ImagePicker.ResultListener() {
				@Override
				public void onImageSelected(Uri uri) {
					if (uri != null) {
						String avatarPath = uri.getPath();
						if (!TextUtils.isEmpty(avatarPath)) {
							File file = new File(avatarPath);
							if (file.exists()) {
								avatarUri = uri;
								portraitPath = avatarPath;
								new PortraitDecodeTask().execute(avatarPath);
							}
						}
					}
				}
			});
			
			photoPicker.show();
		}
	}
	
	private void showGenderDialog() {
		GenderPickerDialog picker = new GenderPickerDialog(this);
		picker.setListener(this);
		picker.show();
	}
	
	private void showBirthdayDialog() {
		UserInfo info = accountManager.getUserInfo();
		// When the cached birthday is 0, the Calendar points at millisecond 0. The year is then
		// forced to 2008 below, while the month and day stay those of millisecond 0 in the device
		// time zone.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(info.getBirthday());
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		final BirthDatePickerDialog dialog = new BirthDatePickerDialog(this);
		dialog.setCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setConfirmListener(new BirthDatePickerDialog.OnDateConfirmListener() {

			@Override
			public void onConfirm(View v, String renewedDate) {
				try {
					// The chosen date is parsed in the default time zone to local midnight and
					// stored as a millisecond string. For example, "2000-05-20" becomes the
					// milliseconds for that midnight.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					Date date = df.parse(renewedDate);
					if (date != null) {
						MineInfoEditActivity.this.birthday = date.getTime()+"";
						MineInfoEditActivity.this.updateField(MineInfoEditActivity.this.birthdayKey, MineInfoEditActivity.this.birthday);
					}
				} catch (ParseException e) {
					// stacks[0] is this onConfirm frame, so the log records this file and line.
					StackTraceElement[] stacks = new Throwable().getStackTrace();
					StackTraceElement stack = stacks[0];
					ErrorLogger.logError(stack.getFileName() +":"+ stack.getLineNumber(), e.toString());
				}
				dialog.dismiss();
			}
		});
		if (info.getBirthday() == 0) {
			year = 2008;
		}
		dialog.showWithDate(year, month, day);
		
	}

	@Override
	public void onGenderSelected(int gender) {
		// Stored as decimal text, for example 1 becomes "1", which is the form submitProfile
		// sends.
		this.gender = ""+gender;
		updateField(genderKey, String.valueOf(gender));		
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nicknameEdit.getWindowToken(), 0);
	}
	
	/**
	 * The "#W<w>#H<h>" prefix is written before the original URL; the extra capacity of 12 leaves
	 * room for that prefix.
	 */
	private static String buildThumbnailUrl(String originalUrl, int w, int h) {
		StringBuilder urlBuilder = new StringBuilder(originalUrl.length() + 12);
		urlBuilder.append("#W").append(w).append("#H").append(h);
		urlBuilder.append(originalUrl);
		return urlBuilder.toString();
	}
	
	/**
	 * Decodes the picked file on a background thread and shows the result on the main thread via
	 * onPostExecute.
	 */
	private class PortraitDecodeTask extends AsyncTask<String, Integer, Bitmap> {
		
		@Override
		protected Bitmap doInBackground(String... params) {
			return decodeSampledBitmap(params);
		}
		
        protected Bitmap decodeSampledBitmap(String... params) {
             String imagePath = params[0];
        	// Decode bitmap with inSampleSize set
    		final BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inScaled = false;
    		// Each dimension is reduced to a quarter: a 4000x3000 photo decodes to 1000x750.
    		// Density scaling is turned off. A failed decode yields null, which showPortrait
    		// ignores.
    		options.inSampleSize = 4;
            Bitmap bitmap = null;
            try {
            	bitmap = BitmapFactory.decodeFile(imagePath, options);
			} catch (Exception e) {
			}
            return bitmap;
       }

        @Override
        protected void onPostExecute(Bitmap result) {
        	showPortrait(result);
        }
        
        protected void showPortrait(Bitmap bitmap) {
            super.onPostExecute(bitmap);            
            if (bitmap != null && !bitmap.isRecycled()) {
            	// Kept so that fetchMyInfo can cache it under the server's URL after a successful
            	// save.
            	portraitBitmap = bitmap;
    			if (portraitView != null) {
        			portraitView.setImageBitmap(bitmap);
        		}
    		}
        }
        
    }
	
	private void openPortraitPreview() {
		Intent intent =new Intent(this, ScaleImageViewActivity.class);
		UserInfo userInfo = accountManager.getUserInfo();
		// The preview shows the saved portrait URL from UserInfo, not a picture that was picked
		// but not yet saved.
		intent.putExtra("bbs_param_user_portrait_url", userInfo.getPortrait());
		startActivity(intent);
		
		
	}
	
	private void logout() {
		UserManager accounter = UserManager.getInstance(getApplicationContext());
		// LocalBroadcastManager.sendBroadcast delivers later on the main thread, after finish()
		// has run. This activity's own receiver therefore sees isFinishing and does nothing.
		accounter.logout();
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
				new Intent("com.kk.poem.action.broadcast_bbs_logout"));
		finish();
		// sync cache
		FavoriteSyncHelper.getInstance(this).connectSync(false, false);
	}
	
	private class LogoutReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The isFinishing check avoids calling finish a second time while the activity is
			// already closing.
			if (action.equals("com.kk.poem.action.broadcast_bbs_logout") && !isFinishing()) {
				finish();
			}
		}
	}
	
	private void clearPictureCache() {
		
		new Thread(){
			@Override
			public void run() {
				// Runs on a separate thread. Only the direct entries of the picturetemp folder are
				// deleted, and failed deletes are ignored.
				String picturetempPath = StoragePaths.rootPath + "picturetemp/";
				File folder = new File(picturetempPath);
				if (folder != null && folder.exists() && folder.isDirectory()) {
					File[] files = folder.listFiles();
					if (files != null) {
						for (File file : files) {
							if (file != null && file.exists()) {
								file.delete();
							}
						}
					}
				}
				
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling by requestTag stops fetchMyInfo callbacks from touching views or sending broadcasts
		// after the screen is gone.
		unregisterLogoutReceiver();
		// The null check covers the case where no request queue exists yet.
		RequestQueue queue = RequestQueues.getExistingQueue();
		if (queue != null) {
			queue.cancelAll(requestTag);
		}
		// 清理临时图片目录
		clearPictureCache();
	}
}
