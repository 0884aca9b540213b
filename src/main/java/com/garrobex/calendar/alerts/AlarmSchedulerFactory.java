/*
 * Builds an AlarmScheduler as an anonymous class wrapping the AlarmManager taken from the given
 * context; each call returns a new wrapper.
 */
package com.garrobex.calendar.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Gives the AlarmScheduler backed by the system's AlarmManager.
 */
public final class AlarmSchedulerFactory {
    private AlarmSchedulerFactory() {
    }

    public static AlarmScheduler create(Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return new AlarmScheduler() {
            @Override
            public void set(int type, long triggerAtMillis, PendingIntent operation) {
                // Exact, and also while the device idles: a meeting must start and end on time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
                } else {
                    alarmManager.setExact(type, triggerAtMillis, operation);
                }
            }

            @Override
            public void cancel(PendingIntent operation) {
                // Removes any alarm whose PendingIntent equals operation.
                alarmManager.cancel(operation);
            }
        };
    }
}
