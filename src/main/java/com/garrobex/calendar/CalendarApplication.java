/*
 * Sets up process-wide services when the process starts, and defers the start-up that needs the
 * calendar to a static initialize that runs once and that permission code calls. The run-once rule
 * rests on a static flag that is checked and set under the class lock. The class also answers the
 * reminder-dialog queries from the common concierge code: whether to show the dialog, whether it
 * can be dismissed, and whether the app is in front.
 */
package com.garrobex.calendar;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.garrobex.calendar.telemetry.TelemetryAlarm;
import com.garrobex.calendar.telemetry.TelemetryScheduler;
import com.garrobex.calendar.telemetry.TelemetryUtils;
import com.garrobex.common.NagPolicy;
import com.garrobex.common.ui.concierge.ConciergeUtils;
import com.garrobex.shortcut.ShortcutManager;
import com.garrobex.theme.ThemeManager;

/**
 * The application. It builds the theme manager before any activity exists (SplashActivity asks
 * for it in its constructor) and the keyboard shortcut manager, starts telemetry, and once the user's permissions are granted
 * schedules the daily telemetry of calendar use, which reads the calendar.
 */
public class CalendarApplication extends Application implements ConciergeUtils.NagOptions {

    private static final String TAG = "CalendarApplication";

    /**
     * Static, so it holds for the whole process; it is set before the setup runs, so if that setup
     * throws, later calls still return at once.
     */
    private static boolean initialized;

    @Override
    public void onCreate() {
        super.onCreate();
        ThemeManager.getInstance(this);
        TelemetryUtils.initialize(this);
        // The keyboard shortcuts of the home and event screens need the manager; a list view may
        // have made it already.
        if (ShortcutManager.getInstance() == null) {
            ShortcutManager.init(this);
        }
    }

    /**
     * Called each time the permissions are found granted; the start-up runs once.
     */
    public static void onPermissionsGranted(Context context) {
        initialize(context);
    }

    /**
     * Starts what needs the calendar permissions. Later calls do nothing.
     */
    public static synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        LogUtils.info(TAG, "initialize");
        // Both take the application context, so neither holds on to the calling activity.
        new TelemetryAlarm(context.getApplicationContext());
        new TelemetryScheduler().registerScreenReceiver(context.getApplicationContext());
    }

    /** The purchase reminder ("nag") of the licence check is shown unless the policy leaves it out. */
    @Override
    public boolean shouldShowNag() {
        return !NagPolicy.isNagSuppressed();
    }

    /** The user may close the reminder and go on using the unpaid app. */
    @Override
    public boolean isCancelable() {
        return true;
    }

    /** Whether one of the app's screens is in front of the user. */
    @Override
    public boolean isInForeground() {
        final ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(process);
        // Only IMPORTANCE_FOREGROUND counts; a process that is merely visible or running a service
        // reports false.
        return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
