package com.garrobex.calendar.dataloader.engine.instances.request;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.DataLoaderConnection.InstancesCallback;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.dataloader.engine.calendars.CalendarManager;
import com.garrobex.calendar.dataloader.engine.contacts.ContactEventManager;
import com.garrobex.calendar.dataloader.engine.instances.UserInstanceWindow.RequestHandler;
import com.garrobex.calendar.dataloader.engine.instances.query.AllInstancesQuery;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Represents an asynchronous request to fetch instances based on a specific
 * window of time. This request will attempt to call back to its given callback
 * once the underlying cache covers the requested window.
 * <p>
 * The async work is done in {@link #execute(android.content.Context)}. Afterwards
 * either {@link #tryCallback} or {@link #dispatchCallback(boolean)} responds to the
 * user's request.
 * <p>
 * Note: {@link #equals(Object)} and {@link #hashCode()} are based on the watcher
 * tag only. Cancellations through {@link #cancel()} are local to this class and
 * will not affect a query operation that might be running right now.
 */
public class AddInstanceRequest extends AbstractInstanceRequest {

    private final String watcherTag;
    private final GregorianCalendar startDate;
    private final GregorianCalendar endDate;
    private final InstancesCallback callback;

    private boolean cancelled;
    private boolean calledBack;
    private long elapsedMillis;

    public AddInstanceRequest(final RequestHandler handler, final AbstractInstanceCache cache,
            final CalendarManager calendarsEngine, final ContactEventManager contactsEngine,
            final String watcherTag, final GregorianCalendar startDate,
            final GregorianCalendar endDate, final InstancesCallback callback) {
        super(handler, cache, calendarsEngine, contactsEngine);

        Preconditions.checkNotNull(watcherTag);
        Preconditions.checkNotNull(startDate);
        Preconditions.checkNotNull(endDate);
        Preconditions.checkNotNull(callback);

        this.watcherTag = watcherTag;
        this.startDate = startDate;
        this.endDate = endDate;
        this.callback = callback;

        LogUtils.verbose("AddInstanceRequest", "#%d Create ADD REQUEST", requestId);
        LogUtils.verbose("AddInstanceRequest", "#%d watcherTag=%s", requestId, watcherTag);
        LogUtils.verbose("AddInstanceRequest", "#%d start=%d-%d-%d (millis=%d)", requestId,
                getStartYear(), getStartMonth(), getStartDay(), startDate.getTimeInMillis());
        LogUtils.verbose("AddInstanceRequest", "#%d end=%d-%d-%d (millis=%d)", requestId,
                getEndYear(), getEndMonth(), getEndDay(), endDate.getTimeInMillis());
    }

    /**
     * Implement query workload.
     * <p>
     * If {@link #isCalledBack()} returns {@code false}, this will use
     * {@link com.garrobex.calendar.dataloader.engine.instances.query.AllInstancesQuery}
     * to append a range with our {@code startDate} and {@code endDate} values.
     */
    @Override
    protected void doAsyncWork(final Context context) {
        Preconditions.checkNotNull(context);

        LogUtils.verbose("AddInstanceRequest", "#%d asyncWork", requestId);

        // Skips the query when an earlier tryCallback already found the whole window in the cache.
        // execute still signals the handler afterwards.
        if (!isCalledBack()) {
            LogUtils.verbose("AddInstanceRequest", "#%d hasn't called back, performing query",
                    requestId);

            // The range query runs between the start and end of a cache transaction, and this
            // request does no other cache writes.
            cache.synchronousStartTransaction();

            final AllInstancesQuery query = AllInstancesQuery.create(context, cache,
                    calendarsEngine, contactsEngine);
            query.appendRange(startDate.getTimeInMillis(), endDate.getTimeInMillis());
            query.execute(context);

            cache.synchronousEndTransaction();
        } else {
            LogUtils.verbose("AddInstanceRequest", "#%d already called back, skipping query",
                    requestId);
        }
    }

    /**
     * Only the watcher tag is hashed and compared. Two requests with the same tag but different
     * windows are therefore the same entry in hash-based collections.
     */
    @Override
    public int hashCode() {
        return watcherTag.hashCode();
    }

    @Override
    public boolean equals(final Object o) {

        // Type check and cast
        if (!(o instanceof AddInstanceRequest)) {
            // instanceof is false for null, so null is rejected here as well.
            return false;
        } else if (o == this) {
            return true;
        }

        final AddInstanceRequest incoming = (AddInstanceRequest) o;
        // The tag is never null after construction, so both sides of this comparison hold real
        // strings.
        return TextUtils.equals(watcherTag, incoming.watcherTag);
    }

    public String getWatcherTag() {
        return watcherTag;
    }

    /**
     * Accessor for the starting date of this request window.
     *
     * @return the requested start date
     */
    public GregorianCalendar getStartDate() {
        return startDate;
    }

    /**
     * Accessor for the ending date or this request window.
     *
     * @return the requested end date
     */
    public GregorianCalendar getEndDate() {
        return endDate;
    }

    protected int getStartYear() {
        return startDate.get(Calendar.YEAR);
    }

    /**
     * Calendar.MONTH is zero-based, so the log lines built from this show January as 0.
     */
    protected int getStartMonth() {
        return startDate.get(Calendar.MONTH);
    }

    protected int getStartDay() {
        return startDate.get(Calendar.DAY_OF_MONTH);
    }

    protected int getEndYear() {
        return endDate.get(Calendar.YEAR);
    }

    protected int getEndMonth() {
        return endDate.get(Calendar.MONTH);
    }

    protected int getEndDay() {
        return endDate.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Callback method to be run after the query operation completes.
     *
     * @see #dispatchCallback(boolean)
     */
    public void tryCallback() {
        dispatchCallback(false);
    }

    /**
     * Calls back to {@link #callback} once the cache contains every day of the
     * requested window.
     *
     * @param force forces a callback, even if one was previously completed
     */
    public void dispatchCallback(final boolean force) {

        LogUtils.verbose("AddInstanceRequest", "#%d (%s) callback force=%b, mCalledBack=%b",
                requestId, watcherTag, force, calledBack);

        // Without force, a request calls back at most once. Repeat calls only log the time the
        // first callback took.
        if (!force && calledBack) {
            LogUtils.verbose("AddInstanceRequest", "#%d (%s) called back already! (took %dms)",
                    requestId, watcherTag, elapsedMillis);
            return;
        }

        // Iterates on a copy in startDate's time zone and at startDate's time of day, so startDate
        // itself is never moved. Example: start Mar 1 10:30, end Mar 3 23:00 checks Mar 1, 2 and
        // 3. With an end of Mar 3 09:00, only Mar 1 and 2 are checked, because Mar 3 10:30 is
        // already past the end.
        final GregorianCalendar it = new GregorianCalendar(startDate.getTimeZone());
        it.set(Calendar.YEAR, getStartYear());
        it.set(Calendar.MONTH, getStartMonth());
        it.set(Calendar.DAY_OF_MONTH, getStartDay());
        it.set(Calendar.HOUR_OF_DAY, startDate.get(Calendar.HOUR_OF_DAY));
        it.set(Calendar.MINUTE, startDate.get(Calendar.MINUTE));
        it.set(Calendar.SECOND, startDate.get(Calendar.SECOND));
        it.set(Calendar.MILLISECOND, startDate.get(Calendar.MILLISECOND));

        boolean containsRange = true;
        // If endDate is before startDate, the loop never runs, containsRange stays true and the
        // callback fires at once.
        while (it.compareTo(endDate) <= 0) {
            if (!cache.containsDate(new DateKey(it))) {
                containsRange = false;
                break;
            }

            // Adding to DAY_OF_YEAR rolls over month and year ends. Example: Dec 31 becomes Jan 1
            // of the next year.
            it.add(Calendar.DAY_OF_YEAR, 1);
        }

        LogUtils.verbose("AddInstanceRequest", "#%d (%s) containsRange=%b", requestId, watcherTag,
                containsRange);

        if (containsRange) {
            // Forced callbacks leave elapsedMillis unchanged, so it keeps the time of the first
            // callback.
            if (force) {
                LogUtils.verbose("AddInstanceRequest", "#%d (%s) CALLBACK forced "
                                + "start=%d-%d-%d end=%d-%d-%d", requestId, watcherTag,
                        getStartYear(), getStartMonth(), getStartDay(), getEndYear(),
                        getEndMonth(), getEndDay());
            } else {
                elapsedMillis = SystemClock.uptimeMillis() - startTimeMillis;
                LogUtils.verbose("AddInstanceRequest", "#%d (%s) CALLBACK elapsed=%dms "
                                + "start=%d-%d-%d end=%d-%d-%d",
                        requestId, watcherTag, elapsedMillis, getStartYear(), getStartMonth(),
                        getStartDay(), getEndYear(), getEndMonth(), getEndDay());
            }
            // calledBack is set only after the callback returns. If onInstancesLoaded throws, the
            // request can still call back later.
            callback.onInstancesLoaded(watcherTag, cache);
            calledBack = true;
        } else {
            LogUtils.verbose("AddInstanceRequest", "#%d (%s) can't call back yet, cache miss",
                    requestId, watcherTag);
        }
    }

    /**
     * Denotes that the callback RPC has been called.
     *
     * @return {@code true} if the callback has been called
     */
    protected boolean isCalledBack() {
        return calledBack;
    }

    /**
     * Marks this request as cancelled.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Denotes if the request was cancelled or not.
     *
     * @return {@code true} if cancelled
     */
    public boolean isCancelled() {
        return cancelled;
    }
}
