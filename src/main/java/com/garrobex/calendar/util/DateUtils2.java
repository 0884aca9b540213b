package com.garrobex.calendar.util;

import android.text.format.Time;

import com.garrobex.common.ui.util.Preconditions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class DateUtils2 {

  /**
   * Returns a string representation of the GregorianCalendar in the ISO 8601 format.
   */
  public static String formatCalendarTime(GregorianCalendar calendar) {
    Preconditions.checkNotNull(calendar, "Calendar parameter cannot be null");
    // Produces basic ISO 8601 with a numeric offset, such as yyyyMMddTHHmmss+0000. Locale.US keeps
    // the digits ASCII whatever the device locale is.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ", Locale.US);
    // Without setCalendar the formatter would use the default time zone, not the calendar's.
    simpleDateFormat.setCalendar(calendar);
    return simpleDateFormat.format(calendar.getTime());
  }

  public static String formatInDefaultZone(long timestamp) {
    return formatTime(timestamp, TimeZone.getDefault());
  }

  /**
   * Returns a string representation of the epoch time in the specified timezone.
   * */
  public static String formatTime(long timestamp, TimeZone zone) {
    GregorianCalendar gregorianCalendar = new GregorianCalendar();
    gregorianCalendar.setTimeInMillis(timestamp);
    // Setting the zone after the millis keeps the instant and only changes how the fields are
    // read.
    gregorianCalendar.setTimeZone(zone);

    return formatCalendarTime(gregorianCalendar);
  }

  public static long daysBetween(long start, long end) {
    // TimeUnit.convert truncates toward zero, so 47 hours gives 1 day. An end before the start
    // gives a negative count.
    return TimeUnit.DAYS.convert(end - start, TimeUnit.MILLISECONDS);
  }

  public static long minutesBetween(long start, long end) {
    return TimeUnit.MINUTES.convert(end - start, TimeUnit.MILLISECONDS);
  }

  /**
   * Converts a Julian day number into a GregorianCalendar object.
   *
   * @param julianDate a Julian day number.
   * @return GregorianCalendar equivalent of the Julian day, GMT time zone at the beginning of the day.
   */
  public static GregorianCalendar julianDayToCalendar(int julianDate) {
    GregorianCalendar result = new GregorianCalendar();
    // The result is a GMT calendar, so callers get midnight GMT, not local midnight.
    result.setTimeZone(TimeZone.getTimeZone("GMT"));

    double jdate = Math.floor(julianDate);
    double a = Math.floor((jdate - 1867216.25) / 36524.25);
    double c = Math.floor(jdate + 1 + a - Math.floor(a / 4.));
    double d = Math.floor(c + 1524);
    double e = Math.floor((d - 122.1) / 365.25);
    double f = Math.floor(365.25 * e);
    // 30.6001 is used instead of 30.6 so that floating-point rounding cannot push a date across a
    // month boundary.
    double g = Math.floor((d - f) / 30.6001);

    int day = (int) (d - f - Math.floor(30.6001 * g));
    // 1-based month, or 0 for December (rolled over by the lenient calendar)
    int month = (int) ((g - 1) % 12);

    // Month 0 takes the e - 4715 year. MONTH -1 then rolls back into December of the year before,
    // which equals e - 4716.
    if (month <= 2) {
      result.set(Calendar.YEAR, (int) (e - 4715));
    } else {
      result.set(Calendar.YEAR, (int) (e - 4716));
    }
    result.set(Calendar.MONTH, month - 1);
    result.set(Calendar.DAY_OF_MONTH, day);
    // The time fields are cleared here, because new GregorianCalendar() starts at the current
    // time.
    result.set(Calendar.HOUR_OF_DAY, 0);
    result.set(Calendar.MINUTE, 0);
    result.set(Calendar.SECOND, 0);
    result.set(Calendar.MILLISECOND, 0);

    return result;
  }

  public static long toMillisNormalized(Time time) {
    // toMillis(true) returns -1 when the fields do not map to a valid instant. The retry uses
    // isDst instead.
    long millis = time.toMillis(true);
    if (millis != -1L) {
      return millis;
    }
    return time.toMillis(false);
  }

  public static Time normalizeTime(Time time) {
    // The copy leaves the argument untouched on success. On failure the argument itself is
    // normalized with isDst and returned.
    Time t = new Time(time);
    if (t.normalize(true) != -1) {
      return t;
    }
    time.normalize(false);
    return time;
  }
}
