/*
 * Shows a paged list of recitation articles and lets the user play each one's audio through a
 * shared PoemPlayController, praise, share, comment on, upload or delete it, with an optional
 * header grid of recommended users. In the mine mode the list is rebuilt from local recordings
 * first, delivered through onResult, and server pages are then appended after them; other modes
 * replace the list with page 1 on each refresh. The articles list is the only data source for
 * ArticleAdapter, and ViewTag objects carry row positions from the row buttons back to
 * tagClickListener. Player callbacks update PlayState, which the adapter, the scroll listener and
 * the floating control bar all read. The mode, list URL, extra parameters and recommendation flag
 * must be set before onCreateView, because initViews and the first refresh read them.
 */
package com.kk.poem.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.activity.MineInfoActivity;
import com.kk.poem.activity.NetUserInfoActivity;
import com.kk.poem.activity.PoemArticleDetailActivity;
import com.kk.poem.bean.LocalRecordInfo;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.cache.PoemCache;
import com.kk.poem.cache.PushTokenHolder;
import com.kk.poem.db.ActionRecorder;
import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.data.RequestCallbacks;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.media.DimensionListener;
import com.kk.poem.media.PoemPlayController;
import com.kk.poem.media.PoemPlayItem;
import com.kk.poem.net.RequestHolder;
import com.kk.poem.net.article.ArticleActionRequest;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.netbean.FocusUserListRet;
import com.kk.poem.net.netbean.PoemArticle;
import com.kk.poem.net.netbean.PoemArticleRet;
import com.kk.poem.net.netbean.RelatedUser;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.net.request.FocusUserListRequest;
import com.kk.poem.net.request.PoemArticleListRequest;
import com.kk.poem.praise.PraiseCallback;
import com.kk.poem.praise.PraisePresenter;
import com.kk.poem.provider.RecordStore;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.ShareHelper;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Besides being a fragment, it is the callback for ActionRecorder results (onResult),
 * PraisePresenter outcomes (onSuccess, onFailure) and RecordUploadDialog (onUploadFinished), and
 * an Observer of SettingsNotifier for the text-form setting.
 */
public class PoemRecordListFragment extends BaseFragment implements View.OnClickListener,
        RequestCallbacks.Callback, PraiseCallback, RecordUploadDialog.UploadCallback, Observer {
    private static final String TAG = "PoemRecordListFragment";
    /**
     * The mode decides the row layout and the empty-list text. MODE_MINE and MODE_NETUSER hide the
     * per-row author block. MODE_SAVED shows the author's nickname, portrait and time.
     */
    public static final int MODE_MINE = 1;
    public static final int MODE_NETUSER = 2;
    public static final int MODE_SAVED = 3;
    private TextView emptyView;
    private TextView recommendUserText;
    private TextView recommendHotText;
    private ScrollableGridView recommendGrid;
    private MultiListView recordList;
    private ArticleAdapter articleAdapter;
    private AuthorAdapter recommendAdapter;
    private boolean showRecommend;
    /**
     * These are relative paths. Each is joined to the bbs host when loadRecommend or
     * confirmDeleteRemote builds its request.
     */
    private final String deleteUrl = "api/article/delete.do";
    private final String recommendUrl = "api/reciterecom/list.do";
    /**
     * This is the base address for loadPage. The extraParams entries are appended to it in the
     * map's insertion order, because a LinkedHashMap iterates in that order.
     */
    public String listUrl;
    private LinkedHashMap<String, String> extraParams;
    private ArrayList<RelatedUser> recommendUsers = new ArrayList<RelatedUser>();
    private ArrayList<PoemArticle> articles = new ArrayList<PoemArticle>();
    /**
     * loadedPages records which page numbers have already loaded, so loadPage skips them. The
     * shared tag is set on every request here so onDestroyView can cancel them all together.
     */
    private RequestHolder netState = new RequestHolder();
    public int mode;
    private boolean isMine;
    /**
     * This is the next page to request. It is bumped only when a response has status 200. For
     * example, after pages 1 and 2 both succeed it is 3, and reloadList puts it back to 1.
     */
    private int pageNo = 1;
    private FloatHolder floatHolder;
    private DeleteReceiver deleteReceiver;
    private PoemPlayController player;
    /**
     * playIndex is an index into articles, not into the list view, and resetPlayState sets it to
     * -1. A fresh PlayState has index 0 and status 0, which every branch here draws the same as an
     * idle row.
     */
    private PlayState playState = new PlayState();
    private UserInfo userSession;
    private PoemCache poemCache;
    private ShareHelper shareHelper;
    private PraisePresenter praiseHelper;
    /**
     * When this is true, article text, poem titles and the praise-failure toast pass through
     * converter.toTraditional before display. It is set from the locale check and from settings
     * updates.
     */
    private boolean useTraditional;
    private ChineseConverter converter;

    /**
     * Poem titles come from PoemCache and can arrive after a row was first drawn. Redrawing the
     * whole list on each load lets the empty title fields fill in.
     */
    private PoemCache.PoemListener poemListener = new PoemCache.PoemListener() {
        @Override
        public void onPoemLoaded(int requestType, PoemItem item) {
            if (articleAdapter != null) {
                articleAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the dictionary fails to load, the error is only logged and the converter is still
        // used later.
        converter = ChineseConverter.getInstance(getActivity().getApplicationContext());
        try {
            converter.loadDictionary();
        } catch (IOException e) {
            // Element 0 of a fresh Throwable's stack is this method, so the log key is this file's
            // name and the line of the call.
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(stack.getFileName()+":"+stack.getLineNumber(), e.toString());
        }
        shareHelper = new ShareHelper(getActivity());
        boolean isTraditional = NetworkUtils2.isTraditionalChinese(getActivity());
        if (isTraditional) {
            useTraditional = true;
        }else {
            useTraditional = false;
        }
        // The player is shared, so it is claimed (recording flag set, this listener attached) only
        // when it is neither recording nor playing. A playback already running keeps its own
        // listener until playArticle takes over.
        player = PoemPlayController.getInstance(getActivity());
        if ((!player.isRecording()) && (!player.isPlaying())) {
            player.setRecording(true);
            player.setListener(mediaListener);
        }
        poemCache = new PoemCache(getActivity());
        poemCache.setListener(poemListener);
        // The session is read once here, and onResult copies its id, nickname and small portrait
        // into every local-record row.
        userSession = UserManager.getInstance(getActivity().getApplicationContext()).getUserInfo();
    }

    /**
     * Only MODE_MINE changes isMine, and nothing here sets it back to false. A later call with
     * another mode leaves isMine as it was.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == MODE_MINE) {
            isMine = true;
        }
    }

    public void setListUrl(String listUrl) {
        this.listUrl = listUrl;
    }

    public void setExtraParams(LinkedHashMap<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    public void setShowRecommend(boolean showRecommend) {
        this.showRecommend = showRecommend;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_poem_record_list, null);
        initViews(inflater, root);
        // This observer registration is paired with deleteObserver in onDestroyView. The locale
        // check below can only turn traditional text on, never off.
        SettingsNotifier.getInstance().addObserver(PoemRecordListFragment.this);
        boolean isTraditional = NetworkUtils2.isTraditionalChinese(getActivity().getApplicationContext());
        if (isTraditional) {
            useTraditional = true;
        }
        // A receiver is registered on each view creation and unregistered in onDestroyView, so the
        // two stay balanced across view recreation.
        registerDeleteReceiver();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load goes through the list's refresh, once the adapter, header and listeners
        // from initViews are in place.
        recordList.startRefresh();
    }

    private void initViews(LayoutInflater inflater, View root) {
        recordList = (MultiListView) root.findViewById(R.id.poem_record_list);
        // getItemAtPosition on the list accounts for header rows. Local recordings have no server
        // article, so tapping them does nothing.
        recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PoemArticle article = (PoemArticle) parent.getItemAtPosition(position);
                if (article == null) return;
                if (article.isLocalRecord()) return;
                openDetail(article, false);
            }
        });
        // Deleting is offered only in mine mode, and the event is always consumed. If the row's
        // audio is the one now playing, playback is stopped first. A local delete gets the
        // articles index (list position minus headers), while a remote delete later finds the row
        // by its id.
        recordList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                PoemArticle item = (PoemArticle) parent.getItemAtPosition(position);
                if ((!isMine) || (item == null)) {
                    return true;
                }
                if (player != null && player.isPlaying()) {
                    PoemPlayItem pItem = player.getCurrentPoem();
                    if (pItem != null && item.getAudio().equals(pItem.getSourcePath())) {
                        stopPlayer();
                    }
                }

                if (item.isLocalRecord()) {
                    confirmDeleteLocal(item, position - recordList.getHeaderViewsCount());
                }else {
                    confirmDeleteRemote(item.getArticleId());
                }
                return true;
            }
        });
        recordList.setOnRefreshListener(new MultiListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                PoemRecordListFragment.this.onRefresh();
            }

            @Override
            public void onLoadMore() {
                loadMore();
            }
        });
        recordList.setUserOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // These turn list positions into articles indices. For example, with 1 header,
                // firstVisibleItem 3 and 5 visible rows, start is 2 and end is 7, so a playIndex
                // of 4 counts as on screen and the floating bar is hidden.
                int start = firstVisibleItem - recordList.getHeaderViewsCount();
                int end = start + visibleItemCount;
                // The floating bar shows only for statuses 101, 103 and 100 while the playing row
                // is off screen. Any other status hides it, whether or not the row is visible.
                if (playState != null && playState.playIndex >= 0) {
                    if (start <= playState.playIndex && playState.playIndex < end) {
                        hidePlayingAnim();
                        floatHolder.floatLayout.setVisibility(View.GONE);
                    }else if (playState.playStatus == 101
                            || playState.playStatus == 103
                            || playState.playStatus == 100) {
                        // the playing item is scrolled out of sight, show the floating controls
                        showPlayingAnim();
                        floatHolder.floatLayout.setVisibility(View.VISIBLE);
                    }else {
                        hidePlayingAnim();
                        floatHolder.floatLayout.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The header exists only if showRecommend was set before the view was built. Otherwise
        // recommendAdapter stays null, and onRefresh calls loadRecommend only under the same flag.
        if (showRecommend) {
            View head = inflater.inflate(R.layout.recommend_record_headview, null);
            recommendUserText = (TextView) head.findViewById(R.id.recommend_record_user_text);
            recommendHotText = (TextView) head.findViewById(R.id.recommend_record_hot_text);
            recommendGrid = (ScrollableGridView) head.findViewById(R.id.recommend_record_gridview);

            // A user with an empty id is ignored, because openUserInfo needs an id to pick a
            // profile screen.
            recommendGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    RelatedUser user = (RelatedUser) parent.getItemAtPosition(position);
                    if (user != null) {
                        if (!TextUtils.isEmpty(user.getUserId())) {
                            openUserInfo(user.getUserId(), user.getNickname(), user.getPortrait());
                        }
                    }
                }
            });
            recommendAdapter = new AuthorAdapter();
            recommendGrid.setAdapter(recommendAdapter);
            recordList.addHeaderView(head);
        }

        articleAdapter = new ArticleAdapter();
        recordList.setAdapter(articleAdapter);
        emptyView = (TextView) root.findViewById(R.id.emptyView);
        // loadPage rewrites this text per mode on each response, and it sets a network-error text
        // on failure.
        recordList.setEmptyView(emptyView);

        // The floating bar is the play/pause and stop control for audio whose row is off screen.
        // Both buttons are handled in this fragment's onClick.
        floatHolder = new FloatHolder();
        floatHolder.floatLayout = root.findViewById(R.id.record_float_layout);
        floatHolder.titleText = (TextView) root.findViewById(R.id.record_float_title);
        floatHolder.authorText = (TextView) root.findViewById(R.id.record_float_author);
        floatHolder.playingImg = (ImageView) root.findViewById(R.id.record_float_playing_img);
        floatHolder.playBtn = (ImageButton) root.findViewById(R.id.record_float_play_btn);
        floatHolder.stopBtn = (ImageButton) root.findViewById(R.id.record_float_stop_btn);
        floatHolder.playBtn.setOnClickListener(this);
        floatHolder.stopBtn.setOnClickListener(this);

        FontUtils.applyFont(getActivity(), emptyView, floatHolder.titleText, floatHolder.authorText);
        if (recommendUserText != null) {
            FontUtils.applyFont(getActivity(), recommendUserText);
        }

        if (recommendHotText != null) {
            FontUtils.applyFont(getActivity(), recommendHotText);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are forwarded so that ShareHelper can finish a share flow that returned
        // through this fragment.
        shareHelper.handleActivityResult(requestCode, resultCode, data);
    }

    private void loadLocalRecords() {
        // The records come back asynchronously through onResult under the same request type, 16.
        ActionRecorder.getInstance().execute(16, getActivity(), this);
    }

    @Override
    public void onResult(int requestType, Object data) {
        // Request type 16 from loadLocalRecords is the only type this fragment issues. Any other
        // type hits the debug assertion.
        switch (requestType) {
            case 16:
                List<LocalRecordInfo> recordList = (List<LocalRecordInfo>) data;
                // Each local recording becomes a PoemArticle flagged as local, with topic type 4,
                // the record's name as its content and the local file as its audio. If recordTime
                // does not parse as a long, the created time stays as it was.
                for (LocalRecordInfo item : recordList) {
                    PoemArticle article = new PoemArticle();
                    article.setLocalRecordId(item.mId);
                    article.setPoemId(item.poemId);
                    article.setContent(item.rename);
                    article.setAudio(item.localFile);

                    article.setCreatedUserId(userSession.getUserId());
                    article.setCreatedNickname(userSession.getNickname());
                    article.setCreatedSportrait(userSession.getSmallPortrait());
                    try {
                        article.setCreatedTime(Long.parseLong(item.recordTime));
                    }catch (NumberFormatException e) {
                    }
                    article.setTopicType(4);
                    article.setLocalRecord(true);
                    articles.add(article);
                }
                articleAdapter.notifyDataSetChanged();
                // reloadList runs only after the local rows are in place. In mine mode it appends
                // server page 1 after them rather than replacing them.
                reloadList();
                break;
            default:
                DebugCheck.assertNotReached();
                break;
        }
    }

    /**
     * Keeps this list in step with a deletion made elsewhere. The action string must match the one
     * added in registerDeleteReceiver.
     */
    private class DeleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.kk.poem.action.broadcast_delete_poem_article")) {
                String articleId = intent.getStringExtra("param_poem_article_id");
                if (!TextUtils.isEmpty(articleId)) {
                    removeArticleById(articleId);
                }
            }
        }

    }

    private class FloatHolder {
        View floatLayout;
        TextView titleText;
        TextView authorText;
        ImageView playingImg;
        ImageButton playBtn;
        ImageButton stopBtn;
    }

    /**
     * Created once per recycled row view and stored as its tag. syncPlayState later reads it back
     * from the visible child to update that row's play button without a full redraw.
     */
    private class ItemHolder {
        View userInfoLayout;
        CircleImageView portrait;
        TextView nicknameText;
        TextView timeText;
        View spaceView;
        ImageView playBtn;
        ProgressBar loadingBar;
        TextView contentText;
        TextView poemNameText;
        TextView uploadBtn;
        TextView playCountText;
        ImageView shareBtn;
        TextView praiseText;
        TextView commentBtn;
    }

    /**
     * This is read by getView, the scroll listener and the media listener, so all three agree on
     * which row is playing and in what state.
     */
    private class PlayState {
        int playIndex;
        int playStatus;
        PoemArticle playingArticle;
    }

    private class AuthorHolder {
        CircleImageView portrait;
        TextView nicknameText;
    }

    /**
     * Adapter positions are indices into articles. The list view adds its own header rows, which
     * is why callers subtract getHeaderViewsCount.
     */
    private class ArticleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Object getItem(int position) {
            return getArticle(position);
        }

        public PoemArticle getArticle(int position) {
            return articles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private ViewTag makeTag(int type, int position) {
            ViewTag tag = new ViewTag(type, position);
            tag.type = type;
            tag.position = position;
            return tag;
        }

        /**
         * The ViewTag objects are made only when a view is first inflated. The end of getView
         * rewrites their type and position on every bind, so a recycled button always reports the
         * row it now shows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_poem_record_article, parent, false);
                holder.userInfoLayout = convertView.findViewById(R.id.userInfoLayout);
                holder.portrait = (CircleImageView) convertView.findViewById(R.id.record_article_portrait);
                holder.nicknameText = (TextView) convertView.findViewById(R.id.record_article_nickname);
                holder.timeText = (TextView) convertView.findViewById(R.id.record_article_time);
                holder.spaceView = convertView.findViewById(R.id.spaceVew);
                holder.playBtn = (ImageView) convertView.findViewById(R.id.record_play_btn);
                holder.loadingBar = (ProgressBar) convertView.findViewById(R.id.record_play_loading_progressbar);
                holder.contentText = (TextView) convertView.findViewById(R.id.record_article_content);
                holder.poemNameText = (TextView) convertView.findViewById(R.id.record_article_poem_name);
                holder.uploadBtn = (TextView) convertView.findViewById(R.id.record_article_upload_btn);
                holder.playCountText = (TextView) convertView.findViewById(R.id.record_article_play_count_text);
                holder.shareBtn = (ImageView) convertView.findViewById(R.id.record_article_share_btn);
                holder.praiseText = (TextView) convertView.findViewById(R.id.record_article_praise_count_text);
                holder.commentBtn = (TextView) convertView.findViewById(R.id.record_article_comment_count_btn);
                convertView.setTag(holder);
                ViewTag tag = makeTag(ViewTag.TAG_PLAY, position);
                holder.playBtn.setTag(tag);
                tag = makeTag(ViewTag.TAG_SHARE, position);
                holder.shareBtn.setTag(tag);
                tag = makeTag(ViewTag.TAG_PRAISE, position);
                holder.praiseText.setTag(tag);
                tag = makeTag(ViewTag.TAG_DETAIL, position);
                holder.commentBtn.setTag(tag);
                tag = makeTag(ViewTag.TAG_UPLOAD, position);
                holder.uploadBtn.setTag(tag);
                holder.playBtn.setOnClickListener(tagClickListener);
                holder.shareBtn.setOnClickListener(tagClickListener);
                holder.praiseText.setOnClickListener(tagClickListener);
                holder.commentBtn.setOnClickListener(tagClickListener);
                holder.uploadBtn.setOnClickListener(tagClickListener);

                FontUtils.applyFont(getActivity(), holder.nicknameText, holder.timeText, holder.contentText,
                        holder.poemNameText, holder.playCountText, holder.praiseText, holder.commentBtn, holder.uploadBtn);
            }else {
                holder = (ItemHolder) convertView.getTag();
            }

            PoemArticle article = getArticle(position);
            // Rows in MODE_SAVED show the author block and spacer. Mine and netuser rows hide
            // them, since the author is the same for every row.
            if (isMine || mode == MODE_NETUSER) {
                holder.userInfoLayout.setVisibility(View.GONE);
                holder.spaceView.setVisibility(View.GONE);
            }else if (mode == MODE_SAVED) {
                holder.userInfoLayout.setVisibility(View.VISIBLE);
                holder.spaceView.setVisibility(View.VISIBLE);
            }
            String text = article.getContent();
            if (useTraditional) {
                text = converter.toTraditional(text);
            }
            holder.contentText.setText(text);
            // The cache may not have the poem yet. The title is then cleared, and poemListener
            // redraws once it loads.
            PoemItem poemItem = poemCache.getPoem(article.getPoemId());
            if (poemItem != null) {
                if (!TextUtils.isEmpty(poemItem.title)) {
                    text = poemItem.title;
                    if (useTraditional) {
                        text = converter.toTraditional(text);
                    }
                    holder.poemNameText.setText(text);
                }else {
                    holder.poemNameText.setText("");
                }
            }else {
                holder.poemNameText.setText("");
            }
            if (article.isLocalRecord()) {
                holder.uploadBtn.setVisibility(View.VISIBLE);
            }else {
                holder.uploadBtn.setVisibility(View.GONE);
            }
            String str = String.format(getString(R.string.record_play_count), "" + article.getView());
            holder.playCountText.setText(str);
            holder.praiseText.setText(String.valueOf(article.getPraise()));
            Drawable pic;
            // A status of 1 marks the article as praised by this user. tagClickListener sends -1
            // for it (un-praise), and updatePraise sets 1 after a successful praise.
            if (article.getPraiseStatus() == 1) {
                pic = getResources().getDrawable( R.drawable.poem_like_pressed);
            }else {
                pic = getResources().getDrawable( R.drawable.poem_like_normal);
            }
            // The bounds are needed because setCompoundDrawables uses the drawable's current
            // bounds as they are. Without them the icon would not show at its size.
            pic.setBounds(0, 0, pic.getMinimumWidth(), pic.getMinimumHeight());
            holder.praiseText.setCompoundDrawables(pic, null, null, null);
            holder.commentBtn.setText(String.valueOf(article.getComment()));
            // This repeats the updatePlayButton rules so that a recycled or redrawn row shows the
            // same state that syncPlayState would set directly.
            if (position == playState.playIndex) {
                if (playState.playStatus == 101) {
                    holder.playBtn.setVisibility(View.VISIBLE);
                    holder.playBtn.setImageResource(R.drawable.record_article_list_pause_slt);
                    holder.loadingBar.setVisibility(View.GONE);
                }else if (playState.playStatus == 100) {
                    holder.playBtn.setVisibility(View.GONE);
                    holder.loadingBar.setVisibility(View.VISIBLE);
                }else {
                    holder.playBtn.setVisibility(View.VISIBLE);
                    holder.playBtn.setImageResource(R.drawable.record_article_list_play_slt);
                    holder.loadingBar.setVisibility(View.GONE);
                }
            }else {
                holder.playBtn.setVisibility(View.VISIBLE);
                holder.playBtn.setImageResource(R.drawable.record_article_list_play_slt);
                holder.loadingBar.setVisibility(View.GONE);
            }
            // Local rows cannot be shared, praised or commented on, and only they show the upload
            // button, so these controls are disabled for them.
            if (article.isLocalRecord()) {
                holder.shareBtn.setEnabled(false);
                holder.praiseText.setEnabled(false);
                holder.commentBtn.setEnabled(false);
            }else {
                holder.shareBtn.setEnabled(true);
                holder.praiseText.setEnabled(true);
                holder.commentBtn.setEnabled(true);
            }
            if (mode == MODE_SAVED) {
                holder.nicknameText.setText(article.getCreatedNickname());
                // The small portrait address is preferred. If it is empty, ImageLoader adds a
                // thumbnail suffix to the full portrait address instead.
                String url = "";
                if (!TextUtils.isEmpty(article.getCreatedSportrait())) {
                    url = article.getCreatedSportrait();
                }else {
                    url = ImageLoader.addThumbnailSuffix(article.getCreatedPortrait());
                }
                ImageLoader.getInstance(getActivity().getApplicationContext()).
                        loadCircleImage(url, holder.portrait, R.drawable.ic_launcher);
                String timeText = DeviceUtils.formatTime(article.getCreatedTime(), getActivity());
                holder.timeText.setText(timeText);
            }
            ViewTag tag = (ViewTag) holder.playBtn.getTag();
            tag.type = ViewTag.TAG_PLAY;
            tag.position = position;
            tag = (ViewTag) holder.shareBtn.getTag();
            tag.type = ViewTag.TAG_SHARE;
            tag.position = position;
            tag = (ViewTag) holder.praiseText.getTag();
            tag.type = ViewTag.TAG_PRAISE;
            tag.position = position;
            tag = (ViewTag) holder.commentBtn.getTag();
            tag.type = ViewTag.TAG_DETAIL;
            tag.position = position;
            tag = (ViewTag) holder.uploadBtn.getTag();
            tag.type = ViewTag.TAG_UPLOAD;
            tag.position = position;
            return convertView;
        }
    }

    /**
     * One listener serves every row button. The ViewTag position indexes articles directly, and
     * the type chooses the action.
     */
    private View.OnClickListener tagClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ViewTag vtag = (ViewTag) v.getTag();
            if (vtag != null) {
                PoemArticle article = articles.get(vtag.position);
                // The floating title changes only when a cached title exists, so otherwise the
                // previous title stays. The author nickname is set every time.
                if (vtag.type == ViewTag.TAG_PLAY) {
                    PoemItem poemItem = poemCache.getPoem(article.getPoemId());
                    if (poemItem != null) {
                        if (!TextUtils.isEmpty(poemItem.title)) {
                            String text = poemItem.title;
                            if (useTraditional) {
                                text = converter.toTraditional(text);
                            }
                            floatHolder.titleText.setText(text);
                        }
                    }
                    floatHolder.authorText.setText(article.getCreatedNickname());
                    playArticle(article, vtag.position);
                    if (!article.isLocalRecord()) {
                        // Only server articles report the play, since local rows have no article
                        // id.
                        ArticleActionRequest.sendDot(article.getArticleId());
                    }
                    
                }else if (vtag.type == ViewTag.TAG_SHARE) {
                    showShareDialog(vtag.position);
                }else if (vtag.type == ViewTag.TAG_PRAISE) {
                    // The presenter is created on first use. The callback is set again on each
                    // click, and the row position passed along comes back in onSuccess.
                    if (praiseHelper == null) {
                        praiseHelper = new PraisePresenter(getActivity());
                    }
                    praiseHelper.setCallback(PoemRecordListFragment.this);
                    if (article.getPraiseStatus() == 1) {
                        praiseHelper.praise(article.getArticleId(),
                                -1, vtag.position);
                    }else {
                        praiseHelper.praise(article.getArticleId(),
                                1, vtag.position);
                    }
                    ErrorLogger.logEvent(getActivity(), "poem_record_praise_click");
                }else if (vtag.type == ViewTag.TAG_DETAIL) {
                    openDetail(article, true);
                }else if (vtag.type == ViewTag.TAG_UPLOAD) {
                    // The row is rebuilt as a LocalRecordInfo for the dialog. When the upload
                    // ends, onUploadFinished swaps in the server article by matching the audio
                    // path.
                    LocalRecordInfo info = new LocalRecordInfo();
                    info.mId = article.getLocalRecordId();
                    info.localFile = article.getAudio();
                    info.poemId = article.getPoemId();
                    RecordUploadDialog dialog = new RecordUploadDialog(getActivity());
                    dialog.setRecordInfo(info);
                    dialog.setSaveLocal(true);
                    dialog.setCallback(PoemRecordListFragment.this);
                    dialog.show();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The button acts only while the player reports playing. States 101 and 102 pause and
        // state 103 resumes; in any other state the click does nothing.
        switch (v.getId()) {
            case R.id.record_float_play_btn:
                if (player.isPlaying()) {
                   if (player.getState() == 101
                           || player.getState() == 102) {
                       pausePlayer();
                   }else if (player.getState() == 103) {
                       resumePlayer();
                   }
                }
                break;
            // Stopping also clears PlayState here, because the bar is hidden at once instead of
            // waiting for a listener callback.
            case R.id.record_float_stop_btn:
                stopPlayer();
                resetPlayState();
                floatHolder.floatLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * For the host to call. It stops playback this fragment controls and detaches the listener, so
     * later player events no longer reach these views.
     */
    public void releasePlayer() {
        if (player != null) {
            stopPlayer();
            player.setListener(null);
        }
    }

    /**
     * Any playback is stopped before the list is rebuilt, since rows and their indices are about
     * to change.
     */
    private void onRefresh() {
        if (player != null) {
            stopPlayer();
        }
        if (isMine) {
            articles.clear();
            loadLocalRecords();
        }else {
            if (showRecommend) {
                loadRecommend();
            }
            reloadList();
        }
    }

    /**
     * Clearing loadedPages is what lets page 1 be fetched again. Mine mode appends so the local
     * rows added by onResult stay first; other modes replace the list.
     */
    private void reloadList() {
        netState.loadedPages.clear();
        pageNo = 1;
        if (isMine) {
            loadPage(pageNo, true);
        }else {
            loadPage(pageNo, false);
        }
    }

    /**
     * pageNo already points one past the last loaded page. After a failed refresh it is 1 again,
     * and page 1 then replaces the rows that a list other than the mine list kept.
     */
    private void loadMore() {
        loadPage(pageNo, isMine || pageNo > 1);
    }

    /**
     * Asks for 6 recommended users. A status-200 response replaces the grid's data, and the grid
     * is redrawn after any response.
     */
    private void loadRecommend() {
        String url = "http://bbs.example/" + recommendUrl;
        url = UrlBuilder.appendParam(url, "pageSize", "6");
        url = UrlBuilder.signUrl(url);
        FocusUserListRequest request = new FocusUserListRequest(url,
                new Response.Listener<FocusUserListRet>() {
                    @Override
                    public void onResponse(FocusUserListRet response) {
                        if (response.getStatus() == 200) {
                            recommendUsers.clear();
                            recommendUsers.addAll(response.getData());
                        }
                        recommendAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showToast(R.string.network_disabled);
                    }
                });
        request.setTag(netState.tag);
        request.addToQueue();
    }

    /**
     * A page already in loadedPages is not requested again. Parameters go on in this order:
     * extras, uuid if a push token exists, pageNo, pageSize 10. signUrl runs last, after all of
     * them.
     */
    private void loadPage(final int page, final boolean append) {
        if (netState.loadedPages.indexOfKey(page) >= 0) {
            return;
        }
        String url = listUrl;
        if (extraParams != null && !extraParams.isEmpty()) {
            for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                url = UrlBuilder.appendParam(url, entry.getKey(), entry.getValue());
            }
        }
        String token = PushTokenHolder.getPushToken(getActivity().getApplicationContext());
        if (!TextUtils.isEmpty(token)) {
            url = UrlBuilder.appendParam(url, "uuid", token);
        }
        url = UrlBuilder.appendParam(url, "pageNo", ""+page);
        url = UrlBuilder.appendParam(url, "pageSize", "10");
        url = UrlBuilder.signUrl(url);
        PoemArticleListRequest request = new PoemArticleListRequest(url,
                new Response.Listener<PoemArticleRet>() {
                    @Override
                    public void onResponse(PoemArticleRet response) {
                        // Only status 200 changes the data or the page counter. Any response still
                        // ends the refresh and load-more indicators and sets the mode's empty
                        // text.
                        if (response.getStatus() == 200) {
                            if (!append) {
                                articles.clear();
                            }
                            // The shared counter is bumped, not set from page. For example,
                            // reloadList requests page 1, and once it succeeds pageNo is 2 for the
                            // next loadMore.
                            pageNo++;
                            netState.loadedPages.put(page, page);
                            if (response.getData() != null && !response.getData().isEmpty()) {
                                articles.addAll(response.getData());
                            }
                            articleAdapter.notifyDataSetChanged();
                        }
                        if (isMine || mode == MODE_MINE) {
                            emptyView.setText(R.string.mine_record_empty);
                        }else if (mode == MODE_NETUSER) {
                            emptyView.setText(R.string.netuser_record_empty);
                        }else if (mode == MODE_SAVED) {
                            emptyView.setText(R.string.load_record_empty);
                        }
                        recordList.stopRefresh();
                        recordList.stopLoadMore();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure pageNo and loadedPages stay as they were, so the next
                        // load-more asks for the same page again.
                        recordList.stopRefresh();
                        recordList.stopLoadMore();
                        emptyView.setText(R.string.network_disable_text);
                        showToast(R.string.network_disabled);
                    }
                });
        request.setTag(netState.tag);
        request.addToQueue();
    }

    @Override
    public void onSuccess(int operation, int position) {
        updatePraise(position, operation);
    }

    @Override
    public void onFailure(int errorCode) {
        // Only error code 1 is shown to the user. Other failure codes are ignored here.
        if (errorCode == 1) {
            String text = getString(R.string.bbs_praise_failed);
            if (useTraditional) {
                text = converter.toTraditional(text);
            }
            showToast(text);
        }
    }

    /**
     * The count is clamped so it never goes below zero. For example, a count of 0 un-praised gives
     * -1, clamped to 0, and a stored count of -3 praised becomes 0, then 1.
     */
    private void updatePraise(int position, int operation) {
        if (position >= 0 && position < articles.size()) {
            PoemArticle article = articles.get(position);
            if (operation == 1) {
                article.setPraiseStatus(1);
                int count = article.getPraise();
                if (count < 0) {
                    count = 0;
                }
                count++;
                article.setPraise(count);
            }else if (operation == -1) {
                article.setPraiseStatus(0);
                int count = article.getPraise() - 1;
                if (count < 0) {
                    count = 0;
                }
                article.setPraise(count);
            }
            articleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs a network and a valid row. An out-of-range position just returns with no dialog.
     */
    private void showShareDialog(int position) {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            showToast(R.string.network_disabled);
            return;
        }
        PoemArticle article = null;
        if (position >= 0 && position < articles.size()) {
            article = articles.get(position);
        }
        if (article == null) {
            return;
        }
        final int poemId = article.getPoemId();
        final String articleId = article.getArticleId();
        ShareDialog dialog = new ShareDialog(getActivity());
        dialog.setListener(new ShareDialog.ShareSelectListener() {
            @Override
            public void onShareSelected(ShareHelper.SharePlatform platform) {
                // The share link is built from the poem and article ids captured when the dialog
                // opened.
                String url = "http://static.example/poembbs/recite/index.html?poemId="+poemId+"&articleId="+articleId;
                // The two WeChat targets, QZone and QQ use the cached poem title, or the app name
                // if there is none, plus the shared description and link. SINA puts the link
                // inside the description and passes an empty title and link. QQ uses its own
                // image.
                if (platform == ShareHelper.SharePlatform.WEIXIN_CIRCLE) {
                    String title = getString(R.string.app_name);
                    PoemItem item = poemCache.getPoem(poemId);
                    if (item != null && (!TextUtils.isEmpty(item.title))) {
                        title = item.title;
                    }
                    String desc = getString(R.string.record_share_mine_desc_text);

                    shareHelper.share(platform, title, desc, R.drawable.share_image, url);
                }else if (platform == ShareHelper.SharePlatform.WEIXIN) {
                    String title = getString(R.string.app_name);
                    PoemItem item = poemCache.getPoem(poemId);
                    if (item != null && (!TextUtils.isEmpty(item.title))) {
                        title = item.title;
                    }
                    String desc = getString(R.string.record_share_mine_desc_text);

                    shareHelper.share(platform, title, desc, R.drawable.share_image, url);
                }else if (platform == ShareHelper.SharePlatform.SINA) {
                    String desc = getString(R.string.record_share_mine_desc_text);
                    desc = desc + url;

                    shareHelper.share(platform, "", desc, R.drawable.share_image, "");
                }else if (platform == ShareHelper.SharePlatform.QZONE) {
                    String title = getString(R.string.app_name);
                    PoemItem item = poemCache.getPoem(poemId);
                    if (item != null && (!TextUtils.isEmpty(item.title))) {
                        title = item.title;
                    }
                    String desc = getString(R.string.record_share_mine_desc_text);

                    shareHelper.share(platform, title, desc, R.drawable.share_image, url);
                }else if (platform == ShareHelper.SharePlatform.QQ) {
                    String title = getString(R.string.app_name);
                    PoemItem item = poemCache.getPoem(poemId);
                    if (item != null && (!TextUtils.isEmpty(item.title))) {
                        title = item.title;
                    }
                    String desc = getString(R.string.record_share_mine_desc_text);

                    shareHelper.share(platform, title, desc, R.drawable.share_image_qq, url);
                }
                ErrorLogger.logEvent(getActivity(), "poem_record_share_click");
            }
        });
        dialog.show();
    }

    /**
     * Settings mode 1 selects traditional text, and any other mode selects simplified. If data is
     * null the flag stays as it was, but the list is still rebuilt.
     */
    @Override
    public void update(Observable observable, Object data) {
        SettingsNotifier.ThemeState state = (SettingsNotifier.ThemeState) data;
        if (state != null) {
            if (state.getMode() == 1) {
                useTraditional = true;
            }else {
                useTraditional = false;
            }
        }
        int vPos = recordList.getFirstVisiblePosition();
        // Detaching and reattaching the adapter makes every row bind again with the new text form.
        // The first visible position is then restored whenever it is above 0.
        recordList.setAdapter(null);
        recordList.setAdapter(articleAdapter);
        if (vPos > 0) {
            recordList.setSelection(vPos);
        }
    }

    /**
     * Clicking the row that is already playing toggles pause and resume. A different row stops the
     * current audio first. A new play starts only when a network is available.
     */
    private void playArticle(PoemArticle article, int position) {
        if (article == null || TextUtils.isEmpty(article.getAudio())) {
            return;
        }
        // The player is claimed from whatever else was using it before this fragment's listener is
        // attached.
        if (!player.isRecording()) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.setRecording(true);
        }
        player.setListener(mediaListener);
        // Audio is matched by source path. If the player is not playing but in state 100, the
        // click is ignored.
        if (player.isPlaying()) {
            PoemPlayItem pItem = player.getCurrentPoem();
            if (pItem != null) {
                if (pItem.getSourcePath().equals(article.getAudio())) {
                    if (player.getState() == 101
                            || player.getState() == 102) {
                        pausePlayer();
                        return;
                    }else if (player.getState() == 103) {
                        resumePlayer();
                        return;
                    }
                }else {
                    // another record is playing, stop it
                    resetPlayState();
                    stopPlayer();
                }
            }
        }else if (player.getState() == 100) {
            return;
        }
        hidePlayingAnim();
        floatHolder.floatLayout.setVisibility(View.GONE);
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            startPlay(article, position);
        }else {
            showToast(R.string.network_disabled);
        }
    }

    /**
     * The play list is emptied, and one item is queued carrying the articles index. Status 99 is
     * set before queueing, so callbacks from the player find PlayState already pointing at this
     * row.
     */
    private void startPlay(PoemArticle article, int position) {
        if (article == null || TextUtils.isEmpty(article.getAudio())) {
            return;
        }
        player.setPlayList(new ArrayList<PoemPlayItem>(0));
        PoemItem poemItem = poemCache.getPoem(article.getPoemId());
        String poemName = "";
        if (poemItem != null && (!TextUtils.isEmpty(poemItem.title))) {
            poemName = poemItem.title;
        }
        PoemPlayItem pItem = new PoemPlayItem(article.getPoemId(), poemName, article.getAudio(), false);
        pItem.setPosition(position);
        playState.playingArticle = article;
        playState.playStatus = 99;
        playState.playIndex = position;
        player.queuePoem(pItem);
    }

    /**
     * Pause, resume and stop act only while the player is in recording mode, so these calls have
     * no effect once another user has taken over the player.
     */
    private void pausePlayer() {
        if (player != null) {
            if (player.isRecording()) {
                player.pause();
            }
        }
    }

    private void resumePlayer() {
        if (player != null) {
            if (player.isRecording()) {
                player.resume();
            }
        }
    }

    private void stopPlayer() {
        if (player != null) {
            if (player.isRecording()) {
                player.stop();
            }
        }
    }

    /**
     * An item with position -1 is matched to the first article with the same audio path; otherwise
     * its stored position is used. The status is always stored, but the row view is touched only
     * if it is on screen. With 1 header and first visible 2, start is 1, so row 3 is child index
     * 2.
     */
    private void syncPlayState(PoemPlayItem pItem, int state) {
        if (pItem == null || TextUtils.isEmpty(pItem.getSourcePath())) {
            return;
        }
        int position;
        if (pItem.getPosition() == -1) {
            position = -1;
            for (int i = 0, size = articles.size(); i < size; i++) {
                PoemArticle temp = articles.get(i);
                if (pItem.getSourcePath().equals(temp.getAudio())) {
                    position = i;
                    break;
                }
            }
        }else {
            position = pItem.getPosition();
        }
        if (position >= 0 && position < articles.size()) {
            playState.playStatus = state;
            int start = recordList.getFirstVisiblePosition() - recordList.getHeaderViewsCount();
            int end = recordList.getLastVisiblePosition() - recordList.getHeaderViewsCount();
            if (position >= start && position <= end) {
                View view = recordList.getChildAt(position - start);
                ItemHolder holder = (ItemHolder) view.getTag();
                if (holder != null) {
                    updatePlayButton(state, holder);
                }else {
                    DebugCheck.assertNotReached();
                }
            }
        }
    }

    /**
     * Status 101 shows the pause icon, status 100 swaps the button for the loading bar, and any
     * other status shows the play icon.
     */
    private void updatePlayButton(int state, ItemHolder holder) {
        if (state == 101) {
            holder.playBtn.setVisibility(View.VISIBLE);
            holder.playBtn.setImageResource(R.drawable.record_article_list_pause_slt);
            holder.loadingBar.setVisibility(View.GONE);
        }else if (state == 100) {
            holder.playBtn.setVisibility(View.GONE);
            holder.loadingBar.setVisibility(View.VISIBLE);
        }else {
            holder.playBtn.setVisibility(View.VISIBLE);
            holder.playBtn.setImageResource(R.drawable.record_article_list_play_slt);
            holder.loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * The floating bar shows pause only for state 101. States 104 and 99 also animate the bar out,
     * but only if it is visible at that moment.
     */
    private void updateFloatPlayButton(int state) {
        if (state == 101) {
            floatHolder.playBtn.setImageResource(R.drawable.record_article_list_float_pause_slt);
        }else {
            floatHolder.playBtn.setImageResource(R.drawable.record_article_list_float_play_slt);
            if ((state == 104 ||
                    state == 99)
                    && floatHolder.floatLayout.getVisibility() == View.VISIBLE) {
                Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.scaleimage_out);
                floatHolder.floatLayout.setAnimation(a);
                floatHolder.floatLayout.setVisibility(View.GONE);
                a.startNow();
            }
        }
    }

    /**
     * Index -1 matches no row, so getView and the scroll listener stop treating any row as
     * playing.
     */
    private void resetPlayState() {
        playState.playIndex = -1;
        playState.playStatus = 99;
        playState.playingArticle = null;
    }

    /**
     * State 106 shows a toast, then falls into the shared sync. The floating button changes only
     * for callbacks about the tracked row. After states 106, 104 and 99 PlayState is cleared, once
     * the row has been redrawn.
     */
    private DimensionListener mediaListener = new DimensionListener() {

        @Override
        public void onPlayStateChanged(int state, int currentTime, int duration, int buffer, PoemPlayItem pItem) {
            switch (state) {
                case 106:
                    showToast(R.string.poem_play_fail);
                    // falls through to refresh the play state
                case 99:
                case 100:
                case 101:
                case 103:
                case 104:
                    syncPlayState(pItem, state);
                    if (pItem.getPosition() == playState.playIndex) {
                        updateFloatPlayButton(state);
                    }
                    break;
                default:
                    break;
            }
            if (state == 106
                    || state == 104
                    || state == 99) {
                resetPlayState();
            }
        }
    };

    /**
     * The type selects the action in tagClickListener, and the position is the articles index,
     * rewritten on each bind.
     */
    private class ViewTag {
        public static final int TAG_PLAY = 10;
        public static final int TAG_SHARE = 11;
        public static final int TAG_PRAISE = 12;
        public static final int TAG_DETAIL = 13;
        public static final int TAG_UPLOAD = 14;

        int type;
        int position;

        public ViewTag(int type, int position) {
            this.type = type;
            this.position = position;
        }
    }

    /**
     * The first local row whose audio equals the uploaded path is replaced with the server
     * article. The list redraws even when no row matched.
     */
    @Override
    public void onUploadFinished(String path, PoemArticle article) {
        int position = -1;
        for (int i = 0, size = articles.size(); i < size; i++) {
            PoemArticle temp = articles.get(i);
            if (temp.getAudio().equals(path)) {
                position = i;
                break;
            }
        }
        if (position >= 0 && position < articles.size()) {
            articles.set(position, article);
        }
        articleAdapter.notifyDataSetChanged();
    }

    /**
     * The animation is started or stopped only when visibility actually changes, so repeated
     * scroll callbacks do not restart it.
     */
    private void showPlayingAnim() {
        if (floatHolder.playingImg == null) return;
        if (floatHolder.playingImg.getVisibility() == View.GONE) {
            AnimationDrawable animation = (AnimationDrawable) floatHolder.playingImg.getDrawable();
            animation.start();
            floatHolder.playingImg.setVisibility(View.VISIBLE);
        }
    }

    private void hidePlayingAnim() {
        if (floatHolder.playingImg == null) return;
        if (floatHolder.playingImg.getVisibility() == View.VISIBLE) {
            AnimationDrawable animation = (AnimationDrawable) floatHolder.playingImg.getDrawable();
            animation.stop();
            floatHolder.playingImg.setVisibility(View.GONE);
        }
    }

    /**
     * Both the database entry and the file are removed, but only for a local id above 0. The row
     * is removed by the position captured at long press, after a bounds check. A failed database
     * delete leaves the file and row in place.
     */
    private void confirmDeleteLocal(final PoemArticle article, final int position) {
        final ConfirmDialog2 dialog = new ConfirmDialog2(getActivity());
        dialog.setTitle(R.string.bbs_delete_confirm);
        dialog.setOkText(R.string.yes);
        dialog.setCancelText(R.string.no);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (article.isLocalRecord()) {
                    if (article.getLocalRecordId() > 0) {
                        boolean result = RecordStore.deleteRecord(getActivity(), article.getLocalRecordId());
                        if (result) {
                            File f = new File(article.getAudio());
                            if (f.exists()) {
                                f.delete();
                            }
                            if (position >= 0 && position < articles.size()) {
                                articles.remove(position);
                                articleAdapter.notifyDataSetChanged();
                            }
                        }else {
                            showToast(R.string.bbs_delete_fail);
                        }
                    }
                }else {
                    DebugCheck.assertNotReached();
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * On status 200 the row is found again by article id, because the list may have changed while
     * the request ran. A missing row is ignored.
     */
    private void confirmDeleteRemote(final String articleId) {
        final ConfirmDialog2 dialog = new ConfirmDialog2(getActivity());
        dialog.setTitle(R.string.bbs_delete_confirm);
        dialog.setOkText(R.string.yes);
        dialog.setCancelText(R.string.no);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://bbs.example/" + deleteUrl;
                url = UrlBuilder.appendParam(url, "articleId", articleId);
                BasicSecondRequest request = new BasicSecondRequest(url, new Response.Listener<BasicResp>() {

                    @Override
                    public void onResponse(BasicResp response) {
                        if (response.getStatus() == 200) {
                            int position = -1;
                            for (int i = 0, size = articles.size(); i < size; i++) {
                                PoemArticle temp = articles.get(i);
                                if (TextUtils.equals(articleId, temp.getArticleId())) {
                                    position = i;
                                    break;
                                }
                            }
                            if (position >= 0 && position < articles.size()) {
                                articles.remove(position);
                                articleAdapter.notifyDataSetChanged();
                            }
                        }else {
                            showToast(R.string.bbs_delete_fail);
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showToast(R.string.network_disabled);
                    }
                });
                request.setTag(netState.tag);
                request.addToQueue();
            }
        });

        dialog.show();
    }

    /**
     * Only the first row with a matching id is removed.
     */
    private void removeArticleById(String articleId) {
        if (!TextUtils.isEmpty(articleId)) {
            int position = -1;
            for (int i = 0, size = articles.size(); i < size; i++) {
                PoemArticle temp = articles.get(i);
                if (TextUtils.equals(articleId, temp.getArticleId())) {
                    position = i;
                    break;
                }
            }
            if (position >= 0 && position < articles.size()) {
                articles.remove(position);
                articleAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Backs the recommendation grid from recommendUsers. Positions map directly to list indices,
     * since the grid has no header.
     */
    private class AuthorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return recommendUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return getUser(position);
        }

        public RelatedUser getUser(int position) {
            return recommendUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AuthorHolder holder;
            if (convertView == null) {
                holder = new AuthorHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_recomm_author_layout, parent, false);
                holder.portrait = (CircleImageView) convertView.findViewById(R.id.record_author_portrait);
                holder.nicknameText = (TextView) convertView.findViewById(R.id.record_author_nickname_text);
                FontUtils.applyFont(getActivity(), holder.nicknameText);
                convertView.setTag(holder);
            }else {
                holder = (AuthorHolder) convertView.getTag();
            }
            RelatedUser user = getUser(position);
            holder.nicknameText.setText(user.getNickname());
            String url;
            if (!TextUtils.isEmpty(user.getSportrait())) {
                url = user.getSportrait();
            }else {
                url = ImageLoader.addThumbnailSuffix(user.getPortrait());
            }
            ImageLoader.getInstance(getActivity()).
            loadCircleImage(url, holder.portrait, R.drawable.ic_launcher);
            return convertView;
        }

    }

    /**
     * Playback stops before leaving. commentEdit tells the detail screen whether to open its
     * comment input.
     */
    private void openDetail(PoemArticle article, boolean commentEdit) {
        stopPlayer();
        Intent intent = new Intent(getActivity(), PoemArticleDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("param_poem_article", article);
        bundle.putBoolean("param_poem_article_open_comment", commentEdit);
        intent.putExtras(bundle);
        startActivity(intent);
        ErrorLogger.logEvent(getActivity(), "poem_record_comment_click");
    }

    /**
     * The signed-in user's own id opens their own profile screen. Any other id opens the public
     * profile, with the nickname and portrait passed only when they are not empty.
     */
    private void openUserInfo(String userId, String nickname, String portrait) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        UserInfo info = UserManager.getInstance(getActivity().getApplicationContext()).getUserInfo();
        if (info != null && userId.equals(info.getUserId())) {
            Intent intent = new Intent(getActivity(), MineInfoActivity.class);
            startActivity(intent);
        }else {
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

    /**
     * The delete receiver and settings observer are released here, and requests carrying this
     * fragment's tag are passed to queue.cancelAll. The player is stopped and detached only if it is
     * playing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterDeleteReceiver();
        RequestQueue queue = RequestQueues.getExistingQueue();
        if (queue != null) {
            queue.cancelAll(netState.tag);
        }
        SettingsNotifier.getInstance().deleteObserver(PoemRecordListFragment.this);
        if (player != null && player.isPlaying()) {
            stopPlayer();
            player.setListener(null);
        }
    }

    /**
     * Listens through LocalBroadcastManager, so only broadcasts sent within this app reach
     * DeleteReceiver.
     */
    private void registerDeleteReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.poem.action.broadcast_delete_poem_article");
        deleteReceiver = new DeleteReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deleteReceiver, filter);
    }

    /**
     * The field is left set after unregistering, so a second call would unregister the same
     * receiver again.
     */
    private void unregisterDeleteReceiver() {
        if (deleteReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteReceiver);
        }
    }
}
