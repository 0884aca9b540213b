/*
 * Stand-in for the infrastructure app's menu service (authority com.garrobex.menu.service), not part of
 * the app and never in its manifest: tests and Launch register it (com.garrobex.stubs.Hosts). Apps
 * register the menu providers of their MIME types under /providers (mimetype, isowner, provideruri);
 * a query of /providers with a MIME type as the selection argument lists the providers registered for
 * it. /resources holds the labels and icons of shared menu actions, none here. Each change notifies
 * /providers. FallbackProvider is the provider the client turns to when no owner is registered; it asks
 * the type's guest (shared) providers.
 */
package com.garrobex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.contract.MenuContract;
import com.garrobex.menu.request.GuestMenuProvider;
import com.garrobex.menu.request.MenuProvider;
import com.garrobex.menu.request.MenuRequest;

import java.util.ArrayList;

public class MenuServiceStandIn extends ContentProvider {

    public static final String AUTHORITY = "com.garrobex.menu.service";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL(StandInStore.createTable("providers", "mimetype TEXT", "isowner INTEGER", "provideruri TEXT"));
        db.execSQL(StandInStore.createTable("resources", "action INTEGER", "icon INTEGER", "label INTEGER",
            "shortcut INTEGER", "secondary_label INTEGER"));
        return true;
    }

    private static String table(final Uri uri) {
        return uri.getLastPathSegment();
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
                        final String sortOrder) {
        final String table = table(uri);
        if ("providers".equals(table) && selectionArgs != null && selectionArgs.length > 0) {
            return StandInStore.query(db, table, projection, "mimetype = ?", selectionArgs, sortOrder, null);
        }
        return StandInStore.query(db, table, projection, selection, selectionArgs, sortOrder, null);
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final String table = table(uri);
        if ("providers".equals(table)) {
            // One row per MIME type and provider: registering again replaces the row.
            db.delete(table, "mimetype = ? AND provideruri = ?",
                new String[]{values.getAsString("mimetype"), values.getAsString("provideruri")});
        }
        final long id = db.insert(table, null, StandInStore.known(db, table, values));
        getContext().getContentResolver().notifyChange(MenuContract.ProvidersContract.CONTENT_URI, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final int count = db.delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(MenuContract.ProvidersContract.CONTENT_URI, null);
        return count;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    /**
     * The menu service's fallback provider (com.garrobex.menu.service.fallback_provider), asked when no app
     * owns the MIME type: it has no items of its own and gathers those of the guest providers (the apps that
     * registered the type as shared) that come with the request.
     */
    public static class FallbackProvider extends MenuProvider {

        public static final String AUTHORITY = "com.garrobex.menu.service.fallback_provider";

        @Override
        protected ArrayList<MenuItemDetails> loadMenuItems(final MenuRequest request) {
            final ArrayList<MenuItemDetails> items = new ArrayList<MenuItemDetails>();
            final GuestMenuProvider guests = request.getGuests();
            if (guests != null) {
                for (final Uri guest : guests.getGuestUris()) {
                    items.addAll(guests.loadMenuItems(getContext(), guest, request));
                }
            }
            return items;
        }
    }
}
