/*
 * Rewrites a URI to the unified account provider authority, keeping path and query.
 */
package com.garrobex.provider;

import android.net.Uri;

public final class AccountUris extends UnifiedProviderBase {

    public static Uri toAccountUri(final Uri uri) {
        return uri.buildUpon().authority("com.garrobex.unified.account.provider").build();
    }
}
