/*
 * Contract for a source of indexed text entries plus one style value.
 */
package com.kk.poem.view;

public interface TextListProvider {

    public int getCount();

    public String getText(int position);

    public int getStyle();
}
