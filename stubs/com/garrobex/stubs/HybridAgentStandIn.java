/*
 * Stand-in for the hybrid agent of the infrastructure app com.garrobex.infrastructure: its proxy
 * provider (authority hybridclientcontentprovider) that carries calls, queries and observers to an
 * app's other profile (work/personal). Not part of the app and never in its manifest: tests and
 * Launch register it (see the test helper com.garrobex.stubs.Hosts). This device has one profile, so
 * the agent answers as a real one does without a second profile: cross-profile communication
 * disabled, no package enabled across profiles, no cursor, and calls forwarded to nothing.
 */
package com.garrobex.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.hybridagentclient.CrossProfileState;

public class HybridAgentStandIn extends ContentProvider {

    public static final String AUTHORITY = "hybridclientcontentprovider";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        final Bundle reply = new Bundle();
        switch (method) {
            case "com.garrobex.HybridAgent.getCrossProfileState":
                reply.putSerializable("com.garrobex.HybridAgent.getCrossProfileState.result", CrossProfileState.DISABLED);
                break;
            case "com.garrobex.HybridAgent.getCrossProfilePackageEnabled":
                reply.putBoolean("com.garrobex.HybridAgent.getCrossProfilePackageEnabled.result", false);
                break;
            default:
                // callCommand and remoteContentObserver.method: there is no other profile to reach.
                break;
        }
        return reply;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        return null;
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
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }
}
