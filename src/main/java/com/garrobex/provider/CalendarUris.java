/*
 * Rewrites a URI to the unified calendar provider authority, keeping path and query.
 */
package com.garrobex.provider;

import android.net.Uri;

public final class CalendarUris extends UnifiedProviderBase {

    public static Uri toCalendarUri(final Uri uri) {
        return uri.buildUpon().authority("com.garrobex.unified.calendar.provider").build();
    }
}
