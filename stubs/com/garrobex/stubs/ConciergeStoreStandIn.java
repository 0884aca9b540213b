/*
 * Stand-in for the store of the infrastructure app com.garrobex.infrastructure: the licence state
 * it keeps per package (authority com.garrobex.infrastructure.concierge, rows state/<package> with
 * the column "state"), which the app's concierge reads for its purchase ("nag") check. This store
 * holds no purchase and no trial, so it answers NOT_PAID for every package. Not part of the app and
 * never in its manifest: tests and Launch register it as a content provider.
 */
package com.garrobex.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * A state/<package> path gets one row of package and NOT_PAID, whatever projection, selection or
 * sort order is passed; any other path gives null.
 */
public class ConciergeStoreStandIn extends ContentProvider {

    public static final String AUTHORITY = "com.garrobex.infrastructure.concierge";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        if (uri.getPathSegments().size() != 2 || !"state".equals(uri.getPathSegments().get(0))) {
            return null;
        }
        final MatrixCursor cursor = new MatrixCursor(new String[]{"package", "state"});
        cursor.addRow(new Object[]{uri.getLastPathSegment(), "NOT_PAID"});
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        return 0;
    }
}
