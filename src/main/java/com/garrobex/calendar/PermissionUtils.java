/*
 * Builds the calendar's list of runtime permissions and checks or requests them, usually after
 * first asking ConciergeManager whether its own permissions are granted. getImplicitPermissions is
 * the source of the permission list for every check and request path here. Several paths call
 * CalendarApplication.onPermissionsGranted once the ConciergeManager permissions, or all required
 * ones, are granted. The static needsPermissionRecheck flag is shared between
 * hasImplicitPermissions, which sets it to false, and checkPermissionsForActivity, which passes it
 * on.
 */
package com.garrobex.calendar;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.garrobex.common.log.Logger;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.ConciergePermissionCheckResult;
import com.garrobex.concierge.ConciergePermissionUtil;
import com.garrobex.concierge.DependencyListener;
import com.garrobex.runtimepermissions.LearnMoreActivity;
import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.PermissionRequestListener;
import com.garrobex.runtimepermissions.RuntimePermission;

import java.util.ArrayList;

public class PermissionUtils {

    /**
     * Listener used when checkPermissionsForActivity starts a request itself; each of its
     * callbacks only writes a log line.
     */
    public static final PermissionRequestListener defaultPermissionCallback =
            new PermissionRequestListener() {
                @Override
                public void onGranted(PermissionRequest request,
                                      RuntimePermission[] permissions) {
                   Logger.info("PermissionUtils",
                            "App permissions are not granted.");
                }

                @Override
                public void onDenied(PermissionRequest request,
                                     RuntimePermission[] permissions) {
                    Logger.warn("PermissionUtils",
                            "App permissions are not granted.");
                }

                @Override
                public void onComplete(PermissionRequest request) {
                    Logger.info("PermissionUtils",
                            "App permissions are granted.");
                }
            };

    /**
     * Passed as the recheck argument to ConciergePermissionUtil.checkPermissions;
     * hasImplicitPermissions sets it to false only after every implicit permission is found
     * granted.
     */
    private static boolean needsPermissionRecheck;

    /**
     * Builds a new list on each call, with five permissions all marked required; the context
     * parameter is not read. Both calendar permissions share one rationale string and the CALENDAR
     * icon.
     */
    public static ArrayList<RuntimePermission> getImplicitPermissions(Context context) {
        RuntimePermission callPhone = new RuntimePermission.RuntimePermissionBuilder(Manifest.permission.CALL_PHONE)
                .setRationale(R.string.call_phone_permission_rationale)
                .setRequired(true)
                .setRationaleIcon(LearnMoreActivity.RationaleIcon.PHONE)
                .build();

        RuntimePermission accounts = new RuntimePermission.RuntimePermissionBuilder(Manifest.permission.GET_ACCOUNTS)
                .setRationale(R.string.get_accounts_permission_rationale)
                .setRequired(true)
                .setRationaleIcon(LearnMoreActivity.RationaleIcon.ACCOUNT)
                .build();

        RuntimePermission contacts = new RuntimePermission.RuntimePermissionBuilder(Manifest.permission.READ_CONTACTS)
                .setRationale(R.string.read_contacts_permission_rationale)
                .setRequired(true)
                .setRationaleIcon(LearnMoreActivity.RationaleIcon.CONTACTS)
                .build();
        RuntimePermission readCalendar  = new RuntimePermission.RuntimePermissionBuilder(Manifest.permission.READ_CALENDAR)
                .setRationale(R.string.read_write_calendar_permission_rationale)
                .setRequired(true)
                .setRationaleIcon(LearnMoreActivity.RationaleIcon.CALENDAR)
                .build();
        RuntimePermission writeCalendar = new RuntimePermission.RuntimePermissionBuilder(Manifest.permission.WRITE_CALENDAR)
                .setRationale(R.string.read_write_calendar_permission_rationale)
                .setRequired(true)
                .setRationaleIcon(LearnMoreActivity.RationaleIcon.CALENDAR)
                .build();
        // This order is also the order in which hasImplicitPermissions checks them, and it stops
        // at the first missing one.
        ArrayList<RuntimePermission> permissionList = new ArrayList<>();
        permissionList.add(callPhone);
        permissionList.add(readCalendar);
        permissionList.add(writeCalendar);
        permissionList.add(accounts);
        permissionList.add(contacts);
        return permissionList;
    }

    /**
     * Returns five strings whose order matches the icons from getLearnMoreSections, so the two
     * lists pair up index by index. The list includes a storage rationale, although
     * getImplicitPermissions requests no storage permission.
     */
    public static ArrayList<String> getPermissionRationales(Resources res)
    {
        ArrayList<String> rationales = new ArrayList<String>();
        rationales.add(res.getString(R.string.call_phone_permission_rationale));
        rationales.add(res.getString(R.string.get_accounts_permission_rationale));
        rationales.add(res.getString(R.string.read_contacts_permission_rationale));
        rationales.add(res.getString(R.string.read_write_calendar_permission_rationale));
        rationales.add(res.getString(R.string.read_external_storage_permission_rationale));
        return rationales;
    }

    public static ArrayList<LearnMoreActivity.RationaleIcon> getLearnMoreSections() {
        ArrayList<LearnMoreActivity.RationaleIcon> sections =
                new ArrayList<LearnMoreActivity.RationaleIcon>();
        sections.add(LearnMoreActivity.RationaleIcon.PHONE);
        sections.add(LearnMoreActivity.RationaleIcon.ACCOUNT);
        sections.add(LearnMoreActivity.RationaleIcon.CONTACTS);
        sections.add(LearnMoreActivity.RationaleIcon.CALENDAR);
        sections.add(LearnMoreActivity.RationaleIcon.STORAGE);
        return sections;
    }

    /**
     * Returns false at once if ConciergeManager reports its permissions as not granted. Otherwise
     * onPermissionsGranted is called before the calendar's own permissions are checked, so that
     * call happens even when this method then returns false.
     */
    public static boolean hasImplicitPermissions(Context context) {
        Logger.warn("PermissionUtils", "Checking Implicit Permissions");
        if (!ConciergeManager.getInstance().checkPermissions(context).isGranted()) {
            Logger.warn("PermissionUtils", "BBCI does not have its permissions");
            return false;
        }
        CalendarApplication.onPermissionsGranted(context);
        boolean hasImplicitPermissions = true;
        ArrayList<RuntimePermission> implicitPermissionList = getImplicitPermissions(context);
        // Stops at the first permission not granted. For example, if READ_CALENDAR is missing,
        // WRITE_CALENDAR and the later entries are never checked, and needsPermissionRecheck is
        // left unchanged.
        for (int i = 0; i < implicitPermissionList.size(); i++) {
            hasImplicitPermissions = PermissionManager.isPermissionGranted(context,
                    implicitPermissionList.get(i).getName());
            if (!hasImplicitPermissions) {
                return false;
            }
        }
        needsPermissionRecheck = false;
        Logger.info("PermissionUtils", "Calendar has all implicit permissions");
        return true;
    }

    /**
     * Requests the whole implicit list with rationale shown. ConciergeManager is not consulted
     * first, and the outcome reaches only the callback.
     */
    public static void requestImplicitPermissions (Context context,
            PermissionRequestListener callback) {
        ArrayList<RuntimePermission> implicitPermissionList = getImplicitPermissions(context);
        PermissionManager.requestPermission(new PermissionRequest.PermissionRequestBuilder(context,
                implicitPermissionList, callback)
                .setImplicit(true)
                .setShowRationale(true)
                .build());
    }

    //wrap concierge deps
    public static boolean checkBbciPermissions(Activity activity) {
        // onPermissionsGranted is called only when ConciergePermissionUtil reports all its
        // permissions held.
        boolean bbciHasAllPerms = ConciergePermissionUtil.hasPermissions(activity);
        if (bbciHasAllPerms) {
            CalendarApplication.onPermissionsGranted(activity);
        }
        return bbciHasAllPerms;
    }

    /**
     * Returns true only when the required permissions are confirmed during this call. A false
     * result may mean a request or an async check was started but not finished. The intent's flags
     * decide which path is taken.
     */
    public static boolean checkPermissionsForActivity(Activity activity) {
        boolean hasRequiredPermissions = true;
        // Determine if we are in a situation in which we can't use the ConciergePermissionUtil
        Intent intent = activity.getIntent();
        // True when there is no intent, or when the intent has neither URI grant flag. For
        // example, an intent carrying FLAG_GRANT_READ_URI_PERMISSION gives false and sends the
        // check through ConciergeManager directly.
        boolean canUseConciergePermUtil = !(intent != null &&
                ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0
                        || (intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0));

        if (!canUseConciergePermUtil) {
            Logger.info("PermissionUtils", "Cannot use " +
                    "ConciergePermissionUtil");
            ConciergePermissionCheckResult res = ConciergeManager.getInstance().checkPermissions(activity);
            if (res.isGranted()) {
                // BBCI is granted, so request whichever of Calendar's permissions are missing
                ArrayList<RuntimePermission> implicitPermList = getImplicitPermissions(
                        activity);
                // A request is made only for a list with something missing. This method returns
                // false at once rather than waiting for defaultPermissionCallback.
                if (!PermissionManager.areAllGranted(activity, implicitPermList)) {
                    requestImplicitPermissions(activity, defaultPermissionCallback);
                    hasRequiredPermissions = false;
                }
            } else {
                // BBCI is not granted: have its permission state reported to a listener
                DependencyListener listener =
                        new DependencyListener() {
                            @Override
                            public void onResult(
                                    ConciergePermissionCheckResult result) {
                                if (result.isGranted()) {
                                    Logger.info("PermissionUtils",
                                            "BBCI permissions are granted.");
                                } else {
                                    Logger.warn("PermissionUtils",
                                            "BBCI permissions are not granted.");
                                }
                            }
                        };
                // Uses the application context for the async check. This method returns false
                // without waiting for onResult, which only logs.
                ConciergeManager.getInstance().checkPermissionsAsync(activity.getApplicationContext(),
                        listener);
                hasRequiredPermissions = false;
            }
        } else {
            ArrayList<RuntimePermission> implicitPermList = getImplicitPermissions(activity);
            // The value returned by ConciergePermissionUtil becomes this method's result directly.
            hasRequiredPermissions = ConciergePermissionUtil.checkPermissions(activity,
                    implicitPermList, needsPermissionRecheck);
        }

        if (hasRequiredPermissions) {
            CalendarApplication.onPermissionsGranted(activity);
        }

        return hasRequiredPermissions;
    }

    /**
     * Wraps the intent in a PendingIntent, then asks ConciergeManager for its permissions with it.
     * Only when those are granted does it start the calendar's own request, carrying the same
     * pending intent and intent. When they are denied, only a warning is logged.
     */
    public static void requestImplicitPermissionsWithIntent(Context context,
            PermissionRequestListener callback, Intent intent, int flags, boolean isBroadcast) {
        Logger.info("PermissionUtils", "Requesting implicit permissions");
        ArrayList<RuntimePermission> implicitPermissionList = getImplicitPermissions(context);

        PendingIntent pending;
        if (isBroadcast) {
            // The broadcast path uses request code 0 and the caller's flags unchanged. The service
            // path uses request code 10 and adds FLAG_ONE_SHOT, so that PendingIntent can be sent
            // only once.
            pending = PendingIntent.getBroadcast(context, 0, intent, flags);
        } else {
            pending = PendingIntent.getService(context, 10, intent,
                    PendingIntent.FLAG_ONE_SHOT | flags);
        }

        if (!ConciergeManager.getInstance().requestPermissions(context.getApplicationContext(),
                pending, intent).isGranted()) {
            Logger.warn("PermissionUtils", "BBCI does not have its " +
                    "permissions");
        } else {
            Logger.info("PermissionUtils", "BBCI has all its " +
                    "permissions");

            CalendarApplication.onPermissionsGranted(context);
            // The icon, title and text below are handed to the request builder together with the
            // pending intent.
            int smallIconId = R.drawable.stat_notify_calendar;
            PermissionManager.requestPermission(new PermissionRequest.PermissionRequestBuilder(
                    context, implicitPermissionList, callback)
                    .setPendingIntent(pending)
                    .setIntent(intent)
                    .setSmallIcon(smallIconId)
                    .setImplicit(true)
                    .setTitle(R.string.calendar_intro_slide_permission_title)
                    .setText(R.string.calendar_intro_slide_permission_body)
                    .build());
        }
    }
}
