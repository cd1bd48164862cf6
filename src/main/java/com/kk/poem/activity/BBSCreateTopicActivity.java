/*
 * Edits and submits a forum topic with a title and a description. It either creates a new topic or
 * updates the one passed in the intent. onCreate reads the topic, edit type and group id, loads
 * the Chinese converter dictionary, and switches the labels to traditional script when
 * NetworkUtils2.isTraditionalChinese reports true. Two text watchers keep trimmed copies of the
 * fields in titleText and contentText and refresh the remaining-character counters. submitTopic
 * validates those copies, the network and the login, shows a loading dialog, then calls
 * createTopic or updateTopic. Both requests carry requestTag, which onDestroy cancels, and both
 * end in showSubmitSuccess or a delayed dismiss after a failure.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.account.UserManager;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.net.netbean.TopicInfoResp;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.net.request.TopicInfoRequest;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.ConfirmDialog2;
import com.kk.poem.view.LoadingDialog2;

import java.io.IOException;

public class BBSCreateTopicActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = "BBSCreateTopicActivity";
	
	private static final String addTopicPath = "api/topic/add.do";
    private static final String updateTopicPath = "api/topic/update.do";

	private TextView titleView;
	private EditText titleEdit;
	private EditText contentEdit;
	private Button submitButton;
	private TextView titleCountView;
	private TextView contentCountView;
	private ImageButton backButton;
	private ImageView titleSeparator;
	private ImageView contentSeparator;
	/**
	 * Non-null means update mode: the fields are prefilled, back exits without confirmation, and
	 * submit calls updateTopic instead of createTopic.
	 */
	private Topic editingTopic;
	/**
	 * Sent as the "type" parameter on create, and 0 when the extra is absent. It also picks the
	 * fallback failure toast and the success dialog title.
	 */
	private int editType;
    /**
     * Optional. It is appended to the create URL only when non-empty.
     */
    private String groupId;
	/**
	 * When true, every formatted label and dialog title built here passes through
	 * converter.toTraditional before display.
	 */
	private boolean useTraditional;
	private ChineseConverter converter;
	private LoadingDialog2 loadingDialog;
	
	/**
	 * The two length limits feed only the counter arithmetic in the watchers. maxLineCount drives
	 * isLineCountValid and its toast.
	 */
	private final int titleMaxLength = 15;
	private final int contentMaxLength = 120;
	private final int maxLineCount = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_bbs_create_topic);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		editingTopic = getIntent().getParcelableExtra("bbs_param_topic");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            editType = extras.getInt("bbs_param_topic_edit_type", 0);
            groupId = extras.getString("bbs_param_group_id");
        }
		converter = ChineseConverter.getInstance(getApplicationContext());
		try {
			converter.loadDictionary();
		} catch (IOException e) {
			// Takes file:line from the top frame of a fresh Throwable as the log location. The
			// screen still opens after a failed dictionary load.
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			ErrorLogger.logError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		}
		initViews();
		// useTraditional is still false while initViews runs. The initial counter labels set there
		// are not converted; they are converted from the first edit on.
		if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
			useTraditional = true;
			applyChineseVariant(true);
		}
		ActivityTracker.track(this);
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.create_topic_title);
		submitButton = (Button) findViewById(R.id.create_topic_submit_text);
		submitButton.setOnClickListener(this);
		backButton = (ImageButton) findViewById(R.id.image_back);
		backButton.setOnClickListener(this);
		titleEdit = (EditText) findViewById(R.id.bbs_create_topic_title_edit);
		contentEdit = (EditText) findViewById(R.id.bbs_create_topic_content_edit);
		titleEdit.addTextChangedListener(titleWatcher);
		contentEdit.addTextChangedListener(contentWatcher);
		// The focus listeners read the separator fields when they are called, so the lookups below
		// must run before any focus change reaches them.
		titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					titleSeparator.setBackgroundResource(R.color.yellow_cead53);
				} else {
					titleSeparator.setBackgroundResource(R.color.line_d3d2d6);
				}
			}
		});
		contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					contentSeparator.setBackgroundResource(R.color.yellow_cead53);
				} else {
					contentSeparator.setBackgroundResource(R.color.line_d3d2d6);
				}
			}
		});
		titleSeparator = (ImageView) findViewById(R.id.title_seperate_line);
		contentSeparator = (ImageView) findViewById(R.id.content_separate_line);
		titleCountView = (TextView) findViewById(R.id.title_count_warn_text);
		contentCountView = (TextView) findViewById(R.id.content_count_warn_text);
		// The counters start at the full limits, 15 and 120.
		updateTitleCount(titleMaxLength);
		updateContentCount(contentMaxLength);
		FontUtils.applyFont(getApplicationContext(), titleView, titleEdit, contentEdit, submitButton, titleCountView, contentCountView);
		// setText fires the watchers, so an edited topic fills titleText, contentText and both
		// counters just as typing would.
		if (editingTopic != null) {
			titleEdit.setText(editingTopic.getTitle());
			contentEdit.setText(editingTopic.getDescription());
		}
	}

	@Override
	public void onClick(View v) {
		// Both buttons hide the keyboard before acting.
		switch (v.getId()) {
		case R.id.image_back:
			hideKeyboard();
			handleBackPressed();
			break;
		case R.id.create_topic_submit_text:
			hideKeyboard();
			submitTopic();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Trimmed copies of the two fields, or "" when a field is blank. These, not the EditTexts, are
	 * what submit validates and sends.
	 */
	private String titleText = "";
	private String contentText = "";
	
	private void updateTitleCount(int count) {
		String s = String.format(getString(R.string.bbs_input_topic_title_count_warn), count);
		if (useTraditional) {
			s = converter.toTraditional(s);
		}
		titleCountView.setText(s);
	}
	
	private void updateContentCount(int count) {
		String s = String.format(getString(R.string.bbs_input_topic_content_count_warn), count);
		if (useTraditional) {
			s = converter.toTraditional(s);
		}
		contentCountView.setText(s);
	}
	
	/*
	 * 提交创建话题的请求
	 */
	private void submitTopic() {
		// Checks run in order: the title, the content, then the line count. Each failure returns
		// before the loading dialog is shown. For example, a title of only spaces is stored as ""
		// and triggers the title-empty dialog.
		if (titleText == null || TextUtils.isEmpty(titleText.trim())) {
			final ConfirmDialog2 dialog = new ConfirmDialog2(this);
			String s = getString(R.string.bbs_input_topic_title_empty);
			if (useTraditional) {
				s = converter.toTraditional(s);
			}
			dialog.setTitle(s);
			dialog.setCancelVisible(true);
			dialog.setOkVisible(false);
			dialog.setCancelText(R.string.dialog_cancel_text);
			dialog.setCancelListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			return;
		}
		if (contentText == null || TextUtils.isEmpty(contentText.trim())) {
			final ConfirmDialog2 dialog = new ConfirmDialog2(this);
			String s = getString(R.string.bbs_input_topic_content_empty);
			if (useTraditional) {
				s = converter.toTraditional(s);
			}
			dialog.setTitle(s);
			dialog.setCancelVisible(true);
			dialog.setOkVisible(false);
			dialog.setCancelText(R.string.dialog_cancel_text);
			dialog.setCancelListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			return;
		}
		// The line check runs on the trimmed content, so trailing newlines do not count. The toast
		// text is formatted with maxLineCount.
		if (!isLineCountValid(contentText)) {
			String s = String.format(getString(R.string.bbs_input_topic_content_lines_limit), maxLineCount);
			if (useTraditional) {
				s = converter.toTraditional(s);
			}
			showToast(s);
		} else {
			if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				showToast(R.string.network_disabled);
			} else {
				UserManager manager = UserManager.getInstance(getApplicationContext());
				// When the user is not logged in, login opens and no request is sent. The user has
				// to submit again after returning.
				if (!manager.isLoggedIn()) {
					gotoLogin();
					return;
				}
				// A new dialog is created on each submit, and the response handlers dismiss
				// whichever dialog this field holds.
				loadingDialog = new LoadingDialog2(this);
				loadingDialog.setCancelable(true);
				loadingDialog.show();
				if (editingTopic == null) {
					createTopic(titleText, contentText);
				} else {
					// The update is sent only when the topic has a non-empty id.
					if (!TextUtils.isEmpty(editingTopic.getTopicId())) {
                        updateTopic(editingTopic.getTopicId(), titleText, contentText);
                    }
				}
			}
		}
	}

	private void createTopic(String title, String description) {
		// Appends the title, the description and editType as "type", then groupId only when one
		// was supplied.
		String requestUrl = UrlBuilder.appendParam("http://forum.example/" + addTopicPath, "title", title);
		requestUrl = UrlBuilder.appendParam(requestUrl, "description", description);
		requestUrl = UrlBuilder.appendParam(requestUrl, "type", String.valueOf(editType));
        if (!TextUtils.isEmpty(groupId)) {
            requestUrl = UrlBuilder.appendParam(requestUrl, "groupId", groupId);
        }
		TopicInfoRequest request = new TopicInfoRequest(requestUrl, new Response.Listener<TopicInfoResp>() {

			@Override
			public void onResponse(TopicInfoResp response) {
				// Status -597 opens login, and 200 dismisses the loading dialog and shows the
				// success dialog. Any other status turns the loading dialog into a failure message
				// and shows a toast: the unauthorized text for -548, otherwise the server message.
				if (response.getStatus() == -597) {
					gotoLogin();
				} else if (response.getStatus() == 200) {
					if (loadingDialog != null)
						loadingDialog.dismiss();
					showSubmitSuccess();
				} else {
					if (loadingDialog != null)
						loadingDialog.setMessage(R.string.bbs_topic_publish_fail);
					if (response.getStatus() == -548) {
						showToast(R.string.bbs_create_topic_unauthorized);
					} else {
						if (!TextUtils.isEmpty(response.getMessage()))
							showToast(response.getMessage());
						else {
                            // With no server message, a fallback toast appears only for editType 0
                            // or 2. Other types show none.
                            if (editType == 0)
							    showToast(R.string.bbs_topic_publish_fail_2);
                            else if (editType == 2)
                                showToast(R.string.bbs_topic_publish_fail_3);
                        }
					}
					// The 1500 ms delay keeps the failure message in the loading dialog visible
					// before it is dismissed.
					submitButton.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if (loadingDialog != null)
								loadingDialog.dismiss();
						}
					}, 1500);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A transport failure closes the loading dialog at once and shows the
				// network-disabled toast.
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				showToast(R.string.network_disabled);
			}
		});
		request.setTag(requestTag);
		request.addToQueue();
	}

    private void updateTopic(String topicId, String title, String description) {
        String requestUrl = UrlBuilder.appendParam("http://forum.example/" + updateTopicPath, "topicId", topicId);
        requestUrl = UrlBuilder.appendParam(requestUrl, "title", title);
        requestUrl = UrlBuilder.appendParam(requestUrl, "description", description);
        // Unlike create, this uses BasicSecondRequest with a BasicResp. A failure with an empty
        // message and a status other than -548 shows no toast.
        BasicSecondRequest request = new BasicSecondRequest(requestUrl, new Response.Listener<BasicResp>() {

            @Override
            public void onResponse(BasicResp response) {
                if (response.getStatus() == -597) {
                    gotoLogin();
                    return;
                }
                if (response.getStatus() == 200) {
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    showSubmitSuccess();
                } else {
                    if (loadingDialog != null)
                        loadingDialog.setMessage(R.string.bbs_topic_publish_fail);
                    if (response.getStatus() == -548) {
                        Toast.makeText(getApplicationContext(), R.string.bbs_create_topic_unauthorized, Toast.LENGTH_LONG).show();
                    } else if (!TextUtils.isEmpty(response.getMessage())) {
                        Toast.makeText(getApplicationContext(), response.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    submitButton.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                        }
                    }, 1500);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                showToast(R.string.network_disabled);
            }
        });
        // Turns off Volley's response cache for this request.
        request.setShouldCache(false);
        request.setTag(requestTag);
        request.addToQueue();
    }

	private void gotoLogin() {
		Intent intent = new Intent(BBSCreateTopicActivity.this, LoginActivity.class);
		intent.putExtra("bbs_param_login_close_flag", true);
		startActivity(intent);
	}

	/**
	 * Any view in the window supplies the same window token, so contentEdit's token hides the
	 * keyboard whichever field has focus.
	 */
	private void hideKeyboard() {
		((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
	}
	
	/**
	 * Counts '\n' characters and requires fewer than maxLineCount of them, so at most 10 lines
	 * pass. For example, 9 newlines (10 lines) pass, and 10 newlines (11 lines) are rejected.
	 */
	private boolean isLineCountValid(String s) {
		char[] c = s.toCharArray();
		int count = 0;
		for (char cc : c) {
			if (cc == '\n') {
				count++;
			}
		}
		return count < maxLineCount;
	}

	private void handleBackPressed() {
		// Editing an existing topic, or leaving a new one with both fields blank, exits directly.
		// Otherwise a confirm dialog asks first, and OK finishes.
		if (editingTopic != null) {
			finish();
		} else if (TextUtils.isEmpty(titleText) && TextUtils.isEmpty(contentText)) {
			finish();
		} else {
			final ConfirmDialog2 dialog = new ConfirmDialog2(this);
			dialog.setTitle(R.string.bbs_input_topic_exit);
			dialog.setOkText(R.string.ok);
			dialog.setCancelText(R.string.cancel);
			dialog.setOkListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			dialog.setCancelListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	TextWatcher titleWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The counter shows the limit minus the trimmed length, so "  abc " leaves 12 of 15.
			// At 20 characters the value passed is -5.
			if (s.toString().trim().length() > 0) {
				titleText = s.toString().trim();
				int currentCount = titleMaxLength - titleText.length();
				updateTitleCount(currentCount);
			} else {
				titleText = "";
				updateTitleCount(titleMaxLength);
			}
		}
	};

	TextWatcher contentWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.toString().trim().length() > 0) {
				contentText = s.toString().trim();
				int currentCount = contentMaxLength - contentText.length();
				updateContentCount(currentCount);
			} else {
				contentText = "";
				updateContentCount(contentMaxLength);
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		// The hardware back key goes through the back button's click, so it also hides the
		// keyboard and may ask for confirmation.
		backButton.performClick();
	}
	
	private void showSubmitSuccess() {
		// The default title is replaced by the success text when editType is 2.
		final ConfirmDialog2 dialog = new ConfirmDialog2(this);
		dialog.setTitle(R.string.bbs_topic_publish_checking);
        if (editType == 2)
            dialog.setTitle(R.string.bbs_topic_publish_success);
		dialog.setOkVisible(false);
		dialog.setCancelVisible(true);
		dialog.setCancelText(R.string.dialog_cancel_text);
		dialog.setCancelListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (!isFinishing()) {
					finish();
				}
			}
		});
		dialog.show();
		// The dialog closes itself after 2000 ms. The isFinishing checks keep the timer and the
		// cancel button from both calling finish.
		submitButton.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				dialog.dismiss();
				if (!isFinishing()) {
					finish();
				}
			}
		}, 2000);
	}

	/**
	 * Replaces four labels with their converted text when traditional is true.
	 */
	private void applyChineseVariant(boolean traditional) {
		String s = getString(R.string.bbs_create_topic);
		if (traditional) {
			s = converter.toTraditional(s);
		}
		titleView.setText(s);
		s = getString(R.string.bbs_create_topic_submit);
		if (traditional) {
			s = converter.toTraditional(s);
		}
		submitButton.setText(s);
		s = getString(R.string.bbs_input_topic_title_hint);
		if (traditional) {
			s = converter.toTraditional(s);
		}
		titleEdit.setHint(s);
		s = getString(R.string.bbs_input_topic_content_hint);
		if (traditional) {
			s = converter.toTraditional(s);
		}
		contentEdit.setHint(s);
	}
	
	/**
	 * Shared by createTopic and updateTopic so that onDestroy can cancel either request.
	 */
	private Object requestTag = new Object();
	
	@Override
	protected void onDestroy() {
		// Pending requests are cancelled before super.onDestroy, so their listeners never touch
		// the destroyed views.
		RequestQueue queue = RequestQueues.getExistingQueue();
		if (queue != null) {
			queue.cancelAll(requestTag);
		}
		super.onDestroy();
	}
}
