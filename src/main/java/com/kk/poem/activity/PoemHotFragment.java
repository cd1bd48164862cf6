/*
 * Shows a home feed with a banner header, today's Gregorian and lunar date, up to five recommended
 * poems and then up to five audio articles. refreshData fetches the banner and the poem list over
 * Volley when online, writes the raw JSON to private files, and reads those files back in an
 * AsyncTask when offline or when a request fails. After the poem list fills listItems, a Handler
 * message starts the audio request, which appends its rows. Audio rows drive the shared
 * PoemPlayController, whose callbacks update row buttons and a floating mini player. Praise
 * results come back through PraiseCallback, and theme changes through Observer.
 */
package com.kk.poem.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.cache.PoemCache;
import com.kk.poem.cache.PushTokenHolder;
import com.kk.poem.bean.Condition;
import com.kk.poem.bean.OnBannerClickListener;
import com.kk.poem.bean.TextBannerInfo;
import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.media.DimensionListener;
import com.kk.poem.media.PoemPlayController;
import com.kk.poem.media.PoemPlayItem;
import com.kk.poem.net.article.ArticleActionRequest;
import com.kk.poem.net.netbean.PoemArticle;
import com.kk.poem.net.netbean.PoemArticleRet;
import com.kk.poem.net.netbean.PoemHotBannerRet;
import com.kk.poem.net.netbean.PoemHotBannerRet.PoemHotBanner;
import com.kk.poem.net.netbean.PoemHotRet;
import com.kk.poem.net.netbean.PoemHotRet.PoemHot;
import com.kk.poem.net.request.PoemArticleListRequest;
import com.kk.poem.net.request.PoemHotBannerRequest;
import com.kk.poem.net.request.PoemHotRequest;
import com.kk.poem.praise.Praisable;
import com.kk.poem.praise.PraiseCallback;
import com.kk.poem.praise.PraisePresenter;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.LunarCalendar;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.BaseFragment;
import com.kk.poem.view.CircleImageView;
import com.kk.poem.view.MultiListView;
import com.kk.poem.view.TopicBannerView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Serves as the OnClickListener for the floating player's play and stop buttons, as the
 * PraiseCallback that receives praise results keyed by list position, and as the Observer
 * registered with SettingsNotifier for theme changes.
 */
public class PoemHotFragment extends BaseFragment implements OnClickListener, PraiseCallback, Observer {

    /**
     * Path appended to the API host to request the recommended poem list that fills the hot
     * section.
     */
    private static final String RECOMMEND_LIST_PATH = "api/recommend/list.do";

    /**
     * Path appended to the API host to request the single banner entry shown in the list header.
     */
    private static final String RECOMMEND_COVER_PATH = "api/recommend/cover.do";

    /**
     * Path appended to the forum host to request audio articles, which loadAudioList asks for five
     * at a time.
     */
    private static final String ALL_AUDIO_PATH = "api/audio/poemAllAudioList.do";

    /**
     * Passed to showStateView to show child 0 of viewFlipper, the list content.
     */
    private static final int STATE_CONTENT = 1;

    /**
     * Passed to showStateView to show child 1 of viewFlipper; loadRecommendList switches to it
     * before each request. The value 3 selects child 2 and is used only by BannerLoadTask.
     */
    private static final int STATE_EMPTY = 2;

    private ViewFlipper viewFlipper;

    private ChineseConverter chineseConverter;

    /**
     * Static, so every instance in the process shares it. Once updateDateText fills it, later
     * calls reuse it instead of reading the calendar again.
     */
    private static String cachedDate = "";

    /**
     * Static lunar-date text built once by updateDateText, with any solar-term suffix, and reused
     * afterwards in the same way as cachedDate.
     */
    private static String cachedLunarDate = "";

    private MultiListView listView;

    private TopicBannerView topicBanner;

    private HotAdapter adapter;

    /**
     * Rows behind the adapter in display order: hot rows first, then audio article rows that
     * loadAudioList appends. Indexes into this list, which do not count the header view, are what
     * ItemTag, playState and the praise callbacks carry.
     */
    private List<ListItem> listItems = new ArrayList<ListItem>();

    /**
     * Complete hot list from the last network or cache load, not capped at MAX_SECTION_ITEMS.
     * openHotList passes it on to the full list screen.
     */
    private ArrayList<PoemHot> hotPoems = new ArrayList<PoemHot>();

    /**
     * Value of ListItem.type for rows that carry a PoemHot. getItemViewType maps it to layout 0.
     */
    private int hotItemType = 11;

    /**
     * Value of ListItem.type for rows that carry a PoemArticle. getItemViewType maps any type
     * other than hotItemType to layout 1.
     */
    private int articleItemType = 12;

    /**
     * Group markers written into each bean's groupType while the rows are built. The row marked
     * first shows the section header line instead of the divider, and the row marked last shows
     * the "more" layout. Rows in between are left unmarked.
     */
    private int hotFirstGroup = 101;
    private int hotLastGroup = 102;
    private int articleFirstGroup = 103;
    private int articleLastGroup = 104;

    /**
     * Cap on how many rows each section adds to listItems; with 8 poems returned, only indexes 0
     * to 4 become rows.
     */
    private final int MAX_SECTION_ITEMS = 5;

    /**
     * Created in onCreate. It defers the audio-list request until the current response callback
     * has returned.
     */
    private HotHandler msgHandler;

    private static final int MSG_LOAD_AUDIO_LIST = 101;

    /**
     * Local poem lookup by id, used to fill missing titles, authors and summaries. Its listener
     * refreshes the adapter when a poem arrives after a row has been bound.
     */
    private PoemCache poemStore;

    // media part
    private PoemPlayController mediaManager;

    /**
     * Tracks the article row this fragment started playing. position is an index into listItems,
     * and resetPlayState sets it to -1 to mean no row. Until startArticlePlayback or
     * resetPlayState runs, the fields hold Java defaults.
     */
    private PlayState playState = new PlayState();

    /**
     * Created on the first praise tap and reused afterwards. Its callback is set back to this
     * fragment before each request.
     */
    private PraisePresenter praiseRequester;

    private FloatPlayerViews floatViews;

    /**
     * Top padding of the list in pixels, 10dp, used while the floating player is hidden.
     */
    private int contentPaddingTop;

    /**
     * Top padding used while the floating player is visible, so the first row is not covered. It
     * is computed as 10dp plus 40dp; at a density of 2 this gives 20 + 80 = 100 px.
     */
    private int contentPaddingFloat;

    private TextView todayText;

    private TextView chineseDayText;

    private TextView loadingText;
    private Button refreshButton;
    /**
     * Set from the device locale in onCreateView and from ThemeState mode 1 in update. When true,
     * every displayed string is passed through chineseConverter.toTraditional before it is set on
     * a view.
     */
    private boolean useTraditional;
    private TextView netRefreshText;

    /**
     * Last banner entry from the network or the cache. bannerClickListener reads its getTp()
     * value, so clicks that arrive before any load are ignored.
     */
    private PoemHotBanner topBanner;

    /**
     * Opens CategoryDetailActivity filtered by the banner's getTp() value. The two boolean extras
     * turn off read tracking and turn on classified view mode.
     */
    private OnBannerClickListener bannerClickListener = new OnBannerClickListener() {

        @Override
        public void onWhichBannerClick(int position) {
            if (topBanner == null)
                return;
            ErrorLogger.logEvent(getActivity(), "poem_main_banner_click");

            Intent intent = new Intent(getActivity(),
                    CategoryDetailActivity.class);
            Bundle bundle = new Bundle();
            Condition condition = new Condition();
            condition.mFenlei = topBanner.getTp();
            bundle.putParcelable("condition", condition);
            bundle.putBoolean("poem_param_update_read",
                    false);
            bundle.putBoolean("poem_param_classified_view_mode",
                    true);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        }
    };

    /**
     * Name of the file in app-private storage that holds the raw banner JSON; CacheWriteTask
     * writes it and BannerLoadTask reads it.
     */
    private String bannerCacheFile = "bannerCache.dat";

    /**
     * Name of the app-private file that holds the raw recommended-list JSON, so the hot section
     * can be rebuilt offline.
     */
    private String hotCacheFile = "poemHotCache.dat";

    /**
     * Held by both CacheWriteTask and BannerLoadTask around their file access, so tasks started by
     * this fragment never read a cache file while another task is writing it.
     */
    private final Object cacheLock = new Object();

    /**
     * Tells BannerLoadTask to parse the file as PoemHotBannerRet and to update the header;
     * SOURCE_HOT selects PoemHotRet and rebuilds the hot rows.
     */
    private final int SOURCE_BANNER = 1;

    private final int SOURCE_HOT = 2;

    private final int SOURCE_ARTICLE = 3;

    /**
     * Mutable record of the fragment's own playback: the article, the last state value from the
     * controller, and its row index. The scroll listener, getView and mediaListener all read it.
     */
    private class PlayState {
        PoemArticle article;

        int state;

        int position;
    }

    /**
     * Prepares objects that do not depend on views: the Chinese converter dictionary and the
     * handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity().getApplicationContext();
        chineseConverter = ChineseConverter.getInstance(context);
        try {
            // Loads the dictionary that toTraditional relies on. An IOException is only logged, so
            // the fragment still starts.
            chineseConverter.loadDictionary();
        } catch (IOException e) {
            // Builds a "file:line" label from the current stack frame to tag the error log entry.
            StackTraceElement l = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(l.getFileName() + ":" + l.getLineNumber(), e.toString());
        }
        // The handler holds the fragment through a WeakReference, so a queued message does not
        // keep a destroyed fragment alive.
        msgHandler = new HotHandler(this);
    }

    /**
     * Inflates and wires every view, registers the settings observer, prepares the cache and the
     * media controller, and builds the floating player. Data loading starts later, in
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_poem_hot, container,
                false);

        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.poem_hot_view_flipper);

        contentPaddingTop = (int) DeviceUtils.dpToPx(getActivity(), 10);
        contentPaddingFloat = (int) DeviceUtils.dpToPx(getActivity(), 40);
        // contentPaddingFloat ends up as 10dp plus 40dp in pixels, the padding applied while the
        // floating bar covers the top of the list.
        contentPaddingFloat = contentPaddingTop + contentPaddingFloat;
        listView = (MultiListView) rootView.findViewById(R.id.poem_hot_list);
        // Lets rows scroll into the padded area instead of being clipped at the padding edge.
        listView.setClipToPadding(false);
        listView.setPadding(0, contentPaddingTop, 0, 0);
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // getItemAtPosition takes the header into account. The header was added without
                // data, so tapping it returns null and the click is ignored.
                ListItem item = (ListItem) parent.getItemAtPosition(position);
                if (item == null) {
                    return;
                }
                // Stops the fragment's own audio before navigating away from this screen.
                stopPlayback();
                if (item.type == hotItemType) {
                    PoemHot hot = item.hot;
                    PoemHot poem = hot;
                    if (poem != null && poem.getPoemId() > 0) {
                        // Collects the ids of the displayed hot rows, in list order, for
                        // DetailActivity to page through. Because this is a set, repeated values,
                        // including the second -1, keep only their first position. The result is
                        // -1 followed by each distinct poem id.
                        Set<Integer> ids = new LinkedHashSet<Integer>();
                        Intent intent = new Intent(getActivity(),
                                DetailActivity.class);
                        intent.putExtra("_id", poem.getPoemId());
                        startActivity(intent);
                        ids.add(-1);
                        for (ListItem li : listItems) {
                            if (li.type == hotItemType) {
                                ids.add(li.hot.getPoemId());
                            }
                        }
                        ids.add(-1);
                        // Static hand-off of the id sequence to DetailActivity, assigned right
                        // after startActivity within the same click handler.
                        DetailActivity.POEM_IDS = ids;
                    }
                } else if (item.type == articleItemType) {
                    PoemArticle article = item.article;
                    openArticleDetail(article);
                }
            }
        });
        // Pull-to-refresh reloads everything through refreshData. Load-more does nothing, because
        // the footer is disabled below.
        listView.setOnRefreshListener(new MultiListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshData();
            }

            @Override
            public void onLoadMore() {
            }
        });
        listView.setUserOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Converts adapter positions to listItems indexes by removing the header count.
                // With firstVisibleItem 3, one header and 4 visible rows, the range is 2 to 5.
                int firstIndex = firstVisibleItem - listView.getHeaderViewsCount();
                int lastIndex = firstIndex + visibleItemCount - 1;
                if (playState == null || playState.position < 0) {
                    return;
                }
                // The playing row is on screen (for example, position 4 in the range 2 to 5), so
                // its own buttons show the state and the floating bar is hidden.
                if (firstIndex <= playState.position && playState.position < lastIndex + 1) {
                    // float layout should be hidden
                    stopFloatAnimation();
                    floatViews.layout.setVisibility(View.GONE);
                    listView.setPadding(0, contentPaddingTop, 0, 0);
                } else {
                    // The playing row is off screen. The floating bar appears only for state
                    // values 100, 101 and 103; any other value hides it and restores the normal
                    // padding.
                    if (playState.state == 101 || playState.state == 103 || playState.state == 100) {
                        showFloatAnimation();
                        floatViews.layout.setVisibility(View.VISIBLE);
                        listView.setPadding(0, contentPaddingFloat, 0, 0);
                    } else {
                        stopFloatAnimation();
                        floatViews.layout.setVisibility(View.GONE);
                        listView.setPadding(0, contentPaddingTop, 0, 0);
                    }
                }
            }
        });
        adapter = new HotAdapter();

        View head = LayoutInflater.from(getActivity()).inflate(
                R.layout.poem_hot_head, null);
        topicBanner = (TopicBannerView) head.findViewById(R.id.poem_banner_view);
        topicBanner.setOnBannerClickListener(bannerClickListener);

        todayText = (TextView) head.findViewById(R.id.today_text);
        chineseDayText = (TextView) head.findViewById(R.id.chinese_day_text);
        updateDateText(getActivity(), todayText, chineseDayText);
        // The header is added before setAdapter. Because of it, every list position is offset by
        // getHeaderViewsCount() compared with listItems.
        listView.addHeaderView(head);
        listView.setAdapter(adapter);
        // Disables the load-more footer, which is why onLoadMore is empty.
        listView.setFooterAble(false);
        loadingText = (TextView) rootView
                .findViewById(R.id.poem_hot_loading_text);
        View emptyLayout = rootView.findViewById(R.id.net_refresh_view_id);
        refreshButton = (Button) emptyLayout
                .findViewById(R.id.net_refresh_btn);
        refreshButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshData();
            }
        });
        netRefreshText = (TextView) emptyLayout
                .findViewById(R.id.net_refresh_text);
        // Registers for theme and font changes. onDestroyView removes it, so the pair keeps the
        // notifier from calling a destroyed view.
        SettingsNotifier.getInstance().addObserver(this);
        Context appContext = getActivity().getApplicationContext();
        // Picks Traditional text from the device setting before any data loads. The static labels
        // are converted right away, and later rows are converted in getView.
        if (NetworkUtils2.isTraditionalChinese(appContext)) {
            useTraditional = true;
            updateNetworkTexts(true);
        }
        poemStore = new PoemCache(getActivity().getApplicationContext());
        // A poem that loads after a row has been bound triggers a full adapter refresh, so getView
        // runs again and copies the title, author and summary into the bean.
        poemStore.setListener(new PoemCache.PoemListener() {

            @Override
            public void onPoemLoaded(int id, PoemItem poem) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // The controller is an application-wide singleton. It is switched into recording mode only
        // when it is neither recording nor playing, so playback already running elsewhere is left
        // alone.
        mediaManager = PoemPlayController.getInstance(getActivity().getApplicationContext());
        if (!mediaManager.isRecording() && !mediaManager.isPlaying()) {
            mediaManager.setRecording(true);
        }
        // Collects the floating mini-player views into one holder. The fragment handles both of
        // its buttons in onClick.
        floatViews = new FloatPlayerViews();
        floatViews.layout = rootView.findViewById(R.id.record_float_layout);
        floatViews.titleText = (TextView) rootView
                .findViewById(R.id.record_float_title);
        floatViews.authorText = (TextView) rootView
                .findViewById(R.id.record_float_author);
        floatViews.playingImage = (ImageView) rootView
                .findViewById(R.id.record_float_playing_img);
        floatViews.playButton = (ImageButton) rootView
                .findViewById(R.id.record_float_play_btn);
        floatViews.stopButton = (ImageButton) rootView
                .findViewById(R.id.record_float_stop_btn);
        floatViews.playButton.setOnClickListener(this);
        floatViews.stopButton.setOnClickListener(this);
        // Applies the app font to the static labels and the floating texts once. Row views get
        // theirs when they are inflated in getView.
        FontUtils.applyFont(getContext(), loadingText, refreshButton, netRefreshText, todayText, chineseDayText,
                floatViews.titleText, floatViews.authorText);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads data only after the view exists, because refreshData and its callbacks touch
        // listView, viewFlipper and the banner view.
        refreshData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Checked by asynchronous callbacks before they touch getActivity() or views, since a response
     * can arrive after the fragment is detached.
     */
    private boolean isActivityAttached() {
        return isAdded() && getActivity() != null;
    }

    /**
     * Handles the floating bar's buttons. Play toggles only while the controller reports
     * isPlaying(): states 101 and 102 pause, 103 resumes, and other states are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.record_float_play_btn:
                if (mediaManager.isPlaying()) {
                    if (mediaManager.getState() == 101
                            || mediaManager.getState() == 102) {
                        pausePlayback();
                    } else if (mediaManager.getState() == 103) {
                        resumePlayback();
                    }
                }
                break;
            // Stops playback, clears playState so scrolling no longer brings the bar back, hides
            // the bar, and restores the normal list padding.
            case R.id.record_float_stop_btn:
                stopPlayback();
                resetPlayState();
                floatViews.layout.setVisibility(View.GONE);
                listView.setPadding(0, contentPaddingTop, 0, 0);
                break;
            default:
                break;
        }

    }

    /**
     * Requests the banner. On status 200 with data, it stores the raw JSON and shows one
     * TextBannerInfo built from the entry's getTp() and getUrl(). On any other response or an
     * error, it falls back to the cached file.
     */
    private void loadTopBanner() {
        String url = "http://api.example/" + RECOMMEND_COVER_PATH;
        PoemHotBannerRequest request = new PoemHotBannerRequest(url,
                new Listener<PoemHotBannerRet>() {
                    @Override
                    public void onResponse(PoemHotBannerRet ret) {
                        boolean render = false;
                        if (ret != null && ret.getStatus() == 200 && ret.getData() != null) {
                            render = true;
                            topBanner = ret.getData();
                            // The JSON is cached only when it is non-empty, so an empty body does
                            // not overwrite the last good file.
                            if (!TextUtils.isEmpty(ret.getJson()))
                                saveBannerCache(ret.getJson());
                            // The banner view takes a list, but this feed always supplies exactly
                            // one entry.
                            ArrayList<TextBannerInfo> list = new ArrayList<TextBannerInfo>();
                            TextBannerInfo info = new TextBannerInfo();
                            info.setTitle(topBanner.getTp());
                            info.setImg(topBanner.getUrl());
                            list.add(info);
                            topicBanner.setBannerData(list);
                        }
                        if (!render) {
                            loadBannerCache();
                        }
                    }
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadBannerCache();
            }
        });
        // Tags the request with the base fragment's requestTag so the requests can be found by
        // that tag.
        request.setTag(requestTag);
        request.addToQueue();
    }

    /**
     * Requests the recommended poems and rebuilds the hot section from them. On success it chains
     * the audio request, and on failure or an empty list it falls back to the cached JSON.
     */
    private void loadRecommendList() {
        // Switches viewFlipper to child 1 while the request is in flight. Success switches it back
        // to content.
        showStateView(STATE_EMPTY);
        String url = "http://api.example/" + RECOMMEND_LIST_PATH;
        PoemHotRequest request = new PoemHotRequest(url,
                new Listener<PoemHotRet>() {
                    @Override
                    public void onResponse(PoemHotRet ret) {
                        boolean render = false;
                        // Only a 200 status clears listItems. Any other status leaves the old rows
                        // and goes to the cache.
                        if (ret.getStatus() == 200) {
                            listItems.clear();
                            if (ret.getData() != null && !ret.getData().isEmpty()) {
                                if (!TextUtils.isEmpty(ret.getJson()))
                                    saveHotCache(ret.getJson());
                                showStateView(STATE_CONTENT);
                                hotPoems.clear();
                                hotPoems.addAll(ret.getData());
                                // At most five rows are made. With 3 poems, index 0 is marked
                                // first and index 2 is marked last; with 1 poem, only the first
                                // marker is set, so the "more" layout stays hidden.
                                int cnt = Math.min(ret.getData().size(), MAX_SECTION_ITEMS);
                                for (int i = 0; i < cnt; i++) {
                                    ListItem item = new ListItem();
                                    PoemHot hot = ret.getData().get(i);
                                    if (i == 0) {
                                        hot.setGroupType(hotFirstGroup);
                                    } else if (i == cnt - 1) {
                                        hot.setGroupType(hotLastGroup);
                                    }
                                    item.type = hotItemType;
                                    item.hot = hot;
                                    listItems.add(item);
                                }
                                render = true;
                            }
                            adapter.notifyDataSetChanged();
                            // The message is handled after this callback returns. loadAudioList
                            // then appends its rows after the hot rows just added, and this
                            // ordering relies on listItems having been cleared above.
                            msgHandler.sendEmptyMessage(MSG_LOAD_AUDIO_LIST);
                        }
                        // Ends the pull-to-refresh animation whatever the response was.
                        listView.stopRefresh();
                        listView.stopLoadMore();
                        // Covers both a non-200 status and a 200 status with no data. In the
                        // second case the audio request has also already been queued.
                        if (!render) {
                            loadHotCache();
                        }
                    }
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Touches the list only while attached. The cache task checks attachment again
                // before doing anything.
                if (isActivityAttached()) {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }
                loadHotCache();
            }
        });
        request.setTag(requestTag);
        request.addToQueue();
    }

    /**
     * Requests the first page of five audio articles and appends up to MAX_SECTION_ITEMS article
     * rows after the current rows. It never clears listItems, so it depends on loadRecommendList
     * having rebuilt the list first.
     */
    private void loadAudioList() {
        String path = "http://bbs.example/" + ALL_AUDIO_PATH;
        // Adds the push token as the uuid parameter only when a context is available and a token
        // exists; otherwise the request goes without it.
        if (getActivity() != null) {
            String token = PushTokenHolder.getPushToken(getActivity().getApplicationContext());
            if (!TextUtils.isEmpty(token)) {
                path = UrlBuilder.appendParam(path, "uuid", token);
            }
        }
        String url = UrlBuilder.appendParam(path, "pageNo", "1");
        url = UrlBuilder.appendParam(url, "pageSize", 5 + "");
        // Signs the URL only after all parameters are appended, so the signature covers pageNo and
        // pageSize too.
        url = UrlBuilder.signUrl(url);
        PoemArticleListRequest request = new PoemArticleListRequest(url,
                new Listener<PoemArticleRet>() {
                    @Override
                    public void onResponse(PoemArticleRet ret) {
                        if (ret.getStatus() == 200) {
                            if (ret.getData() != null && !ret.getData().isEmpty()) {
                                // Same capping and first/last marking as the hot section, but with
                                // the article group markers, so this section gets its own header
                                // line and "more" row.
                                int cnt = Math.min(ret.getData().size(), MAX_SECTION_ITEMS);
                                for (int i = 0; i < cnt; i++) {
                                    ListItem item = new ListItem();
                                    PoemArticle article = ret.getData().get(i);
                                    if (i == 0) {
                                        article.setGroupType(articleFirstGroup);
                                    } else if (i == cnt - 1) {
                                        article.setGroupType(articleLastGroup);
                                    }
                                    item.type = articleItemType;
                                    item.article = article;
                                    listItems.add(item);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }, new ErrorListener() {
            // Errors are ignored here: the list just shows no article rows, and no cache fallback
            // exists for this section.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        request.setTag(requestTag);
        request.addToQueue();
    }

    /**
     * Static nested class so it holds no hidden reference to the fragment. It reaches the fragment
     * only through the WeakReference.
     */
    private static class HotHandler extends Handler {
        private WeakReference<PoemHotFragment> fragmentRef;

        public HotHandler(PoemHotFragment fragment) {
            fragmentRef = new WeakReference<PoemHotFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops the message if the fragment has already been garbage-collected.
            PoemHotFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case PoemHotFragment.MSG_LOAD_AUDIO_LIST:
                    fragment.loadAudioList();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stops current playback first, so row indexes in playState do not outlive the rows they point
     * to. It then loads from the network when one is available, or from the two cache files
     * otherwise.
     */
    private void refreshData() {
        if (mediaManager != null) {
            stopPlayback();
        }
        Context context = getActivity();
        if (NetworkUtils.isNetworkAvailable(context)) {
            loadTopBanner();
            loadRecommendList();
        }
        else {
            loadBannerCache();
            loadHotCache();
        }
    }

    /**
     * Writes the banner JSON to its cache file on a background thread.
     */
    private void saveBannerCache(String content) {
        new CacheWriteTask(bannerCacheFile).execute(new String[]{content});
    }

    /**
     * Reads the banner cache on a background thread. BannerLoadTask applies the result on the main
     * thread.
     */
    private void loadBannerCache() {
        new BannerLoadTask(SOURCE_BANNER).execute(bannerCacheFile);
    }

    private void saveHotCache(String content) {
        new CacheWriteTask(hotCacheFile).execute(new String[]{content});
    }

    /**
     * Reads the hot-list cache. If the file is missing or empty, the task shows flipper child 2.
     */
    private void loadHotCache() {
        new BannerLoadTask(SOURCE_HOT).execute(hotCacheFile);
    }

    /**
     * Maps a state to a viewFlipper child: STATE_CONTENT to 0, STATE_EMPTY to 1, and the literal 3
     * to 2. Other values do nothing.
     */
    private void showStateView(int stateView) {
        switch (stateView) {
            case STATE_CONTENT:
                viewFlipper.setDisplayedChild(0);
                break;
            case STATE_EMPTY:
                viewFlipper.setDisplayedChild(1);
                break;
            case 3:
                viewFlipper.setDisplayedChild(2);
                break;
            default:
                break;
        }
    }

    /**
     * Reacts to SettingsNotifier: it reapplies fonts and, when a ThemeState is given, switches
     * Traditional text on for mode 1 and off for any other mode.
     */
    @Override
    public void update(Observable observable, Object data) {
        FontUtils.applyFont(getActivity(), loadingText, refreshButton, netRefreshText, todayText, chineseDayText);
        SettingsNotifier.ThemeState ts = (SettingsNotifier.ThemeState) data;
        if (ts != null) {
            if (ts.getMode() == 1) {
                useTraditional = true;
                updateNetworkTexts(true);
            } else {
                useTraditional = false;
                updateNetworkTexts(false);
            }
        }
        // Resetting the adapter discards recycled row views, so every row is inflated again with
        // the new font and script. The first visible position is then restored, but only if the
        // list was scrolled.
        int lastItem = listView.getFirstVisiblePosition();
        listView.setAdapter(null);
        listView.setAdapter(adapter);
        if (lastItem > 0) {
            listView.setSelection(lastItem);
        }
    }

    /**
     * Sets the loading, network-disabled and refresh labels from string resources, converting them
     * to Traditional when asked. It needs chineseConverter and the three views to already exist.
     */
    private void updateNetworkTexts(boolean traditional) {
        String loadingLabel = getString(R.string.info_querying);
        String networkDisabledLabel = getString(R.string.network_disable_text);
        String refreshLabel = getString(R.string.network_refresh);
        if (traditional) {
            loadingLabel = chineseConverter.toTraditional(loadingLabel);
            networkDisabledLabel = chineseConverter.toTraditional(networkDisabledLabel);
            refreshLabel = chineseConverter.toTraditional(refreshLabel);
        }
        loadingText.setText(loadingLabel);
        netRefreshText.setText(networkDisabledLabel);
        refreshButton.setText(refreshLabel);
    }

    /**
     * Applies the praise change to the row at the position that was sent with the request.
     */
    @Override
    public void onSuccess(int action, int position) {
        applyPraiseChange(action, position);
    }

    /**
     * Shows a toast only when a praise attempt fails. A failed unpraise is silent.
     */
    @Override
    public void onFailure(int action) {
        if (action == Praisable.ACTION_PRAISE) {
            Toast.makeText(getActivity(), R.string.bbs_praise_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Updates the row's praise status and count in memory, then redraws. Positions outside
     * listItems or rows that are not articles are ignored, which covers a list rebuilt while the
     * request was pending.
     */
    private void applyPraiseChange(int praiseAction, int position) {
        if (position < 0 || position >= listItems.size()) {
            return;
        }
        ListItem item = listItems.get(position);
        if (item.type != articleItemType) {
            return;
        }
        PoemArticle article = item.article;
        if (praiseAction == Praisable.ACTION_PRAISE) {
            // update current item praise count
            article.setPraiseStatus(1);
            int praiseCount = article.getPraise();
            // A negative stored count is treated as 0 before adding, so -1 becomes 1 and 4 becomes
            // 5.
            praiseCount = praiseCount < 0 ? 0 : praiseCount;
            praiseCount += 1;
            article.setPraise(praiseCount);
        } else if (praiseAction == Praisable.ACTION_UNPRAISE) {
            article.setPraiseStatus(0);
            // Decrements and clamps at zero, so a count of 0 stays 0 instead of becoming -1.
            int praiseCount = article.getPraise() - 1;
            praiseCount = praiseCount < 0 ? 0 : praiseCount;
            article.setPraise(praiseCount);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapter over listItems with two layouts: a poem row and an audio article row. Clickable
     * views in article rows carry ItemTag objects that itemClickListener reads.
     */
    private class HotAdapter extends BaseAdapter {

        private static final int viewTypeHot = 0;

        private static final int viewTypeArticle = 1;

        /**
         * Backgrounds cycled by list position behind the play button of article rows.
         */
        private int[] playBackgrounds = {R.drawable.item_play_bg_0,
                R.drawable.item_play_bg_1, R.drawable.item_play_bg_2,
                R.drawable.item_play_bg_3, R.drawable.item_play_bg_4};

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public int getCount() {
            return listItems.size();
        }

        public ListItem getItemAt(int pos) {
            return listItems.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Any type other than hotItemType uses the article layout, so getView's two-way switch
         * covers every row.
         */
        @Override
        public int getItemViewType(int position) {
            ListItem item = listItems.get(position);
            return item.type == hotItemType ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        private ItemTag createTag(int action, int position) {
            return new ItemTag(action, position);
        }

        /**
         * Inflates a layout and its holder when there is no recycled view, then binds the row.
         * Article rows also have their reused ItemTag objects updated with the current position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            int type = getItemViewType(position);
            RecordViewHolder rvh = null;
            PoemItemViewHolder piH = null;
            // On inflation, the article layout's tags and listeners are attached once. Later binds
            // only rewrite the tag fields.
            if (v == null) {
                switch (type) {
                    case viewTypeHot:
                        piH = new PoemItemViewHolder();
                        v = LayoutInflater.from(getActivity()).inflate(
                                R.layout.poem_hot_item, parent, false);
                        piH.line1 = v.findViewById(R.id.line_1);
                        piH.lineGroup = v.findViewById(R.id.line_group);
                        piH.lineGroupText = (TextView) v.findViewById(R.id.line_group_text);
                        piH.moreLayout = v.findViewById(R.id.item_more_layout);
                        piH.moreButton = (TextView) v.findViewById(R.id.item_more_btn);
                        piH.nameText = (TextView) v.findViewById(R.id.item_mingcheng);
                        piH.authorText = (TextView) v.findViewById(R.id.item_zuozhe);
                        piH.summaryText = (TextView) v.findViewById(R.id.item_zhaiyao);
                        v.setTag(piH);
                        FontUtils.applyFont(getActivity(), piH.lineGroupText, piH.nameText, piH.authorText, piH.summaryText, piH.moreButton);
                        break;
                    case viewTypeArticle:
                        rvh = new RecordViewHolder();
                        v = LayoutInflater.from(getActivity()).inflate(
                                R.layout.item_poem_recm_record, parent, false);
                        rvh.line1 = v.findViewById(R.id.line_1);
                        rvh.lineGroup = v.findViewById(R.id.line_group);
                        rvh.lineGroupText = (TextView) v.findViewById(R.id.line_group_text);
                        rvh.playLayout = v.findViewById(R.id.play_layout);
                        rvh.playButton = (ImageView) v
                                .findViewById(R.id.record_play_btn);
                        rvh.loadingBar = (ProgressBar) v
                                .findViewById(R.id.record_play_loading_progressbar);
                        rvh.contentText = (TextView) v
                                .findViewById(R.id.record_article_content_text);
                        rvh.playCountText = (TextView) v
                                .findViewById(R.id.record_article_play_count_text);
                        rvh.poemNameText = (TextView) v
                                .findViewById(R.id.record_article_poem_name_text);
                        rvh.portraitView = (CircleImageView) v
                                .findViewById(R.id.record_article_portrait);
                        rvh.nicknameText = (TextView) v
                                .findViewById(R.id.record_article_nickname_text);
                        rvh.praiseCountText = (TextView) v
                                .findViewById(R.id.record_article_praisecount_text);
                        rvh.replyCountText = (TextView) v
                                .findViewById(R.id.record_article_replycount_text);
                        rvh.moreLayout = v.findViewById(R.id.item_more_layout);
                        rvh.moreButton = (TextView) v.findViewById(R.id.item_more_btn);
                        // The tags created here record the position at inflation time. The bind
                        // step below overwrites position on every call, because a recycled view
                        // may now show another row.
                        ItemTag tag = createTag(ItemTag.ACTION_PLAY, position);
                        rvh.playButton.setTag(tag);
                        tag = createTag(ItemTag.ACTION_OPEN_POEM, position);
                        rvh.poemNameText.setTag(tag);
                        tag = createTag(ItemTag.ACTION_OPEN_PORTRAIT, position);
                        rvh.portraitView.setTag(tag);
                        tag = createTag(ItemTag.ACTION_OPEN_NICKNAME, position);
                        rvh.nicknameText.setTag(tag);
                        tag = createTag(ItemTag.ACTION_REPLY, position);
                        rvh.replyCountText.setTag(tag);
                        tag = createTag(ItemTag.ACTION_PRAISE, position);
                        rvh.praiseCountText.setTag(tag);
                        tag = createTag(ItemTag.ACTION_MORE, position);
                        rvh.moreButton.setTag(tag);
                        rvh.playButton.setOnClickListener(itemClickListener);
                        rvh.portraitView.setOnClickListener(itemClickListener);
                        rvh.nicknameText.setOnClickListener(itemClickListener);
                        rvh.replyCountText.setOnClickListener(itemClickListener);
                        rvh.praiseCountText.setOnClickListener(itemClickListener);
                        rvh.moreButton.setOnClickListener(itemClickListener);
                        v.setTag(rvh);
                        FontUtils.applyFont(getActivity(), rvh.lineGroupText, rvh.contentText, rvh.playCountText, rvh.poemNameText,
                                rvh.nicknameText, rvh.praiseCountText, rvh.replyCountText, rvh.moreButton);
                        break;
                    default:
                        DebugCheck.assertNotReached();
                        break;
                }
            } else {
                // A recycled view is reused only for the same view type, so its tag holds the
                // matching holder class.
                switch (type) {
                    case viewTypeHot:
                        piH = (PoemItemViewHolder) v.getTag();
                        break;
                    case viewTypeArticle:
                        rvh = (RecordViewHolder) v.getTag();
                        break;
                    default:
                        DebugCheck.assertNotReached();
                        break;
                }
            }
            ListItem item = getItemAt(position);
            switch (type) {
                case viewTypeHot:
                    PoemHot hot = item.hot;
                    // The first row of the section shows the group header instead of the plain
                    // divider line.
                    if (hot.getGroupType() == hotFirstGroup) {
                        piH.line1.setVisibility(View.GONE);
                        piH.lineGroup.setVisibility(View.VISIBLE);
                    } else {
                        piH.line1.setVisibility(View.VISIBLE);
                        piH.lineGroup.setVisibility(View.GONE);
                    }
                    if (hot.getGroupType() == hotLastGroup) {
                        piH.moreLayout.setVisibility(View.VISIBLE);
                    } else {
                        piH.moreLayout.setVisibility(View.GONE);
                    }
                    String group = getString(R.string.new_rec_poem);
                    if (useTraditional) {
                        group = chineseConverter.toTraditional(group);
                    }
                    piH.lineGroupText.setText(group);
                    // A row without a title is filled from poemStore when the poem is already
                    // loaded. Otherwise it stays blank until the store's listener refreshes the
                    // adapter.
                    if (TextUtils.isEmpty(hot.getMingcheng())) {
                        PoemItem poem = poemStore.getPoem(hot.getPoemId());
                        if (poem != null) {
                            hot.setMingcheng(poem.title);
                            hot.setChaodai(poem.dynasty);
                            hot.setZuozhe(poem.author);
                            hot.setZhaiyao(poem.summary);
                        }
                    }
                    String poemName = hot.getMingcheng();
                    if (useTraditional) {
                        poemName = chineseConverter.toTraditional(poemName);
                    }
                    piH.nameText.setText(poemName);
                    String chaodai = hot.getChaodai();
                    String zuozhe = hot.getZuozhe();
                    if (useTraditional) {
                        chaodai = chineseConverter.toTraditional(chaodai);
                        zuozhe = chineseConverter.toTraditional(zuozhe);
                    }
                    // The dynasty and author are shown through the chaodaizuozhe format only when
                    // both are non-empty; otherwise the author line is cleared.
                    if (!TextUtils.isEmpty(chaodai) && !TextUtils.isEmpty(zuozhe)) {
                        zuozhe = String.format(getString(R.string.chaodaizuozhe), chaodai, zuozhe);
                        piH.authorText.setText(zuozhe);
                    } else {
                        piH.authorText.setText("");
                    }
                    String zhaiyao = hot.getZhaiyao();
                    if (useTraditional) {
                        zhaiyao = chineseConverter.toTraditional(zhaiyao);
                    }
                    piH.summaryText.setText(zhaiyao);
                    // A new listener is set on every bind. Its action does not depend on the row:
                    // it stops playback and opens the full hot list.
                    piH.moreButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            stopPlayback();
                            openHotList();
                        }
                    });
                    break;
                case viewTypeArticle:
                    PoemArticle article = item.article;
                    if (article.getGroupType() == articleFirstGroup) {
                        rvh.line1.setVisibility(View.GONE);
                        rvh.lineGroup.setVisibility(View.VISIBLE);
                    } else {
                        rvh.line1.setVisibility(View.VISIBLE);
                        rvh.lineGroup.setVisibility(View.GONE);
                    }
                    if (article.getGroupType() == articleLastGroup) {
                        rvh.moreLayout.setVisibility(View.VISIBLE);
                    } else {
                        rvh.moreLayout.setVisibility(View.GONE);
                    }
                    /* play background */
                    int bgIndex = position % playBackgrounds.length;
                    // position is never negative here, so the modulo always lands in 0 to 4
                    // (position 7 gives background 2). The check is a guard.
                    if (bgIndex < 0 || bgIndex > playBackgrounds.length - 1) {
                        bgIndex = 0;
                    }
                    rvh.playLayout.setBackgroundResource(playBackgrounds[bgIndex]);
                    String linegroupName = getString(R.string.new_audio_poem);
                    if (useTraditional) {
                        linegroupName = chineseConverter.toTraditional(linegroupName);
                    }
                    rvh.lineGroupText.setText(linegroupName);
                    String content = article.getContent();
                    if (useTraditional) {
                        content = chineseConverter.toTraditional(content);
                    }
                    rvh.contentText.setText(content);
                    String playCount = String.format(getString(R.string.record_play_count),
                            article.getView() + "");
                    rvh.playCountText.setText(playCount);
                    // The poem title is looked up by the article's poem id and cleared when it is
                    // not found, so a recycled row never shows the previous row's name.
                    PoemItem pi = poemStore.getPoem(article.getPoemId());
                    if (pi != null) {
                        if (!TextUtils.isEmpty(pi.title)) {
                            String name = pi.title;
                            if (useTraditional) {
                                name = chineseConverter.toTraditional(name);
                            }
                            rvh.poemNameText.setText(name);
                        } else {
                            rvh.poemNameText.setText("");
                        }
                    } else {
                        rvh.poemNameText.setText("");
                    }
                    // Uses the small portrait when the article has one; otherwise it uses the full
                    // portrait URL with the loader's thumbnail suffix. The launcher icon is the
                    // placeholder.
                    String portrait = !TextUtils.isEmpty(article.getCreatedSportrait()) ? article
                            .getCreatedSportrait() : ImageLoader
                            .addThumbnailSuffix(article.getCreatedPortrait());
                    ImageLoader.getInstance(getActivity().getApplicationContext()).loadCircleImage(
                            portrait, rvh.portraitView, R.drawable.ic_launcher);
                    rvh.nicknameText.setText(article.getCreatedNickname());
                    rvh.praiseCountText.setText(article.getPraise() + "");
                    Drawable drawPraise;
                    // A praise status of 1 selects the pressed heart, and any other value selects
                    // the normal one, matching the toggle in itemClickListener.
                    if (article.getPraiseStatus() == 1) {
                        drawPraise = getResources().getDrawable(R.drawable.poem_like_pressed);
                    } else {
                        drawPraise = getResources().getDrawable(R.drawable.poem_like_normal);
                    }

                    // 这一步必须要做,否则不会显示.
                    drawPraise.setBounds(0, 0, drawPraise.getMinimumWidth(),
                            drawPraise.getMinimumHeight());
                    rvh.praiseCountText.setCompoundDrawables(drawPraise, null, null, null);
                    rvh.replyCountText.setText(article.getComment() + "");
                    // Rewrites the reused tag so the next tap reports this row's position.
                    ItemTag tag = (ItemTag) rvh.playButton.getTag();
                    tag.action = ItemTag.ACTION_PLAY;
                    tag.position = position;

                    // Only the row stored in playState reflects the playback state, using the same
                    // mapping as updateItemPlayButtons. Every other row gets the idle play icon,
                    // which clears leftovers from recycled views.
                    if (position == playState.position) {
                        if (playState.state == 101) {
                            rvh.playButton.setVisibility(View.VISIBLE);
                            rvh.playButton
                                    .setImageResource(R.drawable.recommend_article_list_pause_slt);
                            rvh.loadingBar.setVisibility(View.GONE);
                        } else if (playState.state == 100) {
                            rvh.playButton.setVisibility(View.GONE);
                            rvh.loadingBar.setVisibility(View.VISIBLE);
                        } else {
                            rvh.playButton.setVisibility(View.VISIBLE);
                            rvh.playButton
                                    .setImageResource(R.drawable.recommend_article_list_play_slt);
                            rvh.loadingBar.setVisibility(View.GONE);
                        }
                    } else {
                        rvh.playButton.setVisibility(View.VISIBLE);
                        rvh.playButton.setImageResource(R.drawable.recommend_article_list_play_slt);
                        rvh.loadingBar.setVisibility(View.GONE);
                    }

                    // The portrait, nickname, praise, reply and more tags are rewritten the same
                    // way as the play tag, for the same reason.
                    tag = (ItemTag) rvh.portraitView.getTag();
                    tag.action = ItemTag.ACTION_OPEN_PORTRAIT;
                    tag.position = position;

                    tag = (ItemTag) rvh.nicknameText.getTag();
                    tag.action = ItemTag.ACTION_OPEN_NICKNAME;
                    tag.position = position;

                    tag = (ItemTag) rvh.praiseCountText.getTag();
                    tag.action = ItemTag.ACTION_PRAISE;
                    tag.position = position;

                    tag = (ItemTag) rvh.replyCountText.getTag();
                    tag.action = ItemTag.ACTION_REPLY;
                    tag.position = position;

                    tag = (ItemTag) rvh.moreButton.getTag();
                    tag.action = ItemTag.ACTION_MORE;
                    tag.position = position;
                    break;
                default:
                    DebugCheck.assertNotReached();
                    break;
            }
            return v;
        }

    }

    /**
     * Static so other screens can reuse it. It fills the two texts from the static caches, and
     * only on the first call in the process builds the strings from the calendar and
     * LunarCalendar. Either text view may be null.
     */
    public static void updateDateText(Context context, TextView todayText, TextView dateDayText) {
        int year = Calendar.getInstance()
                .get(Calendar.YEAR);
        int month = Calendar.getInstance()
                .get(Calendar.MONTH) + 1;
        int day = Calendar.getInstance()
                .get(Calendar.DAY_OF_MONTH);

        if (!TextUtils.isEmpty(cachedDate)) {
            if (todayText != null) {
                todayText.setText(cachedDate);
            }
        } else {
            // Builds year-month-day with a zero-padded month and day, so month 3 and day 7 become
            // "-03-07".
            StringBuilder sb = new StringBuilder();
            sb.append(year);
            sb.append("-");
            sb.append(month < 10 ? "0" + month : month + "");
            sb.append("-");
            sb.append(day < 10 ? "0" + day : day + "");
            cachedDate = sb.toString();
            if (todayText != null) {
                todayText.setText(sb);
            }
        }

        if (!TextUtils.isEmpty(cachedLunarDate)) {
            if (dateDayText != null) {
                dateDayText.setText(cachedLunarDate);
            }
        } else {
            StringBuilder sbLunar = new StringBuilder();
            // The lunar text is the chinese_calendar label followed by LunarCalendar's date text.
            LunarCalendar lunarCalendar = new LunarCalendar();
            String lunarDate = lunarCalendar.getText(LunarCalendar.LUNAR_DATE);
            sbLunar.append(context.getString(R.string.chinese_calendar));
            sbLunar.append(lunarDate);
            int sectionalTermDay = lunarCalendar.get(LunarCalendar.SECTIONAL_TERM);
            int principalTermDay = lunarCalendar.get(LunarCalendar.PRINCIPLE_TERM);
            // When today is the month's sectional or principal term day, " · " and that term's
            // name are appended. The sectional term is checked first.
            if (day == sectionalTermDay) {
                String termName = lunarCalendar.getText(LunarCalendar.SECTIONAL_TERM);
                sbLunar.append(" · ");
                sbLunar.append(termName);
            } else if (day == principalTermDay) {
                String termName = lunarCalendar.getText(LunarCalendar.PRINCIPLE_TERM);
                sbLunar.append(" · ");
                sbLunar.append(termName);
            }
            cachedLunarDate = sbLunar.toString();
            if (dateDayText != null) {
                dateDayText.setText(cachedLunarDate);
            }
        }
    }

    /**
     * Plays the audio of an article row, or toggles it if that audio is already current. It
     * returns early for a missing audio URL, while state 100 is reported and nothing is playing,
     * and after a pause or resume.
     */
    private void playArticle(PoemArticle article, int position) {
        if (article == null || TextUtils.isEmpty(article.getAudio())) {
            return;
        }
        // Puts the shared controller into recording mode. If it is playing in the other mode, that
        // playback is stopped first.
        if (!mediaManager.isRecording()) {
            if (mediaManager.isPlaying()) {
                mediaManager.stop();
            }
            mediaManager.setRecording(true);
        }
        // Registers this fragment's listener, which replaces any listener another screen set on
        // the singleton.
        mediaManager.setListener(mediaListener);
        if (mediaManager.isPlaying()) {
            PoemPlayItem pi = mediaManager.getCurrentPoem();
            if (pi != null) {
                // The same audio is current, so the tap pauses on 101 or 102 and resumes on 103.
                // Any other state falls through and restarts playback below.
                if (pi.getSourcePath().equals(article.getAudio())) {
                    if (mediaManager.getState() == 101
                            || mediaManager.getState() == 102) {
                        pausePlayback();
                        return;
                    } else if (mediaManager.getState() == 103) {
                        resumePlayback();
                        return;
                    }
                } else {
                    // Different audio: the old row's state is cleared before stopping, so
                    // callbacks from the stop do not redraw this row as active.
                    resetPlayState();
                    stopPlayback();
                }
            }
        } else {
            // While the controller reports 100 and nothing is playing, a new request is ignored.
            if (mediaManager.getState() == 100) {
                return;
            }
        }
        // Hides the floating bar before starting. The scroll listener shows it again once the
        // controller reports a state that qualifies.
        stopFloatAnimation();
        floatViews.layout.setVisibility(View.GONE);
        // Starts playback only with a network connection; otherwise it shows a toast and leaves
        // the state untouched.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            startArticlePlayback(article, position);
        } else {
            showToast(R.string.network_disabled);
        }
    }

    /**
     * Replaces the controller's playlist with an empty one and queues a single item for the
     * article. It records the article, state 99 and the row position in playState, so later
     * callbacks can find the row.
     */
    private void startArticlePlayback(PoemArticle article, final int pos) {
        if (article == null || TextUtils.isEmpty(article.getAudio())) {
            return;
        }
        mediaManager.setPlayList(new ArrayList<PoemPlayItem>(0));
        PoemItem poem = poemStore.getPoem(article.getPoemId());
        String poemName = "";
        if (poem != null && !TextUtils.isEmpty(poem.title)) {
            poemName = poem.title;
        }
        // The title falls back to an empty string when the poem is not in poemStore.
        PoemPlayItem playItem = new PoemPlayItem(article.getPoemId(), poemName, article.getAudio(),
                false);
        // Stores the row index in the item so callbacks can map it back directly, without
        // searching by audio URL.
        playItem.setPosition(pos);
        playState.article = article;
        playState.state = 99;
        playState.position = pos;
        mediaManager.queuePoem(playItem);
    }

    /**
     * Acts only while the controller reports isRecording(), the mode that playArticle switches it
     * into.
     */
    private void pausePlayback() {
        if (mediaManager != null && mediaManager.isRecording()) {
            mediaManager.pause();
        }
    }

    private void resumePlayback() {
        if (mediaManager != null && mediaManager.isRecording()) {
            mediaManager.resume();
        }
    }

    /**
     * Guarded like pause and resume. It is also called from navigation and refresh paths where the
     * controller may be in either mode.
     */
    private void stopPlayback() {
        if (mediaManager != null && mediaManager.isRecording()) {
            mediaManager.stop();
        }
    }

    /**
     * Starts the playing indicator and shows it, but only when it is currently GONE, so repeated
     * scroll callbacks do not restart the animation.
     */
    private void showFloatAnimation() {
        if (floatViews.playingImage != null) {
            if (floatViews.playingImage.getVisibility() == View.GONE) {
                AnimationDrawable anim = (AnimationDrawable) floatViews.playingImage
                        .getDrawable();
                anim.start();
                floatViews.playingImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stops and hides the indicator only when it is visible, so the scroll listener can call it on
     * every scroll event.
     */
    private void stopFloatAnimation() {
        if (floatViews.playingImage != null) {
            if (floatViews.playingImage.getVisibility() == View.VISIBLE) {
                AnimationDrawable anim = (AnimationDrawable) floatViews.playingImage
                        .getDrawable();
                anim.stop();
                floatViews.playingImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the new state and, if the matching row is on screen, updates its buttons directly
     * instead of rebuilding the whole list.
     */
    private void updatePlayingItem(PoemPlayItem pi, int state) {
        if (pi == null || TextUtils.isEmpty(pi.getSourcePath())) {
            return;
        }
        int position = -1;
        // A position of -1 in the item means it was queued without one, so the article row is
        // searched for by its audio URL.
        if (pi.getPosition() != -1) {
            position = pi.getPosition();
        } else {
            // find the article item by its audio address
            int size = listItems.size();
            for (int i = 0; i < size; i++) {
                ListItem item = listItems.get(i);
                if (item.type == articleItemType && pi.getSourcePath().equals(item.article.getAudio())) {
                    position = i;
                    break;
                }
            }
        }
        // Skips the update when no row matches or the index is outside the current list; in that
        // case playState.state is also left unchanged.
        if (position < 0 || position >= listItems.size()) {
            return;
        }
        playState.state = state;
        // Converts visible adapter positions to listItems indexes by removing the header count.
        final int firstIndex = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
        final int lastIndex = listView.getLastVisiblePosition() - listView.getHeaderViewsCount();
        if (position >= firstIndex && position <= lastIndex) {
            // getChildAt counts from the first visible child, header included. With one header and
            // first visible position 2, firstIndex is 1, so row 3 is child 2.
            View convertView = listView.getChildAt(position - firstIndex);
            // The visible child at an article index is expected to hold a RecordViewHolder;
            // anything else hits the debug assertion.
            if (convertView.getTag() instanceof RecordViewHolder) {
                final RecordViewHolder holder = (RecordViewHolder) convertView.getTag();
                if (holder != null) {
                    updateItemPlayButtons(state, holder);
                }
            } else {
                DebugCheck.assertNotReached();
            }
        }
    }

    /**
     * Same mapping getView uses: 101 shows the pause icon, 100 replaces the button with the
     * progress bar, and any other state shows the play icon.
     */
    private void updateItemPlayButtons(int state, RecordViewHolder holder) {
        if (state == 101) {
            holder.playButton.setVisibility(View.VISIBLE);
            holder.playButton
                    .setImageResource(R.drawable.recommend_article_list_pause_slt);
            holder.loadingBar.setVisibility(View.GONE);
        } else if (state == 100) {
            holder.playButton.setVisibility(View.GONE);
            holder.loadingBar.setVisibility(View.VISIBLE);
        } else {
            holder.playButton.setVisibility(View.VISIBLE);
            holder.playButton
                    .setImageResource(R.drawable.recommend_article_list_play_slt);
            holder.loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * State 101 shows the pause icon on the floating bar. States 104 and 99 also hide a visible
     * bar with the scale-out animation and restore the normal padding.
     */
    private void updateFloatPlayButton(int state) {
        if (state == 101) {
            floatViews.playButton
                    .setImageResource(R.drawable.record_article_list_float_pause_slt);
        } else {
            floatViews.playButton
                    .setImageResource(R.drawable.record_article_list_float_play_slt);
            if (state == 104 || state == 99) {
                if (floatViews.layout.getVisibility() == View.VISIBLE && isActivityAttached()) {
                    Animation anim = AnimationUtils.loadAnimation(
                            getActivity(), R.anim.scaleimage_out);
                    floatViews.layout.setAnimation(anim);
                    floatViews.layout.setVisibility(View.GONE);
                    anim.startNow();
                    listView.setPadding(0, contentPaddingTop, 0, 0);
                }
            }
        }
    }

    /**
     * Clears the fragment's playback record. With position -1, the scroll listener returns early
     * and getView draws every row as idle.
     */
    private void resetPlayState() {
        playState.position = -1;
        playState.state = 99;
        playState.article = null;
    }

    /**
     * Opens the full hot list with the uncapped hotPoems list as a parcelable extra.
     */
    private void openHotList() {
        Intent intent = new Intent(getActivity(), PoemHotListActivity.class);
        intent.putParcelableArrayListExtra("param_poem_list_serial", hotPoems);
        startActivity(intent);
    }

    /**
     * Opens the user's profile page. Does nothing for an empty user id. Opens the own-profile
     * screen when the id matches the signed-in user, otherwise the other-user screen with the
     * nickname and portrait when they are non-empty.
     */
    private void openUserInfo(String userId, String nickname, String portrait) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        UserInfo user = UserManager.getInstance(getActivity().getApplicationContext())
                .getUserInfo();
        if (user != null && userId.equals(user.getUserId())) {
            startActivity(new Intent(getActivity(),
                    MineInfoActivity.class));
        } else {
            Intent intent = new Intent(getActivity(),
                    NetUserInfoActivity.class);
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

    /**
     * Opens the article detail with the article as a parcelable and adds the poem title only when
     * poemStore has it.
     */
    private void openArticleDetail(PoemArticle article) {
        Intent intent = new Intent(getActivity(), PoemArticleDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("param_poem_article", article);
        PoemItem poem = poemStore.getPoem(article.getPoemId());
        if (poem != null && !TextUtils.isEmpty(poem.title)) {
            bundle.putString("param_poem_name", poem.title);
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void openRecordList() {
        Intent intent = new Intent(getActivity(), PoemHotRecordListActivity.class);
        startActivity(intent);
    }

    /**
     * Stops playback, detaches this listener from the shared controller and unregisters the
     * settings observer, undoing what onCreateView and playArticle set up.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopPlayback();
        if (mediaManager != null) {
            mediaManager.setListener(null);
        }
        SettingsNotifier.getInstance().deleteObserver(this);
    }

    /**
     * Tag stored on clickable views in article rows. position indexes listItems and is rewritten
     * on every bind. action selects the branch in itemClickListener.
     */
    private class ItemTag {
        int action;

        int position;

        public static final int ACTION_PLAY = 11;

        public static final int ACTION_OPEN_POEM = 12;

        public static final int ACTION_OPEN_PORTRAIT = 13;

        public static final int ACTION_OPEN_NICKNAME = 14;

        public static final int ACTION_PRAISE = 15;

        public static final int ACTION_REPLY = 16;
        public static final int ACTION_MORE = 17;

        public ItemTag(int action, int position) {
            this.action = action;
            this.position = position;
        }

    }

    /**
     * One row of the list. type decides which field is set: hot for hotItemType rows, article for
     * articleItemType rows.
     */
    private class ListItem {
        int type;

        PoemHot hot;

        PoemArticle article;
    }

    /**
     * Holds the views of a poem row so recycled views skip findViewById.
     */
    private class PoemItemViewHolder {
        View line1;

        View lineGroup;

        TextView lineGroupText;

        View moreLayout;

        TextView moreButton;

        TextView nameText;

        TextView authorText;

        TextView summaryText;
    }

    /**
     * Holds the views of an audio article row, including the play button and progress bar that
     * updateItemPlayButtons switches.
     */
    private class RecordViewHolder {
        View line1;

        View lineGroup;

        TextView lineGroupText;

        View playLayout;

        ImageView playButton;

        ProgressBar loadingBar;

        TextView contentText;

        TextView playCountText;

        TextView poemNameText;

        CircleImageView portraitView;

        TextView nicknameText;

        TextView praiseCountText;

        TextView replyCountText;

        View moreLayout;

        TextView moreButton;
    }

    /**
     * Holds the floating mini-player views, which are found once in onCreateView.
     */
    private class FloatPlayerViews {
        View layout;

        TextView titleText;

        TextView authorText;

        ImageView playingImage;

        ImageButton stopButton;

        ImageButton playButton;
    }

    /**
     * Shared click handler for every tagged view in article rows. It reads the row from listItems
     * by the tag's position and branches on the tag's action.
     */
    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            ItemTag tag = (ItemTag) v.getTag();
            if (tag == null) {
                return;
            }
            // The tag's position indexes listItems directly, because it was recorded from the
            // adapter position, which does not count the header.
            ListItem item = listItems.get(tag.position);
            if (tag.action == ItemTag.ACTION_PLAY) {
                if (item.type == articleItemType) {
                    PoemArticle article = item.article;
                    if (article == null) {
                        return;
                    }
                    // The floating title is set only when the poem title is known, so an unknown
                    // poem leaves the previous title in place.
                    PoemItem pi = poemStore.getPoem(article.getPoemId());
                    if (pi != null && !TextUtils.isEmpty(pi.title)) {
                        if (useTraditional)
                            floatViews.titleText.setText(chineseConverter.toTraditional(pi.title));
                        else
                            floatViews.titleText.setText(pi.title);
                    }
                    floatViews.authorText.setText(article.getCreatedNickname());
                    // Sets the floating texts before starting playback, so the bar already shows
                    // this article when it becomes visible.
                    playArticle(article, tag.position);
                    // Calls ArticleActionRequest.sendDot with the article id on every play tap,
                    // including taps that only pause or resume.
                    ArticleActionRequest.sendDot(article.getArticleId());
                }
            } else if (tag.action == ItemTag.ACTION_OPEN_POEM) {

            } else if (tag.action == ItemTag.ACTION_OPEN_PORTRAIT
                    || tag.action == ItemTag.ACTION_OPEN_NICKNAME) {
                if (item.type == articleItemType) {
                    PoemArticle article = item.article;
                    if (article != null) {
                        stopPlayback();
                        // Opens the author's profile for both portrait and nickname taps, after
                        // stopping playback.
                        openUserInfo(article.getCreatedUserId(),
                                article.getCreatedNickname(),
                                article.getCreatedPortrait());
                    }
                }
            } else if (tag.action == ItemTag.ACTION_PRAISE) {
                if (item.type == articleItemType) {
                    PoemArticle article = listItems.get(tag.position).article;
                    if (article != null) {
                        // The presenter is created once. Its callback is set before every request,
                        // so results always come back to this fragment.
                        if (praiseRequester == null) {
                            praiseRequester = new PraisePresenter(
                                    getActivity().getApplicationContext());
                        }
                        praiseRequester.setCallback(PoemHotFragment.this);
                        // Toggles praise: a status of 1 sends an unpraise and anything else sends
                        // a praise. The row position travels with the request so onSuccess can
                        // find the row.
                        if (article.getPraiseStatus() == 1) {
                            praiseRequester.praise(article.getArticleId(),
                                    Praisable.ACTION_UNPRAISE, tag.position);
                        } else {
                            praiseRequester.praise(article.getArticleId(),
                                    Praisable.ACTION_PRAISE, tag.position);
                        }
                    }
                }
            } else if (tag.action == ItemTag.ACTION_REPLY) {
                if (item.type == articleItemType) {
                    PoemArticle article = listItems.get(tag.position).article;
                    if (article != null) {
                        openArticleDetail(article);
                    }
                }
            } else if (tag.action == ItemTag.ACTION_MORE) {
                // Opens the full recording list after stopping playback.
                stopPlayback();
                openRecordList();
            }
        }
    };

    /**
     * Receives controller state changes. It updates the affected row, updates the floating button
     * when the callback's item is the one in playState, and clears playState on states 106, 104
     * and 99.
     */
    private DimensionListener mediaListener = new DimensionListener() {

        @Override
        public void onPlayStateChanged(int state, int currentTime, int duration, int buffer, PoemPlayItem pi) {
            switch (state) {
                // State 106 shows a failure toast and then falls through, so the row and floating
                // button are updated like the other listed states.
                case 106:
                    showToast(R.string.poem_play_fail);
                    // falls through to refresh the item state
                case 99:
                case 100:
                case 101:
                case 103:
                case 104:
                    updatePlayingItem(pi, state);
                    // Compares the item's position with playState before the reset below, so the
                    // final 104 or 99 callback still reaches the floating button and hides it.
                    if (pi.getPosition() == playState.position) {
                        updateFloatPlayButton(state);
                    }
                    break;
                default:
                    break;
            }
            // playState is cleared only after both updates above, so they still see the row that
            // was playing.
            if (state == 106
                    || state == 104
                    || state == 99) {
                resetPlayState();
            }
        }
    };

    /**
     * Reads one cache file in the background, parses it with Gson into the type chosen by
     * requestType, and applies it on the main thread. A missing, empty or unreadable file yields
     * null.
     */
    private class BannerLoadTask extends AsyncTask<String, Void, Object> {

        private int requestType;

        public BannerLoadTask(int requestType) {
            this.requestType = requestType;
        }

        @Override
        protected Object doInBackground(String... params) {
            return loadFromCache(params);
        }

        /**
         * Returns null when detached or on any IOException, including a cache file that does not
         * exist yet.
         */
        protected Object loadFromCache(String... params) {
            Object result = null;
            String fileName = params[0];
            if (!isActivityAttached()) {
                return result;
            }
            ByteArrayOutputStream bo = null;
            FileInputStream fi = null;
            BufferedInputStream bi = null;
            try {

                // Holds cacheLock for the whole read, so a write started by this fragment cannot
                // interleave with it.
                synchronized (cacheLock) {
                    fi = getActivity().openFileInput(fileName);
                    bi = new BufferedInputStream(fi);
                    byte[] buffer = new byte[1024];
                    bo = new ByteArrayOutputStream();
                    int ch = -1;
                    while ((ch = bi.read(buffer)) != -1) {
                        bo.write(buffer, 0, ch);
                    }
                    buffer = bo.toByteArray();
                    bo.close();
                    // An empty file yields null, as if the cache were missing.
                    if (buffer != null && buffer.length > 0) {

                        String content = "";
                        try {
                            // Decodes the bytes as UTF-8, falling back to the platform charset if
                            // UTF-8 is reported as unsupported.
                            content = new String(buffer, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            content = new String(buffer);
                        }
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        if (requestType == SOURCE_BANNER) {
                            result = gson.fromJson(content, PoemHotBannerRet.class);
                        } else if (requestType == SOURCE_HOT) {
                            result = gson.fromJson(content, PoemHotRet.class);
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bo != null) {
                    try {
                        bo.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bi != null) {
                    try {
                        bi.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fi != null) {
                    try {
                        fi.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Changes no views after the fragment has detached.
            if (!isActivityAttached()) {
                return;
            }
            // A null result shows flipper child 2 only for the hot list. A missing banner cache
            // changes nothing.
            if (result == null) {
                if (requestType == SOURCE_HOT) {
                    showStateView(3);
                }
                return;
            } else {
                showStateView(STATE_CONTENT);
            }
            // A banner result is shown as a single-entry list and also stored in topBanner for
            // clicks; a hot result rebuilds the hot section.
            if (requestType == SOURCE_BANNER) {
                if (result instanceof PoemHotBannerRet) {
                    PoemHotBanner posterData = ((PoemHotBannerRet) result).getData();
                    topBanner = posterData;
                    ArrayList<TextBannerInfo> list = new ArrayList<TextBannerInfo>();
                    TextBannerInfo info = new TextBannerInfo();
                    info.setTitle(posterData.getTp());
                    info.setImg(posterData.getUrl());
                    list.add(info);
                    topicBanner.setBannerData(list);
                }
            } else if (requestType == SOURCE_HOT) {
                // Rebuilds the hot rows with the same capping and first/last marking as
                // loadRecommendList. No audio request is chained here, so a cache load shows only
                // poems.
                if (!(result instanceof PoemHotRet))
                    return;
                PoemHotRet hotData = (PoemHotRet) result;
                listItems.clear();
                hotPoems.clear();
                hotPoems.addAll(hotData.getData());
                int cnt = Math.min(hotData.getData().size(), MAX_SECTION_ITEMS);
                for (int i = 0; i < cnt; i++) {
                    ListItem item = new ListItem();
                    PoemHot hot = hotData.getData().get(i);
                    if (i == 0) {
                        hot.setGroupType(hotFirstGroup);
                    } else if (i == cnt - 1) {
                        hot.setGroupType(hotLastGroup);
                    }
                    item.type = hotItemType;
                    item.hot = hot;
                    listItems.add(item);
                }
                // Ends the pull-to-refresh animation, since a refresh can fall back to this cache.
                listView.stopRefresh();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Writes a string to a private file on a background thread, replacing its previous contents,
     * under cacheLock.
     */
    private class CacheWriteTask extends AsyncTask {

        String fileName;

        public CacheWriteTask(String fileName) {
            this.fileName = fileName;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The raw AsyncTask passes Object[]. The cast works because both save methods execute
            // it with a String[].
            return writeCache((String[]) params);
        }

        protected Void writeCache(String... params) {
            String content = params[0];
            FileOutputStream fo = null;
            DataOutputStream si = null;
            try {
                // Checks attachment inside the lock, because getActivity() is needed to open the
                // file and may be null after detach.
                synchronized (cacheLock) {
                    if (!isActivityAttached()) {
                        return null;
                    }
                    // MODE_PRIVATE truncates an existing file, so each write leaves only the
                    // latest JSON.
                    fo = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
                    si = new DataOutputStream(fo);
                    si.write(content.getBytes());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (si != null) {
                    try {
                        si.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fo != null) {
                    try {
                        fo.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

    }

}
