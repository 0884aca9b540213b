/*
 * Tests AgendaAdapter in a RecyclerView over a calendar store that MonthTestSupport sets up. The
 * store holds three events: Standup today 9 to 10, Review two days later 14 to 15, and Trip ten
 * days later 8 to 18. setUp connects a data loader, attaches the adapter starting at today and
 * lays the list out again and again until items arrive. Because loading happens outside the test,
 * every check of rows after a scroll or a new event waits through settle or waitFor, then finds
 * rows by date with row and reads their tile titles with titles.
 */
package com.garrobex.calendar.ui.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.R;
import com.garrobex.calendar.dataloader.DataLoaderConnection;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.month.MonthTestSupport;
import com.garrobex.calendar.ui.viewevent.ViewEventActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The agenda pane's day-by-day list on the stand-in calendar store. */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

    private Activity activity;
    private RecyclerView list;
    private AgendaAdapter adapter;
    private DateKey today;
    /**
     * Collects every date the adapter passes to onDateChanged.
     */
    private final List<DateKey> reported = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        long calendar = MonthTestSupport.setUpStore();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The current time in the user's zone, which is the base both for today and for the event
        // times.
        Calendar day = UserTimezone.newCalendar(activity);
        today = new DateKey(day);
        MonthTestSupport.addEvent(calendar, "Standup", at(day, 0, 9), at(day, 0, 10), false);
        MonthTestSupport.addEvent(calendar, "Review", at(day, 2, 14), at(day, 2, 15), false);
        MonthTestSupport.addEvent(calendar, "Trip", at(day, 10, 8), at(day, 10, 18), false);
        DataLoaderConnection loader = MonthTestSupport.connectDataLoader(activity, "agenda");
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        adapter = new AgendaAdapter(list, loader, today, new AgendaAdapter.DateListener() {
            @Override
            public void onDateChanged(DateKey date) {
                reported.add(date);
            }
        });
        list.setAdapter(adapter);
        // Each pass lays the list out at 1080 by 1920 so the RecyclerView binds rows as the loader
        // delivers data.
        MonthTestSupport.waitFor(() -> {
            MonthTestSupport.layout(list, 1080, 1920);
            return adapter.getItemCount() > 0;
        });
    }

    /**
     * The calendar is cloned so day is left as it was; days are added before the hour is set, so
     * at(day, 2, 14) is 14:00:00.000 two days after day in day's zone.
     */
    private static long at(Calendar day, int days, int hour) {
        Calendar c = (Calendar) day.clone();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Only rows attached to the list are searched, so a date that is not laid out gives null.
     */
    private DailyAgendaView row(DateKey date) {
        for (int i = 0; i < list.getChildCount(); i++) {
            DailyAgendaView view = (DailyAgendaView) list.getChildAt(i);
            if (view.getDate().equals(date)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Child views without a title view are skipped, so only event tiles count.
     */
    private static List<String> titles(DailyAgendaView row) {
        ViewGroup tiles = (ViewGroup) row.findViewById(R.id.daily_agenda_view_instances);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            TextView title = (TextView) tiles.getChildAt(i).findViewById(R.id.agenda_instance_tile_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private DateKey plus(DateKey date, int field, int amount) {
        // The date is read as midnight in the user's zone, and then Calendar.add applies; a MONTH
        // step from the 31st lands on the last day of a shorter month.
        Calendar c = UserTimezone.calendarForDateKey(activity, date);
        c.add(field, amount);
        return new DateKey(c);
    }

    /** Sundays, firsts of a month, today and days with events are listed, in date order. */
    private boolean listed(DateKey date) {
        // The two extra dates are the days of Review and Trip; Standup falls on today.
        Calendar c = UserTimezone.calendarForDateKey(activity, date);
        return c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || c.get(Calendar.DAY_OF_MONTH) == 1
                || date.equals(today) || date.equals(plus(today, Calendar.DATE, 2))
                || date.equals(plus(today, Calendar.DATE, 10));
    }

    @Test
    public void startsAtTodayAndListsInDateOrderOnlyTheDaysThatHeadOrHoldEvents() {
        DailyAgendaView first = (DailyAgendaView) list.getChildAt(0);
        // Today's row is the first child and sits at the very top of the list.
        assertEquals(today, first.getDate());
        assertEquals(0, first.getTop());
        assertEquals(Arrays.asList("Standup"), titles(first));
        assertEquals(Arrays.asList("Review"), titles(row(plus(today, Calendar.DATE, 2))));
        assertEquals(Arrays.asList("Trip"), titles(row(plus(today, Calendar.DATE, 10))));

        DateKey previous = null;
        // Each item must be an allowed day, and dates must strictly increase, which also rules out
        // duplicates.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            DateKey date = adapter.getDateKey(i);
            assertTrue(date.toString(), listed(date));
            if (previous != null) {
                assertTrue(previous.compareDate(date) < 0);
            }
            previous = date;
        }
        // The first of the next month carries the month header; a Sunday the week header.
        DateKey firstOfMonth = plus(new DateKey(today.getYear(), today.getMonth(), 1), Calendar.MONTH, 1);
        adapter.scrollTo(firstOfMonth);
        settle();
        DailyAgendaView monthRow = row(firstOfMonth);
        assertEquals(View.VISIBLE, monthRow.findViewById(R.id.daily_agenda_view_month).getVisibility());
        assertEquals(View.VISIBLE, monthRow.findViewById(R.id.daily_agenda_view_month_header).getVisibility());

        // A Sunday's week header names its own week, Sunday to Saturday.
        DateKey sunday = firstOfMonth;
        // Steps forward one day at a time from the first of the month to the first Sunday on or
        // after it.
        while (UserTimezone.calendarForDateKey(activity, sunday).get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            sunday = plus(sunday, Calendar.DATE, 1);
        }
        adapter.scrollTo(sunday);
        settle();
        String range = ((TextView) row(sunday).findViewById(R.id.daily_agenda_view_week_range)).getText().toString();
        // The text must contain the Sunday's day number as a whole word and end with the day
        // number six days later; a Sunday on the 5th needs "5" and a final "11".
        assertTrue(range, range.matches(".*\\b" + sunday.getDay() + "\\b.*\\b" + plus(sunday, Calendar.DATE, 6).getDay()));
    }

    /**
     * The condition never holds, so every pass of waitFor lays the list out again, and one more
     * layout follows; a failure inside becomes an AssertionError.
     */
    private void settle() {
        try {
            MonthTestSupport.waitFor(() -> {
                MonthTestSupport.layout(list, 1080, 1920);
                return false;
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        MonthTestSupport.layout(list, 1080, 1920);
    }

    @Test
    public void aWeekAcrossTheNewYearNamesItsOwnDates() {
        // Sunday 27 December 2026 starts week 1 of 2027, which ends on Saturday 2 January.
        DateKey sunday = new DateKey(2026, Calendar.DECEMBER, 27);
        adapter.scrollTo(sunday);
        settle();
        String range = ((TextView) row(sunday).findViewById(R.id.daily_agenda_view_week_range)).getText().toString();
        // The range must begin with "Dec 27" followed by a non-digit and contain "Jan 2" as a
        // whole word.
        assertTrue(range, range.matches("Dec 27\\D.*Jan 2\\b.*"));
    }

    @Test
    public void jumpsToADateAndLoadsDaysOnBothSides() {
        // The first of the month eight months ahead must become the top row, with later days
        // loaded below it.
        DateKey later = plus(new DateKey(today.getYear(), today.getMonth(), 1), Calendar.MONTH, 8);
        adapter.scrollTo(later);
        settle();
        assertEquals(later, ((DailyAgendaView) list.getChildAt(0)).getDate());
        assertTrue(adapter.getDateKey(adapter.getItemCount() - 1).compareDate(later) > 0);

        DateKey earlier = plus(new DateKey(today.getYear(), today.getMonth(), 1), Calendar.MONTH, -8);
        adapter.scrollTo(earlier);
        settle();
        assertEquals(earlier, ((DailyAgendaView) list.getChildAt(0)).getDate());
        // Eight months back, days before the jumped-to date must be loaded too, not only those
        // after it.
        assertTrue(adapter.getDateKey(0).compareDate(earlier) < 0);
    }

    @Test
    public void tappingAnEventOpensItsDetails() {
        DailyAgendaView first = (DailyAgendaView) list.getChildAt(0);
        ViewGroup tiles = (ViewGroup) first.findViewById(R.id.daily_agenda_view_instances);
        // The first tile in today's row is Standup, the only event today.
        tiles.getChildAt(0).performClick();

        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewEventActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void onlyAnEventWithAReminderShowsTheAlarmIcon() throws Exception {
        Cursor calendars = activity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[] {CalendarContract.Calendars._ID}, null, null, null);
        calendars.moveToFirst();
        // The calendar id is read back from the store because setUp keeps it only in a local
        // variable.
        long calendar = calendars.getLong(0);
        calendars.close();
        Calendar day = UserTimezone.calendarForDateKey(activity, today);
        // Dentist runs tomorrow 11 to 12 and gets a 15-minute alert reminder.
        long dentist = MonthTestSupport.addEvent(calendar, "Dentist", at(day, 1, 11), at(day, 1, 12), false);
        ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, dentist);
        reminder.put(CalendarContract.Reminders.MINUTES, 15);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        activity.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        DateKey tomorrow = plus(today, Calendar.DATE, 1);
        // The loader picks up the new event on its own, so layouts repeat until tomorrow's row
        // shows Dentist.
        MonthTestSupport.waitFor(() -> {
            MonthTestSupport.layout(list, 1080, 1920);
            return row(tomorrow) != null && titles(row(tomorrow)).contains("Dentist");
        });

        assertEquals(View.VISIBLE, alarmIcon(row(tomorrow)).getVisibility());
        // Standup has no reminder, so its icon is gone.
        assertEquals(View.GONE, alarmIcon(row(today)).getVisibility());
    }

    @Test
    public void todaysAllDayEventIsNotDimmedInTheEveningWestOfUtc() throws Exception {
        // A zone where it is now 22:00 (23:59 at the latest) and UTC is already on the next day:
        // the all-day event's end, UTC midnight, has passed, its local day has not.
        int west = Math.min((int) (System.currentTimeMillis() / 60000 % 1440) + 120, 1439);
        java.util.TimeZone device = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(
                String.format(java.util.Locale.US, "GMT-%02d:%02d", west / 60, west % 60)));
        try {
            Cursor calendars = activity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    new String[] {CalendarContract.Calendars._ID}, null, null, null);
            calendars.moveToFirst();
            // day is the local date in the new default zone, which is one date behind UTC.
            DateKey day = new DateKey(UserTimezone.newCalendar(activity));
            Calendar utc = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(day.getYear(), day.getMonth(), day.getDay());
            // The all-day event runs from UTC midnight of the local date for 86,400,000 ms, one
            // day.
            MonthTestSupport.addEvent(calendars.getLong(0), "Holiday", utc.getTimeInMillis(),
                    utc.getTimeInMillis() + 86400000L, true);
            calendars.close();
            adapter.scrollTo(day);
            MonthTestSupport.waitFor(() -> {
                MonthTestSupport.layout(list, 1080, 1920);
                return row(day) != null && titles(row(day)).contains("Holiday");
            });

            ViewGroup tiles = (ViewGroup) row(day).findViewById(R.id.daily_agenda_view_instances);
            // An alpha of exactly 1 means the Holiday tile is not dimmed.
            assertEquals(1f, tiles.getChildAt(titles(row(day)).indexOf("Holiday")).getAlpha(), 0f);
        } finally {
            // Putting back the saved default zone in finally keeps the shifted zone from reaching
            // later tests, even after a failure.
            java.util.TimeZone.setDefault(device);
        }
    }

    private static View alarmIcon(DailyAgendaView row) {
        ViewGroup tiles = (ViewGroup) row.findViewById(R.id.daily_agenda_view_instances);
        // Only the first tile of the row is read, which is the row's earliest event.
        return tiles.getChildAt(0).findViewById(R.id.agenda_instance_tile_alarm_icon);
    }
}
