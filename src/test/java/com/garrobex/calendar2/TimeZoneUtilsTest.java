/*
 * Builds small iCalendar documents from VTIMEZONE text and checks the map that
 * TimeZoneUtils.findOlsonMatches returns from each TZID to a zone id. calendar wraps the given
 * zone blocks in a calendar holding one UTC event. fixed writes a zone whose single STANDARD rule
 * has the same offset on both sides, so the zone has no daylight saving transitions.
 */
package com.garrobex.calendar2;

import static org.junit.Assert.assertEquals;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.HashMap;

/** Matching an invitation's VTIMEZONE definitions to Olson zone ids (TimeZoneUtils). */
@RunWith(RobolectricTestRunner.class)
public class TimeZoneUtilsTest {

    /**
     * The zone blocks go before the VEVENT, and every line ends in CRLF; an empty argument yields
     * a calendar with no VTIMEZONE at all.
     */
    private static Calendar calendar(String timezones) throws Exception {
        return new CalendarBuilder().build(new StringReader("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\n"
                + timezones
                + "BEGIN:VEVENT\r\nUID:z\r\nDTSTART:20250106T100000Z\r\nDTEND:20250106T110000Z\r\nEND:VEVENT\r\n"
                + "END:VCALENDAR\r\n"));
    }

    /**
     * TZOFFSETFROM equals TZOFFSETTO, e.g. +0530 to +0530, so the rule describes one fixed offset
     * from 1601 on.
     */
    private static String fixed(String id, String offset) {
        return "BEGIN:VTIMEZONE\r\nTZID:" + id + "\r\nBEGIN:STANDARD\r\nDTSTART:16010101T000000\r\n"
                + "TZOFFSETFROM:" + offset + "\r\nTZOFFSETTO:" + offset + "\r\nEND:STANDARD\r\nEND:VTIMEZONE\r\n";
    }

    @Test
    public void unnamedZonesAreMatchedByOffsetAndTransitions() throws Exception {
        HashMap<String, String> matches = TimeZoneUtils.findOlsonMatches(calendar(
                fixed("Custom India", "+0530") + fixed("Europe/Berlin", "+0100")));
        // No id, Windows name or table entry fits; the typical city of the offset does.
        assertEquals("Asia/Kolkata", matches.get("Custom India"));
        // A known id whose daylight saving time the definition lacks is not taken at its word.
        assertEquals(false, "Europe/Berlin".equals(matches.get("Europe/Berlin")));
    }

    @Test
    public void calendarWithoutZonesGivesNoMatches() throws Exception {
        // With no VTIMEZONE the result is an empty map, not null, since size() is called on it
        // directly.
        assertEquals(0, TimeZoneUtils.findOlsonMatches(calendar("")).size());
    }
}
