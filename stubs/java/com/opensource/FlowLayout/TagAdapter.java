/*
 * Stand-in for the tag FlowLayout library (here under com.opensource.FlowLayout; its published form
 * is not served by Maven Central): the adapter that makes a TagFlowLayout's tag views.
 */
package com.opensource.FlowLayout;

import android.view.View;

/**
 * Tags made from an array of data; notifyDataChanged makes the layout build its tags anew.
 */
public abstract class TagAdapter<T> {

    private final T[] datas;
    private TagFlowLayout layout;

    public TagAdapter(T[] datas) {
        this.datas = datas;
    }

    public int getCount() {
        return datas.length;
    }

    public T getItem(int position) {
        return datas[position];
    }

    /** The view of the tag at {@code position}. */
    public abstract View getView(FlowLayout parent, int position, T t);

    public void notifyDataChanged() {
        if (layout != null) {
            layout.buildTags();
        }
    }

    void setLayout(TagFlowLayout layout) {
        this.layout = layout;
    }
}
