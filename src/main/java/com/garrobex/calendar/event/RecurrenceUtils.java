package com.garrobex.calendar.event;

import android.text.TextUtils;
import android.text.format.Time;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility methods related to event recurrence.
 */
public final class RecurrenceUtils {

    /**
     * Encapsulates the result of calling {@link RecurrenceUtils#adjustRecurrence}.
     */
    public static final class RuleResult {
        /**
         * true if the rule was not modified by the adjust method.
         */
        public final boolean unchanged;

        /**
         * The new rule.
         * <p>
         * Will be the same as the input rule if {@link #unchanged} is true.
         */
        public final String rule;


        /**
         * Constructor.
         *
         * @param unchanged
         *            The {@link #unchanged} field.
         * @param rule
         *            The {@link #rule} field.
         */
        private RuleResult(final boolean unchanged, final String rule) {
            this.rule = rule;
            this.unchanged = unchanged;
        }
    }
    /**
     * Encapsulates the result of calling {@link RecurrenceUtils#adjustWeeklyRecurrence}.
     */
    public static final class ShiftedResult {
        /**
         * true if the input times needed no shift, false if they were shifted or could not be checked.
         */
        public final boolean allDay;
        /**
         * The new start time.
         */
        public final Time startTime;

        /**
         * The new end time.
         */
        public final Time endTime;

        /**
         * Constructor.
         *
         * @param allDay
         *          The {@link #allDay} field.
         * @param startTime
         *            The {@link #startTime} field.
         * @param endTime
         *            The {@link #endTime} field.
         */
        private ShiftedResult(final boolean allDay, final Time startTime, final Time endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.allDay = allDay;
        }
    }

    /**
     * Makes start and end times consistent with a weekly RRULE.
     * <p>
     * If BYDAY of a weekly rule does not contain the weekday of the start time, both times
     * are moved forward to the next day listed in BYDAY.
     *
     * @param rule
     *            The rule to check or null.
     * @param startTime
     *            The start time.
     * @param endTime
     *            The end time.
     *
     * @return A {@link com.garrobex.calendar.event.RecurrenceUtils.ShiftedResult} containing the adjusted times and a
     *         boolean indicating whether no changes were made.
     *         The boolean is false if the rule is invalid, startTime is null, or endTime is null.
     */
    public static ShiftedResult adjustWeeklyRecurrence(final String rule, final Time startTime,
            final Time endTime) {
        // A null rule counts as needing no shift, but null times are reported as not checked
        // (false).
        if (rule == null) {
            return new ShiftedResult(true, startTime, endTime);
        } else if (startTime == null || endTime == null) {
            return new ShiftedResult(false, startTime, endTime);
        }
        // A fresh parser object per call, so nothing parsed here is shared between calls.
        final com.android.calendarcommon2.EventRecurrence rrule = new com.android.calendarcommon2.EventRecurrence();
        try {
            rrule.parse(rule);
        } catch (final com.android.calendarcommon2.EventRecurrence.InvalidFormatException e) {
            // Invalid rule provided.
            return new ShiftedResult(false, startTime, endTime);
        }

        // Only a WEEKLY rule is checked; any other parsed rule returns the input times
        // unchanged.
        if (rrule.freq == com.android.calendarcommon2.EventRecurrence.WEEKLY) {
            final int diff = daysUntilNextWeekday(rrule, startTime);
            if (diff == 0) {
                return new ShiftedResult(true, startTime, endTime);
            } else {
                // Copies are shifted so the caller's startTime and endTime are never mutated.
                final Time newTime = new Time(startTime);
                final Time newEndTime = new Time(endTime);
                newTime.monthDay += diff;
                newEndTime.monthDay += diff;
                // normalize rolls monthDay overflow into the next month, e.g. the 30th of a 31-day
                // month plus 3 becomes the 2nd.
                newTime.normalize(true);
                newEndTime.normalize(true);
                return new ShiftedResult(false, newTime, newEndTime);
            }
        }

        return new ShiftedResult(true, startTime, endTime);
    }

    /**
     * Updates an RRULE to be consistent with start and end times. Also shifts the
     * UNTIL field by the distance between the two times if adjustUntil is set.
     *
     * @param rule
     *            The rule to apply.
     * @param startTime
     *            Start time of first event.
     * @param endTime
     *            End time of first event.
     * @param adjustUntil
     *            If the UNTIL field should be shifted.
     * @return A {@link RuleResult} encapsulating the resulting rule and a boolean.
     *         The boolean is true if no modification was made.
     */
    public static RuleResult adjustRecurrence(final String rule, final Time startTime,
            final Time endTime, final boolean adjustUntil) {
        // A null rule yields a null rule marked unchanged; null times return the input rule marked
        // changed.
        if (rule == null) {
            return new RuleResult(true, null);
        } else if (startTime == null || endTime == null) {
            return new RuleResult(false, rule);
        }
        final com.android.calendarcommon2.EventRecurrence rrule = new com.android.calendarcommon2.EventRecurrence();
        try {
            rrule.parse(rule);
        } catch (final com.android.calendarcommon2.EventRecurrence.InvalidFormatException e) {
            // Invalid rule provided.
            return new RuleResult(false, rule);
        }

        // Only MONTHLY and WEEKLY rewrite day fields; adjustRecurrence passes endTime, not
        // startTime, to applyDefaultByRule.
        if (rrule.freq == com.android.calendarcommon2.EventRecurrence.MONTHLY) {
            applyDefaultByRule(rrule, endTime);
        } else if (rrule.freq == com.android.calendarcommon2.EventRecurrence.WEEKLY) {
            replaceWeekDays(rrule, startTime, endTime);
        }

        // Equal times would give a zero shift, so until is left untouched rather than reparsed and
        // reformatted.
        if (adjustUntil && !TextUtils.isEmpty(rrule.until) && Time.compare(endTime, startTime) != 0) {
            // Shift the UNTIL value by the distance between the two times.
            long shift = endTime.toMillis(false) - startTime.toMillis(false);
            final Time untilTime = new Time();
            untilTime.parse(rrule.until);
            long newUntilMillis = untilTime.toMillis(false) + shift;
            // The shifted value is always written back in UTC in RFC 2445 form, e.g. an hour-long
            // start-to-end gap moves it 3,600,000 ms later.
            Time newDate = new Time(Time.TIMEZONE_UTC);
            newDate.set(newUntilMillis);
            newDate.normalize(false);
            rrule.until = newDate.format2445();
        }

        String ruleString = rrule.toString();
        // Compares the reserialized text, so a rule written in a different but equivalent form
        // reports false even when no field changed.
        boolean unchanged = ruleString.equals(rule);
        return new RuleResult(unchanged, ruleString);
    }

    /**
     * Get which week of the month the day of time falls in.
     *
     * @param time
     * @return An integer from 1 to 4 corresponding to the nth week, or -1 if time is
     *         after the 28th of the month.
     */
    public static int getWeekOfMonth(final Time time) {
        // Maps days 1 to 7 to 1, 8 to 14 to 2, 22 to 28 to 4; day 29 gives 5 and is returned as
        // -1.
        final int result = (time.monthDay + 6) / 7;
        return result < 5 ? result : -1;
    }

    /**
     * In a weekly recurrence rule, replace the startTime's weekday in BYDAY with the
     * endTime's weekday and clear the BYDAY positions.
     * The rule object will be mutated.
     *
     * @param rrule RecurrenceRule to mutate.
     * @param startTime The time to take the weekday to remove from.
     * @param endTime The time to take the weekday to add from.
     */
    private static void replaceWeekDays(final com.android.calendarcommon2.EventRecurrence rrule, final Time startTime,
            final Time endTime) {
        final int startDay = startTime.weekDay;
        final int endDay = endTime.weekDay;

        // A set drops duplicate entries, so the rebuilt byday holds each value once and in no fixed
        // order.
        Set<Integer> byDay = new HashSet<Integer>();
        for (int i = 0; i < rrule.bydayCount; i++) {
            byDay.add(rrule.byday[i]);
        }
        // Removing before adding keeps the day when start and end share a weekday.
        byDay.remove(com.android.calendarcommon2.EventRecurrence.timeDay2Day(startDay));
        byDay.add(com.android.calendarcommon2.EventRecurrence.timeDay2Day(endDay));
        int size = byDay.size();
        rrule.byday = com.google.common.primitives.Ints.toArray(byDay);
        // All bydayNum positions are reset to 0, whatever they held before.
        rrule.bydayNum = new int[size];
        Arrays.fill(rrule.bydayNum, 0);
        rrule.bydayCount = size;
    }

    /**
     * If BYMONTHDAY has a single entry, it is replaced with the day of the month of the given
     * time. Otherwise, if BYDAY has a single entry, it is replaced with the weekday and the week
     * of the month of the given time.
     * The rule object will be mutated.
     *
     * @param rrule
     * @param startTime the time to take the day from
     */
    private static void applyDefaultByRule(final com.android.calendarcommon2.EventRecurrence rrule, final Time startTime) {
        // Only a single-entry bymonthdayCount or bydayCount is replaced; rules with several entries are left as they
        // are.
        boolean byMonthDay = (rrule.bymonthdayCount == 1);
        boolean byDay = (rrule.bydayCount == 1);

        // bymonthday takes precedence over byday when both have one entry.
        if (byMonthDay) {
            rrule.bymonthday = new int[1];
            rrule.bymonthday[0] = startTime.monthDay;
            rrule.bymonthdayCount = 1;
        } else if (byDay) {
            rrule.byday = new int[1];
            rrule.byday[0] = com.android.calendarcommon2.EventRecurrence.timeDay2Day(startTime.weekDay);
            rrule.bydayNum = new int[1];
            // Gets -1 when the day is after the 28th.
            rrule.bydayNum[0] = getWeekOfMonth(startTime);
            rrule.bydayCount = 1;
        }
    }

    /**
     * Given a weekly recurrence rule and a start time, return how many days until the
     * next weekday listed in BYDAY. Days before the week start are counted as belonging to the
     * following week.
     *
     * @param rrule The weekly recurrence rule to use.
     * @param startTime The start time of the event.
     * @return How many days until the next occurrence of the rec rule.
     */
    private static int daysUntilNextWeekday(final com.android.calendarcommon2.EventRecurrence rrule, final Time startTime) {
        final int weekStart = com.android.calendarcommon2.EventRecurrence.day2TimeDay(rrule.wkst);
        final int startDay = startTime.weekDay;

        // Keeps the smallest day after startDay if any, otherwise the smallest day overall, which
        // then wraps by 7.
        int min = Integer.MAX_VALUE;
        int day;
        final int size = rrule.bydayCount;
        for (int i = 0; i < size; i++) {
            day = com.android.calendarcommon2.EventRecurrence.day2TimeDay(rrule.byday[i]);
            if (day == startDay) {
                return 0;
            }

            // Days before the week start belong to the following week.
            if (day < weekStart) {
                // With weekStart 1, a day 0 becomes 7 and sorts after every other day of that
                // week.
                day += 7;
            }
            if (day > startDay && (day < min || min < startDay)) {
                min = day;
            }
            if ((min == Integer.MAX_VALUE || min < startDay) && day < min) {
                min = day;
            }
        }
        // Example: weekStart 1, startDay 5, days {1, 3}; min ends at 1, becomes 8, result 3. With
        // days {1, 5} and startDay 3, the result is 2.
        if (min < startDay) {
            min += 7;
        }
        return min - startDay;
    }
}
