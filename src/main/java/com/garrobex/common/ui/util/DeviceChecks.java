package com.garrobex.common.ui.util;

import android.os.Build;

/**
 * Utility class with collection of static methods checking device/runtime
 * availability of some functionality.
 */
public final class DeviceChecks {

    /**
     * Don't allow instantiation. All methods are static.
     */
    private DeviceChecks() {}

    /**
     * @return whether or not the device upon which the package is running is a
     *         BlackBerry device.
     */
    public static boolean isBlackBerryDevice() {
        // The literal comes first, so a null BRAND gives false. The comparison is case-sensitive.
        return "blackberry".equals(Build.BRAND);
    }

    /**
     * @return whether or not
     *         {@link com.garrobex.runtimepermissions.RuntimePermissionsCompat} should check for
     *         runtime permissions.
     */
    public static boolean isRuntimePermissionsEnabled() {
        // This is the inverse of the Platform flag that disables runtime permissions.
        return !com.garrobex.common.Platform.isRuntimePermissionsDisabled();
    }

}
