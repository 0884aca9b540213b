package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;

import com.garrobex.concierge.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * The PermissionManager handles queueing, storage and the dispatching of
 * {@link PermissionRequest}s. Primarily provides the ability to queue and
 * dispatch {@link PermissionRequest}s.
 * </p>
 * <p>
 * The {@link PermissionRequest}s are processed based on whether the
 * {@link RuntimePermission}s were granted or denied.
 * </p>
 */
public class PermissionManager {
    /**
     * Requests waiting for a result, keyed by the id from registerRequest. An entry stays here
     * until completeRequest removes it.
     */
    private static final SparseArray<PermissionRequest> pendingRequests = new SparseArray();
    /**
     * Last id handed out. It is incremented before use, so ids start at 1.
     */
    private static int requestCounter = 0;
    /**
     * Grant states saved in this process by saveGrantState. isGranted reads this before the stored
     * preferences.
     */
    private static HashMap<String, Boolean> grantedCache = new HashMap<String, Boolean>();

    /**
     * Queues a {@link PermissionRequest}. If every {@link RuntimePermission} in the request is
     * already granted, the listener is notified right away. Otherwise, if the request carries a
     * PendingIntent a notification is shown, and if it carries a listener the
     * {@link PermissionRequestActivity} is launched. When the request's context is not an
     * activity, that activity is started in a new task.
     *
     * @param request the permission request
     * @see #getRequest(int)
     * @see #isAlreadyResolved(PermissionRequest)
     */
    public static void requestPermission(PermissionRequest request) {
        // This must run before allAlreadyGranted, which marks granted permissions and would make a
        // fresh request look reused.
        if (isAlreadyResolved(request)) {
            // A RuntimePermission in this request has already been resolved, which means
            // that the request is being reused.
            throw new IllegalArgumentException("RuntimePermission instances should not be " +
                    "reused.");
        }

        // Granted permissions are marked Granted even when this returns false, so passing the same
        // request again throws above.
        if (allAlreadyGranted(request)) {
            // All permissions in the request were already granted,
            // notify the completion callbacks.

            grantRequest(request);

        } else {
            // If a PendingIntent was provided, then try to show a permissions
            // notification.
            if (request.getPendingIntent() != null) {
                // A request with a PendingIntent never launches the activity from here, even if it
                // also has a listener.
                showPermissionNotification(request);

            } // If a PermissionRequestListener was provided, then launch right away.
            else if (request.getListener() != null) {

                // Only requests that are not exempt set the first-run flag.
                // showPermissionNotification shows nothing until this flag is set.
                if (!request.isFirstRunExempt()) {
                    SharedPreferences preferences =
                            request.getContext().getSharedPreferences(
                                    "com.garrobex.runtimepermissions.shared_preferences",
                                    Context.MODE_PRIVATE
                            );

                    boolean hasBeenRun =
                            preferences.getBoolean(
                                    "com.garrobex.runtimepermissions.shared_preferences.has_been_run",
                                    false
                            );

                    // The flag is written once; later requests leave it as it is.
                    if (!hasBeenRun) {
                        // If not already set, set preference to true.
                        SharedPreferences.Editor edit = preferences.edit();

                        edit.putBoolean(
                                "com.garrobex.runtimepermissions.shared_preferences.has_been_run",
                                true
                        );

                        // apply() writes to disk asynchronously, but later reads in this process
                        // already see the new value.
                        edit.apply();
                    }
                }

                // The request is registered before launch so the activity can find it by the id in
                // its extras.
                launchRequestActivity(registerRequest(request));
            }
        }
    }

    /**
     * Starts the {@link BbciSkullAndCrossbonesActivity}. When the context is not an activity,
     * the activity is started in a new task.
     */
    public static void launchPermissionActivity(Context context) {
        Intent intent = new Intent(context, BbciSkullAndCrossbonesActivity.class);

        // Starting an activity from a non-activity context requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);

    }

    /**
     * Determines if any {@link RuntimePermission} of the request has already left the
     * unknown state. This should never be the case unless a {@link PermissionRequest} has
     * already been queued.
     *
     * @param request the runtime permissions request
     * @return whether or not a {@link RuntimePermission} has already been resolved
     */
    static boolean isAlreadyResolved(PermissionRequest request) {
        // An empty request is never resolved. The first permission that has left Unknown decides.
        for (RuntimePermission runtimePermission : request.getRuntimePermissions()) {
            if (runtimePermission.getState() != RuntimePermission.PermissionState.Unknown) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stores "<name>.granted" and "<name>.verify.again". isGranted uses the stored grant only
     * while verify-again is false. The cache is updated too, so the new state applies in this
     * process before the asynchronous write ends.
     */
    public static void saveGrantState(Context context,
                                       String runtimePermissionName,
                                       boolean isGranted,
                                       boolean shouldVerify) {

        SharedPreferences sharedPrefs =
                context.getSharedPreferences(
                        "com.garrobex.runtimepermissions.shared_preferences",
                        Context.MODE_PRIVATE
                );

        sharedPrefs
                .edit()
                .putBoolean(runtimePermissionName + ".granted", isGranted)
                .putBoolean(runtimePermissionName + ".verify.again", shouldVerify)
                .apply();

        // isGranted checks the cache first, so in this process the cached value wins over the
        // stored flags whatever shouldVerify is.
        grantedCache.put(runtimePermissionName, isGranted);
    }

    /**
     * Launches the permission request activity for the registered request with the given id.
     */
    private static void launchRequestActivity(int permissionRequestId) {
        // Only called with an id just returned by registerRequest.
        PermissionRequest request = pendingRequests.get(permissionRequestId);

        Intent intent = new Intent(request.getContext(), PermissionRequestActivity.class);
        intent.putExtra("permissionRequestId", permissionRequestId);

        if (!(request.getContext() instanceof Activity)) {
            // Starting an activity from outside of an activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        request.getContext().startActivity(intent);
    }

    /**
     * Determines if all {@link RuntimePermission}s on the {@link PermissionRequest} have already
     * been granted, and marks the granted ones as such.
     * <p>
     * This operates on a copy of the request's runtime permissions.
     *
     * @param request the permission request
     * @return whether or not every {@link RuntimePermission} is already granted
     */
    private static boolean allAlreadyGranted(PermissionRequest request) {
        boolean allAlreadyGranted = true;
        List<RuntimePermission> runtimePermissions
                = new ArrayList<RuntimePermission>(request.getRuntimePermissions());
        for (RuntimePermission runtimePermission : runtimePermissions) {
            // Every permission is checked, even after one fails, so all granted ones get marked.
            if (isGranted(request.getContext(), runtimePermission)) {
                runtimePermission.setState(RuntimePermission.PermissionState.Granted);
            } else {
                allAlreadyGranted = false;
            }
        }

        return allAlreadyGranted;
    }

    /**
     * Shows a notification that opens the {@link PermissionRequestActivity} with the
     * {@link PermissionRequest}. The notification is only shown once the permissions flow has
     * been run before and no request could be restored from the request's intent.
     */
    private static void showPermissionNotification(PermissionRequest request) {

        Context context = request.getContext();
        // Restoring runs before the first-run check, so a stored request's result is dispatched
        // even when no notification follows. restoreRequest throws if the intent is non-null and
        // the listener is null.
        PermissionRequest storedRequest = restoreRequest(
                request.getIntent(),
                request.getListener()
        );

        SharedPreferences preferences =
                context.getSharedPreferences(
                        "com.garrobex.runtimepermissions.shared_preferences",
                        Context.MODE_PRIVATE
                );

        boolean hasBeenRun =
                preferences.getBoolean(
                        "com.garrobex.runtimepermissions.shared_preferences.has_been_run",
                        false
                );

        // Until the listener flow has run once, the request is neither shown nor registered.
        if (!hasBeenRun) {
            return;
        }

        // A request restored from the intent was already dispatched, so no notification is added
        // for it.
        if (storedRequest == null) {
            Intent intent = new Intent(request.getContext(), PermissionRequestActivity.class);
            // The request travels inside the intent rather than by id, since it is not put in
            // pendingRequests.
            intent.putExtra("permissionRequest", request);

            // With FLAG_UPDATE_CURRENT and a fixed request code, an existing PendingIntent gets
            // the new extras, so only the latest request is carried.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    request.getContext(),
                    919191,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            // A title or text id of 0 selects the default string. The default text is formatted
            // with the app label.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(request.getContext())
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(request.getNotificationIconId())
                            .setContentTitle(request.getNotificationTitleId() == 0
                                    ? context.getString(R.string.apiconcierge_notification_default_title)
                                    : context.getString(request.getNotificationTitleId()))
                            .setContentText(request.getNotificationTextId() == 0
                                    ? String.format(
                                    context.getString(
                                            R.string.apiconcierge_notification_default_text),
                                    context.getString(
                                            context.getApplicationInfo().labelRes)
                            ) : context.getString(request.getNotificationTextId()));

            // Use expanded text style.
            Notification notification =
                    notificationBuilder
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(
                                    request.getNotificationTextId() == 0
                                            ? String.format(
                                            context.getString(
                                                    R.string.apiconcierge_notification_default_text),
                                            context.getString(
                                                    context.getApplicationInfo().labelRes)
                                    ) : context.getString(request.getNotificationTextId())
                            ))
                            .build();

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed notification id means a new request replaces the one shown.
            // cancelNotification removes it by the same id.
            notificationManager.notify(919191, notification);
        }
    }

    /**
     * Registers a new {@link PermissionRequest} for pending permissions.
     *
     * @return the id of the registered request
     */
    static int registerRequest(PermissionRequest permissionRequest) {
        synchronized (PermissionManager.class) {
            // Ids only grow, so an id is never reused in this process.
            ++requestCounter;
        }
        pendingRequests.put(requestCounter, permissionRequest);
        return requestCounter;
    }

    /**
     * Gets a {@link PermissionRequest} by id.
     *
     * @param id the {@link PermissionRequest} id
     * @return the {@link PermissionRequest} that correlates with the given id
     */
    static PermissionRequest getRequest(int id) {
        // Returns null for an id that was never registered or was already completed.
        return pendingRequests.get(id);
    }

    /**
     * Complete a request by removing it from the pending requests and
     * dispatching its result.
     *
     * @param id the PermissionRequest ID to complete
     */
    static void completeRequest(int id) {
        PermissionRequest permissionRequest = pendingRequests.get(id);
        // A second call with the same id does nothing, so a result is dispatched at most once.
        if (permissionRequest != null) {
            // The entry is removed before dispatching, so it is gone even if a listener throws.
            pendingRequests.remove(id);
            dispatchResult(permissionRequest);
        }
    }

    // GRANTED AND DENIED STATE ACCESSORS ---------------------------------------------------.

    /**
     * Verifies if the given context has been granted the system permission for a particular
     * {@link android.Manifest.permission} constant name.
     *
     * @param context        the Context to check with, for example when checking permissions
     *                       from an Activity, give the Activity instance
     * @param permissionName the name of the permission to be checked e.g.
     *                       {@link android.Manifest.permission#READ_CONTACTS}
     * @return true if the permission name is granted
     * @see #isGranted(Context, RuntimePermission)
     */
    public static boolean isPermissionGranted(Context context, String permissionName) {
        // Verify if the system has given us permission to access system APIs.
        return (android.support.v4.content.ContextCompat.checkSelfPermission(context, permissionName) == 0);
    }

    /**
     * Verifies if the given context has been granted a particular {@link RuntimePermission}.
     * <p>
     * If the system has granted the permission and the permission uses a stored grant, the
     * cached or stored grant state decides; a stored state is only used once it no longer
     * has to be verified again.
     *
     * @param context           the Context to check with, for example when checking permissions from an
     *                          Activity, give the Activity instance
     * @param runtimePermission the {@link RuntimePermission} that wraps the permission that will be
     *                          checked
     * @return true if the permission is granted
     */
    public static boolean isGranted(
            Context context,
            RuntimePermission runtimePermission
    ) {
        String permissionName = runtimePermission.getName();
        // The stored grant is only consulted when the system has granted the permission.
        boolean systemGranted = isPermissionGranted(context, permissionName);

        // Without a stored grant, the system state is the answer.
        if (!systemGranted || !runtimePermission.usesStoredGrant()) {
            return systemGranted;
        }

        boolean inGrantedCache = false;
        boolean verifyAgain = false;

        SharedPreferences sharedPrefs =
                context.getSharedPreferences(
                        "com.garrobex.runtimepermissions.shared_preferences",
                        Context.MODE_PRIVATE);

        // A cached value decides without reading the preferences.
        inGrantedCache = grantedCache.containsKey(permissionName);
        if (inGrantedCache) {
            Boolean cachedObj = grantedCache.get(permissionName);
            return cachedObj.booleanValue();
        }

        // A missing verify flag counts as true, so a permission with no saved state is not treated
        // as granted.
        verifyAgain = sharedPrefs.getBoolean(runtimePermission.getName() + ".verify.again", true);
        Boolean storedApproval = null;
        if (!verifyAgain) {
            // Once verification is no longer needed, a missing granted flag still counts as not
            // granted.
            storedApproval =
                    sharedPrefs.getBoolean(runtimePermission.getName() + ".granted", false);
        }

        if (storedApproval != null) {
            return storedApproval;
        }

        // The stored state still has to be verified, so the permission is not treated as granted.
        return false;
    }

    /**
     * Determines if all of the permissions in a collection have been granted to a
     * context. If any of the permissions is not granted, this falls under the <code>false</code> case.
     *
     * @param context           the context to check with, for example when checking permissions
     *                          from an Activity, give the Activity instance
     * @param runtimePermission permission names or {@link RuntimePermission}s
     * @return true if all of the permissions are granted.
     */
    public static boolean areAllGranted(
            Context context,
            List<?> runtimePermission
    ) {

        // An empty list gives true. The loop stops at the first element that is not granted, so
        // elements after it are not type-checked.
        for (Object object : runtimePermission) {
            if (object instanceof String) {
                if (!isPermissionGranted(context, (String) object)) {
                    return false;
                }
            } else if (object instanceof RuntimePermission) {
                if (!isGranted(context, (RuntimePermission) object)) {
                    return false;
                }
            } else {
                throw new IllegalArgumentException(
                        "found object that was not instance of String or RuntimePermission");
            }
        }

        return true;
    }

    /**
     * Restore the PermissionRequest from an Intent, and dispatch its result to the given listener.
     * A null Intent is permitted meaning that no PermissionRequest could be restored.
     *
     * @param intent   The Intent passed back by the PendingIntent
     * @param listener the PermissionRequestListener to set on the restored PermissionRequest.
     * @return The PermissionRequest. Returns null if no request could be restored.
     */
    static PermissionRequest restoreRequest(Intent intent, PermissionRequestListener listener) {

        // The intent is checked before the listener, so a null listener is only rejected when
        // there is an intent.
        if (intent == null) {
            return null;
        }

        if (listener == null) {
            throw new IllegalArgumentException("Expect non-null listener");
        }

        if (!intent.hasExtra("permissionRequest")) {
            return null;
        }

        PermissionRequest permissionRequest = intent.getParcelableExtra("permissionRequest");

        if (permissionRequest == null) {
            return null;
        }

        // Dispatch the result for a copy of the request that uses the listener.
        dispatchResult(
                new PermissionRequest.PermissionRequestBuilder(permissionRequest)
                        .setListener(listener)
                        .setPendingIntent(null)
                        .build()
        );

        // Clearing the PendingIntent on the copy makes dispatchResult call the listener instead of
        // sending the intent again. The object returned is the parcelled request, not that copy.
        return permissionRequest;
    }

    private static void grantRequest(PermissionRequest request) {
        cancelNotification(request);
        // It is reached only when every permission is already granted. Without a listener the
        // result goes through the PendingIntent.
        if (request.getListener() != null) {
            request.getListener().onComplete(request);
        } else {
            dispatchResult(request);
        }
    }

    private static void cancelNotification(PermissionRequest request) {
        NotificationManager manager =
                (NotificationManager) request
                        .getContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        // Same fixed id as in showPermissionNotification.
        manager.cancel(919191);
    }

    /**
     * Collects the RuntimePermissions of the request that are not granted and reports them.
     * <p>
     * If a PendingIntent was set, the request is sent through it, and the notification is
     * cancelled when every permission is granted. Otherwise the listener is told about the
     * permissions that are not granted, or, when all of them are granted, a broadcast is sent
     * and the listener's completion callback is invoked.
     *
     * @param permissionRequest the request to process
     */
    private static void dispatchResult(PermissionRequest permissionRequest) {

        // hasDenied is set for a denied permission, and hasGranted for one that is neither granted
        // nor denied. When both stay false, every permission is granted.
        boolean hasDenied = false;
        boolean hasGranted = false;

        List<RuntimePermission> requestedPermissions = new ArrayList<RuntimePermission>();
        // Only permissions not yet granted are collected, so a fully granted request leaves the
        // list empty.
        for (RuntimePermission permission : permissionRequest.getRuntimePermissions()) {
            if (!permission.isGranted()) {
                if (permission.isDenied()) {
                    hasDenied = true;
                } else {
                    hasGranted = true;
                }

                requestedPermissions.add(permission);

            }
        }

        // With a PendingIntent the listener is never called here.
        if (permissionRequest.getPendingIntent() != null) {
            Intent i = new Intent();
            i.putExtra("permissionRequest", permissionRequest);

            try {
                // The request is sent whatever the outcome, including when permissions are still
                // denied.
                permissionRequest.getPendingIntent().send(
                        permissionRequest.getContext(),
                        919191,
                        i
                );
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent is only logged. The notification is still cancelled
                // below when everything is granted.
                Log.e("PermissionManager", e.getMessage(), e);
            }

            if (!hasDenied && !hasGranted) {
                // Every permission is granted, so the notification is no longer needed.
                cancelNotification(permissionRequest);
            }
        } else {
            RuntimePermission[] localRequestedPermissions =
                    requestedPermissions.toArray(
                            new RuntimePermission[requestedPermissions.size()]
                    );

            // Denied comes first, so a mix of denied and undecided permissions goes to onDenied
            // with both kinds in the array.
            if (hasDenied) {
                permissionRequest.getListener().onDenied(
                        permissionRequest,
                        localRequestedPermissions
                );
            } else if (hasGranted) {
                permissionRequest.getListener().onGranted(
                        permissionRequest,
                        localRequestedPermissions
                );
            } else {
                cancelNotification(permissionRequest);

                // Signal to the app that all runtime permissions are granted.
                Intent intent = new Intent(
                        "com.garrobex.runtimepermissions.RUNTIME_PERMISSIONS_GRANTED"
                );

                // The package data lets receivers filter the broadcast by package.
                intent.setData((Uri.parse(
                        "package://" + permissionRequest.getContext().getPackageName())
                ));

                // The broadcast is sent before onComplete is called.
                permissionRequest.getContext().sendBroadcast(intent);

                permissionRequest.getListener().onComplete(permissionRequest);
            }
        }
    }
}
