/*
 * Presents a share dialog with no title and five platform items, and reports the chosen platform
 * to an optional ShareSelectListener. The constructor inflates the layout, applies the app font to
 * the five labels and routes all five item clicks to onClick. onClick maps the clicked view to a
 * ShareHelper.SharePlatform value and then closes the dialog.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.ShareHelper;

public class ShareDialog  implements View.OnClickListener {
    private Context context;
    private Dialog dialog;
    
    private RelativeLayout weixinCircleItem;
    private RelativeLayout weixinItem;
    private RelativeLayout weiboItem;
    private RelativeLayout qzoneItem;
    private RelativeLayout qqItem;
    
    private TextView weixinCircleText;
    private TextView weixinText;
    private TextView weiboText;
    private TextView qzoneText;
    private TextView qqText;
    
    
    private ShareSelectListener listener;
    
    public ShareDialog(Context ctx){
        this.context = ctx;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_dialog);
     
        weixinCircleItem = (RelativeLayout)dialog.findViewById(R.id.relative_weixin_circle);
        weixinItem = (RelativeLayout)dialog.findViewById(R.id.relative_weixin);
        weiboItem = (RelativeLayout)dialog.findViewById(R.id.relative_sina_weibo);
        qzoneItem = (RelativeLayout)dialog.findViewById(R.id.relative_qzone);
        qqItem = (RelativeLayout)dialog.findViewById(R.id.relative_qq);
        
        weixinCircleText = (TextView)dialog.findViewById(R.id.text_wxcircle);
        weixinText = (TextView)dialog.findViewById(R.id.text_wechat);
        weiboText = (TextView)dialog.findViewById(R.id.text_sina);
        qzoneText = (TextView)dialog.findViewById(R.id.text_qzone);
        qqText = (TextView)dialog.findViewById(R.id.text_qq);
        
        FontUtils.applyFont(this.context, weixinCircleText,weixinText,weiboText,qzoneText,qqText);
        
        weixinCircleItem.setOnClickListener(this);
        weixinItem.setOnClickListener(this);
        weiboItem.setOnClickListener(this);
        qzoneItem.setOnClickListener(this);
        qqItem.setOnClickListener(this);
        
    }
    
    
    /**
     * There is no isShowing check, so show and dismiss act on the Dialog directly whatever its
     * current state.
     */
    public void show(){
        dialog.show();
    }
    
    public void dismiss(){
        dialog.dismiss();
    }
    
    public void setListener(ShareSelectListener l){
        this.listener = l;
    }
    
    @Override
    public void onClick(View v) {
        // WEIXIN_CIRCLE is the default, so a click from any view other than the five items is
        // reported as a circle share. For example, weiboItem maps to SINA and qqItem to QQ.
        ShareHelper.SharePlatform platform = ShareHelper.SharePlatform.WEIXIN_CIRCLE;
        if(v.equals(weixinCircleItem)){
            platform = ShareHelper.SharePlatform.WEIXIN_CIRCLE;
        }else if(v.equals(weixinItem)){
            platform = ShareHelper.SharePlatform.WEIXIN;
        }else if(v.equals(weiboItem)){
            platform = ShareHelper.SharePlatform.SINA;
        }else if(v.equals(qzoneItem)){
            platform = ShareHelper.SharePlatform.QZONE;
        }else if(v.equals(qqItem)){
            platform = ShareHelper.SharePlatform.QQ;
        }
        
        // Without a listener the click only closes the dialog. With one, the listener is called
        // before the dialog is dismissed.
        if(this.listener != null){
            listener.onShareSelected(platform);
        }
        this.dismiss();
        
    }
    
    /**
     * Receives exactly one platform per click, after which the dialog dismisses itself.
     */
    public interface ShareSelectListener{
        public void onShareSelected(ShareHelper.SharePlatform platform);
    }
}
