/*
 * Stand-in for the infrastructure app's settings provider (authorities com.garrobex.settings.provider
 * and, for settings shared across profiles, com.garrobex.unified.settings.provider), the store behind
 * com.garrobex.settings.ContentProviderPreferences. It keeps each setting in SQLite under
 * <applicationId>/<preferenceId>#<key>: a query answers the asked column (String, Integer, Long,
 * Float, Boolean or StringSet, one row per set member) with the "profile" column; an update writes
 * the value given (a StringSet update carries the members as selection arguments); a delete removes
 * the key. Not part of the app and never in its manifest: tests and Launch register it (under
 * AUTHORITIES) with Robolectric.
 */
package com.garrobex.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Process;
import android.os.UserManager;

public class SettingsProviderStandIn extends ContentProvider {

    public static final String AUTHORITIES = "com.garrobex.settings.provider;com.garrobex.unified.settings.provider";

    private static final String WHERE = "app=? AND pref=? AND key=?";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE settings (app TEXT, pref TEXT, key TEXT, type TEXT, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String[] keyOf(Uri uri) {
        return new String[] { uri.getPathSegments().get(0), uri.getPathSegments().get(1), uri.getFragment() };
    }

    private long profile() {
        final UserManager users = (UserManager) getContext().getSystemService(Context.USER_SERVICE);
        return users.getSerialNumberForUser(Process.myUserHandle());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final String type = projection[0];
        final MatrixCursor result = new MatrixCursor(new String[] { type, "profile" });
        final String[] key = keyOf(uri);
        try (Cursor rows = helper.getReadableDatabase().query("settings", new String[] { "value" },
                WHERE + " AND type=?", new String[] { key[0], key[1], key[2], type }, null, null, "rowid")) {
            while (rows.moveToNext()) {
                result.addRow(new Object[] { rows.getString(0), profile() });
            }
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final String[] key = keyOf(uri);
        final SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("settings", WHERE, key);
        if (values.containsKey("StringSet") && selectionArgs != null) {
            for (String member : selectionArgs) {
                insert(db, key, "StringSet", member);
            }
            return 1;
        }
        for (String type : values.keySet()) {
            final Object value = values.get(type);
            insert(db, key, type, value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        }
        return values.size();
    }

    private static void insert(SQLiteDatabase db, String[] key, String type, String value) {
        final ContentValues row = new ContentValues();
        row.put("app", key[0]);
        row.put("pref", key[1]);
        row.put("key", key[2]);
        row.put("type", type);
        row.put("value", value);
        db.insert("settings", null, row);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete("settings", WHERE, keyOf(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        update(uri, values, null, null);
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
