/*
 * Reports event-count telemetry for completed days, weeks and months, and starts TelemetryService
 * the first time the screen turns off after registration. Each period method reads its own "last
 * reported" timestamp from shared preferences and steps forward one period at a time until it
 * reaches a cutoff. For each period it counts calendar instances and sends the count through
 * TelemetryUtils.reportCount, then stores the start of the last period it reported. The inner
 * screen receiver shares screenReceiver and mContext with the outer instance, so
 * registerScreenReceiver must run before any broadcast can reach it.
 */
package com.garrobex.calendar.telemetry;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.garrobex.calendar.AfwUtils;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.Preferences;
import com.garrobex.common.log.Logger;

import java.util.GregorianCalendar;

public class TelemetryScheduler {

    /**
     * Null until registerScreenReceiver registers a receiver, and set back to null once the
     * receiver unregisters itself; the null check in onReceive depends on this.
     */
    private BroadcastReceiver screenReceiver;
    /**
     * Context the receiver was registered with, kept so the receiver can later be unregistered
     * from that same context.
     */
    private Context mContext;

    public TelemetryScheduler() {
        screenReceiver = null;
    }

    private static void startTelemetryService(Context context) {
        context.startService(new Intent(context, TelemetryService.class));
    }

    public void registerScreenReceiver(Context context) {
        if (TelemetryUtils.isEnabled()) {
            // Register receiver only if telemetry is enabled
            mContext = context;
            // Both screen-on and screen-off are delivered, but only screen-off leads to any work.
            final IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenStateReceiver();
            context.registerReceiver(screenReceiver, screenFilter);
        }
    }

    /**
     * Each period keeps its own preference key, so one period catching up on missed reports has no
     * effect on the others.
     */
    public static void sendPendingTelemetry(final Context context) {
        // Quickly send the daily, weekly, and monthly counts, if needed
        sendDailyTelemetry(context);
        sendWeeklyTelemetry(context);
        sendMonthlyTelemetry(context);
    }

    /**
     * Converts both calendars to Julian days and queries the provider's instances-by-day URI for
     * that day range, so recurring events count once per occurrence. Only _ID is projected because
     * only the row count is used, and the result is 0 when no cursor comes back.
     */
    private static int countEventsBetween(
            final Context context, final GregorianCalendar start, final GregorianCalendar end) {
        int eventCount = 0;

        int startJulianDay = CalendarUtils2.getJulianDay(start);
        int endJulianDay = CalendarUtils2.getJulianDay(end);

        final String[] projection = new String[] {
                CalendarContract.Instances._ID,
        };

        final Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(builder, startJulianDay);
        ContentUris.appendId(builder, endJulianDay);
        final Uri timeUri = AfwUtils.buildCalendarUri(context, builder.build());

        // try-with-resources closes the cursor when there is one and skips closing when the query
        // returned null.
        try (
              final Cursor cursor = context.getContentResolver().query(timeUri, projection, null, null, null)
        ) {

            if (cursor != null) {
                eventCount = cursor.getCount();
            } else {
                Logger.error("TelemetryPeriodicEvents", "Could not retrieve cursor to count events");
            }
        }

        return eventCount;
    }

    private static void sendDayTelemetry(final Context context, final GregorianCalendar start) {
        // end is the same object as start, so the query covers only start's Julian day.
        final GregorianCalendar end = start;

        final int eventCount = countEventsBetween(context, start, end);
        final int dayOfWeek = start.get(GregorianCalendar.DAY_OF_WEEK);

        // Saturday and Sunday counts go to "weekendDay"; every other day goes to "weekDay".
        if (dayOfWeek == GregorianCalendar.SATURDAY || dayOfWeek == GregorianCalendar.SUNDAY) {
            TelemetryUtils.reportCount("weekendDay", eventCount);
        } else {
            TelemetryUtils.reportCount("weekDay", eventCount);
        }
    }

    private static void sendWeekTelemetry(final Context context, final GregorianCalendar start) {
        // Cloned so that adding days does not move the caller's loop calendar; start plus 6 days
        // gives a 7-day inclusive range.
        final GregorianCalendar end = (GregorianCalendar) start.clone();
        end.add(GregorianCalendar.DATE, 6);

        final int eventCount = countEventsBetween(context, start, end);
        TelemetryUtils.reportCount("week", eventCount);
    }

    private static void sendMonthTelemetry(final Context context, final GregorianCalendar start) {
        final GregorianCalendar end = (GregorianCalendar) start.clone();
        // One month ahead and then one day back gives the last day of start's month when start is
        // the first; for a 30-day month the range ends on day 30.
        end.add(GregorianCalendar.MONTH, 1);
        end.add(GregorianCalendar.DATE, -1);

        final int eventCount = countEventsBetween(context, start, end);
        TelemetryUtils.reportCount("month", eventCount);
    }

    private static void sendDailyTelemetry(final Context context) {

        final SharedPreferences preferences = Preferences.getSharedPreferences(context);
        final GregorianCalendar today = new GregorianCalendar();
        CalendarUtils2.truncateToDay(today);
        final GregorianCalendar yesterday = (GregorianCalendar) today.clone();
        yesterday.add(GregorianCalendar.DATE, -1);
        // -1 means this period has never been recorded.
        long lastReported = preferences.getLong("telemetryLastDayReported", -1);
        long latestReported = -1;

        // On the first run the current time is stored and nothing is reported, because newDay then
        // begins at tomorrow, which is never before yesterday.
        if (lastReported < 0) {
            // arbitrary
            lastReported = (new GregorianCalendar()).getTimeInMillis();
            latestReported = lastReported;
        }

        final GregorianCalendar newDay = new GregorianCalendar();
        newDay.setTimeInMillis(lastReported);
        CalendarUtils2.truncateToDay(newDay);

        newDay.add(GregorianCalendar.DATE, 1);
        // Only days strictly before yesterday are reported. For example, with day D stored and a
        // run on D+3, yesterday is D+2, so only D+1 is sent and D+1 is stored.
        while (newDay.before(yesterday)) {
            sendDayTelemetry(context, newDay);
            latestReported = newDay.getTimeInMillis();
            newDay.add(GregorianCalendar.DATE, 1);
        }

        // latestReported stays -1 when nothing was sent and it was not a first run, which leaves
        // the stored value unchanged.
        if (latestReported > 0) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("telemetryLastDayReported", latestReported);
            // apply() async. - write to disk
            editor.apply();
        }
    }

    private static void sendWeeklyTelemetry(final Context context) {
        final SharedPreferences preferences = Preferences.getSharedPreferences(context);
        final GregorianCalendar lastWeek = new GregorianCalendar();
        CalendarUtils2.truncateToDay(lastWeek);
        // Steps back to the most recent Saturday on or before today; weeks are reported only when
        // they start before that Saturday.
        while (lastWeek.get(GregorianCalendar.DAY_OF_WEEK) != GregorianCalendar.SATURDAY) {
            lastWeek.add(GregorianCalendar.DATE, -1);
        }

        long lastReported = preferences.getLong("telemetryLastWeekReported", -1);
        long latestReported = -1;

        if (lastReported < 0) {
            // arbitrary
            lastReported = (new GregorianCalendar()).getTimeInMillis();
            latestReported = lastReported;
        }

        final GregorianCalendar newWeek = new GregorianCalendar();
        newWeek.setTimeInMillis(lastReported);
        CalendarUtils2.truncateToDay(newWeek);

        // Moves to the first Sunday strictly after the stored day, so the week already stored is
        // not sent again.
        newWeek.add(GregorianCalendar.DATE, 1);
        while (newWeek.get(GregorianCalendar.DAY_OF_WEEK) != GregorianCalendar.SUNDAY) {
            newWeek.add(GregorianCalendar.DATE, 1);
        }

        // With Sunday S stored, the week S+7 to S+13 is sent only once the cutoff Saturday is S+13
        // or later, so each week is reported after it has fully ended.
        while (newWeek.before(lastWeek)) {
            sendWeekTelemetry(context, newWeek);
            latestReported = newWeek.getTimeInMillis();
            newWeek.add(GregorianCalendar.DATE, 7);
        }

        if (latestReported > 0) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("telemetryLastWeekReported", latestReported);
            // apply() async. - write to disk
            editor.apply();
        }
    }

    private static void sendMonthlyTelemetry(final Context context) {
        final SharedPreferences preferences = Preferences.getSharedPreferences(context);
        final GregorianCalendar lastMonth = new GregorianCalendar();
        CalendarUtils2.truncateToDay(lastMonth);
        // The cutoff is the first day of the previous month.
        lastMonth.set(GregorianCalendar.DAY_OF_MONTH, 1);
        lastMonth.add(GregorianCalendar.MONTH, -1);

        long lastReported = preferences.getLong("telemetryLastMonthReported", -1);
        long latestReported = -1;

        if (lastReported < 0) {
            // arbitrary
            lastReported = (new GregorianCalendar()).getTimeInMillis();
            latestReported = lastReported;
        }

        final GregorianCalendar newMonth = new GregorianCalendar();
        newMonth.setTimeInMillis(lastReported);
        CalendarUtils2.truncateToDay(newMonth);
        newMonth.set(GregorianCalendar.DAY_OF_MONTH, 1);

        // Begins at the first day of the month after the stored month.
        newMonth.add(GregorianCalendar.MONTH, 1);
        // With month M stored and a run during month M+3, the cutoff is the first of M+2, so only
        // M+1 is sent and stored.
        while (newMonth.before(lastMonth)) {
            sendMonthTelemetry(context, newMonth);
            latestReported = newMonth.getTimeInMillis();
            newMonth.add(GregorianCalendar.MONTH, 1);
        }

        if (latestReported > 0) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("telemetryLastMonthReported", latestReported);
            // apply() async. - write to disk
            editor.apply();
        }
    }

    /**
     * Non-static, so it can clear the outer screenReceiver field after unregistering.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // After the first screen-off the receiver unregisters itself, so the service starts
            // once per registration; another start needs a new registerScreenReceiver call.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                startTelemetryService(context);
                // Unregister receiver after starting the service
                if (screenReceiver != null) {
                    mContext.unregisterReceiver(screenReceiver);
                    screenReceiver = null;
                }
            }

        }
    }
}
