/*
 * Runs the interactive part of a permission request. It finds the request by id through
 * PermissionManager, marks permissions that are already granted, and shows the rationale dialog
 * when one is due. It then calls the system permission prompt and records each answer on the
 * request's RuntimePermission objects. Every path ends in complete, which finishes the activity
 * and tells the manager the request is done; the completed flag keeps that to one call. The
 * request id is saved with the instance state, so a recreated activity picks up the same request
 * and waits for the dialog or prompt still showing.
 */
package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.garrobex.concierge.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Asks the user for the permissions of one {@link PermissionRequest} that are not granted yet,
 * after a rationale where one is due, records the answers on the request's
 * {@link RuntimePermission}s and hands the request back to the {@link PermissionManager}.
 * <p>
 * Extras: "permissionRequestId" (a request registered with the manager) or "permissionRequest"
 * (a parcelled request from the permission notification).
 */
public class PermissionRequestActivity extends Activity implements PermissionDialog.PermissionDialogListener {

    /**
     * The code is checked in onRequestPermissionsResult, so results for other request codes are
     * ignored.
     */
    private static final int REQUEST_CODE = 0x5eed;
    private static final String DIALOG_TAG = "permission_rationale";

    private int requestId;
    private PermissionRequest request;
    /**
     * Set by the first complete call, so later button presses, cancels or back presses do not
     * complete the request again.
     */
    private boolean completed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Saved state is checked first, so a recreated activity never registers a parcelled
        // request a second time.
        if (savedInstanceState != null) {
            requestId = savedInstanceState.getInt("permissionRequestId");
        } else if (intent.hasExtra("permissionRequestId")) {
            requestId = intent.getIntExtra("permissionRequestId", 0);
        } else if (intent.hasExtra("permissionRequest")) {
            // A parcelled request has lost its context; it answers through its PendingIntent.
            PermissionRequest parcelled = intent.getParcelableExtra("permissionRequest");
            if (parcelled != null) {
                // The request is rebuilt with this activity as its Context and no listener. It is
                // then registered with the manager, so the rest of the flow looks it up by id like
                // any other request.
                requestId = PermissionManager.registerRequest(
                        new PermissionRequest.PermissionRequestBuilder(this, parcelled.getRuntimePermissions(), null)
                                .setPendingIntent(parcelled.getPendingIntent())
                                .setIntent(parcelled.getIntent())
                                .setSmallIcon(parcelled.getNotificationIconId())
                                .setTitle(parcelled.getNotificationTitleId())
                                .setText(parcelled.getNotificationTextId())
                                .setImplicit(parcelled.isImplicit())
                                .setShowRationale(parcelled.shouldShowRationale())
                                .setBlocking(parcelled.isBlocking())
                                .build());
            }
        }

        // When neither extra is present, requestId stays 0. If the manager returns no request, the
        // activity closes without calling complete.
        request = PermissionManager.getRequest(requestId);
        if (request == null) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            // The dialog or the system prompt is still showing and answers later.
            return;
        }

        // Example: for camera and location with camera already granted, camera is marked Granted
        // and only location is asked. If both are granted, nothing is shown and the request
        // completes at once.
        List<RuntimePermission> pending = getPending();
        if (pending.isEmpty()) {
            complete();
        } else if (request.shouldShowRationale() && needsRationale(pending)) {
            showRationale(pending);
        } else {
            askSystem(pending);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("permissionRequestId", requestId);
    }

    /**
     * Marks the granted permissions and returns the others.
     */
    private List<RuntimePermission> getPending() {
        List<RuntimePermission> pending = new ArrayList<RuntimePermission>();
        for (RuntimePermission permission : request.getRuntimePermissions()) {
            // A granted permission has its state set here. A pending one keeps whatever state it
            // already had.
            if (PermissionManager.isGranted(this, permission)) {
                permission.setState(RuntimePermission.PermissionState.Granted);
            } else {
                pending.add(permission);
            }
        }
        return pending;
    }

    /**
     * A rationale is due for a permission that needs the user's own consent, or one that the
     * system says was refused before.
     */
    private boolean needsRationale(List<RuntimePermission> pending) {
        for (RuntimePermission permission : pending) {
            if (permission.usesStoredGrant()
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, permission.getName())) {
                return true;
            }
        }
        return false;
    }

    private void showRationale(List<RuntimePermission> pending) {
        // The LinkedHashSet drops repeated rationale text but keeps the order of the permissions,
        // so two permissions that share a text show it once. Literal text wins over a resource id.
        // A permission with neither adds no line, and if none has any, the message is empty.
        LinkedHashSet<String> lines = new LinkedHashSet<String>();
        for (RuntimePermission permission : pending) {
            if (!TextUtils.isEmpty(permission.getRationale())) {
                lines.add(permission.getRationale());
            } else if (permission.getRationaleId() != 0) {
                lines.add(getString(permission.getRationaleId()));
            }
        }
        PermissionDialog dialog = PermissionDialog.newInstance(PermissionDialog.Type.Rationale);
        dialog.setMessage(TextUtils.join("\n\n", lines));
        dialog.setPositiveButtonText(R.string.apiconcierge_permission_dialog_continue);
        dialog.setNegativeButtonText(R.string.apiconcierge_permission_dialog_deny);
        dialog.show(getFragmentManager().beginTransaction(), DIALOG_TAG);
    }

    private void askSystem(List<RuntimePermission> pending) {
        String[] names = PermissionUtils.toNameArray(pending);
        ActivityCompat.requestPermissions(this, names, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || request == null) {
            return;
        }
        // The loop covers only the indices present in both arrays. Each name is looked up in the
        // request, and names the request does not contain are skipped.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            RuntimePermission permission = PermissionUtils.findPermission(request.getRuntimePermissions(), permissions[i]);
            if (permission == null) {
                continue;
            }
            // The single result is wrapped in an array so allGranted can judge one entry.
            boolean granted = PermissionUtils.allGranted(new int[]{grantResults[i]});
            if (permission.usesStoredGrant()) {
                // For a critical permission, the system's answer is also stored through
                // saveGrantState with false as its last argument, whereas refuse passes true.
                PermissionManager.saveGrantState(this, permission.getName(), granted, false);
            }
            markAnswer(permission, granted);
        }
        // The request completes even if some results were skipped; permissions without a matching
        // result keep their state.
        complete();
    }

    /**
     * A refused required permission is Denied; a refused optional one stays Unknown.
     */
    private void markAnswer(RuntimePermission permission, boolean granted) {
        if (granted) {
            permission.setState(RuntimePermission.PermissionState.Granted);
        } else if (permission.isRequired()) {
            permission.setState(RuntimePermission.PermissionState.Denied);
        }
    }

    /**
     * Reached from the negative button, a cancel, or a back press on a blocking request. Every
     * permission not yet Granted is refused, including ones the system was never asked about.
     */
    private void refuse() {
        for (RuntimePermission permission : request.getRuntimePermissions()) {
            if (!permission.isGranted()) {
                if (permission.usesStoredGrant()) {
                    PermissionManager.saveGrantState(this, permission.getName(), false, true);
                }
                markAnswer(permission, false);
            }
        }
        complete();
    }

    private void complete() {
        if (!completed) {
            // The flag is set before finishing and notifying the manager, so a second call from a
            // late callback does nothing.
            completed = true;
            finish();
            PermissionManager.completeRequest(requestId);
        }
    }

    @Override
    public void onDialogButtonClick(DialogInterface dialog, int which, PermissionDialog pm) {
        // Continue checks the grants again before asking the system. If nothing is pending by
        // then, the request completes; any other button refuses.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            List<RuntimePermission> pending = getPending();
            if (pending.isEmpty()) {
                complete();
            } else {
                askSystem(pending);
            }
        } else {
            refuse();
        }
    }

    @Override
    public void onDialogCancel(DialogInterface dialog) {
        refuse();
    }

    /**
     * Dismissal also follows button presses and cancels, which already handle the outcome, so
     * nothing more is done here.
     */
    @Override
    public void onDialogDismissed() {
    }

    @Override
    public void onBackPressed() {
        // A blocking request cannot be left without an answer; leaving counts as refusing.
        if (request != null && request.isBlocking()) {
            refuse();
        } else if (request != null) {
            complete();
        } else {
            super.onBackPressed();
        }
    }
}
