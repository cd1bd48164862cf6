/*
 * Displays one facet of a poem (its text, annotation, translation, appreciation or author
 * information) for the poem id and facet given in the fragment's arguments. onCreateView starts
 * the matching loader, which calls back into onResult. Each show method then stores the item,
 * converts it to traditional characters when the traditional flag is set, and writes it into the
 * shared title, author and content views. applyDisplayMode replays whatever item is stored, so
 * redisplay after a script or font change depends on the show methods having stored it. For the
 * poem text, an empty local body leads to a signed network fetch; if that fails, the user is
 * offered the full poem package, and the package's download-finished broadcast reloads the poem.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.data.PoemRequestManager;
import com.kk.poem.data.RequestCallbacks;
import com.kk.poem.data.DataLoader;
import com.kk.poem.data.ShangxiLoader;
import com.kk.poem.data.YiwenLoader;
import com.kk.poem.data.ZhujieLoader;
import com.kk.poem.data.author.model.AuthorItem;
import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.data.shangxi.model.ShangxiItem;
import com.kk.poem.data.yiwen.model.YiwenItem;
import com.kk.poem.data.zhujie.model.ZhujieItem;
import com.kk.poem.download.FontDownloadChecker;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.net.netbean.PoemYuanwenRet;
import com.kk.poem.net.request.PoemYuanwenRequest;
import com.kk.poem.provider.SettingsProvider;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.ClickerTextView;
import com.kk.poem.view.ConfirmDialog;
import com.kk.poem.view.MyScrollView;
import com.kk.poem.view.SingleClickTextView;
import com.kk.poem.view.TextSelectPopup;

/**
 * Shows one poem view chosen by poemType: original text ("read_type_wen"), annotation,
 * translation, appreciation or author info. Loaders report back through onResult with the
 * request type code passed to load.
 */
public class PoemDetailFragment extends Fragment implements View.OnClickListener, RequestCallbacks.Callback {

	/**
	 * The host activity must implement this, because onAttach casts the activity to it; swipes,
	 * author clicks, poem info and audio availability all reach the host only through it.
	 */
	public static interface OnDetailFragmentListener {
		public void onPoemInfoReady(String title, String author, String content);

		public void setAudioAvailable(boolean available);
		
		public void onSwipeUp();
		public void onAuthorClick();
		public void onSwipeLeft();
		public void onSwipeRight();
	}

	@SuppressWarnings("unused")
	private static final String tag = PoemDetailFragment.class.getSimpleName();
	/**
	 * Argument keys written by newInstance and read back in onCreate, so the id and facet survive
	 * fragment recreation with the arguments bundle.
	 */
	private static final String argPoemId = "poem_id";
	private static final String argPoemType = "poem_type";
	private ClickerTextView titleView;
	private ClickerTextView contentView;
	private SingleClickTextView authorView;
	private OnDetailFragmentListener listener;
	private ZhujieItem annotation;
	private YiwenItem translation;
	private ShangxiItem appreciation;
	private AuthorItem authorInfo;
	/**
	 * Set only by applyDisplayMode (mode 1 means true) and passed to every show method; it stays
	 * false until a ThemeState arrives.
	 */
	private boolean traditional;
	private ChineseConverter textConverter;
	private TextSelectPopup textPopup;
	private String poemTitle;
	/**
	 * Stays -1 only when the fragment has no arguments bundle, and in that case onCreateView
	 * starts no load at all.
	 */
	private int poemId = -1;
	/**
	 * Last poem shown, either from the local loader or built from the network response;
	 * DownloadFinishReceiver checks its content to decide whether to reload.
	 */
	private PoemItem poemDetail;
	private String poemType;
	/**
	 * Identity object tagged onto the network request so onDestroy can cancel exactly this
	 * fragment's requests with cancelAll.
	 */
	private Object requestTag = new Object();
	private DownloadFinishReceiver downloadReceiver;
	/**
	 * Cached by the type 52 result so that a later onCreateView on the same instance can request
	 * type 51 directly and skip the lookup.
	 */
	private String authorName;

	public static PoemDetailFragment newInstance(int poemId, String poemType) {
		PoemDetailFragment fragment = new PoemDetailFragment();
		Bundle args = new Bundle();
		args.putInt(argPoemId, poemId);
		args.putString(argPoemType, poemType);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * If the activity does not implement the interface, listener stays null and DebugCheck is
	 * invoked; every listener call below is null-checked, so the fragment still runs without a
	 * host.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnDetailFragmentListener) activity;
		} catch (ClassCastException e) {
			DebugCheck.assertNotReachedMessage("must implement OnDetailFgmListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			poemId = args.getInt(argPoemId);
			poemType = args.getString(argPoemType);
		}

		// Registered in onCreate rather than with the view, so a download that finishes while the
		// view is gone still reaches the fragment; onDestroy unregisters under the same poemType
		// test.
		if ("read_type_wen".equals(poemType)) {
			registerDownloadReceiver();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_poem_detail_layout, container, false);
		titleView = (ClickerTextView) view.findViewById(R.id.poem_name_tv);
		authorView = (SingleClickTextView) view.findViewById(R.id.poem_author_tv);
		contentView = (ClickerTextView) view.findViewById(R.id.poem_content_tv);
		titleView.setOnTextClickListener(textClickListener);
		authorView.setOnTextClickListener(authorClickListener);
		contentView.setOnTextClickListener(textClickListener);
		
		// Swipe gestures are not handled here; each one is forwarded to the host when a listener
		// is attached.
		final MyScrollView layoutView = (MyScrollView) view.findViewById(R.id.content_layout);
		layoutView.setOnGestureListener(new MyScrollView.OnScrollGestureListener() {
			@Override
			public void onSwipeLeft() {
				if(listener != null) {
					listener.onSwipeLeft();
				}
			}
			@Override
			public void onSwipeUp() {
				if(listener != null) {
					listener.onSwipeUp();
				}
			}

			@Override
			public void onSwipeRight() {
				if(listener != null) {
					listener.onSwipeRight();
				}
			}
		});

		// The converter must be in place before any show method runs, because every traditional
		// branch calls toTraditional on it.
		setTextConverter(ChineseConverter.getInstance(getActivity()));
		// Request types: 1 poem text, 2 translation, 3 annotation, 4 appreciation,
		// 51 author info by name, 52 author name by poem id
		if (poemId != -1) {
			if ("read_type_wen".equals(poemType)) {
				authorView.setVisibility(View.VISIBLE);
				DataLoader.getInstance().load(1, poemId, 24615L,
						this);
			} else if ("read_type_zhu".equals(poemType)) {
				ZhujieLoader.getInstance().load(3, poemId, 2L,
						this);
			} else if ("read_type_yi".equals(poemType)) {
				YiwenLoader.getInstance().load(2, poemId, 2L,
						this);
			} else if ("read_type_shang".equals(poemType)) {
				ShangxiLoader.getInstance().load(4, poemId,
						2L, this);
			} else if ("read_type_zuo".equals(poemType)) {
				// With a known author name, info is requested by name (type 51). Otherwise type 52
				// first looks the name up by poem id, and onResult then issues the type 51
				// request.
				if (!TextUtils.isEmpty(authorName)) {
					PoemRequestManager.getInstance().load(51, authorName, 
							67L, this);
				} else {
					DataLoader.getInstance().load(52, poemId, 
							5L, this);
				}
			}
		}
		// Restores a title that showTitle stored before this view existed.
		if (!TextUtils.isEmpty(poemTitle)) {
			titleView.setText(poemTitle);
		}
		FontUtils.applyFont(getActivity(), titleView, authorView, contentView);
		setTextSizeLevel(SettingsProvider.getFontSize(getActivity()));
		
		// With traditional characters on, ThemeState(1) makes applyDisplayMode redisplay whatever
		// is already stored in them.
		if (NetworkUtils2.isTraditionalChinese(getActivity().getApplicationContext())) {
            applyDisplayMode(new SettingsNotifier.ThemeState(1));
        }
		return view;
	}

	public void setTextConverter(ChineseConverter textConverter) {
		this.textConverter = textConverter;
	}

	public void setTraditional(boolean traditional) {
		this.traditional = traditional;
	}

	/**
	 * An empty or null title is ignored. A non-empty title is always stored, but it is drawn only
	 * when the fragment is active and the view exists, so onCreateView can apply it later.
	 */
	public void showTitle(String title, boolean traditional) {
		if (!TextUtils.isEmpty(title)) {
			poemTitle = title;
			if (isActive() && (titleView != null)) {
				String titleDisplay = title;
				if (traditional) {
					titleDisplay = textConverter.toTraditional(title);
				}
				titleView.setText(titleDisplay);
			}
		}
	}

	/**
	 * A null poem is ignored, so redisplaying before the loader answers changes nothing. The
	 * author line is the dynasty format string followed by the author format string, converted as
	 * a whole.
	 */
	private void showPoemDetail(PoemItem poem, boolean traditional) {
		if (poem != null && isActive()) {
			poemDetail = poem;
			poemTitle = poem.title;
			String titleDisplay = poem.title;
			String contentDisplay = poem.content;
			String authorDisplay = poem.author;
			String dynastyDisplay = poem.dynasty;
			if (traditional) {
				titleDisplay = textConverter.toTraditional(poem.title);
			}
			titleView.setText(titleDisplay);

			authorDisplay = String.format(getString(R.string.format_chaodai), dynastyDisplay)
					+ String.format(getString(R.string.format_zuozhe), authorDisplay);
			if (traditional) {
				authorDisplay = textConverter.toTraditional(authorDisplay);
			}
			authorView.setText(authorDisplay);

			// With an empty body the content view keeps its previous text; the network fetch at
			// the end of this method fills it instead.
			if (!TextUtils.isEmpty(poem.content)) {
				// The five trailing newlines leave blank space below the last line of the scrolled
				// text, and the same padding is added to every facet.
				contentDisplay = poem.content + "\n\n\n\n\n";
				if (traditional) {
					contentDisplay = textConverter.toTraditional(contentDisplay);
				}
				contentView.setText(contentDisplay);
			}
			// The poem text is centred, while the annotation, translation, appreciation and author
			// views set left gravity.
			contentView.setGravity(Gravity.CENTER);
			if (listener != null) {
				// The host receives the formatted and possibly converted author line, but the raw
				// unconverted content.
				listener.onPoemInfoReady(poemTitle, authorDisplay, poem.content);
				// The host offers its audio controls when the poem has a recitation.
				listener.setAudioAvailable(poem.cacheFlag == 1);
			}
			
			// Local data has no text: fetch it from the server
			if(TextUtils.isEmpty(poem.content)) {
				loadPoemDetail(poemId, contentView);
			}
		}
	}

	/**
	 * Only a non-empty annotation is stored. A null or empty one shows the empty message and keeps
	 * the previously stored annotation, so redisplay still shows the old one. Gravity is left
	 * unchanged on the empty branch.
	 */
	private void showAnnotation(ZhujieItem annotation, boolean traditional) {
		if (isActive()) {
			if (annotation != null && !TextUtils.isEmpty(annotation.content)) {
				this.annotation = annotation;
				String contentDisplay = annotation.content;
				contentDisplay = annotation.content + "\n\n\n\n\n";
				if (traditional) {
					contentDisplay = textConverter.toTraditional(contentDisplay);
				}
				contentView.setText(contentDisplay);
				contentView.setGravity(Gravity.LEFT);
			} else {
				String noZhujieString = getString(R.string.empty_zhujie);
				if (traditional) {
					noZhujieString = textConverter.toTraditional(noZhujieString);
				}
				contentView.setText(noZhujieString);
			}
		}
	}

	/**
	 * Same store-or-empty-message pattern as showAnnotation, applied to the translation.
	 */
	private void showTranslation(YiwenItem translation, boolean traditional) {
		if (isActive()) {
			if (translation != null && !TextUtils.isEmpty(translation.content)) {
				this.translation = translation;
				String contentDisplay = translation.content;
				contentDisplay = translation.content + "\n\n\n\n\n";
				if (traditional) {
					contentDisplay = textConverter.toTraditional(contentDisplay);
				}
				contentView.setText(contentDisplay);
				contentView.setGravity(Gravity.LEFT);
			} else {
				String noYiwenString = getString(R.string.empty_yiwen);
				if (traditional) {
					noYiwenString = textConverter.toTraditional(noYiwenString);
				}
				contentView.setText(noYiwenString);
			}
		}
	}
	
	/**
	 * Same store-or-empty-message pattern as showAnnotation, applied to the appreciation.
	 */
	private void showAppreciation(ShangxiItem appreciation, boolean traditional) {
		if (isActive()) {
			if (appreciation != null && !TextUtils.isEmpty(appreciation.content)) {
				this.appreciation = appreciation;
				String contentDisplay = appreciation.content;
				contentDisplay = appreciation.content + "\n\n\n\n\n";
				if (traditional) {
					contentDisplay = textConverter.toTraditional(contentDisplay);
				}
				contentView.setText(contentDisplay);
				contentView.setGravity(Gravity.LEFT);
			} else {
				String noShangxiString = getString(R.string.empty_shangxi);
				if (traditional) {
					noShangxiString = textConverter.toTraditional(noShangxiString);
				}
				contentView.setText(noShangxiString);
			}
		}
	}

	/**
	 * Same pattern as showAnnotation, but keyed on the author item's info field.
	 */
	private void showAuthorInfo(AuthorItem item, boolean traditional) {
		if (isActive()) {
			if (item != null && !TextUtils.isEmpty(item.info)) {
				authorInfo = item;
				String contentDisplay = item.info;
				contentDisplay = item.info + "\n\n\n\n\n";
				if (traditional) {
					contentDisplay = textConverter.toTraditional(contentDisplay);
				}
				contentView.setText(contentDisplay);
				contentView.setGravity(Gravity.LEFT);
			} else {
				String noAuthorInfoString = getString(R.string.empty_zuozhe);
				if (traditional) {
					noAuthorInfoString = textConverter.toTraditional(noAuthorInfoString);
				}
				contentView.setText(noAuthorInfoString);
			}
		}
	}

	/**
	 * Ids of zero or below are skipped. The sign parameter is DeviceUtils.hexDigest over the bytes
	 * of the id followed by a fixed suffix; for id 42 the hashed text is "42" plus that suffix,
	 * and both id and sign are appended as query parameters.
	 */
	private void loadPoemDetail(int id, final TextView view) {
		if(id > 0 && view != null) {
			String sign = DeviceUtils.hexDigest((id + "SIGN_SALT_PLACEHOLDER").getBytes());
			String url = "http://poem.example/" + apiPath;
			url = UrlBuilder.appendParam(url, "id", String.valueOf(id));
			url = UrlBuilder.appendParam(url, "sign", sign);
			
			PoemYuanwenRequest ywRequest = new PoemYuanwenRequest(url, 
					new Response.Listener<PoemYuanwenRet>() {
				@Override
				public void onResponse(PoemYuanwenRet response) {
					boolean dataAvailable = false;
					// Success requires status 200, non-null data and a non-empty text body; any
					// other response falls through to the package dialog.
					if(response.getStatus() == 200 && response.getData() != null) {
						final PoemYuanwenRet.Yuanwen yuanwen = response.getData();
						if(yuanwen != null && !TextUtils.isEmpty((yuanwen.getYuanwen()))) {
							String contentDisplay = yuanwen.getYuanwen();
							// When no local item exists, a new one is built so that later
							// redisplays and the download receiver have a poemDetail to work with.
							if(poemDetail == null) {
								poemDetail = new PoemItem();
							}
							poemDetail.id = poemId;
							poemDetail.content = contentDisplay;
							poemDetail.author = yuanwen.getZuozhe();
							poemDetail.dynasty = yuanwen.getChaodai();
							poemDetail.title = yuanwen.getMingcheng();
							poemTitle = poemDetail.title;
							
							String titleDisplay = poemDetail.title;
							// This reads the fragment's traditional field at response time, not at
							// request time, so a script change made while waiting is honoured.
							if (traditional) {
								titleDisplay = textConverter.toTraditional(poemDetail.title);
							}
							titleView.setText(titleDisplay);

							String authorDisplay = String.format(getString(R.string.format_chaodai), poemDetail.dynasty)
									+ String.format(getString(R.string.format_zuozhe), poemDetail.author);
							if (traditional) {
								authorDisplay = textConverter.toTraditional(authorDisplay);
							}
							authorView.setText(authorDisplay);

							contentDisplay = contentDisplay + "\n\n\n\n\n";
							if (traditional) {
								contentDisplay = textConverter.toTraditional(contentDisplay);
							}
							view.setText(contentDisplay);
							
							if (listener != null) {
								// Unlike showPoemDetail, the host receives the raw author name
								// here rather than the formatted dynasty-and-author line.
								listener.onPoemInfoReady(poemDetail.title, poemDetail.author, poemDetail.content);
							}
							dataAvailable = true;
						}
					}
					
					if(!dataAvailable) {
						showFullPackageDialog();
					}
					
				}
			}, new Response.ErrorListener() {
				// Any network failure shows a toast and then offers the full package, but only
				// while the fragment is still attached.
				@Override
				public void onErrorResponse(VolleyError error) {
					if(isActive()) {
						Toast.makeText(getActivity(), R.string.network_disabled, Toast.LENGTH_SHORT).show();
						showFullPackageDialog();
					}					
				}
			});
			// Without the tag, onDestroy's cancelAll could not find this request.
			ywRequest.setTag(requestTag);
			ywRequest.addToQueue();
		}
	}

	/**
	 * Mode 1 selects traditional characters and any other mode selects simplified. The font is
	 * re-applied, and the stored item for this facet is redrawn. For example, the ThemeState(1)
	 * call in onCreateView runs before any item is loaded, so for the annotation facet
	 * showAnnotation(null, true) shows the converted empty message until onResult replaces it.
	 */
	public void applyDisplayMode(SettingsNotifier.ThemeState themeState) {
		if (isActive() && themeState != null) {
			FontUtils.applyFont(getActivity(), titleView, authorView, contentView);
			if (themeState.getMode() == 1) {
				traditional = true;
			} else {
				traditional = false;
			}
			showTitle(poemTitle, traditional);
			if ("read_type_wen".equals(poemType)) {
				showPoemDetail(poemDetail, traditional);
			} else if ("read_type_zhu".equals(poemType)) {
				showAnnotation(annotation, traditional);
			} else if ("read_type_yi".equals(poemType)) {
				showTranslation(translation, traditional);
			} else if ("read_type_shang".equals(poemType)) {
				showAppreciation(appreciation, traditional);
			} else if ("read_type_zuo".equals(poemType)) {
				showAuthorInfo(authorInfo, traditional);
			}
		}
	}

	/**
	 * Level 1 is small, 2 is mid and 3 is big, and any other value keeps the mid size set first.
	 * Only the content view is resized; getDimension returns pixels, which is why COMPLEX_UNIT_PX
	 * is used.
	 */
	public void setTextSizeLevel(int level) {
		if (isActive()) {
			float textSize = getResources().getDimension(R.dimen.text_size_mid);
			switch (level) {
			case 1:
				textSize = getResources().getDimension(R.dimen.text_size_small);
				break;
			case 2:
				textSize = getResources().getDimension(R.dimen.text_size_mid);
				break;
			case 3:
				textSize = getResources().getDimension(R.dimen.text_size_big);
				break;
			default:
				break;
			}
			contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}

	/**
	 * Guards every UI update, because loader and network callbacks can arrive after the fragment
	 * has been detached.
	 */
	private boolean isActive() {
		return isAdded() && getActivity() != null;
	}

	/**
	 * The type equals the code passed to load. A null result or one of the wrong class is dropped
	 * silently, so the view keeps whatever it showed before.
	 */
	@Override
	public void onResult(int type, Object result) {
		switch (type) {
		case 1:
			if (result != null && result instanceof PoemItem) {
				showPoemDetail((PoemItem) result, traditional);
			}
			break;
		case 2:
			if (result != null && result instanceof YiwenItem) {
				showTranslation((YiwenItem) result, traditional);
			}
			break;
		case 3:
			if (result != null && result instanceof ZhujieItem) {
				showAnnotation((ZhujieItem) result, traditional);
			}
			break;
		case 4:
			if (result != null && result instanceof ShangxiItem) {
				showAppreciation((ShangxiItem) result, traditional);
			}
			break;
		case 51:
			if (result != null && result instanceof AuthorItem) {
				showAuthorInfo((AuthorItem) result, traditional);
			}
			break;
		// The author lookup only chains the type 51 request when the returned poem names an
		// author; otherwise nothing more is requested and the content view is left as it was.
		case 52:
			if(result != null && result instanceof PoemItem) {
				PoemItem poemItem = ((PoemItem) result);
				String authorName = poemItem.author;
				if(!TextUtils.isEmpty(authorName)) {
					this.authorName = authorName;
					PoemRequestManager.getInstance().load(51, authorName, 
							67L, this);
				}
			}
			break;
		default:
			break;
		}

	}
	
	/**
	 * Repeats the type 1 request from onCreateView; if the reloaded poem still has no body,
	 * showPoemDetail starts the network fetch again.
	 */
	private void reloadPoem() {
		DataLoader.getInstance().load(1, poemId, 24615L, this);
	}
	
	/**
	 * The popup is created on first click and reused by both the title and content views.
	 */
	private ClickerTextView.OnTextClickListener textClickListener = new ClickerTextView.OnTextClickListener() {
		@Override
		public void onTextClick(View v, String textContent, int start, int end) {
			if(textPopup == null) {
				textPopup = new TextSelectPopup(getActivity());
			}
			textPopup.show(textContent);
		}
	};
	
	private SingleClickTextView.OnSingleClickListener authorClickListener = new SingleClickTextView.OnSingleClickListener() {
		@Override
		public void onSingleClick(View v) {
			if(listener != null) {
				listener.onAuthorClick();
			}
		}
	};

	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * Only a confirm action is wired; confirming starts the package download with the current
	 * activity.
	 */
	private void showFullPackageDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(getActivity());
		dialog.setMessage(R.string.wifi_download_poem_full_package);
		dialog.setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadPoemPackage("poem_full", getActivity());
				dialog.dismiss();
			}
		});
		dialog.show();	
	}
	
	/**
	 * Mobile data is checked first and asks for confirmation, Wi-Fi downloads at once, and with
	 * neither a toast explains that no network is available. Both download paths skip starting
	 * when this package is already downloading or when DeviceUtils.canDownload refuses.
	 */
	private void downloadPoemPackage(final String packageName, final Activity act) {
		if(NetworkUtils.isMobileNetwork(act)) {
			final ConfirmDialog dialog = new ConfirmDialog(act);
			dialog.setMessage(R.string.mobiledata_download_poem_full_package_continue);
			dialog.setCancelText(R.string.no);
			dialog.setConfirmText(R.string.yes);
			dialog.setCancelListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();;						
				}
			});
			dialog.setConfirmListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!FontDownloadChecker.isDownloading(packageName)) {
						if (DeviceUtils.canDownload(act, packageName)) {
							Toast.makeText(getActivity(), R.string.setting_download_download_start_text,
									Toast.LENGTH_SHORT).show();
							FontDownloadChecker.startDownload(act, packageName, false);
						}
					}
					dialog.dismiss();	
				}
			});
			dialog.show();
			
		} else if(NetworkUtils.isWifiConnected(act)) {
			if(!FontDownloadChecker.isDownloading(packageName)) {
				if (DeviceUtils.canDownload(act, packageName)) {
					Toast.makeText(getActivity(), R.string.setting_download_download_start_text,
							Toast.LENGTH_SHORT).show();
					FontDownloadChecker.startDownload(act, packageName, false);
				}
			}
		} else {
			Toast.makeText(act, R.string.without_network_to_download, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Uses LocalBroadcastManager on the application context, so only broadcasts from within this
	 * app reach the receiver.
	 */
	private void registerDownloadReceiver() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.poem.action.broadcast_functionpackage_poem_full_download_finish");
		downloadReceiver = new DownloadFinishReceiver();
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
			.registerReceiver(downloadReceiver, filter);
	}

	/**
	 * Does nothing when the receiver was never created, which is the case for every facet except
	 * the poem text.
	 */
	private void unregisterDownloadReceiver() {
		if (downloadReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
				.unregisterReceiver(downloadReceiver);
		}
	}
	
	/**
	 * Reloads only when a poem was shown with an empty body. If no poem was ever loaded, or the
	 * network fetch already filled the body, the broadcast is ignored.
	 */
	private class DownloadFinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.kk.poem.action.broadcast_functionpackage_poem_full_download_finish")) {
				if(poemDetail != null && TextUtils.isEmpty(poemDetail.content)) {
					reloadPoem();
				}
			}
		}
	}
	
	/**
	 * Cleanup is limited to the poem-text facet, which is the only one that registers the receiver
	 * and issues network requests. Cancelling by requestTag stops Volley from delivering pending
	 * responses to this destroyed fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if ("read_type_wen".equals(poemType)) {
			unregisterDownloadReceiver();
			RequestQueue requestQueue = RequestQueues.getExistingQueue();
            if (requestQueue != null) {
                requestQueue.cancelAll(requestTag);
            }
		}
	}

	/**
	 * Relative path appended to the base address in loadPoemDetail before the id and sign
	 * parameters are added.
	 */
	private static final String apiPath = "api/poem/get.do";
}
