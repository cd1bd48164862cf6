/*
 * Shows a small floating "copy all" popup tied to an anchor view. The constructor inflates the
 * layout and wires the label. updateCopyText sets the label text, converted to traditional Chinese
 * when asked. showAt builds the PopupWindow on first use, then places it either above a given
 * point or centered above the anchor. Tapping the label notifies the listener, and any click then
 * dismisses the popup.
 */
package com.kk.poem.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;

public class CopyPopupWindow implements View.OnClickListener {

    private static final String TAG = "VoiceHandlePopWindow";
    private Context context;
    private View anchorView, contentView;
    private LinearLayout popLayout;
    private TextView copyAllText;

    private ViewGroup.LayoutParams layoutParams;
    private PopupWindow popupWindow;

    private OnCopyAllListener copyAllListener;

    public interface OnCopyAllListener {
        public void onCopyAll();
    }

    public CopyPopupWindow(Context mContext, View anchorView) {
        this.context = mContext;
        this.anchorView = anchorView;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.copy_pop_float_layout, null);
        // Used only to pass WRAP_CONTENT sizes to the PopupWindow constructor.
        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        initViews(contentView);
    }

    private void initViews(View contentView) {
        popLayout = (LinearLayout) contentView.findViewById(R.id.copy_pop_layout);
        copyAllText = (TextView) contentView.findViewById(R.id.copy_all_text);
        copyAllText.setOnClickListener(this);

        FontUtils.applyFont(context, copyAllText);
    }

    public void updateCopyText(boolean ifMapToTw, ChineseConverter converter) {
        String copyAllString = context.getString(R.string.copy_all);
        // With a null converter, conversion is skipped even when ifMapToTw is true.
        if(ifMapToTw && converter != null) {
        	copyAllString = converter.toTraditional(copyAllString);
        }
        copyAllText.setText(copyAllString);
    }

    /**
     * 弹框：x、y 均为正时显示在该位置上方，否则显示在锚点视图上方
     *
     * @param x
     * @param y
     */
    public void showAt(int x, int y) { 
        // Built once and reused. Later calls only show it again if it is hidden.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(contentView, layoutParams.width,
                    layoutParams.height);
            // Outside touches can close the popup, and focus lets it receive key events.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);

            // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
            popupWindow.setBackgroundDrawable(new BitmapDrawable());

        }

        if (!popupWindow.isShowing()) {
            // The content is not laid out yet, so it is measured with UNSPECIFIED specs to get its
            // natural size for positioning.
            int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);

            contentView.measure(w, h);
            int width = contentView.getMeasuredWidth();
            int height = contentView.getMeasuredHeight();
            if (width < 0) {
                width = 0;
            }
            if (height < 0) {
                height = 0;
            }

			// 水平居中显示在锚点视图的上方

            int anchorWidth = anchorView.getMeasuredWidth();
            if (anchorWidth < 0) {
                anchorWidth = 0;
            }
            int anchorHeight = anchorView.getMeasuredHeight();
            if (anchorHeight < 0) {
                anchorHeight = 0;
            }

            // Point mode: centered horizontally on x and raised two popup heights above y. With
            // x=300, y=800 and a 200×60 popup it shows at (200, 680) with no gravity.
            if (x > 0 && y > 0) {
            	x = x - width/2;
            	y = y - height*2;
            	popupWindow.showAtLocation(anchorView, 0, x, y);
            } else {
                // Anchor mode: xOff centers the popup on the anchor, and a negative yOff lifts it
                // from below the anchor to above it. For a 400×100 anchor and a 200×60 popup, the
                // offsets are 100 and -160.
                int xOff = 0 + anchorWidth/2 - width/2;
                int yOff = 0 - anchorHeight - height;
                popupWindow.showAsDropDown(anchorView, xOff, yOff);
            }
        }
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.copy_all_text:
                if (copyAllListener != null) {
                    copyAllListener.onCopyAll();
                }
                break;
            default:
                break;
        }
        // Runs for every click, whether or not a listener is set.
        dismiss();
    }

    public void setCopyAllListener(OnCopyAllListener copyAllListener) {
        this.copyAllListener = copyAllListener;
    }

}
