/*
 * Displays a pull-to-refresh list of discussion groups, mixing real group rows with locally made
 * section header rows. For a logged-in user it pages through joined groups ten at a time. When a
 * page comes back short or empty, it posts a message through UiHandler that appends a few hot
 * groups; a logged-out user gets only the hot groups. Both network callbacks change the shared
 * groups list, which GroupAdapter reads directly, and then stop the list's refresh and load-more
 * indicators. Settings changes arrive through the Observer update method and switch displayed text
 * between simplified and traditional script.
 */
package com.kk.poem.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.kk.poem.R;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.activity.AllGroupListActivity;
import com.kk.poem.activity.BBSViewGroupActivity;
import com.kk.poem.activity.MineInfoActivity;
import com.kk.poem.activity.NetUserInfoActivity;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.Group;
import com.kk.poem.net.netbean.GroupListRet;
import com.kk.poem.net.request.GroupListRequest;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.UrlBuilder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

public class GroupListFragment3 extends BaseFragment implements View.OnClickListener,
        Observer {

    private static final String GROUP_LIST_URL = "api/group/list.do";
    private static final String JOINED_GROUP_LIST_URL = "api/group/joinGroupList.do";
    /**
     * The only message UiHandler acts on; it makes the fragment append hot groups after a short
     * joined-groups page.
     */
    private static final int MSG_REFRESH = 99;
    private MultiListView listView;
    private ImageButton foundGroupBtn;

    /**
     * Backing data for GroupAdapter, in display order: header rows, marked by local type
     * hotGroupType or myGroupType, followed by the real groups of that section.
     */
    private ArrayList<Group> groups = new ArrayList<Group>();
    private UiHandler handler;
    private GroupAdapter adapter;

    private boolean useTraditional;
    private ChineseConverter chineseConverter;
    /**
     * Local type values that mark header rows; the adapter and the item click handler treat any
     * group with neither value as a real group.
     */
    private int hotGroupType = 2;
    private int myGroupType = 1;
    /**
     * Makes sure the first automatic refresh fires once, from whichever of onViewCreated or
     * setUserVisibleHint first sees the fragment visible with its list in place.
     */
    private boolean firstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new UiHandler(this);
        chineseConverter = ChineseConverter.getInstance(getActivity().getApplicationContext());
        // A failed dictionary load is only logged, and the fragment goes on being created.
        try {
            chineseConverter.loadDictionary();
        } catch (IOException e) {
            // Element 0 of a fresh Throwable's stack is this method, so the log tag records where
            // the failure was caught.
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(stackTraceElement.getFileName()
                    + ":" + stackTraceElement.getLineNumber(), e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_list, null);
        listView = (MultiListView) view.findViewById(R.id.bbs_group_list);
        // Initial texts; refreshPullText, called at the end of this method, sets them again in the
        // script chosen for the device.
        listView.setPullDownRefreshText(getString(R.string.bbs_list_refresh_mizhiyin));
        listView.setPullDownReleaseRefreshText(getString(R.string.bbs_list_refresh_mizhiyin));
        listView.setPullDownRefreshLoadingText(getString(R.string.bbs_list_refresh_mizhiyin));
        foundGroupBtn = (ImageButton) view.findViewById(R.id.bbs_found_group_btn);
        foundGroupBtn.setVisibility(View.VISIBLE);
        foundGroupBtn.setOnClickListener(this);
        adapter = new GroupAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Group item= (Group) parent.getItemAtPosition(position);
                // only real item can be clicked.
                if (item != null && item.getLocalGroupType() != hotGroupType && item.getLocalGroupType() != myGroupType) {
                    openGroupDetail(item);
                }
            }
        });
        listView.setOnRefreshListener(new MultiListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadGroups();
            }

            @Override
            public void onLoadMore() {
                loadMore();
            }
        });
        // Registered here and removed in onDestroyView, so theme updates reach the fragment only
        // while its view exists.
        SettingsNotifier.getInstance().addObserver(this);
        if (NetworkUtils2.isTraditionalChinese(getActivity())) {
            useTraditional = true;
            refreshPullText(true);
        } else {
            useTraditional = false;
            refreshPullText(false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Handles a fragment that is already visible when its view is created.
        if (getUserVisibleHint() && firstLoad && listView != null) {
            firstLoad = false;
            listView.startRefresh();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // listView is null until onCreateView runs. A visibility hint that arrives earlier leaves
        // firstLoad set, and onViewCreated starts the refresh instead.
        if (isVisibleToUser && firstLoad && listView != null) {
            firstLoad = false;
            listView.startRefresh();
        }
    }

    private void reloadGroups() {
        // Forgets which pages were loaded; otherwise loadJoinedGroups would skip page 1 as already
        // fetched.
        sparseCounts.clear();
        currentPage = 1;
        listView.setFooterAble(true);
        groups.clear();
        if (UserManager.getInstance(getActivity()).isLoggedIn()) {
            loadJoinedGroups(currentPage, false);
        } else {
            loadHotGroups();
        }
    }

    private void loadMore() {
        // A logged-out user only ever sees one hot-groups batch, so there is nothing more to load
        // and the indicators are simply stopped.
        if (UserManager.getInstance(getActivity()).isLoggedIn()) {
            loadJoinedGroups(currentPage, true);
        } else {
            listView.stopRefresh();
            listView.stopLoadMore();
        }
    }

    /**
     * A linear scan. A section header is added only when none exists yet, so later pages append
     * their groups without a second header.
     */
    private boolean hasMyGroupHeader() {
        boolean header = false;
        for (Group group : groups) {
            if (group.getLocalGroupType() == myGroupType) {
                header = true;
                break;
            }
        }
        return header;
    }

    private boolean hasHotGroupHeader() {
        boolean header = false;
        for (Group group : groups) {
            if (group.getLocalGroupType() == hotGroupType) {
                header = true;
                break;
            }
        }
        return header;
    }

    private void loadJoinedGroups(final int page, final boolean append) {
        // A page already recorded in sparseCounts is not requested again, so repeating a load-more
        // for the same page cannot add its rows twice.
        int index = sparseCounts.indexOfKey(page);
        if (index < 0) {
            String tempUrl = UrlBuilder.appendParam("http://bbs.example/api/group/joinGroupList.do", "pageNo",
                    "" + page);
            // The page size of 10 must match the short-page check in the response handler below.
            tempUrl = UrlBuilder.appendParam(tempUrl, "pageSize", "10");
            GroupListRequest request = new GroupListRequest(tempUrl,
                    new Response.Listener<GroupListRet>() {
                        @Override
                        public void onResponse(GroupListRet response) {
                            // A refresh replaces the list, while a load-more appends to it.
                            if (!append) {
                                groups.clear();
                            }
                            if (response != null) {
                                // The counter advances only on a non-null response, so after a
                                // failure the next load-more asks for the same page number again.
                                currentPage ++;
                                // Marks the page as loaded; only the key matters to the skip check
                                // above.
                                sparseCounts.put(page, page);
                                if (response.getData() != null && !response.getData().isEmpty()) {
                                    if (!hasMyGroupHeader()) {
                                        Group headerGroupItem = new Group();
                                        headerGroupItem.setLocalGroupType(myGroupType);
                                        headerGroupItem.setLocalGroupName(getString(R.string.bbs_mine_group));
                                        groups.add(headerGroupItem);
                                    }
                                    groups.addAll(response.getData());
                                }
                                // A page of fewer than 10 groups is taken as the last one:
                                // load-more is turned off and hot groups are appended after the
                                // joined ones. Example: 7 joined groups give a mine header and 7
                                // rows, then a hot header and up to 3 hot rows.
                                if (response.getData() == null || response.getData().size() < 10) {
                                    listView.setFooterAble(false);
                                    // joined group found, but not enough, then load hot groups.
                                    handler.sendEmptyMessage(MSG_REFRESH);
                                }
                                adapter.notifyDataSetChanged();
                            }
                            // The indicators stop even when the response is null.
                            listView.stopRefresh();
                            listView.stopLoadMore();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }
            });
            request.setTag(requestTag);
            request.addToQueue();
        }
    }

    private void loadHotGroups() {
        // Always asks for the first page of 10 with sort 1; pickRandomGroups then keeps at most
        // three of them.
        String tempUrl = UrlBuilder.appendParam("http://bbs.example/api/group/list.do", "sort",
                "1");
        tempUrl = UrlBuilder.appendParam(tempUrl, "pageNo", "1");
        tempUrl = UrlBuilder.appendParam(tempUrl, "pageSize", "10");
        GroupListRequest request = new GroupListRequest(tempUrl,
                new Response.Listener<GroupListRet>() {
                    @Override
                    public void onResponse(GroupListRet response) {
                        // Unlike loadJoinedGroups, this never clears groups, so hot rows land
                        // after any joined rows. A plain refresh relies on reloadGroups having
                        // cleared the list already.
                        if (response != null) {
                            if (response.getData() != null && !response.getData().isEmpty()) {
                                if (!hasHotGroupHeader()) {
                                    Group headerGroupItem = new Group();
                                    headerGroupItem.setLocalGroupType(hotGroupType);
                                    headerGroupItem.setLocalGroupName(getString(R.string.bbs_group_hot));
                                    groups.add(headerGroupItem);
                                }

                                List<Group> data = response.getData();
                                List<Group> items = pickRandomGroups(data);
                                groups.addAll(items);
                            }
                            adapter.notifyDataSetChanged();
                        }
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listView.stopRefresh();
                listView.stopLoadMore();
            }
        });
        request.setTag(requestTag);
        request.addToQueue();
    }

    // picks three consecutive groups (wrapping around) from a random start
    private List<Group> pickRandomGroups(List<Group> data) {
        List<Group> topGroup;
        if (data == null) {
            topGroup = new ArrayList<Group>(0);
        } else {
            // Lists of three or fewer are returned whole. Example with 5 groups and start 4:
            // second wraps from 5 to 0 and third becomes 1, giving items 4, 0 and 1. With exactly
            // 4 groups, one is left out.
            if (data.size() > 3) {
                topGroup = new ArrayList<Group>();
                int total = data.size();
                Random random = new Random();
                int start = random.nextInt(total);
                topGroup.add(data.get(start));
                int second = start + 1;
                if (second == total) {
                    second = 0;
                }
                topGroup.add(data.get(second));
                int third = second + 1;
                if (third == total) {
                    third = 0;
                }
                topGroup.add(data.get(third));
            } else {
                // The caller's list itself is returned, not a copy.
                topGroup = data;
            }
        }
        return topGroup;
    }

    @Override
    public void update(Observable observable, Object data) {
        // The data is cast to ThemeState. A mode of 1 selects traditional script and any other
        // mode selects simplified; with null data only the list reset below runs.
        SettingsNotifier.ThemeState theme = (SettingsNotifier.ThemeState) data;
        if (theme != null) {
            if (theme.getMode() == 1) {
                useTraditional = true;
                refreshPullText(true);
            } else {
                useTraditional = false;
                refreshPullText(false);
            }
        }
        // Detaching and reattaching the adapter forces every row to be rebuilt, so its text is
        // converted again. The first visible position is saved and restored so the list does not
        // jump back to the top.
        int first = listView.getFirstVisiblePosition();
        listView.setAdapter(null);
        listView.setAdapter(adapter);
        if (first > 0) {
            listView.setSelection(first);
        }
    }

    /**
     * Chooses the script from the useTraditional field, so callers set that field before calling.
     */
    private void refreshPullText(boolean traditional) {
        String refreshText = getString(R.string.bbs_list_refresh_mizhiyin);
        if (useTraditional) {
            refreshText = chineseConverter.toTraditional(refreshText);
        }
        listView.setPullDownRefreshText(refreshText);
        listView.setPullDownReleaseRefreshText(refreshText);
        listView.setPullDownRefreshLoadingText(refreshText);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(foundGroupBtn)) {
            openAllGroups();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SettingsNotifier.getInstance().deleteObserver(this);
    }

    /**
     * Holds the fragment only weakly, so a queued message does not keep a destroyed fragment in
     * memory; once the fragment is collected, the message is ignored.
     */
    private static class UiHandler extends Handler {

        private WeakReference<GroupListFragment3> fragment;

        public UiHandler(GroupListFragment3 fragment) {
            this.fragment = new WeakReference<GroupListFragment3>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupListFragment3 f = fragment.get();
            if (f != null) {
                switch (msg.what) {
                    case MSG_REFRESH:
                        f.loadHotGroups();
                        break;
                }
            }
        }
    }

    private class GroupAdapter extends BaseAdapter {

        /**
         * View type ids: topicType is used for header rows and groupType for real groups, which
         * matches the count of 2 from getViewTypeCount.
         */
        private final int topicType = 0;
        private final int groupType = 1;
        /**
         * Filled on first use in getView. It stays 0 while the device reports no width, and cover
         * sizing is then skipped.
         */
        private int screenWidth;

        @Override
        public Object getItem(int position) {
            return getGroup(position);
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        public Group getGroup(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            Group group = groups.get(position);
            if (group.getLocalGroupType() == hotGroupType
                    || group.getLocalGroupType() == myGroupType) {
                return topicType;
            } else {
                return groupType;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only the holder for this row's type is filled; the other stays null and is never
            // touched.
            GroupHolder groupHolder = null;
            TopicHolder topicHolder = null;
            int type = getItemViewType(position);
            if (convertView == null) {
                switch (type) {
                    // ListView only hands back recycled views of the same view type, so the tag
                    // cast in the else branch matches the holder class.
                    case topicType:
                        topicHolder = new TopicHolder();
                        convertView = getActivity().getLayoutInflater().inflate(
                                R.layout.item_group_topic, parent, false);
                        topicHolder.topicText = (TextView) convertView
                                .findViewById(R.id.item_group_topic_text);
                        convertView.setTag(topicHolder);
                        FontUtils.applyFont(getActivity(), topicHolder.topicText);
                        break;
                    case groupType:
                        groupHolder = new GroupHolder();
                        convertView = getActivity().getLayoutInflater().inflate(
                                R.layout.group_list_item, parent, false);
                        groupHolder.nameText = (TextView) convertView
                                .findViewById(R.id.bbs_group_item_name_text);
                        groupHolder.coverLayout = convertView
                                .findViewById(R.id.bbs_group_item_cover_layout);
                        groupHolder.coverImage = (NetworkImageView) convertView
                                .findViewById(R.id.bbs_group_item_cover);
                        groupHolder.coverDim = convertView
                                .findViewById(R.id.bbs_group_item_bg_dim);
                        groupHolder.portraitView = (CircleImageView) convertView
                                .findViewById(R.id.bbs_group_item_portrait);
                        groupHolder.nicknameText = (TextView) convertView
                                .findViewById(R.id.bbs_group_item_nickname_text);
                        groupHolder.topicCountText = (TextView) convertView
                                .findViewById(R.id.bbs_group_item_topic_count_text);
                        groupHolder.memberCountText = (TextView) convertView
                                .findViewById(R.id.bbs_group_item_member_count_text);
                        FontUtils.applyFont(getActivity(), groupHolder.nameText,
                                groupHolder.nicknameText, groupHolder.topicCountText,
                                groupHolder.memberCountText);
                        convertView.setTag(groupHolder);
                        break;
                    default:
                        DebugCheck.assertNotReached();
                        break;
                }
            } else {
                switch (type) {
                    case topicType:
                        topicHolder = (TopicHolder) convertView.getTag();
                        break;
                    case groupType:
                        groupHolder = (GroupHolder) convertView.getTag();
                        break;
                    default:
                        DebugCheck.assertNotReached();
                        break;
                }
            }

            final Group item = getGroup(position);
            switch (type) {
                case topicType:
                    String topic = item.getLocalGroupName();
                    if (useTraditional) {
                        topic = chineseConverter.toTraditional(topic);
                    }
                    topicHolder.topicText.setText(topic);
                    break;
                case groupType:
                    String text = item.getName();
                    if (useTraditional) {
                        text = chineseConverter.toTraditional(text);
                    }
                    groupHolder.nameText.setText(text);
                    groupHolder.nicknameText.setText(item.getCreatedNickname());
                    // The dedicated small portrait is preferred; otherwise a thumbnail suffix is
                    // added to the full portrait URL.
                    String portraitUrl = "";
                    if (!TextUtils.isEmpty(item.getCreatedSportrait())) {
                        portraitUrl = item.getCreatedSportrait();
                    } else {
                        portraitUrl = ImageLoader.addThumbnailSuffix(item
                                .getCreatedPortrait());
                    }
                    ImageLoader.getInstance(
                            getActivity().getApplicationContext())
                            .loadImage(portraitUrl, groupHolder.portraitView,
                                    R.drawable.ic_launcher);
                    // Listeners are set again on every bind, so a recycled row opens the creator
                    // of the group it now shows.
                    groupHolder.portraitView
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openUserInfo(item.getCreatedUserId(), item
                                            .getCreatedNickname(), item
                                            .getCreatedPortrait());
                                }
                            });
                    groupHolder.nicknameText
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openUserInfo(item.getCreatedUserId(), item
                                            .getCreatedNickname(), item
                                            .getCreatedPortrait());
                                }
                            });
                    groupHolder.topicCountText.setText(String.valueOf(item.getTopicCount()));
                    groupHolder.memberCountText.setText(String.valueOf(item.getMemberCount()));

                    if (screenWidth <= 0) {
                        screenWidth = DeviceUtils.getScreenWidth(getActivity());
                    }
                    if (screenWidth > 0) {
                        ViewGroup.LayoutParams params = groupHolder.coverLayout.getLayoutParams();
                        if (params == null) {
                            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        // The cover is the screen width minus 40dp, at a 4:3 ratio. Example: if
                        // 40dp is 120 px on a 1080 px screen, the cover is 960 wide and 720 high.
                        params.width = (int) (screenWidth - DeviceUtils.dpToPx(getActivity(), 40.0F));
                        params.height = params.width * 3 / 4;
                        groupHolder.coverLayout.setLayoutParams(params);
                    }
                    groupHolder.coverDim.setVisibility(View.VISIBLE);
                    // The thumbnail is sized to the cached screen width, which is passed as 0 when
                    // the width is unknown.
                    String url = ImageLoader.addSizedThumbnailSuffix(item.getImg(), screenWidth);
                    ImageLoader.getInstance(
                            getActivity().getApplicationContext())
                            .loadImage(url, groupHolder.coverImage, R.drawable.bbs_loading_img_shanzi);
                    break;
                default:
                    DebugCheck.assertNotReached();
                    break;
            }
            return convertView;
        }
    }

    private class GroupHolder {
        TextView nameText;
        View coverLayout;
        NetworkImageView coverImage;
        View coverDim;
        CircleImageView portraitView;
        TextView nicknameText;
        TextView topicCountText;
        TextView memberCountText;
    }

    private class TopicHolder {
        TextView topicText;
    }

    private void openGroupDetail(Group group) {
        Intent intent = new Intent(getActivity(), BBSViewGroupActivity.class);
        Bundle extras = new Bundle();
        // The whole Group travels as a Parcelable extra, so the detail screen needs no second
        // lookup by id.
        extras.putParcelable("bbs_param_group", group);
        intent.putExtras(extras);
        startActivity(intent);
    }

    private void openUserInfo(String userId, String nickname,
                              String portrait) {
        // A null or empty user id does nothing.
        if (!TextUtils.isEmpty(userId)) {
            UserInfo userInfo = UserManager.getInstance(
                    getActivity().getApplicationContext()).getUserInfo();
            // The signed-in user's own profile opens the local account screen without a network
            // check; any other user's profile opens only while a network is available.
            if (userInfo != null  && userId.equals(userInfo.getUserId())) {
                startActivity(new Intent(getActivity(),
                        MineInfoActivity.class));
            } else {
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), R.string.network_disabled,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(getActivity(),
                            NetUserInfoActivity.class);
                    intent.putExtra("bbs_param_user_id", userId);
                    // Nickname and portrait are optional extras, added only when non-empty.
                    if (!TextUtils.isEmpty(nickname)) {
                        intent.putExtra("bbs_param_user_nickname",
                                nickname);
                    }
                    if (!TextUtils.isEmpty(portrait)) {
                        intent.putExtra(
                                "bbs_param_user_portrait", portrait);
                    }
                    startActivity(intent);
                }
            }
        }
    }

    private void openAllGroups() {
        startActivity(new Intent(getActivity(), AllGroupListActivity.class));
    }

}
