package com.garrobex.runtimepermissions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.List;

/**
 * <p>A class containing utility methods related to permissions.</p>
 */
abstract class PermissionUtils {

    /**
     * Determines if all results in <code>grantResults</code>
     * are {@link PackageManager#PERMISSION_GRANTED}.
     *
     * @param grantResults PERMISSION_GRANTED or PERMISSION_DENIED for each
     *                     {@link android.Manifest.permission} constant.
     * @return true if there is at least one result and all permissions were granted, false otherwise
     */
    static boolean allGranted(int[] grantResults) {
        com.google.common.base.Preconditions.checkNotNull(grantResults);
        // An empty array returns false, not true.
        if (grantResults.length < 1) {
            return false;
        }

        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the names of the list of {@link RuntimePermission} objects.
     *
     * @param runtimePermissions the runtime permissions objects for which to retrieve names
     * @return the names of the objects in the collection as objects in an array
     */
    static String[] toNameArray(List<RuntimePermission> runtimePermissions) {
        com.google.common.base.Preconditions.checkNotNull(runtimePermissions);
        String[] names = new String[runtimePermissions.size()];

        // The order is kept: index i holds the name of list element i.
        for (int i = 0; i < names.length; i++) {
            names[i] = runtimePermissions.get(i).getName();
        }

        return names;
    }

    /**
     * Finds the runtime permission with the given name.
     *
     * @param runtimePermissions the runtime permissions
     * @param name               the name
     * @return the runtime permission, or null if none has that name
     */
    static RuntimePermission findPermission(List<RuntimePermission> runtimePermissions, String
            name) {
        com.google.common.base.Preconditions.checkNotNull(runtimePermissions);
        com.google.common.base.Preconditions.checkNotNull(name);


        // When names repeat, the first match wins. Null is returned when none matches.
        for (int i = 0; i < runtimePermissions.size(); i++) {
            RuntimePermission permission = runtimePermissions.get(i);
            if (permission.getName().equals(name)) {
                return permission;
            }
        }

        return null;
    }

    /**
     * Opens app settings with the given context.
     *
     * @param componentName The data Uri of the application details settings.
     * @param context       The context to start the activity with.
     */
    static void openAppSettings(Uri componentName, Context context) {
        com.google.common.base.Preconditions.checkNotNull(context);

        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, componentName);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // CLEAR_TASK takes effect only together with NEW_TASK, so settings opens in a fresh
            // task. EXCLUDE_FROM_RECENTS keeps that task out of recents.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);

        } catch (ActivityNotFoundException activityNotFoundException) {
            // Open the application list if the details settings cannot be opened.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(intent);
        }
    }
}
