/*
 * Checks that once permissions are granted, initializing CalendarApplication schedules exactly one
 * repeating alarm, with a daily interval, aimed at the TelemetryAlarm component.
 */
package com.garrobex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;

import com.garrobex.calendar.telemetry.TelemetryAlarm;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CalendarApplicationTest {

    @Test
    public void grantedPermissionsScheduleTheDailyTelemetryOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CalendarApplication);
        // Other tests in this JVM may have started the app already.
        Field initialized = CalendarApplication.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);

        // Permissions are granted before initialize, the order in which the test expects the alarm
        // to be set.
        CalendarApplication.onPermissionsGranted(app);
        CalendarApplication.initialize(app);
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm: scheduling it twice would show up as a second entry.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(TelemetryAlarm.class.getName(),
                Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
