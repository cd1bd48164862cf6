/*
 * Builds its whole page in onCreateView as one TextView, centred, filled from a fixed string
 * resource and given the app font through FontUtils. It holds no state and loads nothing.
 */
package com.kk.poem.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.FontUtils;

/**
 * Stand-in for the group chat list of an IM service, which can't be had here: the page says that
 * group chat is not available.
 */
public class GroupChatFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.group_chat_stand_in_text);
        FontUtils.applyFont(getActivity(), text);
        return text;
    }
}
