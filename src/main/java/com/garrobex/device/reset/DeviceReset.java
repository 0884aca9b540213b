/*
 * Clears this app's stored data when a device-reset broadcast arrives. Receiver validates the
 * broadcast, builds a ResetConfig from the reset XML resource and hands it to performReset.
 * performReset runs the full user-data clear when that flag is set; otherwise, when asked, it only
 * clears the default shared preferences.
 */
package com.garrobex.device.reset;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.garrobex.common.logging.Logger;

public class DeviceReset {

    private static void clearSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Logger.info("DeviceReset", "Clearing default shared preference data");
        // apply() commits the cleared preferences asynchronously.
        sharedPreferences.edit().clear().apply();
    }

    private static void clearAppUserData(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager nothing is cleared and nothing is logged.
        if (am != null) {
            Logger.info("DeviceReset", "Clearing application user data");
            am.clearApplicationUserData();
        }
    }

    /**
     * Only one branch runs, so with both flags set only the full user-data clear happens; with
     * neither set nothing is cleared.
     */
    public static void performReset(Context context, ResetConfig config) {
        if (config.clearAppData) {
            clearAppUserData(context);
        } else if (config.clearSharedPrefs) {
            clearSharedPreferences(context);
        }
    }

    public static final class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception, including the NullPointerException from a failed checkNotNull, is
            // logged here instead of leaving onReceive.
            try {
                com.google.common.base.Preconditions.checkNotNull(context, "Received broadcast context is null");
                com.google.common.base.Preconditions.checkNotNull(intent, "Received broadcast intent is null");

                String action = intent.getAction();
                com.google.common.base.Preconditions.checkNotNull(action, "Received broadcast intent action is null");

                PackageManager packageManager = context.getPackageManager();

                // Acts only on the reset action on a device that reports the reset system feature;
                // any other action is logged and ignored.
                if ("tcl.intent.action.LAUNCH_DEVICE_RESET".equals(action)
                        && packageManager.hasSystemFeature("tcl.software.device_reset")) {
                    Logger.info("DeviceReset", "Device reset broadcast received for %s", context.getPackageName());

                    // The reset also requires Build.BRAND to equal the expected brand string;
                    // other brands only log a warning.
                    if ("blackberry".equals(Build.BRAND)) {
                        DeviceReset.performReset(context, new ResetConfig.Builder(context, ResetResources.Xml.device_reset_configuration).build());
                    } else {
                        Logger.warn("DeviceReset", "Invalid platform, ignoring the device reset");
                    }
                } else {
                    Logger.warn("DeviceReset", "Unhandled intent action: %s", action);
                }
            } catch (Exception exception) {
                Logger.exception("DeviceReset", exception, "Unhandled exception in onReceive");
            }
        }
    }
}
