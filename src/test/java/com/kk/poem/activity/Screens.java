package com.kk.poem.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Reads a screen as a user sees it: the texts of its shown views, in tree order. */
final class Screens {

    private Screens() {
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    static boolean shows(View v, String text) {
        return texts(v).stream().anyMatch(t -> t.contains(text));
    }

    /** The texts of every row of a list, as a user scrolling through it reads them. */
    static List<String> rows(AbsListView list) {
        List<String> out = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(String.join(" ", texts(adapter.getView(i, null, list))));
        }
        return out;
    }

    static boolean listShows(View list, String text) {
        return rows((AbsListView) list).stream().anyMatch(t -> t.contains(text));
    }

    /**
     * Calls the server stand-in as another user would from another device: signs in the QQ user
     * {@code openId} (a Weibo one for wb-; made on first sign-in), then asks {@code path} (host and path, with query).
     */
    static void asUser(String openId, String path) throws Exception {
        String server = System.getProperty("poem.server") + "/";
        HttpURLConnection login = (HttpURLConnection) new URL(server
                + "forum.example/api/profile/loginByThird.do?thirdType=" + (openId.startsWith("wb-") ? "sina" : "qq")
                + "&thirdUserId=" + openId).openConnection();
        String cookie = login.getHeaderField("Set-Cookie");
        login.getInputStream().close();
        HttpURLConnection call = (HttpURLConnection) new URL(server + path).openConnection();
        call.setRequestProperty("Cookie", cookie);
        call.getInputStream().close();
    }

    /** Whether any list under root (a shown page or not) has a row with the text. */
    static boolean anyListShows(View root, String text) {
        return listShowing(root, text) != null;
    }

    /** The first list under root (a shown page or not) with a row with the text; null if none. */
    static AbsListView listShowing(View root, String text) {
        if (root instanceof AbsListView && listShows(root, text)) {
            return (AbsListView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            AbsListView list = listShowing(((ViewGroup) root).getChildAt(i), text);
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** A user's fling to the end of a list, which asks for the next page. */
    static void scrollToEnd(AbsListView list) {
        AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) list;
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        l.onScroll(list, 0, list.getCount(), list.getCount());
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** A row of a list, as its adapter makes it, that shows the text; null if none does. */
    static View row(AbsListView list, String text) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (shows(row, text)) {
                return row;
            }
        }
        return null;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
