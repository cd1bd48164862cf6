/*
 * Shows a paged, pull-to-refresh list of forum groups fetched with Volley, and redraws it when the
 * text-conversion setting changes. A pull-down calls reloadGroups, which forgets the loaded pages
 * and replaces the list with page 1. Load-more appends the page at currentPage. Each successful
 * response advances currentPage and records its page in sparseCounts, so a recorded page is not
 * requested again. The first refresh starts only once the view exists and the fragment is visible.
 * Rows are drawn from the shared groups list, and tapping a row or its creator opens the group or
 * the creator's profile.
 */
package com.kk.poem.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.kk.poem.R;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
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
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Paged list of groups that also observes SettingsNotifier. useTraditional mirrors the text
 * conversion setting: when true, group names and pull-down texts go through the converter.
 */
public class GroupListFragment2 extends BaseFragment implements Observer {
    private MultiListView listView;
    private GroupListAdapter adapter;
    private ChineseConverter converter;
    private boolean useTraditional;
    /**
     * Filled by the response listener and read by the adapter by position, so every change is
     * followed by a notify on the adapter.
     */
    private ArrayList<Group> groups = new ArrayList<>();
    /**
     * Stays true until the first automatic refresh starts, so later visibility changes do not
     * trigger another one.
     */
    private boolean needsInitialLoad = true;
    private static final String groupListPath = "api/group/list.do";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dictionary must be loaded before toTraditional is used in refreshHeaderText and
        // getView. A failed load is only logged, and the fragment carries on.
        converter = ChineseConverter.getInstance(getActivity().getApplicationContext());
        try {
            converter.loadDictionary();
        } catch (IOException e) {
            // trace[0] is this onCreate frame, so the log key is this file's name and the current
            // line.
            StackTraceElement trace[] = (new Throwable()).getStackTrace();
            ErrorLogger.logError(
                    trace[0].getFileName() + ":" + trace[0].getLineNumber(),
                    e.toString()
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_group_list, null );

        listView = (MultiListView) rootView.findViewById(R.id.bbs_group_list);
        // All three texts are set again by refreshHeaderText below, which may convert them.
        listView.setPullDownRefreshText(getString(R.string.bbs_list_refresh_mizhiyin));
        listView.setPullDownReleaseRefreshText(getString(R.string.bbs_list_refresh_mizhiyin));
        listView.setPullDownRefreshLoadingText(getString(R.string.bbs_list_refresh_mizhiyin));
        adapter = new GroupListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Group grp = (Group)parent.getItemAtPosition(position);
                if(grp != null) {
                    openGroup(grp);
                }
            }
        });
        // A pull-down restarts from page 1, and reaching the end asks for the next page.
        listView.setOnRefreshListener(new MultiListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadGroups();
            }

            @Override
            public void onLoadMore() {
                loadNextPage();
            }
        });

        // Registered here and removed in onDestroyView, so update runs only while listView exists.
        SettingsNotifier.getInstance().addObserver(this);

        // The first conversion state comes from NetworkUtils2.isTraditionalChinese. Later changes
        // arrive through update.
        if(NetworkUtils2.isTraditionalChinese(getActivity())) {
            useTraditional = true;
            refreshHeaderText(true);
        }
        else {
            useTraditional = false;
            refreshHeaderText(false);
        }
        adapter.notifyDataSetInvalidated();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setUserVisibleHint can arrive before the view exists (listView still null), so both
        // callbacks check. Clearing the flag first keeps startRefresh from firing twice.
        if (getUserVisibleHint() && needsInitialLoad && listView != null) {
            needsInitialLoad = false;
            listView.startRefresh();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && needsInitialLoad && listView != null) {
            needsInitialLoad = false;
            listView.startRefresh();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SettingsNotifier.getInstance().deleteObserver(this);
    }

    /**
     * Clearing the record of loaded pages is what lets page 1 be fetched again. Without it,
     * loadPage would skip page 1 as already loaded.
     */
    private void reloadGroups() {
        sparseCounts.clear();
        currentPage = 1;
        loadPage(currentPage, false);
    }

    /**
     * currentPage already points one past the last loaded page, because each successful response
     * increments it.
     */
    private void loadNextPage() {
        loadPage(currentPage, true);
    }

    // Pages already loaded are skipped; without append the current list is replaced
    private void loadPage(final int page, final boolean append) {
        // Example: after a reload, page 1 loads, so currentPage becomes 2 and page 1 is recorded.
        // Load-more then asks for page 2. A request for a page that is already recorded does
        // nothing.
        if(sparseCounts.indexOfKey(page) < 0) {
            // Query is the list's own parameters, pageNo=<page>, pageSize=10.
            String requestUrl = UrlBuilder.appendParam(buildListUrl(), "pageNo", "" + page);
            requestUrl = UrlBuilder.appendParam(requestUrl, "pageSize", "10");
            GroupListRequest request = new GroupListRequest(
                    requestUrl,
                    new Response.Listener<GroupListRet>() {
                        @Override
                        public void onResponse(GroupListRet ret) {
                            // The old rows are cleared inside the callback rather than before the
                            // request, so they stay visible until the new page arrives.
                            if(!append) {
                                groups.clear();
                            }

                            // Only a non-null response counts as loaded. It advances currentPage
                            // and records this page even when its data is empty.
                            if(ret != null) {
                                currentPage++;
                                sparseCounts.put(page, page);

                                if(ret.getData() != null && !ret.getData().isEmpty()) {
                                    groups.addAll(ret.getData());
                                }

                                // Both indicators are stopped whichever kind of load this was.
                                adapter.notifyDataSetChanged();
                                listView.stopRefresh();
                                listView.stopLoadMore();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed request leaves currentPage and the page record unchanged,
                            // so the next refresh or load-more asks for the same page again.
                            listView.stopRefresh();
                            listView.stopLoadMore();
                        }
                    }
            );
            // With the tag set, requests carrying it can be cancelled together through Volley's
            // cancelAll(tag).
            request.setTag(requestTag);
            request.addToQueue();
        }
    }

    /**
     * The list's URL with its own parameters: all groups, sort=2.
     */
    protected String buildListUrl() {
        // Being protected, this can be overridden to point at another list; loadPage appends
        // pageNo and pageSize to whatever it returns.
        return UrlBuilder.appendParam("http://forum.example/" + groupListPath, "sort", String.valueOf(2));
    }

    @Override
    public void update(Observable observable, Object data) {
        // The payload is cast to ThemeState. Mode 1 selects traditional conversion, and any other
        // mode turns conversion off. A null payload keeps the current state but still rebuilds the
        // rows.
        SettingsNotifier.ThemeState state = (SettingsNotifier.ThemeState)data;
        if(state != null) {
            if(state.getMode() == 1) {
                useTraditional = true;
                refreshHeaderText(true);
            }
            else {
                useTraditional = false;
                refreshHeaderText(false);
            }
        }

        // Detaching and reattaching the adapter drops the recycled rows, so every row is rebuilt
        // with the new conversion. The first visible position is restored afterwards, except at 0,
        // where the list already starts.
        int pos = listView.getFirstVisiblePosition();
        listView.setAdapter(null);
        listView.setAdapter(adapter);
        if(pos > 0)
            listView.setSelection(pos);
    }

    /**
     * Uses one string, converted when traditional is true, for all three pull-down states.
     */
    private void refreshHeaderText(boolean traditional) {
        String str = getString(R.string.bbs_list_refresh_mizhiyin);
        if(traditional) {
            str = converter.toTraditional(str);
        }
        listView.setPullDownRefreshText(str);
        listView.setPullDownReleaseRefreshText(str);
        listView.setPullDownRefreshLoadingText(str);
    }

    /**
     * The group is passed as a Parcelable under bbs_param_group for BBSViewGroupActivity to read.
     */
    private void openGroup(Group group) {
        Intent intent = new Intent(getActivity(), BBSViewGroupActivity.class);
        Bundle args = new Bundle();
        args.putParcelable("bbs_param_group", group);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * An empty uid does nothing. The signed-in user's own uid opens MineInfoActivity even when
     * offline. Other users need a network, and without one a toast is shown instead. The nickname
     * and portrait extras are added only when they are non-empty.
     */
    private void openUserInfo(String uid, String nickname, String portrait) {
        if(!TextUtils.isEmpty(uid)) {
            UserInfo user = UserManager.getInstance(getActivity().getApplicationContext()).getUserInfo();
            if(user != null && uid.equals(user.getUserId())) {
                startActivity(new Intent(getActivity(), MineInfoActivity.class));
            }
            else if(!NetworkUtils.isNetworkAvailable(getActivity())) {
                Toast.makeText(getActivity(), R.string.network_disabled, Toast.LENGTH_SHORT).show();
            }
            else {
                Intent intent = new Intent(getActivity(), NetUserInfoActivity.class);
                intent.putExtra("bbs_param_user_id", uid);
                if(!TextUtils.isEmpty(nickname)) {
                    intent.putExtra("bbs_param_user_nickname", nickname);
                }
                if(!TextUtils.isEmpty(portrait)) {
                    intent.putExtra("bbs_param_user_portrait", portrait);
                }
                startActivity(intent);
            }
        }
    }

    private class TopicViewHolder {
        TextView text;
    }

    private class GroupViewHolder {
        TextView nameText;
        View coverLayout;
        NetworkImageView coverImage;
        View coverDim;
        CircleImageView portraitImage;
        TextView nicknameText;
        TextView topicCountText;
        TextView memberCountText;
        TextView extraText;
    }

    /**
     * Position doubles as the item id, and getItem returns the Group at that index of groups.
     */
    private class GroupListAdapter extends BaseAdapter {
        private final int TYPE_TOPIC = 0;
        private final int TYPE_GROUP = 1;
        /**
         * The screen width, fetched when a row is first bound and kept once it is positive. It
         * sizes the cover and selects the cover thumbnail size.
         */
        private int cachedWidth;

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
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position reports TYPE_GROUP.
            return TYPE_GROUP;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep recycled rows of each layout in separate pools, so a
            // convertView's tag holds the holder class that matches its position's type.
            return 2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            TopicViewHolder topicHolder = null;
            GroupViewHolder groupHolder = null;

            // A new view gets a holder stored in its tag, and its fonts are applied once. A
            // recycled view reuses that holder, so the lookups and font setup are not repeated.
            if(convertView == null) {
                switch (type) {
                    case TYPE_TOPIC:
                        topicHolder = new TopicViewHolder();
                        convertView = getActivity().getLayoutInflater().inflate(R.layout.item_group_topic, parent, false);
                        topicHolder.text = (TextView)convertView.findViewById(R.id.item_group_topic_text);
                        convertView.setTag(topicHolder);
                        FontUtils.applyFont(getActivity(), topicHolder.text);
                        break;
                    case TYPE_GROUP:
                        groupHolder = new GroupViewHolder();
                        convertView = getActivity().getLayoutInflater().inflate(R.layout.group_list_item, parent, false);
                        groupHolder.nameText = (TextView)convertView.findViewById(R.id.bbs_group_item_name_text);
                        groupHolder.coverLayout = convertView.findViewById(R.id.bbs_group_item_cover_layout);
                        groupHolder.coverImage = (NetworkImageView)convertView.findViewById(R.id.bbs_group_item_cover);
                        groupHolder.coverDim = convertView.findViewById(R.id.bbs_group_item_bg_dim);
                        groupHolder.portraitImage = (CircleImageView)convertView.findViewById(R.id.bbs_group_item_portrait);
                        groupHolder.nicknameText = (TextView)convertView.findViewById(R.id.bbs_group_item_nickname_text);
                        groupHolder.topicCountText = (TextView)convertView.findViewById(R.id.bbs_group_item_topic_count_text);
                        groupHolder.memberCountText = (TextView)convertView.findViewById(R.id.bbs_group_item_member_count_text);
                        FontUtils.applyFont(
                                getActivity(),
                                groupHolder.nameText,
                                groupHolder.nicknameText,
                                groupHolder.topicCountText,
                                groupHolder.memberCountText
                        );
                        convertView.setTag(groupHolder);
                        break;
                    default:
                        DebugCheck.assertNotReached();
                        break;
                }
            }
            else {
                switch (type) {
                    case TYPE_TOPIC:
                        topicHolder = (TopicViewHolder)convertView.getTag();
                        break;
                    case TYPE_GROUP:
                        groupHolder = (GroupViewHolder)convertView.getTag();
                        break;
                    default:
                        DebugCheck.assertNotReached();
                        break;
                }
            }

            // item is final so that the click listeners below can capture this row's group.
            final Group item = getGroup(position);

            switch(type) {
                case TYPE_TOPIC:
                    String text = item.getLocalGroupName();
                    if(useTraditional) {
                        text = converter.toTraditional(text);
                    }
                    topicHolder.text.setText(text);
                    break;
                case TYPE_GROUP:
                    text = item.getName();
                    if(useTraditional) {
                        text = converter.toTraditional(text);
                    }
                    groupHolder.nameText.setText(text);
                    groupHolder.nicknameText.setText(item.getCreatedNickname());
                    // Uses the small portrait URL when one is present; otherwise it builds a
                    // thumbnail URL from the full portrait.
                    String portraitUrl = !TextUtils.isEmpty(item.getCreatedSportrait()) ?
                            item.getCreatedSportrait() :
                            ImageLoader.addThumbnailSuffix(item.getCreatedPortrait());
                    ImageLoader.getInstance(getActivity().getApplicationContext()).loadImage(
                            portraitUrl,
                            groupHolder.portraitImage,
                            R.drawable.ic_launcher
                    );
                    // The listeners are set again on every bind, because a recycled row may have
                    // shown a different group.
                    groupHolder.portraitImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openUserInfo(item.getCreatedUserId(), item.getCreatedNickname(), item.getCreatedPortrait());
                        }
                    });
                    groupHolder.nicknameText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openUserInfo(item.getCreatedUserId(), item.getCreatedNickname(), item.getCreatedPortrait());
                        }
                    });
                    groupHolder.topicCountText.setText("" + item.getTopicCount());
                    groupHolder.memberCountText.setText("" + item.getMemberCount());

                    // Example: on a screen 1080 px wide where 40 dp comes to 120 px, the cover is
                    // 960 px wide and 960*3/4 = 720 px tall.
                    if(cachedWidth <= 0) {
                        cachedWidth = DeviceUtils.getScreenWidth(getActivity());
                    }
                    if(cachedWidth > 0) {
                        ViewGroup.LayoutParams params = groupHolder.coverLayout.getLayoutParams();
                        if(params == null)
                            params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                        params.width = (int)(cachedWidth - DeviceUtils.dpToPx(getActivity(), 40.0F));
                        params.height = params.width * 3 / 4;
                        groupHolder.coverLayout.setLayoutParams(params);
                    }

                    groupHolder.coverDim.setVisibility(View.VISIBLE);
                    // The cover thumbnail is sized by cachedWidth, the full screen width, rather
                    // than by the narrower cover width.
                    String url = ImageLoader.addSizedThumbnailSuffix(item.getImg(), cachedWidth);
                    ImageLoader.getInstance(getActivity().getApplicationContext()).loadImage(
                            url,
                            groupHolder.coverImage,
                            R.drawable.bbs_loading_img_shanzi
                    );
                    break;
                default:
                    DebugCheck.assertNotReached();
                    break;
            }

            return convertView;
        }
    }
}
