/*
 * Rewrites a URI to the unified message provider authority, keeping path and query.
 */
package com.garrobex.provider;

import android.net.Uri;

public final class MessageUris extends UnifiedProviderBase {

    public static Uri toMessageUri(final Uri uri) {
        return uri.buildUpon().authority("com.garrobex.unified.message.provider").build();
    }
}
