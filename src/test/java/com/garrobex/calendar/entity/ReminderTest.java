/*
 * Checks that Reminder.formatLabel names the offset in the largest unit that divides it evenly and
 * appends the delivery method's label, with unknown methods shown as a notification.
 */
package com.garrobex.calendar.entity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.CalendarContract.Reminders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Test
    public void labelsPickTheLargestWholeUnitAndTheMethod() {
        final Context context = RuntimeEnvironment.getApplication();
        // Zero minutes reads "At start". 90 is not a whole hour, so it stays in minutes. 1500 is
        // 25 hours but not whole days (1440 per day), so it stops at hours. 2880 is exactly 2
        // days. Method 99 is not a known method and falls back to "Notification".
        assertEquals("At start (Notification)", Reminder.formatLabel(context, 0, Reminders.METHOD_ALERT));
        assertEquals("90 minutes (Email)", Reminder.formatLabel(context, 90, Reminders.METHOD_EMAIL));
        assertEquals("2 hours (Alarm)", Reminder.formatLabel(context, 120, Reminders.METHOD_ALARM));
        assertEquals("25 hours (SMS)", Reminder.formatLabel(context, 1500, Reminders.METHOD_SMS));
        assertEquals("2 days (Notification)", Reminder.formatLabel(context, 2880, 99));
    }
}
