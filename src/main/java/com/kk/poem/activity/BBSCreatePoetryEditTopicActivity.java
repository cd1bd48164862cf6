/*
 * Lets the user name a new poetry topic and publish it to the forum with the current cover image.
 * onCreate reads the stored user and builds a cover provider. initViews then wires the back and
 * save buttons, shows the nickname, picks the cover and attaches a text watcher that keeps
 * titleText in step with its field. A save click passes titleText through publishTopic, which
 * checks it and the network before sendCreateRequest builds the add request. On success the new
 * topic is opened in the viewer and also returned as this activity's result, and onDestroy cancels
 * any request still tagged with requestTag.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.account.CoverImageProvider;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.net.netbean.TopicInfoResp;
import com.kk.poem.net.request.TopicInfoRequest;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.AssetHelper;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.UrlBuilder;

public class BBSCreatePoetryEditTopicActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "BBSCreatePoetryEditTopicActivity";
	
	private static final String addTopicPath = "api/topic/add.do";
	
	private UserInfo userInfo;
	private CoverImageProvider coverProvider;
	private CoverImageProvider.CoverInfo coverInfo;
	
	/**
	 * Starts empty, so a save before any typing hits the empty-title toast in publishTopic.
	 */
	private String titleText = "";
	
	/**
	 * One tag object per activity instance. sendCreateRequest stamps it on its request and
	 * onDestroy cancels by it, so only this screen's requests are dropped.
	 */
	private Object requestTag = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_poetry_edit_topic);
		userInfo = UserManager.getInstance(getApplicationContext()).getUserInfo();
		coverProvider = new CoverImageProvider();
		initViews();
	}

	private void initViews() {
		findViewById(R.id.image_back).setOnClickListener(this);
		TextView etTitle = (TextView) findViewById(R.id.edit_poetry_title);
		EditText etContent = (EditText) findViewById(R.id.edit_poetry_content);
		etContent.addTextChangedListener(titleWatcher);
		Button btnSave = (Button) findViewById(R.id.edit_poetry_name_save_btn);
		btnSave.setOnClickListener(this);

		TextView tvName = (TextView) findViewById(R.id.edit_poetry_nickname);
		UserInfo info = UserManager.getInstance(getApplicationContext()).getUserInfo();
		if (info != null && !TextUtils.isEmpty(info.getNickname())) {
			tvName.setText(info.getNickname());
		}
		// coverInfo is null on the first run, so the provider's current cover is taken.
		// sendCreateRequest and the success handler later read its URL, so it must be set before
		// any save.
		if (coverInfo == null)
			coverInfo = coverProvider.getCurrentCover();
		AssetHelper assetHelper = new AssetHelper(getResources(), getApplicationContext());
		// The cover id is mapped to a drawable resource through AssetHelper and shown as the cover
		// view's background.
		findViewById(R.id.edit_poetry_cover).setBackgroundResource(assetHelper.getDrawableId(coverInfo.getId()));

		FontUtils.applyFont(getApplicationContext(), etTitle, etContent, tvName, btnSave);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityTracker.track(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.image_back) {
			finish();
		} else if (v.getId() == R.id.edit_poetry_name_save_btn) {
			publishTopic(titleText);
		}
	}

	/**
	 * Guards the request in order: an empty title shows the title hint toast, then an unavailable
	 * network shows the network toast. Only when both pass is the request sent.
	 */
	private void publishTopic(String title) {
		if (TextUtils.isEmpty(title)) {
			showToast(R.string.bbs_input_poetry_title_hint);
			return;
		}
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			showToast(R.string.network_disabled);
			return;
		}
		sendCreateRequest(title);
	}

	/**
	 * 发送创建话题请求
	 */
	private void sendCreateRequest(String title) {
		// The query is built one parameter at a time: the title, a fixed type of "1", and the
		// chosen cover's URL.
		String requestUrl = UrlBuilder.appendParam("http://forum.example/" + addTopicPath, "title", title);
		requestUrl = UrlBuilder.appendParam(requestUrl, "type", "1");
		requestUrl = UrlBuilder.appendParam(requestUrl, "cover", coverInfo.getUrl());
		TopicInfoRequest request = new TopicInfoRequest(requestUrl, new Response.Listener<TopicInfoResp>() {

			@Override
			public void onResponse(TopicInfoResp response) {
				// Status 200 builds a local Topic from the returned id plus the title, cover and
				// user fields held here. Status -597 opens login, -548 shows the unauthorized
				// toast, and any other status shows the server's message, or a generic failure
				// text when the message is empty.
				if (response.getStatus() == 200) {
					showToast(R.string.bbs_topic_publish_success);
					Topic topic = new Topic();
					topic.setTopicId(response.getData().getTopicId());
					topic.setTitle(titleText);
					topic.setCover(coverInfo.getUrl());
					topic.setCreatedUserId(userInfo.getUserId());
					topic.setCreatedNickname(userInfo.getNickname());
					// Both steps run: the viewer is started with the new topic, then the same
					// topic is set as RESULT_OK data and this screen closes.
					openTopicView(topic);
					finishWithTopic(topic);
				} else if (response.getStatus() == -597) {
					gotoLogin();
				} else if (response.getStatus() == -548) {
					showToast(R.string.bbs_create_topic_unauthorized);
				} else {
					if (!TextUtils.isEmpty(response.getMessage()))
						showToast(response.getMessage());
					else
						showToast(R.string.bbs_topic_publish_fail);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Any transport failure is reported with the network-disabled toast, whatever its
				// cause.
				showToast(R.string.network_disabled);
			}
		});
		request.setTag(requestTag);
		request.addToQueue();
	}

	private void gotoLogin() {
		Intent intent = new Intent(BBSCreatePoetryEditTopicActivity.this, LoginActivity.class);
		intent.putExtra("bbs_param_login_close_flag", true);
		startActivity(intent);
	}

	/**
	 * 打开编辑帖子界面
	 */
	private void openTopicView(Topic topic) {
		Intent intent = new Intent(this, BBSViewPoetryActivity.class);
		Bundle extras = new Bundle();
		extras.putParcelable("bbs_param_topic", topic);
		extras.putBoolean("bbs_param_poetry_edit_first", true);
		intent.putExtras(extras);
		startActivity(intent);
	}

	private void finishWithTopic(Topic topic) {
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		extras.putParcelable("bbs_param_topic", topic);
		intent.putExtras(extras);
		// The result uses the same "bbs_param_topic" key as the viewer intent, so the caller reads
		// the topic the same way.
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private TextWatcher titleWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Stores the whole text untrimmed, so a field holding only spaces counts as non-empty
			// in publishTopic's TextUtils.isEmpty check.
			if (s.toString().length() > 0) {
				titleText = s.toString();
			} else {
				titleText = "";
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		RequestQueue queue = RequestQueues.getExistingQueue();
		if (queue != null) {
			// Cancelled Volley requests do not deliver to their listeners, so no toast or activity
			// start runs after this screen is destroyed.
			queue.cancelAll(requestTag);
		}
	}
}
