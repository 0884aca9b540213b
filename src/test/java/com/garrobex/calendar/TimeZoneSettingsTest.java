/*
 * Exercises the time zone setting. CalendarUtils2.setTimeZone reports whether the choice changed
 * and stores it in the shared preferences, and getTimeZone and formatDateRange then use it. When
 * the process-wide settings are loaded again, the zone kept in the calendar store's cache
 * overrides the preferences. The last test checks that building CalendarUtils.CalConfigActivity
 * sends the user on to the main settings screen.
 */
package com.garrobex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.garrobex.calendar.ui.settings.MainSettingsActivity;
import com.garrobex.stubs.Hosts;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneSettingsTest {

    @Test
    public void chosenZoneIsKeptAndUsedUntilAutoIsChosenAgain() {
        Hosts.register();
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = Preferences.getSharedPreferences(context);

        // The first call changes the zone and returns true. Repeating the same zone, or passing an
        // empty name, returns false and leaves the stored zone as it was.
        assertTrue(CalendarUtils2.setTimeZone(context, "Asia/Kolkata"));
        assertFalse(CalendarUtils2.setTimeZone(context, "Asia/Kolkata"));
        assertFalse(CalendarUtils2.setTimeZone(context, ""));
        assertEquals("Asia/Kolkata", CalendarUtils2.getTimeZone(context, null));
        // The fallback passed is the opposite of the expected value, so the check only passes if
        // the setting was really written.
        assertFalse(prefs.getBoolean("preferences_device_tz_enabled", true));
        assertEquals("Asia/Kolkata", prefs.getString("preferences_custom_tz", null));
        // 0 ms is 05:30 in India: ranges are shown in the chosen zone, or in UTC when asked.
        String shown = CalendarUtils2.formatDateRange(context, 0, 0, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR);
        // India is 5 h 30 min ahead of UTC, so the epoch instant formats as 05:30 there, while
        // FORMAT_UTC in the next call ignores the chosen zone.
        assertEquals("05:30", shown);
        assertEquals("00:00", CalendarUtils2.formatDateRange(context, 0, 0,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_UTC));

        // "auto" switches to the device zone, which Time.getCurrentTimezone reports, and sets the
        // device flag back to true.
        assertTrue(CalendarUtils2.setTimeZone(context, "auto"));
        assertEquals(Time.getCurrentTimezone(), CalendarUtils2.getTimeZone(context, null));
        assertTrue(prefs.getBoolean("preferences_device_tz_enabled", false));
        // Leaving auto always counts as a change, even back to the stored zone.
        assertTrue(CalendarUtils2.setTimeZone(context, "Asia/Kolkata"));
        assertTrue(CalendarUtils2.setTimeZone(context, "auto"));
    }

    @Test
    public void theStoresSettingWinsOnLoadAndIsKept() throws Exception {
        Hosts.register();
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = Preferences.getSharedPreferences(context);
        prefs.edit().putBoolean("preferences_device_tz_enabled", true).commit();
        ContentValues home = new ContentValues();
        home.put("value", "home");
        // Two cache rows, one setting the type to home and one naming the instance zone, give the
        // store its own zone, which differs from the one in the preferences.
        context.getContentResolver().update(CalendarContract.CalendarCache.URI, home, "key=?",
                new String[] {"timezoneType"});
        ContentValues zone = new ContentValues();
        zone.put("value", "Europe/Oslo");
        context.getContentResolver().update(CalendarContract.CalendarCache.URI, zone, "key=?",
                new String[] {"timezoneInstances"});
        // The settings are shared by the process; make the next call load them again.
        Field needsLoad = CalendarUtils.TimeZoneSettings.class.getDeclaredField("mNeedsLoad");
        needsLoad.setAccessible(true);
        // The field is static, so setBoolean takes null as its target.
        needsLoad.setBoolean(null, true);

        // This first call's result is not checked. The test asserts only on the second call and on
        // the preferences, which are expected to have been rewritten to match the store.
        CalendarUtils2.getTimeZone(context, null);
        assertEquals("Europe/Oslo", CalendarUtils2.getTimeZone(context, null));
        assertFalse(prefs.getBoolean("preferences_device_tz_enabled", true));
        assertEquals("Europe/Oslo", prefs.getString("preferences_custom_tz", null));
        // Puts the shared setting back to auto so the store's zone does not carry over into other
        // tests in the same process.
        CalendarUtils2.setTimeZone(context, "auto");
    }

    @Test
    public void theZoneNotificationsActionOpensTheSettings() {
        Hosts.register();
        CalendarUtils.CalConfigActivity activity =
                Robolectric.buildActivity(CalendarUtils.CalConfigActivity.class).setup().get();

        Intent settings = Shadows.shadowOf(activity).getNextStartedActivity();
        // Building the activity through setup() is enough for it to start the settings screen; no
        // click is needed.
        assertEquals(MainSettingsActivity.class.getName(), settings.getComponent().getClassName());
    }
}
