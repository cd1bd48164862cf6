/*
 * Shows a paged list of comment messages for either forum articles or poem articles, the kind
 * being chosen by setType. Refresh and load-more on the MultiListView call loadFirstPage or
 * loadNextPage, which move currentPage and send a Volley request whose response replaces or
 * extends the comments list that CommentAdapter renders. onCreate prepares the traditional-Chinese
 * converter and a PoemCache whose callback rebinds the list when a poem arrives. Tapping a row
 * opens the article or poem detail screen, and tapping a portrait opens the author's profile.
 */
package com.kk.poem.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.activity.BBSArticleDetailActivity;
import com.kk.poem.activity.MineInfoActivity;
import com.kk.poem.activity.NetUserInfoActivity;
import com.kk.poem.activity.PoemArticleDetailActivity;
import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.cache.PoemCache;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.Article;
import com.kk.poem.net.netbean.MessageCommentRet;
import com.kk.poem.net.netbean.MessageCommentRet.MessageComment;
import com.kk.poem.net.netbean.PoemArticle;
import com.kk.poem.net.request.MessageCommentRequest;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.UrlBuilder;

import java.io.IOException;
import java.util.ArrayList;

public class CommentMessageFragment extends BaseFragment {
	
	/**
	 * Paths appended to the forum host in requestComments; the first serves TYPE_ARTICLE, the
	 * second TYPE_POEM.
	 */
	private static final String COMMENT_LIST_PATH = "api/message/commentMsgList.do";
	private static final String POEM_COMMENT_LIST_PATH = "api/message/poemCommentMsgList.do";
	
	/**
	 * Values accepted by setType; any other value matches neither branch in requestComments or in
	 * the row click handler.
	 */
	public static final int TYPE_ARTICLE = 1;
	public static final int TYPE_POEM = 2;
	
	/**
	 * Set through setType before the view is created, since onViewCreated, the click handler and
	 * requestComments all branch on it.
	 */
	private int type;
	
	private MultiListView listView;
	private CommentAdapter adapter;
	
	/**
	 * Backing list for CommentAdapter; a refresh response clears it and every successful page
	 * appends to it, so rows stay in page order.
	 */
	private ArrayList<MessageComment> comments = new ArrayList<MessageComment>();
	
	/**
	 * Fixed once in onCreate; when true, comment text and the reference title pass through
	 * textConverter.toTraditional before display, while nickname and time do not.
	 */
	private boolean useTraditional;
	private ChineseConverter textConverter;
	
	/**
	 * Lets setUserVisibleHint start at most one automatic refresh.
	 */
	private boolean firstLoad = true;
	
	private PoemCache poemLoader;
	
	
	/**
	 * getView asks poemLoader for poem titles; when the cache reports a poem, rebinding every row
	 * lets getPoem return it so the reference line can switch from article text to the title.
	 */
	private PoemCache.PoemListener poemLoaderListener = new PoemCache.PoemListener() {
        @Override
        public void onPoemLoaded(int poemId, PoemItem poem) {
            if (adapter != null) {
            	adapter.notifyDataSetChanged();
            }
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The dictionary is loaded before any row can be bound; if loading throws, the failure is
		// logged with this method's file and line taken from a fresh stack trace, and the fragment
		// carries on.
		textConverter = ChineseConverter.getInstance(getActivity().getApplicationContext());
        try {
        	textConverter.loadDictionary();
        } catch (IOException e) {
        	StackTraceElement traceElement = ((new Throwable()).getStackTrace())[0];
        	ErrorLogger.logError(traceElement.getFileName() + ":" + traceElement.getLineNumber(), e.toString());
        }
        
        if (NetworkUtils2.isTraditionalChinese(getActivity())) {
        	useTraditional = true;
        } else {
        	useTraditional = false;
        }
        
        // Registered in onCreate, ahead of any getView call, so the result of every poem lookup
        // reaches poemLoaderListener.
        poemLoader = new PoemCache(getActivity());
        poemLoader.setListener(poemLoaderListener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mine_message_comment_fragment, null);
		
		// setupList stores listView and adapter, which the refresh callbacks and request listeners
		// use later.
		setupList(view);
		
		return view;
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Only the article list refreshes as soon as its view exists; the poem list waits for
		// setUserVisibleHint.
		if (type == TYPE_ARTICLE) {
			if (listView != null) {
				listView.startRefresh();
			}
		}
	}

	/**
	 * Wires refresh gestures to paging, row taps to the detail screens, and installs the adapter
	 * over comments.
	 */
	private void setupList(View view) {
		listView = (MultiListView) view.findViewById(R.id.bbs_mine_message_comment_list);
		listView.setOnRefreshListener(new MultiListView.OnRefreshListener() {
			
			@Override
			public void onLoadMore() {
				loadNextPage();
			}
			
			@Override
			public void onRefresh() {
				loadFirstPage();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// getItemAtPosition returns the adapter's MessageComment, hence the cast; a null
				// result makes the tap do nothing.
				MessageComment messageComment = (MessageComment)parent.getItemAtPosition(position);
				
				if (messageComment != null) {
					if (type == TYPE_ARTICLE) {
						// The detail screen gets an Article rebuilt from the message's article
						// fields with setShouldLoadFromNetwork(1), and the comment id and nickname
						// are passed separately.
						Article article = new Article();
						article.setArticleId(messageComment.getArticleId());
						article.setContent(messageComment.getArticleContent());
						article.setImg(messageComment.getArticleImg());
						article.setCreatedUserId(messageComment.getCreatedUserId());
						article.setCreatedNickname(messageComment.getCreatedNickname());
						article.setCreatedPortrait(messageComment.getCreatedPortrait());
						article.setCreatedSportrait(messageComment.getCreatedSportrait());
						article.setCreatedTime(messageComment.getCreatedTime());
						article.setTopicType(messageComment.getTopicType());
						article.setShouldLoadFromNetwork(1);
						
						openArticleDetail(article, messageComment.getCommentId(), messageComment.getCreatedNickname());
					} else if (type == TYPE_POEM) {
						// Same field copy for the poem variant, adding poemId; no comment id is
						// passed on this path.
						PoemArticle article = new PoemArticle();
						article.setArticleId(messageComment.getArticleId());
						article.setContent(messageComment.getArticleContent());
						article.setImg(messageComment.getArticleImg());
						article.setCreatedUserId(messageComment.getCreatedUserId());
						article.setCreatedNickname(messageComment.getCreatedNickname());
						article.setCreatedPortrait(messageComment.getCreatedPortrait());
						article.setCreatedSportrait(messageComment.getCreatedSportrait());
						article.setCreatedTime(messageComment.getCreatedTime());
						article.setTopicType(messageComment.getTopicType());
						article.setPoemId(messageComment.getPoemId());
						article.setShouldLoadFromNetwork(1);
						
						openPoemDetail(article);
					}
					
				}
			}});
		
		adapter = new CommentAdapter();
		listView.setAdapter(adapter);
	}
	
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * The first time the fragment becomes visible it starts a refresh; firstLoad is cleared before
	 * the null check on listView.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if (isVisibleToUser) {
			if (firstLoad) {
				firstLoad = false;
				
				if (listView != null) {
					listView.startRefresh();
				}
			}
		}
	}
	
	/**
	 * Picks the endpoint by type and appends pageNo and a fixed pageSize of 10, so loading page 2
	 * of articles asks commentMsgList.do for pageNo 2 with pageSize 10.
	 */
	private void requestComments(final int pageNo, final boolean isLoadMore) {
		
		String requestUrl = "";
		if (type == TYPE_ARTICLE) {
			requestUrl = "http://forum.example/" + COMMENT_LIST_PATH;
		} else if (type == TYPE_POEM) {
			requestUrl = "http://forum.example/" + POEM_COMMENT_LIST_PATH;
		}
		
		String url = UrlBuilder.appendParam(requestUrl, "pageNo", Integer.toString(pageNo));
		url = UrlBuilder.appendParam(url, "pageSize", "10");
		
		MessageCommentRequest request = new MessageCommentRequest(url, new Response.Listener<MessageCommentRet>() {

			@Override
			public void onResponse(MessageCommentRet response) {
				
				// A refresh response replaces the list and a load-more response appends; null or
				// empty data adds nothing, so a refresh that returns nothing leaves the list
				// empty.
				if (!isLoadMore) {
					comments.clear();
				}
				
				if (response.getData() != null && !response.getData().isEmpty()) {
					comments.addAll(response.getData());
				}
				
				// Both indicators are stopped whichever gesture started the request.
				listView.stopRefresh();
				listView.stopLoadMore();
				
				adapter.notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Undoes the advance made by loadNextPage so the next load-more asks for the same
				// page: currentPage 3, page 3 fails, currentPage becomes 2, the next load-more
				// requests 3 again. If a refresh has reset currentPage meanwhile, it no longer
				// equals pageNo and is left alone.
				if (isLoadMore && currentPage == pageNo) {
					currentPage = pageNo - 1;
				}
				listView.stopRefresh();
				listView.stopLoadMore();
				// The toast is skipped when the fragment has no activity.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.network_disabled, Toast.LENGTH_SHORT).show();
				}
			}
		});
		request.setTag(requestTag);
		request.addToQueue();
	}
	
	/**
	 * Resets paging to page 1 and asks for a response that replaces the list.
	 */
	private void loadFirstPage() {
		currentPage = 1;
		requestComments(currentPage, false);
	}
	
	private void loadNextPage() {
		// currentPage advances before the request is sent; onErrorResponse rolls it back if that
		// page fails.
		currentPage += 1;
		requestComments(currentPage, true);
	}
	
	/**
	 * Does nothing for an empty id; the logged-in user's own id opens MineInfoActivity without
	 * extras, and any other id opens NetUserInfoActivity with the id plus whichever of nickname
	 * and portrait are non-empty.
	 */
	private void openUserInfo(String userId, String nickname, String portrait) {
		if (!TextUtils.isEmpty(userId)) {
			
			UserInfo loggedUserInfo = UserManager.getInstance(getActivity()).getUserInfo();
			if (loggedUserInfo != null && userId.equals(loggedUserInfo.getUserId())) {
				// oneself information
				startActivity(new Intent(getActivity(), MineInfoActivity.class));
				
			} else {
				Intent intent = new Intent(getActivity(), NetUserInfoActivity.class);
				intent.putExtra("bbs_param_user_id", userId);
				if (!TextUtils.isEmpty(nickname)) {
					intent.putExtra("bbs_param_user_nickname", nickname);
				}
				if (!TextUtils.isEmpty(portrait)) {
					intent.putExtra("bbs_param_user_portrait", portrait);
				}
				startActivity(intent);
			}
			
		}
	}
	
	/**
	 * Passes the comment id and nickname alongside the Parcelable article and a topic-open flag
	 * set to true.
	 */
	private void openArticleDetail(Article article, String commentId, String commentNickname) {
		Intent intent = new Intent(getActivity(), BBSArticleDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("bbs_param_comment_id", commentId);
		bundle.putString("bbs_param_comment_nickname", commentNickname);
		bundle.putBoolean("bbs_param_topic_open_flag", true);
		bundle.putParcelable("bbs_param_article", article);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void openPoemDetail(PoemArticle article) {
		Intent intent = new Intent(getActivity(), PoemArticleDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("param_poem_article", article);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	
	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips findViewById.
	 */
	private class CommentViewHolder {
		CircleImageView portrait;
		TextView nameView;
		TextView timeView;
		TextView contentView;
		TextView refTitleView;
	}
	
	/**
	 * getItem returns the MessageComment itself and getItemId the position, which matches the cast
	 * in the item click handler.
	 */
	private class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return getComment(position);
		}

		public MessageComment getComment(int position) {
			return comments.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			CommentViewHolder viewHolder;
			
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.bbs_article_comment_item,null);
				viewHolder = new CommentViewHolder();
				viewHolder.portrait = (CircleImageView) convertView.findViewById(R.id.bbs_article_comment_item_portrait);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.bbs_article_comment_item_name);
				viewHolder.timeView = (TextView) convertView.findViewById(R.id.bbs_article_comment_item_time);
				viewHolder.contentView = (TextView) convertView.findViewById(R.id.bbs_article_comment_item_content);
				viewHolder.refTitleView = (TextView) convertView.findViewById(R.id.bbs_article_comment_item_ref_title);
				convertView.setTag(viewHolder);
				
				// Fonts are applied only when a row is inflated; recycled rows keep them.
				FontUtils.applyFont(getActivity(), viewHolder.nameView, viewHolder.timeView, 
						viewHolder.contentView, viewHolder.refTitleView);
			} else {
				viewHolder = (CommentViewHolder) convertView.getTag();
			}
			
			
			final MessageComment comment = getComment(position);
			
			viewHolder.nameView.setText(comment.getCreatedNickname());
			String dateTime = DeviceUtils.formatTime(comment.getCreatedTime(), getActivity());
			viewHolder.timeView.setText(dateTime);
			
			String content = comment.getContent();
			// A reply to someone is formatted with R.string.reference_comment from the referenced
			// nickname and the text, then converted if needed.
			if (!TextUtils.isEmpty(comment.getRefNickname())) {
				
				content = String.format(getString(R.string.reference_comment), 
						comment.getRefNickname(), content);
				
				if (useTraditional) {
					content = textConverter.toTraditional(content);
				}
				
				// The gray span covers the nickname length plus 4 characters of the converted
				// text; for the nickname "Lin" that is range 0 to 7, end exclusive, and
				// SPAN_EXCLUSIVE_INCLUSIVE lets text inserted at its end take the gray too.
				int fixedLen = 3 + 1;
				int index = comment.getRefNickname().length() + fixedLen;
				if (index > 0 && 0 < index) {
					SpannableStringBuilder highlight = new SpannableStringBuilder(content);
					ForegroundColorSpan span = new ForegroundColorSpan(
							getResources().getColor(R.color.text_gray_999999));
					highlight.setSpan(span, 0, index,
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					viewHolder.contentView.setText(highlight);
				} else {
					viewHolder.contentView.setText(content);
				}
				
			} else {
				if (useTraditional) {
					content = textConverter.toTraditional(content);
				}
				viewHolder.contentView.setText(content);
			}
			
			// The reference line defaults to the article text; for topic type 4 with a positive
			// poemId it uses the cached poem title when present and non-empty, and otherwise keeps
			// the article text until poemLoaderListener rebinds the row.
			String refText = comment.getArticleContent();
			if (comment.getTopicType() == 4 && comment.getPoemId() > 0) {
				// load poem information
            	PoemItem poemItem = poemLoader.getPoem(comment.getPoemId());
            	if (poemItem != null) {
            		if (!TextUtils.isEmpty(poemItem.title)) {
            			refText = poemItem.title;
            		}
            	}
			}
			
			if (useTraditional) {
				refText = textConverter.toTraditional(refText);
			}
			viewHolder.refTitleView.setText(refText);
			
			String picUrl;
			// The small portrait URL wins; otherwise the full portrait URL gets ImageLoader's
			// thumbnail suffix.
			if (!TextUtils.isEmpty(comment.getCreatedSportrait())) {
				picUrl = comment.getCreatedSportrait();
			} else {
				picUrl = ImageLoader.addThumbnailSuffix(comment.getCreatedPortrait());
			}
			ImageLoader.getInstance(getActivity()).loadCircleImage(picUrl, 
					viewHolder.portrait, R.drawable.ic_launcher);
			
			// A fresh listener is set on every bind, capturing the final comment, so a recycled
			// row opens the profile of the comment it now shows.
			viewHolder.portrait.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					openUserInfo(comment.getCreatedUserId(), comment.getCreatedNickname(), 
							comment.getCreatedPortrait());
				}});
			
			return convertView;
		}
	}
}
