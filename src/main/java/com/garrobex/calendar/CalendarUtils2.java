/*
 * Gathers the static helpers the calendar screens share: typed wrappers over the app's shared
 * preferences, time and week arithmetic on Time and Calendar, midnight and time-change callbacks,
 * intents, in-memory cursor copies, sync-adapter URIs, account lookups and the building of an
 * outgoing meeting mail. The only shared state is the single time-zone settings object and the
 * volatile multiplePane flag. Zone-aware helpers such as getWeekNumber and formatDateRange read
 * the zone through that settings object, so a change of zone must go through setTimeZone to be
 * seen. Preference writes use apply, so the in-memory value changes at once and the file is
 * written later.
 */
package com.garrobex.calendar;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Pair;
import android.util.Patterns;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Static helpers of the calendar: settings, time and time zone, cursors, accounts and intents.
 * The time-zone state is {@link CalendarUtils.TimeZoneSettings}'s, kept in the app's preferences.
 */
public final class CalendarUtils2 {

    private static final String TAG = "CalendarUtils2";

    /** The package of the infrastructure app (BBCI) that serves the unified providers. */
    public static final String BBCI_PACKAGE = "com.garrobex.infrastructure";

    /** Account types whose sync adapters the app knows. */
    public static final Set<String> KNOWN_ACCOUNT_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "com.garrobex.email.unified", "com.garrobex.dav.caldav", "com.android.exchange")));

    private static final String ACCOUNT_TYPE_CALDAV = "com.garrobex.dav.caldav";
    private static final String ACCOUNT_TYPE_EXCHANGE = "com.android.exchange";
    /**
     * This is the key getStartView reads and setDefaultView writes; both must use it, or the
     * chosen view is never seen again.
     */
    private static final String PREF_START_VIEW = "preferred_startView";
    private static final int DEFAULT_START_VIEW = 3;

    /**
     * One instance for the whole process, built on the app's preference file, so every zone read,
     * write and format in this class goes through the same object.
     */
    private static final CalendarUtils.TimeZoneSettings TIME_ZONE_SETTINGS =
            new CalendarUtils.TimeZoneSettings(Preferences.SHARED_PREFS_NAME);

    /**
     * Volatile, so a value set on one thread is seen by readers on other threads. It is never
     * stored, so it starts false in each process until setMultiplePane runs.
     */
    private static volatile boolean multiplePane;

    private CalendarUtils2() {}

    // ---- Infrastructure app and profiles ----

    public static boolean isBbciInstalled(Context context) {
        try {
            // Succeeds for any installed package, including a disabled one; isBbciAvailable below
            // also checks the enabled flag.
            context.getPackageManager().getApplicationInfo(BBCI_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether the infrastructure app is installed and enabled, so the unified providers and the
     * profile services can be used.
     */
    public static boolean isBbciAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(BBCI_PACKAGE, 0);
            // A disabled app still has ApplicationInfo, so the enabled flag is what tells
            // "installed" apart from "usable".
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether more than one profile's calendars are shown, which needs the infrastructure app.
     */
    public static boolean isMultiProfile(Context context) {
        // Availability is checked first, so the profile manager is asked only when the
        // infrastructure app can answer. A single accessible profile gives false.
        return isBbciAvailable(context)
                && com.garrobex.profile.ProfileManager.getAccessibleProfiles(context).length > 1;
    }

    public static boolean hasRequiredAccess(Context context) {
        // Both the read and the write calendar permission are needed; if either is missing the
        // result is false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }

    // ---- Settings ----

    private static SharedPreferences prefs(Context context) {
        return Preferences.getSharedPreferences(context);
    }

    /**
     * Each getter returns the default when the key is absent. A key stored with another type makes
     * SharedPreferences throw ClassCastException.
     */
    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        // apply updates the in-memory copy at once, writes the file in the background and reports
        // no failure.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntPreference(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void setIntPreference(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLongPreference(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void setLongPreference(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static String getStringPreference(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void setStringPreference(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Arrays are stored as string sets, so the order is not kept and doubles collapse.
     */
    public static String[] getStringArrayPreference(Context context, String key, String[] defaultValue) {
        // A null default is passed so that an absent key can be told apart from a stored empty
        // set.
        Set<String> values = prefs(context).getStringSet(key, null);
        return values == null ? defaultValue : values.toArray(new String[values.size()]);
    }

    public static void setStringArrayPreference(Context context, String key, String[] values) {
        // Arrays.asList throws on a null array, so storing nothing needs an empty array.
        prefs(context).edit().putStringSet(key, new LinkedHashSet<>(Arrays.asList(values))).apply();
    }

    public static ArrayList<String> getStringListPref(Context context, String key, ArrayList<String> defaultValue) {
        Set<String> values = prefs(context).getStringSet(key, null);
        // A new ArrayList is returned so that callers can change it without touching the set
        // SharedPreferences holds, which must not be modified.
        return values == null ? defaultValue : new ArrayList<>(values);
    }

    public static void setStringListPref(Context context, String key, List<String> values) {
        prefs(context).edit().putStringSet(key, new LinkedHashSet<>(values)).apply();
    }

    public static void removePreference(Context context, String key) {
        // After removal, the next get for this key returns the caller's default.
        prefs(context).edit().remove(key).apply();
    }

    public static boolean getConfigBool(Context context, int id) {
        // This reads a boolean resource, so the value can vary with the device configuration that
        // selects the resource.
        return context.getResources().getBoolean(id);
    }

    /** The view the home screen opens with: the last one left, week (3) at first. */
    public static int getStartView(Context context) {
        return getIntPreference(context, PREF_START_VIEW, DEFAULT_START_VIEW);
    }

    public static void setDefaultView(Context context, int viewType) {
        // Writes under the same key getStartView reads, so the next launch opens on viewType.
        setIntPreference(context, PREF_START_VIEW, viewType);
    }

    public static void setMultiplePane(boolean multiple) {
        multiplePane = multiple;
    }

    /** True while the home screen shows several panes, so a day and a week open as one view. */
    public static boolean isMultiDayViewEnabled() {
        return multiplePane;
    }

    // ---- Time zone ----

    /**
     * The app's time zone id: the device's, or the one the user chose. The callback runs once the
     * stored setting has been read from the calendar store, if that read is still going on.
     */
    public static String getTimeZone(Context context, Runnable callback) {
        return TIME_ZONE_SETTINGS.getTimeZone(context, callback);
    }

    /**
     * A zone id from outside (an invite) as a known zone id: unknown or empty ids give UTC.
     */
    public static String getTimeZoneId(String timeZoneId) {
        // A null or empty id returns UTC before TimeZone is asked.
        if (TextUtils.isEmpty(timeZoneId)) {
            return Time.TIMEZONE_UTC;
        }
        // TimeZone.getTimeZone never returns null; an id it does not know comes back as GMT.
        TimeZone zone = TimeZone.getTimeZone(timeZoneId);
        // A GMT result for any input other than "GMT" itself therefore means the id was unknown,
        // and UTC is returned. For example, "Europe/Paris" stays as it is, an unknown id gives
        // UTC, and "GMT" stays "GMT".
        return ("GMT".equals(zone.getID()) && !"GMT".equals(timeZoneId)) ? Time.TIMEZONE_UTC : zone.getID();
    }

    public static boolean setTimeZone(Context context, String timeZone) {
        return TIME_ZONE_SETTINGS.setTimeZone(context, timeZone);
    }

    /** Formats a range in the app's time zone (or UTC with FORMAT_UTC). */
    public static String formatDateRange(Context context, long startMillis, long endMillis, int flags) {
        return TIME_ZONE_SETTINGS.formatDateRange(context, startMillis, endMillis, flags);
    }

    // ---- Time ----

    public static Time createTime(String timeZone, long millis) {
        // Time.set fills the fields in the Time's own zone, so the same instant can give a
        // different hour and date in another zone.
        Time time = new Time(timeZone);
        time.set(millis);
        return time;
    }

    public static Time timeFromMillis(String timeZone, long millis) {
        return createTime(timeZone, millis);
    }

    public static Time timeFromJulianDay(String timeZone, int julianDay) {
        Time time = new Time(timeZone);
        // setJulianDay puts the Time at the start of that day in its own zone.
        time.setJulianDay(julianDay);
        return time;
    }

    public static int getJulianDay(Calendar calendar) {
        // The offset includes daylight saving at that instant, so the Julian day follows the
        // calendar's local date, not the UTC date.
        long offset = calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
        // Time.getJulianDay takes the offset in seconds, hence the division by 1000. For example,
        // a UTC+2 calendar at 23:30 UTC gives the next day's number.
        return Time.getJulianDay(calendar.getTimeInMillis(), offset / 1000);
    }

    public static boolean isMidnight(Time time) {
        // Time keeps no milliseconds, so these three fields decide the result.
        return time.hour == 0 && time.minute == 0 && time.second == 0;
    }

    public static boolean isSameDay(Time first, Time second) {
        // The local year and day-of-year fields are compared, so Times in two zones are compared
        // by their own dates, not by instant.
        return first.year == second.year && first.yearDay == second.yearDay;
    }

    /**
     * An all-day time is stored as midnight UTC; this gives the same date's midnight in the
     * given zone. The Time is reused for the work.
     */
    public static long convertAllDayToLocal(Time recycle, long utcMillis, String timeZone) {
        if (recycle == null) {
            // A new Time is made when none is passed; its zone is overwritten below in any case.
            recycle = new Time();
        }
        // Reading the instant in UTC gives the all-day date at 00:00:00. Changing the zone
        // afterwards keeps those fields, so they now stand for the same wall-clock midnight in
        // timeZone.
        recycle.timezone = Time.TIMEZONE_UTC;
        recycle.set(utcMillis);
        recycle.timezone = timeZone;
        // normalize(true) ignores the isDst field, works daylight saving out from the zone, and
        // returns the millis of that local midnight.
        return recycle.normalize(true);
    }

    /** The first midnight after the given time in the given zone. */
    public static long getNextMidnight(Time recycle, long millis, String timeZone) {
        if (recycle == null) {
            recycle = new Time();
        }
        recycle.timezone = timeZone;
        recycle.set(millis);
        // monthDay may pass the end of the month; normalize rolls it over, so day 31 plus one
        // becomes day 1 of the next month or year.
        recycle.monthDay++;
        recycle.hour = 0;
        recycle.minute = 0;
        recycle.second = 0;
        // The result is always the start of the next day in timeZone, even when millis is already
        // exactly midnight.
        return recycle.normalize(true);
    }

    /** Clears the time of day, leaving midnight of the same date. */
    public static void truncateToDay(Calendar calendar) {
        // Only the fields change; Calendar works out the new millis on the next get, in its own
        // zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Moves the time to the start of the working hours (setting "preferences_working_hours_start",
     * HHMM, 900 by default) on the same day.
     */
    public static void setToWorkingHoursStart(Time time, Context context) {
        int start = getIntPreference(context, "preferences_working_hours_start", 900);
        // The preference packs hours and minutes as HHMM: 930 gives hour 9 and minute 30, and the
        // default 900 gives 9:00.
        time.hour = start / 100;
        time.minute = start % 100;
        // Only hour, minute and second change; the date fields and the zone are kept.
        time.second = 0;
    }

    /**
     * The start of a new event made on a day: now rounded up to the next hour on today, else the
     * start of the working hours.
     */
    public static void adjustNewEventTime(Calendar dayStart, Context context) {
        // now is taken in dayStart's zone, so the same-day test below compares local dates.
        Calendar now = Calendar.getInstance(dayStart.getTimeZone());
        if (now.get(Calendar.YEAR) == dayStart.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == dayStart.get(Calendar.DAY_OF_YEAR)) {
            // Any minutes past the hour round up to the next hour: 14:05 gives hour 15, while
            // 14:00 stays at 14.
            int hour = now.get(Calendar.HOUR_OF_DAY) + (now.get(Calendar.MINUTE) > 0 ? 1 : 0);
            dayStart.set(Calendar.HOUR_OF_DAY, hour);
        } else {
            // Only the hour of the working-hours start is used here: 930 gives 9, and the minutes
            // are cleared below.
            dayStart.set(Calendar.HOUR_OF_DAY, getIntPreference(context, "preferences_working_hours_start", 900) / 100);
        }
        // Clearing minutes, seconds and millis makes both branches land exactly on the hour.
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);
    }

    /**
     * The week of the year of an instant, weeks starting on the user's first day of the week; week 1
     * holds January 1, as in UserTimezone.newCalendar.
     */
    public static int getWeekNumber(long millis, Context context) {
        // The calendar uses the app's zone, so an instant near midnight can fall in a different
        // week than it would in the device's zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(getTimeZone(context, null)));
        calendar.setFirstDayOfWeek(Preferences.getFirstDayOfWeek(context));
        // With a minimum of one day, the week that holds January 1 is week 1 even when only that
        // one day lies in the new year.
        calendar.setMinimalDaysInFirstWeek(1);
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * The first and last day of a week, the week named by its number, a month and a year it falls
     * in (weeks start on the user's first day of the week).
     */
    public static Time[] getWeekBounds(int weekNumber, int month, int year, String timeZone, Context context) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        // clear() drops the current time and every other field, so the bounds come out at local
        // midnight with nothing left over from now.
        calendar.clear();
        calendar.setFirstDayOfWeek(Preferences.getFirstDayOfWeek(context));
        calendar.setMinimalDaysInFirstWeek(1);
        // A week across the new year: week 1 of a December row is the next year's, week 52/53 of a
        // January row the year before's.
        calendar.set(Calendar.YEAR, month == Calendar.DECEMBER && weekNumber == 1 ? year + 1
                : month == Calendar.JANUARY && weekNumber > 50 ? year - 1 : year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // WEEK_OF_YEAR and DAY_OF_WEEK are set last, so Calendar works the date out from the week
        // and weekday; the month and day only fix the year.
        calendar.set(Calendar.WEEK_OF_YEAR, weekNumber);
        // This lands on the user's first weekday. For example, with Monday first, week 2 of a year
        // that begins on a Thursday starts on day 5.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        Time first = createTime(timeZone, calendar.getTimeInMillis());
        // Six days are added, not seven, to give the last day inside the week; add rolls over
        // month and year ends.
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        Time last = createTime(timeZone, calendar.getTimeInMillis());
        return new Time[] { first, last };
    }

    public static String formatWeekRange(int weekNumber, int month, int year, String timeZone, Context context) {
        Time[] bounds = getWeekBounds(weekNumber, month, year, timeZone, context);
        // FORMAT_NO_YEAR keeps the label short: two abbreviated month-and-day dates.
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR;
        // The last day's midnight would be taken as an exclusive end, so the range ends just after it.
        return DateUtils.formatDateRange(context, new java.util.Formatter(), bounds[0].toMillis(true),
                bounds[1].toMillis(true) + 1, flags, timeZone).toString();
    }

    /**
     * Shows start and end in the two builders: times alone on one day, dates and times across
     * days, dates alone for all-day events. Returns whether the end was shown too.
     */
    public static boolean formatStartEndTime(long startMillis, long endMillis, long dayMillis, String timeZone,
            boolean allDay, Context context, StringBuilder startText, StringBuilder endText) {
        // All-day times are stored as UTC midnights, so they are read in UTC to keep their date
        // instead of moving to the day before in zones west of UTC.
        String zone = allDay ? Time.TIMEZONE_UTC : timeZone;
        Time day = createTime(zone, dayMillis);
        Time start = createTime(zone, startMillis);
        Time end = createTime(zone, endMillis);
        int flags = allDay ? DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH : DateUtils.FORMAT_SHOW_TIME;
        // A timed start also shows its date when it is not on the day being shown, dayMillis.
        if (!allDay && !isSameDay(day, start)) {
            flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        }
        startText.append(DateUtils.formatDateRange(context, new java.util.Formatter(), startMillis, startMillis,
                flags, zone).toString());
        // No end is shown when it is not after the start, or when an all-day event lasts one day
        // or less. For example, an all-day event from S to S plus 24 hours shows only its start
        // date.
        if (endMillis <= startMillis || (allDay && endMillis - startMillis <= DateUtils.DAY_IN_MILLIS)) {
            return false;
        }
        flags = allDay ? DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH : DateUtils.FORMAT_SHOW_TIME;
        // A timed event that ends on a different day from its start also shows the end date.
        if (!allDay && !isSameDay(start, end)) {
            flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        }
        // All-day ends are exclusive midnights, so one day is taken off. An event from day 1 up to
        // the midnight that opens day 4 shows day 3 as its end.
        long shownEnd = allDay ? endMillis - DateUtils.DAY_IN_MILLIS : endMillis;
        endText.append(DateUtils.formatDateRange(context, new java.util.Formatter(), shownEnd, shownEnd,
                flags, zone).toString());
        return true;
    }

    /** A duration in short form: "8h", "1h 30m", "2d"... */
    public static CharSequence formatDuration(Resources resources, long millis) {
        // A negative duration becomes zero, and anything under a minute is dropped by the integer
        // division.
        long minutes = Math.max(0, millis / DateUtils.MINUTE_IN_MILLIS);
        // For example, 95 minutes gives 0 days, 1 hour and 35 minutes, and 1500 minutes gives 1
        // day, 1 hour and 0 minutes.
        long days = minutes / (24 * 60);
        long hours = (minutes / 60) % 24;
        minutes = minutes % 60;
        StringBuilder text = new StringBuilder();
        if (days > 0) {
            text.append(resources.getQuantityString(R.plurals.duration_days, (int) days, (int) days));
        }
        if (hours > 0) {
            text.append(text.length() > 0 ? " " : "")
                    .append(resources.getQuantityString(R.plurals.duration_hours, (int) hours, (int) hours));
        }
        // Minutes are also written when nothing else was, so a zero or sub-minute duration shows
        // as 0 minutes instead of an empty string.
        if (minutes > 0 || text.length() == 0) {
            text.append(text.length() > 0 ? " " : "")
                    .append(resources.getQuantityString(R.plurals.duration_minutes, (int) minutes, (int) minutes));
        }
        return text.toString();
    }

    /** A sync timestamp: epoch milliseconds, or an RFC 3339 / iCalendar UTC date-time; 0 if none. */
    public static long parseTimestamp(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0L;
        }
        try {
            // A plain number is tried first as epoch millis. A number too large for a long fails
            // here and then fails the date patterns, giving 0.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // Patterns go from most to least specific: with millis, without millis, then the
            // compact form. Each ends in a literal Z, so each is parsed in UTC.
            for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyyMMdd'T'HHmmss'Z'"}) {
                // A new SimpleDateFormat is made for each pattern and call, because the class is
                // not thread-safe and these helpers are static.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    // parse needs only a match at the start of the text, so characters after a
                    // valid prefix are ignored.
                    return format.parse(value.trim()).getTime();
                } catch (ParseException ignored) {
                    // next pattern
                }
            }
            // When every pattern fails, the value is logged and 0 is returned, the same result as
            // an empty input.
            LogUtils.warn(TAG, "unparsable timestamp %s", value);
            return 0L;
        }
    }

    /** A time from the intent that opens the app: data ".../time/<millis>", or the begin extra; now if none. */
    public static long timeFromIntentInMillis(Intent intent) {
        // -1 means nothing has been found yet, so each later source is tried only while the value
        // stays -1.
        long millis = -1;
        Uri data = intent.getData();
        if (data != null && data.isHierarchical()) {
            List<String> path = data.getPathSegments();
            // Only a path of exactly two segments, "time" then a number, counts: /time/1000 gives
            // 1000, while /time/abc is logged and the next source is tried.
            if (path.size() == 2 && "time".equals(path.get(0))) {
                try {
                    millis = Long.parseLong(path.get(1));
                } catch (NumberFormatException e) {
                    LogUtils.warn(TAG, "timeFromIntentInMillis: data has bad time %s", data);
                }
            }
        }
        if (millis == -1) {
            millis = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, -1);
        }
        if (millis == -1) {
            // Falling back to the current time means the caller always gets a usable time.
            millis = System.currentTimeMillis();
        }
        return millis;
    }

    // ---- Midnight and time-change updates ----

    /** Runs the runnable at the next midnight of the given zone (and no other one set before). */
    public static void setMidnightUpdater(Handler handler, Runnable runnable, String timeZone) {
        if (handler == null || runnable == null || timeZone == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The extra second makes the callback run just past midnight, so any date read inside it
        // is already the new day.
        long delay = getNextMidnight(null, now, timeZone) - now + 1000;
        // Removing first keeps at most one pending post of this runnable, so repeated calls do not
        // stack up callbacks.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, delay);
    }

    public static void resetMidnightUpdater(Handler handler, Runnable runnable) {
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /** Runs the runnable whenever the date, time or time zone changes; returns the receiver to unregister. */
    public static BroadcastReceiver registerTimeChangeReceiver(Context context, final Runnable runnable) {
        // The receiver does not check which action arrived; every change reruns the runnable on
        // the thread that delivers broadcasts, the main thread by default.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                runnable.run();
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // The caller owns the returned receiver and must pass it to unregisterTimeChangeReceiver,
        // or the context keeps it registered.
        context.registerReceiver(receiver, filter);
        return receiver;
    }

    public static void unregisterTimeChangeReceiver(Context context, BroadcastReceiver receiver) {
        if (receiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so each receiver must be unregistered only once.
            context.unregisterReceiver(receiver);
        }
    }

    // ---- Intents and screens ----

    public static Intent getHomeIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, HomeActivityDeprecated.class);
        intent.putExtra("KEY_HOME", true);
        // CLEAR_TOP together with SINGLE_TOP finishes the activities above an existing home
        // instance and hands this intent to it, instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /** Back to the home screen, closing the screens above it. */
    public static void goHome(Activity activity) {
        activity.startActivity(getHomeIntent(activity));
        // The calling activity finishes right after starting home, so Back does not return to it.
        activity.finish();
    }

    public static String getWidgetUpdateAction(Context context) {
        // Built from the package name, so the action string differs for each installed package.
        return context.getPackageName() + ".APPWIDGET_UPDATE";
    }

    /** The today action's icon, dimmed while today is already shown. */
    public static Drawable getTodayIcon(Context context, boolean todayInView) {
        // mutate is needed so that the alpha change does not alter the shared drawable state that
        // other users of the same icon see.
        Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_menu_today).mutate();
        // 0x61 is about 38% of 255, used for the dimmed state; 0xFF is fully opaque.
        icon.setAlpha(todayInView ? 0x61 : 0xFF);
        return icon;
    }

    /** Opens the system screen that adds an account that syncs calendars. */
    public static void startAddAccount(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        // Limiting the authorities to the calendar provider lists only account types whose sync
        // adapters serve calendars.
        intent.putExtra(Settings.EXTRA_AUTHORITIES, new String[] { CalendarContract.AUTHORITY });
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no activity can handle the intent, this only logs; the user sees nothing.
            LogUtils.errorWithThrowable(TAG, e, "no activity to add an account");
        }
    }

    /** A mail to the event's guests, from the calendar's owner, about the event. */
    public static Intent buildGuestEmailIntent(Context context, String title, long beginMillis, boolean allDay,
            String body, List<String> toGuests, List<String> ccGuests, String owner) {
        // All-day begins are UTC midnights, so FORMAT_UTC keeps their date; timed events also show
        // the time of day.
        int flags = allDay ? DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_UTC
                : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        // The subject is the formatted start, with the title and a dash in front when a title
        // exists.
        String subject = TextUtils.isEmpty(title) ? formatDateRange(context, beginMillis, beginMillis, flags)
                : title + " - " + formatDateRange(context, beginMillis, beginMillis, flags);
        // The mailto URI carries the To list joined by commas, and EXTRA_EMAIL repeats it for mail
        // apps that read extras instead. An empty list gives a bare "mailto:".
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + TextUtils.join(",", toGuests)));
        intent.putExtra(Intent.EXTRA_EMAIL, toGuests.toArray(new String[toGuests.size()]));
        intent.putExtra(Intent.EXTRA_CC, ccGuests.toArray(new String[ccGuests.size()]));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!TextUtils.isEmpty(owner)) {
            // "from" is not a platform extra; only a mail app that reads it will use the owner
            // address.
            intent.putExtra("from", owner);
        }
        return intent;
    }

    /** Starts a new event at the controller's new-event time. */
    public static class NewEventClickListener implements View.OnClickListener {
        private final CalendarController controller;
        private final String tag;

        public NewEventClickListener(CalendarController controller, String tag) {
            this.controller = controller;
            this.tag = tag;
        }

        @Override
        public void onClick(View v) {
            LogUtils.debug(tag, "new event clicked");
            controller.postNewEvent(v);
        }
    }

    // ---- Cursors and batches ----

    /** "?,?,?" with the given number of placeholders. */
    public static String makePlaceholders(int count) {
        // The capacity count*2-1 fits the result exactly; for example, 3 gives "?,?,?" with
        // capacity 5. Math.max keeps the capacity non-negative when count is 0, which yields an
        // empty string.
        StringBuilder builder = new StringBuilder(Math.max(0, count * 2 - 1));
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }

    /** [start, end) index ranges of at most batchSize covering 0..total. */
    public static ArrayList<Pair<Integer, Integer>> splitIntoRanges(int batchSize, int total) {
        ArrayList<Pair<Integer, Integer>> ranges = new ArrayList<>();
        // For example, a batchSize of 100 and a total of 250 give [0,100), [100,200) and
        // [200,250); a total of 0 gives an empty list.
        for (int start = 0; start < total; start += batchSize) {
            ranges.add(new Pair<>(start, Math.min(total, start + batchSize)));
        }
        return ranges;
    }

    /** A copy of the rows left in the cursor (all of them, from the first) in memory. */
    public static MatrixCursor copyToMatrixCursor(Context context, Cursor cursor) {
        // A null cursor gives null, not an empty copy.
        if (cursor == null) {
            return null;
        }
        String[] columns = cursor.getColumnNames();
        // getCount only sets the initial capacity of the copy.
        MatrixCursor copy = new MatrixCursor(columns, cursor.getCount());
        // The source cursor is left past its last row and is not closed; the caller still owns it.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            copy.addRow(rowValues(cursor));
        }
        return copy;
    }

    private static Object[] rowValues(Cursor cursor) {
        Object[] row = new Object[cursor.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            // Each value keeps its column type: integers as Long, floats as Double, blobs as
            // byte[] and nulls as null. Any other type is read as a string.
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    row[i] = cursor.getLong(i);
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    row[i] = cursor.getDouble(i);
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    row[i] = cursor.getBlob(i);
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    row[i] = null;
                    break;
                default:
                    row[i] = cursor.getString(i);
            }
        }
        return row;
    }

    /** The rows sorted by a numeric column, ascending (stable). */
    public static MatrixCursor sortByColumn(Cursor cursor, final int column) {
        List<Object[]> rows = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            rows.add(rowValues(cursor));
        }
        Collections.sort(rows, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                // Nulls sort before every number through Long.MIN_VALUE. A non-numeric value in
                // the column throws ClassCastException, and doubles are cut by longValue, so 1.2
                // and 1.9 compare equal.
                long x = a[column] == null ? Long.MIN_VALUE : ((Number) a[column]).longValue();
                long y = b[column] == null ? Long.MIN_VALUE : ((Number) b[column]).longValue();
                return Long.compare(x, y);
            }
        });
        // The source cursor is left past its last row and stays open, so the caller must still
        // close it.
        MatrixCursor sorted = new MatrixCursor(cursor.getColumnNames(), rows.size());
        for (Object[] row : rows) {
            sorted.addRow(row);
        }
        return sorted;
    }

    /**
     * The calendars of the cursor that the user can write events to, as an in-memory cursor with
     * the given columns (all of the source's when null).
     */
    public static MatrixCursor buildCalendarCursor(String[] columns, Cursor calendars) {
        // A requested column the source lacks becomes null in every row instead of raising an
        // error.
        String[] names = columns != null ? columns : calendars.getColumnNames();
        MatrixCursor result = new MatrixCursor(names);
        int accessColumn = calendars.getColumnIndex(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL);
        calendars.moveToPosition(-1);
        while (calendars.moveToNext()) {
            // Rows below contributor access, such as read-only or free/busy calendars, are
            // skipped. When the source has no access column, every row is kept.
            if (accessColumn >= 0 && calendars.getInt(accessColumn) < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) {
                continue;
            }
            Object[] all = rowValues(calendars);
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                // The index is looked up by name, so the result follows the requested column order
                // rather than the source's.
                int index = calendars.getColumnIndex(names[i]);
                row[i] = index >= 0 ? all[index] : null;
            }
            result.addRow(row);
        }
        return result;
    }

    /** Describes the operations of a failed batch for the log. */
    public static String describeOperations(List<ContentProviderOperation> operations) {
        if (operations == null || operations.isEmpty()) {
            // Nothing to describe gives null, not an empty string.
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (ContentProviderOperation operation : operations) {
            text.append(text.length() > 0 ? "; " : "").append(operation.toString());
        }
        return text.toString();
    }

    // ---- Provider queries and URIs ----

    public static Cursor queryEvent(Context context, long eventId, String[] projection) {
        Uri uri = AfwUtils.buildCalendarUri(context, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId));
        // The caller must close the returned cursor, and a null from the resolver is passed on as
        // it is.
        return context.getContentResolver().query(uri, projection, null, null, null);
    }

    /** The attendees of an event; the selection takes the event id as its one argument. */
    public static Cursor queryAttendees(Context context, long eventId, String[] projection, String selection) {
        Uri uri = AfwUtils.buildCalendarUri(context, CalendarContract.Attendees.CONTENT_URI);
        // The event id is bound as the only selection argument, so the selection must hold exactly
        // one "?".
        return context.getContentResolver().query(uri, projection, selection,
                new String[] { Long.toString(eventId) }, null);
    }

    /** The calendars URI acting as the sync adapter of an account (needed to write sync columns). */
    public static Uri getCalendarUri(String accountName, String accountType) {
        return asSyncAdapter(CalendarContract.Calendars.CONTENT_URI, accountName, accountType);
    }

    /** The extended-properties URI, which only a sync adapter may write, for an account. */
    public static Uri buildExtendedPropertiesUri(String accountName, String accountType) {
        return asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI, accountName, accountType);
    }

    /**
     * CALLER_IS_SYNCADAPTER=true makes the provider treat the write as the sync adapter's own. The
     * provider allows this only with an account name and type, both of which are appended here.
     */
    private static Uri asSyncAdapter(Uri uri, String accountName, String accountType) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
                .build();
    }

    // ---- Accounts and addresses ----

    public static boolean isEmailAddress(String address) {
        return !TextUtils.isEmpty(address) && Patterns.EMAIL_ADDRESS.matcher(address.trim()).matches();
    }

    /** Whether mail can go to the address from the account: a real address other than the account's own. */
    public static boolean canEmailFromAccount(String address, String accountName) {
        return isEmailAddress(address) && !address.trim().equalsIgnoreCase(accountName);
    }

    /** The contacts as (name, address) pairs, the address being each one's active address. */
    public static ArrayList<Pair<String, String>> toPairList(List<com.garrobex.widget.tags.contact.email.EmailContact> contacts) {
        ArrayList<Pair<String, String>> pairs = new ArrayList<>();
        if (contacts != null) {
            for (com.garrobex.widget.tags.contact.email.EmailContact contact : contacts) {
                com.garrobex.widget.tags.contact.Contact.EmailAddress address = contact.getActiveEmailAddress();
                // Contacts with no active address, or an empty one, are left out, so the result
                // can be shorter than the input; a null input gives an empty list.
                if (address != null && !TextUtils.isEmpty(address.getValue())) {
                    pairs.add(new Pair<>(contact.getName(), address.getValue()));
                }
            }
        }
        return pairs;
    }

    public static boolean isCaldavAccount(Context context, String accountName) {
        // Account names are compared exactly, including case.
        return getAccountsOfType(context, ACCOUNT_TYPE_CALDAV).contains(accountName);
    }

    /** CalDAV servers other than the big mail providers' don't send invitations themselves. */
    public static boolean supportsMeetingInvites(String ownerEmail) {
        if (ownerEmail == null) {
            return false;
        }
        // Lowercased in the root locale, so the suffix test ignores case whatever the device
        // language is.
        String address = ownerEmail.toLowerCase(Locale.ROOT);
        return address.endsWith("@gmail.com") || address.endsWith("@googlemail.com")
                || address.endsWith("@icloud.com") || address.endsWith("@me.com");
    }

    public static ArrayList<String> getAccountsOfType(Context context, String accountType) {
        ArrayList<String> names = new ArrayList<>();
        // getAccountsByType returns an empty array when there are none, which gives an empty list.
        for (Account account : AccountManager.get(context).getAccountsByType(accountType)) {
            names.add(account.name);
        }
        return names;
    }

    /** Whether the account's events are the owner's own (the owner account is the calendar's), so replies are sent as the owner. */
    public static boolean isOwnerOfCalendar(String accountType, String ownerName) {
        // True for any known account type whose owner name is a valid mail address; the account
        // name itself is not compared.
        return KNOWN_ACCOUNT_TYPES.contains(accountType) && isEmailAddress(ownerName);
    }

    public static boolean isMicrosoftSyncAccount(String accountType, String accountSubType) {
        // Matches the exchange account type, or the unified mail type when its subtype contains
        // "exchange" in any case.
        return ACCOUNT_TYPE_EXCHANGE.equals(accountType)
                || ("com.garrobex.email.unified".equals(accountType) && accountSubType != null
                    && accountSubType.toLowerCase(Locale.ROOT).contains("exchange"));
    }

    public static String getAccountDisplayName(String accountName, String ownerAccount) {
        // A null or empty account name falls back to the owner account.
        return TextUtils.isEmpty(accountName) ? ownerAccount : accountName;
    }

    /**
     * The name a calendar is shown under: the primary calendar of an account is named by its
     * account; a calendar without a name gets the given default name.
     */
    public static String getCalendarDisplayName(String accountType, boolean primary, String displayName,
            String accountName, String defaultName) {
        // A local calendar keeps its own name even when it is primary; other primary calendars
        // take the account name when there is one.
        if (primary && !TextUtils.isEmpty(accountName) && !CalendarContract.ACCOUNT_TYPE_LOCAL.equals(accountType)) {
            return accountName;
        }
        return TextUtils.isEmpty(displayName) ? defaultName : displayName;
    }

    /** Local calendars have no account sync to turn on or off. */
    public static boolean shouldSkipAccountType(String accountType) {
        // Null is treated like the local type, so callers need no null check of their own.
        return accountType == null || CalendarContract.ACCOUNT_TYPE_LOCAL.equals(accountType);
    }

    /**
     * Turns the calendar sync of an account on or off.
     *
     * @throws IllegalStateException when no such account exists
     */
    public static void updateAccountSync(Context context, long profileId, String accountName, String accountType,
            boolean syncEnabled) {
        // Only accounts of the given type are scanned, and the first one whose name is equal is
        // changed.
        for (Account account : AccountManager.get(context).getAccountsByType(accountType)) {
            if (TextUtils.equals(account.name, accountName)) {
                // Turning sync off only stops automatic sync; the syncable flag is left as it was.
                ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, syncEnabled);
                if (syncEnabled) {
                    // Marking the account syncable (1) for the calendar authority is needed for
                    // automatic sync to run at all.
                    ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
                }
                return;
            }
        }
        // Reached when no account of that type has the name, including when the type has no
        // accounts at all.
        throw new IllegalStateException("no account of type " + accountType);
    }

    /**
     * The id of the account with this owner address and type in the infrastructure app's account
     * provider; -1 when there is none (or no provider).
     */
    public static long getAccountId(Context context, String ownerAccount, String accountType) {
        // Queries the accounts of the current profile; a null cursor returns -1 below.
        Cursor cursor = com.garrobex.calendar.account.AccountUtils.queryAccounts(context,
                com.garrobex.profile.ProfileManager.getCurrentProfile(context));
        if (cursor == null) {
            return -1;
        }
        try {
            // ACCOUNT_PROJECTION: 0 _id, 2 name, 4 type.
            while (cursor.moveToNext()) {
                // The type must match exactly, while the name is compared ignoring case; the first
                // match wins.
                if (TextUtils.equals(accountType, cursor.getString(4))
                        && cursor.getString(2) != null && cursor.getString(2).equalsIgnoreCase(ownerAccount)) {
                    return cursor.getLong(0);
                }
            }
        } finally {
            // Closed on every path, including the early return from inside the loop.
            cursor.close();
        }
        return -1;
    }

    /**
     * A mail about a meeting, sent from the owner's account: to the given contacts, with the
     * organizer on copy, the comment (or the original message's bodies) as its text and, when
     * asked, the meeting as an "invite.ics" attachment. The original message, if any, gives the
     * subject; otherwise the meeting's summary does.
     */
    public static com.garrobex.message.service.MessageValue buildMessageValue(Context context,
            com.garrobex.message.service.MessageValue original, long accountId, String ownerAccount, String organizer,
            List<com.garrobex.widget.tags.contact.email.EmailContact> recipients, String comment,
            net.fortuna.ical4j.model.Calendar meeting, boolean attachInvite) {
        com.garrobex.message.service.MessageValue message = new com.garrobex.message.service.MessageValue();
        message.accountId = accountId;
        // The send time is taken once and used as the creation time as well.
        message.timestamp = System.currentTimeMillis();
        message.creationTimestamp = message.timestamp;
        message.sender = ownerAccount;
        message.senderAddress = ownerAccount;
        // The whole meeting is turned into text once; that same text is later written to the
        // attachment file.
        message.meetingInfo = meeting.toString();
        // When there is no original, or it has no subject, the VEVENT's SUMMARY is used; a missing
        // event or summary gives an empty subject.
        String subject = original != null ? original.subject : null;
        if (subject == null) {
            net.fortuna.ical4j.model.Component event = meeting.getComponent("VEVENT");
            net.fortuna.ical4j.model.Property summary = event == null ? null : event.getProperty("SUMMARY");
            subject = summary == null ? "" : summary.getValue();
        }
        message.setSubject(subject);
        // Field types: 0 to, 1 from, 2 cc.
        message.addContact(messageContact(accountId, null, ownerAccount, 1));
        // Recipients without an active address are dropped by toPairList before being added as To
        // contacts.
        for (Pair<String, String> recipient : toPairList(recipients)) {
            message.addContact(messageContact(accountId, recipient.first, recipient.second, 0));
        }
        // The organizer is put on copy only when it differs from the owner, ignoring case, so the
        // owner is never copied to their own address.
        if (!TextUtils.isEmpty(organizer) && !organizer.equalsIgnoreCase(ownerAccount)) {
            message.addContact(messageContact(accountId, null, organizer, 2));
        }
        // A comment always wins. With no comment but an original, the original's bodies are reused
        // as they are; with neither, an empty UTF-8 body is added, so the message always has a
        // body.
        if (!TextUtils.isEmpty(comment) || original == null) {
            com.garrobex.message.service.MessageBodyValue body = new com.garrobex.message.service.MessageBodyValue();
            body.accountId = accountId;
            body.data = (comment == null ? "" : comment).getBytes(java.nio.charset.StandardCharsets.UTF_8);
            message.addBody(body);
        } else {
            for (com.garrobex.message.service.MessageBodyValue body : original.getBodies()) {
                message.addBody(body);
            }
        }
        if (attachInvite) {
            // Each file gets a random UUID name in the cache folder, so repeated sends never
            // overwrite each other; the attachment name shown is always invite.ics.
            java.io.File folder = new java.io.File(context.getCacheDir(), "invites");
            java.io.File file = new java.io.File(folder, java.util.UUID.randomUUID() + ".ics");
            try {
                // The result of mkdirs is not checked; if the folder is missing, opening the file
                // throws and the IOException branch runs.
                folder.mkdirs();
                java.io.Writer out = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file),
                        java.nio.charset.StandardCharsets.UTF_8);
                try {
                    out.write(message.meetingInfo);
                } finally {
                    // The writer is closed before the size is read, so the length below counts
                    // every written byte.
                    out.close();
                }
                com.garrobex.message.service.MessageAttachmentValue invite =
                        new com.garrobex.message.service.MessageAttachmentValue();
                invite.accountId = accountId;
                invite.name = "invite.ics";
                invite.mimeType = "text/calendar";
                invite.cachedFile = file.getAbsolutePath();
                invite.uri = Uri.fromFile(file).toString();
                invite.size = file.length();
                message.addAttachment(invite);
            } catch (java.io.IOException e) {
                // A failed write only logs; the message is still returned, just without the
                // invite.
                LogUtils.errorWithThrowable(TAG, e, "could not write the invite");
            }
        }
        return message;
    }

    private static com.garrobex.message.service.MessageContactValue messageContact(long accountId, String name,
            String address, int fieldType) {
        com.garrobex.message.service.MessageContactValue contact = new com.garrobex.message.service.MessageContactValue();
        contact.accountId = accountId;
        // The same name fills both name fields; it is null for the sender and the organizer.
        contact.mName = name;
        contact.friendlyName = name;
        contact.address = address;
        contact.fieldType = fieldType;
        return contact;
    }

    // ---- Text ----

    public static String stripHtml(String html) {
        if (html == null) {
            return null;
        }
        return Html.fromHtml(html).toString();
    }

    /** A mail body for the invite parser: HTML bodies become their text. */
    public static String convertEmailBody(String body) {
        if (body == null) {
            return null;
        }
        // Any body holding both "<" and ">" is treated as HTML, so plain text with those
        // characters also loses whatever looks like a tag.
        return body.contains("<") && body.contains(">") ? stripHtml(body) : body;
    }

    public static boolean equals(Object a, Object b) {
        // Two nulls are equal; a null and a non-null value are not.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Tells the analytics app's meeting-history notifier that the history of this account is
     * about to be read for the given message, so it can bring it up to date first.
     */
    public static void prepareMeetingHistory(Context context, String accountName, String meetingId) {
        if (accountName == null || meetingId == null) {
            return;
        }
        // Only a change notification is sent on the notifier URI, with the account and meeting as
        // query parameters. A null observer means no registered observer is left out.
        context.getContentResolver().notifyChange(
                com.garrobex.analytics.provider.AnalyticsContract.MeetingHistory.notifierUri.buildUpon()
                        .appendQueryParameter("account_name", accountName)
                        .appendQueryParameter("meeting_id", meetingId).build(), null);
    }

    /** The length of an iCalendar duration in milliseconds (negative for a negative one). */
    public static long getDurationMillis(net.fortuna.ical4j.model.Dur dur) {
        // Weeks and days become hours, then seconds, all in long arithmetic to avoid int overflow.
        // For example, P1DT2H30M gives ((0*7+1)*24+2)*3600+30*60 = 95400 seconds.
        long seconds = ((dur.getWeeks() * 7L + dur.getDays()) * 24L + dur.getHours()) * 3600L
                + dur.getMinutes() * 60L + dur.getSeconds();
        // The sign is applied once at the end, then seconds become milliseconds: 95400 seconds
        // gives 95400000 ms.
        return (dur.isNegative() ? -seconds : seconds) * 1000L;
    }
}
