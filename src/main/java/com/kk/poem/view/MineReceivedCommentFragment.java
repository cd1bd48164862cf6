package com.kk.poem.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.net.netbean.MessageCountRet;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.FontUtils;

/**
 * Two-tab container: page 0 shows article comments and page 1 poem comments. The host is told when
 * both tabs count as read.
 */
public class MineReceivedCommentFragment extends Fragment implements View.OnClickListener{
	
	private OnCommentTabsReadListener tabsReadListener;
	
	public interface OnCommentTabsReadListener{
		public void onCommentTabsRead();
	}

	private View bbsTabLayout;

	private TextView bbsTabBtn;

	private ImageView bbsTabTips;

	private View shiciTabLayout;

	private TextView shiciTabBtn;

	private ImageView shiciTabTips;
	
	private ViewPager contentPager;
	
	/**
	 * The host activity is expected to implement OnCommentTabsReadListener. If it doesn't, the
	 * listener stays null and the read callback is never sent.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try {
			tabsReadListener = (OnCommentTabsReadListener) activity;
		} catch (ClassCastException e) {
			DebugCheck.assertNotReachedMessage("must implement OnArticleCommentClickListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_mine_received_article_comment, null);
		
		bbsTabLayout = v.findViewById(R.id.bbs_tab_layout);
		bbsTabBtn = (TextView) v.findViewById(R.id.bbs_tab_btn);
		bbsTabTips = (ImageView) v.findViewById(R.id.bbs_tab_img_tips);
		// The first tab starts highlighted to match the pager's initial item 0.
		bbsTabLayout.setSelected(true);
		
		shiciTabLayout = v.findViewById(R.id.shici_tab_layout);
		shiciTabBtn = (TextView) v.findViewById(R.id.shici_tab_btn);
		shiciTabTips = (ImageView) v.findViewById(R.id.shici_tab_img_tips);
		
		bbsTabLayout.setOnClickListener(this);
		shiciTabLayout.setOnClickListener(this);
		
		contentPager = (ViewPager) v.findViewById(R.id.content_viewpager);
		contentPager.setAdapter(new TabPagerAdapter(
				getChildFragmentManager()));
		contentPager.setOnPageChangeListener(new TabPageChangeListener());
		FontUtils.applyFont(getActivity(), bbsTabBtn, shiciTabBtn);
		
		// A tab with a zero count is treated as already read, so opening only the other tab can
		// complete the pair. If no count was set, both flags stay false and both tabs must be
		// opened.
		if(messageCount != null) {
			if(messageCount.getCommentCount() > 0) bbsTabTips.setVisibility(View.VISIBLE);
			else commentTabRead = true;
			
			if(messageCount.getPoemCommentCount() > 0) shiciTabTips.setVisibility(View.VISIBLE);
			else poemTabRead = true;
		}
		
		return v;
	}

	@Override
	public void onClick(View v) {
		// Tab taps and swipes must set the same state. The pager's onPageSelected repeats this
		// work whenever the page actually changes.
		if(v.equals(bbsTabLayout)) {
			contentPager.setCurrentItem(0, true);
			updateTabSelection(bbsTabLayout);
			commentTabRead = true;
			bbsTabTips.setVisibility(View.GONE);
			notifyIfBothTabsRead();
		} else if(v.equals(shiciTabLayout)) {
			contentPager.setCurrentItem(1, true);
			updateTabSelection(shiciTabLayout);
			poemTabRead = true;
			shiciTabTips.setVisibility(View.GONE);
			notifyIfBothTabsRead();
		}
	}
	
	private boolean commentTabRead;
	private boolean poemTabRead;
	
	/**
	 * This fires on every call once both flags are true, not only on the first time they become
	 * true.
	 */
	private void notifyIfBothTabsRead() {
		if(tabsReadListener != null) {
			if(commentTabRead && poemTabRead) {
				tabsReadListener.onCommentTabsRead();
			}
		}
	}
	
	private MessageCountRet.MessageCount messageCount;

	/**
	 * Only read in onCreateView, so it has to be called before the view is created to affect the
	 * badges.
	 */
	public void setMessageCount(MessageCountRet.MessageCount messageCount) {
		this.messageCount = messageCount;
	}
	
	public class TabPageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Swiping keeps tab highlight and read state in step with taps. Indices 0 and 1 must match
		 * the order used in getItem.
		 */
		public void onPageSelected(int position) {
			if(position == 0) {
				updateTabSelection(bbsTabLayout);
				commentTabRead = true;
				bbsTabTips.setVisibility(View.GONE);
				notifyIfBothTabsRead();
			} else if(position == 1) {
				updateTabSelection(shiciTabLayout);
				poemTabRead = true;
				shiciTabTips.setVisibility(View.GONE);
				notifyIfBothTabsRead();
			}
		}
	}
	
	private class TabPagerAdapter extends FragmentPagerAdapter {
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * FragmentPagerAdapter calls this only when no fragment exists yet for the position, so
		 * the type is set once on a fresh instance.
		 */
		public Fragment getItem(int i) {
			Fragment fragment = null;
			// type 1: article comments, type 2: poem comments
			if (i == 0) {
				fragment = new CommentMessageFragment();
				((CommentMessageFragment)fragment).setType(CommentMessageFragment.TYPE_ARTICLE);
			} else {
				fragment = new CommentMessageFragment();
				((CommentMessageFragment)fragment).setType(CommentMessageFragment.TYPE_POEM);
			}

			return fragment;
		}

		public int getCount() {
			return 2;
		}

	}
	
	/**
	 * Any view other than the two tab layouts leaves the selection unchanged.
	 */
	private void updateTabSelection(View selectedTab) {
		if (bbsTabLayout.equals(selectedTab)) {
			bbsTabLayout.setSelected(true);
			bbsTabBtn.setTextColor(getResources().getColor(R.color.const_white));
			
			shiciTabLayout.setSelected(false);
			shiciTabBtn.setTextColor(getResources().getColor(R.color.text_gray_3d3d3d));
		} else if (shiciTabLayout.equals(selectedTab)) {
			shiciTabLayout.setSelected(true);
			shiciTabBtn.setTextColor(getResources().getColor(R.color.const_white));
			
			bbsTabLayout.setSelected(false);
			bbsTabBtn.setTextColor(getResources().getColor(R.color.text_gray_3d3d3d));
		}
	}
}
