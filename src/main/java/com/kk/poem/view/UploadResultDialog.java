/*
 * Wraps a plain titleless Dialog built from its layout, with one click handler for both buttons.
 * The owner sets the listener and the article, then calls show.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.FontUtils;
import com.kk.poem.net.netbean.PoemArticle;

/**
 * Shown after a recording was uploaded as a poem article: it offers to share the new article
 * (Listener.onShare) or to close.
 */
public class UploadResultDialog implements View.OnClickListener {

    public interface Listener {
        void onShare(PoemArticle article);
    }

    private final Dialog dialog;
    private Listener listener;
    private PoemArticle article;

    public UploadResultDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_upload_result);
        dialog.findViewById(R.id.view_upload_result_share).setOnClickListener(this);
        dialog.findViewById(R.id.view_upload_result_close).setOnClickListener(this);
        // The message and both button labels get the app's font.
        FontUtils.applyFont(context, (TextView) dialog.findViewById(R.id.view_upload_result_message),
                (TextView) dialog.findViewById(R.id.view_upload_result_share),
                (TextView) dialog.findViewById(R.id.view_upload_result_close));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Kept only to hand back on share; the dialog does not display it.
     */
    public void setArticle(PoemArticle article) {
        this.article = article;
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Either button closes the dialog; only the share button goes on to the listener.
        dialog.dismiss();
        if (v.getId() == R.id.view_upload_result_share && listener != null) {
            // Hands over the article last given to setArticle, or null if none was set.
            listener.onShare(article);
        }
    }
}
