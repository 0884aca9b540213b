/*
 * Feeds hand-built iCalendar text through the shared IcsParser singleton and checks the
 * calendar-provider rows it produces: event values, attendees and alarm. Each test calls parse
 * first and only then reads getMethod, getSequenceNumber and getEvents from the same instance. The
 * getters therefore always reflect the most recent parse, including one made from another test
 * class. The invitation text and the parse helper are package-visible so other tests can load the
 * same meeting into the parser.
 */
package com.garrobex.calendar.ics2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Reading .ics invitations with IcsParser (iCal4j, TimeZoneUtils, SyncAdapterUtils, DateParser). */
@RunWith(RobolectricTestRunner.class)
public class IcsParserTest {

    /**
     * A VTIMEZONE under a non-Olson TZID: standard time at UTC-5 from the first Sunday of
     * November, daylight time at UTC-4 from the second Sunday of March, so January dates fall at
     * -0500. Tests splice extra components in right after it by string replacement; INVITE
     * contains this text once, so the replacement inserts the addition once.
     */
    static final String EASTERN =
            "BEGIN:VTIMEZONE\r\nTZID:Eastern Standard Time\r\n"
            + "BEGIN:STANDARD\r\nDTSTART:16011104T020000\r\nRRULE:FREQ=YEARLY;BYDAY=1SU;BYMONTH=11\r\n"
            + "TZOFFSETFROM:-0400\r\nTZOFFSETTO:-0500\r\nEND:STANDARD\r\n"
            + "BEGIN:DAYLIGHT\r\nDTSTART:16010311T020000\r\nRRULE:FREQ=YEARLY;BYDAY=2SU;BYMONTH=3\r\n"
            + "TZOFFSETFROM:-0500\r\nTZOFFSETTO:-0400\r\nEND:DAYLIGHT\r\nEND:VTIMEZONE\r\n";

    /** A weekly meeting in New York time, sent by olga to ann (required) and bob (optional). */
    public static final String INVITE = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\nMETHOD:REQUEST\r\n"
            + EASTERN
            + "BEGIN:VEVENT\r\nUID:abc-123\r\nSUMMARY:Planning\r\nLOCATION:Room 1\r\n"
            + "DTSTART;TZID=Eastern Standard Time:20250106T100000\r\n"
            + "DTEND;TZID=Eastern Standard Time:20250106T110000\r\n"
            + "RRULE:FREQ=WEEKLY;COUNT=4\r\nEXDATE;TZID=Eastern Standard Time:20250120T100000\r\n"
            + "ORGANIZER;CN=Olga:mailto:olga@example.com\r\n"
            + "ATTENDEE;CN=Ann;ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE:mailto:ann@example.com\r\n"
            + "ATTENDEE;CN=Bob;ROLE=OPT-PARTICIPANT;PARTSTAT=ACCEPTED:mailto:bob@example.com\r\n"
            + "SEQUENCE:2\r\nTRANSP:OPAQUE\r\n"
            + "BEGIN:VALARM\r\nTRIGGER:-PT15M\r\nACTION:DISPLAY\r\nDESCRIPTION:Reminder\r\nEND:VALARM\r\n"
            + "END:VEVENT\r\nEND:VCALENDAR\r\n";

    /**
     * Encodes the text as UTF-8 and parses it on the singleton; only the status comes back, and
     * the parsed results stay in IcsParser.getInstance().
     */
    public static IcsParser.ParseResult parse(String ics) {
        return IcsParser.getInstance().parse(new ByteArrayInputStream(ics.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsTimesZoneRecurrenceOrganiserAndAttendees() {
        assertEquals(IcsParser.ParseResult.SUCCESS, parse(INVITE));
        IcsParser parser = IcsParser.getInstance();
        assertEquals("REQUEST", parser.getMethod());
        // Read from the SEQUENCE:2 line of the event.
        assertEquals(2, parser.getSequenceNumber());

        EventData event = parser.getEvents().get(0);
        ContentValues values = event.eventValues;
        assertEquals("Planning", values.getAsString(Events.TITLE));
        assertEquals("Room 1", values.getAsString(Events.EVENT_LOCATION));
        assertEquals("abc-123", values.getAsString(Events.UID_2445));
        // 10:00 in New York on 6 January 2025 is 15:00 UTC.
        assertEquals(1736175600000L, (long) values.getAsLong(Events.DTSTART));
        // The file names the zone "Eastern Standard Time", yet the stored zone is the Olson id
        // America/New_York.
        assertEquals("America/New_York", values.getAsString(Events.EVENT_TIMEZONE));
        assertEquals("FREQ=WEEKLY;COUNT=4", values.getAsString(Events.RRULE));
        // The excluded 20 January occurrence is stored in UTC form: 10:00 at -0500 becomes 15:00Z.
        assertEquals("20250120T150000Z", values.getAsString(Events.EXDATE));
        // A recurring event keeps its length as a DURATION, not a DTEND.
        assertEquals("PT1H", values.getAsString(Events.DURATION));
        assertNull(values.get(Events.DTEND));
        assertEquals("olga@example.com", values.getAsString(Events.ORGANIZER));
        assertEquals(Events.AVAILABILITY_BUSY, (int) values.getAsInteger(Events.AVAILABILITY));

        List<ContentValues> attendees = event.attendeeValues;
        // Three rows for two ATTENDEE lines: the organiser is added first with the organiser
        // relationship, then Ann and Bob in file order.
        assertEquals(3, attendees.size());
        assertEquals("olga@example.com", attendees.get(0).getAsString(Attendees.ATTENDEE_EMAIL));
        assertEquals(Attendees.RELATIONSHIP_ORGANIZER, (int) attendees.get(0).getAsInteger(Attendees.ATTENDEE_RELATIONSHIP));
        assertEquals("ann@example.com", attendees.get(1).getAsString(Attendees.ATTENDEE_EMAIL));
        // ROLE=REQ-PARTICIPANT maps to required and OPT-PARTICIPANT to optional; PARTSTAT
        // NEEDS-ACTION becomes invited and ACCEPTED becomes accepted.
        assertEquals(Attendees.TYPE_REQUIRED, (int) attendees.get(1).getAsInteger(Attendees.ATTENDEE_TYPE));
        assertEquals(Attendees.ATTENDEE_STATUS_INVITED, (int) attendees.get(1).getAsInteger(Attendees.ATTENDEE_STATUS));
        assertEquals("Bob", attendees.get(2).getAsString(Attendees.ATTENDEE_NAME));
        assertEquals(Attendees.TYPE_OPTIONAL, (int) attendees.get(2).getAsInteger(Attendees.ATTENDEE_TYPE));
        assertEquals(Attendees.ATTENDEE_STATUS_ACCEPTED, (int) attendees.get(2).getAsInteger(Attendees.ATTENDEE_STATUS));
        // TRIGGER:-PT15M, fifteen minutes before the start, becomes a reminder of 15 minutes.
        assertEquals(15, (int) event.alarmValues.getAsInteger("minutes"));
    }

    @Test
    public void allDayEventIsStoredAtUtcMidnightWithItsEnd() {
        String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\nMETHOD:PUBLISH\r\n"
                + "BEGIN:VEVENT\r\nUID:day-1\r\nSUMMARY:Holiday\r\n"
                + "DTSTART;VALUE=DATE:20250301\r\nDTEND;VALUE=DATE:20250302\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        assertEquals(IcsParser.ParseResult.SUCCESS, parse(ics));
        ContentValues values = IcsParser.getInstance().getEvents().get(0).eventValues;
        // VALUE=DATE dates make an all-day event held in UTC, whatever the device zone.
        assertEquals(1, (int) values.getAsInteger(Events.ALL_DAY));
        assertEquals("UTC", values.getAsString(Events.EVENT_TIMEZONE));
        assertEquals(1740787200000L, (long) values.getAsLong(Events.DTSTART));
        // DTEND is kept here because the event does not recur; the two values differ by 86,400,000
        // ms, exactly one day.
        assertEquals(1740873600000L, (long) values.getAsLong(Events.DTEND));
        // Without TRANSP the event leaves the time free.
        assertEquals(Events.AVAILABILITY_FREE, (int) values.getAsInteger(Events.AVAILABILITY));
    }

    @Test
    public void exceptionOfASeriesIsReadAfterItsMaster() {
        // An override for the second weekly instance: RECURRENCE-ID names the 13 January 10:00
        // occurrence, and DTSTART moves it to 14:00 the same day.
        String override = "BEGIN:VEVENT\r\nUID:abc-123\r\nSUMMARY:Planning (moved)\r\n"
                + "RECURRENCE-ID;TZID=Eastern Standard Time:20250113T100000\r\n"
                + "DTSTART;TZID=Eastern Standard Time:20250113T140000\r\n"
                + "DTEND;TZID=Eastern Standard Time:20250113T150000\r\nEND:VEVENT\r\n";
        // The exception comes first in the file; the master is still read as the first event.
        String ics = INVITE.replace(EASTERN, EASTERN + override);
        assertEquals(IcsParser.ParseResult.SUCCESS, parse(ics));
        List<EventData> events = IcsParser.getInstance().getEvents();
        // The master plus its one exception.
        assertEquals(2, events.size());
        assertEquals("Planning", events.get(0).eventValues.getAsString(Events.TITLE));
        ContentValues moved = events.get(1).eventValues;
        // The original instance time is the first start, 1736175600000, plus one week (604,800,000
        // ms); the new start is four hours (14,400,000 ms) later, 14:00 Eastern.
        assertEquals(1736780400000L, (long) moved.getAsLong(Events.ORIGINAL_INSTANCE_TIME));
        assertEquals(1736794800000L, (long) moved.getAsLong(Events.DTSTART));
    }

    @Test
    public void textThatIsNoCalendarOrHasNoEventFails() {
        // Text with no BEGIN:VCALENDAR fails at parsing, while a well-formed calendar holding only
        // a VTIMEZONE fails for having no event.
        assertEquals(IcsParser.ParseResult.PARSE_EXCEPTION, parse("this is not a calendar"));
        assertEquals(IcsParser.ParseResult.NO_EVENTS_ERROR,
                parse("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\n" + EASTERN + "END:VCALENDAR\r\n"));
        // After a failed parse the singleton must not keep the events or the REQUEST method of an
        // earlier parse; the events may be cleared either to null or to an empty list.
        assertTrue(IcsParser.getInstance().getEvents() == null || IcsParser.getInstance().getEvents().isEmpty());
        assertFalse("REQUEST".equals(IcsParser.getInstance().getMethod()));
    }
}
