package com.garrobex.calendar.dataloader.engine.instances.request;

import android.content.Context;
import android.text.format.DateUtils;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.dataloader.engine.calendars.CalendarManager;
import com.garrobex.calendar.dataloader.engine.contacts.ContactEventManager;
import com.garrobex.calendar.dataloader.engine.instances.UserInstanceWindow.RequestHandler;
import com.garrobex.calendar.dataloader.engine.instances.query.AllInstancesQuery;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * An "asynchronous scroll prediction" request to fetch instances based on a
 * specific window of time.
 * <p>
 * It determines the trend of the user's most recent range based upon two
 * recently made {@link AddInstanceRequest} objects and loads the range that is
 * expected next.
 */
public class SpeculativeInstanceRequest extends AbstractInstanceRequest {

    private final AddInstanceRequest currentRequest;
    private final AddInstanceRequest previousRequest;

    public SpeculativeInstanceRequest(final RequestHandler handler,
            final AbstractInstanceCache cache, final CalendarManager calendarsEngine,
            final ContactEventManager contactsEngine, final AddInstanceRequest current,
            final AddInstanceRequest previous) {
        super(handler, cache, calendarsEngine, contactsEngine);

        Preconditions.checkNotNull(current);
        Preconditions.checkNotNull(previous);
        com.google.common.base.Preconditions.checkArgument(!current.isCancelled());
        com.google.common.base.Preconditions.checkArgument(!previous.isCancelled());

        this.currentRequest = current;
        this.previousRequest = previous;
    }

    /**
     * Implements the prediction query.
     *
     * If the range size in days is empty, nothing is done.
     *
     * A trend is detected by comparing the end dates of the current and the
     * previous request. Based on that trend, the result depends on our
     * estimated range:
     * <ul>
     * <li>forward: start=current.end + 1ms, end=start + estimated range in days
     * <li>backward: start=current.start - estimated range in days, end=current.start
     * </ul>
     * 
     * Varying degrees of speculation are used to get the estimated range:
     * <table>
     * <tr>
     * <td> Range length </td>
     * <td> Speculative multiplier </td>
     * <td> Resulting range length </td>
     * </tr>
     * <tr>
     * <td> > 28 days </td>
     * <td> 1.2 </td>
     * <td> 1.2x, truncated from a double </td>
     * </tr>
     * <tr>
     * <td> more than 7 and up to 28 days </td>
     * <td> 2 </td>
     * <td> 2x </td>
     * </tr>
     * <tr>
     * <td> up to 7 days </td>
     * <td> 7 </td>
     * <td> 7x </td>
     * </tr>
     * </table>
     * <p>
     * The predicted range is then loaded with an
     * {@link com.garrobex.calendar.dataloader.engine.instances.query.AllInstancesQuery}.
     * @param context the context
     */
    @Override
    protected void doAsyncWork(final Context context) {
        Preconditions.checkNotNull(context);

        LogUtils.verbose("SpeculativeInstanceRequest", "#%d asyncWork", requestId);

        /*
         * Find the size of the range we are covering and using this to
         * predict a range before or after the range we are currently using.
         */

        int isUp = 1;
        int rangeDayCount;

        final GregorianCalendar currentStart = currentRequest.getStartDate();
        final GregorianCalendar currentEnd = currentRequest.getEndDate();

        // Direction depends only on the end dates. Equal ends count as moving forward.
        final int compared = currentEnd.compareTo(previousRequest.getEndDate());
        if (compared < 0) {
            isUp = 0;
            LogUtils.debug("SpeculativeInstanceRequest", "predict moving backward");
        } else {
            LogUtils.debug("SpeculativeInstanceRequest", "predict moving forward");
        }

        final long startMillis = currentStart.getTimeInMillis();
        final long endMillis = currentEnd.getTimeInMillis();
        // The +1 makes the inclusive end count as a full day. Example: Mar 1 00:00 to Mar 7
        // 23:59:59.999 differs by 7 days minus 1 ms, and the +1 makes it exactly 7 days.
        final long millisRangeLength = Math.abs(endMillis - startMillis + 1);
        // Integer division truncates. A window shorter than 24 hours gives 0. A week containing a
        // 23-hour daylight-saving day gives 6, not 7.
        rangeDayCount = (int) (millisRangeLength / DateUtils.DAY_IN_MILLIS);

        LogUtils.debug("SpeculativeInstanceRequest", "predict range of size %d", rangeDayCount);
        // Returns before any transaction is opened, so none is left open. execute still signals
        // the handler.
        if (rangeDayCount == 0) {
            LogUtils.debug("SpeculativeInstanceRequest", "cancel prediction because empty range");
            return;
        }

        cache.synchronousStartTransaction();

        final TimeZone tz = currentStart.getTimeZone();
        final GregorianCalendar nextStart = new GregorianCalendar(tz);
        final GregorianCalendar nextEnd = new GregorianCalendar(tz);

        if (isUp != 0) {
            // Forward prediction starts 1 ms after the current end, so the two ranges do not
            // overlap. Example: a 7-day window ending Mar 7 23:59:59.999 predicts Mar 8 00:00 to
            // Apr 26 00:00 (49 days).
            nextStart.setTimeInMillis(1 + endMillis);
            nextEnd.setTimeInMillis(1 + endMillis);
            // Adding days in the window's time zone keeps the local time of day across
            // daylight-saving changes.
            nextEnd.add(Calendar.DAY_OF_YEAR, speculativeDays(rangeDayCount));
        } else {
            // Backward prediction ends exactly at the current start, so that one instant is in
            // both ranges.
            nextStart.setTimeInMillis(startMillis);
            nextEnd.setTimeInMillis(startMillis);
            nextStart.add(Calendar.DAY_OF_YEAR, speculativeDays(rangeDayCount) * -1);
        }

        LogUtils.debug("SpeculativeInstanceRequest",
                "PREDICTION: start=%d-%d-%d, end=%d-%d-%d",
                nextStart.get(Calendar.YEAR),
                nextStart.get(Calendar.MONTH),
                nextStart.get(Calendar.DAY_OF_MONTH),
                nextEnd.get(Calendar.YEAR),
                nextEnd.get(Calendar.MONTH),
                nextEnd.get(Calendar.DAY_OF_MONTH));

        final AllInstancesQuery query = AllInstancesQuery
                .create(context, cache, calendarsEngine, contactsEngine);
        query.appendRange(nextStart.getTimeInMillis(), nextEnd.getTimeInMillis());
        query.execute(context);

        cache.synchronousEndTransaction();
    }

    /**
     * Pick how many days to speculate when glancing forward or backward.
     *
     * @param days the actual range of days requested by the user
     * @return the estimated number of days we should glance ahead/behind
     */
    private static int speculativeDays(final int days) {
        // Shorter windows look further ahead relative to their size. Examples: 7 days gives 49, 8
        // gives 16, 28 gives 56, 29 gives 34 and 31 gives 37 (37.2 truncated). The result is
        // always at least the input.
        if (days <= 7) {
            return days * 7;
        } else if (days <= 28) {
            return days * 2;
        } else {
            return (int) (days * 1.2);
        }
    }
}
