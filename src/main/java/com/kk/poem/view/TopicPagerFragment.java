/*
 * Hosts a three-page pager for one user's forum activity: followed topics, published topics and
 * published articles, with a row of three tab views above it. Tab taps move the pager and pager
 * swipes highlight the tab, both through selectTab, which selects one tab and deselects the rest.
 * onCreate loads the converter dictionary that onCreateView then uses for the tab labels when the
 * device is set to Traditional Chinese. The id given to setUserId is handed to each child page
 * when the adapter builds it.
 */
package com.kk.poem.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kk.poem.R;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.FragmentUtils;
import com.kk.poem.util.NetworkUtils2;

import java.io.IOException;

public class TopicPagerFragment extends Fragment implements  View.OnClickListener{
	public static final int TYPE_USER_FOLLOW = 30;
	public static final int TYPE_USER_PUBLISH = 40;
	private static final String TAG = "TopicFragment";
	private static final String PATH_FOLLOW_LIST = "api/topic/userFollowList.do";
	private static final String PATH_PUB_LIST = "api/topic/userPubList.do";
	
	private ViewPager viewPager;
	private TopicPagerAdapter pagerAdapter;
	private TextViewBottomLine followTab;
	private TextViewBottomLine createTab;
	private TextViewBottomLine publishTab;
	/**
	 * Filled in onCreateView in page order, so index i holds the tab for pager page i; selectTab
	 * walks it to clear the other tabs.
	 */
	private TextViewBottomLine[] tabs = new TextViewBottomLine[3];
	private ChineseConverter converter;

	private String userId;

	public TopicPagerFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		converter = ChineseConverter.getInstance(getActivity().getApplicationContext());
		try {
			converter.loadDictionary();
		} catch (IOException e) {
			// Frame 0 of a fresh Throwable is this method, so the log records this file and line
			// as the failure spot; the converter is still used in onCreateView even if the
			// dictionary failed to load.
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			ErrorLogger.logError(ste.getFileName() + ":"
					+ ste.getLineNumber(), e.toString());
		}
		
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_topic, null);
		followTab = (TextViewBottomLine)root.findViewById(R.id.focus_topic_btn);
		createTab = (TextViewBottomLine)root.findViewById(R.id.create_topic_btn);
		publishTab = (TextViewBottomLine)root.findViewById(R.id.publish_article_btn);
		followTab.setOnClickListener(this);
		createTab.setOnClickListener(this);
		publishTab.setOnClickListener(this);
		// Tab state is set directly to match page 0, since setCurrentItem(0) on a pager already at
		// page 0 may not fire onPageSelected.
		followTab.select();
		createTab.deselect();
		publishTab.deselect();
		String followTabText = getString(R.string.bbs_netuser_topic_focus);
		String createTabText = getString(R.string.bbs_netuser_topic_created);
		String publishTabText = getString(R.string.bbs_netuser_topic_publish);
		if(NetworkUtils2.isTraditionalChinese(getActivity())){
			followTabText = converter.toTraditional(followTabText);
			createTabText = converter.toTraditional(createTabText);
			publishTabText = converter.toTraditional(publishTabText);
		}
		followTab.setText(followTabText);
		createTab.setText(createTabText);
		publishTab.setText(publishTabText);
		
		tabs[0] = followTab;
		tabs[1] = createTab;
		tabs[2] = publishTab;
		viewPager = (ViewPager)root.findViewById(R.id.topic_viewPager);
		// With three pages, a limit of two keeps all three pages' views alive whichever one is
		// shown, so a loaded list is not rebuilt on swiping.
		viewPager.setOffscreenPageLimit(2);
		// The child fragment manager ties the page fragments to this fragment rather than to the
		// activity.
		pagerAdapter = new TopicPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		viewPager.setCurrentItem(0);
		/**
		* Init font
		*/
		FontUtils.applyFont(getActivity(), followTab.getTextView(), createTab.getTextView(), publishTab.getTextView());

		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public void onClick(View v) {
		// Any view other than the first two tabs counts as the publish tab; only the three tabs
		// have this listener.
		if(v.equals(followTab)){
			viewPager.setCurrentItem(0);
			selectTab(followTab, tabs);
		}else if(v.equals(createTab)){
			viewPager.setCurrentItem(1);
			selectTab(createTab, tabs);
		}else {
			viewPager.setCurrentItem(2);
			selectTab(publishTab, tabs);
		}
	}
	
	/**
	 * Must be called before the pager builds its pages, because getItem copies the id into each
	 * child when it creates it.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	private class TopicPagerAdapter extends FragmentPagerAdapter {


		public TopicPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * FragmentPagerAdapter calls this only when no fragment is yet stored for the position, so
		 * the URL, user id and type set here stay with that page.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			if(position == 0){
				TopicListFragment topicListFragment = new TopicListFragment();
				topicListFragment.setUrl("http://forum.example/" + PATH_FOLLOW_LIST);
				topicListFragment.setUserId(userId);
				// setListType receives the list type, which picks the empty text.
				topicListFragment.setListType(TYPE_USER_FOLLOW);
				fragment = topicListFragment;

			}else if(position == 1){
				TopicListFragment topicListFragment = new TopicListFragment();
				topicListFragment.setUrl("http://forum.example/" + PATH_PUB_LIST);
				topicListFragment.setUserId(userId);
				topicListFragment.setListType(TYPE_USER_PUBLISH);
				fragment = topicListFragment;
				
			}else {
				// The article page builds its own request, so it gets only the user id, no URL or
				// list type.
				UserArticleListFragment userArticleListFragment = new UserArticleListFragment();
				userArticleListFragment.setUserId(userId);
				fragment = userArticleListFragment;
				
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}
	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int index, float offset, int offsetPixels) {
			
		}


		@Override
		public void onPageSelected(int index) {
			if(index == 0){
				selectTab(followTab, tabs);
			}else if(index == 1){
				selectTab(createTab, tabs);
			}else if(index == 2){
				selectTab(publishTab, tabs);
			}
			
		}
	}
	
	/**
	 * Selects first, then deselects every other entry by equals, so the chosen tab ends up
	 * selected even if it is absent from the array.
	 */
	private void selectTab(TextViewBottomLine selectedTab, TextViewBottomLine[] tabs){
		selectedTab.select();
		for(TextViewBottomLine tab : tabs){
			if(! tab.equals(selectedTab)){
				tab.deselect();
			}
		}
		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		FragmentUtils.release(getActivity(), this);
		super.onDestroy();
	}
}
