package com.kk.poem.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Group chat state shared by the forum screens while the app runs.
 */
public class ChatConfig {
    /** Group chat messages make a sound (copied from the saved setting). */
    public static boolean groupChatNotify;
    /** The group chat page stands in place of the group list page. */
    public static boolean replaceGroupChatFragment;
    /** The forum opens on its group tab next time it is shown. */
    public static boolean openGroupTab;
    /** The conversation list opens once the main screen is up (set from a push). */
    public static boolean pendingOpenConversationList;
    /** The user's role in each group chat, by group id (-1/-2 not a member, 0/1 member). */
    public static Map<String, Integer> groupRoles = new HashMap<String, Integer>();
}
