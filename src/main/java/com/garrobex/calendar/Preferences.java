/*
 * Reads the app's calendar settings from one private preferences file and turns the stored strings
 * into usable values, falling back to the locale or fixed defaults when a value is missing,
 * unparsable or out of range. The week start and the work week start both go through readDay, and
 * the work week start follows the week start until it is stored itself. getWorkingDays combines
 * that start with the clamped day count. setupScreen points a settings screen at the same file, so
 * what the screen writes is what these getters read.
 */
package com.garrobex.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The app's settings, all kept in the preferences file "com.garrobex.calendar_preferences".
 */
public final class Preferences {

    /**
     * Shared by getSharedPreferences and setupScreen; changing it splits the settings screen from
     * the getters.
     */
    public static final String SHARED_PREFS_NAME = "com.garrobex.calendar_preferences";

    public static final String KEY_WEEK_START_DAY = "preferences_week_start_day";
    public static final String KEY_WORK_WEEK_START_DAY = "preferences_work_week_start_day";
    public static final String KEY_WORK_WEEK_LENGTH = "preferences_work_week_length";

    /** The week start stored when the user keeps the locale's own. */
    public static final String WEEK_START_DEFAULT = "-1";

    /**
     * Used both when no length is stored and when the stored text isn't a number.
     */
    private static final int DEFAULT_WORK_WEEK_LENGTH = 5;

    private Preferences() {}

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Makes a settings screen read and write the app's preferences file.
     */
    public static void setupScreen(PreferenceScreen screen) {
        PreferenceManager manager = screen.getPreferenceManager();
        // Name and mode are both set so the screen and getSharedPreferences open the same private
        // file.
        manager.setSharedPreferencesName(SHARED_PREFS_NAME);
        manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
    }

    /**
     * The key of the summer theme flavour, the third flavour beside the manager's light and dark.
     * Activities ask for it in their constructors, before they have resources, so it is the value
     * of R.string.theme_flavour_summer and the context is not read.
     */
    public static String getSummerFlavour(Context context) {
        return "summer";
    }

    /**
     * The first day of the week as a {@link Calendar} day (SUNDAY = 1 ... SATURDAY = 7): the
     * stored choice, or the locale's when none is stored.
     */
    public static int getFirstDayOfWeek(Context context) {
        return readDay(getSharedPreferences(context), KEY_WEEK_START_DAY);
    }

    /**
     * The first day of the work week; follows the week start until one is stored.
     */
    public static int getWorkWeekStartDay(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Only a missing key falls back to the week start; a stored "-1" goes to readDay and
        // yields the locale's day even if the week start is set to, say, 2.
        if (!prefs.contains(KEY_WORK_WEEK_START_DAY)) {
            return readDay(prefs, KEY_WEEK_START_DAY);
        }
        return readDay(prefs, KEY_WORK_WEEK_START_DAY);
    }

    /**
     * The number of days of the work week, 1 to 7 (5 by default).
     */
    public static int getWorkWeekDayCount(Context context) {
        int days = DEFAULT_WORK_WEEK_LENGTH;
        String value = getSharedPreferences(context).getString(KEY_WORK_WEEK_LENGTH, null);
        if (!TextUtils.isEmpty(value)) {
            try {
                days = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                days = DEFAULT_WORK_WEEK_LENGTH;
            }
        }
        // Clamps to a real week: "0" gives 1 and "9" gives 7.
        return Math.max(1, Math.min(7, days));
    }

    /**
     * The {@link Calendar} days of the work week, starting at its first day.
     */
    public static List<Integer> getWorkingDays(Context context) {
        int day = getWorkWeekStartDay(context);
        int count = getWorkWeekDayCount(context);
        List<Integer> days = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            days.add(day);
            // Wraps Saturday (7) to Sunday (1): a start of 6 and a count of 3 give 6, 7, 1. The
            // start is always 1 to 7 from readDay, so every value stays in range.
            day = day % 7 + 1;
        }
        return days;
    }

    /**
     * The key under which a calendar is stored as the default one: its id within its profile.
     */
    public static String calendarKey(long calendarId, long profileId) {
        // Profile first, then calendar, despite the parameter order: calendar 12 in profile 0
        // gives "0:12". Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%d:%d", profileId, calendarId);
    }

    /**
     * A key naming a calendar by its account, for reports that don't know the calendar's id.
     */
    public static String getCalendarKey(String accountType, String accountName) {
        // Uses the same colon separator as calendarKey, but the account type takes the place of
        // the profile id.
        return accountType + ":" + accountName;
    }

    private static int readDay(SharedPreferences prefs, String key) {
        // With nothing stored the default "-1" is parsed and fails the range check, so the
        // locale's day is used.
        String value = prefs.getString(key, WEEK_START_DEFAULT);
        int day;
        try {
            day = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            day = -1;
        }
        // Anything outside SUNDAY (1) to SATURDAY (7), including an unparsable value turned into
        // -1, is replaced by the default locale's first day of the week.
        if (day < Calendar.SUNDAY || day > Calendar.SATURDAY) {
            day = Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek();
        }
        return day;
    }
}
