/*
 * Collects a phone number to start a password reset, asking for the RECEIVE_SMS permission on
 * start and again when Next is pressed without it. A valid number is sent with a hashed token
 * through PhoneInfoRequest, and the response listener picks the next step. Status 200 with data
 * "true" opens ValidatePhoneActivity with the number, -404 offers to open registration, and other
 * known statuses show toasts. While the request is pending the inputs are unclickable and a
 * loading dialog is shown, and both the response and the error listener undo this first.
 * Permission results are forwarded to EasyPermissions, which calls the callbacks at the end of the
 * class.
 */
package com.kk.poem.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.net.netbean.PhoneInfoResp;
import com.kk.poem.net.request.PhoneInfoRequest;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.view.ConfirmDialog2;
import com.kk.poem.view.LoadingDialog2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 重置密码页面
 */

public class ResetPasswordActivity extends BaseActivity implements
        View.OnClickListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    private View backImageView;

    private EditText phoneEditText;
    private View clearPhoneButton;

    private Button nextButton;

    /**
     * Holds the most recently created loading dialog so hideLoading can dismiss it; it is null
     * until the first request.
     */
    private LoadingDialog2 loadingDialog;

    /**
     * Request code passed to EasyPermissions and compared in onPermissionsGranted and
     * onPermissionsDenied to recognise the SMS request.
     */
    private static final int REQUEST_CODE_SMS = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_reset_password);

        initViews();
        setListeners();

        // Asking here does not block the screen; if the permission is still missing, onClick asks
        // again instead of sending the request.
        if (!hasSmsPermission()) {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_permissions_sms),
                    REQUEST_CODE_SMS, Manifest.permission.RECEIVE_SMS);
        }
    }

    private void initViews() {
        backImageView = findViewById(R.id.image_back);

        TextView titleBarName = (TextView) findViewById(R.id.title_only_bar_name);
        titleBarName.setText(R.string.reset_password);
        findViewById(R.id.title_only_bar_divider).setVisibility(View.VISIBLE);

        phoneEditText = (EditText) findViewById(R.id.et_phone_number);
        clearPhoneButton = findViewById(R.id.btn_phone_cancel);

        nextButton = (Button) findViewById(R.id.btn_next);
    }

    private void setListeners() {
        backImageView.setOnClickListener(this);

        clearPhoneButton.setOnClickListener(this);

        nextButton.setOnClickListener(this);

        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while the field has text: typing one digit shows it,
                // and deleting that digit hides it again.
                if (s.length() > 0) {
                    clearPhoneButton.setVisibility(View.VISIBLE);
                } else {
                    clearPhoneButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 设置按钮和输入框是否可点击
     *
     * @param isClickable
     */
    private void setInputsClickable(final boolean isClickable) {

        // Called with false before the request is queued and with true in both listeners, so Next
        // ignores presses while one request is pending.
        this.nextButton.setClickable(isClickable);

        this.clearPhoneButton.setClickable(isClickable);

        this.phoneEditText.setClickable(isClickable);
    }

    private void showLoading() {
        // A new dialog is created for each request and replaces the field, so hideLoading
        // dismisses only the latest one.
        loadingDialog = new LoadingDialog2(this);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    private void hideLoading() {
        // The null check covers a call before any dialog has been created.
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the stored fields rather than by id.
        if (v.equals(backImageView)) {
            finish();
        } else if (v.equals(clearPhoneButton)) {
            phoneEditText.setText("");
        } else if (v.equals(nextButton)) {
            // Without RECEIVE_SMS no request is sent; after granting it the user must press Next
            // again.
            if (!hasSmsPermission()) {
                EasyPermissions.requestPermissions(this, getString(R.string.rationale_permissions_sms),
                        REQUEST_CODE_SMS, Manifest.permission.RECEIVE_SMS);
            } else {
                requestPhoneVerification();
            }
        }
    }

    private void requestPhoneVerification() {

        // checkPhoneInput shows its own toast on failure, so nothing more happens here when it
        // returns false.
        if (checkPhoneInput()) {
            Map<String, String> params = new HashMap<String, String>();

            final String phone = phoneEditText.getText().toString();
            params.put("phone", phone);
            params.put("type", "1");
            // The token is the DeviceUtils.hexDigest of the fixed key string followed by the phone
            // number, taken as bytes in the platform default charset.
            StringBuilder result = new StringBuilder();
            result.append("YOUR_TOKEN_SALT");// API密钥
            result.append(phone);
            String token = DeviceUtils.hexDigest(result.toString().getBytes());
            params.put("token", token);

            // The inputs are locked and the dialog shown before the request is queued, so a fast
            // response cannot run before them.
            setInputsClickable(false);
            showLoading();
            PhoneInfoRequest request = new PhoneInfoRequest(
                    "https://api.example/oauth/auth.do", params,
                    new Response.Listener<PhoneInfoResp>() {
                        @Override
                        public void onResponse(PhoneInfoResp response) {
                            // Unlocking and hiding come before any branch, so every status,
                            // including unexpected ones, leaves the screen usable.
                            setInputsClickable(true);
                            hideLoading();
                            if (response.getStatus() == 200) {
                                String isAlready = response.getData();
                                // Only the exact string "true" moves on; any other value,
                                // including null, reaches the debug assertion and the user stays
                                // here.
                                if ("true".equals(isAlready)) {
                                    Intent i = new Intent(ResetPasswordActivity.this,
                                            ValidatePhoneActivity.class);
                                    i.putExtra("param_phone_number", phone);
                                    i.putExtra("param_phone_option", "reset_password");
                                    startActivity(i);

                                    // This screen is finished so going back from the validation
                                    // screen does not return to it.
                                    finish();
                                } else {
                                    DebugCheck.assertNotReachedMessage("response.isData():" + isAlready);
                                }
                            } else if (response.getStatus() == -500) {
                                Toast.makeText(ResetPasswordActivity.this,
                                        R.string.network_disabled, Toast.LENGTH_SHORT).show();
                            } else if (response.getStatus() == -404) {
                                showRegisterPrompt();
                            } else if (response.getStatus() == -400) {
                                Toast.makeText(ResetPasswordActivity.this,
                                        response.getMessage(), Toast.LENGTH_SHORT).show();
                            } else if (response.getStatus() == -403) {
                                Toast.makeText(ResetPasswordActivity.this,
                                        response.getMessage(), Toast.LENGTH_SHORT).show();
                            } else if (response.getStatus() == -405) {
                                Toast.makeText(ResetPasswordActivity.this,
                                        R.string.network_disabled, Toast.LENGTH_SHORT).show();
                                DebugCheck.assertNotReachedMessage("response.getStatus():" + response.getStatus());
                            } else {
                                DebugCheck.assertNotReachedMessage("response.getStatus():" + response.getStatus());
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            setInputsClickable(true);
                            hideLoading();
                            Toast.makeText(ResetPasswordActivity.this,
                                    R.string.network_disabled, Toast.LENGTH_SHORT).show();

                        }
                    }
            );
            // Caching is off, so each press of Next reaches the server instead of reusing an
            // earlier response.
            request.setShouldCache(false);
            request.addToQueue();
        }
    }

    /**
     * 提示注册为会员
     */
    private void showRegisterPrompt() {
        // Declared final so the anonymous listeners below can dismiss this same dialog.
        final ConfirmDialog2 dialog = new ConfirmDialog2(this);
        dialog.setTitle(R.string.reset_pwd_is_register_account);
        dialog.setCancelText(R.string.no);
        dialog.setOkText(R.string.yes);

        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent i = new Intent(ResetPasswordActivity.this, PhoneRegisterActivity.class);
                // CLEAR_TOP brings an existing PhoneRegisterActivity in the task to the top and
                // removes the activities above it, instead of stacking a second copy.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

                finish();
            }
        });

        dialog.show();
    }

    private boolean checkPhoneInput() {
        String phone_input = phoneEditText.getText().toString();
        // Empty input gets the enter-number toast and fewer than 11 characters gets the error
        // toast; for example, "1380013800" (10 characters) fails, while any 11 or more characters
        // pass.
        if (TextUtils.isEmpty(phone_input)) {
            Toast.makeText(ResetPasswordActivity.this,
                    R.string.input_your_phone_number, Toast.LENGTH_SHORT).show();
        } else if (phone_input.length() < 11) {
            Toast.makeText(ResetPasswordActivity.this,
                    R.string.phone_number_input_error_prompt_text, Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }

    private boolean hasSmsPermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.RECEIVE_SMS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding to EasyPermissions is what leads to the onPermissionsGranted or
        // onPermissionsDenied calls below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Nothing is sent on grant; the request goes out only when Next is pressed again.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        if (requestCode == REQUEST_CODE_SMS) {
            for (String perm : perms) {
                if (Manifest.permission.RECEIVE_SMS.equals(perm)) {
                    break;
                }
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // A denial that includes RECEIVE_SMS for this request code shows the rationale text once
        // as a long toast, even if the list names it twice.
        if (requestCode == REQUEST_CODE_SMS) {
            for (String perm : perms) {
                if (Manifest.permission.RECEIVE_SMS.equals(perm)) {
                    Toast.makeText(this, R.string.rationale_permissions_sms, Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
    }

    /**
     * Neither rationale answer triggers anything here; the next press of Next checks the
     * permission again.
     */
    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }
}
