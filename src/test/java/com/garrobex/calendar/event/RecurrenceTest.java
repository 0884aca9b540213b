/*
 * Checks three pieces: EventRecurrence parsing and writing a rule back, the texts
 * RecurrenceFormatter builds from a rule, and RecurrenceUtils rewriting a rule when an event's
 * start moves. The helpers feed the tests. utc builds a normalized UTC Time, and text parses a
 * rule, attaches an optional start and asks for its description. Each expected string is the exact
 * text from the app's resources, so changing a plural or day-name string changes these assertions.
 */
package com.garrobex.calendar.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.format.Time;

import com.android.calendarcommon2.EventRecurrence;
import com.garrobex.calendar.RecurrenceFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Repeat rules: read, adjusted to new times, and described from the plurals. */
@RunWith(RobolectricTestRunner.class)
public class RecurrenceTest {

    /**
     * The start is set even when null; a bare weekly rule then describes to null without a start
     * and to the start's weekday with one.
     */
    private static String text(String rule, Time start) {
        final Context context = RuntimeEnvironment.getApplication();
        final EventRecurrence recurrence = new EventRecurrence();
        recurrence.parse(rule);
        recurrence.setStartDate(start);
        return RecurrenceFormatter.getRecurrenceText(context, context.getResources(), recurrence, true);
    }

    /**
     * month is zero-based, as Time.set takes it, so month 11 is the twelfth month; seconds and
     * minutes are zero. normalize(false) fills derived fields such as the weekday, which the
     * formatter and the weekly shift read.
     */
    private static Time utc(int year, int month, int day, int hour) {
        final Time time = new Time(Time.TIMEZONE_UTC);
        time.set(0, 0, hour, day, month, year);
        time.normalize(false);
        return time;
    }

    @Test
    public void describesRulesFromThePlurals() {
        assertEquals("Weekly on Monday, 5 times", text("FREQ=WEEKLY;BYDAY=MO;COUNT=5", null));
        assertEquals("Every 2 weeks on Mon, Wed", text("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE", null));
        assertEquals("Every 3 days, once", text("FREQ=DAILY;INTERVAL=3;COUNT=1", null));
        assertEquals("Every weekday (Mon\u2013Fri)", text("FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR", null));
        // 2026-12-15 is the third Tuesday of December.
        assertEquals("Monthly (on third Tuesday)", text("FREQ=MONTHLY;INTERVAL=1;BYDAY=3TU", utc(2026, 11, 15, 9)));
        assertEquals("Yearly", text("FREQ=YEARLY", null));
        // A weekly rule with neither days nor a start gives no text at all.
        assertNull(text("FREQ=WEEKLY", null));
        // The weekday of the start stands in for missing days.
        assertEquals("Weekly on Tuesday", text("FREQ=WEEKLY", utc(2026, 11, 15, 9)));
    }

    @Test
    public void rulesReadAndWriteBack() {
        final EventRecurrence recurrence = new EventRecurrence();
        // The negative BYDAY prefix is kept in bydayNum, and toString must return the same string,
        // order of the parts included.
        recurrence.parse("FREQ=MONTHLY;UNTIL=20270101T000000Z;INTERVAL=2;BYDAY=-1FR");
        assertEquals(EventRecurrence.MONTHLY, recurrence.freq);
        assertEquals(-1, recurrence.bydayNum[0]);
        assertEquals("FREQ=MONTHLY;UNTIL=20270101T000000Z;INTERVAL=2;BYDAY=-1FR", recurrence.toString());
        // Each one must throw InvalidFormatException: a rule without FREQ, an unknown frequency,
        // an unknown day code and a non-numeric COUNT. The same instance is reused for every
        // parse.
        for (String bad : new String[] {"BYDAY=MO", "FREQ=SOMETIMES", "FREQ=WEEKLY;BYDAY=XX", "FREQ=DAILY;COUNT=x"}) {
            try {
                recurrence.parse(bad);
                // Thrown outside the catch, so a parse that succeeds fails the test instead of
                // being swallowed.
                throw new AssertionError("parsed " + bad);
            } catch (EventRecurrence.InvalidFormatException expected) {
                // refused
            }
        }
    }

    @Test
    public void moveOfAWeeklyEventMovesItsDayAndUntil() {
        // Monday 14 Dec 2026 -> Wednesday 16 Dec 2026: the day and UNTIL follow, by two days.
        final RecurrenceUtils.RuleResult result = RecurrenceUtils.adjustRecurrence(
                "FREQ=WEEKLY;UNTIL=20270104T090000Z;BYDAY=MO", utc(2026, 11, 14, 9), utc(2026, 11, 16, 9), true);
        // unchanged is false because the rule text differs; the time of day inside UNTIL is kept
        // as it was.
        assertFalse(result.unchanged);
        assertEquals("FREQ=WEEKLY;UNTIL=20270106T090000Z;BYDAY=WE", result.rule);

        // A null rule with null times reports unchanged rather than throwing.
        assertTrue(RecurrenceUtils.adjustRecurrence(null, null, null, true).unchanged);
        final RecurrenceUtils.RuleResult invalid = RecurrenceUtils.adjustRecurrence("nonsense", utc(2026, 11, 14, 9),
                utc(2026, 11, 16, 9), true);
        // An unparseable rule is not reported as unchanged, yet its text comes back exactly as
        // given.
        assertFalse(invalid.unchanged);
        assertEquals("nonsense", invalid.rule);
    }

    @Test
    public void startOffTheRuleDaysShiftsToTheNextOne() {
        // Wednesday 16 Dec 2026 with a Monday/Friday rule: Friday 18th is next.
        final RecurrenceUtils.ShiftedResult shifted = RecurrenceUtils.adjustWeeklyRecurrence(
                "FREQ=WEEKLY;BYDAY=MO,FR", utc(2026, 11, 16, 9), utc(2026, 11, 16, 10));
        // allDay is false here, where the start sat off the rule's days and was moved, and true in
        // the last check, where the start already falls on the rule's day. Start and end move by
        // the same number of days, so the one-hour length is kept.
        assertFalse(shifted.allDay);
        assertEquals(18, shifted.startTime.monthDay);
        assertEquals(18, shifted.endTime.monthDay);
        // Saturday 19th wraps to Monday 21st.
        assertEquals(21, RecurrenceUtils.adjustWeeklyRecurrence("FREQ=WEEKLY;BYDAY=MO,FR",
                utc(2026, 11, 19, 9), utc(2026, 11, 19, 10)).startTime.monthDay);
        assertTrue(RecurrenceUtils.adjustWeeklyRecurrence("FREQ=WEEKLY;BYDAY=WE",
                utc(2026, 11, 16, 9), utc(2026, 11, 16, 10)).allDay);
    }
}
