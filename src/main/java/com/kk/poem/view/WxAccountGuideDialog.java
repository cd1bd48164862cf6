/*
 * Full-screen guide dialog. A tap on its background closes it. A long press saves a bundled QR
 * code image to storage, asks the media scanner to index it and, if WeChat is installed, launches
 * it through the WeChat SDK. A toast appears only when both the save and the launch succeed, and
 * the dialog closes after the long press in every case.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.kk.poem.R;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.StoragePaths;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WxAccountGuideDialog implements View.OnClickListener, View.OnLongClickListener {

    private Context context;
    private View background;
    private Dialog dialog;

    public WxAccountGuideDialog(Context context) {
        this.context = context;
        // The dialog is built once in the constructor; show and dismiss act only when they would
        // change whether it is showing.
        dialog = new Dialog(context, R.style.loading_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_wxaccount_guide);
        dialog.setCancelable(true);
        background = dialog.findViewById(R.id.guide_bg);
        background.setOnClickListener(this);
        background.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(background)) {
            dismiss();
        }
    }

    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            // The window size is set to match the parent each time, before the dialog is shown.
            adjustFullScreen();
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void adjustFullScreen() {
        Window win = dialog.getWindow();
        View rootView = win.getDecorView();
        // Clearing the decor padding, together with MATCH_PARENT width and height, lets the
        // content fill the whole screen.
        rootView.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(lp);
    }

    @Override
    public boolean onLongClick(View v) {
        // Both steps run whatever the other's result, so the image is saved even when WeChat is
        // not installed.
        boolean qrCodeSaved = saveQrCode();
        boolean weChatOpened = openWeChat();
        if (weChatOpened && qrCodeSaved) {
            // The toast appears only when WeChat was found and opened and the image was saved.
            Toast.makeText(context, "公众号二维码已保存到相册", Toast.LENGTH_LONG).show();
        }
        dismiss();
        return true;
    }

    // Copies the bundled QR code image to storage so it shows up in the gallery; false when the
    // copy fails.
    private boolean saveQrCode() {
        InputStream is = null;
        boolean saved = false;
        // An existing file at this path is overwritten.
        String filePath = StoragePaths.rootPath + "download/qrcode.jpg";
        FileOutputStream fos = null;
        try {
            // Missing parent directories are created first; if this step or the copy throws, saved
            // stays false.
            new File(filePath).getParentFile().mkdirs();
            is = context.getResources().getAssets().open("wx_guide_qrcode.jpg");
            fos = new FileOutputStream(new File(filePath));
            DeviceUtils.copyStream(is, fos);
            // saved is set right after the copy, so an exception during the media scan still
            // leaves the result true.
            saved = true;
            File file = new File(filePath);
            scanMediaFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing one does not stop the
            // other from closing.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return saved;
    }

    private void scanMediaFile(File file) {
        // The broadcast asks the media scanner to add the file so that the gallery lists it.
        if (file.exists()) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        }
    }

    private boolean openWeChat() {
    	boolean ret = false;
		// Uses the application context from StoragePaths, not the dialog's context.
		IWXAPI api = WXAPIFactory.createWXAPI(StoragePaths.appContext, "YOUR_WECHAT_APP_ID", false);
		// If WeChat is missing, nothing is registered and the method returns false. Otherwise the
		// app is registered only long enough to open WeChat, then unregistered and detached.
		if(api.isWXAppInstalled()) {
			api.registerApp("YOUR_WECHAT_APP_ID");
			api.openWXApp();
			api.unregisterApp();
			api.detach();
			ret = true;
		}
		return ret;
    }
}
