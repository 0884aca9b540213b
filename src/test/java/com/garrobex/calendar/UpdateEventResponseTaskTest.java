/*
 * Drives UpdateEventResponseTask against the calendar provider. setUp stores a calendar, a weekly
 * series from another organiser and an invited attendee row for the account. task builds a task
 * answering for that attendee. Each test runs runUpdate, then polls the provider through await
 * until the rows the task writes show up. Answering for the series changes the attendee row and
 * the series itself, while answering for one occurrence is expected to create an exception event
 * that carries the answer and the notice to the organiser.
 */
package com.garrobex.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;

import com.garrobex.calendar.ui.dialogs.EditScopes;
import com.garrobex.stubs.Hosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Answering an invitation already in the calendar (UpdateEventResponseTask). */
@RunWith(RobolectricTestRunner.class)
public class UpdateEventResponseTaskTest {
    private Context context;
    private ContentResolver resolver;
    /**
     * Ids the provider returns in setUp; task passes both to the task, and the tests read the rows
     * back through them.
     */
    private long eventId;
    private long annId;

    @Before
    public void setUp() {
        Hosts.register();
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.ACCOUNT_NAME, "ann@example.com");
        calendar.put(Calendars.ACCOUNT_TYPE, "com.garrobex.test");
        calendar.put(Calendars.OWNER_ACCOUNT, "ann@example.com");
        long calendarId = ContentUris.parseId(resolver.insert(Calendars.CONTENT_URI, calendar));
        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, calendarId);
        event.put(Events.TITLE, "Weekly");
        // Four weekly occurrences of an hour each, given in UTC, starting at this instant.
        event.put(Events.DTSTART, 1736175600000L);
        event.put(Events.DURATION, "PT1H");
        event.put(Events.RRULE, "FREQ=WEEKLY;COUNT=4");
        event.put(Events.EVENT_TIMEZONE, "UTC");
        event.put(Events.ORGANIZER, "olga@example.com");
        eventId = ContentUris.parseId(resolver.insert(Events.CONTENT_URI, event));
        ContentValues ann = new ContentValues();
        ann.put(Attendees.EVENT_ID, eventId);
        ann.put(Attendees.ATTENDEE_EMAIL, "ann@example.com");
        ann.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_INVITED);
        annId = ContentUris.parseId(resolver.insert(Attendees.CONTENT_URI, ann));
    }

    private UpdateEventResponseTask task(int status, EditScopes.Scope scope) {
        // The fourth argument is 604 800 000 ms, exactly seven days, after DTSTART, so it falls on
        // the series' second occurrence.
        return new UpdateEventResponseTask(context, 0, eventId, 1736780400000L, status, "ann@example.com", "com.garrobex.test",
                "ann@example.com", "olga@example.com", annId, true, "See you there", true, scope, null);
    }

    /** Waits for the store's row count of the query to reach the expected number. */
    private Cursor await(android.net.Uri uri, String[] projection, String selection, int rows) throws Exception {
        // Up to 500 polls 20 ms apart, about ten seconds in all, idling the main looper each time
        // so work posted back to it runs before the query.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Cursor c = resolver.query(uri, projection, selection, null, null);
            if (c.getCount() >= rows) {
                return c;
            }
            // A cursor that comes up short is closed before the next try; only the one handed back
            // stays open, and the caller closes it.
            c.close();
            Thread.sleep(20);
        }
        // After the last try the query is returned even if it is short, so the caller's count
        // assertion reports how many rows there really were.
        return resolver.query(uri, projection, selection, null, null);
    }

    @Test
    public void answerForTheSeriesUpdatesTheAttendeeAndAsksToNotifyTheOrganiser() throws Exception {
        task(Attendees.ATTENDEE_STATUS_DECLINED, EditScopes.Scope.THE_SERIES).runUpdate();

        // Waits for two rows. The test expects the notice as the first row's name and the response
        // message as the second row's value, so it relies on the order the rows come back in.
        try (Cursor properties = await(ExtendedProperties.CONTENT_URI, new String[]{ExtendedProperties.NAME, ExtendedProperties.VALUE},
                ExtendedProperties.EVENT_ID + "=" + eventId, 2)) {
            assertEquals(2, properties.getCount());
            properties.moveToFirst();
            assertEquals("com.garrobex.calendar.NOTIFY_ORGANISER", properties.getString(0));
            properties.moveToNext();
            assertEquals("See you there", properties.getString(1));
        }
        try (Cursor ann = resolver.query(ContentUris.withAppendedId(Attendees.CONTENT_URI, annId),
                new String[]{Attendees.ATTENDEE_STATUS}, null, null, null)) {
            ann.moveToFirst();
            assertEquals(Attendees.ATTENDEE_STATUS_DECLINED, ann.getInt(0));
        }
        try (Cursor event = resolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, eventId),
                new String[]{Events.AVAILABILITY}, null, null, null)) {
            event.moveToFirst();
            // Declining is expected to mark the series as free time.
            assertEquals(Events.AVAILABILITY_FREE, event.getInt(0));
        }
    }

    @Test
    public void answerForOneOccurrenceMakesAnExceptionCarryingIt() throws Exception {
        task(Attendees.ATTENDEE_STATUS_ACCEPTED, EditScopes.Scope.THIS_OCCURRENCE).runUpdate();

        // The exception is found through ORIGINAL_ID pointing at the series; accepting is expected
        // to leave it busy.
        try (Cursor exception = await(Events.CONTENT_URI, new String[]{Events._ID, Events.SELF_ATTENDEE_STATUS, Events.AVAILABILITY},
                Events.ORIGINAL_ID + "=" + eventId, 1)) {
            assertEquals(1, exception.getCount());
            exception.moveToFirst();
            assertEquals(Attendees.ATTENDEE_STATUS_ACCEPTED, exception.getInt(1));
            assertEquals(Events.AVAILABILITY_BUSY, exception.getInt(2));
            long exceptionId = exception.getLong(0);
            // The organiser is told about the new exception, not the series.
            try (Cursor properties = await(ExtendedProperties.CONTENT_URI, new String[]{ExtendedProperties.EVENT_ID},
                    ExtendedProperties.NAME + "='com.garrobex.calendar.NOTIFY_ORGANISER'", 1)) {
                properties.moveToFirst();
                assertEquals(exceptionId, properties.getLong(0));
            }
        }
    }
}
