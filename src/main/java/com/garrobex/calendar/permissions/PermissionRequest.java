package com.garrobex.calendar.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.garrobex.common.logging.Logger;
import com.garrobex.common.ui.util.Preconditions;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that requests runtime permissions and delivers the results to a weakly referenced callback.
 */
public class PermissionRequest extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * This interface is used to deliver permission information to the delegating class.
     */
    public interface PermissionCallback {
        /**
         * Is the method that is called to deliver the result of a permissions request.
         *
         * @param permissionResults A map of the permissions requested (by name) and whether each was granted.
         */
        public void deliver(Map<String, Boolean> permissionResults);
    }

    /**
     * The current callback for permission request.  If null then there's no pending request.
     */
    private static WeakReference<PermissionCallback> pendingCallback = null;

    /** Requests waiting for the pending one to finish, in launch order, with their callbacks. */
    private static final ArrayDeque<Intent> queuedIntents = new ArrayDeque<>();
    private static final ArrayDeque<WeakReference<PermissionCallback>> queuedCallbacks = new ArrayDeque<>();

    /** Adds an extra to the intent that contains the permissions to request. */
    private static final String PERMISSIONS_EXTRA = "com.garrobex.calendar.permissions.PERMISSIONS_EXTRA";

    /**
     * Adds an extra to the intent that contains the rationales associated with the permissions.  Not used yet.
     */
    private static final String RATIONALES_EXTRA = "com.garrobex.calendar.permissions.RATIONALES_EXTRA";

    /** Request code used for the permissions request. */
    private static final int PERMISSIONS_REQUEST = 1;

    /**
     * Launches the permission request Android activity, or queues it if a request is already pending, and
     * stores the callback that is notified with the results.
     *
     * @param context The context to start the request activity in.
     * @param permissions An array of required permissions by name.
     * @param rationales The required permissions rationales by index.
     * @param callback The instance of the callback object that is referenced weakly and notified with the results.
     */
    public static void launch(
            Context context,
            String[] permissions,
            int[] rationales,
            PermissionCallback callback) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(permissions);
        Preconditions.checkNotNull(rationales);
        Preconditions.checkNotNull(callback);

        // A launch while a request is pending is queued with its own callback and started when
        // the pending request finishes.
        Intent intent = new Intent(Intent.ACTION_RUN);
        intent.setClass(context, PermissionRequest.class);
        intent.putExtra(PERMISSIONS_EXTRA, permissions);
        intent.putExtra(RATIONALES_EXTRA, rationales);

        // Held weakly so a pending request does not keep the caller alive. If the caller is
        // collected first, the results are dropped.
        if (pendingCallback == null) {
            context.startActivity(intent);
            pendingCallback = new WeakReference<>(callback);
        } else {
            queuedIntents.add(intent);
            queuedCallbacks.add(new WeakReference<>(callback));
        }
    }

    /**
     * Invoked at the moment when the user has responded to the Android supplied permissions alert.
     *
     * @param requestCode Must match the constant specified in the call to requestPermissions
     * @param permissions Array of permission names that were required
     * @param grantResults Matching result codes from the permission request for the associated permission names.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every exit path calls finishRequest(), so the static state is cleared and the next
        // launch can start a new activity.
        if (pendingCallback == null) {
            Logger.warn("PermissionRequest", "onRequestPermissionsResult: sCurrentCallback is null");
            finishRequest();
            return;
        }

        PermissionCallback callback = pendingCallback.get();
        if (callback == null) {
            Logger.warn("PermissionRequest", "onRequestPermissionsResult: current callback was garbage collected");
            finishRequest();
            return;
        }

        // Results for any other request code are not delivered; the callback is cleared anyway.
        if (requestCode != PERMISSIONS_REQUEST) {
            Logger.warn("PermissionRequest", "onRequestPermissionsResult got wrong request code: %d", requestCode);
            finishRequest();
            return;
        }

        // All preconditions are met, deliver the permissions to the callback.
        Preconditions.checkNotNull(permissions);
        Preconditions.checkNotNull(grantResults);
        Map<String, Boolean> permissionResults = new HashMap<>();
        int numberOfResults = permissions.length;
        // grantResults is read by the same index as permissions, so it must be at least as long.
        // If both are empty, an empty map is delivered.
        for (int i = 0; i < numberOfResults; ++i) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                permissionResults.put(permissions[i], Boolean.TRUE);
            } else {
                permissionResults.put(permissions[i], Boolean.FALSE);
            }
        }
        // The callback runs before this activity finishes and before pendingCallback is cleared.
        callback.deliver(permissionResults);

        finishRequest();
    }

    /**
     * Requests the permissions passed in the intent.
     *
     * @param savedInstanceState The saved state, null on first creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requests only on first creation. After recreation the system dialog is still showing,
        // and asking again would request the permissions twice.
        if (savedInstanceState == null) {
            Intent i = getIntent();
            String[] permissions = i.getStringArrayExtra(PERMISSIONS_EXTRA);

            // The rationales are read but not used yet.
            int[] rationales = i.getIntArrayExtra(RATIONALES_EXTRA);

            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST);
        }
    }

    /**
     * Clears the pending callback and finishes this activity.
     */
    private void finishRequest() {
        // Until this is cleared, every launch() is queued. The next queued request, if any, starts here.
        pendingCallback = null;
        if (!queuedIntents.isEmpty()) {
            pendingCallback = queuedCallbacks.poll();
            startActivity(queuedIntents.poll());
        }
        finish();
    }
}
