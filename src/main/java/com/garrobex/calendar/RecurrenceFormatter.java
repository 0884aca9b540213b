package com.garrobex.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TimeFormatException;

import com.android.calendarcommon2.EventRecurrence;

import java.util.Calendar;

/**
 * Builds a display string for a recurrence rule from the rule's fields. Returns null when freq
 * matches no case below, or when the WEEKLY branch finds no day to show. ruleObj must not be null.
 */
public class RecurrenceFormatter {

    /**
     * Returns a recurrence text.
     *
     * @param ruleObj the recurrence rule
     * @param hasEnddate if false does not include end date or count in the string
     * @return the formatted recurrence text
     */
    public static String getRecurrenceText(
            final Context context,
            final Resources res,
            final EventRecurrence ruleObj,
            final boolean hasEnddate) {
        String recurText = null;
        // Values of 0 or less are shown as 1, so they get the singular "daily" or "weekly" text.
        // MONTHLY and YEARLY read interval directly and do not use this.
        int interval = (ruleObj.interval <= 1 ? 1 : ruleObj.interval);

        // Put endDate/count in a separate string to make sure the correct plurals is used
        String endDateText = "";
        // When both until and count are set, both texts are appended one after the other.
        if (hasEnddate) {
            StringBuilder builder = new StringBuilder();
            if(ruleObj.until != null) {
                try {
                    Time time = new Time();
                    time.parse(ruleObj.until);
                    long millis  = time.toMillis(false);
                    String endDateString = DateUtils.formatDateTime(context, millis,
                            DateUtils.FORMAT_SHOW_DATE);
                    // An until string that cannot be parsed is skipped silently, so the text then
                    // has no end date.
                    builder.append(res.getString(R.string.endByDate, endDateString));
                } catch (TimeFormatException e) {
                }
            }
            if (ruleObj.count > 0) {
                builder.append(res.getQuantityString(R.plurals.endByCount, ruleObj.count, ruleObj.count));
            }
            endDateText = builder.toString();
        }

        switch (ruleObj.freq) {
            case EventRecurrence.DAILY:
                recurText = interval == 1
                        ? res.getString(R.string.daily)
                        : res.getQuantityString(R.plurals.recurrence_interval_daily,
                        interval, interval);
                recurText = recurText + endDateText;
                break;

            case EventRecurrence.WEEKLY:
                // When repeatsOnEveryWeekDay() is true it takes priority over any list of days.
                if (ruleObj.repeatsOnEveryWeekDay()) {
                    recurText = res.getString(R.string.every_weekday);
                    recurText = recurText + endDateText;
                    break;
                }

                // Length style passed to DateUtils.getDayOfWeekString
                int bitSize;
                // A single day uses DateUtils.LENGTH_LONG. Several days use DateUtils.LENGTH_MEDIUM
                // to keep the joined list shorter.
                if (ruleObj.bydayCount == 1) {
                    bitSize = DateUtils.LENGTH_LONG;
                } else {
                    bitSize = DateUtils.LENGTH_MEDIUM;
                }
                StringBuilder dayStr = new StringBuilder();
                String daysText = null;
                if (ruleObj.bydayCount > 0) {
                    // Every entry except the last is followed by ", ". Three days give "A, B, C".
                    for (int i = 0; i < ruleObj.bydayCount - 1; i++) {
                        dayStr.append(formatDayOfWeek(ruleObj.byday[i], bitSize));
                        dayStr.append(", ");
                    }
                    dayStr.append(formatDayOfWeek(ruleObj.byday[ruleObj.bydayCount - 1], bitSize));
                    daysText = dayStr.toString();
                } else if (ruleObj.startDate != null) {
                    bitSize = DateUtils.LENGTH_LONG;
                    daysText = formatDayOfWeek(EventRecurrence.timeDay2Day(ruleObj.startDate.weekDay), bitSize);
                }
                // This returns null for the whole method, not just the end-date text.
                if (daysText == null) {
                    return null;
                }
                recurText = interval == 1
                        ? context.getString(R.string.weekly_once, daysText)
                        : res.getQuantityString(R.plurals.weekly_on,
                            interval,
                            interval,
                            daysText);
                recurText = recurText + endDateText;
                break;
            case EventRecurrence.MONTHLY:
                if (ruleObj.startDate != null) {
                    if (ruleObj.bydayCount == 1) {
                        // weekDay ranges from 0 (Sunday) to 6 (Saturday)
                        int weekDay = ruleObj.startDate.weekDay;
                        loadNthWeekdayNames(res, weekDay);
                        // day selects the nth occurrence of the weekday within the month
                        int day = (ruleObj.startDate.monthDay - 1) / 7;
                        if (ruleObj.interval > 0) {
                            recurText = res.getQuantityString(R.plurals.monthly_on_day,
                                    ruleObj.interval, ruleObj.interval,
                                    nthWeekdayNames[weekDay][day]);
                        } else {
                            recurText = res.getString(R.string.monthly_once,
                                    nthWeekdayNames[weekDay][day]);
                        }
                    } else {
                        if (ruleObj.interval > 0) {
                            recurText = res.getQuantityString(R.plurals.monthly_repeat,
                                    ruleObj.interval, ruleObj.interval);
                        }
                    }
                }
                // With no startDate, with bydayCount other than 1, or with interval of 0 or less, the plain monthly
                // text is used.
                if (recurText == null) {
                    recurText = res.getString(R.string.monthly);
                }
                recurText = recurText + endDateText;
                break;
            case EventRecurrence.YEARLY:
                recurText = ruleObj.interval > 0 ?
                        res.getQuantityString(R.plurals.yearly_repeat, ruleObj.interval, ruleObj.interval) :
                        res.getString(R.string.yearly_plain);
                recurText = recurText + endDateText;
                break;
            default:
                break;
        }
        return recurText;
    }

    private static int[] nthWeekdayArrayIds;
    private static String[][] nthWeekdayNames;

    /**
     * Loads and caches each weekday's string array on first use. Later calls reuse it, even if res
     * is a different Resources instance. weekDay must be 0-6, or the array lookups throw.
     */
    private static void loadNthWeekdayNames(Resources res, int weekDay){
        if (nthWeekdayArrayIds == null) {
            nthWeekdayArrayIds = new int[7];
            nthWeekdayArrayIds[0] = R.array.repeat_by_nth_sun;
            nthWeekdayArrayIds[1] = R.array.repeat_by_nth_mon;
            nthWeekdayArrayIds[2] = R.array.repeat_by_nth_tues;
            nthWeekdayArrayIds[3] = R.array.repeat_by_nth_wed;
            nthWeekdayArrayIds[4] = R.array.repeat_by_nth_thurs;
            nthWeekdayArrayIds[5] = R.array.repeat_by_nth_fri;
            nthWeekdayArrayIds[6] = R.array.repeat_by_nth_sat;
        }

        if (nthWeekdayNames == null) {
            nthWeekdayNames = new String[7][];
        }

        if (nthWeekdayNames[weekDay] == null) {
            nthWeekdayNames[weekDay] = res.getStringArray(nthWeekdayArrayIds[weekDay]);
        }
    }

    private static String formatDayOfWeek(int bitDay, int bitSize) {
        return DateUtils.getDayOfWeekString(toCalendarDay(bitDay), bitSize);
    }

    /**
     * Each accepted value is a single bit, from 1 << 16 (Sunday) to 1 << 22 (Saturday). Any other
     * value, including a combination of bits, throws.
     */
    private static int toCalendarDay(int recDay) {
        switch(recDay) {
            case EventRecurrence.SU: return Calendar.SUNDAY;
            case EventRecurrence.MO: return Calendar.MONDAY;
            case EventRecurrence.TU: return Calendar.TUESDAY;
            case EventRecurrence.WE: return Calendar.WEDNESDAY;
            case EventRecurrence.TH: return Calendar.THURSDAY;
            case EventRecurrence.FR: return Calendar.FRIDAY;
            case EventRecurrence.SA: return Calendar.SATURDAY;
            default: throw new IllegalArgumentException("bad day argument: " + recDay);
        }

    }
}
