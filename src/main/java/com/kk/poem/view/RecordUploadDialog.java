/*
 * Shows a bottom-anchored dialog where the user can play back a local audio recording, type a
 * two-part description and upload the audio with that text. Tapping start needs a logged-in user.
 * It saves the description locally, stops playback, hides the keyboard and then uploads on a new
 * thread. The uploader reports its states to a listener, which parses the JSON reply and posts
 * messages to a Handler that holds the dialog weakly, so the views are touched on the handler's
 * thread. A reply with status 200 and an article tells the callback, deletes the local record and
 * file, shows an optional result dialog and closes this dialog.
 */
package com.kk.poem.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.poem.R;
import com.kk.poem.data.RequestCallbacks;
import com.kk.poem.db.ActionRecorder;
import com.kk.poem.activity.LoginActivity;
import com.kk.poem.bean.LocalRecordInfo;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.account.UserManager;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.ImageUploader;
import com.kk.poem.media.AudioPlayer;
import com.kk.poem.net.netbean.AddReplyPoemArticleRet;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.netbean.PoemArticle;
import com.kk.poem.provider.RecordStore;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

/**
 * The upload dialog for a recorded audio file.
 */
public class RecordUploadDialog implements View.OnClickListener {
    private static final String TAG = "PoemRecordUploadDialog";

    /**
     * Handler message codes for a parsed reply and for a failed upload. They differ from the
     * uploader state codes 100 and 102, which the handler also accepts.
     */
    private static final int MSG_UPLOAD_SUCCESS = 2001;

    private static final int MSG_UPLOAD_FAILED = 2002;

    /**
     * Relative endpoint that uploadAudio appends to its base address.
     */
    private final String uploadPath = "api/article/addPoemAudio.do";

    private Context context;

    private ImageUploader uploader;

    private UploadHandler handler;

    private Dialog dialog;

    private Button cancelButton;

    private Button startButton;

    private TextView uploadingText;

    private ImageButton playButton;
    private EditText descEdit1;
    private EditText descEdit2;
    /**
     * Trimmed texts of the two description fields, kept current by the watchers. uploadAudio's
     * worker thread and updateDescription read these strings instead of the views.
     */
    private String descPart1 = "";
    private String descPart2 = "";

    private LocalRecordInfo recordInfo;

    /**
     * When set, neither the "saved locally" toast on cancel nor the result dialog after upload is shown.
     */
    private boolean saveLocal;

    private UserManager userManager;

    private UploadCallback callback;

    private UploadResultDialog.Listener resultListener;

    private AudioPlayer mediaPlayer;
    // 99: idle, 101: playing, 103: paused, 106: error
    private int playState = 99;

    /**
     * uploadState is FLAG_YES from the start of an upload until the uploader reports state 102 or
     * 103. While it is set, start taps are ignored and cancel asks for confirmation.
     */
    private final int FLAG_NO = 0;
    private final int FLAG_YES = 1;
    private int uploadState = FLAG_NO;

	/**
	 * Needs an Activity. With any other Context it returns early, leaving dialog null and no views
	 * bound, so show and dismiss do nothing. uploadListener and the text watchers are field
	 * initializers, so they already exist when this body runs.
	 */
	public RecordUploadDialog(Context context) {
        this.context = context;
        if (!(this.context instanceof Activity)) {
            DebugCheck.assertNotReached();
            return;
        }
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_poem_record_upload);
        // Back presses and outside touches don't close it, so closing goes through handleCancel or
        // a finished upload.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        uploader = new ImageUploader();
        uploader.setUploadListener(uploadListener);
        handler = new UploadHandler(this);
        userManager = UserManager.getInstance(this.context.getApplicationContext());

        bindViews(dialog);
	}
	private void bindViews(Dialog dialog) {
        cancelButton = (Button) dialog.findViewById(R.id.upload_cancel_btn);
        startButton = (Button) dialog.findViewById(R.id.upload_start_btn);
        cancelButton.setOnClickListener(this);
        startButton.setOnClickListener(this);

        uploadingText = (TextView) dialog.findViewById(R.id.uploading_text);

        playButton = (ImageButton) dialog.findViewById(R.id.upload_record_play_btn);
        playButton.setOnClickListener(this);

        descEdit1 = (EditText) dialog.findViewById(R.id.upload_record_desc_text_1);
        descEdit2 = (EditText) dialog.findViewById(R.id.upload_record_desc_text_2);
        descEdit1.addTextChangedListener(desc1Watcher);
        descEdit2.addTextChangedListener(desc2Watcher);

        FontUtils.applyFont(context, cancelButton, uploadingText, startButton, descEdit1, descEdit2);
    }
	/**
	 * Must be set before any click. togglePlay, uploadAudio and updateDescription read recordInfo
	 * without a null check.
	 */
	public void setRecordInfo(LocalRecordInfo recordInfo) {
        this.recordInfo = recordInfo;
    }

    public void setResultListener(UploadResultDialog.Listener listener) {
        resultListener = listener;
    }

    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }


    /**
     * Whether to skip the "saved locally" toast on cancel and the result dialog after upload.
     *
     * @param saveLocal
     */
    public void setSaveLocal(boolean saveLocal) {
        this.saveLocal = saveLocal;
    }

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload_cancel_btn:
                handleCancel();
                break;

            case R.id.upload_start_btn:
                // A second tap while an upload runs is dropped.
                if (uploadState == FLAG_YES) {
                    return;
                }
                ErrorLogger.logEvent(context, "poem_upload_record_click");
                // When logged out, the login screen opens and the dialog stays up, so the user has
                // to tap start again after logging in.
                if (!userManager.isLoggedIn()) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("bbs_param_login_close_flag", true);
                    context.startActivity(intent);
                    return;
                }

                // The description is saved to the local record first, so it is kept even if the
                // upload later fails.
                updateDescription();
                stopPlayback();
                hideKeyboard();
                uploadAudio();
                break;

            case R.id.upload_record_play_btn:
                togglePlay();
                break;
            default:
                break;
        }
	}

    /**
     * During an upload, cancel asks for confirmation. Confirming stops the uploader and closes
     * both dialogs, and it shows the saved-locally toast even when saveLocal is set. With no
     * upload running, the description is saved and the dialog closes, with the toast only when
     * saveLocal is false.
     */
    private void handleCancel() {
        if (uploadState == FLAG_YES) {
            final ConfirmDialog confirmDialog = new ConfirmDialog(context);
            confirmDialog.setCancelable(true);
            confirmDialog.setMessage(R.string.record_cancel_confirm);
            confirmDialog.setCancelText(R.string.cancel);
            confirmDialog.setConfirmText(R.string.ok);
            confirmDialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelUpload();
                    showToast(R.string.record_saved_local_text);
                    confirmDialog.dismiss();
                    RecordUploadDialog.this.dismiss();
                }
            });
            confirmDialog.show();
        } else {
            updateDescription();
            if (!saveLocal) {
                showToast(R.string.record_saved_local_text);
            }
            dismiss();
        }
    }

    private void uploadAudio() {
        // Set before the thread starts, so a quick second tap is already rejected.
        uploadState = FLAG_YES;
        new Thread() {
            @Override
            public void run() {
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                params.put("poemId", String.valueOf(recordInfo.poemId));
                // The two parts are joined with no separator: "Spring rain" and "at night" become
                // "Spring rainat night". When both are empty, a default string from resources is
                // sent.
                String text = descPart1 + descPart2;
                if (TextUtils.isEmpty(text)) {
                    text = context.getString(R.string.record_share_mine_desc_text);
                }
                params.put("content", text);
                // These two entries go into the same map as the form fields and are handed with
                // the file path to the uploader.
                params.put("Key-Content-Name", "audio");
                params.put("Content-Type", "audio/mp3");
                uploader.upload("http://forum.example/"
                        + uploadPath, params, recordInfo.localFile);
            }
        }.start();
    }

    private void cancelUpload() {
        if (uploader != null) {
            uploader.cancel();
        }
    }

	private ImageUploader.UploadListener uploadListener = new ImageUploader.UploadListener() {

		@Override
		public void onStateChanged(int state, long progress, long total, int code, String message) {
            // Maps uploader states to UI work. State 100 shows the uploading text, 101 only keeps
            // the flag set, 102 parses the reply and 103 reports a failure with the uploader's
            // code.
            switch (state) {
                case 100:
                    handler.sendEmptyMessage(100);
                    uploadState = FLAG_YES;
                    break;

                case 101:
                    uploadState = FLAG_YES;
                    // Progress is not shown.
                    break;

                case 102:
                    uploadState = FLAG_NO;

                    // The reply is parsed twice. First it is read as BasicResp to get the status,
                    // message and data. Only when status is 200 and data is present is it read
                    // again as AddReplyPoemArticleRet to get the article and message. Any
                    // exception during parsing, such as a null reply body, turns into
                    // MSG_UPLOAD_FAILED carrying code.
                    try {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        BasicResp resp = gson.fromJson(message, BasicResp.class);
                        int status = resp.getStatus();
                        String errMsg = resp.getMessage();
                        Object object = resp.getData();
                        PoemArticle article = null;
                        if (status == 200) {
                            if (object != null) {
                                AddReplyPoemArticleRet info = gson.fromJson(
                                        message, AddReplyPoemArticleRet.class);
                                errMsg = info.getMessage();
                                article = info.getData().getVo();
                            }
                            // For status 200, obj becomes the article, or else the message if it
                            // is non-empty, or else stays null. The handler opens the success path
                            // only when obj is a PoemArticle.
                            Message handlerMsg = handler.obtainMessage();
                            handlerMsg.what = MSG_UPLOAD_SUCCESS;
                            handlerMsg.arg1 = status;
                            if (article != null) {
                                handlerMsg.obj = article;
                            } else if (!TextUtils.isEmpty(errMsg)) {
                                handlerMsg.obj = errMsg;
                            }
                            handlerMsg.sendToTarget();
                        } else {
                            // A non-200 status also goes as MSG_UPLOAD_SUCCESS, with the server's
                            // message in obj. The handler shows that message as a toast.
                            Message handlerMsg = handler.obtainMessage();
                            handlerMsg.what = MSG_UPLOAD_SUCCESS;
                            handlerMsg.arg1 = status;
                            handlerMsg.obj = errMsg;
                            handlerMsg.sendToTarget();
                        }
                    } catch (Exception e) {
                        Message msg = handler.obtainMessage(MSG_UPLOAD_FAILED);
                        msg.arg1 = code;
                        handler.sendMessage(msg);
                    }
                    break;

                case 103:
                    uploadState = FLAG_NO;
                    Message msg = handler.obtainMessage(MSG_UPLOAD_FAILED);
                    msg.arg1 = code;
                    handler.sendMessage(msg);
                    break;

                default:
                    break;

            }
		}
	};

    /**
     * The callback runs before deleteLocalRecord, so the path it gets still names an existing file
     * during the call. The result dialog is skipped when saveLocal is set, and this dialog closes
     * last.
     */
    private void onUploadSuccess(PoemArticle article) {
        if (callback != null) {
            String filePath = recordInfo.localFile;
            callback.onUploadFinished(filePath, article);
        }

        deleteLocalRecord();

        if (!saveLocal) {
            UploadResultDialog resultDialog = new UploadResultDialog(context);
            if (resultListener != null) {
                resultDialog.setListener(resultListener);
            }
            resultDialog.setArticle(article);
            resultDialog.show();
        }

        dismiss();
    }

    /**
     * If paused, the player resumes. If playing, it pauses and no new player is made. In any other
     * state (idle, finished, error) the old player is released and a fresh one plays from the
     * start. For example, the first tap creates a player, the listener's state 3 sets 101, the
     * next tap pauses, state 4 sets 103, and a third tap resumes.
     */
    private void togglePlay() {
        boolean createPlayer = true;
        if (mediaPlayer != null) {
            if (playState == 103) {
                mediaPlayer.resume();
                return;          // resume the paused playback
            } else if (playState == 101) {
                mediaPlayer.pause();
                createPlayer = false;
            } else {
                mediaPlayer.releasePlayer(true, true);
            }
        }

        if (createPlayer) {
            String localFile = recordInfo.localFile;
            // If the path is empty or the file is gone, a toast is shown and mediaPlayer stays as
            // it was.
            if (TextUtils.isEmpty(localFile) || !new File(localFile).exists()) {
                Toast.makeText(context, R.string.record_audio_file_not_exists, Toast.LENGTH_SHORT).show();
            } else {
                mediaPlayer = new AudioPlayer(context.getApplicationContext());
                mediaPlayer.setListener(playListener);
                mediaPlayer.play(localFile);
            }
        }
    }

    /**
     * Acts only while audio is playing. A paused player is left alone until dismiss releases it.
     */
    private void stopPlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.releasePlayer(true, true);
        }
    }

    private AudioPlayer.Listener playListener = new AudioPlayer.Listener() {
        @Override
        public void onStateChanged(String type, int state, int extra, int extra2, int extra3) {
            // Player states 3 and 4 become playing (101) and paused (103) with matching icons.
            // States 5 and 7 return to idle (99) with the play icon. State -1 sets error (106) and
            // shows a toast without changing the icon.
            switch (state) {
                case 3:
                    playState = 101;
                    playButton.setImageResource(R.drawable.record_article_pause_btn_slt);
                    break;

                case 4:
                    playState = 103;
                    playButton.setImageResource(R.drawable.record_article_play_btn_slt);
                    break;

                case 5:
                case 7:
                    playState = 99;
                    playButton.setImageResource(R.drawable.record_article_play_btn_slt);
                    break;

                case -1:
                    playState = 106;
                    Toast.makeText(context, R.string.poem_play_fail,  Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Only records with a positive mId are updated. The text uses the same joining and default as
     * uploadAudio, the request goes through ActionRecorder with action 17, and its result is
     * ignored.
     */
    private void updateDescription() {
        if (recordInfo.mId > 0) {
            String text = descPart1 + descPart2;
            if (TextUtils.isEmpty(text)) {
                text = context.getString(R.string.record_share_mine_desc_text);
            }
            ActionRecorder.getInstance().execute(17,
                    context, recordInfo.mId, text, new RequestCallbacks.Callback() {
                @Override
                public void onResult(int status, Object object) {

                }
            });
        }
    }

    /**
     * Removes the stored row when mId is positive, then deletes the audio file. The boolean that
     * File.delete returns is not checked.
     */
    private void deleteLocalRecord() {
        if (recordInfo != null) {
            if (recordInfo.mId > 0) {
                if (!RecordStore.deleteRecord(context, recordInfo.mId)) {
                    DebugCheck.assertNotReached();
                }
            }
            if (!TextUtils.isEmpty(recordInfo.localFile)) {
                new File(recordInfo.localFile).delete();
            }
        }
    }

    /**
     * Anchors the dialog to the bottom edge with no decor padding, at full screen width and
     * content height. It runs on every show, just before dialog.show.
     */
    private void configureWindow() {
        final Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        final View decorView = window.getDecorView();
        decorView.setPadding(0, 0, 0, 0);
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    public void show() {
        // Skipped when the dialog was never built, is already visible, or its Activity is
        // finishing, so no window is attached to a closing Activity.
        if (dialog != null && !dialog.isShowing() && !((Activity) context).isFinishing()) {
            configureWindow();
            dialog.show();
            showKeyboard();
        }
    }

    /**
     * Can run more than once. After the first call mediaPlayer is null and the isShowing check
     * skips the second dismiss.
     */
    public void dismiss() {
        if (mediaPlayer != null) {
            // Stops what plays; the listener hears the stop and sets playState to 99.
            mediaPlayer.releasePlayer(true, true);
            mediaPlayer = null;
        }
        if (dialog != null  && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showToast(String text) {
        Toast.makeText(context, text,  Toast.LENGTH_SHORT).show();
    }

    private void showToast(int resId) {
        Toast.makeText(context, resId,  Toast.LENGTH_SHORT).show();
    }

    /**
     * Posted on the field's queue with a 500 ms delay, so it runs after dialog.show has returned.
     * It then makes the first field focusable, focuses it and asks the input method to show.
     */
    private void showKeyboard() {
        if (descEdit1 != null) {
            descEdit1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    descEdit1.setFocusable(true);
                    descEdit1.setFocusableInTouchMode(true);
                    descEdit1.requestFocus();
                    InputMethodManager inputManager =
                            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(descEdit1, 0);
                }
            },500);
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The first field's window token is the dialog's window, which is the window the keyboard
        // belongs to.
        inputManager.hideSoftInputFromWindow(descEdit1.getWindowToken(),0);
    }

    TextWatcher desc1Watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // While the trimmed text is 13 or more characters, each change moves focus to the
            // second field. Typing the 13th trimmed character is the point where the jump first
            // happens. Nothing limits how long the text can get.
            int charNum = s.toString().trim().length();
            if (charNum > 0 && charNum >= 13) {
                descEdit2.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Keeps the trimmed text, or an empty string for blank or whitespace-only input, for
            // upload and local save.
            if (s.toString().trim().length()>0) {
                descPart1 = s.toString().trim();
            } else {
                descPart1 = "";
            }
        }
    };

    TextWatcher desc2Watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().trim().length()>0) {
                descPart2 = s.toString().trim();
            } else {
                descPart2 = "";
            }

        }
    };

    /**
     * Keeps only a weak reference, so a message still in the queue doesn't hold the dialog and its
     * Activity context. Messages are dropped once the owner has been collected. It runs on the
     * looper of the thread that built the dialog.
     */
    private static class UploadHandler extends Handler {
		private WeakReference<RecordUploadDialog> ownerRef;

		public UploadHandler(RecordUploadDialog dialog) {
			ownerRef = new WeakReference<RecordUploadDialog>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			RecordUploadDialog owner = ownerRef.get();
			if (owner == null) {
				return;
			}
			switch (msg.what) {
                case 100:
                    owner.uploadingText.setVisibility(View.VISIBLE);
                    break;

                case 102:
                    owner.uploadingText.setVisibility(View.INVISIBLE);
                    break;

                case MSG_UPLOAD_SUCCESS:
                    owner.uploadingText.setVisibility(View.INVISIBLE);
                    int status = msg.arg1;
                    // A non-String obj leads to the success path only with status 200 and a
                    // PoemArticle. Every other case gives the generic failure toast.
                    if (msg.obj == null || !(msg.obj instanceof String)) {
                        Object data = msg.obj;
                        if (status == 200) {
                            if (data != null && data instanceof PoemArticle) {
                                owner.onUploadSuccess((PoemArticle) data);
                                return;
                            }
                        }
                        owner.showToast(R.string.file_upload_fail);
                    } else {
                        String message = msg.obj.toString();
                        // A String obj is shown as it stands only for a non-200 status. A status
                        // of 200 with a message but no article gets the generic failure toast. For
                        // example, status 500 with a server message shows that message.
                        if (status != 200 && !TextUtils.isEmpty(message)) {
                            owner.showToast(message);
                        } else {
                            owner.showToast(R.string.file_upload_fail);
                        }
                    }
                    break;

				case MSG_UPLOAD_FAILED:
					owner.uploadingText.setVisibility(View.INVISIBLE);
					// Upload failed
					if (msg.arg1 == 2000) {  // no network
						owner.showToast(R.string.network_disabled);
					} else {
                        owner.showToast(owner.context.getString(R.string.file_upload_fail)
                                + " code:" + msg.arg1);
					}
					break;

				default:
					break;
			}
		}
	};

    /**
     * Called on the handler's thread after a successful upload, with the local path and the
     * returned article. The file at that path is deleted right after the call returns.
     */
    public interface UploadCallback {
        void onUploadFinished(String filePath, PoemArticle article);

    }
}
