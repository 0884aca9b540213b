/*
 * Binds an app component to the data loader service and passes its requests on to the service's
 * binder. Public request methods such as releaseService, syncRefresh, watchRange and
 * stopWatchingAll run their private or public *Now counterpart at once when the binder is held.
 * Otherwise they wrap the request as a QueuedOperation, with its arguments in a fixed order, and
 * add it to a FIFO queue. onServiceConnected keeps the binder, registers this connection with it,
 * then drains the queue in order, casting each argument back by position. The connection also
 * records every key it has watched, so stopWatching can hand all of them to the service at once.
 */
package com.garrobex.calendar.dataloader;

import static com.garrobex.common.ui.util.Preconditions.checkNotEmptyString;
import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.dataloader.cache.calendar.AbstractCalendarCache;
import com.garrobex.calendar.entity.contact.ContactEvent;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;

/**
 * This is the interface for communication between a feature of the app that wishes
 * to request data from the {@link DataLoaderService} through the {@link DataLoaderBinder}.
 */
public class DataLoaderConnection implements ServiceConnection {
    /**
     * Identifies this connection and is returned by getTag. bind checks it is non-empty before the
     * constructor sees it.
     */
    private final String tag;
    /**
     * Binder held between onServiceConnected and onServiceDisconnected, and null outside that
     * window. isActive reads it, and every *Now method dereferences it, so those methods may only
     * run while it is set.
     */
    private DataLoaderBinder service;
    /**
     * Requests made while no binder is held. They are run in insertion order once connected, so a
     * foreground change queued before a watchRange reaches the service first.
     */
    private final Queue<QueuedOperation> pendingOperations = new LinkedList<QueuedOperation>();

    /**
     * Stores the keys of the clients watching ranges or calendars through this connection.
     */
    private final Set<String> watchers = new HashSet<String>();

    /**
     * A request type plus positional arguments. For each type, the method that queues it and the
     * drain loop in onServiceConnected must agree on how many arguments there are, in what order,
     * and of what class.
     */
    static class QueuedOperation {
        /**
         * The constructor rejects only negative codes, so a positive code not listed here is
         * accepted and then matched by no branch when drained, which drops it.
         */
        public final static int RELEASE = 0;
        public final static int SET_FOREGROUND = 1;
        public final static int SYNC_REFRESH = 2;
        public final static int SOFT_REFRESH = 3;
        public final static int WATCH_RANGE = 4;
        public final static int WATCH_CALENDARS = 5;
        public final static int STOP_WATCHING = 6;
        public final static int GET_CONTACT_EVENTS = 7;

        public final int type;
        /**
         * Null for the types that take no parameters: RELEASE and SOFT_REFRESH.
         */
        public final List<Object> arguments;

        public QueuedOperation(int type, List<Object> arguments) {
            Preconditions.checkArgument(type >= 0);
            this.type = type;
            this.arguments = arguments;
        }
    }

    /**
     * Passed to the service by watchCalendarsNow together with the watcher key.
     */
    public interface CalendarsCallback {
        /**
         * Called when the calendars have been loaded or updated.
         *
         * @param clientKey the key of the client loading the calendars
         * @param cache the cache of calendars
         */
        void onCalendars(String clientKey, AbstractCalendarCache cache);
    }

    /**
     * Passed to the service by watchRangeNow together with the normalized range.
     */
    public interface InstancesCallback {
        /**
         * Called when instances have been loaded or updated.
         *
         * @param clientKey the key of the client that requested the instances
         * @param cache the cache of instances
         */
        void onInstancesLoaded(String clientKey, AbstractInstanceCache cache);
    }

    /**
     * Called by getContactEvents on the caller's thread, before that method returns.
     */
    public interface EventsCallback {
        /**
         * Called when events for a given day have been loaded.
         *
         * @param date the date for which the events have been loaded
         * @param events the loaded events
         */
        void onEventsLoaded(DateKey date, List<ContactEvent> events);
    }

    /**
     * Call to construct the {@link DataLoaderConnection} and call
     * {@link android.content.Context#bindService(Intent, ServiceConnection, int)} to
     * bind to the {@link DataLoaderService} with {@link android.content.Context#BIND_AUTO_CREATE}.
     *
     * @param context the context whose application context is used to bind to the {@link DataLoaderService}
     * @param tag tag to identify this connection
     * @return the new connection
     */
    public static DataLoaderConnection bind(final Context context, final String tag) {
        // Both checks run before anything is bound, so a null context or an empty tag throws and
        // no binding is attempted.
        checkNotNull(context);
        checkNotEmptyString(tag);
        LogUtils.verbose("DataLoaderConnection", "newInstance");
        // The connection must exist before binding because it is itself the ServiceConnection that
        // bindService calls back.
        final DataLoaderConnection connection = new DataLoaderConnection(tag);
        final Context appContext = context.getApplicationContext();
        if (appContext != null) {
            appContext.bindService(new Intent(appContext, DataLoaderService.class), connection,
                    Context.BIND_AUTO_CREATE);
            LogUtils.debug("DataLoaderConnection", "called Context.bindService()");
        } else {
            // The connection is still returned, but it never connects, so every request made on it
            // stays in the queue.
            LogUtils.error("DataLoaderConnection", "not calling bindService() because null application context");
        }
        return connection;
    }

    /**
     * Called internally from {@link #bind(Context, String)} to create a new instance
     * of this connection. This is a connection between a component of the app and
     * the {@link DataLoaderService}.
     *
     * @param tag a string to identify this connection
     */
    private DataLoaderConnection(final String tag) {
        this.tag = tag;
    }

    @Override
    public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
        // Only the in-process DataLoaderBinder can be cast and called directly. Any other binder
        // throws here, before the field is set.
        if (!(iBinder instanceof DataLoaderBinder)) {
            throw new IllegalStateException("Got an unexpected type of binder");
        }
        LogUtils.debug("DataLoaderConnection", "onServiceConnected");
        this.service = (DataLoaderBinder) iBinder;
        // Registers this connection with the binder before any queued request reaches it.
        service.connect(this);

        // Remove all pending messages from the queue and perform them one by one.
        while (!pendingOperations.isEmpty()) {
            final QueuedOperation operation = pendingOperations.remove();
            final int type = operation.type;
            final List<Object> args = operation.arguments;
            // RELEASE and SOFT_REFRESH carry no arguments. Every other type is run only when its
            // argument list is non-null and is skipped otherwise. A release run from the queue
            // does not clear the service field, so requests queued after it are still sent to the
            // binder.
            if (type == QueuedOperation.RELEASE) {
                LogUtils.verbose("DataLoaderConnection", "executing queued release service operation");
                releaseServiceNow();
            } else if (type == QueuedOperation.SET_FOREGROUND && args != null) {
                LogUtils.verbose("DataLoaderConnection", "executing queued set application foreground operation");
                setForegroundNow((Boolean) args.get(0));
            } else if (type == QueuedOperation.SYNC_REFRESH && args != null) {
                LogUtils.verbose("DataLoaderConnection", "executing queued sync refresh operation");
                // Unchecked cast. The list is the object the caller passed to syncRefresh, which
                // has already been checked non-empty.
                syncRefreshNow((List<Account>) args.get(0), (Boolean) args.get(1));
            } else if (type == QueuedOperation.SOFT_REFRESH) {
                LogUtils.verbose("DataLoaderConnection", "executing queued soft refresh operation");
                softRefreshNow();
            } else if (type == QueuedOperation.WATCH_RANGE && args != null) {
                LogUtils.verbose("DataLoaderConnection", "executing queued watch range operation");
                // The two calendars were already moved to midnight by watchRange before they were
                // queued.
                watchRangeNow((String) args.get(0), (GregorianCalendar) args.get(1),
                        (GregorianCalendar) args.get(2), (InstancesCallback) args.get(3));
            } else if (type == QueuedOperation.WATCH_CALENDARS && args != null) {
                LogUtils.verbose("DataLoaderConnection", "executing queued watch calendars operation");
                watchCalendarsNow((String) args.get(0), (CalendarsCallback) args.get(1));
            } else if (type == QueuedOperation.STOP_WATCHING && args != null) {
                LogUtils.verbose("DataLoaderConnection", "executing queued stop watching operation");
                stopWatchingNow((Set<String>) args.get(0));
            } else if (type == QueuedOperation.GET_CONTACT_EVENTS && args != null) {
                LogUtils.verbose("DataLoaderConnection", "executing queued get contact events operation");
                // Runs the lookup and the callback synchronously while the queue is being drained.
                getContactEvents((DateKey) args.get(0), (EventsCallback) args.get(1));
            }
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName componentName) {
        // Later requests queue again until the next onServiceConnected. The recorded watcher keys
        // are kept.
        this.service = null;
    }

    public String getTag() {
        return tag;
    }

    public boolean isActive() {
        return service != null;
    }

    public void releaseService() {
        LogUtils.verbose("DataLoaderConnection", "releaseService");
        if (isActive()) {
            releaseServiceNow();
        } else {
            LogUtils.verbose("DataLoaderConnection", "queuing operation");
            pendingOperations.add(new QueuedOperation(QueuedOperation.RELEASE, null));
        }
    }

    public void setApplicationInForeground(final boolean inForeground) {
        LogUtils.verbose("DataLoaderConnection", "setApplicationInForeground: %b", inForeground);
        if (isActive()) {
            setForegroundNow(inForeground);
        } else {
            LogUtils.verbose("DataLoaderConnection", "queuing operation");
            final List<Object> args = new ArrayList<Object>();
            // Autoboxed here and unboxed by the Boolean cast when drained. A null can never be
            // stored.
            args.add(inForeground);
            pendingOperations.add(new QueuedOperation(QueuedOperation.SET_FOREGROUND, args));
        }
    }

    public void syncRefresh(final List<Account> accounts, final boolean nonBlocking) {
        checkNotNull(accounts);
        LogUtils.verbose("DataLoaderConnection", "syncRefresh with %d accounts", accounts.size());
        // An empty list is neither run nor queued, because syncRefreshNow would reject it anyway.
        if (accounts.isEmpty()) {
            LogUtils.warn("DataLoaderConnection", "no accounts to sync! returning");
        } else if (isActive()) {
            syncRefreshNow(accounts, nonBlocking);
        } else {
            LogUtils.verbose("DataLoaderConnection", "queuing operation");
            final List<Object> args = new ArrayList<Object>();
            // The drain loop reads the accounts at index 0 and the nonBlocking flag at index 1.
            args.add(accounts);
            args.add(nonBlocking);
            pendingOperations.add(new QueuedOperation(QueuedOperation.SYNC_REFRESH, args));
        }
    }

    public void softRefresh() {
        LogUtils.verbose("DataLoaderConnection", "softRefresh");
        if (isActive()) {
            softRefreshNow();
        } else {
            LogUtils.verbose("DataLoaderConnection", "queuing operation");
            pendingOperations.add(new QueuedOperation(QueuedOperation.SOFT_REFRESH, null));
        }
    }

    public void watchRange(final String key, final Calendar start, final Calendar end,
            final InstancesCallback callback) {
        checkNotEmptyString(key);
        checkNotNull(start);
        checkNotNull(end);
        checkNotNull(callback);

        // Both ends of the range are moved to the start of their day in their own time zone.
        LogUtils.debug("DataLoaderConnection", "watchRange from client: %s", key);
        // Each end is rebuilt as a new GregorianCalendar, so the caller's Calendar is not changed.
        // The year, month and day are copied in the end's own time zone and the time fields are
        // set to zero. For example, 14:30 on some day becomes 00:00:00.000 of that same day in
        // that zone. The logged month is Calendar's zero-based value.
        final TimeZone startTimeZone = start.getTimeZone();
        final int startYear = start.get(Calendar.YEAR);
        final int startMonth = start.get(Calendar.MONTH);
        final int startDate = start.get(Calendar.DATE);
        final GregorianCalendar qualifiedStart = new GregorianCalendar(startTimeZone);
        qualifiedStart.set(Calendar.YEAR, startYear);
        qualifiedStart.set(Calendar.MONTH, startMonth);
        qualifiedStart.set(Calendar.DATE, startDate);
        // HOUR_OF_DAY rather than HOUR, so afternoon times reset to midnight and not to noon.
        qualifiedStart.set(Calendar.HOUR_OF_DAY, 0);
        qualifiedStart.set(Calendar.MINUTE, 0);
        qualifiedStart.set(Calendar.SECOND, 0);
        qualifiedStart.set(Calendar.MILLISECOND, 0);
        LogUtils.debug("DataLoaderConnection", "Client requested range start: %d-%d-%d (millis: %d) in the timezone: %s",
                startYear, startMonth, startDate,
                qualifiedStart.getTimeInMillis(), startTimeZone.getID());

        final TimeZone endTimeZone = end.getTimeZone();
        final int endYear = end.get(Calendar.YEAR);
        final int endMonth = end.get(Calendar.MONTH);
        final int endDate = end.get(Calendar.DATE);
        final GregorianCalendar qualifiedEnd = new GregorianCalendar(endTimeZone);
        qualifiedEnd.set(Calendar.YEAR, endYear);
        qualifiedEnd.set(Calendar.MONTH, endMonth);
        qualifiedEnd.set(Calendar.DATE, endDate);
        qualifiedEnd.set(Calendar.HOUR_OF_DAY, 0);
        qualifiedEnd.set(Calendar.MINUTE, 0);
        qualifiedEnd.set(Calendar.SECOND, 0);
        qualifiedEnd.set(Calendar.MILLISECOND, 0);
        LogUtils.debug("DataLoaderConnection", "Client requested range end: %d-%d-%d (millis: %d) in the timezone: %s",
                endYear, endMonth, endDate,
                qualifiedEnd.getTimeInMillis(), endTimeZone.getID());

        // The normalized copies, not the caller's calendars, are used both when running now and
        // when queuing.
        if (isActive()) {
            watchRangeNow(key, qualifiedStart, qualifiedEnd, callback);
        } else {
            LogUtils.debug("DataLoaderConnection", "queuing operation");
            final List<Object> args = new ArrayList<Object>();
            args.add(key);
            args.add(qualifiedStart);
            args.add(qualifiedEnd);
            args.add(callback);
            pendingOperations.add(new QueuedOperation(QueuedOperation.WATCH_RANGE, args));
        }
    }

    /**
     * Passes the live watchers set, not a copy. If the request is queued, the set is read when it
     * is drained, not when it is queued.
     */
    public void stopWatching() {
        stopWatchingAll(watchers);
    }

    public void stopWatchingAll(Set<String> keys) {
        // A null keys set throws a NullPointerException here, because size is called on it before
        // anything else.
        LogUtils.debug("DataLoaderConnection", "stopWatching with %d watchers", keys.size());
        if (isActive()) {
            stopWatchingNow(keys);
        } else {
            LogUtils.debug("DataLoaderConnection", "queuing operation");
            final List<Object> args = new ArrayList<Object>();
            args.add(keys);
            pendingOperations.add(new QueuedOperation(QueuedOperation.STOP_WATCHING, args));
        }
    }

    private void releaseServiceNow() {
        service.disconnect(this);
    }

    private void setForegroundNow(final boolean inForeground) {
        service.setApplicationInForeground(inForeground);
    }

    private void syncRefreshNow(final List<Account> accounts, final boolean nonBlocking) {
        checkNotNull(accounts);
        // Checked again here because queued lists reach this method without passing through
        // syncRefresh.
        Preconditions.checkArgument(!accounts.isEmpty());
        service.syncAccounts(accounts, nonBlocking);
    }

    /**
     * Public and not queued. Calling it while isActive is false dereferences a null service.
     */
    public void softRefreshNow() {
        service.softRefresh();
    }

    public void watchRangeNow(final String key, final GregorianCalendar start,
            final GregorianCalendar end, final InstancesCallback callback) {
        checkNotEmptyString(key);
        checkNotNull(start);
        checkNotNull(end);
        checkNotNull(callback);

        // Add the key to the set of watchers of this connection.
        watchers.add(key);
        // The key is recorded before the service call, so stopWatching includes it even if that
        // call throws.
        service.watchRange(key, start, end, callback);
    }

    public void watchCalendarsNow(final String key, final CalendarsCallback callback) {
        checkNotEmptyString(key);
        checkNotNull(callback);
        // The set stores a key that is watched twice, or by both a range and calendars, only once.
        watchers.add(key);
        service.watchCalendars(key, callback);
    }

    /**
     * Passes the given watcher keys to the service; the recorded set is not cleared.
     */
    public void stopWatchingNow(final Set<String> keys) {
        service.setCalendarFilter(keys);
    }

    public void getContactEvents(final DateKey timestamp, EventsCallback callback) {
        checkNotNull(timestamp);
        checkNotNull(callback);
        // The events come from the service's contacts cache and are handed to the callback before
        // this method returns. The service must be set.
        callback.onEventsLoaded(timestamp, service.getContactsCache().getContactEvents(timestamp));
    }
}
