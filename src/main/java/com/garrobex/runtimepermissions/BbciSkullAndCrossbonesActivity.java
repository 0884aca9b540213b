/*
 * Shows a blocking permission dialog whose message names the infrastructure app, then closes its
 * own task whichever way the user leaves. onCreate builds and shows the dialog,
 * onDialogButtonClick handles the two buttons, and onUserLeaveHint removes the task when the user
 * navigates away.
 */
package com.garrobex.runtimepermissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.concierge.R;

public class BbciSkullAndCrossbonesActivity extends Activity implements PermissionDialog.PermissionDialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // Remove any existing permission dialogue fragments
        Fragment prev = getFragmentManager().findFragmentByTag("permission_dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        // Create and show the dialog
        ft.addToBackStack(null);

        PermissionDialog permissionDialog = PermissionDialog.newInstance(PermissionDialog.Type.SkullAndCrossbones);

        PackageManager pm = getPackageManager();

        String message;
        // The label comes from the installed infrastructure package; if that package is not found,
        // a fixed fallback name is formatted into the same string.
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo("com.garrobex.infrastructure", PackageManager.GET_META_DATA);
            CharSequence applicationLabel = pm.getApplicationLabel(appInfo);
            final String formatString = getString(R.string.apiconcierge_skull_and_crossbones_message);
            message = String.format(formatString, String.valueOf(applicationLabel));
        } catch (PackageManager.NameNotFoundException e) {
            final String formatString = getString(R.string.apiconcierge_skull_and_crossbones_message);
            message = String.format(formatString, "BlackBerry Services");
        }
        int apiconcierge_permission_dialog_exit = R.string.apiconcierge_permission_dialog_exit;
        int apiconcierge_permission_dialog_settings = R.string.apiconcierge_permission_dialog_settings;
        permissionDialog.setMessage(message);
        // The positive button carries the exit text and the negative button the settings text;
        // onDialogButtonClick relies on this mapping.
        permissionDialog.setPositiveButtonText(apiconcierge_permission_dialog_exit);
        permissionDialog.setNegativeButtonText(apiconcierge_permission_dialog_settings);
        permissionDialog.show(ft, "permission_dialog");
    }

    @Override
    public void onDialogButtonClick(DialogInterface dialog, int which, PermissionDialog pm) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                Log.d("BbciSkAndCrAct", "negative button pressed");
                openAppSettingsAndExit();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                Log.d("BbciSkAndCrAct", "positive button pressed");
                dismissTask();
                break;
            default:
                Log.d("BbciSkAndCrAct", "unknown button pressed");
                break;
        }
        Log.d("BbciSkAndCrAct", "dialog.cancel()");
        dialog.cancel();
    }

    @Override
    public void onDialogCancel(DialogInterface dialog) {
    }

    @Override
    public void onDialogDismissed() {
    }

    /**
     * Removes the task from recents as soon as the user navigates away. finishAndRemoveTask exists
     * only from API 21, and the annotation adds no runtime version check.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onUserLeaveHint() {
        // The user pressed home (or recents), remove the task
        finishAndRemoveTask();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void dismissTask() {
        finishAndRemoveTask();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openAppSettingsAndExit() {
        // Opens the settings page of the infrastructure package rather than this app, then removes
        // this task.
        PermissionUtils.openAppSettings(Uri.parse("package:com.garrobex.infrastructure"), this);
        finishAndRemoveTask();
    }
}
