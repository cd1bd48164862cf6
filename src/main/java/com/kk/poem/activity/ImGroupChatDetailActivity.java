/*
 * Shows a fixed text page. When a Group parcelable comes with the intent, the group's name
 * replaces the title. Without one, the title resource passed to the constructor stays.
 */
package com.kk.poem.activity;

import android.os.Bundle;

import com.kk.poem.R;
import com.kk.poem.net.netbean.Group;

/**
 * Stand-in for a group's chat over an IM service, which can't be had here: the page is titled with
 * the group passed in (bbs_param_group) and says that group chat is not available.
 */
public class ImGroupChatDetailActivity extends TextPageActivity {

    public ImGroupChatDetailActivity() {
        super(R.string.label_group_chat_text, R.string.group_chat_stand_in_text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Group group = getIntent().getParcelableExtra("bbs_param_group");
        // The extra is optional; a missing or null group leaves the page as TextPageActivity set
        // it up.
        if (group != null) {
            titleText.setText(group.getName());
        }
    }
}
