/*
 * A fixed text page: the title and body resources go to TextPageActivity, which shows them.
 */
package com.kk.poem.activity;

import com.kk.poem.R;

/**
 * How a user gets the right to create topics: the page behind the create menu's "apply" entry.
 */
public class BBSApproveTopicDescActivity extends TextPageActivity {

    public BBSApproveTopicDescActivity() {
        super(R.string.bbs_approve_topic, R.string.approve_topic_desc);
    }
}
