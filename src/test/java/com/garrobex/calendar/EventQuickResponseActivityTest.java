package com.garrobex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.garrobex.calendar.ics.CalendarLoadCallback;
import com.garrobex.calendar.ics.MeetingHistoryData;
import com.garrobex.calendar.ics2.IcsParserTest;
import com.garrobex.stubs.Hosts;
import com.garrobex.stubs.InfrastructureAppStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Answering an invitation in one tap (EventQuickResponseActivity and the tasks it starts). */
@RunWith(RobolectricTestRunner.class)
public class EventQuickResponseActivityTest {
    private Context context;
    private ContentResolver resolver;
    /**
     * Id of the calendar inserted in setUp; an accepted new invitation is expected to land in it.
     */
    private long calendarId;

    @Before
    public void setUp() throws Exception {
        Hosts.register();
        Hosts.grantPermissions();
        context = RuntimeEnvironment.getApplication();
        // These two are granted on top of what Hosts.grantPermissions grants.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.GET_ACCOUNTS);
        shadowOf(context.getPackageManager()).installPackage(InfrastructureAppStandIn.packageInfo(true));
        resolver = context.getContentResolver();
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.ACCOUNT_NAME, "ann@example.com");
        calendar.put(Calendars.ACCOUNT_TYPE, "com.garrobex.test");
        calendar.put(Calendars.OWNER_ACCOUNT, "ann@example.com");
        calendar.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        // parseId reads the new row's id from the end of the URI the insert returns.
        calendarId = ContentUris.parseId(resolver.insert(Calendars.CONTENT_URI, calendar));
    }

    private Intent answer(int status) throws Exception {
        // The file name is fixed, so each call overwrites the previous copy.
        File file = new File(context.getCacheDir(), "answer.ics");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(IcsParserTest.INVITE.getBytes(StandardCharsets.UTF_8));
        }
        // The extras give the account name and type the answer is made for, the file to read, and
        // the status to reply with.
        return new Intent(Intent.ACTION_ANSWER).setType("text/calendar")
                .putExtra("account", "ann@example.com").putExtra("account_type", "com.garrobex.test")
                .putExtra("ics_uri", android.net.Uri.fromFile(file).toString())
                .putExtra("attendeeStatus", status);
    }

    /** The status ann has for the event with the invitation's UID, once the background task has run. */
    private int annsStatus() throws Exception {
        // Up to 500 rounds with a 20 ms sleep each, roughly ten seconds, before giving up with -1.
        for (int i = 0; i < 500; i++) {
            // Idling the main looper runs whatever the background work has posted back to it.
            shadowOf(Looper.getMainLooper()).idle();
            try (Cursor c = resolver.query(Attendees.CONTENT_URI, new String[]{Attendees.ATTENDEE_STATUS},
                    Attendees.ATTENDEE_EMAIL + "=?", new String[]{"ann@example.com"}, null)) {
                // A row still at INVITED means the answer has not been applied yet, so polling
                // goes on.
                if (c.moveToFirst() && c.getInt(0) != Attendees.ATTENDEE_STATUS_INVITED) {
                    return c.getInt(0);
                }
            }
            Thread.sleep(20);
        }
        return -1;
    }

    @Test
    public void acceptingANewInvitationStoresItInTheAccountsCalendar() throws Exception {
        Robolectric.buildActivity(EventQuickResponseActivity.class, answer(Attendees.ATTENDEE_STATUS_ACCEPTED)).create();

        assertEquals(Attendees.ATTENDEE_STATUS_ACCEPTED, annsStatus());
        try (Cursor c = resolver.query(Events.CONTENT_URI, new String[]{Events.CALENDAR_ID, Events.TITLE, Events.AVAILABILITY},
                Events.UID_2445 + "=?", new String[]{"abc-123"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(calendarId, c.getLong(0));
            assertEquals("Planning", c.getString(1));
            // Accepting stores the event as busy.
            assertEquals(Events.AVAILABILITY_BUSY, c.getInt(2));
        }
    }

    @Test
    public void decliningAStoredInvitationUpdatesTheSameEvent() throws Exception {
        // Stores an event with the invitation's UID first, so the answer has to find and update it
        // rather than insert a second one.
        ContentValues stored = new ContentValues();
        stored.put(Events.CALENDAR_ID, calendarId);
        stored.put(Events.TITLE, "Planning");
        stored.put(Events.DTSTART, 1736175600000L);
        stored.put(Events.DTEND, 1736179200000L);
        stored.put(Events.EVENT_TIMEZONE, "UTC");
        stored.put(Events.ORGANIZER, "olga@example.com");
        stored.put(Events.UID_2445, "abc-123");
        long eventId = ContentUris.parseId(resolver.insert(Events.CONTENT_URI, stored));

        Robolectric.buildActivity(EventQuickResponseActivity.class, answer(Attendees.ATTENDEE_STATUS_DECLINED)).create();

        assertEquals(Attendees.ATTENDEE_STATUS_DECLINED, annsStatus());
        try (Cursor c = resolver.query(Events.CONTENT_URI, new String[]{Events._ID}, Events.UID_2445 + "=?",
                new String[]{"abc-123"}, null)) {
            // Still one row, with the same id: declining created no duplicate.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(eventId, c.getLong(0));
        }
    }

    private static MatrixCursor row(String email, int status, long id) {
        // Columns are named c0 to c31. Only positions 0, 26 and 31 get values, the id, email and
        // status passed in; the rest stay null.
        String[] columns = new String[32];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = "c" + i;
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] values = new Object[32];
        values[0] = id;
        values[26] = email;
        values[31] = status;
        cursor.addRow(values);
        // The cursor is already on its row, so callers can read it without moving.
        cursor.moveToFirst();
        return cursor;
    }

    private CalendarLoadCallback invite(String method, Long calendar, int storedStatus, MeetingHistoryData history) {
        // writeLoadedData receives the attendee row, the method and the history. The stored event
        // copy goes into eventsCursor with id 42 and the given status.
        CalendarLoadCallback invite = new CalendarLoadCallback(context, "ann@example.com", "com.garrobex.test", false);
        invite.writeLoadedData(null, row("olga@example.com", 1, 0), null, method, null, 0, null, history);
        invite.calendarId = calendar;
        invite.eventsCursor = row("olga@example.com", storedStatus, 42);
        return invite;
    }

    @Test
    public void onlyOpenRequestsWithACalendarCanBeAnswered() {
        ArrayList<Long> ids = new ArrayList<>();
        // Lowercase "request" still counts, so the method is compared without regard to case; the
        // stored copy's id 42 is added to the list.
        assertTrue(EventQuickResponseActivity.isInviteActionable(invite("request", 5L, Events.STATUS_CONFIRMED, null), ids));
        assertEquals(Long.valueOf(42), ids.get(0));

        // A null list is accepted when the caller doesn't want the ids.
        assertFalse(EventQuickResponseActivity.isInviteActionable(invite("CANCEL", 5L, Events.STATUS_CONFIRMED, null), null));
        // With no calendar to store into, the invite is not answerable.
        assertFalse(EventQuickResponseActivity.isInviteActionable(invite("REQUEST", null, Events.STATUS_CONFIRMED, null), null));
        // The stored copy was cancelled: not answerable, though its id is still reported.
        ids.clear();
        assertFalse(EventQuickResponseActivity.isInviteActionable(invite("REQUEST", 5L, Events.STATUS_CANCELED, null), ids));
        assertEquals(1, ids.size());

        MeetingHistoryData newer = new MeetingHistoryData();
        newer.historyFound = true;
        newer.inviteOutOfDate = true;
        // History that marks this invite out of date, because a newer one exists, blocks the
        // answer.
        assertFalse(EventQuickResponseActivity.isInviteActionable(invite("REQUEST", 5L, Events.STATUS_CONFIRMED, newer), null));
    }
}
