/*
 * Checks that UserTimezone.getCurrentOrCreate follows the device-zone and custom-zone settings,
 * both while UserTimezoneService is bound and after it is destroyed, and that calendarForDateKey
 * builds midnight in that zone. The test empties the static connections map so only its own
 * service reacts to the setting changes, then puts back the saved entries and UserTimezone.current
 * at the end.
 */
package com.garrobex.calendar.settings.usertimezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.Preferences;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UserTimezoneTest {

    @Test
    @SuppressWarnings("unchecked")
    public void zoneComesFromTheSettingsAndFollowsTheirChanges() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = Preferences.getSharedPreferences(context);
        // Connections that earlier tests' screens and services left behind would hear this test's changes.
        Field field = UserTimezoneConnection.class.getDeclaredField("connections");
        field.setAccessible(true);
        // The field is static, so get(null) returns the live map; the later clear and putAll act
        // on the shared map itself, not a copy.
        Map<?, ?> connections = (Map<?, ?>) field.get(null);
        Map<Object, Object> leftByEarlierTests = new HashMap<Object, Object>(connections);
        UserTimezone currentLeftByEarlierTests = UserTimezone.current;
        connections.clear();
        // While the service is bound, the shared zone follows each settings change at once.
        ServiceController<UserTimezoneService> service = Robolectric.buildService(UserTimezoneService.class).create();
        // buildService().create() only runs onCreate, so onBind is called by hand; being bound is
        // what makes the zone track each commit.
        service.get().onBind(new Intent());
        assertTrue(UserTimezone.getCurrentOrCreate(context).isDefault());
        assertEquals(TimeZone.getDefault().getID(), UserTimezone.getCurrentOrCreate(context).getId());
        // The device-zone switch must be off for the stored custom zone to take effect.
        prefs.edit().putBoolean("preferences_device_tz_enabled", false)
                .putString("preferences_custom_tz", "Pacific/Auckland").commit();
        assertEquals("Pacific/Auckland", UserTimezone.getCurrentOrCreate(context).getId());

        // A date key becomes midnight of that date in the user's zone.
        Calendar calendar = UserTimezone.calendarForDateKey(context, new DateKey(2026, 0, 1), true);
        assertEquals("Pacific/Auckland", calendar.getTimeZone().getID());
        assertEquals(0, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(1, calendar.get(Calendar.DAY_OF_MONTH));

        // Turning the device zone back on makes the zone the default again while the custom zone
        // stays stored.
        prefs.edit().putBoolean("preferences_device_tz_enabled", true).commit();
        assertTrue(UserTimezone.getCurrentOrCreate(context).isDefault());

        // Unbound, the zone is read from the settings on each call.
        service.destroy();
        // With the service gone, this commit is still seen on the next call, and the Auckland
        // value stored earlier comes back.
        prefs.edit().putBoolean("preferences_device_tz_enabled", false).commit();
        UserTimezone zone = UserTimezone.getCurrentOrCreate(context);
        assertFalse(zone.isDefault());
        assertEquals("Pacific/Auckland", zone.getId());
        UserTimezone.current = currentLeftByEarlierTests;
        ((Map<Object, Object>) connections).putAll(leftByEarlierTests);
    }
}
