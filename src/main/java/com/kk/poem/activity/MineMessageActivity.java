/*
 * Shows the user's messages in three swipeable tabs: received comments, received praise and system
 * notifications, each with an indicator image. Message counts passed in the intent decide which
 * indicators start visible and are handed to the first two fragments. Those fragments report back
 * through onCommentTabsRead and onBothTabsRead to hide indicators. A tab click moves the pager,
 * and every page change runs selectTab, keeping buttons and pages in step. On a
 * traditional-Chinese device the tab labels are converted with a dictionary loaded in onCreate.
 */
package com.kk.poem.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.MessageCountRet;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.view.MineReceivedCommentFragment;
import com.kk.poem.view.MineReceivedPraiseFragment;
import com.kk.poem.view.SystemNotificationFragment;
import com.kk.poem.view.TextViewBottomLine;

import java.io.IOException;

/**
 * 我的消息
 */
public class MineMessageActivity extends BaseFragmentActivity implements View.OnClickListener, MineReceivedCommentFragment.OnCommentTabsReadListener, MineReceivedPraiseFragment.OnPraiseTabsReadListener {
	@SuppressWarnings("unused")
	private static final String TAG = "MineMessageActivity";
	
	private ViewPager vPager;
	private TabPagerAdapter mAdapter;
	private TextViewBottomLine commentBtn;
	private TextViewBottomLine praiseBtn;
	private TextViewBottomLine notificationBtn;
	
	private ImageView commentTips;
	private ImageView praiseTips;
	private ImageView notificationTips;
	
	/**
	 * The array order matches pager positions 0, 1 and 2, which is the order selectTab walks
	 * through.
	 */
	private TextViewBottomLine[] mBtns = new TextViewBottomLine[3];
	private MessageCountRet.MessageCount messageCount;
	private boolean useTraditional;
	
	private ChineseConverter chineseConverter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_mine_message);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The extra may be absent. Then no indicator is shown, and the fragments receive null.
		messageCount = getIntent().getParcelableExtra("bbs_param_parcel_msg_count");
		chineseConverter = ChineseConverter.getInstance(getApplicationContext());
		// A failed dictionary load is only logged; toTraditional is still called later.
		try {
			chineseConverter.loadDictionary();
		} catch (IOException e) {
			StackTraceElement[] stacks = new Throwable().getStackTrace();
			StackTraceElement stack = stacks[0];
			ErrorLogger.logError(stack.getFileName() +":"+ stack.getLineNumber(), e.toString());
		}
		if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
			useTraditional = true;
		} else {
			useTraditional = false;
		}
		initViews();
		ActivityTracker.track(this);
	}
	
	private void initViews() {
		findViewById(R.id.image_back).setOnClickListener(this);
		TextView mTitleName = (TextView) findViewById(R.id.title_only_bar_name);
		mTitleName.setText(R.string.bbs_mine_message);
		
		commentBtn = (TextViewBottomLine) findViewById(R.id.message_comment_btn);
		praiseBtn = (TextViewBottomLine) findViewById(R.id.message_praise_btn);
		notificationBtn = (TextViewBottomLine) findViewById(R.id.message_topic_notification_btn);
		commentBtn.setOnClickListener(this);
		praiseBtn.setOnClickListener(this);
		notificationBtn.setOnClickListener(this);
		commentBtn.select();
		praiseBtn.deselect();
		notificationBtn.deselect();
		
		commentTips = (ImageView) findViewById(R.id.message_comment_tips);
		praiseTips = (ImageView) findViewById(R.id.message_praise_tips);
		notificationTips = (ImageView) findViewById(R.id.message_topic_notification_tips);
		
		if (messageCount != null) {
			// comment tips
			if (messageCount.getCommentCount() + messageCount.getPoemCommentCount() > 0) {
				commentTips.setVisibility(View.VISIBLE);
			}
			// praise tips
			if (messageCount.getPraiseCount() + messageCount.getPoemPraiseCount() > 0) {
				praiseTips.setVisibility(View.VISIBLE);
			}
			// notification tips
			if (messageCount.getFansCount() > 0 || messageCount.getTopicAudit() > 0) {
				notificationTips.setVisibility(View.VISIBLE);
			}
		}
		
		mBtns[0] = commentBtn;
		mBtns[1] = praiseBtn;
		mBtns[2] = notificationBtn;
		
		vPager = (ViewPager) findViewById(R.id.mine_message_viewPager);
		// With three pages, keeping two offscreen means all three fragments stay alive, whichever
		// tab is showing.
		vPager.setOffscreenPageLimit(2);
		mAdapter = new TabPagerAdapter(getSupportFragmentManager());
		vPager.setAdapter(mAdapter);
		vPager.setOnPageChangeListener(new PageChangeListener());
		
		// Tab labels are converted only in traditional mode; otherwise the layout's text stays.
		if (useTraditional) {
			String bbs_rev_comment = getString(R.string.bbs_rev_comment);
			String bbs_praise = getString(R.string.bbs_praise);
			String bbs_system_notification = getString(R.string.bbs_system_notification);
			bbs_rev_comment = chineseConverter.toTraditional(bbs_rev_comment);
			bbs_praise = chineseConverter.toTraditional(bbs_praise);
			bbs_system_notification = chineseConverter.toTraditional(bbs_system_notification);
			commentBtn.setText(bbs_rev_comment);
			praiseBtn.setText(bbs_praise);
			notificationBtn.setText(bbs_system_notification);
		}
		FontUtils.applyFont(getApplicationContext(), mTitleName, commentBtn.getTextView(),praiseBtn.getTextView(),notificationBtn.getTextView());
	}
	
	/**
	 * Tabs are compared with equals, so exactly the given button stays selected. The notification
	 * tab has no read callback here, so selecting it is what clears its indicator.
	 */
	private void selectTab(TextViewBottomLine mBtn, TextViewBottomLine[] btns) {
		mBtn.select();
		for (TextViewBottomLine btn : btns) {
			if (!btn.equals(mBtn)) {
				btn.deselect();
			}
		}
		if (mBtn.equals(notificationBtn)) {
			notificationTips.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
			
		case R.id.message_comment_btn:
			// onPageSelected also calls selectTab for the new page, so the tab is updated again;
			// the repeat has no extra effect.
			vPager.setCurrentItem(0, true);
			selectTab(commentBtn, mBtns);
			break;
			
		case R.id.message_praise_btn:
			vPager.setCurrentItem(1, true);
			selectTab(praiseBtn, mBtns);
			break;
			
		case R.id.message_topic_notification_btn:
			vPager.setCurrentItem(2, true);
			selectTab(notificationBtn, mBtns);
			break;
			
		default:
			break;
		}
	}
	
	private class TabPagerAdapter extends FragmentPagerAdapter {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter asks for a fragment only when none exists for that position.
			// Any position other than 0 or 1 gets the notification fragment.
			Fragment fragment = null;
			if (position == 0) {
				MineReceivedCommentFragment f = new MineReceivedCommentFragment();
				f.setMessageCount(messageCount);
				fragment = f;
			} else if (position == 1) {
				MineReceivedPraiseFragment f = new MineReceivedPraiseFragment();
				f.setMessageCount(messageCount);
				fragment = f;
			} else {
				fragment = new SystemNotificationFragment();
			}
			return fragment;
		}
	}
	
	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			if (position == 0) {
				selectTab(commentBtn, mBtns);
			} 
			else if (position == 1) {
				selectTab(praiseBtn, mBtns);
			}
			else if(position == 2){
				selectTab(notificationBtn, mBtns);
			}
		}
	}

	@Override
	public void onBothTabsRead() {
		// Only the praise indicator is hidden here; the comment indicator is cleared by
		// onCommentTabsRead.
		praiseTips.setVisibility(View.GONE);
	}

	@Override
	public void onCommentTabsRead() {
		commentTips.setVisibility(View.GONE);
	}
}
