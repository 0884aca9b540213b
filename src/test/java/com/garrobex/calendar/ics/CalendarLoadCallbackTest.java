package com.garrobex.calendar.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.garrobex.calendar.ics2.IcsParserTest;
import com.garrobex.stubs.Hosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/** Loading an invitation and the calendar it was sent to (CalendarLoadCallback and the ics tasks). */
@RunWith(RobolectricTestRunner.class)
public class CalendarLoadCallbackTest {
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Hosts.register();
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /** ann's calendar, as the account the invitation was mailed to. */
    static long annsCalendar(ContentResolver resolver) {
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.ACCOUNT_NAME, "ann@example.com");
        calendar.put(Calendars.ACCOUNT_TYPE, "com.garrobex.test");
        calendar.put(Calendars.OWNER_ACCOUNT, "ann@example.com");
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "Ann");
        calendar.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        return ContentUris.parseId(resolver.insert(Calendars.CONTENT_URI, calendar));
    }

    static Uri icsFile(Context context, String ics) throws Exception {
        File file = new File(context.getCacheDir(), "invite.ics");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(ics.getBytes(StandardCharsets.UTF_8));
        }
        return Uri.fromFile(file);
    }

    @Test
    public void icsInvitationIsMatchedToTheEventAlreadyInTheAccountsCalendar() throws Exception {
        long calendarId = annsCalendar(resolver);
        ContentValues stored = new ContentValues();
        stored.put(Events.CALENDAR_ID, calendarId);
        stored.put(Events.TITLE, "Planning");
        stored.put(Events.DTSTART, 1736175600000L);
        stored.put(Events.DTEND, 1736179200000L);
        stored.put(Events.EVENT_TIMEZONE, "UTC");
        stored.put(Events.ORGANIZER, "olga@example.com");
        stored.put(Events.UID_2445, "abc-123");
        long eventId = ContentUris.parseId(resolver.insert(Events.CONTENT_URI, stored));

        CalendarLoadCallback invite = new CalendarLoadCallback(context, "ann@example.com", "com.garrobex.test", false);
        invite.loadIcs(icsFile(context, IcsParserTest.INVITE));

        assertEquals("REQUEST", invite.method);
        assertEquals(Long.valueOf(calendarId), invite.calendarId);
        assertEquals(3, invite.attendeesCursor.getCount());
        invite.attendeesCursor.moveToFirst();
        assertEquals("olga@example.com", invite.attendeesCursor.getString(26));
        assertEquals(1, invite.eventsCursor.getCount());
        invite.eventsCursor.moveToFirst();
        assertEquals(eventId, invite.eventsCursor.getLong(0));
        assertEquals("olga@example.com", invite.eventsCursor.getString(26));
        assertNotNull(invite.getMeetingHistory());
    }

    @Test
    public void meetingInfoReplyListsOnlyTheReplyingAttendeeAfterTheOrganiser() {
        annsCalendar(resolver);
        String info = "UID\u0001m-7\u0002TITLE\u0001Review\u0002TIMEZONE\u0001UTC\u0002"
                + "DTSTART\u00012025-02-03T09:00:00.000Z\u0002DTEND\u00012025-02-03T10:00:00.000Z\u0002"
                + "ORGMAIL\u0001Olga &lt;olga@example.com&gt;\u0002";
        CalendarLoadCallback reply = new CalendarLoadCallback(context, "ann@example.com", "com.garrobex.test", false);
        // 0x80000000000 marks a reply that accepts.
        reply.loadWbxml(info, new ArrayList<>(Arrays.asList("bob@example.com")), null, "carl@example.com", "Fine", 0x80000000000L);

        assertEquals("REPLY", reply.method);
        assertEquals(2, reply.attendeesCursor.getCount());
        reply.attendeesCursor.moveToPosition(1);
        assertEquals("carl@example.com", reply.attendeesCursor.getString(26));
        assertEquals(Attendees.ATTENDEE_STATUS_ACCEPTED, reply.attendeesCursor.getInt(31));
        // No event of the calendar has this UID.
        assertEquals(0, reply.eventsCursor.getCount());

        CalendarLoadCallback request = new CalendarLoadCallback(context, "nobody@example.com", "com.garrobex.test", false);
        request.loadWbxml(info, new ArrayList<>(Arrays.asList("bob@example.com")), null, "olga@example.com", "", 0x1000L);
        assertEquals("REQUEST", request.method);
        assertEquals(2, request.attendeesCursor.getCount());
        // An account with no calendar of its own gets no calendar and no stored events.
        assertNull(request.calendarId);
        assertNull(request.eventsCursor);
    }
}
