/*
 * Lets the user edit the title and body of a poem picture passed in as JSON, and offers a paged
 * list of poems from DataLoader; tapping a poem fills the two edit boxes. onCreate reads the type
 * and JSON extras, wires the views, prefills the edit boxes from the parsed PoemPictureInfo, and
 * finally starts the first query for the Condition in the intent. Results arrive in onResult under
 * request id 5, which replaces or extends the shared poems list depending on page, while the
 * scroll listener asks for further pages. Confirm copies the edits back into the info object and
 * returns it as JSON with the original type.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.kk.poem.R;
import com.kk.poem.bean.Condition;
import com.kk.poem.bean.PoemPictureInfo;
import com.kk.poem.data.DataLoader;
import com.kk.poem.data.RequestCallbacks;
import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.FontUtils;

import java.util.List;

public class MakePoemContentActivity extends BaseActivity implements OnClickListener, RequestCallbacks.Callback {
  private static final String logTag = MakePoemContentActivity.class.getSimpleName();
  private TextView confirmButton;
  private ImageButton closeButton;
  private EditText  titleEdit,contentEdit;
  
  private PoemPictureInfo poemInfo;
  /**
   * -1 marks a missing type; onCreate finishes the activity when it is -1 or the JSON is empty.
   */
  private int paramType = -1;
  private String paramJson;
  private PoemAdapter adapter;
  /**
   * Backing list for PoemAdapter; it stays null until the first result arrives, so getCount
   * reports 0 before then.
   */
  private List<PoemItem> poems;
  private TextView classicText;
  /**
   * page is the next page to request; only onResult advances it, and applyCondition resets it to
   * 1.
   */
  private int page = 1, pageSize = 10;
  /**
   * Pages already requested by scrolling, keyed by page number; only the presence of a key
   * matters, so the same page is never sent twice.
   */
  private SparseIntArray requestedPages = new SparseIntArray();
  private TextView              emptyView;
  private Condition condition;
  private ListView  poemsListView;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.make_poem_content);
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
    // 获取intent中传递的参数
    Bundle arguments = getIntent().getExtras();
    if (arguments != null) {
      paramType = arguments.getInt("make_poem_param_type", -1);
      paramJson = arguments.getString("make_poem_param_json");
    }
    if(paramType == -1 || TextUtils.isEmpty(paramJson)){
      // 参数不对
      finish();
    }
    
    closeButton = (ImageButton) findViewById(R.id.close_button_id);
    confirmButton = (TextView) findViewById(R.id.confirm_button_id);

    closeButton.setOnClickListener(this);
    confirmButton.setOnClickListener(this);
    
    titleEdit=(EditText)findViewById(R.id.edit_title);
    contentEdit=(EditText)findViewById(R.id.edit_content);
    classicText=(TextView)findViewById(R.id.classic_text);
    
    poemsListView=(ListView)findViewById(R.id.poems_lsw);
    adapter = new PoemAdapter();
    poemsListView.setAdapter(adapter);
    emptyView=(TextView)findViewById(R.id.emptyView);
    
    poemsListView.setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition goes through PoemAdapter.getItem, which reads the poems list directly.
        PoemItem p = (PoemItem) parent.getItemAtPosition(position);
        if (p != null) {
          titleEdit.setText(p.title);
          // The body is split into one clause per line before it replaces whatever the user typed.
          String content=insertLineBreaks(p.content);
          contentEdit.setText(content);
        }
      }
    });
    
    poemsListView.setOnScrollListener(new OnScrollListener() {

      // One past the last visible row; onScroll refreshes it and the idle check reads it.
      private int visibleEnd;

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
          // Distance between the last visible row and the end of the list: with 10 poems and rows
          // 0 to 9 on screen, visibleEnd is 10 and the distance is 0, so the next page is asked
          // for.
          int end = Math.abs(visibleEnd - adapter.getCount());
          if (end <= 2) {
            // Skips a page already sent, because the list can settle idle several times before
            // onResult moves page on.
            if (requestedPages.indexOfKey(page) >= 0) return;
            // Loading stops once 100 poems are held, about ten pages of ten.
            boolean more = (poems != null && poems.size() >= 100) ? false : true;
            if (more) {
              // The page is marked before the query, so a second idle event cannot resend it; the
              // query reads condition, which applyCondition sets.
              requestedPages.put(page, 1);
              DataLoader.getInstance().queryPoems(5, null, null, condition.mFenlei, null, null,
                  buildLimitClause(page), 31L, null, MakePoemContentActivity.this);
            }
          }
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
        visibleEnd = firstVisibleItem + visibleItemCount;
      }
    });
    
    // 把传入的内容，初始化到编辑框中
    poemInfo = parseInfo(paramJson);
    // If the JSON does not parse, poemInfo stays null, the edit boxes keep their layout text and
    // confirm skips copying the edits back.
    if(poemInfo != null){
      titleEdit.setText(poemInfo.getTitle().getTitle());
      contentEdit.setText(poemInfo.getContent().getContent());
    }
    
    FontUtils.applyFont(this, confirmButton,titleEdit,contentEdit,classicText);
    ActivityTracker.track(this);
    
    // Runs last, so the views and adapter exist before the first query result can arrive.
    loadConditionFromIntent();
  }

  
  /**
   * Returns null instead of throwing when the JSON is malformed or does not fit PoemPictureInfo.
   */
  private PoemPictureInfo parseInfo(String json){
    try {
      return new Gson().fromJson(json, PoemPictureInfo.class);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  private String toJson(){
    Gson gson = new Gson();
    return gson.toJson(poemInfo);
  }
  
  private void finishWithResult() {
    String json = toJson();
    Intent intent = new Intent();
    intent.putExtra("make_poem_param_result_json", json);
    // The original type goes back with the result so the caller can tell which template the JSON
    // belongs to.
    intent.putExtra("make_poem_param_result_type", paramType);
    setResult(RESULT_OK, intent);
    finish();
  }
  
private void loadConditionFromIntent() {
    Condition type = getIntent().getParcelableExtra("condition");
    if (type != null) {
      applyCondition(type);
    }
  }
  /**
   * Starts a fresh listing: page goes back to 1 and the requested-page record is cleared so
   * scrolling can request pages again; the page 1 result then replaces poems in onResult.
   */
  private void applyCondition(Condition type) {
    condition=type;
    page = 1;
    requestedPages.clear();
    DataLoader.getInstance().queryPoems(5, null, null, condition.mFenlei, null, null,
        buildLimitClause(page), 31L, null, this);
  }
// Builds the "offset, count" limit clause for the given page
private String buildLimitClause(int page) {
  // With pageSize 10, page 1 gives "0, 10" and page 3 gives "20, 10"; a page below 1 is clamped to
  // offset 0.
  int start = (page - 1) * pageSize;
  if (start < 0) start = 0;
  return start + ", " + pageSize;
}


private class PoemAdapter extends BaseAdapter {
  
  class ViewHolder {
    TextView titleView;
    TextView summaryView;
  }
  
  @Override
  public Object getItem(int position) {
    return getPoemAt(position);
  }

  @Override
  public int getCount() {
    return poems == null ? 0 : poems.size();
  }

  public PoemItem getPoemAt(int position) {
    return poems.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Every row reports id 0; the click listener looks rows up by position instead.
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder = null;
    // Each row is inflated once and then reused, with its ViewHolder stored as the view tag, so
    // findViewById and font setup run only for new rows.
    if (convertView == null) {
      convertView = getLayoutInflater().inflate(R.layout.mingju_item, parent, false);
      holder = new ViewHolder();
      holder.titleView = (TextView) convertView.findViewById(R.id.item_mingcheng);
      holder.summaryView = (TextView) convertView.findViewById(R.id.item_zhaiyao);
      convertView.setTag(holder);
      FontUtils.applyFont(getApplicationContext(), holder.titleView, holder.summaryView);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    
    PoemItem item = poems.get(position);
    String title = item.title;
    holder.titleView.setText(title);

    String summary = item.content;
    // With empty content the summary view keeps whatever text it already had.
    if (!TextUtils.isEmpty(summary)) {
      holder.summaryView.setText(summary);
    }

    return convertView;
  }
}

// Puts a line break after every Chinese or Latin comma, full stop and question mark
private String insertLineBreaks(String str){   
  StringBuilder sb = new StringBuilder();
    sb.append(str);
    // sb.length() is read on every pass, so the growing buffer is covered; the newline inserted at
    // i+1 is checked next and matches no mark, so each mark gets exactly one break. "春眠不觉晓，处处闻啼鸟。"
    // becomes two lines, each ending in its mark.
    for(int i = 0; i < sb.length(); i++){
   if(sb.charAt(i) == '，' || sb.charAt(i) == '。' || 
       sb.charAt(i) == ',' || sb.charAt(i) == '.' ||
       sb.charAt(i) == '？' || sb.charAt(i) == '?'){
    sb.insert(i+1, '\n');
   }
    }
    return sb.toString();   
  }


  @Override
  public void onClick(View view) {
    if(view.equals(closeButton)){
      // 直接关闭返回
      finish();
    }else if(view.equals(confirmButton)){
      // 先保存输入内容，返回结果
      if(poemInfo != null){
        // Edits are copied only into an existing info object.
        poemInfo.getTitle().setTitle(titleEdit.getText().toString());
        poemInfo.getContent().setContent(contentEdit.getText().toString());
      }
      finishWithResult();
    }
  }


@Override
public void onResult(int requestId, Object data) {
  switch (requestId) {
  case 5:
    // A null result shows the no-result text but, unlike the empty-list case, does not change the
    // view's visibility.
    if (data == null) {
      String errmsg = getString(R.string.poems_no_result);
      emptyView.setText(errmsg);
      return;
    }
    // Page 1 replaces the list, so a new condition discards earlier rows; later pages append to
    // it.
    if (page == 1) {
      poems = (List<PoemItem>) data;
      if (poems.size() == 0) {
        String errmsg = getString(R.string.poems_no_result);
        emptyView.setText(errmsg);
        emptyView.setVisibility(View.VISIBLE);
        return;
      }
    } else {
      List<PoemItem> tmp = (List<PoemItem>) data;
      poems.addAll(tmp);
    }
    // Compares the total held, not the size of this response: a first page of 7 leaves page at 1,
    // while once 10 or more poems are held every further response moves page on by one.
    if (poems.size() >= pageSize) {
      page++;
    }
    adapter.notifyDataSetChanged();
    break;
  default:
    break;
  }
}
}
