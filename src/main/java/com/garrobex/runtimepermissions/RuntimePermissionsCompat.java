/*
 * Routes a request to PermissionManager when DeviceChecks reports runtime permissions as enabled.
 * Otherwise it marks every permission Granted on the spot and calls the listener directly. On that
 * second path a request without a listener gets no callback, and its PendingIntent is not sent.
 */
package com.garrobex.runtimepermissions;

import com.garrobex.common.ui.util.DeviceChecks;

/**
 * Sends a {@link PermissionRequest} to the {@link PermissionManager} where the platform checks
 * runtime permissions; elsewhere every permission counts as granted and the request completes
 * at once.
 */
public final class RuntimePermissionsCompat {

    private RuntimePermissionsCompat() {
    }

    public static void requestPermission(PermissionRequest request) {
        if (DeviceChecks.isRuntimePermissionsEnabled()) {
            PermissionManager.requestPermission(request);
        } else {
            for (RuntimePermission permission : request.getRuntimePermissions()) {
                permission.setState(RuntimePermission.PermissionState.Granted);
            }
            if (request.getListener() != null) {
                request.getListener().onComplete(request);
            }
        }
    }
}
