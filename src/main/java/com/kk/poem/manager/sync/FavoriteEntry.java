/*
 * Represents one favourite poem as a SyncFolderBase, filed under the favourites folder. Its id
 * string carries the poem id and its group carries the time the poem was added, so
 * FavoriteSyncHelper.createFolder can rebuild the entry from those strings. TimeComparator sorts
 * entries by that time.
 */
package com.kk.poem.manager.sync;

import com.lorvalin.sync.model.SyncFolderBase;

import java.util.Comparator;

/**
 * A favourite poem in the favourites folder: its id is the poem id, its group the time it was
 * added. Its version carries the status SyncManager reports (0 not a favourite).
 */
public class FavoriteEntry extends SyncFolderBase {

    public final int poemId;
    private final long time;

    public FavoriteEntry(int poemId, String folderId, long time) {
        // The id is the poem id as a decimal string; e.g. poem 42 becomes "42", which createFolder
        // parses back.
        super(String.valueOf(poemId), folderId);
        this.poemId = poemId;
        this.time = time;
    }

    /** The poem as a favourite added now. */
    public static FavoriteEntry create(int poemId) {
        // The parent is the id of the one favourites folder in SyncUtils.TEMPLATE, and the time is
        // the current time in milliseconds.
        return new FavoriteEntry(poemId, SyncUtils.TEMPLATE.getId(), System.currentTimeMillis());
    }

    @Override
    public String getType() {
        return SyncUtils.TEMPLATE.getType();
    }

    @Override
    public boolean matches(String metadata) {
        return getType().equals(metadata);
    }

    @Override
    public String getGroup() {
        // The time as a decimal string; createFolder reads it back with Long.parseLong, so the
        // value round-trips.
        return String.valueOf(time);
    }

    /** Orders favourites by the time they were added, oldest first when ascending. */
    public static class TimeComparator implements Comparator<SyncFolderBase> {
        private final boolean ascending;

        public TimeComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(SyncFolderBase a, SyncFolderBase b) {
            // Only FavoriteEntry instances can be compared; any other SyncFolderBase throws
            // ClassCastException. Long.compare avoids subtraction overflow. For example, times 100
            // and 200 give -1 ascending and 1 descending.
            int order = Long.compare(((FavoriteEntry) a).time, ((FavoriteEntry) b).time);
            return ascending ? order : -order;
        }
    }
}
