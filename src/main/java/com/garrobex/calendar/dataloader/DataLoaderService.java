/*
 * Provides a bound Android service that owns the loader's engines, observers and shared state as
 * package-private fields, which DataLoaderBinder reads and writes. Observers and the instance
 * window are built during construction around the binder. The calendar and contact managers are
 * created on each bind. Timezone changes are forwarded to the binder, and dump prints the state of
 * all three engines along with the time the dump took.
 */
package com.garrobex.calendar.dataloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.engine.calendars.CalendarManager;
import com.garrobex.calendar.dataloader.engine.contacts.ContactEventManager;
import com.garrobex.calendar.dataloader.engine.instances.UserInstanceWindow;
import com.garrobex.calendar.dataloader.observers.CalendarObserver;
import com.garrobex.calendar.dataloader.observers.ContactObserver;
import com.garrobex.calendar.dataloader.observers.EventObserver;
import com.garrobex.calendar.dataloader.observers.PreferenceObserver;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.profile.ProfileCallback;
import com.garrobex.profile.ProfileManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Locale;

public class DataLoaderService extends Service implements UserTimezone.OnTimezoneChangedListener {

    /**
     * Field initializers run in text order, and the observers and instance window below receive
     * this binder. It must therefore stay declared above them, or they would be handed null.
     */
    private final DataLoaderBinder binder = new DataLoaderBinder(this);
    /**
     * Set only in onBind. dump expects both managers to exist by the time it runs.
     */
    CalendarManager calendarsEngine;
    ContactEventManager contactsEngine;

    /**
     * Written only by DataLoaderBinder.setApplicationInForeground.
     */
    boolean inForeground;

    final ProfileObserver profileObserverHelper = new ProfileObserver();
    final EventObserver calendarObserver = new EventObserver(binder);
    final PreferenceObserver calendarSyncObserver = new PreferenceObserver(binder);
    final CalendarObserver calendarChangeObserver = new CalendarObserver(binder);
    final ContactObserver contactsChangeObserver = new ContactObserver(binder);
    final UserInstanceWindow instancesEngine = new UserInstanceWindow(binder,
            calendarSyncObserver);

    /**
     * Null until the binder sets it, either from a timezone notification or from getUserTimezone.
     */
    UserTimezone userTimezone;

    /**
     * ProfileObserver helper.
     */
    public class ProfileObserver implements ProfileCallback {

        /**
         * Makes register and unregister idempotent, so repeated connect and foreground calls
         * register with ProfileManager only once.
         */
        private boolean registered;
        private boolean initialized;

        public void register(Context context) {
            Preconditions.checkNotNull(context);
            if (!registered) {
                // getTag() is the registration key, so unregister must use the same tag to match.
                ProfileManager.registerCommunicationObserver(getTag(), this, null);
                registered = true;
            }
        }

        public void unregister(Context context) {
            Preconditions.checkNotNull(context);
            if (registered) {
                ProfileManager.unregisterCommunicationObserver(getTag());
                registered = false;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onResult(int errorCode, Object object) {
            LogUtils.debug(getTag(), "onCommunicationChange %d", errorCode);

            final Context context = DataLoaderService.this;
            // With cross-profile access on, the calendar, contact and event observers are
            // registered for every profile on their URIs, including descendant URIs. Otherwise all
            // three are unregistered.
            if (ProfileManager.isCrossProfileEnabled(context)) {
                ProfileManager.registerObserverForAllProfiles(context,
                        calendarChangeObserver.getUri(), true, calendarChangeObserver);
                ProfileManager.registerObserverForAllProfiles(context,
                        contactsChangeObserver.getUri(), true, contactsChangeObserver);
                ProfileManager.registerObserverForAllProfiles(context, calendarObserver.getUri(), true, calendarObserver);
            } else {
                ProfileManager.unregisterObserverForAllProfiles(context, calendarObserver);
                ProfileManager.unregisterObserverForAllProfiles(context, contactsChangeObserver);
                ProfileManager.unregisterObserverForAllProfiles(context, calendarChangeObserver);
            }

            // The first notification only marks the helper as initialized
            if (!initialized) {
                initialized = true;
            } else {
                // Every notification after the first reloads both caches, because profile
                // visibility may have changed what they should contain.
                binder.requestFullRefresh();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.debug(getTag(), "onBind");

        // Fresh managers are created on every bind, replacing any earlier ones.
        calendarsEngine = new CalendarManager();
        contactsEngine = new ContactEventManager();

        return binder;
    }

    @Override
    public void onDestroy() {
        LogUtils.debug(getTag(), "onDestroy");
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTag() {
        // Fixed tag used for logging and as the ProfileManager observer key.
        return "DataLoaderService";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTimezoneChanged(UserTimezone userTimezone) {
        binder.onUserTimezoneChanged(userTimezone);
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // Uptime is sampled before and after, and the difference is printed in the end marker.
        long start = SystemClock.uptimeMillis();

        LogUtils.printFormatted(writer, "--BEGIN %s DUMP--", getTag().toUpperCase(Locale.ROOT));

        calendarsEngine.dump(writer);
        contactsEngine.dump(writer);
        instancesEngine.dump(writer);

        long end = SystemClock.uptimeMillis();

        LogUtils.printFormatted(writer, "--END %s DUMP-- (took %dms)",
                getTag().toUpperCase(Locale.ROOT), (end - start));
    }

}
