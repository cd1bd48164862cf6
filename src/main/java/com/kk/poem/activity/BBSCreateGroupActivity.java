/*
 * Lets the user create a new circle or, when a Group arrives in the intent, edit that circle's
 * name, description and cover, then uploads the form as a multipart request. Two text watchers
 * keep groupName and groupDescription in step with the edit boxes, and the picker callback stores
 * the chosen cover in coverUri. submitGroup reads these three fields and checks them along with
 * network and login. It then hands them to createGroup when group is null, or to updateGroup
 * otherwise. Both request callbacks share the loadingDialog field and end in showResultAndFinish
 * on a 200 state, and temporary pictures are deleted on a background thread when the activity is
 * destroyed.
 */
package com.kk.poem.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.account.UserManager;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.media.ImagePicker;
import com.kk.poem.net.group.MultipartCallback;
import com.kk.poem.net.group.MultipartRequest;
import com.kk.poem.net.netbean.Group;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.view.ConfirmDialog2;
import com.kk.poem.view.LoadingDialog2;
import com.kk.poem.view.PicturePickerDialog;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import pub.devrel.easypermissions.EasyPermissions;

public class BBSCreateGroupActivity extends BaseActivity implements View.OnClickListener {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "BBSCreateGroupActivity";

    /**
     * The url of request for adding a new circle
     */
    private static final String ADD_GROUP_PATH = "api/group/add.do";

    /**
     * The url of request for updating the specified circle
     */
    private static final String UPDATE_GROUP_PATH = "api/group/update.do";

    /**
     * Null means create mode; a Group read from the intent extra switches the screen texts, the
     * cover check and the endpoint to edit mode.
     */
    private Group group = null;

    /**
     * Kept trimmed by nameWatcher, so an entry of only spaces is stored as empty and submitGroup
     * rejects it; groupDescription below is kept the same way by descriptionWatcher.
     */
    private String groupName = "";//圈名, the name of circle that will be created
    private String groupDescription = "";//圈描述, the description of group that will be created
    /**
     * Set only when the picked file exists on disk, and cleared by the clear button and after a
     * successful upload; in edit mode it stays null until a new cover is picked.
     */
    private Uri coverUri;//圈封面, the cover of circle

    /**
     * Created anew on each submission that passes the checks; the request callbacks dismiss
     * whichever instance is current.
     */
    private LoadingDialog2 loadingDialog;
    /**
     * Created lazily on first use and then kept, so onActivityResult can forward camera or album
     * results to it.
     */
    private PicturePickerDialog photoPicker;
    private TextView titleView,//标题, title text
            submitView;//确定, submit text
    private EditText titleEdit,//圈名, the name of circle that will be created
            contentEdit;//圈描述, the description of group that will be created
    private ImageButton coverButton;//上传圈封面, press it to select a new cover
    private View coverLayout;//the layout with circle's cover and clear button
    private ImageView coverImage;//圈封面, the cover of circle
    private TextView coverDescView;//上传圈封面, select cover text
    private ChineseConverter chineseConverter;
    /**
     * True only when NetworkUtils2.isTraditionalChinese; it decides whether labels are converted
     * and is passed to the picker's album label.
     */
    private boolean useTraditional;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_bbs_create_group);
        group = this.getIntent().getParcelableExtra("bbs_param_group");
        chineseConverter = ChineseConverter.getInstance(getApplicationContext());
        // A failed dictionary load is only logged and the screen still opens; element comes from a
        // fresh Throwable, so the log names this method's file and line.
        try {
            chineseConverter.loadDictionary();
        } catch (IOException e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(element.getFileName() + ":"
                    + element.getLineNumber(), e.toString());
        }
        initViews();
        ActivityTracker.track(this);
    }

    private void initViews() {
        View backImage = findViewById(R.id.image_back);
        backImage.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.create_group_title);
        submitView = (TextView) findViewById(R.id.create_group_submit_text);
        submitView.setOnClickListener(this);

        titleEdit = (EditText) findViewById(R.id.bbs_create_group_title_edit);
        contentEdit = (EditText) findViewById(R.id.bbs_create_group_content_edit);
        titleEdit.addTextChangedListener(nameWatcher);
        contentEdit.addTextChangedListener(descriptionWatcher);

        //change the line's color when the edit text has gained focus
        final ImageView groupNameLine = (ImageView) findViewById(R.id.group_name_seperate_line);
        final ImageView contentLine = (ImageView) findViewById(R.id.content_separate_line);
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean state) {
                if (state) {
                    groupNameLine.setBackgroundResource(R.color.yellow_cead53);
                } else {
                    groupNameLine.setBackgroundResource(R.color.line_d3d2d6);
                }
            }
        });

        contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean state) {
                if (state) {
                    contentLine.setBackgroundResource(R.color.yellow_cead53);
                } else {
                    contentLine.setBackgroundResource(R.color.line_d3d2d6);
                }
            }
        });

        coverButton = (ImageButton) findViewById(R.id.bbs_create_group_select_cover_btn);
        coverButton.setOnClickListener(this);
        coverLayout = findViewById(R.id.convert_layout);
        coverImage = (ImageView) findViewById(R.id.bbs_create_group_cover_img);
        coverDescView = (TextView) findViewById(R.id.bbs_create_group_cover_desc);
        ImageButton clearButton = (ImageButton) findViewById(R.id.bbs_create_group_cover_clear_btn);
        clearButton.setOnClickListener(this);

        // Must run after the views are looked up. applyChineseVariant runs after it, so when
        // conversion is on, its labels replace the title and submit text set here.
        fillGroupData();

        // useTraditional is set here, before any picker can be opened, so openCoverPicker later
        // passes the right flag to the album label.
        if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
            useTraditional = true;
            applyChineseVariant(true);
        }

        FontUtils.applyFont(getApplicationContext(), titleView, titleEdit, contentEdit, submitView, coverDescView);
    }

    /**
     * Fill the data when update the circle's information
     */
    private void fillGroupData() {
        // In create mode nothing is filled, so the layout's own texts, empty boxes and the visible
        // cover button stay as they are.
        if (group != null) {
            titleView.setText(R.string.bbs_update_group);
            submitView.setText(R.string.bbs_modify);
            titleEdit.setText(group.getName());
            contentEdit.setText(group.getDescription());
            // The cover button is hidden and the current cover shown instead, so in edit mode the
            // user must clear the cover before picking another.
            coverButton.setVisibility(View.GONE);
            coverLayout.setVisibility(View.VISIBLE);
            // imageUrl stays null when the group has no image, and that null is passed to the
            // loader as is, with the loading drawable given as placeholder.
            String imageUrl = null;
            if (!TextUtils.isEmpty(group.getImg())) {
                imageUrl = ImageLoader.addThumbnailSuffix(group.getImg());
            }
            ImageLoader.getInstance(this.getApplicationContext()).loadImageWithSize(imageUrl, coverImage, R.drawable.bbs_loading_img_shanzi);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Before the first openCoverPicker call there is no picker, so results are not forwarded.
        if (photoPicker != null) {
            photoPicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.bbs_create_group_select_cover_btn:
                // Without camera permission only the permission request is made; this method does
                // not open the picker on that path.
                if (!hasCameraPermission()) {
                    EasyPermissions.requestPermissions(this, getString(R.string.rationale_permissions_camera),
                            0, Manifest.permission.CAMERA);
                } else {
                    openCoverPicker();
                }
                break;
            case R.id.bbs_create_group_cover_clear_btn:
                // Clearing only resets coverUri and the views; in edit mode a later submit then
                // sends a null path.
                coverUri = null;
                coverButton.setVisibility(View.VISIBLE);
                coverLayout.setVisibility(View.GONE);
                break;
            case R.id.create_group_submit_text:
                hideKeyboard();
                submitGroup();
                break;

            default:
                break;
        }
    }

    private boolean hasCameraPermission() {
        return EasyPermissions.hasPermissions(this, new String[]{Manifest.permission.CAMERA});
    }

    private void openCoverPicker() {
        // The dialog is reused across taps, but its listener and album label are set again on
        // every call.
        if (photoPicker == null) {
            photoPicker = new PicturePickerDialog(this);
        }
        photoPicker.setListener(new ImagePicker.ResultListener() {
            @Override
            public void onImageSelected(Uri result) {
                if (result != null) {
                    String path = result.getPath();
                    // Only a URI whose path names an existing file is accepted; any other result
                    // is ignored and the earlier cover stays.
                    if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                        coverUri = result;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inScaled = false;
                        // A sample size of 4 decodes a quarter of the width and height, so a
                        // 4000x3000 photo previews as about 1000x750; only the preview is scaled,
                        // the upload later uses the file at path.
                        options.inSampleSize = 4;
                        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                        // If decoding fails, coverUri has already been set, so the file is still
                        // uploaded even though the views are left unchanged.
                        if (bitmap != null) {
                            coverButton.setVisibility(View.GONE);
                            coverLayout.setVisibility(View.VISIBLE);
                            coverImage.setImageBitmap(bitmap);
                        }
                    }
                }
            }
        });

        photoPicker.setAlbumLabel(useTraditional, chineseConverter);
        photoPicker.show();
    }

    private void submitGroup() {
        // groupName holds trimmed text, so input of only spaces fails here; the notice has only a
        // cancel button and submission stops.
        if ((groupName == null) || TextUtils.isEmpty(groupName.trim())) {
            ConfirmDialog2 dialog = new ConfirmDialog2(this);
            dialog.setTitle(R.string.bbs_create_group_name_empty);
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

        if ((groupDescription == null) || TextUtils.isEmpty(groupDescription.trim())) {
            ConfirmDialog2 dialog = new ConfirmDialog2(this);
            dialog.setTitle(R.string.bbs_create_group_description_empty);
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

        // hasImage is checked against the disk again here instead of relying on coverUri alone;
        // path stays null when no cover was picked.
        String path = null;
        if (coverUri != null) {
            path = coverUri.getPath();
        }

        boolean hasImage = false;
        if (!TextUtils.isEmpty(path)) {
            File pfile = new File(path);
            if (pfile.exists()) {
                hasImage = true;
            }
        }

        // A cover is required only for a new circle; in edit mode submission goes on and path may
        // be null.
        if ((group == null) && !hasImage) {
            ConfirmDialog2 dialog = new ConfirmDialog2(this);
            dialog.setTitle(R.string.bbs_create_group_cover_empty);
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

        // Network and login are checked after the form checks, so an incomplete form is reported
        // even when offline.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            showToast(R.string.network_disabled);
            return;
        }

        if (!UserManager.getInstance(getApplicationContext()).isLoggedIn()) {
            openLogin();
            return;
        }

        // The dialog is cancelable, so the user can close it while the request runs; the callbacks
        // below still run afterwards.
        loadingDialog = new LoadingDialog2(this);
        loadingDialog.setCancelable(true);
        loadingDialog.show();

        if (group == null) {
            createGroup(groupName, groupDescription, path);
        } else {
            updateGroup(group.getGroupId(), groupName, groupDescription, path);
        }
    }

    /**
     * Create a new group
     *
     * @param groupName        圈名, the name of circle that will be created
     * @param groupDescription 圈描述, the description of group that will be created
     * @param path             圈封面, the cover of circle
     */
    private void createGroup(String groupName, String groupDescription,
                             String path) {
        // LinkedHashMap keeps insertion order; besides name and description, the map carries
        // Content-Type set to media and Key-Content-Name set to img, passed to MultipartRequest
        // together with the file path.
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("name", groupName);
        map.put("description", groupDescription);
        map.put("Content-Type", "media");
        map.put("Key-Content-Name", "img");
        MultipartRequest request = new MultipartRequest();
        request.setCallback(new MultipartCallback() {

            @Override
            public void onNetworkError() {
                showToast(R.string.network_disabled);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(int state) {
                showToast(getString(R.string.bbs_create_group_create_failed)
                        + " code:" + state);
            }

            @Override
            public void onSuccess(int state, String errorMsg) {
                // A 200 state clears coverUri, closes the loading dialog and shows the result
                // notice. State -597 opens the login screen, and any other state shows the failure
                // text in the loading dialog, toasts the server message if there is one, and
                // closes the dialog after 1.5 seconds.
                if (state == 200) {
                    coverUri = null;
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    showResultAndFinish();
                } else if (state == -597) {
                    openLogin();
                } else {
                    if (loadingDialog != null) {
                        loadingDialog
                                .setMessage(R.string.bbs_topic_publish_fail);
                    }
                    if (!TextUtils.isEmpty(errorMsg)) {
                        showToast(errorMsg);
                    }

                    // submitView serves only as a handle for posting the delayed dismissal to the
                    // UI thread.
                    submitView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        }
                    }, 1500);
                }
            }
        });
        // In create mode path always names an existing file here, since submitGroup returns
        // earlier otherwise.
        request.submit("https://forum.example/" + ADD_GROUP_PATH, map, path);
    }

    /**
     * Update the information of the specified group, including groupId,
     * groupName,groupDescription and cover.
     *
     * @param groupId          圈id, group identification
     * @param groupName        圈名,  the name of group that will be created
     * @param groupDescription 圈描述,  the description of group that will be created
     * @param path             圈封面, the cover of circle
     */
    private void updateGroup(String groupId, String groupName,
                             String groupDescription, String path) {
        // Same fields as createGroup, with groupId first to name the circle being edited.
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("groupId", groupId);
        map.put("name", groupName);
        map.put("description", groupDescription);
        map.put("Content-Type", "media");
        map.put("Key-Content-Name", "img");
        MultipartRequest request = new MultipartRequest();
        request.setCallback(new MultipartCallback() {

            @Override
            public void onNetworkError() {
                showToast(R.string.network_disabled);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(int state) {
                showToast(getString(R.string.bbs_update_group_failed)
                        + " code:" + state);
            }

            @Override
            public void onSuccess(int state, String errorMsg) {
                // Same outcome handling as createGroup, except that the loading dialog shows the
                // update failure text.
                if (state == 200) {
                    coverUri = null;
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    showResultAndFinish();
                } else if (state == -597) {
                    openLogin();
                } else {
                    if (loadingDialog != null) {
                        loadingDialog
                                .setMessage(R.string.bbs_update_group_failed);
                    }
                    if (!TextUtils.isEmpty(errorMsg)) {
                        showToast(errorMsg);
                    }
                    submitView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        }
                    }, 1500);
                }
            }
        });
        // resubmit() is used instead of submit(), and path may be null when the cover was not
        // changed.
        request.resubmit("https://forum.example/" + UPDATE_GROUP_PATH, map, path);
    }

    /**
     * Shows a notice with only a cancel button and finishes the activity either when it is tapped
     * or after 2 seconds, whichever comes first; the isFinishing check keeps the later path from
     * calling finish a second time.
     */
    private void showResultAndFinish() {
        final ConfirmDialog2 dialog = new ConfirmDialog2(this);
        // A new circle gets the checking message and an edited one gets the change-ok message.
        if (group == null) {
            dialog.setTitle(R.string.bbs_create_group_checking);
        } else {
            dialog.setTitle(R.string.bbs_edit_change_ok);
        }
        dialog.setOkVisible(false);
        dialog.setCancelVisible(true);
        dialog.setCancelText(R.string.dialog_cancel_text);
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (!BBSCreateGroupActivity.this.isFinishing()) {
                    BBSCreateGroupActivity.this.finish();
                }
            }
        });
        dialog.show();
        submitView.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (!BBSCreateGroupActivity.this.isFinishing()) {
                    BBSCreateGroupActivity.this.finish();
                }
            }
        }, 2000);
    }

    /**
     * Empties the picturetemp folder under the storage root on a new thread, so deletion does not
     * block the main thread; only entries directly inside are removed, the folder stays, and
     * failed deletes are ignored.
     */
    private void clearTempPictures() {
        new Thread() {
            @Override
            public void run() {
                String dir = StoragePaths.rootPath + "picturetemp/";
                File tempDir = new File(dir);
                if (tempDir.exists() && tempDir.isDirectory()) {
                    File[] files = tempDir.listFiles();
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

    /**
     * Loads the create-screen labels and, only when traditional is true, converts them and writes
     * them to the views; with false nothing on screen changes.
     */
    private void applyChineseVariant(boolean traditional) {
        String title = getString(R.string.bbs_create_group);
        String submit = getString(R.string.bbs_create_topic_submit);
        String groupName = getString(R.string.bbs_create_group_name);
        String context = getString(R.string.bbs_create_group_description);
        String cover = getString(R.string.bbs_create_group_cover);
        if (traditional) {
            title = chineseConverter.toTraditional(title);//标题
            submit = chineseConverter.toTraditional(submit);//发帖
            groupName = chineseConverter.toTraditional(groupName);//圈名字
            context = chineseConverter.toTraditional(context);//圈描述
            cover = chineseConverter.toTraditional(cover);//圈封面

            titleView.setText(title);//标题
            submitView.setText(submit);//发帖
            titleEdit.setHint(groupName);//圈名字
            contentEdit.setHint(context);//内容
            coverDescView.setText(cover);//加封面
        }
    }

    private void hideKeyboard() {
        // Any view of this window supplies the token, so titleEdit's token serves whichever box
        // has focus.
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
    }

    private void openLogin() {
        // Login opens on top without finishing this screen, so the filled form is still there when
        // the user comes back.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("bbs_param_login_close_flag", true);
        startActivity(intent);
    }

    /**
     * After each edit stores the trimmed name; an entry of only spaces becomes empty.
     */
    private TextWatcher nameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {

            if (editable.toString().trim().length() > 0) {
                groupName = editable.toString().trim();
            } else {
                groupName = "";
            }
        }
    };
    /**
     * Works like nameWatcher but for the description box.
     */
    private TextWatcher descriptionWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.toString().trim().length() > 0) {
                groupDescription = editable.toString().trim();
            } else {
                groupDescription = "";
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Temporary pictures are removed on every destroy, whether or not an upload succeeded.
        clearTempPictures();
    }

}
