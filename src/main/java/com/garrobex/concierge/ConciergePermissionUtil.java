/*
 * Static gatekeeping for activities. First it checks the infrastructure app and sends the user to
 * its explanation screen if needed. Then it checks the activity's runtime permissions. When some
 * are missing it asks for them and, once the request completes, starts a copy of the activity's
 * intent again so that the new instance runs the checks once more.
 */
package com.garrobex.concierge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.PermissionRequestListener;
import com.garrobex.runtimepermissions.RuntimePermission;

import java.util.ArrayList;

/**
 * The checks an activity makes before it runs: first the infrastructure app, then the app's own
 * permissions.
 */
public final class ConciergePermissionUtil {

    private ConciergePermissionUtil() {
    }

    /**
     * @return whether the infrastructure app can serve this app. When it cannot (missing, disabled
     *         or lacking its permissions) the user is sent to the screen that explains it.
     */
    public static boolean hasPermissions(Activity activity) {
        // This is a package-manager lookup on the calling thread.
        boolean granted = ConciergeManager.getInstance().checkPermissions(activity).isGranted();
        if (!granted) {
            // The screen is launched from the activity, so the caller only needs to act on the
            // returned false.
            PermissionManager.launchPermissionActivity(activity);
        }
        return granted;
    }

    /**
     * Checks the infrastructure app and then the given permissions. When some are not granted
     * they are asked for, and once they all are the activity is started again with its own
     * intent; until then this returns false.
     *
     * @param recheck ask the system only, ignoring grant states the app has stored
     */
    public static boolean checkPermissions(final Activity activity, ArrayList<RuntimePermission> permissions,
                                           boolean recheck) {
        // The infrastructure check comes first; the app's own permissions are never asked for
        // while it fails.
        if (!hasPermissions(activity)) {
            return false;
        }

        boolean granted;
        if (recheck) {
            // With recheck, only the permission names are handed on.
            ArrayList<String> names = new ArrayList<String>();
            for (RuntimePermission permission : permissions) {
                names.add(permission.getName());
            }
            granted = PermissionManager.areAllGranted(activity, names);
        } else {
            granted = PermissionManager.areAllGranted(activity, permissions);
        }
        if (granted) {
            return true;
        }

        // The callback keeps the application context, so the restart does not depend on this
        // activity instance still being around.
        final Context appContext = activity.getApplicationContext();
        // A copy, so adding the flag below leaves the activity's own intent unchanged.
        final Intent restart = new Intent(activity.getIntent());
        PermissionManager.requestPermission(new PermissionRequest.PermissionRequestBuilder(activity, permissions,
                new PermissionRequestListener() {
                    @Override
                    public void onComplete(PermissionRequest request) {
                        // Required when an activity is started from a non-activity context.
                        restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Runs on completion whatever the outcome of the request; the restarted
                        // activity calls this method again and decides.
                        appContext.startActivity(restart);
                    }

                    @Override
                    public void onGranted(PermissionRequest request, RuntimePermission[] permissionsWeAsked) {
                    }

                    @Override
                    public void onDenied(PermissionRequest request, RuntimePermission[] permissionWeAsked) {
                    }
                })
                .setImplicit(true)
                .setShowRationale(true)
                .build());
        // false means the request is pending; the caller should stop its own start-up, because a
        // new instance will follow.
        return false;
    }
}
