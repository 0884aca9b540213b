package com.garrobex.calendar;

import android.app.Application;
import android.content.Context;

import com.garrobex.calendar.telemetry.TelemetryAlarm;
import com.garrobex.calendar.telemetry.TelemetryUtils;
import com.garrobex.shortcut.ShortcutManager;
import com.garrobex.theme.ThemeManager;

/**
 * The application. It builds the theme manager before any activity exists (SplashActivity asks
 * for it in its constructor) and the keyboard shortcut manager, starts telemetry, and once the user's permissions are granted
 * schedules the daily telemetry of calendar use, which reads the calendar.
 */
public class CalendarApplication extends Application {

    private static final String TAG = "CalendarApplication";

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
        new TelemetryAlarm(context.getApplicationContext());
    }

}
