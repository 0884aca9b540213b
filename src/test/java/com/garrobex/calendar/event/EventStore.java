/*
 * Sets up a Robolectric calendar provider with one owned, visible, syncing calendar, and offers
 * helpers that insert events and read rows back through the application's ContentResolver. The
 * constructor must run first: it registers hosts, grants permissions, installs a package, and
 * creates the calendar whose id every later insertEvent writes into. count and string query the
 * same resolver, so tests read back exactly what the insert helpers wrote. The static await polls
 * a condition while draining the main looper, for answers that arrive from another thread.
 */
package com.garrobex.calendar.event;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;

import com.garrobex.stubs.Hosts;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** The calendar store the event tests write to, with one writable calendar. */
final class EventStore {
    /**
     * Used as the account name, the owner account and the default organizer, so events inserted
     * without an explicit organizer count as organized by the calendar's owner.
     */
    static final String OWNER = "me@example.com";

    /**
     * Bound to the Robolectric application when the object is created; every insert and query in
     * this class goes through it.
     */
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Every event insertEvent makes belongs to this calendar, even after addCalendar has created
     * others.
     */
    final long calendarId;

    /**
     * Permissions and the package are put in place before the first insert; the calendar named
     * "Work" is created last and its id kept in calendarId.
     */
    EventStore() {
        Hosts.register();
        Hosts.grantPermissions();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.CALL_PHONE, android.Manifest.permission.GET_ACCOUNTS);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(com.garrobex.stubs.InfrastructureAppStandIn.packageInfo(true));
        calendarId = addCalendar("Work");
    }

    /**
     * Creates a calendar owned by OWNER with owner access, visible and syncing, and returns the
     * row id parsed from the Uri that insert returns.
     */
    long addCalendar(String name) {
        final ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, OWNER);
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, OWNER);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        calendar.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        return ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar));
    }

    /**
     * Same as the five-argument form with OWNER as organizer.
     */
    long insertEvent(String title, long start, long end, String rrule) {
        return insertEvent(title, start, end, rrule, OWNER);
    }

    /**
     * A null rrule makes a single event that stores DTEND; any other rule stores RRULE plus a
     * DURATION in place of DTEND.
     */
    long insertEvent(String title, long start, long end, String rrule, String organizer) {
        final ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        values.put(CalendarContract.Events.ORGANIZER, organizer);
        if (rrule == null) {
            values.put(CalendarContract.Events.DTEND, end);
        } else {
            values.put(CalendarContract.Events.RRULE, rrule);
            // The length is written in whole seconds, truncated: start 0 and end 3600000 ms give
            // P3600S, and a 1500 ms span gives P1S.
            values.put(CalendarContract.Events.DURATION, "P" + ((end - start) / 1000) + "S");
        }
        return ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, values));
    }

    /** How many rows of the table match. */
    int count(Uri uri, String selection, String... args) {
        // An empty args array is passed on as null selection arguments, and a null cursor counts
        // as zero rows.
        try (Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /**
     * Projects the one column and returns its value from the first matching row, or null when the
     * cursor is null or empty; any further matching rows are ignored.
     */
    String string(Uri uri, String column, String selection, String... args) {
        try (Cursor c = resolver.query(uri, new String[] {column}, selection, args.length == 0 ? null : args, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Runs the main looper until the condition holds; the data manager answers from a worker thread. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The condition gets ten seconds of wall time, and the deadline is checked only after a
        // try, so the condition is always called at least once.
        final long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks posted to the main looper before each check, so answers posted back
            // from the worker thread are handled before the condition reads them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // The pause gives the worker thread time to post its answer before the next idle.
            Thread.sleep(10);
        }
    }
}
