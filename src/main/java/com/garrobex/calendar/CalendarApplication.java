package com.garrobex.calendar;

import android.app.Application;
import android.content.Context;

import com.garrobex.theme.ThemeManager;

/**
 * The application. It builds the theme manager before any activity exists (SplashActivity asks
 * for it in its constructor) and starts the parts that need the user's permissions once they are
 * granted.
 */
public class CalendarApplication extends Application {

    private static final String TAG = "CalendarApplication";

    private static boolean initialized;

    @Override
    public void onCreate() {
        super.onCreate();
        ThemeManager.getInstance(this);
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
    }

    static synchronized boolean isInitialized() {
        return initialized;
    }
}
