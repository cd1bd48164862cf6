/*
 * Broadcasts reading-setting changes through java.util.Observable to every registered screen,
 * synchronously on the caller's thread. The single instance is created lazily under a lock.
 */
package com.kk.poem.util;

import android.content.Context;

import java.util.Observable;

/**
 * Tells the open screens (observers) that the reading settings changed. The argument of each
 * notification is a {@link ThemeState}: mode 1 for traditional characters, 2 for simplified.
 */
public class SettingsNotifier extends Observable {
    private static SettingsNotifier instance;

    public static synchronized SettingsNotifier getInstance() {
        if (instance == null) {
            instance = new SettingsNotifier();
        }
        return instance;
    }

    /** The text variant of the reading settings. */
    public static class ThemeState {
        private final int mode;

        public ThemeState(int mode) {
            this.mode = mode;
        }

        /** 1 traditional, 2 simplified. */
        public int getMode() {
            return mode;
        }
    }

    /** The font or its variant changed: mode 1 traditional, 2 simplified. */
    public void notifyFontChanged(Context context, int mode) {
        // Observable notifies only after setChanged; without it, notifyObservers would do nothing.
        setChanged();
        notifyObservers(new ThemeState(mode));
    }

    /** The font changed the text sizes: observers redraw with the saved variant. */
    public void notifyConfigurationChanged() {
        // Reads the saved traditional flag through StoragePaths.appContext, which must already be
        // set.
        notifyFontChanged(StoragePaths.appContext,
                NetworkUtils2.isTraditionalChinese(StoragePaths.appContext) ? 1 : 2);
    }

    /** Drops every observer; the screens are being closed. */
    public void release() {
        // The instance stays usable afterwards, but screens must register again to hear later
        // changes.
        deleteObservers();
    }
}
