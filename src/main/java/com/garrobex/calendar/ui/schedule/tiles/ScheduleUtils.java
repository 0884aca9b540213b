/*
 * Helpers that place event tiles on the schedule grid and fill them from event data. The bind
 * methods set the tile text, colour, busy overlay and faded look from either an Event or an
 * AbstractInstance. The init methods turn Julian day ranges into column indexes on the layout
 * params, clamped to the days the ScheduleView shows. The remaining methods convert a Calendar to
 * a Julian day or to milliseconds since midnight, and move a Time back to the start of its week.
 */
package com.garrobex.calendar.ui.schedule.tiles;

import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.garrobex.calendar.event.Event;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.ui.schedule.AllDayLayout;
import com.garrobex.calendar.ui.schedule.EventTileView;
import com.garrobex.calendar.ui.schedule.ScheduleView;
import com.garrobex.calendar.ui.schedule.TimeOfDayLayout;
import com.garrobex.common.logging.Logger;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ScheduleUtils
{
    public static int toJulianDay(Calendar calendar) {
        // The zone plus DST offset is in milliseconds; dividing by 1000 gives the seconds offset
        // that Time.getJulianDay expects, so the day is counted in local time.
        return Time.getJulianDay(calendar.getTimeInMillis(), (calendar.get(Calendar.DST_OFFSET) + calendar.get(Calendar.ZONE_OFFSET)) / 1000L);
    }

    public static void bindEventTile(Event event, EventTileView view, int argbAlpha, int flags)
    {
        SpannableStringBuilder textDescription = new SpannableStringBuilder();
        if (event.title != null) {
            String title = event.title.toString();
            textDescription.append(title);
            view.setContentDescription(title);
        } else {
            view.setContentDescription("");
        }
        // Bit 0 of the flags: show the location
        if ((flags & 1) != 0) {
            if (event.location != null) {
                textDescription.append("\n");
                textDescription.append(event.location.toString());
            }
        }

        // Set the background color and alpha
        int argb = (argbAlpha & 0xFF) << 24 | (event.color & 0x00FFFFFF);
        // argb keeps the event's RGB and takes its alpha from the low byte of argbAlpha. For
        // example, 0x80 with colour 0xFF3366CC gives 0x803366CC.
        view.setText(textDescription.toString());
        view.setEventColor(argb);

        // Status 0 shows the banner alone (busy status 1), statuses 2 to 4 pass through unchanged,
        // and any other status, including 1, shows no overlay.
        switch (event.eventStatus) {
            case 0:
                view.setBusyStatus(1);
                break;
            case 2:
                view.setBusyStatus(2);
                break;
            case 3:
                view.setBusyStatus(3);
                break;
            case 4:
                view.setBusyStatus(4);
                break;
            default:
                view.setBusyStatus(0);
                break;
        }

        // If the event is over, then we want to show it in
        // a less noticable manner
        if (event.endTime < new GregorianCalendar().getTimeInMillis()) {
            // Ended events are drawn at 35% opacity; the else branch restores full opacity on a
            // tile that was faded before.
            view.setAlpha(0.35f);
        } else {
            view.setAlpha(1.0f);
        }
    }

    public static void bindEntityTile(AbstractInstance event, EventTileView view, int argbAlpha, int flags)
    {
        SpannableStringBuilder textDescription = new SpannableStringBuilder();

        String title = event.getTitle();
        textDescription.append(title);
        view.setContentDescription(title);
        String location = event.getLocation();
        // Bit 0 of the flags: show the location
        if ((flags & 1) != 0) {
            if (location != null) {
                textDescription.append("\n");
                textDescription.append(location);
            }
        }

        // Uses the same alpha composition as bindEventTile, taken from the instance's effective
        // colour.
        int argb = (argbAlpha & 0xFF) << 24 | (event.getEffectiveColour() & 0x00FFFFFF);
        view.setText(textDescription.toString());
        view.setEventColor(argb);
        // Availability uses the same mapping to busy overlays as the event status in
        // bindEventTile.
        switch (event.getAvailability()) {
            case 0:
                view.setBusyStatus(1);
                break;
            case 2:
                view.setBusyStatus(2);
                break;
            case 3:
                view.setBusyStatus(3);
                break;
            case 4:
                view.setBusyStatus(4);
                break;
            default:
                view.setBusyStatus(0);
                break;
        }

        // If the event is over, then we want to show it in
        // a less noticable manner
        if (event.getEndMillis() < new GregorianCalendar().getTimeInMillis()) {
            view.setAlpha(0.35f);
        } else {
            view.setAlpha(1.0f);
        }
    }

    public static void initAllDayLayout(ScheduleView schedule, AllDayLayout.ColumnParams lp, long id, int startJD, int endJD)
    {
        long firstDay = schedule.getFirstJulianDay();
        long cols = schedule.getNumCols();
        long maxDay = firstDay + cols - 1;
        long startDay = startJD - firstDay;
        long endDay = endJD - firstDay;
        // Rejects ranges that end before they start or miss the visible days entirely, marking
        // both columns -1.
        if (startJD > maxDay || endJD < firstDay || endJD < startJD) {
            Logger.warn("ScheduleUtils", "initAllDayEventTileLP: event=%d has invalid day range=%d-%d domain=%d-%d", id, startJD, endJD, firstDay, maxDay);
            lp.startColumn = -1;
            lp.endColumn = -1;
        } else {
            // Clamps to the visible columns. With first day 100 and 7 columns (days 100..106), an
            // event on days 98..102 gets columns 0 to 2.
            lp.startColumn = (int) (Math.min(Math.max(startDay, 0), cols - 1));
            lp.endColumn = (int) (Math.min(Math.max(endDay, 0), cols - 1));
        }
    }

    public static void initTimeOfDayLayout(ScheduleView schedule, TimeOfDayLayout.ScheduleLayoutParams lp, int today, long id, int startJD, int endJD, int startTime, int endTime)
    {
        long firstDay = schedule.getFirstJulianDay();
        long cols = schedule.getNumCols();
        long maxDay = firstDay + cols - 1;

        if (startJD > maxDay || endJD < firstDay || endJD < startJD) {
            Logger.warn("ScheduleUtils", "initTimeOfDayEventTileLP: event=%d has invalid day range=%d-%d domain=%d-%d",
                    id, startJD, endJD, firstDay, maxDay);
            lp.column = -1;
        } else {
            // today is a column offset, so adding firstDay turns it into a Julian day.
            long todayTJ = today + firstDay;
            long column = startJD;

            lp.startTime = ((long)startTime) * DateUtils.MINUTE_IN_MILLIS;
            lp.endTime = ((long)endTime) * DateUtils.MINUTE_IN_MILLIS;
            // A multi-day event that covers today is drawn in today's column; otherwise it sits on
            // its start day.
            if ((startJD <= todayTJ) && (todayTJ <= endJD)) {
                column = todayTJ;
            }
            // The event starts at midnight when drawn on a later day than its start, and runs to
            // the day's last millisecond when it continues past that day. Example: first day 100,
            // today 2 and event days 101..104 give column 2 with times 0 to 86399999.
            if (column > startJD) {
                lp.startTime = 0;
            }
            if (column < endJD) {
                lp.endTime = 86399999; // last millisecond of the day: 23h59m59s999ms
            }
            lp.column = (int) (Math.min(Math.max(column - firstDay, 0), cols - 1));
        }
    }

    public static void alignToWeekStart(Time time, int weekStartJavaDayOfWeek)
    {
        // set to fist day of the week
        int deltaDays = time.weekDay - (weekStartJavaDayOfWeek - Calendar.SUNDAY);
        // Time.weekDay counts from Sunday = 0, Calendar from SUNDAY = 1. The difference lies in
        // -6..6. Adding 7 to a negative one keeps the move backward: a Monday with the week
        // starting on FRIDAY goes back 3 days.
        if (deltaDays != 0) {
            if (deltaDays < 0) {
                deltaDays += 7;
            }
            time.monthDay -= deltaDays;
            // normalize rolls a negative or overflowing monthDay into the correct month and year.
            time.normalize(true);
        }
    }

    public static long toMillisOfDay(Calendar calendar) {
        // Builds the wall-clock time since midnight from the calendar fields; 09:30:00.000 gives
        // 34,200,000. The largest value stays under 86,400,000, so the int products do not
        // overflow.
        long totalMs = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
        totalMs += calendar.get(Calendar.MINUTE) * 60 * 1000;
        totalMs += calendar.get(Calendar.SECOND) * 1000;
        totalMs += calendar.get(Calendar.MILLISECOND);
        return totalMs;
    }
}
