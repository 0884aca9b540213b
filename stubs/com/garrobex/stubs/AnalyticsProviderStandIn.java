/*
 * Stand-in for the infrastructure app's analytics providers (authorities com.garrobex.analytics and
 * com.garrobex.analytics.notifier; com.garrobex.analytics.provider.AnalyticsContract and
 * com.garrobex.analytics.contact.ContactContract). In SQLite it keeps the recent email contacts
 * (answering contact/recent/lookup/email/<address> with the exact address and
 * contact/recent/filter/email/<text> with addresses or names that contain the text), the
 * suggestions, the blacklist and the meeting history; the notifier authority reads and writes the
 * same blacklist and meeting history. Not part of the app and never in its manifest: tests and
 * Launch register it (under AUTHORITIES) with Robolectric.
 */
package com.garrobex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Paths under either authority go through one UriMatcher to four tables, held by a helper opened
 * with no file name, so the database lives only in memory and starts empty each time the provider
 * is created. Each operation first maps its URI to a table, so an unregistered path throws
 * IllegalArgumentException before the database is touched. A query turns each plain-identifier
 * column that its source lacks into NULL AS that name. It puts the path-segment match of the two
 * recent lookups ahead of any caller selection, and sorts recent rows by last_used DESC when no
 * order is given. Inserts always notify observers of the URI; updates and deletes notify only when
 * a row changed.
 */
public class AnalyticsProviderStandIn extends ContentProvider {

    public static final String AUTHORITIES = "com.garrobex.analytics;com.garrobex.analytics.notifier";

    private static final int RECENT_LOOKUP = 1, RECENT_FILTER = 2, RECENT = 3, SUGGEST = 4, BLACKLIST = 5,
        MEETING_HISTORY = 6;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        for (final String authority : AUTHORITIES.split(";")) {
            matcher.addURI(authority, "contact/recent/lookup/email/*", RECENT_LOOKUP);
            matcher.addURI(authority, "contact/recent/filter/email/*", RECENT_FILTER);
            matcher.addURI(authority, "contact/recent", RECENT);
            matcher.addURI(authority, "suggest", SUGGEST);
            matcher.addURI(authority, "blacklist", BLACKLIST);
            matcher.addURI(authority, "meetinghistory", MEETING_HISTORY);
        }
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                db.execSQL("CREATE TABLE recent (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, address TEXT,"
                        + " photo_thumb_uri TEXT, lookup_key TEXT, last_used INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE suggest (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, address TEXT,"
                        + " address_category TEXT, uri TEXT)");
                db.execSQL("CREATE TABLE blacklist (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, display_name TEXT,"
                        + " account_id INTEGER)");
                db.execSQL("CREATE TABLE meetinghistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, UID TEXT, reccurence_id TEXT,"
                        + " timestamp INTEGER, account_id INTEGER, account_name TEXT, account_type TEXT, uri TEXT,"
                        + " action_type INTEGER, source_type INTEGER, sequence INTEGER, additional_text TEXT, dtend INTEGER)");
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            }
        };
        return true;
    }

    private String table(final int match, final Uri uri) {
        switch (match) {
            case RECENT_LOOKUP:
            case RECENT_FILTER:
            case RECENT:
                return "recent";
            case SUGGEST:
                return "suggest";
            case BLACKLIST:
                return "blacklist";
            case MEETING_HISTORY:
                return "meetinghistory";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        final int match = matcher.match(uri);
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // The recent lookups also answer under the column names the recipient field (widget.tags) reads;
        // a column a table does not keep reads as NULL.
        final String from = match == RECENT_LOOKUP || match == RECENT_FILTER ? "(SELECT *, lookup_key AS"
            + " contact_lookup_key, photo_thumb_uri AS photo_uri, _id AS address_id, last_used AS timestamp FROM recent)"
            : table(match, uri);
        builder.setTables(from);
        String[] columns = projection;
        if (projection != null) {
            final java.util.List<String> known;
            try (Cursor empty = helper.getReadableDatabase().rawQuery("SELECT * FROM " + from + " LIMIT 0", null)) {
                known = java.util.Arrays.asList(empty.getColumnNames());
            }
            columns = new String[projection.length];
            for (int i = 0; i < projection.length; i++) {
                columns[i] = known.contains(projection[i]) || !projection[i].matches("[A-Za-z_][A-Za-z0-9_]*")
                    ? projection[i] : "NULL AS " + projection[i];
            }
        }
        String where = selection;
        String[] args = selectionArgs;
        if (match == RECENT_LOOKUP || match == RECENT_FILTER) {
            final String key = uri.getLastPathSegment();
            final boolean exact = match == RECENT_LOOKUP;
            final String clause = exact ? "address=? COLLATE NOCASE" : "(address LIKE ? OR display_name LIKE ?)";
            final String[] keyArgs = exact ? new String[] {key} : new String[] {"%" + key + "%", "%" + key + "%"};
            where = selection == null ? clause : clause + " AND (" + selection + ")";
            args = concat(keyArgs, selectionArgs);
        }
        final Cursor cursor = builder.query(helper.getReadableDatabase(), columns, where, args, null, null,
                sortOrder == null && table(match, uri).equals("recent") ? "last_used DESC" : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private static String[] concat(final String[] first, final String[] second) {
        if (second == null) {
            return first;
        }
        final String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    @Override
    public String getType(final Uri uri) {
        return "vnd.android.cursor.dir/vnd.garrobex.analytics." + table(matcher.match(uri), uri);
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final String table = table(matcher.match(uri), uri);
        final long id = helper.getWritableDatabase().insertOrThrow(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        final int count = helper.getWritableDatabase().update(table(matcher.match(uri), uri), values, selection,
                selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final int count = helper.getWritableDatabase().delete(table(matcher.match(uri), uri), selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
