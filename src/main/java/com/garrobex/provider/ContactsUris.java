package com.garrobex.provider;

import android.net.Uri;
import android.provider.ContactsContract;

/**
 * URI constants and helpers for the unified contacts provider.
 */

public final class ContactsUris extends UnifiedProviderBase {

    /**
     * Has no path. EMAIL_LOOKUP_URI is built directly below this authority.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.garrobex.unified.contacts.provider");

    /**
     * A content:// style uri to the unified contacts of the unified contacts provider
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.unified.contacts.provider/unified");

    /**
     * The "lookup" path below {@link #CONTENT_URI}.
     */
    public static final Uri LOOKUP_URI = Uri.withAppendedPath(CONTENT_URI, "lookup");

    /**
     * The "join" path below {@link #CONTENT_URI}.
     */
    public static final Uri JOIN_URI = Uri.withAppendedPath(CONTENT_URI, "join");

    /**
     * The "split" path below {@link #CONTENT_URI}.
     */
    public static final Uri SPLIT_URI = Uri.withAppendedPath(CONTENT_URI, "split");

    /**
     * {@link ContactsContract.RawContacts#CONTENT_URI} on the unified contacts provider
     */
    public static final Uri RAW_CONTACTS_URI = toContactsUri(ContactsContract.RawContacts.CONTENT_URI);

    /**
     * A content:// style uri for the {@link ContactsContract.Data} content
     * of the unified contacts provider.
     */
    public static final Uri DATA_URI = toContactsUri(ContactsContract.Data.CONTENT_URI);

    /**
     * Contact lookup by email: "data/emails/lookup" below {@link #AUTHORITY_URI}.
     */
    public static final Uri EMAIL_LOOKUP_URI =
            Uri.withAppendedPath(AUTHORITY_URI, "data/emails/lookup");

    /**
     * Turns a URI into a unified contacts URI by replacing its authority.
     * @param uri The input URI.
     * @return The URI with the unified contacts authority, or <code>null</code> if the input is
     * <code>null</code>.
     */
    public static Uri toContactsUri(final Uri uri) {
        // No ids are added, so only the authority changes. A null input gives null.
        return withContactIds(uri, null, null);
    }

    /**
     * Builds a unified contacts URI from an input URI and a set of IDs. The IDs can be null.
     *
     * @param uri The input URI.
     * @param uid Value of the "uid" query parameter.
     * @param pid Value of the "pid" query parameter.
     * @return The URI with the unified contacts authority, or <code>null</code> if the input is
     * <code>null</code>.
     */
    public static Uri withContactIds(
            final Uri uri,
            final String uid,
            final Long pid) {
        // sid is left null, so no "sid" parameter is added.
        return buildContactsUri(uri, uid, pid, null);
    }

    public static Uri buildContactsUri(
            final Uri uri,
            final String uid,
            final Long pid,
            final Long sid) {

        // Null input returns null instead of building a URI. No lookup key is passed from here.
        return uri != null
                ? appendContactParams(uri.buildUpon().authority("com.garrobex.unified.contacts.provider"), uid, pid, sid, null)
                : null;
    }

    /**
     * Parameters are appended to the builder's existing query, so they never replace values
     * already in the input URI.
     */
    public static Uri appendContactParams(
            final Uri.Builder builder,
            final String uid,
            final Long pid,
            final Long sid,
            final String lookupKey) {

        // Null values are skipped. The order is uid, sid, lookup, then pid. For example, uid "a"
        // and pid 5 give "?uid=a&pid=5", while pid -1 gives "?uid=a".
        if (uid != null) {
            builder.appendQueryParameter("uid", uid);
        }
        if (sid != null) {
            builder.appendQueryParameter("sid", String.valueOf(sid));
        }

        if (lookupKey != null) {
            builder.appendQueryParameter("lookup", lookupKey);
        }

        // A pid of -1 means no pid and is not appended
        if (pid != null && pid != -1L) {
            builder.appendQueryParameter("pid", String.valueOf(pid));
        }
        return builder.build();
    }

}
