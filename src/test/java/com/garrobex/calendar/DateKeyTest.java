/*
 * Checks DateKey as a year, month and day value: parsing and printing its comma-separated text,
 * ordering, hashing, Parcel round trips and writing it into a java.util.Calendar. Months count
 * from 0 here, as the ordering checks show.
 */
package com.garrobex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateKeyTest {

    @Test
    public void textRoundTripsAndOrdersByYearMonthDay() {
        DateKey key = new DateKey("2026,11,15");
        assertEquals(new DateKey(2026, 11, 15), key);
        assertEquals("2026,11,15", key.toString());
        // Year is compared before month and day: month 11 of one year sorts before month 0 of the
        // next.
        assertTrue(new DateKey(2025, 11, 31).compareTo(new DateKey(2026, 0, 1)) < 0);
        // Month outweighs day: day 1 of month 1 comes after day 31 of month 0.
        assertTrue(new DateKey(2026, 1, 1).compareTo(new DateKey(2026, 0, 31)) > 0);
        assertEquals(0, new DateKey(2026, 1, 1).compareTo(new DateKey(2026, 1, 1)));
        // The last day of a month and the first of the next don't share a hash.
        assertNotEquals(new DateKey(2026, 0, 31).hashCode(), new DateKey(2026, 1, 1).hashCode());
    }

    @Test(expected = IllegalArgumentException.class)
    public void textWithoutThreeFieldsIsRejected() {
        // Two fields are not enough; text without three fields is refused.
        new DateKey("2026,11");
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyTextIsRejected() {
        new DateKey("");
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericFieldThrows() {
        // Three fields that fail to parse surface the number parser's own exception.
        new DateKey("2026,x,1");
    }

    @Test
    public void parcelAndCalendarKeepTheDate() {
        DateKey key = new DateKey(2024, 1, 29);
        Parcel parcel = Parcel.obtain();
        key.writeToParcel(parcel, 0);
        // Rewinding to 0 lets the creator read from the start of what was just written.
        parcel.setDataPosition(0);
        assertEquals(key, DateKey.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("Asia/Kolkata"));
        calendar.setTimeInMillis(123456789L);
        // At 123,456,789 ms the calendar is past midnight, so the zero hour afterwards shows that
        // setCalendarDate also clears the time of day; the zone is kept.
        DateKey.setCalendarDate(calendar, key);
        assertEquals(key, new DateKey(calendar));
        assertEquals(0, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals("Asia/Kolkata", calendar.getTimeZone().getID());
    }
}
