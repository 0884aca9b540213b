/*
 * Identifies a calendar day by year, month and day integers for use as a map key, sort key, string
 * and parcel. Month goes straight into Calendar.MONTH, so it follows Calendar's zero-based months.
 * toString writes "year,month,day", which the String constructor parses back. Parcel write and
 * read use the same field order. The setters let a key change after it is stored in a hash map,
 * which changes its hash.
 */
package com.garrobex.calendar;

import static com.garrobex.common.ui.util.Preconditions.checkNotEmptyString;
import static com.garrobex.common.ui.util.Preconditions.checkNotNull;
import static com.garrobex.common.ui.util.Preconditions.checkArgument;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Calendar;

public class DateKey implements Parcelable, Comparable<DateKey> {

    private int year;
    private int month;
    private int day;

    @Override
    public int compareTo(DateKey o) {
        return compareDate(o);
    }

    /**
     * Copies the three date fields into the calendar and zeroes the time of day, leaving its time
     * zone and other fields untouched.
     */
    public static void setCalendarDate(Calendar calendar, DateKey key) {
        checkNotNull(calendar);
        checkNotNull(key);

        calendar.set(Calendar.YEAR, key.getYear());
        calendar.set(Calendar.MONTH, key.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, key.getDay());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public DateKey (int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Reads the calendar's fields, so the day is taken in the calendar's own time zone.
     */
    public DateKey(Calendar calendar) {
        this(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public DateKey(DateKey dateKey) {
        checkNotNull(dateKey);
        year = dateKey.year;
        month = dateKey.month;
        day = dateKey.day;
    }

    /**
     * Parses the toString form: "10,2,3" gives year 10, month 2, day 3. Input without exactly
     * three fields fails checkArgument, and a non-numeric field throws NumberFormatException.
     */
    public DateKey(String dateKey) {
        checkNotEmptyString(dateKey);
        String[] fields = TextUtils.split(dateKey, ",");
        checkArgument(fields.length == 3);
        year = Integer.valueOf(fields[0]).intValue();
        month = Integer.valueOf(fields[1]).intValue();
        day = Integer.valueOf(fields[2]).intValue();
    }

    /**
     * Reads year, month and day in the order writeToParcel writes them.
     */
    protected DateKey(Parcel in) {
        checkNotNull(in);

        year = in.readInt();
        month = in.readInt();
        day = in.readInt();
    }

    @Override
    public int hashCode() {
        // With months 0 to 11 and days 1 to 31, month*31+day stays within 1 to 372, so different
        // dates never share a hash. For example, 10,2,3 gives 3720+62+3 = 3785.
        return (year * 12 * 31) + (month * 31) + day;
    }

    @Override
    public boolean equals(Object obj) {
        // Also returns false for null, since instanceof is false for null.
        if (!(obj instanceof DateKey)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        DateKey key = (DateKey)obj;

        return (year == key.year && month == key.month && day == key.day);
    }

    @Override
    public String toString() {
        return String.valueOf(year) + "," + String.valueOf(month) + "," + String.valueOf(day);
    }

    /**
     * Orders by year, then month, then day, returning -1, 0 or 1. It returns 0 exactly when equals
     * is true. A null argument throws NullPointerException.
     */
    public int compareDate(DateKey otherKey) {
        if (year < otherKey.year) {
            return -1;
        } else if (year > otherKey.year) {
            return 1;
        } else {
            if (month < otherKey.month) {
                return -1;
            } else if (month > otherKey.month) {
                return 1;
            } else {
                return Integer.compare(day, otherKey.day);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        checkNotNull(dest);
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
    }

    public static final Creator<DateKey> CREATOR = new Creator<DateKey>() {
        @Override
        public DateKey createFromParcel(Parcel in) {
            return new DateKey(in);
        }

        @Override
        public DateKey[] newArray(int size) {
            return new DateKey[size];
        }
    };

    public void setYear(int year) { this.year = year; }

    public void setMonth(int month) { this.month = month; }

    public void setDay(int day) { this.day = day; }

    public int getYear() { return year; }

    public int getMonth() { return month; }

    public int getDay() { return day; }

}
