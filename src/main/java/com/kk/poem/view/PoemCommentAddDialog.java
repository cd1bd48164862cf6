/*
 * Shows the same full-width input dialog as for articles, here to post a comment on an article,
 * optionally as a reply to an earlier comment. The article id, parent comment id and reply target
 * are set through setters before show, and setReplyTarget fills the top text with a partly colored
 * reference line. A TextWatcher keeps the trimmed input in content, and the add button sends
 * article id, comment id and content as URL parameters through a Volley request. Status 200 clears
 * and dismisses the dialog and passes a non-null returned comment to the listener; any other
 * status or a network error restores the buttons and keeps the text.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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
import com.kk.poem.net.netbean.ArticleCommentRet;
import com.kk.poem.net.netbean.Comment;
import com.kk.poem.net.request.ArticleCommentRequest;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.UrlBuilder;

public class PoemCommentAddDialog implements DialogInterface.OnDismissListener, View.OnClickListener {

  private static final String LOG_TAG = "PoemArticleAddDialog";

  private static final String ADD_COMMENT_URL_PATH = "api/comment/add.do";

  private Dialog dialog;

  private EditText contentEdit;

  private Button cancelButton;

  private Button addButton;

  private Context context;

  private String articleId;

  /**
   * Id of the comment being answered; when it is null or empty, submit stores and sends an empty
   * string for it.
   */
  private String parentCommentId;

  private CommentAddedListener commentAddedListener;

  /**
   * Trimmed copy of the edit text kept by contentWatcher; empty until the user types non-blank
   * text.
   */
  private String content = "";

  /**
   * Private object set as the Volley tag of each request this dialog queues.
   */
  private Object requestTag = new Object();

  private TextView publishText;

  private String replyTarget;

  public PoemCommentAddDialog(Context context, String articleId) {
    this.context = context;
    this.articleId = articleId;
    this.dialog = new Dialog(context, R.style.loading_dialog);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.poem_article_add_dialog_layout);
    dialog.setCancelable(true);
    // Cancelable means the back key dismisses it while outside touches are ignored; each dismissal
    // reaches onDismiss because this object is the listener.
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
    // The top text starts visible, but resetState hides it on every dismissal, so after that only
    // setReplyTarget shows it again.
    publishText.setVisibility(View.VISIBLE);
    contentEdit = (EditText) dialog.findViewById(R.id.dialog_article_edit_text);
    contentEdit.addTextChangedListener(contentWatcher);
  }

  private void refreshHints() {
    addButton.setText(R.string.bbs_publish);
    contentEdit.setHint(R.string.add_my_poem_article_comment);
  }

  /**
   * Acts only when not already showing; window size, fonts and the comment hint are reapplied
   * before the dialog appears, and focus is requested afterwards.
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
   * Zero decor padding plus a match-parent width makes the dialog span the screen width; the
   * height wraps the layout.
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
   * Article id, parent id and target keep their values across dismissals, because resetState
   * clears only the views; set them before the next submit.
   */
  public void setArticleId(String articleId) {
    this.articleId = articleId;
  }

  public void setParentCommentId(String parentCommentId) {
    this.parentCommentId = parentCommentId;
  }

  /**
   * A null or empty target returns early, leaving the earlier target and text unchanged.
   */
  public void setReplyTarget(String replyTarget) {
    if (TextUtils.isEmpty(replyTarget)) {
      return;
    }
    this.replyTarget = replyTarget;
    // The color covers index 2 up to the end of the formatted string; for example a 10-character
    // ref gets characters 2 through 9 colored and the first two left plain. A ref of two
    // characters or fewer gets no span, and the text is not changed.
    String ref = String.format(context.getString(R.string.poem_article_reply_ref), replyTarget);
    final int beginPart = 2;
    final int endPart = ref.length();
    if (beginPart > 0 && beginPart < endPart) {
      SpannableStringBuilder span = new SpannableStringBuilder(ref);
      // With SPAN_EXCLUSIVE_INCLUSIVE, text inserted at the end of the span would also take the
      // color.
      span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.yellow_cead53)),
          beginPart, endPart, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
      publishText.setVisibility(View.VISIBLE);
      publishText.setText(span);
    }
  }

  /**
   * Clearing the field fires contentWatcher, which sets content back to an empty string.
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
    String baseUrl = UrlBuilder.appendParam("http://bbs.example/api/comment/add.do",
        "articleId", this.articleId);
    // The empty string is stored in the field, so later submits from this dialog also send an
    // empty commentId unless setParentCommentId is called again.
    if (TextUtils.isEmpty(this.parentCommentId)) {
      this.parentCommentId = "";
    }
    // Parameters go in the order articleId, commentId, content; for example article a1 with no
    // parent and content hi give commentId empty and content hi after articleId a1.
    String url = UrlBuilder.appendParam(
        UrlBuilder.appendParam(baseUrl, "commentId", this.parentCommentId),
        "content", content);
    ArticleCommentRequest addCommentRequest = new ArticleCommentRequest(url,
        new Response.Listener<ArticleCommentRet>() {
          @Override
          public void onResponse(ArticleCommentRet response) {
            // Success means status 200 in the parsed response; resetState runs before dismiss, and
            // onDismiss resets again and hides the keyboard.
            if (response.getStatus() == 200) {
              Toast.makeText(context,
                  R.string.comment_success,
                  Toast.LENGTH_SHORT).show();
              resetState();
              dismiss();
              // The listener is called only when both the data and its vo are present.
              if (commentAddedListener != null && response.getData() != null) {
                Comment comment = null;
                if (response.getData() != null) {
                  comment = response.getData().getVo();
                }
                if (comment != null) {
                  commentAddedListener.onCommentAdded(comment);
                }
              }
            } else {
              if (!TextUtils.isEmpty(response.getMessage())) {
                Toast.makeText(context, response.getMessage(), Toast.LENGTH_SHORT).show();
              } else {
                Toast.makeText(context,
                    R.string.comment_fail,
                    Toast.LENGTH_SHORT).show();
              }
              // On a non-200 status the typed text stays and the buttons return, so the user can
              // retry.
              publishText.setVisibility(View.GONE);
              cancelButton.setVisibility(View.VISIBLE);
              addButton.setVisibility(View.VISIBLE);
            }
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // A request error shows the network-disabled message, while a non-200 status shows the
        // server message or the comment-fail string.
        Toast.makeText(context,
            R.string.network_disabled,
            Toast.LENGTH_SHORT).show();
        publishText.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.VISIBLE);
      }
    });
    // INVISIBLE keeps the layout size and stops further taps on the buttons until a callback
    // restores them.
    publishText.setVisibility(View.VISIBLE);
    cancelButton.setVisibility(View.INVISIBLE);
    addButton.setVisibility(View.INVISIBLE);
    addCommentRequest.setTag(requestTag);
    addCommentRequest.addToQueue();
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
   * Passing true toggles the keyboard; passing false hides it for the edit field's window.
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
   * Runs 500 ms later on the edit field's queue, after show has returned, then focuses the field
   * and asks for the keyboard.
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
   * Every dismissal, including after a successful comment, resets the views and hides the
   * keyboard.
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

    // content is rewritten only when the trimmed text differs from it.
    @Override
    public void afterTextChanged(Editable s) {
      if (!content.equals(s.toString().trim())) {
        content = s.toString().trim();
      }
    }
  };

  public void setCommentAddedListener(CommentAddedListener commentAddedListener) {
    this.commentAddedListener = commentAddedListener;
  }

  public interface CommentAddedListener {

    void onCommentAdded(Comment comment);
  }
}
