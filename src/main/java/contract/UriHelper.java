/*
 * Rewrites a provider Uri's authority to a unified provider authority, keeping the path and query.
 */
package contract;

import android.net.Uri;

/**
 * Uri helpers of the contract library.
 */
public final class UriHelper {

    private UriHelper() {
    }

    /**
     * The Uri to query a platform provider's data through the unified provider that serves it:
     * content://com.android.calendar/calendars becomes
     * content://com.garrobex.unified.calendar.provider/calendars, as CalendarUris and ContactsUris do.
     */
    public static Uri toQueryUri(final Uri uri) {
        final String authority = uri.getAuthority();
        // Takes the text after the last dot of the authority, so com.android.calendar yields
        // calendar; an authority without a dot is used whole, because lastIndexOf returns -1.
        final String name = authority.substring(authority.lastIndexOf('.') + 1);
        return uri.buildUpon().authority("com.garrobex.unified." + name + ".provider").build();
    }
}
