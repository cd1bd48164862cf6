/*
 * Wraps a dropdown PopupWindow below an anchor view that offers a back-to-topic action and a
 * report action, both passed to an optional ReportPopupListener. The content view is inflated and
 * wired in the constructor. The PopupWindow itself is created on the first show and reused after
 * that. A tap on either action closes the popup.
 */
package com.kk.poem.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.FontUtils;

public class ReportArticlePopup implements View.OnClickListener {
	private static final String TAG = "EditPoetryPopWindow";
	private Context context;
	private PopupWindow popupWindow;
	private View contentView;
	private ViewGroup.LayoutParams layoutParams;

	private TextView backToTopicBtn;
	private TextView reportBtn;
	private View separatorLine;
	
	private View anchorView;
	
	private ReportPopupListener listener;

	public ReportArticlePopup(Context ctx ,  View anchorView) {
		context = ctx;
		
		this.anchorView = anchorView;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.bbs_report_article_pop, null);

		layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		initViews(contentView);
	}

	private void initViews(View view) {  
        backToTopicBtn = (TextView) view.findViewById(R.id.back_to_topic_btn);
        separatorLine = view.findViewById(R.id.separate_line);
        reportBtn = (TextView) view.findViewById(R.id.report_btn);
        
        backToTopicBtn.setOnClickListener(this);
        reportBtn.setOnClickListener(this);
        
        FontUtils.applyFont(context, backToTopicBtn, reportBtn);
    }
	
	 /**
	  * The button and its separator line are shown or hidden together, so hiding the button does
	  * not leave a stray divider.
	  */
	 public void setBackToTopicVisible(boolean visible) {
	     if(visible){
	         if(backToTopicBtn != null){
	             backToTopicBtn.setVisibility(View.VISIBLE);
	         }
	         if(separatorLine != null){
	             separatorLine.setVisibility(View.VISIBLE);
	         }
	     }else{
	         if(backToTopicBtn != null){
	             backToTopicBtn.setVisibility(View.GONE);
	         }
	         if(separatorLine != null){
                 separatorLine.setVisibility(View.GONE);
             }
	     }
     }
	
	/**
	 * Built once at the content's WRAP_CONTENT size. The background drawable, together with
	 * outside-touchable and focusable, lets a tap outside or the back key close it. Calls while it
	 * is already showing do nothing, and it opens 10 pixels below the anchor.
	 */
	public void show() {
		if (popupWindow == null) {
			popupWindow = new PopupWindow(contentView, layoutParams.width,
					layoutParams.height);

			popupWindow.setOutsideTouchable(true);

			popupWindow.setFocusable(true);

			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		}
		if (!popupWindow.isShowing()) {
			popupWindow
					.showAsDropDown(this.anchorView, 0, 10);
		}
	}

	public void dismiss() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.back_to_topic_btn:
		    if(listener != null){
		        listener.onBackToTopic();
            }
			break;
		case R.id.report_btn:
		    if(listener != null){
		        listener.onReport();
            }
			break;
		}
		// Dismissal runs for every click, even when no listener is set.
		this.dismiss();
	}
	
	public void setListener(ReportPopupListener l){
	    this.listener = l;
	}
	
	public interface ReportPopupListener{
	    public void onReport();
	    public void onBackToTopic();
	}
}
