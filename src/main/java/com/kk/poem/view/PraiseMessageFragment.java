/*
 * Shows a paged list of praise messages for either forum articles or poem articles, the kind being
 * chosen by setType. Refresh and load-more on the MultiListView call loadFirstPage or
 * loadNextPage, which move currentPage and send a Volley request whose response replaces or
 * extends the praises list that PraiseAdapter renders. onCreate prepares the traditional-Chinese
 * converter and a PoemCache whose callback rebinds the list when a poem arrives. Tapping a row
 * opens the article or poem detail screen, and tapping a portrait opens the praiser's profile.
 */
package com.kk.poem.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.kk.poem.net.netbean.MessagePraiseRet;
import com.kk.poem.net.netbean.MessagePraiseRet.MessagePraise;
import com.kk.poem.net.netbean.PoemArticle;
import com.kk.poem.net.request.MessagePraiseRequest;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.UrlBuilder;

import java.io.IOException;
import java.util.ArrayList;

public class PraiseMessageFragment extends BaseFragment {

	/**
	 * Paths appended to the forum host in requestPraises; the first serves TYPE_ARTICLE, the
	 * second TYPE_POEM.
	 */
	private static final String PRAISE_LIST_PATH = "api/message/praiseMsgList.do";
	private static final String POEM_PRAISE_LIST_PATH = "api/message/poemPraiseMsgList.do";
	
	public static final int TYPE_ARTICLE = 1;
	public static final int TYPE_POEM = 2;
	
	/**
	 * Must be set through setType before the view is created, since onViewCreated, the click
	 * handler and requestPraises branch on it.
	 */
	private int type;
	
	private MultiListView listView;
	private PraiseAdapter adapter;
	
	/**
	 * Backing list for PraiseAdapter; a refresh response clears it and each successful page
	 * appends to it.
	 */
	private ArrayList<MessagePraise> praises = new ArrayList<MessagePraise>();
	
	private PoemCache poemLoader;
	
	/**
	 * Decided once in onCreate; when true, only the reference title is converted with
	 * textConverter.toTraditional.
	 */
	private boolean useTraditional;
	private ChineseConverter textConverter;
	
	/**
	 * Lets setUserVisibleHint start at most one automatic refresh.
	 */
	private boolean firstLoad = true;
	
	/**
	 * When the cache reports a poem, every row is rebound so getView can replace article text with
	 * the poem title.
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
		
		// If the dictionary fails to load, the error is logged with this method's file and line
		// and the fragment keeps running.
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
        
        poemLoader = new PoemCache(getActivity());
        poemLoader.setListener(poemLoaderListener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.mine_message_praise_fragment, null);
		setupList(view);		
		return view;
	}

	/**
	 * Connects row taps to the detail screens, refresh gestures to paging, installs the adapter,
	 * and applies the font to the title view.
	 */
	private void setupList(View  view) {
		listView = (MultiListView) view.findViewById(R.id.bbs_message_praise_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's item is a MessagePraise, hence the cast; a null result makes the
				// tap do nothing.
				MessagePraise praise = (MessagePraise)parent.getItemAtPosition(position);
				if (praise != null) {
					if (type == TYPE_ARTICLE) {
						// Rebuilds an Article from the praise's content, image and author fields
						// with setShouldLoadFromNetwork(1); unlike the poem branch it carries no
						// poemId.
						Article article = new Article();
						article.setArticleId(praise.getArticleId());
						article.setContent(praise.getContent());
						article.setImg(praise.getImg());
						article.setCreatedUserId(praise.getCreatedUserId());
						article.setCreatedNickname(praise.getCreatedNickname());
						article.setCreatedPortrait(praise.getCreatedPortrait());
						article.setCreatedSportrait(praise.getCreatedSportrait());
						article.setCreatedTime(praise.getCreatedTime());
						article.setTopicType(praise.getTopicType());
						article.setShouldLoadFromNetwork(1);
						
						openArticleDetail(article);
					} else if (type == TYPE_POEM) {
						// The poem variant copies the same fields and never sets poemId.
						PoemArticle article = new PoemArticle();
						article.setArticleId(praise.getArticleId());
						article.setContent(praise.getContent());
						article.setImg(praise.getImg());
						article.setCreatedUserId(praise.getCreatedUserId());
						article.setCreatedNickname(praise.getCreatedNickname());
						article.setCreatedPortrait(praise.getCreatedPortrait());
						article.setCreatedSportrait(praise.getCreatedSportrait());
						article.setCreatedTime(praise.getCreatedTime());
						article.setTopicType(praise.getTopicType());
						article.setShouldLoadFromNetwork(1);
						
						openPoemDetail(article);
					}
				}
			}});
		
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
	    
	    adapter = new PraiseAdapter();
	    listView.setAdapter(adapter);
	    
	    TextView titleView = (TextView) view.findViewById(R.id.bbs_message_praise_title);
	    FontUtils.applyFont(getActivity(), titleView);
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Only the article list refreshes as soon as its view exists; the poem list waits for
		// visibility.
		if (type == TYPE_ARTICLE) {
			if (listView != null) {
				listView.startRefresh();
			}
		}
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * The first time the fragment becomes visible it starts a refresh; firstLoad is cleared even
	 * if listView is still null.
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
	 * Picks the endpoint by type and appends pageNo and a fixed pageSize of 10; page 3 of poems
	 * asks poemPraiseMsgList.do for pageNo 3.
	 */
	private void requestPraises(final int pageNo, final boolean isLoadMore) {
		
		String requestUrl = "";
		if (type == TYPE_ARTICLE) {
			requestUrl = "http://forum.example/" + PRAISE_LIST_PATH;
		} else if (type == TYPE_POEM) {
			requestUrl = "http://forum.example/" + POEM_PRAISE_LIST_PATH;
		}
		
		String url = UrlBuilder.appendParam(requestUrl, "pageNo", Integer.toString(pageNo));
		url = UrlBuilder.appendParam(url, "pageSize", "10");
		
		MessagePraiseRequest request = new MessagePraiseRequest(url, new Response.Listener<MessagePraiseRet>() {

			@Override
			public void onResponse(MessagePraiseRet response) {
				
				// A refresh response replaces the list and a load-more appends; null or empty data
				// adds nothing.
				if (!isLoadMore) {
					praises.clear();
				}
				
				if (response.getData() != null && !response.getData().isEmpty()) {
					praises.addAll(response.getData());
				}
				
				// Both indicators stop whichever gesture started the request.
				listView.stopRefresh();
				listView.stopLoadMore();
				
				adapter.notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Rolls back the page advanced by loadNextPage so a retry requests the same page:
				// currentPage 4, page 4 fails, currentPage becomes 3. A later refresh that reset
				// currentPage is not touched.
				if (isLoadMore && currentPage == pageNo) {
					currentPage = pageNo - 1;
				}
				listView.stopRefresh();
				listView.stopLoadMore();
				// Skips the toast when the fragment has no activity.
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
		requestPraises(currentPage, false);
	}
	
	private void loadNextPage() {
		// Advances currentPage before sending; onErrorResponse undoes it on failure.
		currentPage += 1;
		requestPraises(currentPage, true);
	}
	
	/**
	 * An empty id does nothing; the logged-in user's own id opens MineInfoActivity, and any other
	 * id opens NetUserInfoActivity with the id and any non-empty nickname and portrait.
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
	 * Passes only the Parcelable article and a topic-open flag set to true; no comment id is
	 * involved for praises.
	 */
	private void openArticleDetail(Article article) {
		Intent intent = new Intent(getActivity(), BBSArticleDetailActivity.class);
		Bundle bundle = new Bundle();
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
	 * getItem returns the MessagePraise and getItemId the position, which the click handler relies
	 * on when casting.
	 */
	private class PraiseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return praises.size();
		}

		@Override
		public Object getItem(int position) {
			return getPraise(position);
		}
		
		public MessagePraise getPraise(int position) {
			return praises.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			PraiseViewHolder viewHolder;
			// Views are looked up and fonts applied only for a new row; recycled rows reuse the
			// holder from their tag.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.praise_list_item,null);
				viewHolder = new PraiseViewHolder();
				viewHolder.portrait = (CircleImageView) convertView.findViewById(R.id.bbs_praise_item_portrait);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.bbs_praise_item_name);
				viewHolder.timeView = (TextView) convertView.findViewById(R.id.bbs_praise_item_time);
				viewHolder.refTitleView = (TextView) convertView.findViewById(R.id.bbs_praise_item_ref_title);
				convertView.setTag(viewHolder);
				
				FontUtils.applyFont(getActivity(), viewHolder.nameView, viewHolder.timeView, viewHolder.refTitleView);
			} else {
				viewHolder = (PraiseViewHolder) convertView.getTag();
			}
			
			final MessagePraise praise = getPraise(position);
			viewHolder.nameView.setText(praise.getCreatedNickname());
			String dateTime = DeviceUtils.formatTime(praise.getCreatedTime(), getActivity());
			viewHolder.timeView.setText(dateTime);
			
			String picUrl;
			// The small portrait URL is preferred; otherwise the full portrait URL is given
			// ImageLoader's thumbnail suffix.
			if (!TextUtils.isEmpty(praise.getCreatedSportrait())) {
				picUrl = praise.getCreatedSportrait();
			} else {
				picUrl = ImageLoader.addThumbnailSuffix(praise.getCreatedPortrait());
			}
			ImageLoader.getInstance(getActivity()).loadCircleImage(picUrl, 
					viewHolder.portrait, R.drawable.ic_launcher);
			
			// The reference line shows the article content unless topic type is 4 with a positive
			// poemId and the cache already holds a non-empty title; the rebind from
			// poemLoaderListener updates it later.
			String refText = praise.getContent();
			if (praise.getTopicType() == 4 && praise.getPoemId() > 0) {
				// load poem information
            	PoemItem poemItem = poemLoader.getPoem(praise.getPoemId());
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
			
			// Rebound on every getView so a recycled row opens the profile of the praise it now
			// shows.
			viewHolder.portrait.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					openUserInfo(praise.getCreatedUserId(), praise.getCreatedNickname(), 
							praise.getCreatedPortrait());
				}});
			
			return convertView;
		}
	}
	
	/**
	 * Holds a row's child views in the row's tag so getView can rebind without findViewById.
	 */
	private class PraiseViewHolder {
		CircleImageView portrait;
		TextView nameView;
		TextView timeView;
		TextView refTitleView;
	}
}
