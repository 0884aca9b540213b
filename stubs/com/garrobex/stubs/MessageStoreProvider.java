/*
 * Stand-in for the infrastructure app's message store (authority com.garrobex.emailservices.provider,
 * com.garrobex.provider.MessageContract): accounts, messages with their bodies, contacts and
 * attachments, and the attachment rows of calendar events, kept in SQLite. Not part of the app and
 * never in its manifest: tests and Launch register it (under AUTHORITIES) with Robolectric. Each table takes the columns its rows bring: a column first seen in an insert, an update or
 * a projection is added to the table, so a row read back carries exactly what was stored.
 * A message's "state" may be written as the encoded set/clear pair MessageValue.buildStateValues
 * sends (ShowSplatCodec); the store applies it to the stored state.
 */
package com.garrobex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.garrobex.common.util.ShowSplatCodec;
import com.garrobex.provider.MessageContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageStoreProvider extends ContentProvider {

    public static final String AUTHORITY = MessageContract.AUTHORITY;

    /** The store's authority, the account provider's and the unified ones (AccountUris, MessageUris) it also answers to. */
    public static final String AUTHORITIES = AUTHORITY
            + ";com.garrobex.account.provider;com.garrobex.unified.account.provider;com.garrobex.unified.message.provider";

    /** The tables, one per first path segment. */
    private static final String[] TABLES = {
        "account", "account_subtype", "message", "conversation", "body", "contact", "attachment", "event_attachment",
    };

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                for (final String table : TABLES) {
                    db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
                }
                // The columns the app selects on, so a query finds them before any row brings them.
                ensureColumns(db, "account", Arrays.asList(MessageContract.AttachmentContract.AccountsContract.PROJECTION));
                ensureColumns(db, "account_subtype", Arrays.asList("account_key", "name", "value"));
                ensureColumns(db, "message", Arrays.asList(MessageContract.Messages.MESSAGE_PROJECTION_FOR_SYNC));
                ensureColumns(db, "message", Arrays.asList("conversation_id"));
                ensureColumns(db, "body", Arrays.asList(MessageContract.MessageBodies.QUERY_PROJECTION));
                ensureColumns(db, "contact", Arrays.asList(MessageContract.MessageContacts.QUERY_PROJECTION));
                for (final String table : new String[] {"attachment", "event_attachment"}) {
                    ensureColumns(db, table, Arrays.asList("name", "mime_type", "uri", "cached_file", "remote_id",
                            "event_id", "message_id", "account_id", "size", "downloaded_size", "state", "flags"));
                }
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            }
        };
        return true;
    }

    /**
     * The table a path names, and for message_attachment/#, the message's attachments.
     */
    private static String table(final Uri uri) {
        final List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        final String first = segments.get(0);
        if ("message_attachment".equals(first)) {
            return "attachment";
        }
        if ("accounts".equals(first)) {
            return "account"; // the account provider's name for the same table (AccountContract)
        }
        if (first.endsWith("_notify")) {
            return first.substring(0, first.length() - "_notify".length());
        }
        for (final String table : TABLES) {
            if (table.equals(first)) {
                return table;
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * The selection a URI adds: the row id, or for message_attachment/# the message id.
     */
    private static String where(final Uri uri, final String selection, final List<String> args) {
        final List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            return selection;
        }
        final String column = "message_attachment".equals(segments.get(0)) ? "message_id" : "_id";
        args.add(0, segments.get(1));
        return selection == null ? column + "=?" : column + "=? AND (" + selection + ")";
    }

    private static List<String> args(final String[] selectionArgs) {
        final List<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            for (final String arg : selectionArgs) {
                args.add(arg);
            }
        }
        return args;
    }

    private static void ensureColumns(final SQLiteDatabase db, final String table, final Iterable<String> columns) {
        final Set<String> present = new HashSet<>();
        final Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (info.moveToNext()) {
                present.add(info.getString(info.getColumnIndexOrThrow("name")));
            }
        } finally {
            info.close();
        }
        for (final String column : columns) {
            if (column.matches("[A-Za-z_][A-Za-z0-9_]*") && present.add(column)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\"" + (numeric(column) ? " NUMERIC" : ""));
            }
        }
    }

    /** Ids, counts, sizes, times and bit sets: compared as numbers whatever form they are given in. */
    private static boolean numeric(final String column) {
        return (column.endsWith("_id") && !column.equals("remote_id")) || column.endsWith("_key")
                || column.endsWith("size") || column.endsWith("timestamp") || column.endsWith("_count")
                || Arrays.asList("state", "flags", "dirty", "deleted", "download_images", "message_class", "capabilities",
                        "color", "status", "field_type", "address_type").contains(column);
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        final String table = table(uri);
        if (projection != null) {
            ensureColumns(db, table, Arrays.asList(projection));
        }
        final List<String> args = args(selectionArgs);
        final String where = where(uri, selection, args);
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        final Cursor cursor = builder.query(db, projection, where, args.toArray(new String[args.size()]), null, null,
                sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        return "vnd.android.cursor." + (uri.getPathSegments().size() > 1 ? "item" : "dir") + "/vnd.garrobex." + table(uri);
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        final String table = table(uri);
        final ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        ensureColumns(db, table, row.keySet());
        final long id = db.insertOrThrow(table, null, row);
        notifyChange(uri);
        return ContentUris.withAppendedId(Uri.withAppendedPath(MessageContract.AUTHORITY_URI, table), id);
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        final String table = table(uri);
        final List<String> args = args(selectionArgs);
        final String where = where(uri, selection, args);
        final String[] whereArgs = args.toArray(new String[args.size()]);
        final ContentValues row = new ContentValues(values);
        ensureColumns(db, table, row.keySet());
        int count;
        final String state = row.getAsString("state");
        if (state != null && state.startsWith("state:")) {
            // An encoded set/clear pair: applied to each row's stored state.
            final ShowSplatCodec.Decoded change = ShowSplatCodec.decode("state", state);
            row.remove("state");
            count = 0;
            final Cursor rows = db.query(table, new String[] {"_id", "state"}, where, whereArgs, null, null, null);
            try {
                while (rows.moveToNext()) {
                    final long current = rows.isNull(1) ? 0 : rows.getLong(1);
                    final ContentValues one = new ContentValues(row);
                    one.put("state", (current & ~change.flagsB) | change.flagsA);
                    count += db.update(table, one, "_id=?", new String[] {rows.getString(0)});
                }
            } finally {
                rows.close();
            }
        } else {
            count = db.update(table, row, where, whereArgs);
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        final List<String> args = args(selectionArgs);
        final String where = where(uri, selection, args);
        final int count = db.delete(table(uri), where, args.toArray(new String[args.size()]));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Tells both the URI written and the table's notify URI (what the app's observers watch).
     */
    private void notifyChange(final Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        final String table = table(uri);
        final Uri notifyUri = Uri.withAppendedPath(MessageContract.AUTHORITY_URI, table + "_notify");
        getContext().getContentResolver().notifyChange(notifyUri, null);
        if (uri.getPathSegments().size() > 1) {
            getContext().getContentResolver().notifyChange(
                    Uri.withAppendedPath(notifyUri, uri.getPathSegments().get(1)), null);
        }
    }
}
