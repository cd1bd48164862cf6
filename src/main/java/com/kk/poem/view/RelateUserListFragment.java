/*
 * Shows a paged list of related users fetched from a configurable endpoint, with a button on each
 * row to follow or unfollow that user. The host sets baseUrl, listType and optional extra query
 * parameters before the view is created. onCreateView then wires pull-to-refresh to refresh and
 * load-more to loadMore, and both go through loadPage. Responses fill the shared users list that
 * UserAdapter reads, or swap in a one-row empty view when the first page is empty. Follow changes
 * update the RelatedUser objects in that list in place and redraw the adapter.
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
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.activity.LoginActivity;
import com.kk.poem.activity.MineInfoActivity;
import com.kk.poem.activity.NetUserInfoActivity;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.netbean.FocusUserListRet;
import com.kk.poem.net.netbean.RelatedUser;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.net.request.FocusUserListRequest;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.UrlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class RelateUserListFragment extends BaseFragment {
    private MultiListView listView;
    /**
     * The adapter for real rows. showEmptyView may replace it on the list for a while, and a
     * non-empty first page puts it back.
     */
    private UserAdapter adapter;
    
    private View emptyView;

    /**
     * Backing data for UserAdapter. It is cleared on each non-append response and extended by each
     * page that has data; row positions index into it directly.
     */
    private ArrayList<RelatedUser> users = new ArrayList<RelatedUser>();;

    private String baseUrl;
    
    /**
     * Query parameters appended before the paging ones, in insertion order. It stays null unless
     * setExtraParams got a non-empty map.
     */
    private LinkedHashMap<String , String> extraParams;
    
    /**
     * Set in onCreate. When true, the empty-view text is passed through textConverter.
     */
    private boolean traditionalMode;
    
    private ChineseConverter textConverter;
    
    //10:我的粉丝 11:我的关注 13:他人的粉丝 14:他人的关注
    private int listType;

    public RelateUserListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        
        // A failed dictionary load is only logged, tagged with the file and line of this method
        // taken from the top frame of a new Throwable, and the fragment carries on.
        textConverter = ChineseConverter.getInstance(getActivity());
        try {
            textConverter.loadDictionary();
        } catch (IOException e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(ste.getFileName() + ":" + ste.getLineNumber(),
                    e.toString());
        }
        
        if(NetworkUtils2.isTraditionalChinese(getActivity())){
            traditionalMode = true;
        }else{
            traditionalMode = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With no parent passed, the root view gets no layout params from the container.
        View rootView = inflater.inflate(R.layout.fragment_relate_user_list,
                null);
        listView = (MultiListView) rootView
                .findViewById(R.id.bbs_relate_user_list);

        adapter = new UserAdapter();
        listView.setAdapter(adapter);
        // Refresh always reloads page 1 and replaces the list; load-more appends the next page.
        listView.setOnRefreshListener(new MultiListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }

            @Override
            public void onLoadMore() {
                loadMore();
            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                RelatedUser user = (RelatedUser) parent
                        .getItemAtPosition(position);

                // The empty-view adapter's getItem returns null, so this check keeps a tap on the
                // empty placeholder from opening anything.
                if (user != null) {
                    openUserInfo(user.getUserId(), user.getNickname(), user.getPortrait());
                }
            }
        });

        // Without a connection nothing is requested here, and the list stays empty until a later
        // refresh.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            listView.startRefresh();
        }

        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Only LIST_TYPE_FANS and LIST_TYPE_FOCUS log an event; the other list types log nothing.
        if(this.listType == MineInfoActivity.LIST_TYPE_FANS){
            ErrorLogger.logEvent(this.getActivity()
                    .getApplicationContext(), "bbs_usercenter_fans");
        }else if(this.listType == MineInfoActivity.LIST_TYPE_FOCUS){
            ErrorLogger.logEvent(this.getActivity()
                    .getApplicationContext(), "bbs_usercenter_focus");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);     
    }

    public void setBaseUrl(String url) {
        this.baseUrl = url;
    }
    
    public void setListType(int listType){
        this.listType = listType;
    }
    
    /**
     * A null or empty map is ignored and any earlier map is kept. The map is stored by reference,
     * so later changes by the caller show up in the next request URL.
     */
    public void setExtraParams(LinkedHashMap<String , String> params){
        if(params!= null && !params.isEmpty()){
            extraParams = params;
        }
    }

    /**
     * Fetches one page of 20 users. For example, loadPage(2, true) adds the extra params to
     * baseUrl, then pageNo 2 and pageSize 20, signs the URL, and on success appends page 2's users
     * to the existing rows.
     */
    private void loadPage(final int page, final boolean append) {
        String url = baseUrl;
        if(extraParams != null && !extraParams.isEmpty()){
            for(Map.Entry<String , String > entry : extraParams.entrySet()){
                url = UrlBuilder.appendParam(url, entry.getKey(), entry.getValue());
            }
        }

        // The paging parameters go after the extra ones, and signUrl runs last, once every
        // parameter is in the URL.
        url = UrlBuilder.appendParam(url, "pageNo", "" + page);
        url = UrlBuilder.appendParam(url, "pageSize",
                String.valueOf(20));

        url = UrlBuilder.signUrl(url);

        FocusUserListRequest req = new FocusUserListRequest(url,
                new Response.Listener<FocusUserListRet>() {

                    @Override
                    public void onResponse(FocusUserListRet resp) {
                        // Clearing happens before the empty check, so a refresh that returns
                        // nothing also drops the old rows.
                        if (!append) {
                            users.clear();
                        }

                        // Only an empty first page shows the empty view; an empty later page just
                        // stops the spinners and keeps the rows. A null response skips this branch
                        // and adds nothing.
                        if (page == 1 && resp != null
                                && (resp.getData() == null || resp.getData().isEmpty())) {
                            listView.stopRefresh();
                            listView.stopLoadMore();
                            
                            showEmptyView();

                        } else {
                            if (resp != null && resp.getData() != null
                                    && !resp.getData().isEmpty()) {
                                users.addAll(resp.getData());
                            }

                            // Page 1 sets the real adapter again because showEmptyView may have
                            // replaced it; later pages only need a redraw.
                            if (page == 1) {
                                listView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }

                            listView.stopRefresh();
                            listView.stopLoadMore();
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The currentPage == page check stops the step-back from undoing a refresh
                        // that reset currentPage while this load-more was still in flight. A
                        // failed refresh leaves currentPage at 1.
                        if (append && currentPage == page) {
                            currentPage = page - 1;
                        }
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }
                });

        // Tagged with requestTag, so the requests from this fragment share one tag.
        req.setTag(requestTag);

        req.addToQueue();

    }

    private void refresh() {
        // refresh restarts at page 1. loadMore advances currentPage before requesting, and a
        // failed load-more steps it back, so the next load-more asks for the same page again.
        this.currentPage = 1;
        loadPage(currentPage, false);
    }

    /**
     * Advances before the request, so loadPage sees the new page number. For example, from page 2
     * this asks for page 3 with append true.
     */
    private void loadMore() {
        currentPage++;
        loadPage(currentPage, true);

    }
    
    /**
     * The empty view is inflated and labelled once, then reused. Its text is picked by listType
     * and converted to traditional script in traditionalMode; any other listType keeps the
     * layout's own text.
     */
    private void showEmptyView() {
        if (emptyView == null) {
            emptyView = getActivity().getLayoutInflater().inflate(
                    R.layout.item_nodata_view, null);

            TextView tv = (TextView) emptyView.findViewById(R.id.item_nodata_text);
            FontUtils.applyFont(getActivity(), tv);
            
            if(listType == MineInfoActivity.LIST_TYPE_FOCUS){
                String content = getString(R.string.mine_no_focus_user);
                tv.setText(traditionalMode ? textConverter.toTraditional(content) : content);
                
            }else if(listType == MineInfoActivity.LIST_TYPE_FANS){
                String content = getString(R.string.mine_no_fans_user);
                tv.setText(traditionalMode ? textConverter.toTraditional(content) : content);
            }else  if(listType == MineInfoActivity.LIST_TYPE_USER_FOCUS){
                String content = getString(R.string.user_no_focus_user);
                tv.setText(traditionalMode ? textConverter.toTraditional(content) : content);
            }else if(listType == MineInfoActivity.LIST_TYPE_USER_FANS){
                String content = getString(R.string.user_no_fans_user);
                tv.setText(traditionalMode ? textConverter.toTraditional(content) : content);
            }

        }

        // A new single-row adapter whose only row is emptyView; getItem returns null for it.
        listView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return emptyView;
            }
        });
    }

    /**
     * Reads users directly, so it must be notified or set again after users changes, as loadPage
     * and the follow callbacks do.
     */
    private class UserAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getUser(position);
        }

        @Override
        public int getCount() {
            return users.size();
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside users; only positions below
         * getCount are expected.
         */
        public RelatedUser getUser(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // New rows look up their views once and cache them in a ViewHolder on the tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.related_user_list_item, null);

                holder = new ViewHolder();

                holder.portrait = (CircleImageView) convertView
                        .findViewById(R.id.related_user_item_portrait);
                holder.nameText = (TextView) convertView
                        .findViewById(R.id.related_user_item_name);

                holder.focusButton = (ImageButton) convertView
                        .findViewById(R.id.related_user_item_focus_btn);
                holder.roleText = (TextView) convertView
                        .findViewById(R.id.related_user_item_role_text);
                
                holder.focusButton.setVisibility(View.VISIBLE);
                holder.roleText.setVisibility(View.GONE);

                convertView.setTag(holder);

                FontUtils.applyFont(getActivity(), holder.nameText, holder.roleText);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            final RelatedUser user = getUser(position);

            holder.nameText.setText(user.getNickname());
           
            // Prefers the small portrait URL and falls back to the full portrait with
            // ImageLoader's thumbnail suffix added.
            String purl = !TextUtils.isEmpty(user.getSportrait()) ?  user.getSportrait() : ImageLoader.addThumbnailSuffix(user.getPortrait());
            ImageLoader.getInstance(getActivity().getApplicationContext()).loadCircleImage(purl, holder.portrait,
                    R.drawable.ic_launcher);
            
            //复用的条目可能已被隐藏
            holder.focusButton.setVisibility(View.VISIBLE);
            //未关注
            if(user.getFollowStatus() == 1){
                holder.focusButton.setImageResource(R.drawable.bbs_item_focus_user_slt);
            }else if(user.getFollowStatus() == 2){
                //已关注
                holder.focusButton.setImageResource(R.drawable.bbs_item_focus_user_already_slt);
            }else if(user.getFollowStatus() == 3){
                holder.focusButton.setImageResource(R.drawable.bbs_item_focus_user_slt);

            }else if(user.getFollowStatus() == 4){
                holder.focusButton.setImageResource(R.drawable.bbs_item_focus_user_eachother_slt);
             
            }else if(user.getFollowStatus() == 0){
                // Status 0 hides the button, which is why it is made visible again above for every
                // row. Statuses 1, 3 and any unlisted value share one image.
                holder.focusButton.setVisibility(View.GONE);
            }else{
                holder.focusButton.setImageResource(R.drawable.bbs_item_focus_user_slt);
                
            }
            
            
           
            // A new listener on each bind captures this row's position, so a recycled view acts on
            // the user it now shows.
            holder.focusButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    toggleFollow(position);
                    
                }
            });
   
            return convertView;
        }
    }

    private class ViewHolder {
        CircleImageView portrait;
        TextView nameText;
        TextView roleText;

        ImageButton focusButton;

    }
    
    /**
     * Logged-out users are sent to login instead. Status 1 or 3 follows at once; 2 or 4 asks for
     * confirmation first and then unfollows; 0 or any other value does nothing. Success sets the
     * status locally, 2 after follow and 1 after unfollow, without reading the reply. Failure only
     * shows a network toast.
     */
    private void toggleFollow(int position) {     
        UserManager um = UserManager.getInstance(this.getActivity().getApplicationContext());
        if(!um.isLoggedIn()){
            // Nothing is queued here, so the follow needs another tap after login.
            openLogin();
        }else{
            // The position was captured at bind time, and a refresh may have cleared or shortened
            // users since then, so out-of-range taps are dropped.
            if(position < 0  || position >= users.size()){
                return;
            }
            
            final RelatedUser user = users.get(position);
            if(user.getFollowStatus() == 1 || user.getFollowStatus() == 3){
                 //关注
                 String url = UrlBuilder.appendParam("http://forum.example/api/profile/follow.do", "uid", user.getUserId());
                 BasicSecondRequest req = new BasicSecondRequest(url
                                 , new Response.Listener<BasicResp>() {

                     @Override
                     public void onResponse(BasicResp resp) {
                         // Updates the shared RelatedUser in place, so the redraw shows the
                         // followed image even when the earlier status was 3.
                         user.setFollowStatus(2);
                         if(adapter != null){
                             adapter.notifyDataSetChanged();
                         }
                        
                     }
                 }, new Response.ErrorListener() {

                     @Override
                     public void onErrorResponse(VolleyError error) {
                         // getActivity returns null once the fragment is detached, so the toast is
                         // skipped for replies that arrive after that.
                         if (getActivity() != null) {
                             Toast.makeText(getActivity(), R.string.network_disabled,
                                     Toast.LENGTH_SHORT).show();
                         }
                     }
                 });

                 req.addToQueue();
                
             }else if(user.getFollowStatus() == 2 || user.getFollowStatus() == 4){
                 //取消关注
                 final ConfirmDialog2 dialog = new ConfirmDialog2(getActivity());
                 dialog.setTitle(R.string.confirm_not_focus_user);
                 dialog.setOkText(R.string.ok);
                 dialog.setCancelText(R.string.cancel);
                 
                 dialog.setOkListener(new View.OnClickListener() {
                     
                     @Override
                     public void onClick(View v) {
                         String url = UrlBuilder.appendParam("http://forum.example/api/profile/unfollow.do", "uid", user.getUserId());
                         BasicSecondRequest req = new BasicSecondRequest(url
                                         , new Response.Listener<BasicResp>() {

                             @Override
                             public void onResponse(BasicResp resp) {
                                 // After unfollow the status is set to 1 even when it was 4, so
                                 // the row shows the plain follow image.
                                 user.setFollowStatus(1);
                                 if(adapter != null){
                                     adapter.notifyDataSetChanged();
                                 }
                             }
                         }, new Response.ErrorListener() {

                             @Override
                             public void onErrorResponse(VolleyError error) {
                                 if (getActivity() != null) {
                                     Toast.makeText(getActivity(), R.string.network_disabled,
                                             Toast.LENGTH_SHORT).show();
                                 }
                             }
                         });

                         req.addToQueue();
                     }
                 });
                 
                 dialog.setCancelListener(new View.OnClickListener() {
                     
                     @Override
                     public void onClick(View v) {
                         dialog.dismiss();
                     }
                 });
                 
                 dialog.show();

             }
        }
    }
    
    /**
     * An empty id does nothing. The signed-in user's own id opens MineInfoActivity with no extras.
     * Any other id opens NetUserInfoActivity with the id, plus nickname and portrait only when
     * they are non-empty.
     */
    private void openUserInfo(String userId , String nickname , String portrait) {
        if(TextUtils.isEmpty(userId)){
            return;
        }
        UserInfo loginInfo = UserManager.getInstance(
                getActivity().getApplicationContext()).getUserInfo();

        //如果是当前登录用户则跳转到个人信息页面
        if (loginInfo != null && userId.equals(loginInfo.getUserId())) {
            Intent intent = new Intent(getActivity(),
                    MineInfoActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(),
                    NetUserInfoActivity.class);
            intent.putExtra("bbs_param_user_id", userId);
            if(!TextUtils.isEmpty(nickname)){
                intent.putExtra("bbs_param_user_nickname", nickname);
            }
            if(!TextUtils.isEmpty(portrait)){
                intent.putExtra("bbs_param_user_portrait", portrait);
            }
            startActivity(intent);
        }

    }

    private void openLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("bbs_param_login_close_flag", true);
        startActivity(intent);

    }
}
