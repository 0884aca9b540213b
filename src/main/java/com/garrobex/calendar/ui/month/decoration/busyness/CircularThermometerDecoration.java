package com.garrobex.calendar.ui.month.decoration.busyness;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Pair;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.calendar.ui.month.AbstractDateView;
import com.garrobex.calendar.ui.month.decoration.ArcDrawer;
import com.garrobex.calendar.ui.month.decoration.indicator.IndicatorDecoration;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerCommonData;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerDateView;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Draws a circular arc that fills up depending on how much of the selected day is filled by instances.
 */
public class CircularThermometerDecoration extends IndicatorDecoration {

    // sort events by start time, then by duration
    private static final Comparator<AbstractInstance> startTimeComparator = new Comparator() {
        // This is a raw Comparator, so any element that is not an AbstractInstance fails the cast.
        @Override
        public int compare(final Object lhs, final Object rhs) {
            return compareInstances((AbstractInstance) lhs, (AbstractInstance) rhs);
        }

        // Orders by ascending start, with ties going to the shorter entry first. The merge in
        // computeSweepAngle depends on ascending start order. Null entries fail the precondition.
        public int compareInstances(AbstractInstance lhsEntry, AbstractInstance rhsEntry) {
            Preconditions.checkNotNull(lhsEntry);
            Preconditions.checkNotNull(rhsEntry);
            long lhsStart = lhsEntry.getStartMillis();
            long rhsStart = rhsEntry.getStartMillis();
            if (lhsStart < rhsStart) {
                return -1;
            } else if (lhsStart > rhsStart) {
                return 1;
            }
            // Two entries starting at 9:00 and ending at 10:00 and 11:00 put the one-hour entry
            // first.
            long lhsDuration = lhsEntry.getEndMillis() - lhsStart;
            long rhsDuration = rhsEntry.getEndMillis() - rhsStart;
            return Long.compare(lhsDuration, rhsDuration);
        }
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int            cachedWidth;
    private int            cachedHeight;
    private int            cachedInset;
    private final Rect cachedRect = new Rect();

    @ColorInt
    private final int fillColour;
    @ColorInt
    private final int emptyColour;
    @ColorInt
    private final int allDayColour;

    private final float strokeWidth;
    private final float allDayStrokeWidth;

    /**
     * Compute the amount of sweep angle required to fill in on a graph.
     *
     * @param context the context
     * @param date    The relevant date
     * @param events  A List of instances in any order.
     * @return the sweep angle in degrees (excluding all-day events) and whether there is an all-day event
     */
    public static Pair<Integer, Boolean> computeSweepForDate(@NonNull final Context context, @NonNull final DateKey date,
            @NonNull final List<AbstractInstance> events) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(date);
        Preconditions.checkNotNull(events);

        final Calendar startOfDay = UserTimezone.calendarForDateKey(context, date);
        final long startUTCMillis = startOfDay.getTimeInMillis();

        // This is the same Calendar object as startOfDay, so the start millis must be read before
        // setToEndOf moves it.
        final Calendar endOfDay = startOfDay;
        UserTimezone.setToEndOf(endOfDay, Calendar.DATE);

        final long endUTCMillis = endOfDay.getTimeInMillis();

        return computeSweepAngle(events, startUTCMillis, endUTCMillis);
    }

    /**
     * Compute the amount of sweep angle required to fill in on a graph.
     *
     * @param events         A List of CalendarEntries in any order
     * @param startUTCMillis the time to begin counting at
     * @param endUTCMillis   the time to stop counting at
     * @return the sweep angle in degrees (excluding all-day events) and whether there is an all-day event
     */
    public static Pair<Integer, Boolean> computeSweepAngle(@NonNull final List<AbstractInstance> events, final long startUTCMillis,
            final long endUTCMillis) {
        Preconditions.checkNotNull(events);
        long totalTimeMillis = 0L;
        // check whether today has all-day event
        boolean hasAllDayEvent = false;

        if (!events.isEmpty()) {
            // Sorts the caller's list in place.
            Collections.sort(events, startTimeComparator);

            // Starting at 0 makes the first timed entry open a new span and add nothing.
            long lastEntryStartMillis = 0L;
            long lastEntryEndMillis = 0L;

            for (AbstractInstance thisEntry : events) {
                // All-day entries set the flag but never add to the sweep.
                if (thisEntry.isAllDay()) {
                    hasAllDayEvent = true;
                    continue;
                }

                // Clipped to the window, so time outside the day is not counted.
                final long currentStartUTCMillis = Math.max(thisEntry.getStartMillis(), startUTCMillis);
                final long currentEndUTCMillis = Math.min(thisEntry.getEndMillis(), endUTCMillis);
                LogUtils.verbose("CircularThermometer", "current entry %s currentStartUTCMillis=%d currentEndUTCMillis=%d",
                        thisEntry.getTitle(), currentStartUTCMillis, currentEndUTCMillis);


                // For example, 9:00-10:00, 9:30-11:00 and 12:00-13:00 merge into 9:00-11:00 and
                // 12:00-13:00, totalling 3 hours.
                if (currentStartUTCMillis <= lastEntryEndMillis) {
                    // if the current simpleCalendarEntry overlaps the previous, merge and don't add its duration yet
                    LogUtils.verbose("CircularThermometer", "current entry overlaps the last entry");
                    if (currentEndUTCMillis <= lastEntryEndMillis) {
                        // if this simpleCalendarEntry is smaller than the previous, don't update anything
                        LogUtils.verbose("CircularThermometer", "this entry is smaller than the last, skip");
                    } else {
                        // otherwise extend the previous simpleCalendarEntry to be as long as this one
                        LogUtils.verbose("CircularThermometer", "extend last entry to be as long as this one");
                        lastEntryEndMillis = currentEndUTCMillis;
                    }
                } else {
                    // otherwise increment total by previous before overwriting for update, since we have already added it
                    LogUtils.verbose("CircularThermometer", "increment by last entry, set new last entry to be current entry");
                    // A span is added only once the next entry fails to overlap it. The last span
                    // is added after the loop.
                    totalTimeMillis += lastEntryEndMillis - lastEntryStartMillis;
                    lastEntryStartMillis = currentStartUTCMillis;
                    lastEntryEndMillis = currentEndUTCMillis;
                }
            }

            // add the final entry to the total
            totalTimeMillis += lastEntryEndMillis - lastEntryStartMillis;
        }

        // proportion of a day spent busy
        final float proportionSpentBusy = totalTimeMillis / 8.64E07F;
        // 8.64E07 is the number of milliseconds in 24 hours, so 3 busy hours give 0.125 of a day,
        // or 45 degrees. The result is truncated and capped at 360, so 59 minutes gives 14.
        return Pair.create(Math.min((int) (proportionSpentBusy * 360.0F), 360),
                hasAllDayEvent);
    }

    public CircularThermometerDecoration(@NonNull final Context context) {
        super(context);
        final Resources resources = context.getResources();
        fillColour = ContextCompat.getColor(context, R.color.circular_thermometer_fill_colour);
        emptyColour = ContextCompat.getColor(context, R.color.circular_thermometer_empty_colour);
        allDayColour = ContextCompat.getColor(context, R.color.circular_thermometer_all_day_colour);
        strokeWidth = resources.getDimension(R.dimen.circular_thermometer_time_of_day_stroke_width);
        allDayStrokeWidth = resources.getDimension(R.dimen.circular_thermometer_all_day_stroke_width);
        // Round caps give every arc drawn with this paint rounded ends.
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void draw(@NonNull Canvas canvas, int width, int height) {

        final List<AbstractInstance> instances = getInstances();
        final int quantity = instances.size();
        final String quantityString = getContext().getResources().getQuantityString(R.plurals.day_of_month_view_content_description,
                quantity, quantity, getDateView().getBaseContentDescription());
        // The content description is rebuilt on every draw from the instance count, which both
        // picks the plural form and fills the text.
        getDateView().setContentDescription(quantityString);

        Pair<Integer, Boolean> sweepParams = computeSweepForDate(getContext(), getDate(), instances);
        final AbstractDateView dateView = getDateView();
        int sweepAngle = sweepParams.first;
        if (ViewUtils.isViewRtl(dateView)) {
            sweepAngle = -1 * sweepAngle;
        }
        boolean hasAllDayEvent = sweepParams.second;

        LogUtils.verbose("CircularThermometer", "onDraw sweepAngle=%d", sweepAngle);

        final int dateViewSquareDimension;
        // only quick picker date views are drawn into a fitted square
        if (dateView instanceof QuickPickerDateView) {
            dateViewSquareDimension = ((QuickPickerCommonData) dateView.getCommonData()).getDateViewSquareDimension();
        } else {
            dateViewSquareDimension = 0;
        }

        int paddingLeft;
        int paddingTop;
        int paddingRight;
        int paddingBot;

        // Follows the same cache rule as CircleBackgroundDecoration: the square is refitted only
        // when width, height or square dimension change.
        if (dateViewSquareDimension != 0) {
            // The general case for when the useSquares setting is on
            if (width != cachedWidth || height != cachedHeight || dateViewSquareDimension != cachedInset) {
                fitSquareWithInset(cachedRect, width, height, dateViewSquareDimension);
                cachedWidth = width;
                cachedHeight = height;
                cachedInset = dateViewSquareDimension;
            }

            // The square's right and bottom become width and height, and its left and top become
            // the padding, so the ring's bounds match the fitted square.
            width = cachedRect.right;
            height = cachedRect.bottom;
            paddingLeft = cachedRect.left;
            paddingTop = cachedRect.top;
            paddingRight = 0;
            paddingBot = 0;

        } else {
            // special case for when useSquares setting is off
            paddingLeft = getPaddingStart();
            paddingTop = getPaddingTop();
            paddingRight = getPaddingEnd();
            paddingBot = getPaddingBottom();
        }

        // draw inner empty section if required
        paint.setStrokeWidth(strokeWidth);
        // The empty part starts where the fill ends and covers the rest, so a 45-degree sweep
        // leaves 315 degrees empty starting at 45. A full sweep skips it, and zero draws a whole
        // empty ring.
        if (Math.abs(sweepAngle) < 360) {
            paint.setColor(emptyColour);
            ArcDrawer.drawRingArc(canvas, paint, width, height, Math.max(sweepAngle, 0), 360 - Math.abs(sweepAngle), paddingLeft,
                    paddingTop, paddingRight, paddingBot);
        }

        // draw inner filled section if required
        if (sweepAngle != 0) {
            // Drawn clockwise from twelve o'clock, after the empty part.
            paint.setColor(fillColour);
            ArcDrawer.drawRingArc(canvas, paint, width, height, 0, sweepAngle, paddingLeft, paddingTop, paddingRight, paddingBot);
        }

        if (hasAllDayEvent) {
            // Leaves the shared paint at the all-day width. The reset to strokeWidth before the
            // time-of-day arcs restores it on the next draw.
            paint.setStrokeWidth(allDayStrokeWidth);
            paint.setColor(allDayColour);

            // inset the all-day ring by the time-of-day stroke width so it sits inside the time-of-day ring
            paddingLeft += (int) strokeWidth;
            paddingTop += (int) strokeWidth;
            paddingRight += (int) strokeWidth;
            paddingBot += (int) strokeWidth;
            // Each side is inset by the whole time-of-day stroke, cast down, so a 4.5px stroke
            // insets 4px. drawRingArc then adds half the all-day stroke on top.
            ArcDrawer.drawRingArc(canvas, paint, width, height, 0, 360, paddingLeft, paddingTop,
                    paddingRight, paddingBot);
        }
    }
}
