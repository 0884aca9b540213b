/*
 * Serves as the binder that clients of the data-loading service call to drive it. Every method
 * works on engines, observers and flags held as package fields on the service, so the binder keeps
 * almost no state of its own. Foreground changes register or unregister the observers and the
 * timezone listener. refreshAll reloads the calendar and contact caches together. When the second
 * of the two reloads finishes, it either hands a date range to the instances engine or refreshes
 * all instances. Range endpoints are moved into the user's timezone before they are watched.
 */
package com.garrobex.calendar.dataloader;

import android.accounts.Account;
import android.content.Context;
import android.os.Binder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.cache.calendar.AbstractCalendarCache;
import com.garrobex.calendar.dataloader.cache.contact.ContactEventCache;
import com.garrobex.calendar.dataloader.engine.calendars.CalendarManager;
import com.garrobex.calendar.dataloader.engine.contacts.ContactEventManager;
import com.garrobex.calendar.dataloader.observers.EventObserver;
import com.garrobex.calendar.dataloader.observers.PreferenceObserver;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.common.ui.util.Preconditions;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class DataLoaderBinder extends Binder implements PreferenceObserver.HideDeclinedListener {

    private static final String TAG = "DataLoaderBinder";

    private final DataLoaderService service;
    /**
     * Uptime in milliseconds of the last switch to foreground. It starts at 0, so on the first
     * foreground the measured gap is simply the device uptime.
     */
    private long lastForegroundMillis;

    public DataLoaderBinder(DataLoaderService service) {
        Preconditions.checkNotNull(service);
        this.service = service;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHideDeclinedChanged(boolean hideDeclined) {
        // Declined-event visibility changes only how loaded instances are presented, so the
        // instances engine is told to re-notify its callbacks and no cache is reloaded.
        service.instancesEngine.pokeCallbacks();
    }

    public void connect(DataLoaderConnection connection) {
        Preconditions.checkNotNull(connection);

        // Registers the profile, event, calendar and contact observers. The preference observer
        // and the timezone listener are registered only in onApplicationForeground.
        service.profileObserverHelper.register(service);
        service.calendarObserver.register(service);
        service.calendarChangeObserver.register(service);
        service.contactsChangeObserver.register(service);

        LogUtils.verbose(TAG, "connected to %s", connection.getTag());
    }

    public void disconnect(DataLoaderConnection connection) {
        Preconditions.checkNotNull(connection);
        service.getApplicationContext().unbindService(connection);
    }

    public void setApplicationInForeground(boolean inForeground) {
        LogUtils.verbose(TAG, "setApplicationInForeground: %b", inForeground);
        // The previous value is read before the store so the transition direction can be told.
        final boolean previous = service.inForeground;
        service.inForeground = inForeground;

        // Only false-to-true and true-to-false transitions do work. Repeating the same value logs
        // an error, but the flag is still stored.
        if (!previous && inForeground) {
            onApplicationForeground();
        } else if (previous && !inForeground) {
            onApplicationBackground();
        } else {
            LogUtils.error(TAG, "setApplicationInForeground entered unexpected state: %b to %b", previous, inForeground);
        }
    }

    public void syncAccounts(List<Account> accounts, boolean forceRefresh) {
        Preconditions.checkNotNull(accounts);
        // The account list must be non-null and non-empty. forceRefresh is passed unchanged to the
        // event observer.
        com.garrobex.common.ui.util.Preconditions.checkArgument(!accounts.isEmpty());
        service.calendarObserver.onSyncRequested(accounts, forceRefresh);
    }

    public void onUserTimezoneChanged(UserTimezone userTimezone) {
        Preconditions.checkNotNull(userTimezone);
        // The new zone is stored first, so code reached from the change below sees it.
        service.userTimezone = userTimezone;
        LogUtils.verbose(TAG, "user changed timezone to: %s", userTimezone.getId());

        // The reload is routed through the event observer's own change path, as a self-change on
        // the events URI, rather than by refreshing the engines directly.
        service.calendarObserver.onChange(true, EventObserver.eventsUri);
    }

    public Context getContext() {
        return service;
    }

    public void softRefresh() {
        LogUtils.verbose(TAG, "softRefresh");
        // Behaves exactly like requestFullRefresh, which also clears both pending-change flags.
        requestFullRefresh();
    }

    public void setCalendarFilter(Set<String> selectedAccounts) {
        Preconditions.checkNotNull(selectedAccounts);

        // Update watches
        service.instancesEngine.stopWatching(selectedAccounts);
        // The same account set goes to both the instances engine and the calendars engine.
        service.calendarsEngine.unwatch(selectedAccounts);
    }

    public void watchRange(String watchKey, GregorianCalendar start, GregorianCalendar end,
            final DataLoaderConnection.InstancesCallback callback) {
        Preconditions.checkNotEmptyString(watchKey);
        Preconditions.checkNotNull(start);
        Preconditions.checkNotNull(end);
        Preconditions.checkNotNull(callback);

        LogUtils.verbose(TAG, "watchRange %s", watchKey);

        // If either cache is empty, both are reloaded first and the range is watched once both
        // have finished. Otherwise the range is watched at once against the loaded caches.
        if (service.calendarsEngine.isEmpty() || service.contactsEngine.isEmpty()) {
            LogUtils.verbose(TAG, "need to refresh other caches");
            refreshAll(watchKey, start, end, callback);
        } else {
            watchRangePrivate(watchKey, start, end, callback);
        }
    }

    public void refreshInstances() {
        LogUtils.debug(TAG, "refreshInstances");
        // Rebuilds instances from whatever the calendar and contact caches currently hold.
        service.instancesEngine.refresh(service.calendarsEngine, service.contactsEngine);
    }

    public void watchCalendars(String watchKey, final DataLoaderConnection.CalendarsCallback callback) {
        Preconditions.checkNotEmptyString(watchKey);
        Preconditions.checkNotNull(callback);

        LogUtils.verbose(TAG, "watchCalendars");
        service.calendarsEngine.watch(service, watchKey, callback);
    }

    public CalendarManager getCalendarsCache() {
        return service.calendarsEngine;
    }

    public ContactEventManager getContactsCache() {
        return service.contactsEngine;
    }

    public boolean isObserverChangePending() {
        final boolean calendarChange = service.calendarChangeObserver.isDirty();
        final boolean contactsChange = service.contactsChangeObserver.isDirty();
        LogUtils.verbose(TAG, "isObserverChangePending: calendar=%b contacts=%b", calendarChange,
                contactsChange);
        // True if either observer has recorded a change that no refresh has yet consumed.
        return calendarChange || contactsChange;
    }

    public void requestFullRefresh() {
        // Since we know we're refreshing anyways, cancel any pending changes.
        service.calendarChangeObserver.clearDirty();
        service.contactsChangeObserver.clearDirty();
        // Null arguments make refreshAll's completion take the refreshInstances branch, not
        // watchRangePrivate.
        refreshAll(null, null, null, null);
    }

    private void refreshAll(final String watchKey, final GregorianCalendar start,
            final GregorianCalendar end, final DataLoaderConnection.InstancesCallback callback) {

        LogUtils.debug(TAG, "refreshAll");

        // Counts the two outstanding cache reloads. Whichever callback brings it to zero runs the
        // follow-up exactly once, in either arrival order. The atomic decrement keeps this correct
        // if the callbacks arrive on different threads.
        final AtomicInteger pending = new AtomicInteger(2);

        service.calendarsEngine.refresh(service, new CalendarManager.RefreshCallback() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void onRefreshed(AbstractCalendarCache calendarCache) {
                if (pending.decrementAndGet() == 0) {
                    // All four range arguments must be present to watch a range. For example,
                    // watchRange("week", start, end, cb) ends in watchRangePrivate, while
                    // requestFullRefresh passes nulls and ends in refreshInstances.
                    if (!TextUtils.isEmpty(watchKey) && start != null && end != null
                            && callback != null) {
                        watchRangePrivate(watchKey, start, end, callback);
                    } else {
                        refreshInstances();
                    }
                }
            }
        });

        service.contactsEngine.refresh(service, new ContactEventManager.RefreshCallback() {

            @Override
            public void onRefreshed(ContactEventCache contactEventCache) {
                if (pending.decrementAndGet() == 0) {
                    // This logic mirrors the calendar callback above; both must stay identical,
                    // since either one may be the one that finishes last.
                    if (!TextUtils.isEmpty(watchKey) && start != null && end != null
                            && callback != null) {
                        watchRangePrivate(watchKey, start, end, callback);
                    } else {
                        refreshInstances();
                    }
                }
            }
        });
    }

    /**
     * Indicates that the application has returned to a user-focused activity from
     * some unknown background state.
     */
    private void onApplicationForeground() {
        LogUtils.verbose(TAG, "onApplicationForeground");

        // Allow us to know when the user's timezone is updated
        UserTimezone.addListener(service);
        // These five registrations are undone in reverse order by onApplicationBackground.
        service.profileObserverHelper.register(service);
        service.calendarObserver.register(service);
        service.calendarSyncObserver.register(service);
        service.calendarChangeObserver.register(service);
        service.contactsChangeObserver.register(service);

        // Refresh if more than a second passed since the last foreground
        long millis = SystemClock.uptimeMillis();
        // A full refresh happens only if instances are already loaded and more than 1000 ms have
        // passed. With the last foreground at 5000, a return at 5800 skips the refresh, while a
        // return at 7000 triggers one.
        if (!service.instancesEngine.isEmpty()
                && ((millis - lastForegroundMillis)) > 1000) {
            requestFullRefresh();
        }
        // The timestamp is updated even when no refresh ran, so the gap is always measured from
        // the most recent foreground.
        lastForegroundMillis = millis;
    }

    /**
     * Indicates that the user-focused activity has been backgrounded or closed, so
     * the observers and timezone listener are unregistered.
     */
    private void onApplicationBackground() {
        LogUtils.verbose(TAG, "onApplicationBackground");
        service.contactsChangeObserver.unregister(service);
        service.calendarChangeObserver.unregister(service);
        service.calendarSyncObserver.unregister(service);
        service.calendarObserver.unregister(service);
        service.profileObserverHelper.unregister(service);
        // The timezone listener is removed last, the reverse of how it was added.
        UserTimezone.removeListener(service);
    }

    private UserTimezone getUserTimezone() {
        // Reads the app's current zone on every call. If the service has none yet, that zone is
        // stored. If the stored ID differs, onUserTimezoneChanged stores the new zone and triggers
        // a reload. Either way the returned field then matches the current zone.
        final UserTimezone current = UserTimezone.getCurrentOrCreate(getContext());
        if (service.userTimezone == null) {
            LogUtils.warn(TAG, "Had to populate UserTimezone");
            service.userTimezone = current;
        } else if (!TextUtils.equals(service.userTimezone.getId(), current.getId())) {
            // The app's zone changed while no change notification reached the loader (it listens
            // only while the home screen is in front): the days filed in the old zone are filed again.
            onUserTimezoneChanged(current);
        }
        return service.userTimezone;
    }

    /**
     * Assumes the caches are already loaded.
     */
    private void watchRangePrivate(String watchKey, GregorianCalendar start, GregorianCalendar end, DataLoaderConnection.InstancesCallback callback) {
        Preconditions.checkNotEmptyString(watchKey);
        Preconditions.checkNotNull(start);
        Preconditions.checkNotNull(end);
        Preconditions.checkNotNull(callback);

        LogUtils.verbose(TAG, "watchRangePrivate");

        final CalendarManager calendars = service.calendarsEngine;
        final ContactEventManager contacts = service.contactsEngine;

        // Move the requested range into the user's timezone if it differs
        final UserTimezone userTimezone = getUserTimezone();
        final TimeZone timeZone = userTimezone.getTimeZone();
        final String timeZoneId = userTimezone.getId();
        // Zones are compared by ID. GregorianCalendar.setTimeZone keeps the same instant and only
        // recomputes the fields in the new zone. The caller's calendar objects are modified in
        // place.
        if (!TextUtils.equals(start.getTimeZone().getID(), timeZoneId)) {
            start.setTimeZone(timeZone);
            LogUtils.warn(TAG, "Had to adjust start timezone to correct user timezone: %s", timeZoneId);
        }
        if (!TextUtils.equals(end.getTimeZone().getID(), timeZoneId)) {
            end.setTimeZone(timeZone);
            LogUtils.warn(TAG, "Had to adjust end timezone to correct user timezone: %s", timeZoneId);
        }

        // The instances engine gets the range together with both caches, which are assumed loaded
        // by this point.
        service.instancesEngine.addWatcher(watchKey, start, end, callback, calendars, contacts);
    }
}
