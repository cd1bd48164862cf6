/*
 * Shows a paged, pull-to-refresh list of poem articles fetched with Volley, with actions to open
 * an article, open its poem, toggle a praise and share it as an image. loadArticles replaces or
 * extends the shared articles list. The first page loads when the page first becomes visible. Poem
 * titles come from PoemCache, whose callback redraws the list. Praise results update counts
 * locally. Sharing renders a PosterTemplate bitmap on an AsyncTask, saves it to storage and hands
 * it to ShareUploader, with a ProgressDialog shown during the work.
 */
package com.kk.poem.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.bean.ShareBitmapInfo;
import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.PoemArticle;
import com.kk.poem.net.netbean.PoemArticleRet;
import com.kk.poem.net.request.PoemArticleListRequest;
import com.kk.poem.praise.Praisable;
import com.kk.poem.praise.PraiseCallback;
import com.kk.poem.praise.PraisePresenter;
import com.kk.poem.praise.ShareListener;
import com.kk.poem.praise.ShareUploader;
import com.kk.poem.cache.PoemCache;
import com.kk.poem.util.AssetHelper;
import com.kk.poem.util.BitmapSaver;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.ShareHelper.SharePlatform;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.BaseFragment;
import com.kk.poem.view.CircleImageView;
import com.kk.poem.view.MultiListView;
import com.kk.poem.view.PosterTemplate;
import com.kk.poem.view.ShareDialog;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Observer;

public class PoemCommentFragment extends BaseFragment implements PraiseCallback, Observer {

    private static final String TAG = "PoemCommentFragment";

    private static final String ARTICLE_LIST_PATH = "api/article/poemAllArticleList.do";

    private MultiListView commentList;
    private ArticleAdapter adapter;
    /**
     * Backs ArticleAdapter directly: loadArticles clears it on refresh and appends to it on
     * load-more, and updatePraise edits items in place.
     */
    private ArrayList<PoemArticle> articles = new ArrayList<PoemArticle>();
    /**
     * Lets setUserVisibleHint start the automatic refresh only the first time the page is shown.
     */
    private boolean firstLoad = true;
    private boolean convertChinese;
    private ChineseConverter chineseConverter;
    /**
     * Created on the first praise tap and reused after that.
     */
    private PraisePresenter praiseHelper;
    /**
     * Created on the first share selection, with listener attached once.
     */
    private ShareUploader shareHelper;
    private String lastRegistrationId;

    private ProgressDialog progressDialog;

    /**
     * Built and given its template on the first share; later shares only change its text.
     */
    private PosterTemplate shareImageMaker;
    private PoemCache poemCache;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        chineseConverter = ChineseConverter.getInstance(getActivity().getApplicationContext());
        // The dictionary must be loaded before getView calls toTraditional; a failure is only
        // logged, with this call's file and line as the location.
        try {
            chineseConverter.loadDictionary();
        } catch (IOException e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poem_article, container, false);
        commentList = (MultiListView) view.findViewById(R.id.poem_comment_list);
        // Pulling down starts over from page one; reaching the end requests the page after the
        // last one loaded.
        commentList.setOnRefreshListener(new MultiListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refresh();
            }

            @Override
            public void onLoadMore() {
                loadMoreArticles();
            }
        });
        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 统计
                ErrorLogger.logEvent(getActivity().getApplicationContext(), "poem_article_comment_click");

                PoemArticle article = (PoemArticle) parent.getItemAtPosition(position);
                if (article != null) {
                    openArticleDetail(article);
                }
            }
        });

        adapter = new ArticleAdapter();
        commentList.setAdapter(adapter);

        SettingsNotifier.getInstance().addObserver(this);
        if (NetworkUtils2.isTraditionalChinese(getActivity())) {
            convertChinese = true;
        } else {
            convertChinese = false;
        }

        poemCache = new PoemCache(getActivity().getApplicationContext());
        // The whole list is redrawn whenever the cache delivers a poem, so rows that showed an
        // empty poem name get their title on the next bind.
        poemCache.setListener(new PoemCache.PoemListener() {

            @Override
            public void onPoemLoaded(int poemId, PoemItem poem) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // THEME_HOLO_LIGHT is only available from API 11, so older versions use the default
        // dialog.
        if (Build.VERSION.SDK_INT >= 11) {
            progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
        } else {
            progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.setMessage(getResources().getString(R.string.info_querying));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Mirrors the addObserver in onCreateView so the notifier stops holding this fragment.
        SettingsNotifier.getInstance().deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // firstLoad is cleared even when commentList is not yet created, so the automatic refresh
        // is attempted at most once.
        if (isVisibleToUser && firstLoad) {
            firstLoad = false;
            if (commentList != null) {
                commentList.startRefresh();
            }
        }
    }

    /**
     * Builds the URL from an optional uuid (the push registration id, left out when empty), then
     * pageNo and a fixed pageSize of 10. Example: pageNo 2 adds pageNo "2" and pageSize "10". On
     * status 200 the list is cleared first unless append is set, currentPage advances by one and
     * the page's items are added; another status or a network error only stops the loading
     * indicators.
     */
    private void loadArticles(final int pageNo, final boolean append) {
        // 获取uuid
        String uuid = PushAgent.getInstance(getActivity().getApplicationContext()).getRegistrationId();
        String url = "http://bbs.example/api/article/poemAllArticleList.do";
        if (!TextUtils.isEmpty(uuid)) {
            url = UrlBuilder.appendParam(url, "uuid", uuid);
        }
        url = UrlBuilder.appendParam(UrlBuilder.appendParam(url, "pageNo", pageNo + ""), "pageSize", "10");

        PoemArticleListRequest request = new PoemArticleListRequest(url, new Response.Listener<PoemArticleRet>() {

            @Override
            public void onResponse(PoemArticleRet ret) {
                // The refresh and load-more indicators are stopped on all three paths (success,
                // other status, error) so the list does not stay in a loading state.
                if (ret.getStatus() == 200) {
                    if (!append) {
                        articles.clear();
                    }
                    // currentPage advances even when the page has no items, so the next load-more
                    // asks for the following page number.
                    currentPage++;
                    sparseCounts.put(pageNo, pageNo);
    
                    if (ret.getData() != null && !ret.getData().isEmpty()) {
                        articles.addAll(ret.getData());
                    }
                    adapter.notifyDataSetChanged();
                    commentList.stopRefresh();
                    commentList.stopLoadMore();
                } else {
                    commentList.stopRefresh();
                    commentList.stopLoadMore();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                commentList.stopRefresh();
                commentList.stopLoadMore();
            }
        });
        request.setTag(requestTag);
        request.addToQueue();
    }

    /**
     * 下拉刷新
     */
    private void refresh() {
        // Clears the record of loaded pages and restarts at page 1 with append false, so the
        // response replaces the current articles.
        sparseCounts.clear();
        currentPage = 1;
        this.loadArticles(currentPage, false);
    }

    /**
     * 加载更多
     */
    private void loadMoreArticles() {
        // currentPage already points past the last loaded page: refresh sets it to 1, the page-1
        // response raises it to 2, and this call then asks for page 2.
        this.loadArticles(currentPage, true);
    }

    private class ArticleAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getArticle(position);
        }

        @Override
        public int getCount() {
            return articles.size();
        }

        public PoemArticle getArticle(int position) {
            return articles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ArticleViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_main_poem_article, parent, false);
                holder = new ArticleViewHolder();
                holder.avatar = (CircleImageView) convertView.findViewById(R.id.main_poem_article_portrait);
                holder.nickname = (TextView) convertView.findViewById(R.id.main_poem_article_nickname);
                holder.time = (TextView) convertView.findViewById(R.id.main_poem_article_time);
                holder.content = (TextView) convertView.findViewById(R.id.main_poem_article_content);
                holder.poemName = (TextView) convertView.findViewById(R.id.main_poem_article_poem_name);
                holder.commentCount = (TextView) convertView.findViewById(R.id.main_poem_article_comment_count);
                holder.praiseCount = (TextView) convertView.findViewById(R.id.main_poem_article_praise_count);
                holder.shareButton = (ImageView) convertView.findViewById(R.id.article_share_btn);
                convertView.setTag(holder);

                // 设置字体
                FontUtils.applyFont(getActivity(), holder.nickname, holder.time, holder.content, holder.poemName, holder.commentCount, holder.praiseCount);
            } else {
                holder = (ArticleViewHolder) convertView.getTag();
            }
            final PoemArticle article = getArticle(position);
            holder.nickname.setText(article.getCreatedNickname());
            // 显示小尺寸的圆头像
            String portrait = !TextUtils.isEmpty(article.getCreatedSportrait()) ? 
                    article.getCreatedSportrait() : 
                    ImageLoader.addThumbnailSuffix(article.getCreatedPortrait());
            ImageLoader.getInstance(getActivity().getApplicationContext()).loadCircleImage(portrait, holder.avatar, R.drawable.ic_launcher);
            String timeText = DeviceUtils.formatTime(article.getCreatedTime(), getActivity());
            holder.time.setText(timeText);
            String content = article.getContent();
            if (convertChinese) {
                content = chineseConverter.toTraditional(content);
            }
            holder.content.setText(content);

            // 加载诗词信息
            final PoemItem poemItem = poemCache.getPoem(article.getPoemId());
            // When getPoem returns null the row shows an empty poem name; the cache listener set
            // in onCreateView redraws the list once a poem is loaded.
            if (poemItem != null) {
                String fromText = getString(R.string.poem_name_from);
                String poemName = poemItem.title;
                if (convertChinese) {
                    poemName = chineseConverter.toTraditional(poemName);
                }
                // poem_name_from is a format string that receives the title, converted first when
                // traditional mode is on.
                poemName = String.format(fromText, poemName);
                holder.poemName.setText(poemName);
            } else {
                holder.poemName.setText("");
            }
            // Click listeners are set again on every bind because row views are recycled; each
            // closure captures the article of the current position.
            holder.poemName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int poemId = article.getPoemId();
                    openDetailActivity(poemId);
                }
            });

            // 根据点赞状态设置图标
            Drawable dr = null;
            if (article.getPraiseStatus() == 1) {
                dr = getResources().getDrawable(R.drawable.poem_like_pressed);
            } else {
                dr = getResources().getDrawable(R.drawable.poem_like_normal);
            }

            // setCompoundDrawables draws nothing without explicit bounds, so the drawable's
            // minimum size is used.
            dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
            holder.praiseCount.setCompoundDrawables(dr, null, null, null);
            holder.praiseCount.setText(String.valueOf(article.getPraise()));
            holder.praiseCount.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 统计
                    ErrorLogger.logEvent(getActivity().getApplicationContext(), "poem_article_praise_click");

                    if (praiseHelper == null) {
                        praiseHelper = new PraisePresenter(getActivity());
                    }
                    // The callback is set on every tap; the row position travels with the request
                    // and comes back in onSuccess so updatePraise can find the article.
                    praiseHelper.setCallback(PoemCommentFragment.this);
                    // 如果已经点赞了，则要取消，否则要发起点赞请求
                    if (article.getPraiseStatus() == 1) {
                        praiseHelper.praise(article.getArticleId(), Praisable.ACTION_UNPRAISE, position);
                    } else {
                        praiseHelper.praise(article.getArticleId(), Praisable.ACTION_PRAISE, position);
                    }
                }
            });

            holder.commentCount.setText(String.valueOf(article.getComment()));
            holder.shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String poemName = "";
                    // The title falls back to an empty string when the poem is not cached or has
                    // no title.
                    if (poemItem != null && !TextUtils.isEmpty(poemItem.title)) {
                        poemName = poemItem.title;
                    }
                    showShareDialog(poemName, article.getContent(), article.getCreatedNickname());
                }
            });

            // 设置字体
            FontUtils.applyFont(getActivity(), holder.nickname, holder.time, holder.content, holder.poemName, holder.commentCount, holder.praiseCount);
            return convertView;
        }
    }

    private class ArticleViewHolder {
        CircleImageView avatar;
        TextView nickname;
        TextView time;
        TextView content;
        TextView poemName;
        TextView commentCount;
        TextView praiseCount;
        ImageView shareButton;
    }


    @Override
    public void onSuccess(int op, int position) {
        // op is the action that succeeded; the argument order is swapped here because updatePraise
        // takes the position first.
        updatePraise(position, op);
    }

    @Override
    public void onFailure(int op) {
        // Only a failed praise shows a toast; a failed unpraise is silent.
        if (op == Praisable.ACTION_PRAISE) {
            // 点赞失败
            Toast.makeText(getActivity(), R.string.bbs_praise_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies a confirmed praise change to the local article without reloading. Praise sets status
     * 1 and adds one to a count floored at 0; unpraise sets status 0 and subtracts one, floored at
     * 0. Example: count -2 praised becomes 1, count 0 unpraised stays 0. A position outside the
     * current list, such as one from before a refresh that shortened it, is ignored.
     */
    private void updatePraise(int position, int praiseAction) {
        if (position < 0 || position >= articles.size()) {
            return;
        }

        PoemArticle article = articles.get(position);
        if (praiseAction == Praisable.ACTION_PRAISE) {
            // 点赞
            article.setPraiseStatus(1);
            int praise = article.getPraise();
            if (praise < 0) {
                praise = 0;
            }
            article.setPraise(praise + 1);
        } else if (praiseAction == Praisable.ACTION_UNPRAISE) {
            // 取消点赞
            article.setPraiseStatus(0);
            int praise = article.getPraise();
            praise = praise - 1;
            if (praise < 0) {
                praise = 0;
            }
            article.setPraise(praise);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Mode 1 turns traditional conversion on, any other mode turns it off, and null data
        // leaves the flag as it was.
        SettingsNotifier.ThemeState state = (SettingsNotifier.ThemeState) data;
        if (state != null) {
            if (state.getMode() == 1) {
                convertChinese = true;
            } else {
                convertChinese = false;
            }
        }
        // 定位当前位置
        int position = commentList.getFirstVisiblePosition();
        commentList.setAdapter(null);
        commentList.setAdapter(adapter);
        if (position > 0) {
            commentList.setSelection(position);
        }
    }

    /**
     * Drives the progress dialog for ShareUploader: shown when sharing starts, dismissed on
     * success or failure, with a failure toast only while an activity is still attached.
     */
    private ShareListener listener = new ShareListener() {

        @Override
        public void onStart(SharePlatform shareChannel) {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        public void onSuccess(SharePlatform shareChannel) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onFailure(SharePlatform shareChannel) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.file_upload_fail, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 显示分享弹出框
     */
    private void showShareDialog(final String poemName, final String content, final String author) {
        // Without a network, sharing stops here with a toast and no dialog is shown.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.network_disabled, Toast.LENGTH_SHORT).show();
            return;
        }

        ShareDialog dialog = new ShareDialog(getActivity());
        dialog.setListener(new ShareDialog.ShareSelectListener() {

            @Override
            public void onShareSelected(SharePlatform shareChannel) {
                // Created on the first selection and reused, so the listener is attached only
                // once.
                if (shareHelper == null) {
                    String title = getString(R.string.app_name);
                    String text = getString(R.string.share_content);
                    shareHelper = new ShareUploader(getActivity(), title, text);
                    shareHelper.setListener(listener);
                }

                // The template is read from assets once and fixed to type 1; only the text is
                // changed per share.
                if (shareImageMaker == null) {
                    Resources r = getResources();
                    AssetHelper assetHelper = new AssetHelper(r, getActivity().getApplicationContext());
                    // 分享图片
                    shareImageMaker = new PosterTemplate(assetHelper, r);
                    String json = DeviceUtils.readAssetText(getActivity(), "template_article/template_article.json");
                    shareImageMaker.loadTemplate(json);
                    shareImageMaker.setType(1);
                }
                shareImageMaker.setContent(poemName, content, author);

                ShareImageTask task = new ShareImageTask(shareChannel);
                // executeOnExecutor exists only from Honeycomb; the serial executor runs share
                // tasks one at a time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    task.execute();
                }

                // 统计
                if (getActivity() != null) {
                    ErrorLogger.logEvent(getActivity(), "poem_article_share_click");
                }
            }
        });
        dialog.show();
    }

    /**
     * Renders and saves the image off the main thread, then hands it to ShareUploader back on the
     * main thread.
     */
    private class ShareImageTask extends AsyncTask<Void, Void, ShareBitmapInfo> {
        private SharePlatform shareChannel;
 
        public ShareImageTask(SharePlatform shareChannel) {
            this.shareChannel = shareChannel;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected ShareBitmapInfo doInBackground(Void... params) {
            // 创建分享图片
            Bitmap bmp = shareImageMaker.createBitmap();

            // Files go under picture/ in the storage root, named by the current time to the
            // second, for example yyyy-MM-dd-14-05-09.jpg for a share at 14:05:09.
            String path = StoragePaths.rootPath + "picture/";
            String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + ".jpg";
            File destFile = new File(path + name);
            // 保存到本地
            boolean result = BitmapSaver.save(bmp, destFile, 100);

            // A failed save yields null, which onPostExecute treats as nothing to share.
            ShareBitmapInfo bitmapInfo = null;
            if (result) {
                bitmapInfo = new ShareBitmapInfo();
                bitmapInfo.bit = bmp;
                bitmapInfo.filePath = path + name;
            }

            return bitmapInfo;
        }

        @Override
        protected void onPostExecute(ShareBitmapInfo bitmapInfo) {
            super.onPostExecute(bitmapInfo);

            // For channels other than QZONE the dialog closes as soon as the image step ends,
            // whether or not the save worked.
            if (progressDialog != null && shareChannel != SharePlatform.QZONE) {
                // QZone的进度对话框在图片上传完成后才消失
                progressDialog.dismiss();
            }

            if (bitmapInfo != null) {
                // shareHelper is non-null here because onShareSelected creates it before starting
                // this task.
                shareHelper.share(bitmapInfo.bit, bitmapInfo.filePath, shareChannel);
            }
        }
    }

    /**
     * Sends the article as a Parcelable, plus the poem title only when the cache already has a
     * non-empty one; otherwise no title key is added.
     */
    private void openArticleDetail(PoemArticle article) {
        Intent intent = new Intent(getActivity(), PoemArticleDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("param_poem_article", article);
        PoemItem poem = poemCache.getPoem(article.getPoemId());
        if (poem != null && !TextUtils.isEmpty(poem.title)) {
            bundle.putString("param_poem_name", poem.title);
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void openDetailActivity(int poemId) {
        // Ids of 0 or below open nothing; before each launch the static DetailActivity.POEM_IDS is
        // replaced with a new empty LinkedHashSet.
        if (poemId > 0) {
            Intent intent = new Intent(getActivity(), DetailActivity.class);
            DetailActivity.POEM_IDS = new LinkedHashSet<>();
            intent.putExtra("_id", poemId);
            startActivity(intent);
        }
    }
}
