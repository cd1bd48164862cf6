/*
 * Shows a full-width, untitled dialog where the user types a text for one poem and publishes it to
 * the server. A TextWatcher keeps a trimmed copy of the input in content, and the add button sends
 * that copy with the poem id as URL parameters through a Volley request. The cancel button or any
 * other dismissal clears the input and hides the keyboard. While a request is pending the two
 * buttons are hidden and the publishing text is shown. A non-200 status or a network error
 * restores the buttons and keeps the input; status 200 clears it, dismisses the dialog and reports
 * the returned article to the registered listener.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.net.netbean.AddReplyPoemArticleRet;
import com.kk.poem.net.netbean.PoemArticle;
import com.kk.poem.net.request.AddReplyPoemArticleRequest;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.UrlBuilder;

public class PoemArticleAddDialog implements DialogInterface.OnDismissListener, View.OnClickListener {

  private static final String LOG_TAG = "PoemArticleAddDialog";

  private static final String ADD_ARTICLE_URL_PATH = "api/article/addPoemArticle.do";

  private Dialog dialog;

  private EditText contentEdit;

  private Button cancelButton;

  private Button addButton;

  private Context context;

  private int poemId;

  private ArticleAddedListener articleAddedListener;

  /**
   * Trimmed copy of the edit text, kept current by contentWatcher; it starts empty, so submit does
   * nothing until the user types non-blank text.
   */
  private String content = "";

  /**
   * Private object set as the Volley tag of each request this dialog queues, so its requests can
   * be told apart from others.
   */
  private Object requestTag = new Object();

  private TextView publishText;

  public PoemArticleAddDialog(Context context, int poemId) {
    this.context = context;
    this.poemId = poemId;
    dialog = new Dialog(context, R.style.loading_dialog);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.poem_article_add_dialog_layout);
    // Cancelable means the back key dismisses it, while touches outside are ignored; either way
    // onDismiss runs, because this object is the dismiss listener.
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnDismissListener(this);
    initViews();
  }

  private void initViews() {
    cancelButton = (Button) dialog.findViewById(R.id.dialog_article_cancel_btn);
    addButton = (Button) dialog.findViewById(R.id.dialog_article_add_btn);
    cancelButton.setOnClickListener(this);
    addButton.setOnClickListener(this);
    publishText = (TextView) dialog.findViewById(R.id.dialog_article_publish_text);
    contentEdit = (EditText) dialog.findViewById(R.id.dialog_article_edit_text);
    contentEdit.setHint(R.string.add_my_poem_article);
    contentEdit.addTextChangedListener(contentWatcher);
  }

  private void refreshHints() {
    addButton.setText(R.string.bbs_publish);
    contentEdit.setHint(R.string.add_my_poem_article);
  }

  /**
   * Acts only when not already showing, so repeated calls don't queue a second focus task. Window
   * size, fonts and hints are reapplied on each show, before the dialog becomes visible.
   */
  public void show() {
    if (dialog != null && !dialog.isShowing()) {
      adjustWindow();
      FontUtils.applyFont(context, cancelButton, addButton, publishText, contentEdit);
      refreshHints();
      dialog.show();
      focusInput();
    }
  }

  public boolean isShowing() {
    return dialog != null && dialog.isShowing();
  }

  public void dismiss() {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
  }

  /**
   * Removing the decor padding and matching the parent width makes the dialog span the screen
   * width, while its height wraps the layout.
   */
  private void adjustWindow() {
    Window dialogWindow = dialog.getWindow();
    dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    dialogWindow.setAttributes(lp);
  }

  /**
   * Returns to the idle look: progress text hidden, both buttons shown, input empty. Clearing the
   * text fires contentWatcher, which sets content back to an empty string.
   */
  private void resetState() {
    publishText.setVisibility(View.GONE);
    cancelButton.setVisibility(View.VISIBLE);
    addButton.setVisibility(View.VISIBLE);
    contentEdit.setText("");
  }

  /**
   * Blank trimmed input is ignored silently; with no network a toast is shown and nothing is sent.
   */
  private void submit() {
    if (content == null || TextUtils.isEmpty(content)) {
      return;
    }
    if (!NetworkUtils.isNetworkAvailable(context)) {
      Toast.makeText(context, R.string.network_disabled, Toast.LENGTH_SHORT).show();
      return;
    }
    setSoftInputVisible(false);
    // UrlBuilder.appendParam adds poemId first and then content; for example poemId 7 and content
    // hello give the base URL with poemId 7 and then content hello appended.
    String url = UrlBuilder.appendParam(
        UrlBuilder.appendParam("http://bbs.example/api/article/addPoemArticle.do",
            "poemId", String.valueOf(this.poemId)),
        "content", content);
    AddReplyPoemArticleRequest addArticleRequest = new AddReplyPoemArticleRequest(url,
        new Response.Listener<AddReplyPoemArticleRet>() {
          @Override
          public void onResponse(AddReplyPoemArticleRet response) {
            // Success means a status of 200 in the parsed response. resetState runs before
            // dismiss, and onDismiss then resets again and hides the keyboard.
            if (response.getStatus() == 200) {
              Toast.makeText(context,
                  R.string.bbs_topic_publish_success,
                  Toast.LENGTH_SHORT).show();
              resetState();
              dismiss();
              // The listener is told only when the response carries data, and it receives whatever
              // getVo returns.
              if (articleAddedListener != null && response.getData() != null) {
                PoemArticle article = response.getData().getVo();
                articleAddedListener.onArticleAdded(article);
              }
            } else {
              if (!TextUtils.isEmpty(response.getMessage())) {
                Toast.makeText(context, response.getMessage(), Toast.LENGTH_SHORT).show();
              } else {
                Toast.makeText(context,
                    R.string.bbs_topic_publish_fail,
                    Toast.LENGTH_SHORT).show();
              }
              // On failure the typed text is kept and the buttons come back, so the user can
              // retry.
              publishText.setVisibility(View.GONE);
              cancelButton.setVisibility(View.VISIBLE);
              addButton.setVisibility(View.VISIBLE);
            }
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Toast.makeText(context,
            R.string.bbs_topic_publish_fail,
            Toast.LENGTH_SHORT).show();
        publishText.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.VISIBLE);
      }
    });
    // The buttons become INVISIBLE rather than GONE, which keeps the layout size while stopping
    // further taps until a callback restores them.
    publishText.setVisibility(View.VISIBLE);
    cancelButton.setVisibility(View.INVISIBLE);
    addButton.setVisibility(View.INVISIBLE);
    addArticleRequest.setTag(requestTag);
    addArticleRequest.addToQueue();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.dialog_article_cancel_btn:
        dismiss();
        break;
      case R.id.dialog_article_add_btn:
        submit();
        break;
      default:
        break;
    }
  }

  /**
   * Passing true toggles the keyboard through toggleSoftInput; passing false hides it for the edit
   * field's window.
   */
  private void setSoftInputVisible(boolean visible) {
    InputMethodManager imm = (InputMethodManager) context
      .getSystemService(Context.INPUT_METHOD_SERVICE);
    if (visible) {
      imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    } else {
      imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
    }
  }

  /**
   * Posts to the edit field's queue and runs 500 ms later, after show has returned; it then
   * focuses the field and asks for the keyboard.
   */
  private void focusInput() {
    if (contentEdit != null) {
      contentEdit.postDelayed(new Runnable() {
        @Override
        public void run() {
          contentEdit.setFocusable(true);
          contentEdit.setFocusableInTouchMode(true);
          contentEdit.requestFocus();
          InputMethodManager imm =
            (InputMethodManager) context
              .getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(contentEdit, 0);
        }
      }, 500);
    }
  }

  /**
   * Runs on every dismissal, whether from cancel, the back key or a successful publish, so the
   * next show starts with an empty field.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    resetState();
    setSoftInputVisible(false);
  }

  private TextWatcher contentWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    // Only afterTextChanged does work; content is rewritten only when the trimmed text differs
    // from it.
    @Override
    public void afterTextChanged(Editable s) {
      if (!content.equals(s.toString().trim())) {
        content = s.toString().trim();
      }
    }
  };

  public void setArticleAddedListener(ArticleAddedListener articleAddedListener) {
    this.articleAddedListener = articleAddedListener;
  }

  public interface ArticleAddedListener {

    void onArticleAdded(PoemArticle article);
  }
}
