package com.garrobex.calendar.dataloader.engine.instances;

import android.os.Handler;
import android.os.Message;

import com.garrobex.calendar.dataloader.DataLoaderBinder;
import com.garrobex.calendar.dataloader.DataLoaderConnection;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.dataloader.cache.instances.DailyInstanceCache;
import com.garrobex.calendar.dataloader.engine.calendars.CalendarManager;
import com.garrobex.calendar.dataloader.engine.contacts.ContactEventManager;
import com.garrobex.calendar.dataloader.engine.instances.request.AbstractInstanceRequest;
import com.garrobex.calendar.dataloader.engine.instances.request.AddInstanceRequest;
import com.garrobex.calendar.dataloader.engine.instances.request.RefreshInstanceRequest;
import com.garrobex.calendar.dataloader.observers.PreferenceObserver;
import com.garrobex.calendar.CalendarLog;
import com.garrobex.common.ui.util.Preconditions;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * A data manager for fetching, retaining and supplying instance data to the UI.  The window
 * holds the instances of an instance cache and keeps it up to date through requests executed
 * by {@link InstanceRequestService}.
 *
 * @see InstanceRequestService
 * @see AbstractInstanceCache
 * @see AbstractInstanceRequest
 */
public final class UserInstanceWindow {

    private static final String TAG = "UserInstanceWindow";

    private final DataLoaderBinder dataLoader;
    private final RequestHandler requestHandler;
    private final AbstractInstanceCache instanceCache;
    /*
     * stores the add request of each watcher (fragment/activity) that needs updates,
     * the latest one on top of the stack
     */
    private final Stack<AddInstanceRequest> watcherStack = new Stack<>();

    /**
     * Create a new user instance window.  The window does not initialize with a specific date
     * range; callers specify it in a call to addWatcher.
     *
     * @param dataLoader         the binder that created the window
     * @param preferenceObserver the observer for user preferences, handed to the instance cache
     * @see com.garrobex.calendar.dataloader.engine.instances.UserInstanceWindow#addWatcher addWatcher()
     */
    public UserInstanceWindow(final DataLoaderBinder dataLoader,
            final PreferenceObserver preferenceObserver) {
        Preconditions.checkNotNull(dataLoader);
        Preconditions.checkNotNull(preferenceObserver);
        this.dataLoader = dataLoader;
        // RequestHandler calls the default Handler constructor, which binds it to the Looper of
        // the current thread. The window must therefore be created on a Looper thread, and
        // completions are handled there.
        requestHandler = new RequestHandler(this);
        instanceCache = new DailyInstanceCache(preferenceObserver);
        // The cache is always a DailyInstanceCache, so only the info branch runs.
        if (instanceCache instanceof DailyInstanceCache) {
            CalendarLog.info(TAG, "Creating using ImmutableInstanceCache solution");
        } else {
            CalendarLog.error(TAG, "Creating using unknown solution");
        }
    }

    /**
     * Watch for changes to instances over a range of time between start and end dates.  A
     * request equal to one already watched is moved to the top of the watcher stack.
     *
     * @param watcherTag          a string that uniquely identifies the fragment, activity, etc
     * @param startDate           the beginning time of the window
     * @param endDate             the end time of the window, set to the last millisecond of its day
     * @param instancesCallback   on which we'll receive portions of the window upon completion
     * @param calendarManager     for getting access to calendar data
     * @param contactEventManager for getting access to contact event data
     */
    public void addWatcher(final String watcherTag,
            final GregorianCalendar startDate,
            final GregorianCalendar endDate,
            final DataLoaderConnection.InstancesCallback instancesCallback,
            final CalendarManager calendarManager,
            final ContactEventManager contactEventManager) {
        Preconditions.checkNotNull(watcherTag);
        Preconditions.checkNotNull(startDate);
        Preconditions.checkNotNull(endDate);
        Preconditions.checkNotNull(instancesCallback);
        Preconditions.checkNotNull(calendarManager);
        Preconditions.checkNotNull(contactEventManager);

        // log the start date
        final int startYear = startDate.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so a start on the first of March is logged as month 2.
        final int startMonth = startDate.get(Calendar.MONTH);
        final int startDay = startDate.get(Calendar.DAY_OF_MONTH);
        CalendarLog.debug(TAG, "ADD start=%d-%d-%d (millis=%d)", startYear, startMonth, startDay,
                startDate.getTimeInMillis());

        // log the end date
        final int endYear = endDate.get(Calendar.YEAR);
        final int endMonth = endDate.get(Calendar.MONTH);
        final int endDay = endDate.get(Calendar.DAY_OF_MONTH);
        CalendarLog.debug(TAG, "ADD end=%d-%d-%d (millis=%d)", endYear, endMonth, endDay, endDate.getTimeInMillis());

        /*
         * set the max values for endDate
         */
        final int maxSingleDayHoursValue = endDate.getActualMaximum(Calendar.HOUR_OF_DAY);
        // The next lines mutate the caller's endDate in place, moving it to 23:59:59.999 of the
        // same day so the whole last day is covered.
        endDate.set(Calendar.HOUR_OF_DAY, maxSingleDayHoursValue);
        final int maxSingleDayMinutesValue = endDate.getActualMaximum(Calendar.MINUTE);
        endDate.set(Calendar.MINUTE, maxSingleDayMinutesValue);
        final int maxSingleDaySecondsValue = endDate.getActualMaximum(Calendar.SECOND);
        endDate.set(Calendar.SECOND, maxSingleDaySecondsValue);
        final int maxSingleDayMillisecondsValue = endDate.getActualMaximum(Calendar.MILLISECOND);
        endDate.set(Calendar.MILLISECOND, maxSingleDayMillisecondsValue);

        final AddInstanceRequest addRequest = new AddInstanceRequest(requestHandler, instanceCache,
                calendarManager, contactEventManager, watcherTag, startDate, endDate,
                instancesCallback);
        CalendarLog.debug(TAG, "Created add request #%d, queuing watcher: %s", addRequest.getId(),
                addRequest.getWatcherTag());
        /*
         * remove an equal AddInstanceRequest from the watcherStack so that the new one
         * is pushed to the top of the stack
         */
        if (watcherStack.contains(addRequest)) {
            CalendarLog.debug(TAG, "was duplicate, bumping to front");
            watcherStack.remove(addRequest);
        }
        watcherStack.push(addRequest);
        CalendarLog.debug(TAG, "the watcher stack size is now: %d", watcherStack.size());

        // The request is submitted even when it was a duplicate; the service may stash it instead
        // of running it.
        InstanceRequestService.submitRequest(dataLoader.getContext(), addRequest);
    }

    /**
     * Refresh the instance cache for all current watchers.
     *
     * @param calendarManager     for getting access to calendar data
     * @param contactEventManager for getting access to contact event data
     */
    public void refresh(final CalendarManager calendarManager,
            final ContactEventManager contactEventManager) {
        Preconditions.checkNotNull(calendarManager);
        Preconditions.checkNotNull(contactEventManager);
        CalendarLog.info(TAG, "refresh");
        // With no watchers, no refresh is submitted, so refreshInProgress is not set.
        if (watcherStack.isEmpty()) {
            CalendarLog.warn(TAG, "watcher stack empty");
        } else {
            // The refresh request is given the watcher stack itself, not a copy made here.
            final RefreshInstanceRequest refreshRequest =
                    new RefreshInstanceRequest(requestHandler, instanceCache,
                            calendarManager, contactEventManager, watcherStack);
            CalendarLog.debug(TAG, "Created refresh request #%d", refreshRequest.getId());
            InstanceRequestService.submitRequest(dataLoader.getContext(), refreshRequest);
        }
    }

    /**
     * Dispatch the callbacks of all watchers
     */
    public void pokeCallbacks() {
        CalendarLog.debug(TAG, "pokeCallbacks");
        if (watcherStack.isEmpty()) {
            CalendarLog.warn(TAG, "watcher stack empty");
        } else {
            // Stack iteration runs from the bottom, so the oldest watcher is called back first.
            for (final AddInstanceRequest addRequest : watcherStack) {
                addRequest.dispatchCallback(true);
            }
        }
    }

    /**
     * Remove a watched date window so that it won't receive callbacks if new data arrives
     *
     * @param watcherTags unique strings identifying the requests to remove
     */
    public void stopWatching(final Set<String> watcherTags) {
        Preconditions.checkNotNull(watcherTags);
        CalendarLog.debug(TAG, "stopWatching with %d watchers", watcherTags.size());
        final List<AddInstanceRequest> remove = new ArrayList<>();
        for (final AddInstanceRequest watcher : watcherStack) {
            if (watcherTags.contains(watcher.getWatcherTag())) {
                remove.add(watcher);
            }
        }
        // Only the watcher stack changes here. Requests already stashed or dispatched in
        // InstanceRequestService for these tags stay there.
        watcherStack.removeAll(remove);
    }

    /**
     * Get the instance cache contained by the window
     *
     * @return the instance cache contained by the window
     */
    public AbstractInstanceCache getInstanceCache() {
        return instanceCache;
    }

    /**
     * Check if the window is empty, so we know if we need to update data
     *
     * @return true if the window is empty
     */
    public boolean isEmpty() {
        return getSize() == 0;
    }

    /**
     * Get the number of instances contained in the window
     *
     * @return the number of displayed instances
     */
    public int getSize() {
        // Size counts only the cache's hit entries.
        return instanceCache.getHitEntries().size();
    }

    /**
     * Check if the window is over capacity
     *
     * @return true if over capacity
     */
    public boolean isOverCapacity() {
        // At 700 or more entries, the next idle completion in tryInternalRequest triggers a
        // refresh.
        return getSize() >= 700;
    }

    /**
     * Dump the user instance window contents to the provided printWriter
     *
     * @param writer which will receive the contents of this user instance window
     */
    public void dump(final PrintWriter writer) {
        CalendarLog.print(writer, "::::%s dump:", TAG);
        CalendarLog.print(writer, "window size=%d", getSize());
        CalendarLog.print(writer, "mWatcherStack size=%d", watcherStack.size());
        CalendarLog.print(writer, "mCache contents start next line:");
        instanceCache.dump(writer);
    }

    /**
     * A handler to post messages from the {@link InstanceRequestService} to a window that works
     * with the cache on which the request was performed.
     */
    public static class RequestHandler extends Handler {
        private final WeakReference<UserInstanceWindow> windowRef;

        /**
         * Construct a new request handler wrapped around the given window
         *
         * @param window around which to create a new request handler
         */
        private RequestHandler(final UserInstanceWindow window) {
            Preconditions.checkNotNull(window);
            // The weak reference keeps this handler from holding the window alive. Messages that
            // arrive after the window is collected are dropped below.
            windowRef = new WeakReference<>(window);
        }

        /**
         * Alert the window that a request has completed, run its callbacks and try the next
         * request
         *
         * @param msg obj field contains the request reference
         */
        @Override
        public void handleMessage(final Message msg) {
            final Object data = msg.obj;
            // Only messages whose obj is a request are handled; anything else is ignored.
            if (!(data instanceof AbstractInstanceRequest)) {
                CalendarLog.warn(TAG, "RequestHandler got a message with unknown data");
                return;
            }
            final UserInstanceWindow userInstanceWindow = windowRef.get();
            if (userInstanceWindow == null) {
                CalendarLog.error(TAG, "RequestHandler lost its reference to the UserInstanceWindow");
                return;
            }

            final AbstractInstanceRequest request = (AbstractInstanceRequest) data;
            CalendarLog.debug(TAG, "ASYNC DONE main thread got #%d", request.getId());
            CalendarLog.info(TAG, "the window size is now: %d", userInstanceWindow.getSize());
            if (request instanceof AddInstanceRequest) {
                ((AddInstanceRequest) request).tryCallback();
            } else if (request instanceof RefreshInstanceRequest) {
                ((RefreshInstanceRequest) request).refreshCallbacks();
                // Cleared after refreshCallbacks, so a request submitted from inside those
                // callbacks is still stashed.
                InstanceRequestService.refreshInProgress = false;
            }
            final DataLoaderBinder dataLoader = userInstanceWindow.dataLoader;
            // Every completed request, whatever its type, ends by choosing the next step.
            InstanceRequestService.tryInternalRequest(dataLoader.getContext(), request,
                    userInstanceWindow, this, userInstanceWindow.getInstanceCache(),
                    dataLoader.getCalendarsCache(), dataLoader.getContactsCache());
        }
    }
}
