package com.garrobex.calendar.ics2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.CalendarContract.Events;
import android.util.Pair;

import com.garrobex.common.util.IcsPropertyMap;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Forwarded invitations and meeting info from messages (ICSUtils). */
@RunWith(RobolectricTestRunner.class)
public class ICSUtilsTest {

    private static ArrayList<Pair<String, String>> carl() {
        ArrayList<Pair<String, String>> list = new ArrayList<>();
        list.add(new Pair<>("Carl", "carl@example.com"));
        list.add(new Pair<>("dan@example.com", "dan@example.com"));
        return list;
    }

    private static String meetingInfo(String... pairs) {
        StringBuilder info = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            info.append(pairs[i]).append('\u0001').append(pairs[i + 1]).append('\u0002');
        }
        return info.toString();
    }

    @Test
    public void forwardedInvitationGoesToTheNewPeopleSentByTheUser() {
        IcsParserTest.parse(IcsParserTest.INVITE);
        Calendar forward = ICSUtils.buildForwardedMeeting(IcsParser.getInstance().getCalendar(), carl(), "ann@example.com");

        assertEquals("REQUEST", forward.getProperty(Property.METHOD).getValue());
        VEvent event = (VEvent) forward.getComponent(VEvent.VEVENT);
        assertEquals("Fw: Planning", event.getSummary().getValue());
        assertEquals("mailto:ann@example.com", event.getOrganizer().getParameter("SENT-BY").getValue());
        assertEquals("CONFIRMED", event.getStatus().getValue());
        assertNotNull(event.getCreated());
        // The earlier attendees are taken out; the forward lists only the people it is sent to,
        // with a name only where it differs from the address.
        assertEquals(2, event.getProperties(Property.ATTENDEE).size());
        Property first = (Property) event.getProperties(Property.ATTENDEE).get(0);
        assertEquals("mailto:carl@example.com", first.getValue());
        assertEquals("Carl", first.getParameter("CN").getValue());
        assertEquals("NEEDS-ACTION", first.getParameter("PARTSTAT").getValue());
        assertEquals(null, ((Property) event.getProperties(Property.ATTENDEE).get(1)).getParameter("CN"));
        assertEquals(1, forward.getComponents("VTIMEZONE").size());
    }

    @Test
    public void forwardFromMeetingInfoCarriesTheZoneAndOrganiser() throws Exception {
        String info = meetingInfo("UID", "m-1", "TITLE", "Budget", "TIMEZONE", "America/New_York",
                "DTSTART", "2025-01-06T15:00:00.000Z", "DTEND", "2025-01-06T16:00:00.000Z",
                "ORGMAIL", "Olga &lt;olga@example.com&gt;");
        Calendar forward = ICSUtils.buildForwardedMeetingFromInfo(new IcsPropertyMap(info), "Agenda", carl(), "ann@example.com");

        assertEquals("REQUEST", forward.getProperty(Property.METHOD).getValue());
        VEvent event = (VEvent) forward.getComponent(VEvent.VEVENT);
        assertEquals("m-1", event.getUid().getValue());
        assertEquals("Agenda", event.getDescription().getValue());
        assertEquals("America/New_York", event.getStartDate().getParameter("TZID").getValue());
        assertEquals(1736175600000L, event.getStartDate().getDate().getTime());
        assertEquals("mailto:olga@example.com", event.getOrganizer().getValue().toLowerCase());
        assertEquals("Olga", event.getOrganizer().getParameter("CN").getValue());
        assertEquals("mailto:ann@example.com", event.getOrganizer().getParameter("SENT-BY").getValue().toLowerCase());
        assertEquals("America/New_York", forward.getComponent("VTIMEZONE").getProperty("TZID").getValue());
    }

    @Test
    public void forwardFromMeetingInfoWhoseOrganiserIsABareAddressInBrackets() throws Exception {
        String info = meetingInfo("UID", "m-2", "TITLE", "Budget", "TIMEZONE", "UTC",
                "DTSTART", "2025-01-06T15:00:00.000Z", "DTEND", "2025-01-06T16:00:00.000Z",
                "ORGMAIL", "&lt;olga@example.com&gt;");
        Calendar forward = ICSUtils.buildForwardedMeetingFromInfo(new IcsPropertyMap(info), "Agenda", carl(), "ann@example.com");

        VEvent event = (VEvent) forward.getComponent(VEvent.VEVENT);
        assertEquals("mailto:olga@example.com", event.getOrganizer().getValue().toLowerCase());
        assertEquals(null, event.getOrganizer().getParameter("CN"));
    }

    @Test
    public void dayLongMeetingFromLocalMidnightIsAllDayAndRecurringOnesGetADuration() throws Exception {
        // 05:00 UTC is midnight in New York in January.
        ContentValues values = ICSUtils.getEventContentValues(new IcsPropertyMap(meetingInfo("TIMEZONE", "America/New_York",
                "DTSTART", "2025-01-06T05:00:00.000Z", "DTEND", "2025-01-07T05:00:00.000Z", "RECURRENCE", "FREQ=DAILY;COUNT=2")), "Body");
        assertEquals(1, (int) values.getAsInteger(Events.ALL_DAY));
        assertEquals(1736121600000L, (long) values.getAsLong(Events.DTSTART));
        assertEquals("P1D", values.getAsString(Events.DURATION));
        assertTrue(!values.containsKey(Events.DTEND));

        ContentValues noEnd = ICSUtils.getEventContentValues(new IcsPropertyMap(meetingInfo("TIMEZONE", "UTC",
                "DTSTART", "2025-01-06T10:00:00.000Z")), null);
        assertEquals(0, (int) noEnd.getAsInteger(Events.ALL_DAY));
        assertEquals(1736161200000L, (long) noEnd.getAsLong(Events.DTEND));
    }
}
