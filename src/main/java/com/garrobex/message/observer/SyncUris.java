package com.garrobex.message.observer;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Helpers for building URIs that carry the sync adapter flag.
 */
public final class SyncUris {

    /** Common projection for id when requesting a URI. */
    public static final String[] ID_PROJECTION = new String[] {
        BaseColumns._ID
    };

    /**
     * Appends a specific ID to a URI.
     *
     * @param uri
     *   the URI to modify.
     * @param id
     *   the id to provide to the URI.
     * @param syncAdapter
     *   if true, the caller is marked as the sync adapter.
     *
     * @return
     *   modified URI.
     */
    public static Uri appendIdWithSyncFlag(Uri uri, long id, boolean syncAdapter) {
        // The id becomes a path segment before the query parameter. For example, .../items with id
        // 5 and true gives .../items/5?caller_is_syncadapter=true.
        return ContentUris.appendId(uri.buildUpon(), id).appendQueryParameter(
                "caller_is_syncadapter",
                (syncAdapter ? "true" : "false")).build();
    }

    /**
     * Appends a sync flag to a URI.
     *
     * @param uri
     *   the URI to modify.
     * @param syncAdapter
     *   if true, the caller is marked as the sync adapter.
     *
     * @return
     *   modified URI.
     */
    public static Uri appendSyncFlag(Uri uri, boolean syncAdapter) {
        // The parameter is always written. A false flag appears as "false" rather than being left
        // out.
        return uri.buildUpon().appendQueryParameter(
                "caller_is_syncadapter",
                (syncAdapter ? "true" : "false")).build();
    }

}
