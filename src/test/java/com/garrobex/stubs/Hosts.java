/*
 * Usage (tests and Launch), one line before the app touches a host:
 *     com.garrobex.stubs.Hosts.register();
 * Registers with Robolectric the stand-ins (stubs/com/garrobex/stubs) for the host apps this app talks
 * to: the calendar store (com.android.calendar, com.garrobex.unified.calendar.provider), contacts
 * (com.android.contacts, com.garrobex.unified.contacts.provider) and the infrastructure app's hybrid
 * agent (hybridclientcontentprovider). Each call registers fresh, empty stores. grantPermissions()
 * grants the calendar and contacts permissions, as the user would on the permission screen.
 */
package com.garrobex.stubs;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class Hosts {

    private Hosts() {
    }

    public static void register() {
        provider(CalendarStoreProvider.class, CalendarStoreProvider.AUTHORITIES);
        provider(ContactsStoreProvider.class, ContactsStoreProvider.AUTHORITIES);
        provider(HybridAgentStandIn.class, HybridAgentStandIn.AUTHORITY);
    }

    public static void grantPermissions() {
        final Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    private static <T extends ContentProvider> T provider(final Class<T> cls, final String authorities) {
        final ProviderInfo info = new ProviderInfo();
        info.authority = authorities;
        info.name = cls.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        return Robolectric.buildContentProvider(cls).create(info).get();
    }
}
