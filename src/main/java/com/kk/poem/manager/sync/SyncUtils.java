/*
 * Defines the single favourites folder shared by FavoriteEntry and FavoriteSyncHelper, the list of
 * types a sync covers, and a check on sync error codes.
 */
package com.kk.poem.manager.sync;

import com.lorvalin.sync.model.SyncItemBase;
import com.lorvalin.sync.net.SyncApiConfig;

import java.util.Collections;
import java.util.List;

/**
 * The favourites folder that SyncManager keeps, and what the screens read about it.
 */
public class SyncUtils {

    /** The one folder that holds the favourite poems. */
    public static final SyncItemBase TEMPLATE = new Folder("poem_favorite", "default", "");

    /** The folder types a sync covers. */
    public static final List<String> TYPES = Collections.singletonList(TEMPLATE.getType());

    /**
     * True when the sync server refused the posted data (bad request, forbidden, not found or
     * conflict): the data is not in a format the server takes.
     */
    public static boolean isDataRejected(int error) {
        // A code counts when it lies in the inclusive range bounded below by ERR_CONFLICT and
        // above by ERR_BAD_REQUEST.
        return error <= SyncApiConfig.ERR_BAD_REQUEST && error >= SyncApiConfig.ERR_CONFLICT;
    }

    /** A folder of the favourites: its type, id and group. */
    static class Folder extends SyncItemBase {
        private final String type;
        /**
         * Returned unchanged by getGroup; for TEMPLATE it is empty.
         */
        private final String group;

        Folder(String type, String id, String group) {
            super(id);
            this.type = type;
            this.group = group;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public boolean matches(String metadata) {
            return type.equals(metadata);
        }

        @Override
        public String getGroup() {
            return group;
        }
    }
}
