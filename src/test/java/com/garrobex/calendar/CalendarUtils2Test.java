/*
 * Exercises CalendarUtils2's static helpers, one area per test. The areas are: batching index
 * ranges and SQL placeholders, all-day and midnight arithmetic across a daylight-saving change,
 * short duration text, and reading a time from an intent. The rest cover copying and sorting
 * cursors, address and preference rules, and building a meeting mail from an iCalendar object.
 * Each test builds its own input; the preference test relies on nothing having been stored before
 * it runs.
 */
package com.garrobex.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.Pair;

import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarUtils2Test {

    @Test
    public void batchesCoverEveryIndexOnce() {
        // 1901 indexes in batches of 950 give [0,950), [950,1900) and [1900,1901). The end of each
        // pair is exclusive, and the last batch holds the single leftover index.
        ArrayList<Pair<Integer, Integer>> ranges = CalendarUtils2.splitIntoRanges(950, 1901);
        assertEquals(3, ranges.size());
        assertEquals(Pair.create(0, 950), ranges.get(0));
        assertEquals(Pair.create(1900, 1901), ranges.get(2));
        // A count of zero yields no batches at all, not one empty batch.
        assertTrue(CalendarUtils2.splitIntoRanges(950, 0).isEmpty());
        assertEquals("?,?,?", CalendarUtils2.makePlaceholders(3));
        // Zero placeholders gives an empty string, not a lone "?".
        assertEquals("", CalendarUtils2.makePlaceholders(0));
    }

    @Test
    public void allDayTimesKeepTheirDateInTheShownZone() {
        // 2026-03-08 00:00 UTC, an all-day start, is midnight of 8 March in New York too.
        long utcMidnight = 1772928000000L;
        // New York is five hours behind UTC before the switch, so the same wall-clock midnight
        // lands 5 × 3,600,000 = 18,000,000 ms later.
        long local = CalendarUtils2.convertAllDayToLocal(new Time(), utcMidnight, "America/New_York");
        assertEquals(utcMidnight + 5 * 3600000L, local);
        // Midnight after 8 March 12:00 in New York comes after the DST switch: a 23-hour day.
        Time noon = CalendarUtils2.createTime("America/New_York", local + 12 * 3600000L);
        long next = CalendarUtils2.getNextMidnight(null, noon.toMillis(true), "America/New_York");
        // The next midnight is 23 hours after the day's start, not 24, because that day skips an
        // hour.
        assertEquals(local + 23 * 3600000L, next);
        assertTrue(CalendarUtils2.isMidnight(CalendarUtils2.createTime("America/New_York", next)));
        // Noon and the following midnight are only 11 hours apart, yet they fall on different
        // days.
        assertFalse(CalendarUtils2.isSameDay(noon, CalendarUtils2.createTime("America/New_York", next)));
    }

    @Test
    public void durationsAreShownShort() {
        android.content.res.Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Whole hours print without a zero-minute part.
        assertEquals("8h", CalendarUtils2.formatDuration(resources, 8 * 3600000L).toString());
        // 91,800,000 ms is 25.5 hours: one day, one hour and thirty minutes.
        assertEquals("1d 1h 30m", CalendarUtils2.formatDuration(resources, 91800000L).toString());
        // Zero still prints a unit rather than an empty string.
        assertEquals("0m", CalendarUtils2.formatDuration(resources, 0).toString());
    }

    @Test
    public void intentTimeComesFromTheDataOrTheBeginExtra() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/time/1234"));
        // The last path segment of a time URI is read as milliseconds.
        assertEquals(1234L, CalendarUtils2.timeFromIntentInMillis(intent));
        intent = new Intent().putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 99L);
        // With no data URI, the begin-time extra is used.
        assertEquals(99L, CalendarUtils2.timeFromIntentInMillis(intent));
        // A segment that isn't a number falls back to the current time, so the check is a window
        // between two clock reads.
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/time/x"));
        final long before = System.currentTimeMillis();
        final long now = CalendarUtils2.timeFromIntentInMillis(intent);
        assertTrue(now >= before && now <= System.currentTimeMillis());
    }

    @Test
    public void cursorsAreCopiedAndSortedByANumberColumn() {
        MatrixCursor source = new MatrixCursor(new String[] {"_id", "title", "begin"});
        source.addRow(new Object[] {1L, "b", 300L});
        source.addRow(new Object[] {2L, null, 100L});
        source.addRow(new Object[] {3L, "c", 200L});
        MatrixCursor copy = CalendarUtils2.copyToMatrixCursor(null, source);
        assertEquals(3, copy.getCount());
        // Column 2 is begin, and sorting ascending by it gives 100, 200, 300, so the ids come out
        // 2, 3, 1.
        MatrixCursor sorted = CalendarUtils2.sortByColumn(copy, 2);
        long[] ids = new long[3];
        for (int i = 0; sorted.moveToNext(); i++) {
            ids[i] = sorted.getLong(0);
        }
        assertArrayEquals(new long[] {2, 3, 1}, ids);
        sorted.moveToPosition(0);
        // Row 2's null title survives both the copy and the sort instead of becoming an empty
        // string.
        assertTrue(sorted.isNull(1));
    }

    @Test
    public void addressRulesAndSettings() {
        assertTrue(CalendarUtils2.canEmailFromAccount("ann@example.com", "me@example.com"));
        // The only difference from the account is letter case, and the address is still refused,
        // so the comparison ignores case.
        assertFalse(CalendarUtils2.canEmailFromAccount("ME@example.com", "me@example.com"));
        // Text that is not an address is refused as well.
        assertFalse(CalendarUtils2.canEmailFromAccount("not an address", "me@example.com"));

        Context context = RuntimeEnvironment.getApplication();
        // With nothing stored, the start view is 3.
        assertEquals(3, CalendarUtils2.getStartView(context));
        CalendarUtils2.setDefaultView(context, 5);
        assertEquals(5, CalendarUtils2.getStartView(context));
        CalendarUtils2.setStringArrayPreference(context, "k", new String[] {"a", "b"});
        // The null default goes unused because the key was just written.
        assertEquals(2, CalendarUtils2.getStringArrayPreference(context, "k", null).length);
        // setDefaultView writes the int under preferred_startView in the app's shared preferences,
        // the same value getStartView returned above.
        assertEquals(5, Preferences.getSharedPreferences(context).getInt("preferred_startView", 0));
    }

    @Test
    public void meetingMailGoesToTheContactsWithTheOrganizerOnCopy() throws Exception {
        // A minimal calendar with one event; its SUMMARY becomes the mail subject.
        net.fortuna.ical4j.model.Calendar meeting = new net.fortuna.ical4j.data.CalendarBuilder().build(
                new java.io.StringReader("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\n"
                        + "UID:1\r\nDTSTAMP:20260101T000000Z\r\nSUMMARY:Planning\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"));
        java.util.List<com.garrobex.widget.tags.contact.email.EmailContact> to = new ArrayList<>();
        to.add(new com.garrobex.widget.tags.contact.email.EmailContact("ann@example.com"));
        com.garrobex.message.service.MessageValue message = CalendarUtils2.buildMessageValue(
                RuntimeEnvironment.getApplication(), null, 7L, "me@example.com", "boss@example.com", to, "See you",
                meeting, true);
        assertEquals("Planning", message.subject);
        // Address list 1 holds the sending account, list 0 the recipients, and list 2 the
        // organizer on copy.
        assertArrayEquals(new String[] {"me@example.com"}, message.getContactAddresses(1));
        assertArrayEquals(new String[] {"ann@example.com"}, message.getContactAddresses(0));
        assertArrayEquals(new String[] {"boss@example.com"}, message.getContactAddresses(2));
        assertEquals("See you", new String(message.getBodies().get(0).data, "UTF-8"));
        assertEquals(1, message.getAttachments().size());
        // The iCalendar attachment is written to a cache file that is not empty.
        assertTrue(new java.io.File(message.getAttachments().get(0).cachedFile).length() > 0);
        // With the last flag false and the organizer being the sending account itself, no copy
        // address is added.
        assertFalse(CalendarUtils2.buildMessageValue(RuntimeEnvironment.getApplication(), null, 7L, "me@example.com",
                "me@example.com", to, null, meeting, false).getContactAddresses(2).length > 0);
    }
}
