/*
 * Hosts a two-tab ViewPager: a group chat page at position 0 and a group list page at position 1.
 * Tab buttons and the selected page are kept in sync both ways, and a toggle controls group chat
 * notifications. The adapter is attached lazily, only once the fragment is visible, from either
 * onViewCreated or setUserVisibleHint. A local broadcast receiver, registered in onCreateView and
 * unregistered in onDestroyView, rebuilds the pages when an IM message arrives. It also flips the
 * shared ChatConfig.groupChatNotify flag, persisted through GuideHelper, when a notification
 * change finishes.
 */
package com.kk.poem.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.cache.ChatConfig;
import com.kk.poem.account.UserManager;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.GroupChat;
import com.kk.poem.net.netbean.GroupChatInfoRet;
import com.kk.poem.net.request.GroupChatInfoRequest;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.GuideHelper;
import com.kk.poem.util.UrlBuilder;

import java.net.HttpURLConnection;

public class CommunityFragment extends BaseFragment implements View.OnClickListener {
	private Button groupChatTab, bbsGroupTab;
	private ViewPager viewPager;
	private CommunityPagerAdapter pagerAdapter;
	
	private static final String GROUP_INFO_PATH = "api/im/getGroupInfo.do";
	
	private ImageButton groupChatNotifyToggle;
	
	private GroupChatReceiver receiver;
	private static final String MEMBER_GROUPS_PATH = "/api/im/getMemberGroups.do";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads the persisted notification setting into the static ChatConfig field so the
		// receiver can flip it later.
		ChatConfig.groupChatNotify = GuideHelper.isGroupChatNotify(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.fragment_bbs_community_layout, null);
			groupChatTab = (Button) view.findViewById(R.id.tab_group_chat);
			bbsGroupTab = (Button) view.findViewById(R.id.tab_bbs_group);

			groupChatTab.setOnClickListener(this);
			bbsGroupTab.setOnClickListener(this);
			
			// The chat tab starts selected to match page 0, before any page-selected callback has
			// fired.
			groupChatTab.setSelected(true);
			
			groupChatNotifyToggle = (ImageButton) view.findViewById(R.id.all_group_chat_ntf_togglebutton);
			groupChatNotifyToggle.setOnClickListener(this);
			
			viewPager = (ViewPager) view.findViewById(R.id.viewpager_id);
			// Created here but not attached. Attachment waits until the fragment is visible to the
			// user.
			pagerAdapter = new CommunityPagerAdapter(getChildFragmentManager());
		// Fires on swipes as well as tab clicks, so the tab styling follows whichever way the page
		// changed.
		viewPager.setOnPageChangeListener(pageChangeListener);
		
			FontUtils.applyFont(getActivity(), groupChatTab, bbsGroupTab);
			
			// Registered with the application context's LocalBroadcastManager. It must be paired
			// with the unregister in onDestroyView, or the receiver would keep touching views of a
			// destroyed layout.
			registerGroupChatReceiver();
		return view;
	}
	
	private class GroupChatReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("broadcast_im_message_received")) {
				// Because getItemPosition returns POSITION_NONE, this makes the pager destroy and
				// re-instantiate both pages.
				pagerAdapter.notifyDataSetChanged();
			} else if (action.equals("broadcast_group_chat_ntf_finish")) {
				// Re-enables the toggle and inverts the flag. For example, true becomes false, is
				// saved with GuideHelper, and the icon is then chosen from the new value.
				groupChatNotifyToggle.setEnabled(true);
				if (ChatConfig.groupChatNotify) {
					ChatConfig.groupChatNotify = false;
					GuideHelper.setGroupChatNotify(context, false);
				} else {
					ChatConfig.groupChatNotify = true;
					GuideHelper.setGroupChatNotify(context, true);
				}
				if (ChatConfig.groupChatNotify) {
					groupChatNotifyToggle.setImageResource(R.drawable.group_chat_sound_off);
				} else {
					groupChatNotifyToggle.setImageResource(R.drawable.group_chat_sound_nofity);
				}
			}
		}
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Attaches only when visible and not yet attached. setUserVisibleHint covers the case
		// where visibility arrives later.
		if (getUserVisibleHint() && viewPager.getAdapter() == null) {
			viewPager.setAdapter(pagerAdapter);
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The viewPager null check is needed because this hint can arrive before onCreateView has
		// run.
		if (isVisibleToUser && viewPager != null && viewPager.getAdapter() == null) {
			viewPager.setAdapter(pagerAdapter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ErrorLogger.logEvent(getActivity(), "bbs_mizhiyin_main_show");
	}

	private class CommunityPagerAdapter extends FragmentPagerAdapter {

		private FragmentManager fragmentManager;
		
		public CommunityPagerAdapter(FragmentManager fm) {
			super(fm);
			this.fragmentManager = fm;
		}

		@Override
		public Fragment getItem(int position) {
			// Position 0 yields a GroupChatFragment unless ChatConfig.replaceGroupChatFragment is
			// set. Every other position yields a GroupListFragment3.
			return position == 0 ?  !ChatConfig.replaceGroupChatFragment 
					? new GroupChatFragment() : createGroupChatFragment() : new GroupListFragment3();
		}

		@Override
		public int getCount() {
			return 2;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Reporting every item as gone forces notifyDataSetChanged to rebuild all pages
			// instead of keeping them.
			return POSITION_NONE;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass reuses the fragment already held by the manager under this position's
			// tag, or calls getItem.
			Fragment f = (Fragment) super.instantiateItem(container, position);
			if (ChatConfig.replaceGroupChatFragment && f instanceof GroupChatFragment) {
				FragmentTransaction trans = fragmentManager.beginTransaction();
				trans.remove(f);
				String tag = f.getTag();
				f = createGroupChatFragment();
				trans.add(container.getId(), f, tag);
				trans.commitAllowingStateLoss();
			}
			return f;
		}
	}
	
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		public void onPageSelected(int position) {
			// The selected tab is drawn white and the other yellow. The notification toggle's
			// visibility changes only for a logged-in user.
			if (position == 0) {
				groupChatTab.setSelected(true);
				groupChatTab.setTextColor(getResources().getColor(R.color.const_white));
				
				bbsGroupTab.setSelected(false);
				bbsGroupTab.setTextColor(getResources().getColor(R.color.yellow_cead53));
				
				if (UserManager.getInstance(getActivity()).isLoggedIn()) {
					groupChatNotifyToggle.setVisibility(View.VISIBLE);
				}
				
				ErrorLogger.logEvent(getActivity(), "bbs_group_chat_fragment_show");
			} else if (position == 1) {
				groupChatTab.setSelected(false);
				groupChatTab.setTextColor(getResources().getColor(R.color.yellow_cead53));
				
				bbsGroupTab.setSelected(true);
				bbsGroupTab.setTextColor(getResources().getColor(R.color.const_white));
				if (UserManager.getInstance(getActivity()).isLoggedIn()) {
					groupChatNotifyToggle.setVisibility(View.GONE);
				}
				ErrorLogger.logEvent(getActivity(), "bbs_group_fragment_show");
			}
			
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	@Override
	public void onClick(View v) {
		if (v.equals(groupChatTab)) {
			// Smooth scrolling triggers onPageSelected, which updates the tab styling.
			viewPager.setCurrentItem(0, true);
		} else if (v.equals(bbsGroupTab)) {
			viewPager.setCurrentItem(1, true);
		
		} 
	}
	
	private void registerGroupChatReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("broadcast_im_message_received");
		filter.addAction("broadcast_group_chat_ntf_finish");
		receiver = new GroupChatReceiver();
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, filter);
	}
	
	private void unregisterGroupChatReceiver() {
		// getActivity can be null once the fragment is detached, so unregistering is skipped then.
		if (receiver != null && getActivity() != null) {
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
		}
	}
	
	private Fragment createGroupChatFragment() {
		return null;
	}
	
	private void requestGroupInfo(final String groupId) {
		String url = UrlBuilder.appendParam("http://forum.example/api/im/getGroupInfo.do", "groupId", groupId);
		GroupChatInfoRequest request = new GroupChatInfoRequest(url, new Response.Listener<GroupChatInfoRet>() {

			@Override
			public void onResponse(GroupChatInfoRet ret) {
				if (ret != null && ret.getStatus() == HttpURLConnection.HTTP_OK) {
					GroupChat data = ret.getData();
					if (data != null) {
						ChatConfig.groupRoles.put(groupId, data.getRole());
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
			}
		});
		request.setTag(requestTag);
		request.addToQueue();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unregisterGroupChatReceiver();
	}
}
