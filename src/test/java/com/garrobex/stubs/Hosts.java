/*
 * Usage (tests and Launch), one line before the app touches a host:
 *     com.garrobex.stubs.Hosts.register();
 * Registers with Robolectric the stand-ins (stubs/com/garrobex/stubs) for the host apps this app talks
 * to: the calendar store (com.android.calendar, com.garrobex.unified.calendar.provider), contacts
 * (com.android.contacts, com.garrobex.unified.contacts.provider) and the infrastructure app's hybrid
 * agent (hybridclientcontentprovider) and menu service (com.garrobex.menu.service). Each call registers fresh, empty stores. grantPermissions()
 * grants the calendar and contacts permissions, as the user would on the permission screen.
 *
 * Robolectric itself neither connects bindService to the app's own services nor runs started
 * services; two helpers do what Android does there:
 *     Hosts.bindable(DataLoaderService.class);   // bindService(that service) now connects to a real instance
 *     Hosts.runServices();                       // idles the main looper and runs each started IntentService,
 *                                                // until nothing is left to run
 */
package com.garrobex.stubs;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class Hosts {

    private Hosts() {
    }

    /**
     * The providers are created independently of each other, so their order here does not matter;
     * the messaging service is registered for binding only, not as a provider.
     */
    public static void register() {
        provider(CalendarStoreProvider.class, CalendarStoreProvider.AUTHORITIES);
        provider(ContactsStoreProvider.class, ContactsStoreProvider.AUTHORITIES);
        provider(HybridAgentStandIn.class, HybridAgentStandIn.AUTHORITY);
        provider(MenuServiceStandIn.class, MenuServiceStandIn.AUTHORITY);
        provider(MenuServiceStandIn.FallbackProvider.class, MenuServiceStandIn.FallbackProvider.AUTHORITY);
        provider(MessageStoreProvider.class, MessageStoreProvider.AUTHORITIES);
        provider(AnalyticsProviderStandIn.class, AnalyticsProviderStandIn.AUTHORITIES);
        provider(SettingsProviderStandIn.class, SettingsProviderStandIn.AUTHORITIES);
        final Application app = RuntimeEnvironment.getApplication();
        // bindService with an intent matching this one connects to this single
        // MessagingServiceStandIn, created here with the application as its context, and the
        // connection reports MessagingServiceStandIn.COMPONENT as the component name.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent().setComponent(MessagingServiceStandIn.COMPONENT), MessagingServiceStandIn.COMPONENT,
            new MessagingServiceStandIn(app));
    }

    public static void grantPermissions() {
        final Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    /** Makes bindService for the app's own bound service connect to a created instance of it. */
    public static <T extends Service> T bindable(final Class<T> cls) {
        final Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate before onBind, as a bind that starts a service would on a device.
        final T service = Robolectric.buildService(cls).create().get();
        final Intent intent = new Intent(app, cls);
        // onBind runs once here, and that one binder is handed to every later bindService for this
        // intent.
        final IBinder binder = service.onBind(intent);
        // The intent is explicit, naming this app's class, so the connection is found for bind
        // calls that name the service the same way.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
            new ComponentName(app, cls), binder);
        return service;
    }

    /**
     * Idles the main looper and runs every started IntentService of this app (onHandleIntent, on this thread),
     * repeating until no service is waiting and the main looper is idle.
     */
    public static void runServices() {
        final Application app = RuntimeEnvironment.getApplication();
        // The 1000-round cap turns services that keep starting each other into the exception below
        // instead of an endless loop.
        for (int round = 0; round < 1000; round++) {
            // Idling first lets main-thread work posted by the last handled intent run, and
            // possibly start more services, before the queue is read.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = Shadows.shadowOf(app).getNextStartedService();
            // An empty queue after idling is the only normal exit.
            if (intent == null) {
                return;
            }
            // Intents without a component, or aimed at another package, are taken off the queue
            // and dropped.
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                continue; // another app's service: its host is not run here
            }
            try {
                // The class is looked up by the component's name, so a name missing from the
                // classpath ends in the IllegalStateException below.
                final Class<?> started = Class.forName(intent.getComponent().getClassName());
                if (!IntentService.class.isAssignableFrom(started)) {
                    continue; // a bound service Robolectric lists as started: it already runs
                }
                final Class<? extends IntentService> cls = started.asSubclass(IntentService.class);
                // Only onCreate runs; onStartCommand is never called, so the intent is handled
                // solely by the direct call below, on the calling thread.
                final IntentService service = Robolectric.buildService(cls, intent).create().get();
                // onHandleIntent is protected in IntentService, so it is looked up on that class
                // and made accessible; invoke then dispatches to the subclass's override.
                final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                // An exception thrown by the handler arrives wrapped in InvocationTargetException,
                // itself a ReflectiveOperationException, so it surfaces as the
                // IllegalStateException below with the cause kept.
                handle.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot run " + intent, e);
            }
        }
        throw new IllegalStateException("services keep starting each other");
    }

    /**
     * Builds a new provider of cls as if this app had declared it under the given authority
     * string; create(info) runs its onCreate and registers it with Robolectric's content resolver,
     * so queries on that authority reach this instance.
     */
    private static <T extends ContentProvider> T provider(final Class<T> cls, final String authorities) {
        final ProviderInfo info = new ProviderInfo();
        info.authority = authorities;
        info.name = cls.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        return Robolectric.buildContentProvider(cls).create(info).get();
    }
}
