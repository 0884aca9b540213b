/*
 * Stand-in for the infrastructure app com.garrobex.infrastructure as the package manager sees it
 * once installed: its package, label and the permissions it asks for, with their grant state. The
 * app's concierge (com.garrobex.concierge.ConciergeManager) reads exactly this to decide whether
 * the infrastructure app can serve it. Not part of the app and never in its manifest: tests and
 * Launch install it with
 *     Shadows.shadowOf(context.getPackageManager()).installPackage(InfrastructureAppStandIn.packageInfo(true));
 */
package com.garrobex.stubs;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

public final class InfrastructureAppStandIn {

    public static final String PACKAGE = "com.garrobex.infrastructure";

    /** The permissions the infrastructure app asks for. */
    static final String[] PERMISSIONS = {
        Manifest.permission.INTERNET,
        Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.READ_CONTACTS,
    };

    private InfrastructureAppStandIn() {
    }

    /**
     * @param granted whether the user has granted the app the permissions it asks for
     */
    public static PackageInfo packageInfo(final boolean granted) {
        final ApplicationInfo app = new ApplicationInfo();
        app.packageName = PACKAGE;
        app.name = PACKAGE + ".InfrastructureApplication";
        app.nonLocalizedLabel = "Infrastructure services";
        app.enabled = true;
        app.flags = ApplicationInfo.FLAG_INSTALLED;

        final PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "1.0";
        info.applicationInfo = app;
        info.requestedPermissions = PERMISSIONS.clone();
        info.requestedPermissionsFlags = new int[PERMISSIONS.length];
        for (int i = 0; i < PERMISSIONS.length; i++) {
            // INTERNET is a normal permission, granted at install.
            info.requestedPermissionsFlags[i] = PackageInfo.REQUESTED_PERMISSION_REQUIRED
                | (granted || i == 0 ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0);
        }
        return info;
    }
}
