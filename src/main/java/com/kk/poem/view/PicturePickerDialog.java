/*
 * Shows a full-width dialog at the bottom of the screen with three text buttons, and passes the
 * photo and album choices to the inherited ImagePicker flow through startCamera and startPick. The
 * constructor builds the dialog and routes every button to this object's onClick. show applies the
 * window style before each display, and each button closes the dialog. The context passed in is
 * also the Activity that ImagePicker works with.
 */
package com.kk.poem.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.media.ImagePicker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;

public class PicturePickerDialog  extends ImagePicker implements
View.OnClickListener{
    private Context context;
    private Dialog dialog;
    
    private TextView photographBtn;
    private TextView albumBtn;
    private TextView cancelBtn;
    public PicturePickerDialog(Context context){
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bbs_select_picture_popup);
        dialog.setCancelable(true);
        this.context = context;
        
        photographBtn = (TextView)dialog.findViewById(R.id.photograph);
        albumBtn = (TextView)dialog.findViewById(R.id.from_album);
        cancelBtn = (TextView)dialog.findViewById(R.id.cancel);
        
        photographBtn.setOnClickListener(this);
        albumBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        FontUtils.applyFont(this.context, photographBtn,albumBtn,cancelBtn);
    }

    /**
     * Reads the gallery label from resources. It swaps in the traditional-script form only when
     * translate is true and a converter is given; otherwise the resource text is used unchanged.
     */
    public void setAlbumLabel(boolean translate , ChineseConverter converter){
        String text = context.getString(R.string.from_gallery);
        if(translate && converter != null){
            text = converter.toTraditional(text);
        }
        
        albumBtn.setText(text);
    }
    
    
    /**
     * Runs before each show. Bottom gravity, zeroed decor padding and MATCH_PARENT width make the
     * dialog span the bottom edge of the screen, and its height follows the content.
     */
    private void applyWindowStyle(){
        Window win = dialog.getWindow();
        win.setGravity(Gravity.BOTTOM);
        win .getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = win.getAttributes();

        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
    }
    
    public void show(){
        if(dialog != null && !dialog.isShowing()){
            applyWindowStyle();
            dialog.show();
        }
    }

    @Override
    protected Activity getActivity() {
        // The cast throws ClassCastException if the dialog was built from a context that is not an
        // Activity.
        return (Activity)context;
    }
    
  
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
    }

    @Override
    public void onClick(View v) {
       // Each pick action is started first and the dialog is dismissed after it; cancel only
       // dismisses. A click from any other view does nothing.
       if(v.equals(photographBtn)){
           this.startCamera();
           this.dismiss();
       }else if(v.equals(albumBtn)){
           this.startPick();
           this.dismiss();
       }else if(v.equals(cancelBtn)){
           this.dismiss();
       }
       
    }
    
    public void dismiss(){
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }
}
