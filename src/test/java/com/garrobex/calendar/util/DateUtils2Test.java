/*
 * Checks date helpers against the platform's Time class. It covers Julian day to calendar
 * conversion on either side of the epoch and on a leap day, basic ISO formatting in a given zone,
 * and the sign and rounding of day and minute differences.
 */
package com.garrobex.calendar.util;

import static org.junit.Assert.assertEquals;

import android.text.format.Time;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtils2Test {

    /**
     * Calendar.MONTH counts from zero, hence the +1. Numbers are not padded, so 29 February 2024
     * reads "2024-2-29".
     */
    private static String ymd(GregorianCalendar c) {
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    @Test
    public void julianDaysAgreeWithThePlatform() {
        // The epoch's Julian day must map to 1 January 1970.
        assertEquals("1970-1-1", ymd(DateUtils2.julianDayToCalendar(Time.EPOCH_JULIAN_DAY)));
        // December takes the year before the one the formula starts from.
        assertEquals("1969-12-31", ymd(DateUtils2.julianDayToCalendar(Time.EPOCH_JULIAN_DAY - 1)));
        // From the epoch, 54 years with 13 leap days (19723 days) plus 59 days to 29 February
        // gives 2440588 + 19782 = 2460370.
        assertEquals("2024-2-29", ymd(DateUtils2.julianDayToCalendar(2460370)));
        GregorianCalendar c = DateUtils2.julianDayToCalendar(2460370);
        // The calendar must sit at the start of the day, and converting it back at offset 0 must
        // land on the same Julian day.
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(2460370, Time.getJulianDay(c.getTimeInMillis(), 0));
    }

    @Test
    public void timesAreShownAsBasicIsoInTheGivenZone() {
        // The epoch in a +05:30 zone is 05:30 local, and the offset is written without a colon.
        assertEquals("19700101T053000+0530", DateUtils2.formatTime(0, TimeZone.getTimeZone("Asia/Kolkata")));
        // 47 hours from the epoch count as one day.
        assertEquals(1, DateUtils2.daysBetween(0, 47 * 3600000L));
        // The result is the end minus the start, so going back one minute gives -1.
        assertEquals(-1, DateUtils2.minutesBetween(60000L, 0));
    }
}
