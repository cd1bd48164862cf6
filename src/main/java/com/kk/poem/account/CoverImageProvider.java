/*
 * Keeps a fixed table of covers, each pairing a drawable name with a server URL, and maps between
 * the two. Each provider instance picks one random cover for new collections. findCover turns a
 * URL read back from the server into its drawable name, falling back to the first entry.
 */
package com.kk.poem.account;

import android.text.TextUtils;

import java.util.Random;

/**
 * The covers a poetry collection can have: each is a drawable of the app and the URL that the
 * server keeps as the collection's cover.
 */
public class CoverImageProvider {

    /** One cover: its drawable's name and its URL. */
    public static class CoverInfo {
        private final String id;
        private final String url;

        CoverInfo(String id, String url) {
            this.id = id;
            this.url = url;
        }

        public String getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Entry 0 is the default; both getDefaultCover and findCover's fallback rely on its position.
     */
    private static final CoverInfo[] COVERS = {
            new CoverInfo("poetry_cover_0", "http://images.host-one.example/img/cover.png"),
            new CoverInfo("poetry_cover_1", "http://images.host-one.example/img/cover1.png"),
    };

    /** The cover this provider gives a new collection, one of the covers at random. */
    private final CoverInfo current = COVERS[new Random().nextInt(COVERS.length)];

    public CoverInfo getDefaultCover() {
        return COVERS[0];
    }

    public CoverInfo getCurrentCover() {
        return current;
    }

    /** The drawable's name for a collection's cover URL; the default cover's for any other. */
    public String findCover(String url) {
        for (CoverInfo cover : COVERS) {
            // Matching is exact text comparison. A null, empty or unlisted URL matches no entry
            // and falls through to the default's drawable name.
            if (TextUtils.equals(cover.url, url)) {
                return cover.id;
            }
        }
        return getDefaultCover().id;
    }
}
