package com.garrobex.calendar.dataloader.engine.instances.request;

import android.content.Context;
import android.os.SystemClock;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.dataloader.engine.calendars.CalendarManager;
import com.garrobex.calendar.dataloader.engine.contacts.ContactEventManager;
import com.garrobex.calendar.dataloader.engine.instances.UserInstanceWindow.RequestHandler;
import com.garrobex.calendar.dataloader.engine.instances.query.AllInstancesQuery;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Stack;

/**
 * This class represents an asynchronous operation to refresh the underlying
 * global instance cache.
 * <p>
 * It swallows all of the covered time ranges of the given
 * {@link com.garrobex.calendar.dataloader.engine.instances.request.AddInstanceRequest}
 * objects. These watcher objects track each made request as well as the
 * callback method to return to the user when the query has completed.
 * <p>
 * This class will perform a very similar operation as
 * {@link com.garrobex.calendar.dataloader.engine.instances.request.AddInstanceRequest},
 * except it will perform a consolidated query to encompass every range
 * of its watchers.
 */
public class RefreshInstanceRequest extends AbstractInstanceRequest {

    /**
     * A separate stack owned by this request. Later pushes or pops on the caller's stack do not
     * change which ranges are refreshed. The AddInstanceRequest objects themselves are shared with
     * the caller.
     */
    private final Stack<AddInstanceRequest> pendingWatchers = new Stack<>();

    public RefreshInstanceRequest(final RequestHandler handler, final AbstractInstanceCache cache,
            final CalendarManager calendarsEngine, final ContactEventManager contactsEngine,
            final Stack<AddInstanceRequest> requests) {
        super(handler, cache, calendarsEngine, contactsEngine);

        Preconditions.checkNotNull(requests);
        com.google.common.base.Preconditions.checkArgument(!requests.isEmpty());

        pendingWatchers.addAll(requests);

        LogUtils.verbose("RefreshInstanceRequest", "#%d Create REFRESH REQUEST with %d watchers",
                requestId, requests.size());
    }

    /**
     * Clear the entire cache and re-run the queries of all pending watchers.
     * <p>
     * Every {@link com.garrobex.calendar.dataloader.engine.instances.request.AddInstanceRequest} in
     * {@link #pendingWatchers} will be involved in the query.
     */
    @Override
    public void doAsyncWork(final Context context) {
        Preconditions.checkNotNull(context);

        LogUtils.debug("RefreshInstanceRequest", "#%d asyncWork", requestId);

        cache.synchronousStartTransaction();

        final AllInstancesQuery query = AllInstancesQuery.create(context, cache, calendarsEngine,
                contactsEngine);
        // Every watcher's window goes into one query, so the whole refresh is a single execute
        // call.
        for (final AddInstanceRequest it : pendingWatchers) {
            query.appendRange(it.getStartDate().getTimeInMillis(),
                    it.getEndDate().getTimeInMillis());
        }

        // The cache is cleared inside the transaction, right before the query runs. Afterwards it
        // holds only the watchers' ranges; days loaded earlier outside every watcher's window are
        // not reloaded.
        cache.clearInstances();
        query.execute(context);

        cache.synchronousEndTransaction();
    }

    /**
     * Iterates through {@link #pendingWatchers}.
     * For each {@link com.garrobex.calendar.dataloader.engine.instances.request.AddInstanceRequest}, this method
     * will call {@link AddInstanceRequest#dispatchCallback(boolean)} with a
     * "forced" {@code true} as the argument.
     * <p>
     * This bypasses the check for a previously completed callback, so the
     * callbacks fire again once the global cache is refreshed.
     */
    public void refreshCallbacks() {
        LogUtils.verbose("RefreshInstanceRequest", "#%d (%s) refreshing %d callbacks", requestId,
                getClass().getSimpleName(), pendingWatchers.size());

        // Forcing bypasses calledBack, but each watcher still fires only if the refreshed cache
        // covers every day of its window. isCancelled is not checked here.
        for (final AddInstanceRequest it : pendingWatchers) {
            it.dispatchCallback(true);
        }

        LogUtils.verbose("RefreshInstanceRequest", "#%d (%s) DONE elapsed=%dms", requestId,
                getClass().getSimpleName(), SystemClock.uptimeMillis() - startTimeMillis);
    }
}
