/*
 * Puts the given text on the system clipboard as a plain-text clip and reports whether it could.
 */
package com.kk.poem.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Copies text to the clipboard.
 */
public class TextCopyUtil {
    /** False when there is no text or no clipboard. */
    public static boolean copy(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (text == null || clipboard == null) {
            return false;
        }
        // The new clip replaces whatever was on the clipboard, and its label is "text".
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        return true;
    }
}
