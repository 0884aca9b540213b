/*
 * Schedules a daily inexact alarm that broadcasts back to this receiver, and each delivery flushes
 * pending telemetry. The no-argument constructor lets the system create the receiver for a
 * broadcast, while the Context constructor only schedules the alarm.
 */
package com.garrobex.calendar.telemetry;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.garrobex.calendar.CalendarUtils2;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TelemetryAlarm extends BroadcastReceiver {

    public TelemetryAlarm(){
    }

    public TelemetryAlarm(Context context){
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TelemetryAlarm.class);
        // Reusing request code 0 and an identical intent with FLAG_UPDATE_CURRENT yields the same
        // PendingIntent, so scheduling again replaces the earlier alarm instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        GregorianCalendar calendarStart = new GregorianCalendar();
        GregorianCalendar calendarEnd = new GregorianCalendar();
        // First run at 3 AM the next day, then once a day
        CalendarUtils2.truncateToDay(calendarEnd);
        calendarEnd.add(Calendar.DAY_OF_MONTH, 1);
        calendarEnd.add(Calendar.HOUR_OF_DAY, 3);
        // The alarm runs on the elapsed clock, so the wall-clock gap from now to 03:00 tomorrow is
        // added to elapsed realtime. For example, scheduling at 22:00 gives a gap of 5 hours.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + calendarEnd.getTimeInMillis() - calendarStart.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        TelemetryScheduler.sendPendingTelemetry(context);
    }
}
