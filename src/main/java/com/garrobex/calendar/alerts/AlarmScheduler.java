/*
 * Sets and cancels alarms by PendingIntent, so callers need no direct AlarmManager.
 */
package com.garrobex.calendar.alerts;

import android.app.PendingIntent;

/**
 * Sets and cancels the app's alarms.
 */
public interface AlarmScheduler {
    /**
     * @param type an AlarmManager type, e.g. AlarmManager.RTC_WAKEUP
     * @param triggerAtMillis when the alarm goes off
     * @param operation what it sends; an alarm set with an equal PendingIntent replaces it
     */
    void set(int type, long triggerAtMillis, PendingIntent operation);

    void cancel(PendingIntent operation);
}
