/*
 * Shows a read-only profile (nickname, gender, birthday) for one user. It has two entry paths.
 * When the intent carries a whole `NetUser` parcel, that parcel is rendered at once. When it
 * carries only id, nickname and portrait extras, `initViews` shows the nickname and `loadUserInfo`
 * fetches the full profile if the network is available, filling the fields in its callback. The
 * fields `user`, `nickname` and `portrait` are shared by `initViews`, that callback and
 * `openPortrait`, and `onDestroy` cancels any pending request by tag.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.NetUser;
import com.kk.poem.net.netbean.NetUserInfoRet;
import com.kk.poem.net.request.NetUserInfoRequest;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.UrlBuilder;

import java.io.IOException;

public class NetUserDisplayActivity extends BaseActivity implements View.OnClickListener{
    
    private static final String TAG = "NetUserDisplayActivity";

    /**
     * Null until it comes from the intent parcel or the server response; whether it is set decides
     * which branch fills the views.
     */
    private NetUser user;
    
    private Object requestTag = new Object();
    
    private static final String USER_INFO_PATH = "api/profile/userInfo.do";

    
    private String userId;
    private String nickname;
    private String portrait;
    private boolean useTraditional;

    private TextView titleView;
    private TextView nicknameView;
    private TextView genderView;
    private TextView birthView;
    private ChineseConverter textHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.ac_netuser_info_display);
        user = getIntent().getParcelableExtra("bbs_param_net_user");
        textHelper = ChineseConverter.getInstance(getApplicationContext());
        try {
            // A dictionary load failure is only logged and does not stop the screen.
            textHelper.loadDictionary();
        } catch (IOException e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
        }
        // useTraditional holds whether text needs conversion. initViews reads it to convert the
        // nickname label.
        if(NetworkUtils2.isTraditionalChinese(getApplicationContext())){
            useTraditional = true;
        }else{
            useTraditional = false;
        }
        ActivityTracker.track(this);
        // Extras are read before `initViews` so the fallback nickname can be shown, and
        // `initViews` runs before `loadUserInfo` so the view fields exist when the callback writes
        // to them. With no network, only the extras are shown and no request or toast follows.
        if(user == null){
            Bundle extras = getIntent().getExtras();
            if(extras != null){
                userId = extras.getString("bbs_param_user_id");
                nickname = extras.getString("bbs_param_user_nickname");
                portrait = extras.getString("bbs_param_user_portrait");
            }
            initViews();
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                loadUserInfo();
            } 
        }else{
            userId = user.getUserId();
            nickname = user.getNickname();
            portrait = user.getPortrait();
            initViews();
        }
        
    }
    
    private void initViews(){
        findViewById(R.id.image_back).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_only_bar_name);
        findViewById(R.id.title_only_bar_divider).setVisibility(View.VISIBLE);
        TextView nicknameText = (TextView) findViewById(R.id.nickname_text);
        TextView genderText = (TextView) findViewById(R.id.gender_text);
        TextView birthText = (TextView) findViewById(R.id.birth_text);
        
        // Only the nickname label is converted here; the other labels keep their resource text.
        if(useTraditional){
            String originalString = getString(R.string.bbs_edit_nickname);
            String convertedString = textHelper.toTraditional(originalString);
            nicknameText.setText(convertedString);
        }
        nicknameView = (TextView) findViewById(R.id.edit_nickname);
        genderView = (TextView) findViewById(R.id.edit_gender);
        birthView = (TextView) findViewById(R.id.edit_birth);
        
        if(user != null){
            titleView.setText(user.getNickname());
            nicknameView.setText(user.getNickname());
            // Gender code 0 means not filled in and 1 means male; any other value, for example 2,
            // is shown as female.
            if (user.getGender() == 0) {
                genderView.setText(R.string.not_fill_in);
            } else if (user.getGender() == 1) {
                genderView.setText(R.string.bbs_edit_gender_male);
            } else {
                genderView.setText(R.string.bbs_edit_gender_female);
            }
            // A zero or negative birthday counts as not filled in; a positive value is formatted
            // by `DeviceUtils.formatDate`.
            if (user.getBirthday() <= 0) {
                birthView.setText(R.string.not_fill_in);
            } else {
                String string = DeviceUtils.formatDate(user.getBirthday());
                birthView.setText(string);
            }
        }else if(!TextUtils.isEmpty(nickname)){
            titleView.setText(nickname);
            nicknameView.setText(nickname);
        }
        FontUtils.applyFont(getApplicationContext(), titleView, nicknameText, genderText,
                birthText, nicknameView, genderView, birthView);
        
    }
    
    private void loadUserInfo() {

        // Requests the profile of `userId`, passed as the `fuid` parameter.
        String url = UrlBuilder.appendParam("http://bbs.example/api/profile/userInfo.do", "fuid", userId);

        NetUserInfoRequest req = new NetUserInfoRequest(url, new Response.Listener<NetUserInfoRet>() {

            @Override
            public void onResponse(NetUserInfoRet response) {
                // A null response or null data leaves the views as `initViews` set them. Success
                // replaces `user` and `nickname`, so a later `openPortrait` uses the server's
                // portrait.
                if(response != null){
                    user = response.getData();
                    if(user != null){
                        nickname = user.getNickname();
                        titleView.setText(nickname);
                        nicknameView.setText(nickname);
                        if (user.getGender() == 0) {
                            genderView.setText(R.string.not_fill_in);
                        } else if (user.getGender() == 1) {
                            genderView.setText(R.string.bbs_edit_gender_male);
                        } else {
                            genderView.setText(R.string.bbs_edit_gender_female);
                        }
                        if (user.getBirthday() <= 0) {
                            birthView.setText(R.string.not_fill_in);
                        } else {
                            String string = DeviceUtils.formatDate(user.getBirthday());
                            birthView.setText(string);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only a toast is shown; the fallback nickname stays on screen.
                showToast(R.string.network_disabled);
            }
        });
        req.setShouldCache(false);
        req.setTag(requestTag);
        req.addToQueue();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.edit_mine_info_portrait:
            openPortrait();
            break;
        case R.id.image_back:
            finish();
            break;
        default:
            break;
        }
    }

    private void openPortrait() {
        Intent intent = new Intent(this, ScaleImageViewActivity.class);
        // Prefers the portrait of the loaded `NetUser`, otherwise the extra, which may be null.
        if(user != null){
            intent.putExtra("bbs_param_user_portrait_url", user.getPortrait());
        }else{
            intent.putExtra("bbs_param_user_portrait_url", portrait);
        }
        startActivity(intent);
    }
    
    @Override
    protected void onDestroy() {
        // Cancels this screen's pending profile request so its callback does not run after
        // destruction.
        RequestQueue queue = RequestQueues.getExistingQueue();
        if (queue != null) {
            queue.cancelAll(requestTag);
        }
        super.onDestroy();
    }

}
