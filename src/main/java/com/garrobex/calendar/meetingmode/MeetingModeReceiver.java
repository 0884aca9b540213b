/*
 * Receives meeting mode triggers and passes them on to MeetingModeService. sendDelayedAction
 * schedules a broadcast to this receiver, carrying ACTION 0, while the feature is enabled or the
 * opt-in has not yet been notified. onReceive checks availability and permissions, looks up the
 * current profile, and then either routes provider changes to the unmanaged profile or starts the
 * service as a wakeful service with an ACTION extra.
 */
package com.garrobex.calendar.meetingmode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.garrobex.calendar.AfwUtils;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.PermissionUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.common.logging.Logger;
import com.garrobex.intentrouter.IntentRouter;
import com.garrobex.profile.ProfileValue;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.PermissionRequestListener;
import com.garrobex.runtimepermissions.RuntimePermission;

public class MeetingModeReceiver extends WakefulBroadcastReceiver implements PermissionRequestListener {

    private static final String TAG = "MeetingModeReceiver";

    /**
     * new Handler() binds to the calling thread's Looper, so callers must be on a thread that has
     * one. The context is captured by the delayed runnable.
     */
    public static void sendDelayedAction(final Context context, int delayMs) {

        SharedPreferences prefs = Preferences.getSharedPreferences(context);
        boolean meetingModeEnabled = prefs.getBoolean("preferences_meeting_mode_enabled", false);
        boolean optInNotified = prefs.getBoolean("meeting_mode_opt_in_notified", false);

        if (meetingModeEnabled || !optInNotified) { // also runs while the opt-in notification is still pending
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent serviceIntent = new Intent(context, MeetingModeReceiver.class);
                    serviceIntent.putExtra("ACTION", 0);
                    context.sendBroadcast(serviceIntent);
                }
            }, delayMs);
        }
    }

    @Override
    public void onComplete(PermissionRequest pr) {
        Logger.debug(TAG, "Permission granted");
    }


    @Override
    public void onGranted(PermissionRequest request, RuntimePermission[] grantedPerms) {
        Logger.debug(TAG, "Optional permission denied");

    }

    @Override
    public void onDenied(PermissionRequest request, RuntimePermission[] deniedPerms) {
        Logger.debug(TAG, "Essential Permission Denied");
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Each later branch returns without starting the service if availability or permissions
        // are missing.
        Logger.info(TAG, "onReceive: action=%s intent=%s", intent.getAction(), intent);

        if (!CalendarUtils2.isBbciAvailable(context)) {
            Logger.warn(TAG, "bbci missing or wrong version");
            return;
        } else if (!PermissionUtils.hasImplicitPermissions(context)) {
            Logger.info(TAG, "requesting permissions");
            // The permission request carries an intent addressed to this receiver, with no extras.
            Intent thisIntent = new Intent(context, MeetingModeReceiver.class);
            PermissionUtils.requestImplicitPermissionsWithIntent(context, this, thisIntent, 0, true);
            return;
        } else {
            String action = intent.getAction();
            final ProfileValue fg = AfwUtils.getProfileById(AfwUtils.getCurrentProfileId(context));
            // When isInvalid is false, only ACTION_PROVIDER_CHANGED leads anywhere: the service
            // intent is routed to the unmanaged profile, and other actions are dropped.
            if (!fg.isInvalid(context)) {
                if (action != null && action.equals(Intent.ACTION_PROVIDER_CHANGED)) {
                    Intent serviceIntent = new Intent(context, MeetingModeService.class);
                    long fgProfileId = AfwUtils.getUnmanagedProfileId(context);
                    ProfileValue unmanaged = ProfileValue.fromSerialNumber(fgProfileId);
                    IntentRouter.route(context, unmanaged, serviceIntent);
                }
            } else {
                // The extra picks the service action. A ringer change sends 128 plus the original
                // extras. A broadcast without ACTION sends 0. Any other sends its own extras, so
                // the ACTION 0 from sendDelayedAction or savePreferences passes through unchanged.
                int actionType = intent.getIntExtra("ACTION", -1);
                Intent serviceIntent = new Intent(context, MeetingModeService.class);
                if (action != null && action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                    serviceIntent.putExtra("ACTION", 128);
                    serviceIntent.putExtras(intent);
                } else if (actionType == -1) {
                    serviceIntent.putExtra("ACTION", 0);
                } else {
                    serviceIntent.putExtras(intent);
                }
                serviceIntent.putExtra("TRIGGERED_FROM_RECEIVER", true);
                // The ACCOUNTS_CHANGED marker is set only for provider-change broadcasts.
                if (action != null && action.equals(Intent.ACTION_PROVIDER_CHANGED)) {
                    serviceIntent.putExtra("ACCOUNTS_CHANGED", 1);
                }
                // WakefulBroadcastReceiver holds a wake lock until the service calls
                // completeWakefulIntent with this intent.
                startWakefulService(context, serviceIntent);
            }
        }
    }
}
