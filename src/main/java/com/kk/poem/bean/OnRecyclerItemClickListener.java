/*
 * Two callbacks, each given the row's view and its adapter position.
 */
package com.kk.poem.bean;

import android.view.View;

/**
 * Taps and long presses on the rows of a RecyclerView.
 */
public interface OnRecyclerItemClickListener {
    void onItemClick(View itemView, int position);

    void onItemLongClick(View itemView, int position);
}
