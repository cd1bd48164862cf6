/*
 * Shows one poem on a detail screen. The content area is a stack of PoemDetailFragment instances,
 * one per read type, switched by the function menu and by author clicks, and the bottom bar flips
 * between action buttons and an audio player. onCreate resolves the poem id from the "_id" extra
 * or a push bundle, builds the views and the first fragment, and finds the neighbouring poems in
 * the static POEM_IDS order. It then wires the shared PoemPlayController, a local broadcast
 * receiver, favorite sync and network requests, and onDestroy removes these registrations.
 * Playback events arrive in onPlayStateChanged and are mirrored into the seek bar and time labels
 * as per mille progress, while settings changes arrive through update and re-render text and
 * fragment themes.
 */
package com.kk.poem.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.content.shangxi.ShangxiPackageManager;
import com.kk.poem.content.yiwen.YiwenPackageManager;
import com.kk.poem.content.zhujie.ZhujiePackageManager;
import com.kk.poem.content.zuozhe.ZuozhePackageManager;
import com.kk.poem.download.AudioDownloadSettings;
import com.kk.poem.download.FontDownloadChecker;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.media.DimensionListener;
import com.kk.poem.media.PoemPlayController;
import com.kk.poem.media.PoemPlayItem;
import com.kk.poem.net.netbean.PoemArticleCountRet;
import com.kk.poem.net.netbean.UserPoemAudioRet;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.net.request.PoemArticleCountRequest;
import com.kk.poem.net.request.UserPoemAudioRequest;
import com.kk.poem.praise.ReadListPresenter;
import com.kk.poem.provider.SettingsProvider;
import com.kk.poem.account.ConditionRecorder;
import com.kk.poem.manager.sync.FavoriteEntry;
import com.kk.poem.service.PlayService;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.AssetHelper;
import com.kk.poem.util.BackgroundPrefs;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.FragmentUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.ShareBitmapUtils;
import com.kk.poem.util.ShareHelper;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.ConfirmDialog;
import com.kk.poem.view.GuideDialog;
import com.kk.poem.view.MoreMenuDialog;
import com.kk.poem.view.PoemDetailTextView;
import com.kk.poem.view.ShareDialog;
import com.lorvalin.favorite.SyncCallback;
import com.lorvalin.favorite.SyncListener;
import com.lorvalin.favorite.SyncManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * The activity is its own listener for view clicks, fragment callbacks, the more-menu dialog and
 * settings notifications, and it also passes itself to PoemPlayController.setListener so that
 * playback events reach onPlayStateChanged.
 */
public class DetailActivity extends BaseFragmentActivity implements OnClickListener, PoemDetailFragment.OnDetailFragmentListener, DimensionListener
														, MoreMenuDialog.MoreMenuListener, Observer{
	/**
	 * Each read type is used twice: as the type passed to PoemDetailFragment.newInstance and as
	 * the fragment manager tag, so findFragmentByTag(type) returns the fragment for that type.
	 */
	public static final String READ_TYPE_WEN = "read_type_wen";
	public static final String READ_TYPE_ZHU = "read_type_zhu";
	public static final String READ_TYPE_YI = "read_type_yi";
	public static final String READ_TYPE_SHANG = "read_type_shang";
	public static final String READ_TYPE_ZUO = "read_type_zuo";
	
	/**
	 * What values for MessageHandler; MSG_ENABLE_TOUCH is sent once from onCreate and
	 * MSG_SHOW_BLANK_GUIDE from the readlist guide's click callback.
	 */
	private static final int MSG_ENABLE_TOUCH = 100;
	private static final int MSG_SHOW_READLIST_GUIDE = 200;
	private static final int MSG_SHOW_BLANK_GUIDE = 300;
	
	private static final String TAG = "PoemDetailActivity";
	public static final int PICK_BACKGROUND_REQUEST = 200;		//Pick background
	/**
	 * Index 0 is the plain text shown on start, indexes 1 to 3 follow the zhushi, yiwen and
	 * shangxi buttons, and index 4 is reached only through onAuthorClick.
	 */
	private static String[] READ_TYPES = {READ_TYPE_WEN, READ_TYPE_ZHU, READ_TYPE_YI, READ_TYPE_SHANG, READ_TYPE_ZUO};
	/**
	 * Values returned by getPackageState. The click handlers give separate treatment only to
	 * UPGRADE_REQUIRED, INSTALLED and NOT_DOWNLOADED; every other state falls through to the
	 * "downloading" toast.
	 */
	private static final int PACKAGE_STATE_NONE = 0;
	private static final int PACKAGE_STATE_NOT_DOWNLOADED = 1;
	private static final int PACKAGE_STATE_DOWNLOADING = 2;
	private static final int PACKAGE_STATE_OFFLINE = 3;
	private static final int PACKAGE_STATE_INSTALLED = 4;
    private static final int PACKAGE_STATE_PAUSED = 5;
	private static final int PACKAGE_STATE_UPGRADE_REQUIRED = 6;
	
	private static final String ARTICLE_COUNT_PATH = "api/article/getPoemArticleCount.do";
    private static final String STAT_PATH = "api/stat/dot.do";
	private static final String AUDIO_LIST_PATH = "api/poem/audioList";

    //Push poem bundle
    private static final String PUSH_POEM_ID_KEY = "push_poem_id";
    /**
     * Static and ordered: the LinkedHashSet keeps insertion order and drops duplicates, so copying
     * it into a list in onCreate gives stable previous and next neighbours. It is shared by every
     * instance in the process, and saveReadHistory reads its size.
     */
    public static Set<Integer> POEM_IDS = new LinkedHashSet<Integer>();

	/**
	 * -1 means there is no neighbour in that direction, and the swipe handlers then show the
	 * first-poem or last-poem toast instead of navigating.
	 */
	private int prevPoemId = -1;
	private int nextPoemId = -1;
	
    private int poemId;
    private String poemTitle;
    private String poemAuthor;
    private String poemContent;
    /**
     * Holds the view id of the selected function button; 0 means none has been chosen yet or an
     * author attempt has reset it, and -2 marks the author fragment.
     */
    private int selectedFunctionId;
    /**
     * Both are filled by the loadAudioInfo response. hasUserAudio is only ever set to true, and
     * the nickname is used in the toast shown when playback starts.
     */
    private boolean hasUserAudio;
    private String audioCreatorNickname;
    /**
     * Set by setAudioAvailable from the fragment and passed into each PoemPlayItem that
     * playCurrentAudio builds.
     */
    private boolean audioAvailable;
	private boolean traditional;
    private ChineseConverter chineseConverter;
    private boolean nightMode;
    private AssetHelper themeResolver;
    /**
     * Name and alias of the current background; they are replaced by the saved config in initViews
     * or by a picker result in onActivityResult, and they are passed back to the picker and to the
     * more menu.
     */
    private String backgroundName = PickBackgroundActivity.DEFAULT_BACKGROUND;
    private String backgroundAlias = "默认背景";
    private FavoriteEntry favoritePoem;
    /**
     * Request ids derived from hashCode in onCreate; the sync callbacks compare against them so
     * that results for other screens' requests are ignored.
     */
    private int favAddId;
    private int favDelId;
    private int favCheckId;
    private boolean favorited = false;
    /**
     * Taken from the launch intent and forwarded on every swipe, so each neighbouring detail
     * screen keeps the same read-history behaviour.
     */
    private boolean updateRead;
    private ShareHelper shareHelper;
	
    private View detailLayout;
    private ViewFlipper barViewFlipper;
    private ImageButton backButton;
    private ImageButton audioButton;
    private ImageButton readlistButton;
    private ImageButton shareButton;
    private ImageButton moreButton;
    private View functionMenu;
    private PoemDetailTextView zhengwenButton;
    private PoemDetailTextView zhushiButton;
    private PoemDetailTextView yiwenButton;
    private PoemDetailTextView shangxiButton;
    private PoemDetailTextView recordListButton;
    private ImageButton recordButton;
    
    private TextView poemNameText;
    private TextView audioSourceText;
    private ImageButton playStartButton;
    private ImageButton downloadButton;
    private ImageButton loopButton;
    private ImageButton audioListButton;
    private ProgressBar loadingProgress;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar progressSeekBar;
    
    private TextView commentCountText;
    private GuideDialog readlistGuide;
    private GuideDialog blankClickGuide;
    
    /**
     * Filled in initViews. Indexes 0 to 3 line up with READ_TYPES 0 to 3, but index 4 holds the
     * record-list button, not the author type.
     */
    private PoemDetailTextView[] functionButtons = new PoemDetailTextView[5];
    
    private PoemPlayController playbackController;
    /**
     * True while the user drags the seek bar; onPlayStateChanged skips position updates meanwhile
     * so the thumb does not jump under the finger.
     */
    private boolean seekDragging;
    /**
     * Mirrors the controller's looping flag: read from it in initPlayerState and changed only when
     * setLooping reports success.
     */
    private boolean loopPlaying;
    private SyncListener favoriteListener = null;
    private ReadListPresenter readListPresenter;
    /**
     * Shared buffer for formatTime: the Formatter appends into timeBuilder, which is why
     * formatTime clears it before each use.
     */
    private StringBuilder timeBuilder;
    private Formatter timeFormatter;
    private ActionReceiver actionReceiver;
    private TextView readlistTipsText;
    
    /**
     * Tag set on every network request started here, so onDestroy can cancel all of them with one
     * cancelAll call.
     */
    private Object requestTag = new Object();
    
    /**
     * A static nested class holding only a WeakReference, so queued delayed messages do not keep a
     * closed activity reachable.
     */
    private static class MessageHandler extends Handler{
    	private WeakReference<DetailActivity> activityRef;
    	
    	public MessageHandler(DetailActivity activity){
    		activityRef = new WeakReference<DetailActivity>(activity);
    	}
    	
    	@Override
        public void handleMessage(Message msg){
     	   DetailActivity theActivity = activityRef.get();
     	   
     	   // Messages that arrive after the activity has been collected or has begun finishing are
     	   // dropped instead of touching dead views.
     	   if(null == theActivity || theActivity.isFinishing()){
     		   return;
     	   }
     	   
     	   switch(msg.what){
        	   case MSG_ENABLE_TOUCH:
        		   theActivity.touchEnabled = true;
        		   break;
			   case MSG_SHOW_READLIST_GUIDE:
     			   theActivity.showReadlistGuide();
     			   break;
			   case MSG_SHOW_BLANK_GUIDE:
				   theActivity.showBlankClickGuide();
     			   break;
        	   default:
        		   break;
     	   }
    	}
    };
    
    private MessageHandler messageHandler;
    /**
     * Stays false until MSG_ENABLE_TOUCH arrives 500 ms after onCreate; until then
     * dispatchTouchEvent swallows every touch.
     */
    private boolean touchEnabled = false;
    /**
     * Track length in milliseconds, with 0 meaning unknown. It is set by the first progress event
     * or by initPlayerState, reset by resetPlayerUi and on each new start, and is needed to turn
     * seek positions into times.
     */
    private int totalDuration = 0;
    
    /**
     * The seek bar works in per mille (0 to 1000). For example, progress 250 with a totalDuration
     * of 80000 ms maps to 20000 ms, shown as "00:20".
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener(){
    	// Updated only for user changes, so onStopTrackingTouch seeks to the last position the
    	// user chose, not to one set by playback updates.
    	int lastProgress;
    	
    	@Override
    	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
    		// Only the time label follows the drag; the actual seek waits until the finger lifts.
    		if(fromUser){
    			lastProgress = progress;
    			if(totalDuration > 0){
    				int millis = (int)(lastProgress / 1000.0F * totalDuration);
    				String curPlayTime = formatTime(millis);
    				if(null != currentTimeText){
    					currentTimeText.setText(curPlayTime);
    				}
    			}
    		}
    	}
    	
    	@Override
    	public void onStartTrackingTouch(SeekBar seekBar){
    		seekDragging = true;
    	}
    	
    	@Override
    	public void onStopTrackingTouch(SeekBar seekBar){
    		seekDragging = false;
    		// Seeks only for an in-range progress and a known duration; with totalDuration 0 the
    		// drag changes nothing in playback.
    		if(lastProgress >= 0 && lastProgress <= 1000){
    			if(totalDuration > 0){
    				int millis = (int)(lastProgress / 1000.0F * totalDuration);
    				if(null != playbackController){
    					playbackController.seekTo(millis);
    				}
    			}
    		}
    	}
    };
    
    /**
     * Registered on the local broadcast manager by registerDownloadReceiver. It handles two
     * actions: an audio download result and a text-size reset.
     */
    private class ActionReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			
			if(action.equals("com.kk.poem.action.broadcast_download_voice_finished")){
				int poem_id = intent.getIntExtra("param_download_voice_poem_id", 0);
				// Results for other poems are ignored, and so is a missing id extra, which
				// defaults to 0.
				if(poem_id > 0 && poem_id == poemId){
					boolean result = intent.getBooleanExtra("param_download_voice_result", false);
					// A failed download gives no feedback here; only success hides the download
					// button and shows a toast.
					if(result){
						if(null != downloadButton){
							downloadButton.setVisibility(View.GONE);
						}
						
						showToast(R.string.audio_downloaded);
					}
				}
			} else if(action.equals("com.kk.poem.action.broadcast_text_size_reset_by_configuration")){
				// Leaves through the back button's click so that the same cleanup runs as a user
				// back press (listener detach and possible service stop); finish is used directly
				// if the button was never bound.
				if(null != backButton){
					backButton.performClick();
				}else{
					finish();
				}
			}
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// A missing "_id" extra gives 0, which sends control to the push-bundle lookup below.
		poemId = getIntent().getIntExtra("_id", 0);
		updateRead = getIntent().getBooleanExtra("poem_param_update_read", false);
		
		boolean pushFlag = false;
		// Fallback for screens opened from a push: the id arrives as a string under
		// PUSH_POEM_ID_KEY and must be parsed.
		if(poemId <= 0){
			Intent poemIntent = getIntent();
            Bundle extras = poemIntent.getExtras();
			
            if(extras != null){
            	Set<String> keys = extras.keySet();
        		Iterator<String> it = keys.iterator();
        		
        		// The loop stops at the first non-empty value that parses; a malformed value
        		// resets poemId to 0 and is logged, leaving the activity to finish below.
        		while(it.hasNext()){
        			String key = it.next();
        			if(PUSH_POEM_ID_KEY.equals(key)){
        				String poemIdStr = extras.getString(key);
        				try{
        					if(!TextUtils.isEmpty(poemIdStr)){
        						poemId = Integer.parseInt(poemIdStr);
        						pushFlag = true;
        						break;
        					}
        				} catch(NumberFormatException nfe){
        					poemId = 0;
        					// Frame 0 of a fresh Throwable is onCreate itself, so the log key
        					// carries this file name and line number.
        					StackTraceElement stackElem = new Throwable().getStackTrace()[0];
							ErrorLogger.logError(stackElem.getFileName() + ":" + stackElem.getLineNumber(), nfe.toString());
        				}
        			}
        		}
            }
		}
		
		// Without a valid id the screen finishes before setContentView, so every view and helper
		// field stays unset.
		if(poemId <= 0){
			finish();
        }else{
        	// For push opens the locale and night mode are applied before the layout is inflated,
        	// so the inflated resources use them.
        	if(pushFlag){
                // push open, reset locale configuration
        		applyLocaleConfig();
            }
        	
	        setContentView(R.layout.ac_poem_detail);
	        //keep screen on
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        
	        // A failed dictionary load is only logged, and the screen still opens.
	        chineseConverter = ChineseConverter.getInstance(getApplicationContext());
			try{
				chineseConverter.loadDictionary();
			}catch(IOException e){
				StackTraceElement stackElem = new Throwable().getStackTrace()[0];
				ErrorLogger.logError(stackElem.getFileName() + ":" + stackElem.getLineNumber(), e.toString());
			}
			
			if(NetworkUtils2.isTraditionalChinese(getApplicationContext())){
				traditional = true;
			}else{
				traditional = false;
			}
			
			// Registers for settings changes delivered to update; onDestroy removes the
			// registration.
			SettingsNotifier.getInstance().addObserver(this);
			
			messageHandler = new MessageHandler(this);
	        // nightMode must be read before initViews, because initViews skips loading the saved
	        // background in night mode.
	        nightMode = SettingsProvider.isNightMode(this);
	        initViews();
	        
	        // Read history is recorded only for normal opens that asked for it, never for push
	        // opens.
	        if(!pushFlag && updateRead){
	        	saveReadHistory();
	        }
	        
	        initReadListPresenter();
	        
	        // Copies the ordered set to a list to find neighbours. Example: POEM_IDS [7, 12, 30]
	        // with poemId 12 gives index 1, prevPoemId 7 and nextPoemId 30. If the id is absent,
	        // index is -1, so there is no previous poem and the next one is the set's first id.
	        List<Integer> tmpList = new ArrayList<Integer>();
			tmpList.addAll(POEM_IDS);
			int index = tmpList.indexOf(poemId);
			int prevIndex = index - 1 >= 0 ? index -1 : -1;
			if(prevIndex >= 0){
				prevPoemId = tmpList.get(prevIndex);
			}
			int nextIndex = index + 1 < tmpList.size() ? index + 1 : -1;
			if(nextIndex >= 0){
				nextPoemId = tmpList.get(nextIndex);
			}
			
			// Touches are blocked for the first 500 ms; see dispatchTouchEvent.
			messageHandler.sendEmptyMessageDelayed(MSG_ENABLE_TOUCH, 500);
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			PoemDetailFragment poemFragment;
			
			// On a fresh start only the main text fragment is added. On restore the fragment
			// manager brings back the existing fragments, and because the traditional flag and
			// converter are applied through setters, they are set again on each one.
			if(null == savedInstanceState){
				poemFragment = PoemDetailFragment.newInstance(poemId, READ_TYPES[0]);
				poemFragment.setTraditional(traditional);
				poemFragment.setTextConverter(chineseConverter);
				ft.add(R.id.fragment_content_layout, poemFragment, READ_TYPES[0]);
				ft.show(poemFragment);
			}else{
				for(String readType : READ_TYPES){
					poemFragment = (PoemDetailFragment)fragmentManager.findFragmentByTag(readType);
					if(null != poemFragment){
						poemFragment.setTraditional(traditional);
						poemFragment.setTextConverter(chineseConverter);
					}
				}
			}
			ft.commit();
			
			// Formatter writing into timeBuilder, used by formatTime; the default locale decides
			// digit formatting.
			timeBuilder = new StringBuilder();
			timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
			
			// The service is started first, and then initPlayerState syncs the bar with any
			// playback of this poem that is already running.
			ensurePlayService();
			initPlayerState();
			if(AudioDownloadSettings.isAudioDownloaded(poemId)){
				audioSourceText.setText(R.string.audio_local);
			}else{
				audioSourceText.setText(R.string.audio_online);
			}
			
			registerDownloadReceiver();
			
			// The comment count and the stat ping are sent only if the network is up when the
			// screen is created; they are not retried later.
			if(NetworkUtils.isNetworkAvailable(this)){
				loadArticleCount();
				
				//Take statistics
	            sendStat();
			}
			
			ActivityTracker.track(this);
			
	        favorited = false;
			// The icon first shows "not favorited" until the status callback for favCheckId
			// arrives.
			favoritePoem = FavoriteEntry.create(poemId);
			updateReadlistIcon();
			
			// Example: if hashCode is 1000, the check id is 1000, the add id 1001 and the delete
			// id 1002. These ids must be set before registerFavoriteListener, which issues the
			// check request.
			int requestId = hashCode();
			favCheckId = requestId  + 0;
			favAddId = requestId + 1;
			favDelId = requestId + 2;
			registerFavoriteListener();
        }
    }
    
	private void initViews(){
		detailLayout = findViewById(R.id.detail_layout);
		barViewFlipper = (ViewFlipper)findViewById(R.id.detail_bar_viewflipper);
		// Child 0 holds the action buttons and child 1 the audio player; the audio button and
		// onBackPressed switch between them.
		barViewFlipper.setDisplayedChild(0);
		backButton = (ImageButton)findViewById(R.id.image_back);
		
		audioButton = (ImageButton)findViewById(R.id.bar_audio_btn);
		readlistButton = (ImageButton)findViewById(R.id.bar_readlist_btn);
		shareButton = (ImageButton)findViewById(R.id.bar_share_btn);
		moreButton = (ImageButton)findViewById(R.id.bar_more_btn);
		
		backButton.setOnClickListener(this);
		audioButton.setOnClickListener(this);
		readlistButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		findViewById(R.id.bar_poem_audio_id).setOnClickListener(this);
		
		functionMenu = findViewById(R.id.detail_function_menu);
		zhengwenButton = (PoemDetailTextView)findViewById(R.id.detail_function_zhengwen_btn);
		zhushiButton = (PoemDetailTextView)findViewById(R.id.detail_function_zhushi_btn);
		yiwenButton = (PoemDetailTextView)findViewById(R.id.detail_function_yiwen_btn);
		shangxiButton = (PoemDetailTextView)findViewById(R.id.detail_function_shangxi_btn);
		recordListButton = (PoemDetailTextView)findViewById(R.id.detail_function_record_list_btn);
		
		// All five slots must be filled before the first highlightFunctionButton call, because it
		// calls equals on every entry.
		functionButtons[0] = zhengwenButton;
		functionButtons[1] = zhushiButton;
		functionButtons[2] = yiwenButton;
		functionButtons[3] = shangxiButton;
		functionButtons[4] = recordListButton;
		
		highlightFunctionButton(zhengwenButton);
		
		zhengwenButton.setOnClickListener(this);
		zhushiButton.setOnClickListener(this);
		yiwenButton.setOnClickListener(this);
		shangxiButton.setOnClickListener(this);
		recordListButton.setOnClickListener(this);
		
		poemNameText = (TextView)findViewById(R.id.bar_poem_play_name);
		audioSourceText = (TextView)findViewById(R.id.bar_poem_play_online_text);
		audioSourceText.setOnClickListener(this);
		
		playStartButton = (ImageButton)findViewById(R.id.bar_poem_play_start_btn);
		downloadButton = (ImageButton)findViewById(R.id.bar_poem_download_btn);
		loopButton = (ImageButton)findViewById(R.id.bar_poem_play_circle_btn);
		audioListButton = (ImageButton)findViewById(R.id.bar_poem_audio_list_btn);
		recordButton = (ImageButton)findViewById(R.id.detail_function_record_btn);
		
		recordButton.setOnClickListener(this);
		
		loadingProgress = (ProgressBar)findViewById(R.id.bar_poem_play_loading_progressbar);
		playStartButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		loopButton.setOnClickListener(this);
		audioListButton.setOnClickListener(this);
		
		currentTimeText = (TextView)findViewById(R.id.bar_poem_play_curr_time_text);
		totalTimeText = (TextView)findViewById(R.id.bar_poem_play_total_time_text);
		progressSeekBar = (SeekBar)findViewById(R.id.bar_poem_play_seekbar);
		// The seek bar stays disabled until playback starts or initPlayerState finds this poem
		// active.
		progressSeekBar.setEnabled(false);
		progressSeekBar.setOnSeekBarChangeListener(seekListener);
		
		findViewById(R.id.detail_bar_comment_layout).setOnClickListener(this);
		commentCountText = (TextView)findViewById(R.id.detail_bar_comment_count_text);
		
		readlistTipsText = (TextView)findViewById(R.id.bar_readlist_add_tips_text);
		
		// A downloaded poem needs no download button.
		if(AudioDownloadSettings.isAudioDownloaded(poemId)){
        	downloadButton.setVisibility(View.GONE);
        }
		
		themeResolver = new AssetHelper(getResources(), getApplicationContext());
		
		// In night mode the background is left as the layout sets it. In day mode the saved
		// background is used only if it is named, is not the default and resolves to a drawable
		// (resId not 0); otherwise the plain main color is used.
		if(!nightMode){
			boolean loaded = false;
			BackgroundPrefs.BackgroundConfig bgConfig = new BackgroundPrefs.BackgroundConfig();
			BackgroundPrefs.load(this, bgConfig);
			if(!TextUtils.isEmpty(bgConfig.name)
							&& !PickBackgroundActivity.DEFAULT_BACKGROUND.equals(bgConfig.name)){
				int resId = themeResolver.getDrawableId(bgConfig.name);
				if(resId != 0){
					backgroundName = bgConfig.name;
					detailLayout.setBackgroundResource(resId);
					
					if(!TextUtils.isEmpty(bgConfig.alias)){
						backgroundAlias = bgConfig.alias;
					}else{
						backgroundAlias = "默认背景";
					}
					loaded = true;
				}
			}
			
			if(!loaded){
				detailLayout.setBackgroundColor(getResources().getColor(R.color.main_bg_color));
			}
		}
		
		// poemTitle is still unset at this point, so this call sets the button and label texts,
		// and the title follows in onPoemInfoReady.
		refreshTexts(traditional);
		
		FontUtils.applyFont(this, poemNameText, zhengwenButton, zhushiButton, yiwenButton, shangxiButton, 
				audioSourceText, currentTimeText, totalTimeText, commentCountText, readlistTipsText);
	}
	
	/**
	 * Forces the app locale and night mode onto this screen's resources when it is opened from a
	 * push. A font path containing "font_ksj.ttf" selects the French locale; otherwise the
	 * traditional setting picks traditional or simplified Chinese.
	 */
	private void applyLocaleConfig(){
		// 生效local
		Configuration cfg = getResources().getConfiguration();
		
		// 需要设置语言配置字体的特殊处理
		if (NetworkUtils2.getFontPath(getApplicationContext()).contains("font_ksj.ttf")){
			cfg.locale = Locale.FRENCH;
		} else {
			if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
				cfg.locale = Locale.TRADITIONAL_CHINESE;
			} else {
				cfg.locale = Locale.SIMPLIFIED_CHINESE;
			}
		}
		
		// 生效night preference 
		if (SettingsProvider.isNightMode(getApplicationContext())) {
			// The night bits are cleared before the new value is set, so YES and NO never end up
			// combined in uiMode.
			cfg.uiMode &= ~ Configuration.UI_MODE_NIGHT_MASK;
			cfg.uiMode |= Configuration.UI_MODE_NIGHT_YES;
		} else {
			cfg.uiMode &= ~ Configuration.UI_MODE_NIGHT_MASK;
			cfg.uiMode |= Configuration.UI_MODE_NIGHT_NO;
		}
		
		// 更新
		getResources().updateConfiguration(cfg, getResources().getDisplayMetrics());		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// The play controller is shared, so on every resume this screen marks recording off and
		// takes the listener slot back.
		if(null != playbackController){
			playbackController.setRecording(false);
			playbackController.setListener(this);
		}
		
		ErrorLogger.logEvent(this, "poem_detail_resume");
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Share results are forwarded first; shareHelper exists only after sharePoem has run.
		if(shareHelper != null){
			shareHelper.handleActivityResult(requestCode, resultCode, data);
		}
		
		// The name is applied only if it resolves to a drawable, and the default name shows the
		// plain color. The alias is updated on its own, and the pair is saved only when both
		// values are non-empty.
		if(requestCode == PICK_BACKGROUND_REQUEST && data != null){
			String resultName = data.getStringExtra("pick_background_param_result_name");
			String resultAlias = data.getStringExtra("pick_background_param_result_alias");
			
			if(!TextUtils.isEmpty(resultName)){
				int resId = themeResolver.getDrawableId(resultName);
				if(resId != 0){
					backgroundName = resultName;
					
					if(PickBackgroundActivity.DEFAULT_BACKGROUND.equals(resultName)){
						detailLayout.setBackgroundColor(getResources().getColor(R.color.main_bg_color));
					}else{
						detailLayout.setBackgroundResource(resId);
					}
				}
			}
			
			if(!TextUtils.isEmpty(resultAlias)){
				backgroundAlias = resultAlias;
			}
			
			if(!TextUtils.isEmpty(resultName) && !TextUtils.isEmpty(resultAlias)){
				BackgroundPrefs.BackgroundConfig newBgConfig = new BackgroundPrefs.BackgroundConfig();
				newBgConfig.name = resultName;
				newBgConfig.alias = resultAlias;
				BackgroundPrefs.save(this, newBgConfig);
			}
		}
	}
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// Returning true consumes the event, so nothing on the screen reacts during the startup
    	// delay.
    	if(!touchEnabled){
    		return true;
    	}else{
    		return super.dispatchTouchEvent(ev);
    	}
    }

	@Override
	public void onClick(View v){
		switch(v.getId()){
		
		case R.id.image_back:		//return
			// On back the listener is detached. If the main screen is gone and nothing is started
			// or playing, the play service is told to stop.
			if(null != playbackController){
				playbackController.setListener(null);
			}

			if(!MainActivity.isAlive){
				if(null != playbackController && !playbackController.isStarted() 
														&& !playbackController.isPlaying()){
					stopPlayServiceBroadcast();
				}
			}
			
			finish();
			break;
		
		case R.id.bar_audio_btn:
			if(null != barViewFlipper){
				barViewFlipper.setDisplayedChild(1);
			}
			
			ErrorLogger.logEvent(this, "poem_detail_play_click");
			
			break;
			
		case R.id.bar_readlist_btn:
		    // Only the request is sent here; favorited flips in the sync callbacks, and only when
		    // they report success.
		    if (favorited) {
		        SyncManager.getInstance(this).removeItem(favDelId, favoritePoem);
            } else {
                SyncManager.getInstance(this).addItem(favAddId, favoritePoem);
            }
			
			ErrorLogger.logEvent(this, "poem_detail_favorite_click");
			break;
			
		case R.id.bar_share_btn:
			sharePoem();
			ErrorLogger.logEvent(this, "poem_detail_share_click");
			break;
			
		case R.id.bar_more_btn:		//More
			showMoreMenu();
			ErrorLogger.logEvent(this, "poem_detail_font_click");
			break;
			
		case R.id.detail_function_zhengwen_btn:
			// Clicking the already selected button does nothing except log the event.
			if(selectedFunctionId == 0 || selectedFunctionId != zhengwenButton.getId()){
				selectedFunctionId = zhengwenButton.getId();
				highlightFunctionButton(zhengwenButton);
				switchFragment(READ_TYPES[0]);
			}
			
			ErrorLogger.logEvent(this, "poem_detail_zhengwen_click");
			break;
		
		case R.id.detail_function_zhushi_btn:
			if(selectedFunctionId == 0 || selectedFunctionId != zhushiButton.getId()){
				selectedFunctionId = zhushiButton.getId();
				highlightFunctionButton(zhushiButton);
				// The button is highlighted and selectedFunctionId changes even when no fragment
				// switch follows (an upgrade dialog, a package that is not ready, a download
				// prompt or a toast).
				int packageState = getPackageState("poem_zhujie");
				
				// Upgrade required shows the package dialog; installed switches only once the
				// package manager is ready; not downloaded asks before starting a download; any
				// other state shows the downloading toast.
				if(packageState == PACKAGE_STATE_UPGRADE_REQUIRED){	
					showPackageDialog("poem_zhujie");
				}else if(packageState == PACKAGE_STATE_INSTALLED){	
					if(ZhujiePackageManager.getInstance().isReady()){
						switchFragment(READ_TYPES[1]);
					}
				} else if(packageState == PACKAGE_STATE_NOT_DOWNLOADED){
					
					final ConfirmDialog confirmDialog = new ConfirmDialog(this);
					
					confirmDialog.setMessage(R.string.wifi_download_zhujie_package);
					confirmDialog.setConfirmListener(new OnClickListener(){
						@Override
						public void onClick(View v){
							DownloadActivity.startDownload("poem_zhujie", DetailActivity.this);
							Toast.makeText(DetailActivity.this, R.string.setting_download_downloading_text, Toast.LENGTH_SHORT).show();
							confirmDialog.dismiss();
						}
					});
					confirmDialog.show();
				} else{
					Toast.makeText(this, R.string.setting_download_downloading_text, Toast.LENGTH_SHORT).show();
				}
			}
			
			ErrorLogger.logEvent(this, "poem_detail_zhujie_click");
			break;
		
		case R.id.detail_function_yiwen_btn:
			// Same branches as the zhushi button, applied to the "poem_yiwen" package and
			// READ_TYPES[2].
			if(selectedFunctionId == 0 || selectedFunctionId != yiwenButton.getId()){
				selectedFunctionId = yiwenButton.getId();
				highlightFunctionButton(yiwenButton);
				int packageState = getPackageState("poem_yiwen");
				
				if(packageState == PACKAGE_STATE_UPGRADE_REQUIRED){
					showPackageDialog("poem_yiwen");
				}else if(packageState == PACKAGE_STATE_INSTALLED){	
					if(YiwenPackageManager.getInstance().isReady()){
						switchFragment(READ_TYPES[2]);
					}
				}else if(packageState == PACKAGE_STATE_NOT_DOWNLOADED){
					final ConfirmDialog confirmDialog = new ConfirmDialog(this);
					
					confirmDialog.setMessage(R.string.wifi_download_yiwen_package);
					confirmDialog.setConfirmListener(new OnClickListener(){
						@Override
						public void onClick(View v){
							DownloadActivity.startDownload("poem_yiwen", DetailActivity.this);
							Toast.makeText(DetailActivity.this, R.string.setting_download_downloading_text, Toast.LENGTH_SHORT).show();
							confirmDialog.dismiss();
						}
					});
					confirmDialog.show();
				}else{
					Toast.makeText(this, R.string.setting_download_downloading_text, Toast.LENGTH_SHORT).show();
				}
			}
			
			ErrorLogger.logEvent(this, "poem_detail_yiwen_click");
			break;
		
		case R.id.detail_function_shangxi_btn:
			// Same branches as the zhushi button, applied to the "poem_shangxi" package and
			// READ_TYPES[3].
			if(selectedFunctionId == 0 || selectedFunctionId != shangxiButton.getId()){
				selectedFunctionId = shangxiButton.getId();
				highlightFunctionButton(shangxiButton);
				int packageState = getPackageState("poem_shangxi");
				
				if(packageState == PACKAGE_STATE_UPGRADE_REQUIRED){	
					showPackageDialog("poem_shangxi");
				}else if(packageState == PACKAGE_STATE_INSTALLED){	
					if(ShangxiPackageManager.getInstance().isReady()){					
						switchFragment(READ_TYPES[3]);
					}
				}else if(packageState == PACKAGE_STATE_NOT_DOWNLOADED){	
					final ConfirmDialog confirmDialog = new ConfirmDialog(this);
					
					confirmDialog.setMessage(R.string.wifi_download_shangxi_package);
					confirmDialog.setConfirmListener(new OnClickListener(){
						@Override
						public void onClick(View v){
							DownloadActivity.startDownload("poem_shangxi", DetailActivity.this);
							Toast.makeText(DetailActivity.this, R.string.setting_download_downloading_text, Toast.LENGTH_SHORT).show();
							confirmDialog.dismiss();
						}
					});
					confirmDialog.show();
				}else{
					Toast.makeText(this, R.string.setting_download_downloading_text, Toast.LENGTH_SHORT).show();
				}
			}
			
			ErrorLogger.logEvent(this, "poem_detail_shangxi_click");
			break;
			
		case R.id.detail_bar_comment_layout:		//article
			// poemTitle may still be null if the fragment has not reported the poem info yet.
			Intent articleIntent = new Intent(this, PoemArticleActivity.class);
			articleIntent.putExtra("_id", poemId);
			articleIntent.putExtra("param_poem_name", poemTitle);
			startActivity(articleIntent);
			
			ErrorLogger.logEvent(this, "poem_detail_article_click");
			break;
		
		// Both views take the bar back to the action buttons.
		case R.id.bar_poem_audio_id:
		case R.id.bar_poem_play_online_text:
			if(null != barViewFlipper){
				barViewFlipper.setDisplayedChild(0);
			}
			break;
		
		case R.id.bar_poem_play_start_btn:          //play start
			
			PoemPlayItem poem = playbackController.getCurrentPoem();
			int currId = poem != null ? poem.getPoemId() : 0;
			
			boolean startFromBeginning = true;
			
			// startFromBeginning defaults to true when nothing is loaded. From the idle states 99,
			// 104 and 106 it starts, unless the item is remote and there is no network. In the
			// active states 100–103 it starts only if another poem is current; for this poem it
			// falls through to pause or resume below.
			if(poem != null){
				// 99, 104: stopped or finished; 106: interrupted
				if(playbackController.getState() == 99 || 
						playbackController.getState() == 104 || 
							playbackController.getState() == 106){
					if(poem.isRemote() && !NetworkUtils.isNetworkAvailable(getApplicationContext())){
		        		Toast.makeText(this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
		        		startFromBeginning = false;
		        	}
				}else if(playbackController.getState() == 101 || 
						playbackController.getState() == 100 || 
							playbackController.getState() == 103 || 
								playbackController.getState() == 102){
					if(currId != poemId){
                        startFromBeginning = true;
                    }else{
                        startFromBeginning = false;
                    }
				}
			}
			
        	// A new start resets the known duration, enables seeking, names the user who recorded
        	// the audio if there is one, and makes sure the service is running before queuing the
        	// poem.
        	if(startFromBeginning){
        		totalDuration = 0;
        		progressSeekBar.setEnabled(true);
        		
        		if(hasUserAudio && !TextUtils.isEmpty(audioCreatorNickname)){
        			Toast.makeText(this, "由用户「" + audioCreatorNickname + "」为您朗读", Toast.LENGTH_LONG).show();
                }
        		
        		ensurePlayService();
        		playCurrentAudio();
        	}else{
        		// Only this poem's playback is toggled: playing or progress states (101, 102)
        		// pause and paused (103) resumes. Loading (100), or an idle state blocked by no
        		// network, does nothing.
        		if(currId == poemId){
        			if(playbackController.getState() == 101 || 
        					playbackController.getState() == 102){
        				pausePlayback();
        			}else if(playbackController.getState() == 103){
        				resumePlayback();
        			}
        		}
        	}
			
			ErrorLogger.logEvent(this, "poem_detail_audio_play_click");
			break;
			
		case R.id.bar_poem_download_btn:		//Download audio
			downloadAudio();
			break;
			
		case R.id.bar_poem_play_circle_btn:		//Audio looping and not-looping
			// Looping changes only while audio is playing and the controller accepts it; otherwise
			// the click is just logged.
			boolean toLoop = !loopPlaying;
			if(null != playbackController && playbackController.isPlaying()){
				if(playbackController.setLooping(toLoop)){
					loopPlaying = toLoop;
					
					if(loopPlaying){
					    loopButton.setBackgroundResource(R.drawable.detail_bar_play_circle_pressed);
						showToast(R.string.audio_looping_start);
					}else{
					    loopButton.setBackgroundResource(R.drawable.detail_bar_play_circle_normal);
						showToast(R.string.audio_looping_stop);
					}
				}
			}
			
			ErrorLogger.logEvent(this, "poem_detail_audio_play_circle_click");
			break;
			
		case R.id.bar_poem_audio_list_btn:		//audio list
			openRecordListActivity();
			break;
			
		case R.id.detail_function_record_btn:
			openRecordActivity();
			break;
		
		case R.id.detail_function_record_list_btn:
			openRecordListActivity();
			ErrorLogger.logEvent(this, "poem_detail_audio_record_click");
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * The extras reuse the background picker's key names for title, author and content; the values
	 * are null until onPoemInfoReady has run.
	 */
	private void openRecordActivity(){
		Intent recordIntent = new Intent(this, PoemRecordActivity.class);
		recordIntent.putExtra("_id", poemId);
		recordIntent.putExtra("pick_background_param_poem_mingcheng", poemTitle);
		recordIntent.putExtra("pick_background_param_poem_author", poemAuthor);
		recordIntent.putExtra("pick_background_param_poem_content", poemContent);
		startActivity(recordIntent);
	}

	private void openRecordListActivity(){
		Intent listIntent = new Intent(this, PoemRecordArticleListActivity.class);
		listIntent.putExtra("_id", poemId);
		listIntent.putExtra("pick_background_param_poem_mingcheng", poemTitle);
		listIntent.putExtra("pick_background_param_poem_author", poemAuthor);
		listIntent.putExtra("pick_background_param_poem_content", poemContent);
		startActivity(listIntent);
	}
	
	/**
	 * Passing null deactivates every button. This is used when the author fragment is shown, which
	 * has no button of its own.
	 */
	private void highlightFunctionButton(PoemDetailTextView btn){
		if(btn != null){
			btn.setActivated(true);
		}
		
		for(PoemDetailTextView fButton : functionButtons){
			if(!fButton.equals(btn)){
				fButton.setActivated(false);
			}
		}
	}
	
	/**
	 * The presenter is shared (getInstance), and this screen only triggers a load of the read
	 * records.
	 */
	private void initReadListPresenter(){
		readListPresenter = ReadListPresenter.getInstance(this);
		readListPresenter.loadReadRecords();
	}

	
	/**
	 * Each callback acts only on its own request id. In onItemStatusLoaded, flag 0 with status 0
	 * means not favorited; in add and remove, flag 0 means success, shown by a tip that hides
	 * after 2000 ms, and any other flag gives a failure toast.
	 */
	private void registerFavoriteListener() {
        favoriteListener = new SyncCallback() {
            @Override
            public void onItemStatusLoaded(int requestId, int flag, int status) {
                if (requestId == favCheckId && flag == 0) {
                    if (status == 0) {
                        favorited = false;
                    } else {
                        favorited = true;
                    }
                    updateReadlistIcon();
                }
            }
            
            @Override
            public void onItemAdded(int requestId, int flag) {
                if (requestId == favAddId) {
                    if (flag == 0) {
                        favorited = true;
                        updateReadlistIcon();

                        readlistTipsText.setText(R.string.fav_add_success);
                        readlistTipsText.setVisibility(View.VISIBLE);
                        readlistTipsText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                readlistTipsText.setVisibility(View.GONE);
                            }
                        }, 2000);
                    } else {
                        Toast.makeText(DetailActivity.this, R.string.fav_add_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            
            @Override
            public void onItemRemoved(int requestId, int flag) {
                if (requestId == favDelId) {
                    if (flag == 0) {
                        favorited = false;
                        updateReadlistIcon();
                        
                        readlistTipsText.setText(R.string.fav_del_success);
                        readlistTipsText.setVisibility(View.VISIBLE);
                        readlistTipsText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                readlistTipsText.setVisibility(View.GONE);
                            }
                        }, 2000);
                    } else {
                        Toast.makeText(DetailActivity.this, R.string.fav_del_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        
        // The listener must be registered before the status query so the answer is not missed;
        // onDestroy removes it.
        SyncManager.getInstance(this).addListener(favoriteListener);
        SyncManager.getInstance(this).getItemStatus(favCheckId, favoritePoem);
    }
	
	private void updateReadlistIcon() {
	    if (favorited) {
	        readlistButton.setImageResource(R.drawable.detail_bar_readlist_added_slt);
        } else {
            readlistButton.setImageResource(R.drawable.detail_bar_readlist_slt);
        }
    }
	
	/**
	 * Example: 3725000 ms gives 1 hour, 2 minutes and 5 seconds, formatted "1:02:05"; 65000 ms has
	 * no hours and becomes "01:05". Clearing the builder first matters because the Formatter
	 * appends.
	 */
	private String formatTime(int millis){
		int seconds = (millis / 1000) % 60;
		int minutes = (millis / (1000 * 60)) % 60;
		int hours = millis / (1000 * 60 * 60);
		timeBuilder.setLength(0);
		
		return hours > 0 ? timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                				: timeFormatter.format("%02d:%02d", minutes, seconds).toString();
	}
	
	private void playCurrentAudio(){
		// Audio counts as remote whenever it has not been downloaded; the source label is updated
		// before the network check.
		boolean isRemote = !AudioDownloadSettings.isAudioDownloaded(poemId);
		
		if(isRemote){
			audioSourceText.setText(R.string.audio_online);
		}else{
			audioSourceText.setText(R.string.audio_local);
		}
		
		if(null != playbackController){
			// If the item is remote and there is no network, a toast is shown and nothing is
			// queued; with no controller nothing happens at all.
			PoemPlayItem poem = new PoemPlayItem(poemId, poemTitle, null, audioAvailable);
			if(poem.isRemote()){
				if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
					Toast.makeText(this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			playbackController.queuePoem(poem);
		}
	}
	
	private void pausePlayback(){
		if(null != playbackController){
			playbackController.pause();
		}
	}
	
	private void resumePlayback(){
		if(null != playbackController){
			playbackController.resume();
		}
	}
	
	@SuppressWarnings("unused")
	private void stopPlayback(){
		if(null != playbackController){
			playbackController.stop();
		}
		
        resetPlayerUi();
	}
	
	private void downloadAudio(){
		// Mobile data is checked before Wi-Fi. On mobile data the user's answer is stored: yes
		// allows mobile downloads and starts this one, no disallows them. On Wi-Fi the download
		// starts directly, and with neither network only a toast is shown.
		if(NetworkUtils.isMobileNetwork(getApplicationContext())){
			if(AudioDownloadSettings.isMobileDownloadAllowed()){
				startAudioDownload();
			}else{
				final ConfirmDialog confirmDialog = new ConfirmDialog(this);
				
				confirmDialog.setMessage(R.string.mobiledata_download_audio);
				confirmDialog.setCancelText(R.string.no);
				confirmDialog.setConfirmText(R.string.yes);
				confirmDialog.setCancelListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						AudioDownloadSettings.setMobileDownloadAllowed(false);
						confirmDialog.dismiss();
					}
				});
				
				confirmDialog.setConfirmListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						AudioDownloadSettings.setMobileDownloadAllowed(true);
						startAudioDownload();
						confirmDialog.dismiss();
					}
				});
				
				confirmDialog.show();
			}
		}else if(NetworkUtils.isWifiConnected(getApplicationContext())){
			startAudioDownload();
		}else{
			showToast(R.string.network_disabled);
		}
	}
	
	private void startAudioDownload(){
		AudioDownloadSettings settings = new AudioDownloadSettings();
		settings.download(this, poemId);
		
		// The state is read after the download call, and the toast depends on whether the poem is
		// now downloaded or downloading.
		if(AudioDownloadSettings.isAudioDownloaded(poemId) 
				|| AudioDownloadSettings.isAudioDownloading(poemId)){
			showToast(R.string.setting_download_downloading_text);
		}else{
			showToast(R.string.setting_download_download_start_text);
		}
	}
	
	/**
	 * Returns the player bar to its idle look; it does nothing if the views are not bound yet, as
	 * when onCreate finished early.
	 */
	public void resetPlayerUi(){
		if(null == currentTimeText || null == totalTimeText || null == progressSeekBar 
											|| null == playStartButton || null == loadingProgress){
			return;
		}
		
		currentTimeText.setText("00:00");
		totalTimeText.setText("00:00");
		totalDuration = 0;
		progressSeekBar.setProgress(0);
		progressSeekBar.setEnabled(false);
		playStartButton.setVisibility(View.VISIBLE);
        playStartButton.setBackgroundResource(R.drawable.detail_bar_play_big_slt);
		loadingProgress.setVisibility(View.GONE);
		audioButton.setImageResource(R.drawable.detail_bar_audio_slt);
	}
	
	/**
	 * Fields are overwritten only with non-empty values, so a later partial report keeps earlier
	 * data. The traditional conversion changes only the displayed title, not poemTitle.
	 */
	@Override
	public void onPoemInfoReady(String title, String author, String content){
		if(!TextUtils.isEmpty(title)){
			this.poemTitle = title;
		}
		
		if(!TextUtils.isEmpty(author)){
			this.poemAuthor = author;
		}
		
		if(!TextUtils.isEmpty(content)){
			this.poemContent = content;
		}
		
		if(!TextUtils.isEmpty(title)){
			if(traditional){
				title = chineseConverter.toTraditional(title);
			}
			
			poemNameText.setText(title);
		}
		
		FragmentManager fm = getSupportFragmentManager();
		PoemDetailFragment poemFragment;
		
		// Every existing fragment receives the title, even when it is empty.
		for(String readType : READ_TYPES){
			poemFragment = (PoemDetailFragment)fm.findFragmentByTag(readType);
			if(null != poemFragment){
				poemFragment.showTitle(title, traditional);
			}
		}
	}
	
	@Override
	public void setAudioAvailable(boolean available){
		audioAvailable = available;
		
		if(available){
			audioButton.setVisibility(View.VISIBLE);
			
		}else{
			audioButton.setVisibility(View.GONE);
			playStartButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			loopButton.setVisibility(View.GONE);
			loadAudioInfo();
		}
	}
	
	@Override
	public void onAuthorClick(){
		int packageState;
		
		// selectedFunctionId is reset to 0 first, so a failed attempt (dialog, toast or package
		// not ready) can be retried; -2 is stored only once the author fragment is actually shown.
		if(selectedFunctionId == 0 || selectedFunctionId != -2){
			selectedFunctionId = 0;
			packageState = getPackageState("poem_zuozhe");
			
			if(packageState == PACKAGE_STATE_UPGRADE_REQUIRED){
				showPackageDialog("poem_zuozhe");
			}else if(packageState == PACKAGE_STATE_INSTALLED){
				if(ZuozhePackageManager.getInstance().isReady()){
					selectedFunctionId = -2;
					switchFragment(READ_TYPES[4]);
					highlightFunctionButton(null);
					
					// The menu is shown 100 ms later, and only if it is hidden, so the author view
					// opens with the function menu visible.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable(){
						public void run(){
							if(!functionMenu.isShown()){
								showFunctionMenu();
							}
						}
					}, 100);
				}
			}else if(packageState == PACKAGE_STATE_NOT_DOWNLOADED){
				final ConfirmDialog confirmDialog = new ConfirmDialog(this);
				
				confirmDialog.setMessage(R.string.wifi_download_zuozhe_package);
				confirmDialog.setConfirmListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						DownloadActivity.startDownload("poem_zuozhe", DetailActivity.this);
						Toast.makeText(DetailActivity.this, R.string.setting_download_downloading_text, Toast.LENGTH_SHORT).show();
						confirmDialog.dismiss();
					}
				});
				confirmDialog.show();
			}else{
				Toast.makeText(this, R.string.setting_download_downloading_text, Toast.LENGTH_SHORT).show();
			}
		}
		
		ErrorLogger.logEvent(this, "poem_detail_zuozhe_click");
	}
	
	@Override
	public void onSwipeLeft(){
		// A left swipe toggles the function menu rather than navigating.
		if(functionMenu.isShown()){
			hideFunctionMenu();
		}else{
			showFunctionMenu();
		}
	}
	
	@Override
	public void onSwipeRight(){
		// Ignored while finishing, so quick repeated swipes do not start several screens.
		if(isFinishing()){
			return;
		}
		
		if(nextPoemId < 0){
			Toast.makeText(getApplicationContext(), getString(R.string.last_poem), Toast.LENGTH_SHORT).show();
		}else{
			// The next poem opens in a new instance carrying the same updateRead flag, and this
			// instance finishes so screens do not pile up.
			Intent intent = new Intent();
			intent.setClass(this, DetailActivity.class);
			intent.putExtra("_id", nextPoemId);
			intent.putExtra("poem_param_update_read", updateRead);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			finish();
		}
	}
	
	@Override
	public void onSwipeUp(){
		if(isFinishing()){
			return;
		}
		
		if(prevPoemId < 0){
			Toast.makeText(getApplicationContext(), getString(R.string.first_poem), Toast.LENGTH_SHORT).show();
		}else{
			// Mirror of onSwipeRight for the previous poem, with the opposite slide animation.
			Intent intent = new Intent();
			intent.setClass(this, DetailActivity.class);
			intent.putExtra("_id", prevPoemId);
			intent.putExtra("poem_param_update_read", updateRead);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			finish();
		}
	}
	
	private void loadAudioInfo(){
		// The response maps poem ids as strings to audio entries, so this poem is looked up by
		// String.valueOf(poemId).
		String url = UrlBuilder.appendParam("http://api.app.example/api/poem/audioList", "poemIds", String.valueOf(poemId));
		UserPoemAudioRequest audioRequest = new UserPoemAudioRequest(url, new Response.Listener<UserPoemAudioRet>(){
			@Override
			public void onResponse(UserPoemAudioRet response){
				if(response.getStatus() == 200){
					if(response.getData() != null && response.getData().getAudios() != null
																&& !response.getData().getAudios().isEmpty()){
						UserPoemAudioRet.Audio audio = response.getData().getAudios().get(String.valueOf(poemId));
						if(audio != null){
							// hasUserAudio becomes true only if the entry has a non-empty audio
							// value; the nickname is stored even when it does not.
							if(!TextUtils.isEmpty(audio.getAudio())){
								hasUserAudio = true;
							}
							
							audioCreatorNickname = audio.getCreatedNickname();
						}
					}
					
					// With user audio the audio, play and loop buttons are shown while download
					// stays hidden; without it every player control is hidden. Errors leave the
					// controls as setAudioAvailable left them.
					if(hasUserAudio){
						audioButton.setVisibility(View.VISIBLE);
						playStartButton.setVisibility(View.VISIBLE);
						downloadButton.setVisibility(View.GONE);
						loopButton.setVisibility(View.VISIBLE);
					}else{
						audioButton.setVisibility(View.GONE);
						playStartButton.setVisibility(View.GONE);
						downloadButton.setVisibility(View.GONE);
						loopButton.setVisibility(View.GONE);
					}
				}
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error){
			}
		});
		
		audioRequest.addToQueue();
	}
	
	private void showFunctionMenu(){
		// The visibility changes at once and the attached animation plays on top of it.
		Animation menuAnimtion = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_from_bottom);
		functionMenu.setAnimation(menuAnimtion);
		functionMenu.setVisibility(View.VISIBLE);
		menuAnimtion.startNow();
	}
	
	private void hideFunctionMenu(){
		Animation menuAnimtion = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.out_to_bottom);
		functionMenu.setAnimation(menuAnimtion);
		functionMenu.setVisibility(View.GONE);
		menuAnimtion.startNow();
	}
	
	/**
	 * Show and hide fragment
	 * 
	 * @param readType		Fragment type
	 */
	private void switchFragment(String readType){
		// Hides every other existing fragment, then shows the target or creates it on first use. A
		// new fragment gets the converter and, if known, the title. commitAllowingStateLoss lets
		// the switch run even after the state has been saved.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		PoemDetailFragment poemFragment;
		
		for(String tmpType : READ_TYPES){
			poemFragment = (PoemDetailFragment)fm.findFragmentByTag(tmpType);
			if(null != poemFragment){
				if(tmpType.equals(readType)){
					continue;
				}
				
				ft.hide(poemFragment);
			}
		}
		
		poemFragment = (PoemDetailFragment)fm.findFragmentByTag(readType);
		if(null != poemFragment){
			ft.show(poemFragment);
		}else{
			poemFragment = PoemDetailFragment.newInstance(poemId, readType);
			poemFragment.setTraditional(traditional);
			poemFragment.setTextConverter(chineseConverter);
			if(!TextUtils.isEmpty(poemTitle)){
				poemFragment.showTitle(poemTitle, traditional);
			}
			
			ft.add(R.id.fragment_content_layout, poemFragment, readType);
			ft.show(poemFragment);
		}
		
		ft.commitAllowingStateLoss();
	}
	
	@SuppressWarnings("unused")
	private void refreshFragmentVisibility(){
		// Picks the visible fragment from selectedFunctionId; for -2 or a record-list id none of
		// the branches match, so every fragment ends up hidden.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		PoemDetailFragment poemFragment;
		
		for(String tmpType : READ_TYPES){
			poemFragment = (PoemDetailFragment)fm.findFragmentByTag(tmpType);
			if(null != poemFragment){
				ft.hide(poemFragment);
			}
		}
		
		poemFragment = null;
		
		if(selectedFunctionId == 0 || selectedFunctionId == zhengwenButton.getId()){
			poemFragment = (PoemDetailFragment)fm.findFragmentByTag(READ_TYPES[0]);
		}else if(selectedFunctionId == zhushiButton.getId()){
			poemFragment = (PoemDetailFragment)fm.findFragmentByTag(READ_TYPES[1]);
		}else if(selectedFunctionId == yiwenButton.getId()){
			poemFragment = (PoemDetailFragment)fm.findFragmentByTag(READ_TYPES[2]);
		}else if(selectedFunctionId == shangxiButton.getId()){
			poemFragment = (PoemDetailFragment)fm.findFragmentByTag(READ_TYPES[3]);
		}
		
		if(null != poemFragment){
			ft.show(poemFragment);
		}
		
		ft.commitAllowingStateLoss();
	}
	
	private void showMoreMenu(){
		// The dialog reports back through onFontSizeChanged and openBackgroundPicker.
		MoreMenuDialog menuDialog = new MoreMenuDialog(this);
		menuDialog.setListener(this);
		menuDialog.setChineseOptions(traditional, chineseConverter);
		menuDialog.setPoemId(poemId);
		menuDialog.setNightMode(nightMode);
		menuDialog.setBackgroundAlias(backgroundAlias);
		menuDialog.show();
	}
	
	private void applyFontSize(int level){
		FragmentManager fm = getSupportFragmentManager();
		PoemDetailFragment poemFragment;
		// Only fragments that already exist are updated.
		for(String readType : READ_TYPES){
			poemFragment = (PoemDetailFragment)fm.findFragmentByTag(readType);
			if(null != poemFragment){
				poemFragment.setTextSizeLevel(level);
			}
		}
	}
	
	@Override
	public void onFontSizeChanged(int level){
		applyFontSize(level);
	}
	
	@Override
	public void openBackgroundPicker(){
		// The picker is offered only in day mode; its result comes back to onActivityResult under
		// PICK_BACKGROUND_REQUEST.
		if(!nightMode){
			Intent bgIntent = new Intent(this, PickBackgroundActivity.class);
			
			if(TextUtils.isEmpty(backgroundName)){
				backgroundName = PickBackgroundActivity.DEFAULT_BACKGROUND;
			}
			
			bgIntent.putExtra("pick_background_param_result_name", backgroundName);
			bgIntent.putExtra("pick_background_param_poem_mingcheng", poemTitle);
			bgIntent.putExtra("pick_background_param_poem_author", poemAuthor);
			bgIntent.putExtra("pick_background_param_poem_content", poemContent);
			startActivityForResult(bgIntent, PICK_BACKGROUND_REQUEST);
		}
	}
	
	/**
	 * Expects data to be a SettingsNotifier.ThemeState. Fonts are reapplied first, then the labels
	 * are re-rendered, and the theme state is passed to every existing fragment.
	 */
	@Override
	public void update(Observable observable, Object data){
		FontUtils.applyFont(this, poemNameText, zhengwenButton, zhushiButton, yiwenButton, shangxiButton, 
				audioSourceText, currentTimeText, totalTimeText, commentCountText, readlistTipsText);
		
		// mode 1 means traditional Chinese
		if(((SettingsNotifier.ThemeState)data).getMode() == 1){
			traditional = true;
			refreshTexts(traditional);
		}else{
			traditional = false;
			refreshTexts(traditional);
		}
		
		FragmentManager fm = getSupportFragmentManager();
		PoemDetailFragment poemFragment;
		for(String readType : READ_TYPES){
			poemFragment = (PoemDetailFragment)fm.findFragmentByTag(readType);
			if(null != poemFragment){
				poemFragment.applyDisplayMode((SettingsNotifier.ThemeState)data);
			}
		}
	}
	
	/**
	 * Re-renders the title and fixed labels. The comment label is reset to the empty-count text
	 * here, so a count loaded earlier is replaced. The audio source label is converted only in
	 * traditional mode and only when it is not showing the local text.
	 */
	private void refreshTexts(boolean traditional){
		String name = poemTitle;
		if(traditional){
			name = chineseConverter.toTraditional(name);
		}
		
		if(!TextUtils.isEmpty(name)){
			poemNameText.setText(name);
		}
		
		String content = getString(R.string.poem_content);
		String zhushi = getString(R.string.poem_zhushi);
		String yiwen = getString(R.string.poem_yiwen);
		String shangxi = getString(R.string.poem_shangxi);
		
		if(traditional){
			content = chineseConverter.toTraditional(content);
			zhushi = chineseConverter.toTraditional(zhushi);
			yiwen = chineseConverter.toTraditional(yiwen);
			shangxi = chineseConverter.toTraditional(shangxi);
		}
		
		zhengwenButton.setText(content);
		zhushiButton.setText(zhushi);
		yiwenButton.setText(yiwen);
		shangxiButton.setText(shangxi);
		
		String comment = getString(R.string.poem_article_count_empty);
		if(traditional){
			comment = chineseConverter.toTraditional(comment);
		}
		commentCountText.setText(comment);
		
		String online = getString(R.string.audio_online);
		String local = getString(R.string.audio_local);
		if(!audioSourceText.getText().toString().equals(local)){
			if(traditional){
				online = chineseConverter.toTraditional(online);
				audioSourceText.setText(online);
			}
		}
	}
	
	private void initPlayerState(){
		// The controller is created lazily and reused afterwards, so the playback buttons can rely
		// on it after onCreate.
		if(playbackController == null){
	        playbackController = PoemPlayController.getInstance(getApplicationContext());
        }
		playbackController.setListener(this);
		int state = playbackController.getState();
		PoemPlayItem currPoem = playbackController.getCurrentPoem();
        // The bar reflects the player only if the controller's current poem is this one and is
        // loading (100), playing (101), updating progress (102) or paused (103).
        if(currPoem != null && currPoem.getPoemId() == poemId){
        	if(state == 101 || 
					state == 102 || 
						state == 100 || 
							state == 103){
            	if(null != barViewFlipper){
					barViewFlipper.setDisplayedChild(1);
				}
            	
            	audioButton.setImageResource(R.drawable.detail_bar_audio_big_activited);
            	progressSeekBar.setEnabled(true);
            	loopPlaying = playbackController.isLooping();
            	
            	if(loopPlaying){
            	    loopButton.setBackgroundResource(R.drawable.detail_bar_play_circle_pressed);
                }else{
                    loopButton.setBackgroundResource(R.drawable.detail_bar_play_circle_normal);
                }
            	
            	// Playing states show the pause icon, loading shows the spinner, and paused
            	// restores the stored position and duration.
            	if(state == 101 || state == 102){
            	    playStartButton.setBackgroundResource(R.drawable.detail_bar_pause_big_slt);
            		loadingProgress.setVisibility(View.GONE);
            	}else if(state == 100){
            		playStartButton.setVisibility(View.INVISIBLE);
            		loadingProgress.setVisibility(View.VISIBLE);
            	}else{
            		// timeArr[0] is the position and timeArr[1] the duration, both in ms. Progress
            		// is per mille, as in the play notification. Example: 45000 of 90000 gives 500.
            		long[] timeArr = new long[2];
                    playbackController.getPlayTime(timeArr);
                    
                    if(timeArr[0] > 0){
                    	String curPlayTime = formatTime((int)timeArr[0]);
	                    currentTimeText.setText(curPlayTime);
                    }
                    
                    if(timeArr[1] > 0){
                    	totalDuration = (int)timeArr[1];
	                    String duration = formatTime((int)timeArr[1]);
	    		    	totalTimeText.setText(duration);
                    }
                    
                    if(timeArr[1] > 0){
	                    long progress = 1000L * timeArr[0] / timeArr[1];
	                    progressSeekBar.setProgress((int)progress);
                    }
    		    	
            		playStartButton.setBackgroundResource(R.drawable.detail_bar_play_big_slt);
            	}
            }
        }
	}
	
	@Override
	public void onPlayStateChanged(int state, int currPos, int totalDuration, int bufPer, PoemPlayItem poem){
		// Events for other poems are ignored; poem must not be null here.
		if(this.poemId != poem.getPoemId()){
			return;
		}
		
		String playTime;
		
		switch(state){
		
		case 99:
		case 104:		//Stopped or finished
        	playStartButton.setBackgroundResource(R.drawable.detail_bar_play_big_slt);
        	resetPlayerUi();
			break;
		case 100:		//Loading
        	playStartButton.setVisibility(View.INVISIBLE);
        	loadingProgress.setVisibility(View.VISIBLE);
			break;
		case 101:		//Playing
        	playStartButton.setVisibility(View.VISIBLE);
        	playStartButton.setBackgroundResource(R.drawable.detail_bar_pause_big_slt);
        	loadingProgress.setVisibility(View.GONE);
        	progressSeekBar.setEnabled(true);
        	audioButton.setImageResource(R.drawable.detail_bar_audio_big_activited);
			break;
			
		case 103:		//paused
        	playStartButton.setBackgroundResource(R.drawable.detail_bar_play_big_slt);
        	break;
        	
		case 106:		//Interrupted
			Toast.makeText(this, R.string.poem_play_fail, Toast.LENGTH_SHORT).show();
        	playStartButton.setBackgroundResource(R.drawable.detail_bar_play_big_slt);
        	resetPlayerUi();
        	break;
	    	
		case 102:		//Update progress
			// The parameter totalDuration shadows the field. The first progress event stores it in
			// the field and the total label; later events reuse that value.
			if(this.totalDuration == 0){
				playTime = formatTime(totalDuration);
                if(totalTimeText != null){
        			this.totalDuration = totalDuration;
                	totalTimeText.setText(playTime);
                }
        	}
        	
        	if(!seekDragging){		//Update time if it's not be touching
        		playTime = formatTime(currPos);
            	if(null != currentTimeText){
            		currentTimeText.setText(playTime);
            	}
            	
            	// Example: currPos 30000 with totalDuration 120000 gives progress 250.
            	if(null != progressSeekBar && totalDuration > 0){
	                long progress = 1000L * currPos / totalDuration;
	            	progressSeekBar.setProgress((int)progress);
            	}
        	}
			
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * The checks run in order and the first match wins. Upgrade-required is only considered for an
	 * installed package, and offline or not downloaded is decided only when none of the earlier
	 * checks match.
	 */
	private int getPackageState(String packageName){
		// NONE is only the starting value, because every branch below assigns a state.
		int state = PACKAGE_STATE_NONE;
		if(FontDownloadChecker.isDownloading(packageName)){
			state = PACKAGE_STATE_DOWNLOADING;
		}else if(FontDownloadChecker.isPaused(packageName)){
            state = PACKAGE_STATE_PAUSED;
        }else if(FontDownloadChecker.isInstalled(packageName)){
			if(FontDownloadChecker.isUpgradeRequired(packageName)){
				state = PACKAGE_STATE_UPGRADE_REQUIRED;
			}else{
				state = PACKAGE_STATE_INSTALLED;
			}
		}else{
			if(FontDownloadChecker.isOffline(this, packageName)){
				state = PACKAGE_STATE_OFFLINE;
			}else{
				state = PACKAGE_STATE_NOT_DOWNLOADED;
			}
		}
		
		return state;
	}
	
	private void showPackageDialog(final String packageName){
		// A package that is already downloading gets a toast. On mobile data the download prompt
		// is used, on another network the upgrade tip, and with no network a toast is shown and no
		// dialog opens.
		if(FontDownloadChecker.isDownloading(packageName)){
			Toast.makeText(this, R.string.package_downloading_before_dialog, Toast.LENGTH_SHORT).show();
		}else{
			int promptRes;
			if(NetworkUtils.isMobileNetwork(this)){
				promptRes = DownloadActivity.getDownloadPromptRes(packageName);
			}else if(NetworkUtils.isNetworkAvailable(this)){
				promptRes = getUpgradeTipRes(packageName);
			}else{
				Toast.makeText(this, R.string.without_network_to_download, Toast.LENGTH_SHORT).show();
				return;
			}
			
			final ConfirmDialog confirmDialog = new ConfirmDialog(this);
			confirmDialog.setMessage(promptRes);
			confirmDialog.setCancelText(R.string.no);
			confirmDialog.setConfirmText(R.string.yes);
			confirmDialog.setCancelListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					confirmDialog.dismiss();
				}
			});
			confirmDialog.setConfirmListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					// Confirming starts the download only when DeviceUtils.canDownload allows
					// it; the dialog closes either way.
					if(DeviceUtils.canDownload(DetailActivity.this, packageName)){
						FontDownloadChecker.startDownload(DetailActivity.this, packageName, false);
						Toast.makeText(DetailActivity.this, R.string.package_download_start, Toast.LENGTH_SHORT).show();
					}
					confirmDialog.dismiss();
				}
			});
			confirmDialog.show();
		}
	}
	
	public static int getUpgradeTipRes(String packageName){
		int res = 0;
		
		// zuozhe is matched with contains and the others with equals. An unknown name triggers the
		// debug assertion and returns 0.
		if(packageName.equals("poem_zhujie")){
			res = R.string.wifi_upgrade_zhujie_package;
		}else if(packageName.equals("poem_yiwen")){
			res = R.string.wifi_upgrade_yiwen_package;
		}else if(packageName.equals("poem_shangxi")){
			res = R.string.wifi_upgrade_shangxi_package;
		}else if(packageName.contains("poem_zuozhe")){
			res = R.string.wifi_upgrade_zuozhe_package;
		}else if(packageName.equals("poem_full")){
			res = R.string.wifi_upgrade_poem_full_package;
		}else{
			DebugCheck.assertNotReachedMessage(packageName);
		}
		
		return res;
	}
	
	private void saveReadHistory(){
		// The size minus one must be between 1 and 2000, so the set must hold 2 to 2001 ids.
		// Example: a set with one id gives 0 and nothing is recorded.
		int totalCount = POEM_IDS.size() - 1;
		if(totalCount > 0 && totalCount <= 2000){
			ConditionRecorder recorder = ConditionRecorder.getInstance(getApplicationContext());
			recorder.record(this.poemId);
			recorder.save();
		}
	}
	
	public void sharePoem(){
	    // The helper is created once and kept, so onActivityResult can forward share results to
	    // it.
	    if(shareHelper == null){
	        shareHelper = new ShareHelper(this);
        }
	    
	    ShareDialog shareDialog = new ShareDialog(this);
	    shareDialog.setListener(new ShareDialog.ShareSelectListener(){
	        @Override
	        public void onShareSelected(ShareHelper.SharePlatform platform){
	            String title = getString(R.string.share_title);
	            if (poemTitle != null) {
	                title = poemTitle;
                }
	            
	            String content = getString(R.string.share_content);
	            Bitmap bitmap = null;
	            try {
                    // A NullPointerException while capturing the screen is logged, and the
                    // launcher icon is used as the image instead.
                    bitmap = ShareBitmapUtils.capture(DetailActivity.this);
                } catch (NullPointerException e) {
                    StackTraceElement stackElem = new Throwable().getStackTrace()[0];
                    ErrorLogger.logError(stackElem.getFileName() + ":" + stackElem.getLineNumber(), e.toString());
                }
                
	            if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                }
                
                // The token is the hex digest of the poem id followed by a fixed string; the link
                // carries both the id and the token.
                String text = poemId + "YOUR_SHARE_TOKEN_SALT";
                String md5 = DeviceUtils.hexDigest(text.getBytes());
                String lastUrl = "http://dict.app.example/client/poemdownload?id=" + poemId + "&token=" + md5;
                
                // For SINA the title and url arguments are empty and the link is appended to the
                // content text; other platforms receive the title, content and link separately.
                if(platform == ShareHelper.SharePlatform.SINA){
	                shareHelper.share(platform, "", content + lastUrl, bitmap, "");
                }else{
                	shareHelper.share(platform, title, content, bitmap, lastUrl);
                }
	        };
	    });
	    
	    shareDialog.show();
	}
	
	private void showReadlistGuide(){
		// Guide type 3; clicking it schedules the blank-click guide 200 ms later through the
		// handler. Both guides are dismissed in onDestroy.
		readlistGuide = new GuideDialog(this);
		readlistGuide.setBackgroundRes(R.drawable.guide_poem_detail_readlist);
		readlistGuide.setGuideType(3);
		readlistGuide.setGuideListener(new GuideDialog.GuideListener(){
			@Override
			public void onGuideClick(int type){
				if(type == 3){
					messageHandler.sendEmptyMessageDelayed(MSG_SHOW_BLANK_GUIDE, 200);
				}
			}
		});
		readlistGuide.show();
	}
	
	private void showBlankClickGuide(){
		blankClickGuide = new GuideDialog(this);
		blankClickGuide.setBackgroundRes(R.drawable.guide_poem_detail_blank_click);
		blankClickGuide.setGuideType(4);
		blankClickGuide.show();
	}
	
	private void ensurePlayService(){
    	// The service is checked by its class name string, which must match PlayService's full
    	// name.
    	if(!DeviceUtils.isServiceRunning(getApplicationContext(), "com.kk.poem.service.PlayService")){
			startPlayService();
		}
    }
	
	private void startPlayService(){
    	Intent playIntent = new Intent(this, PlayService.class);
    	
		// On Android O and later a background start must go through startForegroundService.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			startForegroundService(playIntent);
		}else{
			startService(playIntent);
		}
    }
	
	private void stopPlayServiceBroadcast(){
		// The stop request is sent as a local broadcast rather than a direct stopService call.
		LocalBroadcastManager localBroadcastManager 
									= LocalBroadcastManager.getInstance(DetailActivity.this);
		
		Intent intent = new Intent("com.kk.poem.action.broadcast_stop_play_service");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void registerDownloadReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.poem.action.broadcast_download_voice_finished");
		filter.addAction("com.kk.poem.action.broadcast_text_size_reset_by_configuration");
		actionReceiver = new ActionReceiver();
		// Registered on the application context's local manager; unregistering uses the same one.
		LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(actionReceiver, filter);
	}
	
	private void unregisterDownloadReceiver(){
		if(actionReceiver != null){
			LocalBroadcastManager.getInstance(getApplicationContext())
								.unregisterReceiver(actionReceiver);
		}
	}
	
	private void loadArticleCount(){
		String url = UrlBuilder.appendParam("http://bbs.app.example/api/article/getPoemArticleCount.do", "poemId", String.valueOf(poemId));
		PoemArticleCountRequest countRequest = new PoemArticleCountRequest(url, new Response.Listener<PoemArticleCountRet>(){
					@Override
					public void onResponse(PoemArticleCountRet response){
						if(response.getStatus() == 200){
							PoemArticleCountRet.PoemArticleCount count = response.getData();
							// A count of 0 or a missing body keeps the empty-count label. Errors
							// are ignored.
							if(null != count && count.getCount() > 0){
								String showCount = String.format(getString(R.string.poem_article_count), Integer.toString(count.getCount()));
								commentCountText.setText(showCount);
							}
						}
					};
				}, new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error){
					}
				});
		
        countRequest.setTag(requestTag);
		countRequest.addToQueue();
	}
	
	private void sendStat(){
		// The stat ping sends action 1, the JSON from buildStatJson and a millisecond timestamp as
		// "t". Its response is not handled.
		String url = UrlBuilder.appendParam("http://stat.app.example/api/stat/dot.do", "action", "1");
        url = UrlBuilder.appendParam(url, "val", buildStatJson());
        url = UrlBuilder.appendParam(url, "t", String.valueOf(System.currentTimeMillis()));
        
        BasicSecondRequest statRequest = new BasicSecondRequest(url, null, null);
        statRequest.setTag(requestTag);
        statRequest.addToQueue();
	}
	
	private String buildStatJson(){
		// Example: poemId 42 gives {"poemId":42}.
		StringBuilder sb = new StringBuilder();
        sb.append("{")
          .append("\"poemId\":")
          .append(poemId)
          .append("}");
        
        return sb.toString();
	}
    
    @Override
	protected void onDestroy(){
		// Teardown order: the observer and receiver are removed first so no callback reaches views
		// being torn down, then fragments are removed and released, then super runs, dialogs are
		// dismissed, the sync listener is removed and tagged requests are cancelled.
		SettingsNotifier.getInstance().deleteObserver(this);
		
		unregisterDownloadReceiver();
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		PoemDetailFragment poemFragment;
		
		for(String readType : READ_TYPES){
			poemFragment = (PoemDetailFragment)fm.findFragmentByTag(readType);
			if(poemFragment != null){
				ft.remove(poemFragment);
				FragmentUtils.release(getApplicationContext(), poemFragment);
			}
		}
		
		ft.commitAllowingStateLoss();
		
	    super.onDestroy();
	    
	    if(readlistGuide != null){
	    	readlistGuide.dismiss();
	    }
	    
	    if(blankClickGuide != null){
	    	blankClickGuide.dismiss();
	    }
	    
	    SyncManager.getInstance(this).removeListener(favoriteListener);
	    
        RequestQueue queue = RequestQueues.getExistingQueue();
        // getExistingQueue returns null when no queue was ever created, and then there is nothing
        // to cancel.
        if (queue != null) {
            queue.cancelAll(requestTag);
        }
	}	
	
	@Override
	public void onBackPressed(){
		// Back first returns from the player bar to the action buttons; otherwise it runs the back
		// button's cleanup path.
		if(barViewFlipper.getDisplayedChild() != 0){
			barViewFlipper.setDisplayedChild(0);
		}else if(null != backButton){
			backButton.performClick();
		}else{
			super.onBackPressed();
		}
	}
}
