/*
 * Shows the articles one user has published as a paged list, ten per request, with pull-to-refresh
 * reloading page 1 and load-more appending the next page. The first load waits until the page is
 * both visible and has its view, tracked by firstLoad across onCreateView and setUserVisibleHint.
 * Responses fill the shared articles list that ArticleAdapter renders; an empty first page swaps
 * in a one-row placeholder adapter instead. Each row's comment and praise buttons carry a ViewTag
 * with the row position, and one shared click listener uses it to open the article or send a
 * praise toggle, whose success updates the local count.
 */
package com.kk.poem.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.kk.poem.R;
import com.kk.poem.activity.BBSArticleDetailActivity;
import com.kk.poem.activity.BBSTopicDetailActivity;
import com.kk.poem.activity.BBSViewPoetryActivity;
import com.kk.poem.cache.PushTokenHolder;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.Article;
import com.kk.poem.net.netbean.ArticleListRet;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.net.request.ArticleListRequest;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.UrlBuilder;

import java.io.IOException;
import java.util.ArrayList;

public class UserArticleListFragment extends BaseFragment {
	private static final String TAG = "NetUserArticleListFragment";
	private static final String PATH_USER_PUB_LIST = "api/article/userPubList.do";
	private static final String PATH_PRAISE = "api/article/praise.do";
	private static final String PATH_UNPRAISE = "api/article/unpraise.do";

	private MultiListView listView;
	private ArticleAdapter adapter;
	/**
	 * Shared by the loader, the adapter and the praise logic; the positions in ViewTag and in
	 * praise callbacks index into it.
	 */
	private ArrayList<Article> articles = new ArrayList<Article>();
	private String userId;
	private static String cachedName;
	private boolean firstLoad = true;
	private ChineseConverter converter;
	/**
	 * Fixed once in onCreate, so a change of language setting takes effect only after the fragment
	 * is recreated.
	 */
	private boolean convertChinese;
	private View emptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		converter = ChineseConverter.getInstance(getActivity().getApplicationContext());
		try {
			converter.loadDictionary();
		} catch (IOException e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			ErrorLogger.logError(ste.getFileName() + ":"
					+ ste.getLineNumber(), e.toString());
		}
		if (NetworkUtils2.isTraditionalChinese(getActivity())) {
			convertChinese = true;
		} else {
			convertChinese = false;
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View root  = inflater.inflate(R.layout.fragment_topic_list, null);
		listView = (MultiListView)root.findViewById(R.id.bbs_topic_list);
		listView.setOnRefreshListener(new MultiListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}

			@Override
			public void onLoadMore() {
				loadMore();
			}
		});
		adapter = new ArticleAdapter();
		listView.setAdapter(adapter);
		if (firstLoad && getUserVisibleHint()) {
			firstLoad = false;
			listView.startRefresh();
		}

		return root;
	}

	/**
	 * The first load happens only once, when the page is visible and the view exists. If the hint
	 * arrives before onCreateView, firstLoad stays true, and onCreateView starts the load if visible.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (firstLoad && listView != null) {
				firstLoad = false;
				listView.startRefresh();
			}
		}

	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	
	/**
	 * currentPage is an inherited field; refresh resets it to 1 and loadPage then replaces the
	 * list.
	 */
	private void refresh(){
		currentPage = 1;
		loadPage(currentPage, false);
	}
	
	private void loadMore(){
		// Advanced before the request so a second load-more asks for the following page; the error
		// handler rolls it back.
		currentPage ++;
		loadPage(currentPage, true);
	}
	
	/**
	 * Builds the list URL from the user id, the page number and a page size of 10, then queues it
	 * under requestTag; append chooses between adding to and replacing the list.
	 */
	private void loadPage(final int page, final boolean append){
		String url = "http://forum.example/" + PATH_USER_PUB_LIST;
		url = UrlBuilder.appendParam(url, "fuid", userId);
		url = UrlBuilder.appendParam(url, "pageNo", "" + page);
		url = UrlBuilder.appendParam(url, "pageSize", "10");
		ArticleListRequest request = new ArticleListRequest(url, new Response.Listener<ArticleListRet>() {

			@Override
			public void onResponse(ArticleListRet response) {
				if(!append){
					// On a refresh the old rows are dropped first, so an empty first page leaves
					// the list empty behind the placeholder.
					articles.clear();
				}
				
				// Only an empty first page shows the placeholder; an empty later page just adds
				// nothing and stops the spinners. A null response skips this and falls through
				// with whatever the list holds.
				if(page == 1 && response != null && (response.getData() == null || response.getData().isEmpty())){
					listView.stopRefresh();//stop refresh
					listView.stopLoadMore();//stop load
					showEmptyView();
					return;
				}
				
				if(response != null){
					if(response.getData() != null && !response.getData().isEmpty()){
						articles.addAll(response.getData());
					}
				}
				// Page 1 sets the adapter again because showEmptyView may have replaced it with
				// the placeholder; later pages only need a data refresh.
				if(page == 1){
					listView.setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
				listView.stopRefresh();//stop refresh
				listView.stopLoadMore();//stop load
				
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				// The toast is limited to first-page failures and skipped once the fragment is
				// detached.
				if(page == 1 && getActivity() != null){
					Toast.makeText(getActivity(), R.string.network_disabled, Toast.LENGTH_SHORT).show();
				}
				// Rolls the counter back only if no newer load has moved it: loading page 3 fails
				// with currentPage still 3, so it returns to 2 and the next load-more asks for 3
				// again.
				if(append && currentPage == page){
					currentPage--;
				}
				listView.stopRefresh();
				listView.stopLoadMore();
			}
		});
		request.setTag(requestTag);
		request.addToQueue();
	}
	
	/**
	 * The placeholder view is inflated and labelled once, then reused; the single-row adapter
	 * stays until a later first-page success restores the article adapter.
	 */
	private void showEmptyView(){
		if(emptyView == null){
			emptyView = getActivity().getLayoutInflater().inflate(R.layout.item_nodata_view, null);
			TextView textView = (TextView)emptyView.findViewById(R.id.item_nodata_text);
			FontUtils.applyFont(getActivity(), textView);
			String tip = getString(R.string.netuser_no_publish_article);
			textView.setText(convertChinese ? converter.toTraditional(tip) : tip);
		}
		listView.setAdapter(new BaseAdapter() {
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return null;
			}
			
			@Override
			public int getCount() {
				return 1;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return emptyView;
			}
		});
	}
	
	private void sendPraise(final int position, String articleId, final int action){
		// An action of -1 goes to the unpraise path and any other value to praise; the push token
		// is sent as the uuid parameter.
		String url = "http://forum.example/" + (action == -1 ? PATH_UNPRAISE : PATH_PRAISE);
		url = UrlBuilder.appendParam(url, "uuid", PushTokenHolder.getPushToken(getActivity().getApplicationContext()));
		url = UrlBuilder.appendParam(url, "articleId", articleId);

		BasicSecondRequest request = new BasicSecondRequest(url, new Response.Listener<BasicResp>() {

			@Override
			public void onResponse(BasicResp response) {
				// Local state changes only on a 200 status, so a refused toggle leaves the button
				// and count as they were.
				if(response.getStatus() == 200){
					if(action == 1){// praise
						updatePraiseState(position, 1);
						
					}else if(action == -1){// cancel praise
						updatePraiseState(position, -1);

					}
				}
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				if(getActivity() != null){
					Toast.makeText(getActivity(), R.string.network_disabled, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Keeps Volley from caching the response, so a praise toggle is not answered from a stored
		// reply.
		request.setShouldCache(false);
		request.setTag(requestTag);
		request.addToQueue();
	}
	
	private void updatePraiseState(int position, int state){
		// The position was captured when the button was tapped; the bounds check stops a stale
		// index from throwing if the list shrank before the reply arrived.
		if(position>=0 && position<articles.size()){
			Article article = articles.get(position);
			if(state == 1){
				article.setPraiseStatus(1);

				int count = article.getPraise();
				count += 1;
				article.setPraise(count);

			}else if(state == -1){
				article.setPraiseStatus(0);

				int count = article.getPraise();
				count -= 1;
				// Floors at zero: a count of 0 that is unpraised would become -1 and is stored as
				// 0.
				count = count < 0 ? 0 : count;
				article.setPraise(count);
			}
			adapter.notifyDataSetChanged();
		}
	}

	private class ViewHolder {
		TextView topicTitleView;
		TextView contentView;
		NetworkImageView imageView;
		TextView viewCountView;
		TextView praiseCountView;
		ImageButton praiseButton;
		TextView commentCountView;
		ImageButton commentButton;
	}
	
	private class ArticleAdapter extends BaseAdapter{

		/**
		 * Screen width in pixels, read on the first row that has an image and kept for later rows.
		 */
		private int imageWidth;

		@Override
		public Object getItem(int position) {
			return getArticle(position);
		}

		@Override
		public int getCount() {
			return articles.size();
		}
		
		public Article getArticle(int position){
			return articles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		private ViewTag createTag(int action, int position){
			return new ViewTag(action, position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if(convertView == null){
				convertView = getActivity().getLayoutInflater().inflate(R.layout.article_list_item, null);
				vh = new ViewHolder();
				vh.topicTitleView = (TextView)convertView.findViewById(R.id.bbs_article_item_topic_title);
				vh.contentView = (TextView)convertView.findViewById(R.id.bbs_article_item_content);
				vh.imageView = (NetworkImageView)convertView.findViewById(R.id.bbs_article_item_img);
				vh.viewCountView = (TextView)convertView.findViewById(R.id.bbs_article_item_view_count);
				vh.praiseCountView = (TextView)convertView.findViewById(R.id.bbs_article_item_praise_count);
				vh.praiseButton = (ImageButton)convertView.findViewById(R.id.bbs_article_item_praise_btn);
				vh.commentCountView = (TextView)convertView.findViewById(R.id.bbs_article_item_comment_count);
				vh.commentButton = (ImageButton)convertView.findViewById(R.id.bbs_article_item_comment_btn);

				FontUtils.applyFont(UserArticleListFragment.this.getActivity(),
						vh.topicTitleView, vh.contentView, vh.viewCountView,
						vh.praiseCountView, vh.commentCountView);

				convertView.setTag(vh);
				// Tags are created only with a new row view; they are reused objects whose fields
				// are rewritten at the end of every call.
				ViewTag tag = createTag(ViewTag.DETAIL_ACTION, position);
				vh.commentButton.setTag(tag);
				
				tag = createTag(ViewTag.PRAISE_ACTION, position);
				vh.praiseButton.setTag(tag);
				vh.commentButton.setOnClickListener(UserArticleListFragment.this.itemClickListener);
				vh.praiseButton.setOnClickListener(UserArticleListFragment.this.itemClickListener);
			}else{
				vh = (ViewHolder)convertView.getTag();
			}
			final Article article = getArticle(position);
			// The title is converted for display only; the click handler below passes the
			// unconverted title.
			String topicTitleStr = article.getTopicTitle();
			topicTitleStr = UserArticleListFragment.this.convertChinese ? UserArticleListFragment.this.converter.toTraditional(topicTitleStr) : topicTitleStr;
			vh.topicTitleView.setText(topicTitleStr);
			vh.topicTitleView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Topic topic = new Topic();
					topic.setTopicId(article.getTopicId());
					topic.setTitle(article.getTopicTitle());
					topic.setShouldLoadFromNetwork(1);

					// Topic type 1 opens the poetry viewer; every other type opens the topic
					// detail screen.
					if(article.getTopicType() == 1){
						openPoetryView(topic);

					}else{
						openTopicDetail(topic);
					}
				}
			});
			
			String contentStr = article.getContent();
			contentStr = UserArticleListFragment.this.convertChinese ? UserArticleListFragment.this.converter.toTraditional(contentStr) : contentStr;
			vh.contentView.setText(contentStr);
			
			String viewCount = String.format(UserArticleListFragment.this.getString(R.string.bbs_topic_view_count), 
					article.getView());
			viewCount = UserArticleListFragment.this.convertChinese ? UserArticleListFragment.this.converter.toTraditional(viewCount) : viewCount;
			vh.viewCountView.setText(viewCount);
			
			vh.praiseCountView.setText(String.valueOf(article.getPraise()));
			
			vh.commentCountView.setText(String.valueOf(article.getComment()));
			
			if(article.getPraiseStatus() == 1){
				vh.praiseButton.setImageResource(R.drawable.poem_like_pressed);
			}else{
				vh.praiseButton.setImageResource(R.drawable.poem_like_normal);
			}

			if(TextUtils.isEmpty(article.getImg())){
				vh.imageView.setVisibility(View.GONE);
			}else{
				vh.imageView.setVisibility(View.VISIBLE);
				if(imageWidth <= 0){
					imageWidth = DeviceUtils.getScreenWidth(UserArticleListFragment.this.getActivity());
				}
				if(imageWidth > 0){
					// The image fills the screen width minus 40dp at a 4:3 shape: on a 1080 px
					// screen at density 3, 40dp is 120 px, so w = 960 and h = 720.
					int w = (int)(imageWidth - DeviceUtils.dpToPx(UserArticleListFragment.this.getActivity()
							.getApplicationContext(), 40.0F));
					int h = w*3/4;
					if(w > 0 && h > 0){
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)vh.imageView.getLayoutParams();
						// The cast assumes the image sits in a LinearLayout; if it has no params
						// yet, new ones are made with the same size.
						if(lp == null) {
							lp = new LinearLayout.LayoutParams(w, h);
						}
						lp.width = w;
						lp.height = h;
						vh.imageView.setLayoutParams(lp);
					}
				}

				ImageLoader
						.getInstance(
								UserArticleListFragment.this.getActivity()
										.getApplicationContext())
						.loadNetworkImage(article.getImg(),
								vh.imageView,
								R.drawable.bbs_loading_img_shanzi);
			}

			// A recycled row still holds tags from the position it was built for, so both are
			// pointed at the current position before the row is returned.
			ViewTag tag = (ViewTag)vh.commentButton.getTag();
			tag.action = ViewTag.DETAIL_ACTION;
			tag.position = position;

			tag = (ViewTag)vh.praiseButton.getTag();
			tag.action = ViewTag.PRAISE_ACTION;
			tag.position = position;
			
			return convertView;
		}
	}
	
	/**
	 * One listener serves every row's comment and praise buttons, dispatching on the tag's action.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ViewTag tag = (ViewTag)v.getTag();
			if(tag != null){
				// tag.position indexes the current articles list, kept in step by getView.
				Article article = articles.get(tag.position);
				if(article != null){
					if(tag.action == ViewTag.DETAIL_ACTION){
						article.setShouldLoadFromNetwork(1);
						openArticleDetail(article);

					}else if(tag.action == ViewTag.PRAISE_ACTION) {
						// Toggles: a praised article sends -1 to unpraise, otherwise 1 to praise.
						if (article.getPraiseStatus() == 1) {
							sendPraise(tag.position, article.getArticleId(), -1);
						} else {
							sendPraise(tag.position, article.getArticleId(), 1);
						}
					}
				}
			}
		}
	};

	private class ViewTag{
		/**
		 * Distinct codes telling the shared click listener which button was tapped.
		 */
		public static final int PRAISE_ACTION = 11;
		public static final int DETAIL_ACTION = 12;
		int action;
		int position;
		public ViewTag(int action, int position) {
			this.action = action;
			this.position = position;
		}
	}

	/**
	 * Topic detail and the poetry viewer both receive the topic as a Parcelable under the same
	 * key, bbs_param_topic.
	 */
	private void openTopicDetail(Topic topic) {
		Intent intent = new Intent(getActivity(), BBSTopicDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("bbs_param_topic", topic);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void openArticleDetail(Article article) {
		Intent intent = new Intent(getActivity(), BBSArticleDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("bbs_param_article", article);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void openPoetryView(Topic topic) {
		Intent intent = new Intent(getActivity(), BBSViewPoetryActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("bbs_param_topic", topic);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
