/*
 * Checks how the Preferences getters read the stored week and work-week settings. Each test writes
 * raw strings into the preferences file opened in setUp. The getters are then expected to parse
 * those strings, clamp them or fall back to the locale, and build the working-day list from the
 * start day and the length.
 */
package com.garrobex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private Context context;
    private SharedPreferences prefs;
    /**
     * The default locale at setUp, put back in tearDown because Locale.setDefault changes it for
     * the whole JVM and would otherwise leak into later tests.
     */
    private Locale locale;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The getters are expected to read this same file, so values put here act as the user's
        // stored choices.
        prefs = context.getSharedPreferences("com.garrobex.calendar_preferences", Context.MODE_PRIVATE);
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void weekStartsFollowTheLocaleUntilChosen() {
        Locale.setDefault(Locale.US);
        assertEquals(Calendar.SUNDAY, Preferences.getFirstDayOfWeek(context));
        Locale.setDefault(Locale.GERMANY);
        assertEquals(Calendar.MONDAY, Preferences.getFirstDayOfWeek(context));
        // The work week follows the week start until one of its own is stored.
        assertEquals(Calendar.MONDAY, Preferences.getWorkWeekStartDay(context));

        // Calendar.SATURDAY is 7, so a stored "7" is taken as it is.
        prefs.edit().putString("preferences_week_start_day", "7").commit();
        assertEquals(Calendar.SATURDAY, Preferences.getFirstDayOfWeek(context));
        // Both "-1" and "9" lie outside Calendar.SUNDAY (1) to Calendar.SATURDAY (7), so both fall
        // back to the locale's start, which is still Monday under Locale.GERMANY.
        prefs.edit().putString("preferences_week_start_day", "-1").commit();
        assertEquals(Calendar.MONDAY, Preferences.getFirstDayOfWeek(context));
        prefs.edit().putString("preferences_week_start_day", "9").commit();
        assertEquals(Calendar.MONDAY, Preferences.getFirstDayOfWeek(context));
    }

    @Test
    public void workWeekIsFiveDaysAndWrapsPastSaturday() {
        // Start 2 is Calendar.MONDAY, and with no stored length the week runs five days, from 2
        // through 6.
        prefs.edit().putString("preferences_work_week_start_day", "2").commit();
        assertEquals(5, Preferences.getWorkWeekDayCount(context));
        assertEquals(Arrays.asList(2, 3, 4, 5, 6), Preferences.getWorkingDays(context));

        // Start 6 with length 4 gives 6 and 7, then wraps to 1 and 2 instead of going on to 8 and
        // 9.
        prefs.edit().putString("preferences_work_week_start_day", "6")
                .putString("preferences_work_week_length", "4").commit();
        assertEquals(Arrays.asList(6, 7, 1, 2), Preferences.getWorkingDays(context));

        // A length over 7 is clamped to 7, and a value that does not parse as a number falls back
        // to the default of 5.
        prefs.edit().putString("preferences_work_week_length", "12").commit();
        assertEquals(7, Preferences.getWorkWeekDayCount(context));
        prefs.edit().putString("preferences_work_week_length", "five").commit();
        assertEquals(5, Preferences.getWorkWeekDayCount(context));
    }

    @Test
    public void defaultCalendarKeyTellsProfilesApart() {
        // Swapping the two arguments must give a different key, so a key built as a plain sum
        // would fail here: 3 + 10 and 10 + 3 collide.
        assertEquals(Preferences.calendarKey(3, 10), Preferences.calendarKey(3, 10));
        assertNotEquals(Preferences.calendarKey(3, 10), Preferences.calendarKey(10, 3));
        assertEquals("summer", Preferences.getSummerFlavour(context));
    }
}
