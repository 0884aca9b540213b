package com.garrobex.runtimepermissions;

/**
 * Listener interface for results of runtime permissions requests to the {@link
 * PermissionManager}.
 */
public interface PermissionRequestListener {

    /**
     * Event fired when every {@link RuntimePermission} requested by the
     * {@link PermissionRequest} is granted.
     *
     * @param request the original {@link PermissionRequest} that was submitted.
     */
    void onComplete(PermissionRequest request);

    /**
     * Event fired when some requested permissions are not granted yet but none of them
     * is denied.
     *
     * @param request           the original {@link PermissionRequest} that was submitted.
     * @param permissionsWeAsked array of the requested {@link RuntimePermission} instances that
     *                           are not granted.
     */
    void onGranted(
            PermissionRequest request,
            RuntimePermission[] permissionsWeAsked
    );

    /**
     * Event fired when at least one requested permission is denied.
     *
     * @param request           the original {@link PermissionRequest} that was submitted
     * @param permissionWeAsked array of the requested {@link RuntimePermission} instances that
     *                          are not granted.
     */
    void onDenied(PermissionRequest request, RuntimePermission[] permissionWeAsked);
}
