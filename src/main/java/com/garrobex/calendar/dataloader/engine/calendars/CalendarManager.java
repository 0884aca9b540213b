/*
 * Keeps a calendar cache, refreshes it on a worker thread and tells callers and watchers when new
 * data is in. refresh() gives CalendarRequestService a Request carrying the cache, a one-shot
 * callback and this manager's handler. The service refills the cache and posts the request back.
 * The handler then clears the refreshing flag, runs the one-shot callbacks and delivers the cache
 * to every watcher. At most one request is in flight at a time.
 */
package com.garrobex.calendar.dataloader.engine.calendars;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.DataLoaderConnection;
import com.garrobex.calendar.dataloader.cache.calendar.AbstractCalendarCache;
import com.garrobex.calendar.dataloader.cache.calendar.CalendarCache;
import com.garrobex.calendar.entity.calendar.AbstractCalendar;
import com.garrobex.common.ui.util.Preconditions;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class CalendarManager {

    public interface RefreshCallback {
        void onRefreshed(AbstractCalendarCache cache);
    }

    /**
     * Gets the finished request back on the Looper thread it was bound to when the manager was
     * built. It holds the manager weakly so queued messages don't keep it alive; if the manager is
     * gone, the result is logged and dropped.
     */
    public static class RequestHandler extends Handler {

        private final WeakReference<CalendarManager> managerRef;

        private RequestHandler(final CalendarManager manager) {
            Preconditions.checkNotNull(manager);
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(final Message msg) {
            LogUtils.verbose("CalendarManager", "handleMessage");
            if (!(msg.obj instanceof CalendarRequestService.Request)) {
                LogUtils.warn("CalendarManager", "RequestHandler got a message with unknown data");
                return;
            }

            final CalendarManager manager = managerRef.get();
            if (manager == null) {
                LogUtils.error("CalendarManager", "RequestHandler lost its reference to the CalendarManager");
                return;
            }
            // Reset before any callback runs, so a callback that calls refresh() starts a new
            // request instead of being parked.
            manager.refreshing = false;
            final CalendarRequestService.Request request = (CalendarRequestService.Request) msg.obj;
            final AbstractCalendarCache cache = request.cache;
            // Copy then clear, so callers parked by a callback during this loop wait for the next
            // result and the list isn't changed while being iterated.
            final List<RefreshCallback> callbacks = new ArrayList<>(manager.pendingListeners);
            manager.pendingListeners.clear();
            // The caller that started the refresh hears first, then the parked callers in the
            // order they asked.
            if (request.callback != null) {
                request.callback.onRefreshed(cache);
            }
            for (final RefreshCallback callback : callbacks) {
                callback.onRefreshed(cache);
            }
            callbacks.clear();
            manager.notifyWatchers();
        }
    }


    private final AbstractCalendarCache calendarCache = new CalendarCache();


    private final List<RefreshCallback> pendingListeners = new ArrayList<>();


    private final Stack<WatchRequest> watcherStack = new Stack<>();



    private final RequestHandler requestHandler = new RequestHandler(this);
    private boolean refreshing;


    public void refresh(final Context context, final RefreshCallback callback) {
        Preconditions.checkNotNull(context);
        LogUtils.verbose("CalendarManager", "refresh");

        // While a request is in flight, a new caller's callback is answered by that request's
        // result; a null callback is dropped.
        if (refreshing) {
            LogUtils.verbose("CalendarManager", "refresh suppressed");
            if (callback != null) {
                pendingListeners.add(callback);
            }
        } else {
            CalendarRequestService.submitRequest(context,
                new CalendarRequestService.Request(requestHandler, calendarCache, callback));
            refreshing = true;
        }
    }


    public AbstractCalendar getCalendar(final long profileID, final long calendarID) {
        return calendarCache.getCalendar(profileID, calendarID);
    }

    public void watch(final Context context, final String tag,
                      final DataLoaderConnection.CalendarsCallback callback) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotEmptyString(tag);
        Preconditions.checkNotNull(callback);
        LogUtils.verbose("CalendarManager", "watch");
        final WatchRequest watchRequest = new WatchRequest(tag, callback);

        // a watcher with the same tag is moved to the top of the stack
        if (watcherStack.contains(watchRequest)) {
            LogUtils.verbose("CalendarManager", "was duplicate, bumping to front");
            // Equality is by tag alone, so this removes the old entry even if its callback
            // differs, and the push installs the new callback at the top.
            watcherStack.remove(watchRequest);
        }

        watcherStack.push(watchRequest);
        LogUtils.verbose("CalendarManager", "the watcher stack size is now: %d", watcherStack.size());

        // Version 0 is treated as never loaded: a refresh starts, and this watcher gets the cache
        // through notifyWatchers when it ends. Otherwise it is answered at once.
        if (calendarCache.getVersion() == 0) {
            refresh(context, null);
        } else {
            callback.onCalendars(tag, calendarCache);
        }
    }

    public void unwatch(final Set<String> tags) {
        Preconditions.checkNotNull(tags);
        final List<WatchRequest> toRemove = new ArrayList<>();
        // Matches are collected first and removed afterwards, because removing while iterating the
        // stack would throw ConcurrentModificationException.
        for (WatchRequest watchRequest : watcherStack) {
            if (tags.contains(watchRequest.getTag())) {
                toRemove.add(watchRequest);
            }
        }
        watcherStack.removeAll(toRemove);
    }

    public boolean isEmpty() {
        return calendarCache.getHitEntries().isEmpty();
    }


    public void dump(final PrintWriter writer) {
        LogUtils.printFormatted(writer, "::::%s dump:", "CalendarManager");


        LogUtils.printFormatted(writer, "mWatcherStack size=%d", watcherStack.size());
        LogUtils.printFormatted(writer, "mIsRefreshing=%b", refreshing);

        LogUtils.printFormatted(writer, "mCalendarCache contents start next line:");
        calendarCache.dump(writer);
    }

    private void notifyWatchers() {
        for (final WatchRequest watchRequest : watcherStack) {
            watchRequest.deliver(calendarCache);
        }
    }
}
