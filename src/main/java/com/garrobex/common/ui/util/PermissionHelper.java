/*
 * Builds and launches a blocking runtime-permission request for the internet permission, and tells
 * whether an activity is one of the permission-flow screens. showPermissionRequest fills a fresh
 * list through addInternetPermission and attaches a listener that ends the calling activity's task
 * on either grant or denial. It then hands the built request to RuntimePermissionsCompat. Both
 * methods do nothing when the platform reports runtime permissions as disabled; the two checks
 * differ only in going through DeviceChecks or calling Platform directly.
 */
package com.garrobex.common.ui.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.garrobex.runtimepermissions.BbciSkullAndCrossbonesActivity;
import com.garrobex.runtimepermissions.LearnMoreActivity;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.PermissionRequestActivity;
import com.garrobex.runtimepermissions.PermissionRequestListener;
import com.garrobex.runtimepermissions.RuntimePermission;
import com.garrobex.runtimepermissions.RuntimePermissionsCompat;

import com.garrobex.common.ui.UiResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PermissionHelper {

    private PermissionHelper() {}

    public static void addInternetPermission(final Context context,
            final List<RuntimePermission> permissions) {
        if (DeviceChecks.isRuntimePermissionsEnabled()) {
            // Any INTERNET entry already in the list is dropped first, so the list ends with
            // exactly one: [CAMERA, INTERNET] becomes [CAMERA], then [CAMERA, INTERNET]. Removing
            // through the iterator avoids a ConcurrentModificationException during the loop.
            for (final Iterator<RuntimePermission> iterator = permissions.iterator(); iterator.hasNext();) {
                if (Manifest.permission.INTERNET.equals(iterator.next().getName())) {
                    iterator.remove();
                }
            }

            // The rationale is the string resource with the app's label put in; the label comes
            // from labelRes, so the application must declare a string label resource for getString
            // to succeed.
            permissions.add(
                    new RuntimePermission.RuntimePermissionBuilder(Manifest.permission.INTERNET)
                            .setRationale(String.format(context.getString(
                                    UiResources.StringResources.commonui_request_permission_internet),
                                    context.getString(context.getApplicationInfo().labelRes)))
                            .setRequired(true)
                            .setCritical(true)
                            .build());
        }
    }

    /**
     * True only for the three activity types that make up the permission request flow itself.
     */
    public static boolean isPermissionActivity(final Activity activity) {
        return (activity instanceof PermissionRequestActivity)
                || (activity instanceof LearnMoreActivity)
                || (activity instanceof BbciSkullAndCrossbonesActivity);

    }

    public static void showPermissionRequest(final Activity context) {
        if (!com.garrobex.common.Platform.isRuntimePermissionsDisabled()) {
            final List<RuntimePermission> permissions = new ArrayList<RuntimePermission>();

            addInternetPermission(context, permissions);

            final PermissionRequestListener listener = new PermissionRequestListener() {
                @Override
                public void onComplete(PermissionRequest request) {
                    // no-op
                }

                @Override
                public void onGranted(PermissionRequest request,
                                      RuntimePermission[] permissions) {
                    // Granting and denying both call finishAndRemoveTask, so the calling activity
                    // and its task never stay open after the user answers.
                    context.finishAndRemoveTask();
                }

                @Override
                public void onDenied(PermissionRequest request,
                                     RuntimePermission[] permissions) {
                    context.finishAndRemoveTask();
                }
            };

            // The request shows its rationale and is marked blocking.
            RuntimePermissionsCompat
                    .requestPermission(new PermissionRequest.PermissionRequestBuilder(context,
                            permissions,
                            listener)
                            .setShowRationale(true)
                            .setBlocking(true)
                            .build());
        }
    }

}
