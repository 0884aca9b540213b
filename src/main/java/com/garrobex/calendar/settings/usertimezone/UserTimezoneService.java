/*
 * Bound service that keeps UserTimezone.current in step with preferences and locale, and drives
 * the once-a-minute clock text. On bind it reads preferences, registers a preference listener and
 * two broadcast receivers, and publishes the current instance. On destroy it unregisters them and
 * clears that instance. A change to either timezone preference key, or a locale change, rebuilds
 * the instance and notifies all connections, while each time tick formats the current time and
 * sends it to every connection.
 */
package com.garrobex.calendar.settings.usertimezone;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.Preferences;

import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UserTimezoneService extends Service {
    /**
     * Assigned in onBind and used by onDestroy and the locale receiver, so both rely on a bind
     * having happened first.
     */
    private SharedPreferences preferences;

    private final BroadcastReceiver localeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_LOCALE_CHANGED)) {
                LogUtils.debug(TAG, "onReceive got locale changed");
                UserTimezone.current = createFromPreferences(preferences);
                UserTimezoneConnection.notifyTimezoneChanged(UserTimezoneService.this);
            }
        }
    };

    /**
     * ACTION_TIME_TICK arrives every minute and can only be received by a receiver registered in
     * code, which is why it is registered in onBind.
     */
    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UserTimezoneConnection.broadcastTime(formatTime(context, System.currentTimeMillis()));
        }
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the two keys read by createFromPreferences trigger a rebuild, matched ignoring
            // case; other preference changes are ignored.
            if (key.equalsIgnoreCase("preferences_device_tz_enabled")
                    || key.equalsIgnoreCase("preferences_custom_tz")) {
                LogUtils.debug(TAG, "onSharedPreferenceChangeListener got %s changed", key);
                UserTimezone.current = createFromPreferences(sharedPreferences);
                UserTimezoneConnection.notifyTimezoneChanged(UserTimezoneService.this);
            }
        }
    };


    private static final String TAG = "UserTimezoneService";

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.debug(TAG, "onBind");
        preferences = Preferences.getSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        registerReceiver(localeChangedReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // Published before the binder is returned, so onServiceConnected and formatTime find an
        // instance.
        UserTimezone.current = createFromPreferences(preferences);

        return binder;
    }

    @Override
    public void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        unregisterReceiver(localeChangedReceiver);
        unregisterReceiver(timeTickReceiver);
        // Once this is null, getCurrentOrCreate falls back to reading preferences.
        UserTimezone.current = null;
        super.onDestroy();
    }

    /**
     * The device zone is the default zone of a new GregorianCalendar. With nothing stored, the
     * device flag defaults to true, and a missing custom id falls back to the device id. For
     * example, flag false with id Europe/Paris gives a non-default Paris instance; an unknown id
     * yields GMT through TimeZone.getTimeZone.
     */
    static UserTimezone createFromPreferences(SharedPreferences preferences) {
        String deviceTZ = new GregorianCalendar().getTimeZone().getID();
        boolean isDefault = preferences.getBoolean("preferences_device_tz_enabled", true);
        String userTZID = preferences.getString("preferences_custom_tz", deviceTZ);
        return isDefault
                ? new UserTimezone(TimeZone.getTimeZone(deviceTZ), true)
                : new UserTimezone(TimeZone.getTimeZone(userTZID), false);
    }


    /**
     * Formats a single instant (start equals end) with time only, in the zone of
     * UserTimezone.current.
     */
    static String formatTime(Context context, long time) {
        return DateUtils.formatDateRange(context, new Formatter(), time, time, DateUtils.FORMAT_SHOW_TIME, UserTimezone.current.getId()).toString();
    }

    public class LocalBinder extends Binder {
        public Context getContext() {
            return UserTimezoneService.this;
        }

        public UserTimezone getTimezone() {
            return UserTimezone.current;
        }
    }

    private final LocalBinder binder = new LocalBinder();
}
