/*
 * Stand-in support, not part of the app: the SQLite plumbing shared by the host stand-ins in this
 * package (calendar store, contacts, accounts). Each stand-in keeps its rows in an in-memory
 * SQLite database; a query may ask for columns a table does not hold (hosts serve many optional
 * columns), which come back as NULL instead of failing, and values for unknown columns are dropped
 * on insert/update.
 */
package com.garrobex.stubs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class StandInStore {

    private StandInStore() {
    }

    /** The columns a table or view answers to. */
    static Set<String> columnsOf(final SQLiteDatabase db, final String table) {
        final Set<String> columns = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                columns.add(c.getString(1));
            }
        }
        return columns;
    }

    /** Queries a table or view; projection columns the table lacks come back as NULL. */
    static Cursor query(final SQLiteDatabase db, final String table, final String[] projection,
                        final String selection, final String[] selectionArgs, final String sortOrder,
                        final String defaultSort) {
        final Set<String> known = columnsOf(db, table);
        String[] columns = null;
        if (projection != null) {
            columns = new String[projection.length];
            for (int i = 0; i < projection.length; i++) {
                final String p = projection[i];
                columns[i] = known.contains(p) || !p.matches("[A-Za-z_][A-Za-z0-9_]*") ? p : "NULL AS " + p;
            }
        }
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        return builder.query(db, columns, selection, selectionArgs, null, null,
                sortOrder != null ? sortOrder : defaultSort);
    }

    /** Keeps only the values whose keys are columns of the table. */
    static ContentValues known(final SQLiteDatabase db, final String table, final ContentValues values) {
        final ContentValues out = new ContentValues();
        if (values == null) {
            return out;
        }
        final Set<String> columns = columnsOf(db, table);
        for (final String key : values.keySet()) {
            if (columns.contains(key)) {
                final Object v = values.get(key);
                if (v == null) {
                    out.putNull(key);
                } else if (v instanceof Boolean) {
                    out.put(key, (Boolean) v ? 1 : 0);
                } else if (v instanceof String) {
                    out.put(key, (String) v);
                } else {
                    copy(out, key, v);
                }
            }
        }
        return out;
    }

    private static void copy(final ContentValues out, final String key, final Object v) {
        if (v instanceof Long) {
            out.put(key, (Long) v);
        } else if (v instanceof Integer) {
            out.put(key, (Integer) v);
        } else if (v instanceof Short) {
            out.put(key, (Short) v);
        } else if (v instanceof Double) {
            out.put(key, (Double) v);
        } else if (v instanceof Float) {
            out.put(key, (Float) v);
        } else if (v instanceof byte[]) {
            out.put(key, (byte[]) v);
        }
    }

    /** ANDs two selections; either may be null. */
    static String and(final String a, final String b) {
        if (a == null || a.isEmpty()) {
            return b;
        }
        if (b == null || b.isEmpty()) {
            return a;
        }
        return "(" + a + ") AND (" + b + ")";
    }

    /** Appends extra arguments after the caller's. */
    static String[] args(final String[] a, final String... b) {
        final List<String> all = new ArrayList<>();
        if (a != null) {
            for (final String s : a) {
                all.add(s);
            }
        }
        for (final String s : b) {
            all.add(s);
        }
        return all.toArray(new String[0]);
    }

    /** "CREATE TABLE name (_id INTEGER PRIMARY KEY AUTOINCREMENT, col, ...)" from a column list. */
    static String createTable(final String name, final String... columns) {
        final StringBuilder sb = new StringBuilder("CREATE TABLE ").append(name)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (final String c : columns) {
            sb.append(", ").append(c);
        }
        return sb.append(')').toString();
    }
}
