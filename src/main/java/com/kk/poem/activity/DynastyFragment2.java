/*
 * Shows a list of poem authors sorted by index letter, with a letter sidebar for jumping to
 * groups, and opens an author's poems when one is tapped. Loading happens once, when the fragment
 * is both visible and has a view. At that point checkDataPackage checks the author data package
 * and, if it is installed, requestAuthors issues request code 8, whose result arrives in onResult.
 * onResult sorts the list, builds the sidebar index and highlights the author stored in
 * classifiedCondition. Names are converted to traditional characters when the traditional flag is
 * set; the flag starts from NetworkUtils2.isTraditionalChinese and then follows theme changes from
 * SettingsNotifier.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.poem.R;
import com.kk.poem.data.PoemRequestManager;
import com.kk.poem.data.RequestCallbacks;
import com.kk.poem.data.author.model.AuthorItem;
import com.kk.poem.bean.ClassifiedCondition;
import com.kk.poem.bean.Condition;
import com.kk.poem.download.FontDownloadChecker;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.ClassifiedConditionStore;
import com.kk.poem.util.ConditionSaver;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.view.ConfirmDialog;
import com.kk.poem.view.LetterListView;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class DynastyFragment2 extends Fragment implements RequestCallbacks.Callback, Observer {
	
	/**
	 * Data package states that getDataState produces and checkDataPackage branches on.
	 */
	private static final int TYPE_NONE = 0;

	private static final int TYPE_NOT_DOWNLOADED = 1;

	private static final int TYPE_DOWNLOADING = 2;
	
	private static final int TYPE_OFFLINE = 3;
	
	private static final int TYPE_INSTALLED = 4;
	
	private static final int TYPE_PAUSED = 5;

	private static final int TYPE_UPGRADE_REQUIRED = 6;
	
    /**
     * Cleared before the first checkDataPackage call and never set back, so this path requests
     * authors at most once per fragment instance. The call comes from whichever of onViewCreated
     * or setUserVisibleHint first sees a visible fragment that has a view.
     */
    private boolean needsLoad = true;
	private ClassifiedCondition classifiedCondition;
	private ListView authorList;
	private AuthorAdapter adapter;
	private ChineseConverter converter;
	private boolean traditional;
	private List<AuthorItem> authors;
	private TextView tipsView;
	private LetterListView letterView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dictionary backs toTraditional in the adapter. A load failure is only logged, and
		// creation continues.
		converter = ChineseConverter.getInstance(getActivity().getApplicationContext()); 
		try {
			converter.loadDictionary();
		} catch (IOException e) {
			// Frame 0 of a fresh Throwable is this method, so the log id is this file name and
			// line.
			StackTraceElement[] stackArray = new Throwable().getStackTrace();
			StackTraceElement element = stackArray[0];
			String id = element.getFileName() + ":" + element.getLineNumber();
			ErrorLogger.logError(id, e.toString());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the layout parameters of the XML root are not applied
		// here; the fragment manager attaches the returned view.
		View root = inflater.inflate(R.layout.fragment_poem_classified_chaodai, null);
		authorList = (ListView) root.findViewById(R.id.list_content);

		authorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AuthorItem item = (AuthorItem) parent.getItemAtPosition(position);
				if (item != null) {
				    // Highlight the tapped row before leaving, so it is still marked when the user
				    // returns.
				    adapter.setSelected(position);
				    adapter.notifyDataSetChanged();

				    // Both stores get a fresh object with only the author assigned. The Condition
				    // goes to CategoryDetailActivity under the key "condition". The
				    // ClassifiedCondition is what onViewCreated reloads to pick the highlighted
				    // author.
				    Condition condition = new Condition();
		            condition.mZuozhe = item.name;
		            ConditionSaver.save(getActivity(), condition);
		            
		            ClassifiedCondition classifieditionItem = new ClassifiedCondition();
		            classifieditionItem.mZuozhe = item.name;
		            ClassifiedConditionStore.save(getActivity(), classifieditionItem);
		            
		            Intent intent = new Intent(getActivity(), CategoryDetailActivity.class);
		            Bundle bundle = new Bundle();
		            bundle.putParcelable("condition", condition);
		            intent.putExtras(bundle);
		            
		            getActivity().startActivity(intent);
		            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		adapter = new AuthorAdapter();
		authorList.setAdapter(adapter);
		tipsView = (TextView)root.findViewById(R.id.letter_tips);
		letterView = (LetterListView)root.findViewById(R.id.letterView);
		letterView.setVisibility(View.VISIBLE);
		// Registered here and removed in onDestroyView, so update only runs while the view exists.
		SettingsNotifier.getInstance().addObserver(this);
		if(NetworkUtils2.isTraditionalChinese(getActivity())){
			traditional = true;
		}else{
			traditional = false;
		}
		
		// Rebinds rows with the flag just read; the list stays empty until authors arrive.
		adapter.notifyDataSetInvalidated();//TO update text
		return root;
	}	

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loaded before any request, so selectCurrentAuthor can match it when onResult runs.
        classifiedCondition = ClassifiedConditionStore.load(getActivity());
        if (getUserVisibleHint() && needsLoad) {
        	needsLoad = false;
        	checkDataPackage();
        }
    }

    @Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// The hint can arrive before onCreateView. With no view yet, onViewCreated makes the call
		// instead.
		if (isVisibleToUser && needsLoad && getView() != null) {
			needsLoad = false;
			checkDataPackage();
        }
	}

	/**
	 * Only TYPE_UPGRADE_REQUIRED and TYPE_INSTALLED fetch the authors. TYPE_NOT_DOWNLOADED offers
	 * to download the package. Every other state only shows the downloading toast.
	 */
	private void checkDataPackage() {
		int type = getDataState("poem_zuozhe");
		if (type == TYPE_UPGRADE_REQUIRED) {
			requestAuthors();
		} else if (type == TYPE_INSTALLED) {
			requestAuthors();
		} else if (type == TYPE_NOT_DOWNLOADED) {
			// Confirming starts the package download and dismisses the dialog; this branch does
			// not request authors.
			final ConfirmDialog dialog = new ConfirmDialog(getActivity());
			dialog.setMessage(R.string.wifi_download_zuozhe_package);
			dialog.setConfirmListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DownloadActivity.startDownload("poem_zuozhe", getActivity());

					Toast toast = Toast.makeText(getActivity(), R.string.setting_download_downloading_text, Toast.LENGTH_SHORT);
					toast.show();
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			Toast toast = Toast.makeText(getActivity(), R.string.setting_download_downloading_text, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
    
	/**
	 * Highlights and scrolls to the first author whose name equals the stored author exactly. For
	 * example, with authors [A, B, C] and B stored, row 1 is selected and scrolled to. No match
	 * leaves the current highlight as it is, and an empty stored author clears it.
	 */
	private void selectCurrentAuthor() {
		if (adapter != null) {
			if (classifiedCondition == null || TextUtils.isEmpty(classifiedCondition.mZuozhe)) {
				adapter.setSelected(-1);
			} else {
				String author = classifiedCondition.mZuozhe;
				if (authors != null) {
					int size = authors.size();
					for (int i = 0; i < size; i++) {
						if (author.equals(authors.get(i).name)) {
							authorList.setSelection(i);
							adapter.setSelected(i);
							break;
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	private void requestAuthors() {
		// Request code 8 is the case onResult handles, with this fragment as the callback.
		PoemRequestManager.getInstance().request(8, 6L, this);
	}
	
	/**
	 * Clears the highlight and scrolls to the top. The null checks let callers use it before the
	 * view is built.
	 */
	public void resetSelection() {
		if (adapter != null) {
			adapter.setSelected(-1);
			adapter.notifyDataSetChanged();
		}
		if(authorList != null) {
			authorList.setSelection(0);
		}
	}
	
	@Override
	public void onResult(int code, Object result) {
		// A null result leaves the current list and sidebar untouched.
		if (result == null) {
			return;
		}
		switch (code) {
		case 8:
			authors = (List<AuthorItem>) result;
			// Sorting by letter first keeps authors with the same key next to each other. The first
			// index seen per key is therefore the start of its group.
			Collections.sort(authors, new AuthorComparator());
			// Insertion order keeps the keys in sorted letter order for the sidebar. For example,
			// letters [A, A, B, D] after sorting give {A=0, B=2, D=3}.
			final Map<String, Integer> letterIndex = new LinkedHashMap<String, Integer>();
			for (int i = 0; i < authors.size(); i++) {
				AuthorItem item = authors.get(i);
				if (!letterIndex.containsKey(item.letter)) {
					letterIndex.put(item.letter, i);//put the index of first letter
				}
			}
			letterView.setListData(letterIndex.keySet().toArray(new String[0]));
			letterView.setOnTouchingLetterChangedListener(new LetterListView.OnTouchingLetterChangedListener() {
				
				@Override
				public void onTouchingLetterChanged(String s) {
					// Shows the touched letter as a tip for 500 ms and scrolls to the first author
					// of that group. Letters missing from the index do nothing.
					if(letterIndex.get(s) != null) {//contains 
						tipsView.setVisibility(View.VISIBLE);
						tipsView.setText(s);
						tipsView.postDelayed(new Runnable() {
						
							@Override
							public void run() {
								tipsView.setVisibility(View.GONE);
							}
							
						}, 500);
						int position = letterIndex.get(s);
						authorList.setSelection(position);
					}
				}
			});
			selectCurrentAuthor();
			break;
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Data must be a ThemeState or null. Mode 1 selects traditional and any other mode selects
		// simplified; null keeps the current flag but still rebinds.
		SettingsNotifier.ThemeState theme = (SettingsNotifier.ThemeState) data;
		if(theme != null) {
			if(theme.getMode() == 1) {//traditional
				traditional = true;
	        }else {//simplified
	        	traditional = false;
	        }
		}
		
		/**
		 * Is there a more efficient solution to refresh each item?
		 */
		int position = authorList.getFirstVisiblePosition();
		// Detaching and reattaching the adapter drops every built row, so all rows are rebuilt
		// through getView with the new flag. This also resets the list to the top, so the first
		// visible position is restored afterwards.
		authorList.setAdapter(null);
		authorList.setAdapter(adapter);
		if(position >0) {
			authorList.setSelection(position);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		SettingsNotifier.getInstance().deleteObserver(this);
	}

	private class ItemHolder {

		TextView title;
	}

	private class AuthorAdapter extends BaseAdapter {
		
		/**
		 * Row index drawn in the highlight color; -1 means none.
		 */
		private int selectedPosition = -1;

		@Override
		public Object getItem(int position) {
			return getAuthor(position);
		}
		
		private void setSelected(int position) {
			selectedPosition = position;
		}

		@Override
		public int getCount() {
			return authors == null ? 0 : authors.size();
		}

		/**
		 * Throws if authors is null. getCount returns 0 in that case, so the list asks for no
		 * rows.
		 */
		public AuthorItem getAuthor(int position) {
			return authors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder = null;
			if (convertView == null) {
				// Holder pattern: the text view is looked up and given its font only when a row is
				// inflated, and recycled rows reuse both.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.item_classified_chaodai, parent, false);
				holder = new ItemHolder();
				holder.title = (TextView) convertView.findViewById(R.id.item_text);
				convertView.setTag(holder);
				FontUtils.applyFont(getActivity(), holder.title);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			String authorStr = getAuthor(position).name;
			if(traditional){
				authorStr = converter.toTraditional(authorStr);
			}
			holder.title.setText(authorStr);
			// Both colors are set because a recycled row may still carry the highlight.
			if(position == selectedPosition) {
				holder.title.setTextColor(getResources().getColor(R.color.yellow_cead53));
			}else {
				holder.title.setTextColor(getResources().getColor(R.color.text_gray_3d3d3d));
			}
			return convertView;
		}
	}
	
	/**
	 * Orders by letter, then by name. Neither field may be null, or compare throws NullPointerException.
	 */
	class AuthorComparator implements Comparator<AuthorItem>{

		@Override
		public int compare(AuthorItem lhs, AuthorItem rhs) {
			if (!lhs.letter.equals(rhs.letter)) {
				return lhs.letter.compareTo(rhs.letter);
			} else {
				return lhs.name.compareTo(rhs.name);
			}
		}
		  
	}
	
    /**
     * The check order matters: downloading and paused win over installed. Only installed packages
     * are split into upgrade-required and installed, and the offline check runs only when none of
     * those match. TYPE_NONE is never returned.
     */
    private int getDataState(String name) {
        if (FontDownloadChecker.isDownloading(name)) {
            return TYPE_DOWNLOADING;
        } else if (FontDownloadChecker.isPaused(name)) {
            return TYPE_PAUSED;
        } else if (FontDownloadChecker.isInstalled(name)) {
            if (FontDownloadChecker.isUpgradeRequired(name)) {
                return TYPE_UPGRADE_REQUIRED;
            }
            return TYPE_INSTALLED;
        } else {
            boolean exist = FontDownloadChecker.isOffline(getActivity(), name);
            if (exist) {
                return TYPE_OFFLINE;
            } else {
                return TYPE_NOT_DOWNLOADED;
            }
        }
    }
}
