package com.kk.poem.view;

import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.util.FragmentUtils;

/**
 * Shared paging values and a request tag for fragments that load from the network.
 */
public class BaseFragment extends Fragment {
	protected final int firstPage = 1;
	
	protected final int pageSize = 10;
	
	protected final int largePageSize = 20;
	
	protected int currentPage = 1;
	
	/**
	 * One tag object per instance, so cancelAll only hits this fragment's requests.
	 */
	protected Object requestTag = new Object();
	
	protected SparseIntArray sparseCounts = new SparseIntArray();
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		RequestQueue queue = RequestQueues.getExistingQueue();
		
		// When no queue exists yet, there is nothing to cancel.
		if(queue != null) {
			queue.cancelAll(requestTag);
		}
		
		FragmentUtils.release(getActivity(), this);
	}
	
	protected void showToast(int resId) {
		// Without an attached activity, the toast is skipped.
		if(getActivity() != null) {
			Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
		}
	}
	
	protected void showToast(String msg) {
		if(getActivity() != null) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	}
}
