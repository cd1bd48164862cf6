/*
 * Shows a paged feed of friends' forum activity, fetched over the network with Volley and bound
 * into a pull-to-refresh list. The list's refresh callback resets paging and fetches page 1, while
 * load-more fetches currentPage, which only a non-null response moves forward; results build up in
 * newsList, which the inner adapter reads row by row. The first fetch starts once the page is both
 * visible and has its list view, whichever of onCreateView or setUserVisibleHint comes last.
 * Tapping a row opens a topic, poetry or group screen chosen by the item's event code, and texts
 * are converted to Traditional Chinese when the device calls for it.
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.activity.BBSTopicDetailActivity;
import com.kk.poem.activity.BBSViewGroupActivity;
import com.kk.poem.activity.BBSViewPoetryActivity;
import com.kk.poem.activity.LoginActivity;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.FriendNewsResp;
import com.kk.poem.net.netbean.FriendNewsResp.FriendNewsInfo;
import com.kk.poem.net.netbean.Group;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.net.request.FriendNewsRequest;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.util.NetworkUtils2;

import java.io.IOException;
import java.util.ArrayList;

public class PlazaFriendNewsFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "PlazaNewsFragment";

    private static final String EVENT_LIST_PATH = "api/event/list.do";

    private NewsAdapter adapter;
    /**
     * Backing store for NewsAdapter: cleared by each non-append response and extended by every
     * response that carries data, so its order is page order.
     */
    private ArrayList<FriendNewsInfo> newsList = new ArrayList<FriendNewsInfo>();
    private MultiListView listView;
    private View emptyView;
    private boolean useTraditional;
    private ChineseConverter converter;
    /**
     * Stays true until the first automatic refresh starts; since nothing sets it back, a recreated
     * view does not trigger another automatic load for the same fragment instance.
     */
    private boolean firstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        converter = ChineseConverter.getInstance(getActivity().getApplicationContext());
        try {
            // On IOException the location is taken from the top frame of a new Throwable, which is
            // this method, and logged; creation goes on and later toTraditional calls still go
            // through the same converter.
            converter.loadDictionary();
        } catch (IOException e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_plaza_news_friend, null);
        listView = (MultiListView)fragmentView.findViewById(R.id.bbs_plaza_friend_news);
        listView.setOnRefreshListener(new MultiListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadFirstPage();
            }
            @Override
            public void onLoadMore() {
                loadNextPage();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read through the parent so the position is resolved by the list's
                // own adapter; a null item makes the tap do nothing.
                FriendNewsInfo newsInfo = (FriendNewsInfo)parent.getItemAtPosition(position);
                if(newsInfo != null) {
                    // Routing by event: 1 or 4 opens topic detail, 2 or 5 the poetry viewer, 3 and
                    // 6/7 a group when a group id exists, otherwise a topic; any other value
                    // ignores the tap. Each object is built from ids and summary text only, with
                    // the network-load flag set to 1.
                    if(newsInfo.getEvent() == 1 || newsInfo.getEvent() == 4) {
                        Topic topic = new Topic();
                        topic.setTopicId(newsInfo.getTopicId());
                        topic.setTitle(newsInfo.getTopicTitle());
                        topic.setDescription(newsInfo.getTopicDesc());
                        topic.setShouldLoadFromNetwork(1);
                        openTopic(topic);
                    } else if(newsInfo.getEvent() == 2 || newsInfo.getEvent() == 5) {
                        Topic topic = new Topic();
                        topic.setTopicId(newsInfo.getTopicId());
                        topic.setTitle(newsInfo.getTopicTitle());
                        topic.setDescription(newsInfo.getTopicDesc());
                        topic.setShouldLoadFromNetwork(1);
                        openPoetry(topic);
                    } else if(newsInfo.getEvent() == 3) {
                        // Unlike 6 and 7 below, event 3 falls back to the topic screen without
                        // checking that a topic id is present.
                        if(!TextUtils.isEmpty(newsInfo.getGroupId())) {
                            Group group = new Group();
                            group.setGroupId(newsInfo.getGroupId());
                            group.setName(newsInfo.getGroupName());
                            group.setDescription(newsInfo.getGroupDesc());
                            group.setImg(newsInfo.getGroupImg());
                            group.setShouldLoadFromNetwork(1);
                            openGroup(group);
                        } else {
                            Topic topic = new Topic();
                            topic.setTopicId(newsInfo.getTopicId());
                            topic.setTitle(newsInfo.getTopicTitle());
                            topic.setDescription(newsInfo.getTopicDesc());
                            topic.setShouldLoadFromNetwork(1);
                            openTopic(topic);
                        }
                    } else if(newsInfo.getEvent() == 6 || newsInfo.getEvent() == 7) {
                        if(!TextUtils.isEmpty(newsInfo.getGroupId())) {
                            Group group = new Group();
                            group.setGroupId(newsInfo.getGroupId());
                            group.setName(newsInfo.getGroupName());
                            group.setDescription(newsInfo.getGroupDesc());
                            group.setImg(newsInfo.getGroupImg());
                            group.setShouldLoadFromNetwork(1);
                            openGroup(group);
                        } else if(!TextUtils.isEmpty(newsInfo.getTopicId())) {
                            Topic topic = new Topic();
                            topic.setTopicId(newsInfo.getTopicId());
                            topic.setTitle(newsInfo.getTopicTitle());
                            topic.setDescription(newsInfo.getTopicDesc());
                            topic.setShouldLoadFromNetwork(1);
                            openTopic(topic);
                        }
                    }
                }
            }
        });
        
        emptyView = fragmentView.findViewById(R.id.emptyView);
        TextView emptyViewText = (TextView)emptyView.findViewById(R.id.emptyView_text);
        FontUtils.applyFont(getActivity(), emptyViewText);
        ImageButton loginBtn = (ImageButton)emptyView.findViewById(R.id.emptyView_login_btn);
        loginBtn.setOnClickListener(this);

        // useTraditional is true only when NetworkUtils2.isTraditionalChinese reports true. Every text passed
        // through converter below depends on this flag.
        if(NetworkUtils2.isTraditionalChinese(getActivity())) {
            useTraditional = true;
        } else {
            useTraditional = false;
        }

        FontUtils.applyFont(getActivity(), emptyViewText);
        // Only the traditional case sets text here; otherwise the empty view keeps the text from
        // its layout.
        if(useTraditional) {
            String notLoginTips = getString(R.string.bbs_not_login_tips);
            emptyViewText.setText(converter.toTraditional(notLoginTips));
        }
        adapter = new NewsAdapter();
        listView.setAdapter(adapter);
        // Covers the case where the page was already visible before its view existed:
        // setUserVisibleHint then found listView null and left firstLoad true, so the load starts
        // here instead.
        if (getUserVisibleHint() && firstLoad) {
            firstLoad = false;
            listView.startRefresh();
        }

        return fragmentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only the first time the page becomes visible, so a page fetches nothing until it
        // is shown. firstLoad is cleared only once the listView exists, so this runs at most once.
        if (isVisibleToUser && firstLoad) {
            if (listView != null) {
                firstLoad = false;
                listView.startRefresh();
            }
        }
    }

    private boolean isActive() {
        // getString and the views used by the response handler need an attached fragment, so
        // responses that arrive after detach are dropped.
        return isAdded() && getActivity() != null;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.emptyView_login_btn) {
            openLogin();
        }
    }

    /**
     * Clears the per-page record and restarts at page 1; append is false, so the response replaces
     * the list instead of adding to it.
     */
    private void reloadFirstPage() {
        sparseCounts.clear();
        currentPage = 1;
        loadEvents(currentPage, false);
    }

    private void loadNextPage() {
        // currentPage already points one past the last loaded page, e.g. after page 1 succeeds it
        // is 2, so load-more asks for page 2.
        loadEvents(currentPage, true);
    }
    
    /**
     * Builds the list URL with pageNo and a fixed pageSize of 10, then queues a request whose
     * listeners update the list and stop both the refresh and load-more indicators.
     */
    private void loadEvents(final int pageNo, final boolean append) {
        String url = "http://forum.example/" + EVENT_LIST_PATH;
        url = UrlBuilder.appendParam(url, "pageNo", pageNo+"");
        url = UrlBuilder.appendParam(url, "pageSize", "10");
        FriendNewsRequest request = new FriendNewsRequest(url,
                new Response.Listener<FriendNewsResp>() {
                    @Override
                    public void onResponse(FriendNewsResp response) {
                        if(!isActive()) return;
                        // The list is emptied before the status checks so a refresh that ends in
                        // an empty state leaves no stale rows behind the empty view.
                        if(!append) {
                            newsList.clear();
                            adapter.notifyDataSetChanged();
                        }
                        // first page should just display empty view.
                        if(pageNo == 1 && response != null) {
                            // Status -597 switches the empty view to the login prompt with its
                            // button shown; returning here skips the page advance, so currentPage
                            // stays 1 and the next fetch asks for page 1 again.
                            if(response.getStatus() == -597) {
                                TextView emptyText = (TextView)emptyView.findViewById(R.id.emptyView_text);
                                String emptyTips = getString(R.string.bbs_not_login_tips);
                                emptyText.setText(useTraditional ? converter.toTraditional(emptyTips) : emptyTips);
                                emptyView.findViewById(R.id.emptyView_login_btn).setVisibility(View.VISIBLE);
                                listView.setEmptyView(emptyView);
                                listView.stopRefresh();
                                listView.stopLoadMore();
                                return;
                            }
                            // An empty first page shows the no-news text and hides the login
                            // button, also without advancing the page.
                            if(response.getData() == null || response.getData().isEmpty()) {
                                TextView emptyText = (TextView)emptyView.findViewById(R.id.emptyView_text);
                                String emptyTips = getString(R.string.bbs_plaza_friend_news_empty);
                                emptyText.setText(useTraditional ? converter.toTraditional(emptyTips) : emptyTips);
                                emptyView.findViewById(R.id.emptyView_login_btn).setVisibility(View.GONE);
                                listView.setEmptyView(emptyView);
                                listView.stopRefresh();
                                listView.stopLoadMore();
                                return;
                            }
                        }

                        // advance to the next page.
                        if(response != null) {
                            // The page advances on any non-null response, even when later pages
                            // carry no data: if page 3 comes back empty, currentPage becomes 4 and
                            // the next load-more asks for page 4. A null response leaves it
                            // unchanged, so the same page is requested again.
                            currentPage++;
                            sparseCounts.put(pageNo, pageNo);
                            if(response.getData() != null && !response.getData().isEmpty()) { 
                                newsList.addAll(response.getData());
                            }
                        }
                        adapter.notifyDataSetChanged();
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }
                }, 
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the list and currentPage are left as they were, so a retry
                        // asks for the same page; the toast is shown only while an activity is
                        // present.
                        listView.stopRefresh();
                        listView.stopLoadMore();
                        if(getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.network_disabled, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        request.addToQueue();
    }

    private void openTopic(Topic topic) {
        // The topic travels as a Parcelable under "bbs_param_topic"; openPoetry uses the same key
        // and differs only in the target activity.
        Intent intent = new Intent(getActivity(), BBSTopicDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bbs_param_topic", topic);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void openPoetry(Topic topic) {
        Intent intent = new Intent(getActivity(), BBSViewPoetryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bbs_param_topic", topic);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void openGroup(Group group) {
        Intent intent = new Intent(getActivity(), BBSViewGroupActivity.class);
        Bundle bundle = new Bundle();
        // Groups use their own key, "bbs_param_group", which the group screen reads instead of the
        // topic key.
        bundle.putParcelable("bbs_param_group", group);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void openLogin() {
        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
        // Adds a boolean extra set to true for the login screen to read.
        loginIntent.putExtra("bbs_param_login_close_flag", true);
        getActivity().startActivity(loginIntent);
    }

    /**
     * Reads newsList directly, so every change to that list must be followed by
     * notifyDataSetChanged; item ids are simply row positions.
     */
    private class NewsAdapter extends BaseAdapter {
        @Override
        public Object getItem(int index) {
            return getNewsInfo(index);
        }

        @Override
        public int getCount() {
            return newsList.size();
        }

        public FriendNewsInfo getNewsInfo(int index) {
            return newsList.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // A holder is built only for a newly inflated row; recycled rows reuse the one
                // stored in the tag, which is why every field set below must be set again on each
                // bind.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.bbs_topic_item, parent, false);
                holder = new ViewHolder();
                holder.typeText = (TextView)convertView.findViewById(R.id.bbs_topic_item_type_text);
                holder.titleText = (TextView)convertView.findViewById(R.id.bbs_topic_item_title_text);
                holder.contentText = (TextView)convertView.findViewById(R.id.bbs_topic_item_content_text);
                holder.eventLayout = convertView.findViewById(R.id.bbs_topic_item_event_layout);
                holder.replyNamesText = (TextView)convertView.findViewById(R.id.bbs_topic_item_event_reply_names_text);
                holder.replyNamesDesc = (TextView)convertView.findViewById(R.id.bbs_topic_item_event_reply_names_desc);
                holder.replyCountText = (TextView)convertView.findViewById(R.id.bbs_topic_item_replycount_text);
                holder.viewCountText = (TextView)convertView.findViewById(R.id.bbs_topic_item_viewcount_text);
                holder.portrait = (CircleImageView)convertView.findViewById(R.id.bbs_topic_item_portrait);
                holder.authorText = (TextView)convertView.findViewById(R.id.bbs_topic_item_author_text);
                // These two visibilities are set only at inflation; getView never changes them, so
                // recycled rows keep the same state.
                holder.eventLayout.setVisibility(View.VISIBLE);
                holder.replyNamesDesc.setVisibility(View.GONE);
                FontUtils.applyFont(getActivity(), holder.typeText, holder.titleText, holder.contentText, holder.replyNamesText, holder.replyNamesDesc, holder.replyCountText, holder.viewCountText, holder.authorText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }   
            FriendNewsInfo newsInfo = getNewsInfo(position);
            int event = newsInfo.getEvent();
            String titleText = newsInfo.getTopicTitle();
            // The topic title is shown for every event, but for 6 and 7 a non-empty group name
            // replaces it.
            titleText = useTraditional ? converter.toTraditional(titleText) : titleText;
            holder.titleText.setText(titleText);
            if((event == 6 || event == 7) && !TextUtils.isEmpty(newsInfo.getGroupName())) {
                String groupName = newsInfo.getGroupName();
                groupName = useTraditional ? converter.toTraditional(groupName) : groupName;
                holder.titleText.setText(groupName);
            }

            String replyNamesFormat = null;
            // Cleared first because several branches set content only when their source is
            // non-empty, and a recycled row would otherwise keep the previous row's text.
            holder.contentText.setText("");
            // Each event picks a format string for the activity line and a source for the content:
            // topic description for 1 and 3, article content for 2, 4, 5 and 6, group description
            // for 7.
            if(event == 1) {
                replyNamesFormat = getString(R.string.bbs_friend_news_create_topic);
                String contentText = newsInfo.getTopicDesc();
                holder.contentText.setText(contentText);
            } else if(event == 2) {
                replyNamesFormat = getString(R.string.bbs_friend_news_create_poetry);
                if(!TextUtils.isEmpty(newsInfo.getArticleContent())) {
                    holder.contentText.setText(newsInfo.getArticleContent());
                }
            } else if(event == 3) {
                replyNamesFormat = getString(R.string.bbs_friend_news_create_group_topic);
                String contentText = newsInfo.getTopicDesc();
                holder.contentText.setText(contentText);
            } else if(event == 4) {
                replyNamesFormat = getString(R.string.bbs_friend_news_reply_topic);
                if(!TextUtils.isEmpty(newsInfo.getArticleContent())) {
                    String contentText = newsInfo.getArticleContent();
                    holder.contentText.setText(contentText);
                }
            } else if(event == 5) {
                replyNamesFormat = getString(R.string.bbs_friend_news_update_poetry);
                if(!TextUtils.isEmpty(newsInfo.getArticleContent())) {
                    String contentText = newsInfo.getArticleContent();
                    holder.contentText.setText(contentText);
                }
            } else if(event == 6) {
                replyNamesFormat = getString(R.string.bbs_friend_news_reply_group_topic);
                if(!TextUtils.isEmpty(newsInfo.getArticleContent())) {
                    holder.contentText.setText(newsInfo.getArticleContent());
                }
            } else if(event == 7) {
                replyNamesFormat = getString(R.string.bbs_friend_news_join_group);
                if(!TextUtils.isEmpty(newsInfo.getGroupDesc())) {
                    holder.contentText.setText(newsInfo.getGroupDesc());
                }
            } else {
                replyNamesFormat = getString(R.string.bbs_friend_news_unknown);
                String contentText = "";
                holder.contentText.setText(contentText);
            }
            // Only the format is converted, before the nickname is put in, so the nickname appears
            // exactly as the server sent it; content text, author and counts are never converted.
            replyNamesFormat = useTraditional ? converter.toTraditional(replyNamesFormat) : replyNamesFormat;
            String replyNames = String.format(replyNamesFormat, newsInfo.getNickname());
            holder.replyNamesText.setText(replyNames);
            // Events above 7 use the unknown format and repeat the formatted line as content; zero
            // or negative events use the same format but keep the content empty.
            if(event > 7) {
                holder.contentText.setText(replyNames);
            }
            // Bind portrait, falling back to the full portrait when the other one is empty.
            String portrait = !TextUtils.isEmpty(newsInfo.getCreatedSportrait()) ? newsInfo.getCreatedSportrait() : newsInfo.getCreatedPortrait();
            ImageLoader imageLoader = ImageLoader.getInstance(getActivity());
            // The launcher icon stands in while the portrait loads or when no URL is set.
            imageLoader.loadImage(portrait, holder.portrait, R.drawable.ic_launcher);

            String author = newsInfo.getCreatedNickname();
            holder.authorText.setText(author);

            // Reply and view counts are shown as plain numbers.
            holder.replyCountText.setText(String.valueOf(newsInfo.getTopicReply()));
            holder.viewCountText.setText(String.valueOf(newsInfo.getTopicView()));
            
            // Visibility is reset on each bind because the last branch hides the label, and a
            // recycled row would otherwise stay hidden.
            holder.typeText.setVisibility(View.VISIBLE);
            if(event == 1 || event == 4) {
                holder.typeText.setText(R.string.bbs_topic_type_normal);
            } else if(event == 2 || event == 5) {
                // Only the poetry label goes through the converter; the normal and group labels
                // are set from resources as they are.
                String poetry = getString(R.string.bbs_topic_type_poetry);
                poetry = useTraditional ? converter.toTraditional(poetry) : poetry;
                holder.typeText.setText(poetry);
            } else if(event == 3 || event == 6 || event == 7) {
                holder.typeText.setText(R.string.bbs_topic_type_group);
            } else {
                holder.typeText.setVisibility(View.GONE);
            }
            
            return convertView;
        }
    }

    /**
     * Caches a row's child views in its tag so that binding a recycled row needs no further
     * lookups.
     */
    private class ViewHolder {
        TextView typeText;
        TextView titleText;
        TextView contentText;
        View eventLayout;
        TextView replyNamesText;
        TextView replyNamesDesc;
        TextView replyCountText;
        TextView viewCountText;
        CircleImageView portrait;
        TextView authorText;
    }
}
