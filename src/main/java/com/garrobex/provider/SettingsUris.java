/*
 * Rewrites a URI to the unified settings provider authority, keeping path and query.
 */
package com.garrobex.provider;

import android.net.Uri;

public final class SettingsUris extends UnifiedProviderBase {

    public static Uri toSettingsUri(final Uri uri) {
        return uri.buildUpon().authority("com.garrobex.unified.settings.provider").build();
    }
}
