/*
 * Process-wide singleton that talks to the infrastructure app. It checks that app's install state
 * and permissions through the package manager, reports its package state, and reads and watches
 * the licence state held in the app's content provider. getState records the application context,
 * and registerStateListener needs that context to start watching, so a state lookup must happen
 * before change notifications can begin. Listener callbacks and asynchronous results are always
 * delivered on the main thread.
 */
package com.garrobex.concierge;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garrobex.runtimepermissions.PermissionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's side of the infrastructure app (package com.garrobex.infrastructure): whether that
 * app is installed, enabled and holds its permissions, and the licence state its store keeps for
 * this app.
 */
public final class ConciergeManager {

    private static final String TAG = "ConciergeManager";

    static final String INFRASTRUCTURE_PACKAGE = "com.garrobex.infrastructure";

    /**
     * The store's licence states, one row per package under state/&lt;package&gt;, column "state"
     * holding a {@link NagState} name.
     */
    public static final Uri STATE_URI = Uri.parse("content://com.garrobex.infrastructure.concierge/state");

    /** Opens the store's purchase screen ("nag") for the package in EXTRA_PACKAGE_NAME. */
    public static final String ACTION_SHOW_NAG = "com.garrobex.concierge.action.SHOW_NAG";
    public static final String EXTRA_PACKAGE_NAME = "com.garrobex.extra.PACKAGE_NAME";
    public static final String EXTRA_CANCELABLE = "com.garrobex.extra.CANCELABLE";

    /**
     * Created lazily under the class lock in getInstance and never released.
     */
    private static ConciergeManager instance;

    /**
     * Set by the dialogs' "ignore" button, where that is allowed; the dialogs then stay hidden for
     * the rest of the process.
     */
    public boolean devIgnored;

    /**
     * Copy-on-write, so the observer can iterate while listeners are added or removed from other
     * code.
     */
    private final List<ConciergeStateListener> stateListeners = new CopyOnWriteArrayList<ConciergeStateListener>();
    /**
     * Created at most once, by the first registerStateListener call that finds appContext set.
     */
    private ContentObserver stateObserver;
    /** The application of the last state lookup; the state observer is registered with it. */
    private Context appContext;

    private ConciergeManager() {
    }

    public static synchronized ConciergeManager getInstance() {
        if (instance == null) {
            instance = new ConciergeManager();
        }
        return instance;
    }

    /**
     * Looks the infrastructure app up in the package manager.
     */
    public ConciergePermissionCheckResult checkPermissions(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            // GET_PERMISSIONS is needed to fill requestedPermissions and their grant flags.
            info = pm.getPackageInfo(INFRASTRUCTURE_PACKAGE, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, INFRASTRUCTURE_PACKAGE + " is not installed");
            // A missing package reports both not installed and not enabled, with no missing
            // permissions.
            return new ConciergePermissionCheckResult(false, false, new ArrayList<String>());
        }
        // Without application info the package is counted as enabled.
        boolean enabled = info.applicationInfo == null || info.applicationInfo.enabled;
        List<String> missing = new ArrayList<String>();
        if (info.requestedPermissions != null) {
            for (int i = 0; i < info.requestedPermissions.length; i++) {
                // A grant flag that is absent, or a flag array shorter than the permission list,
                // counts as not granted. For example, permissions [A, B] with flags [GRANTED] give
                // missing = [B].
                int flags = info.requestedPermissionsFlags != null && i < info.requestedPermissionsFlags.length
                        ? info.requestedPermissionsFlags[i] : 0;
                if ((flags & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0) {
                    missing.add(info.requestedPermissions[i]);
                }
            }
        }
        return new ConciergePermissionCheckResult(true, enabled, missing);
    }

    /**
     * Runs {@link #checkPermissions} off the main thread and gives the result to the listener on
     * the main thread.
     */
    public void checkPermissionsAsync(final Context context, final DependencyListener listener) {
        // Bound to the main looper, so this method can be called from any thread and the listener
        // still runs on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread because the package-manager lookup is a cross-process
                // call.
                final ConciergePermissionCheckResult result = checkPermissions(context);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(result);
                    }
                });
            }
        });
    }

    /**
     * Checks the infrastructure app; when it cannot serve this app the user is shown the screen
     * that leads to its settings. The intents are not needed for that screen.
     */
    public ConciergePermissionCheckResult requestPermissions(Context context, PendingIntent pendingIntent, Intent intent) {
        ConciergePermissionCheckResult result = checkPermissions(context);
        if (!result.isGranted()) {
            // The result returned is the one from before the screen opened; it does not reflect
            // what the user does there.
            PermissionManager.launchPermissionActivity(context);
        }
        return result;
    }

    /**
     * Reports the infrastructure app's package: installed, disabled by the user, stopped.
     */
    public DependencyReport getDependencyReport(Context context) {
        PackageManager pm = context.getPackageManager();
        // The resource name is only a fallback, used when the package is not installed. Otherwise
        // the package's own label replaces it.
        String displayName = context.getString(R.string.apiconcierge_blackberry_services_name);
        boolean installed = false;
        boolean stopped = false;
        try {
            android.content.pm.ApplicationInfo info = pm.getApplicationInfo(INFRASTRUCTURE_PACKAGE, 0);
            installed = true;
            // FLAG_STOPPED is set for a package that has never run or has been force-stopped.
            stopped = (info.flags & android.content.pm.ApplicationInfo.FLAG_STOPPED) != 0;
            displayName = String.valueOf(pm.getApplicationLabel(info));
        } catch (PackageManager.NameNotFoundException e) {
            // not installed
        }
        // The disabled check runs only for an installed package.
        boolean disabled = installed && ConciergeDialog.isPackageDisabled(context, INFRASTRUCTURE_PACKAGE);
        List<DependencyReport.DependencyGroup> groups = new ArrayList<DependencyReport.DependencyGroup>();
        groups.add(new DependencyReport.DependencyGroup(INFRASTRUCTURE_PACKAGE, displayName, installed, disabled, stopped));
        return new DependencyReport(groups);
    }

    /**
     * Dev-ignore is allowed only in a debuggable build of the app.
     */
    public boolean isDevIgnoreAllowed(Context context) {
        return (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * @return the licence state the store keeps for the package; NOT_PAID when the store has no
     *         answer, so the check stays in force without it.
     */
    public NagState getState(Context context, String packageName) {
        // Kept for registerStateListener; the application context outlives the caller's context.
        appContext = context.getApplicationContext();
        Cursor cursor = null;
        try {
            // One row is read under STATE_URI/<packageName>.
            cursor = context.getContentResolver().query(Uri.withAppendedPath(STATE_URI, packageName),
                    new String[]{"state"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // An unknown or null state name, a missing column or a provider failure throws a
                // RuntimeException, which falls through to NOT_PAID.
                return NagState.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("state")));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "no licence state for " + packageName, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Also reached when the cursor is null or empty.
        return NagState.NOT_PAID;
    }

    /**
     * The first listener after a state lookup starts watching the store for state changes.
     */
    public void registerStateListener(ConciergeStateListener listener) {
        // Each listener is added once; repeated registration is ignored.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
        // Without appContext no observer is made, and a later call tries again once getState has
        // run.
        if (stateObserver == null && appContext != null) {
            // A main-looper handler makes onChange, and so every listener, run on the main thread.
            stateObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    // The package name is taken as the last path segment of the changed row's URI.
                    String packageName = uri == null ? null : uri.getLastPathSegment();
                    if (packageName != null) {
                        for (ConciergeStateListener l : stateListeners) {
                            l.onStateChanged(packageName);
                        }
                    }
                }
            };
            try {
                // notifyForDescendants is true, so changes to any per-package row under STATE_URI
                // are delivered.
                appContext.getContentResolver()
                        .registerContentObserver(STATE_URI, true, stateObserver);
            } catch (SecurityException e) {
                // On failure the observer field stays set, so later calls do not try to register
                // it again.
                Log.w(TAG, "cannot watch the licence state", e);
            }
        }
    }

    public void unregisterStateListener(ConciergeStateListener listener) {
        // The observer stays registered when the last listener leaves; it then has no one to
        // notify.
        stateListeners.remove(listener);
    }

    /**
     * @return the intent of the store's purchase screen for the package, or null when no app on
     *         the device offers it.
     */
    public Intent getNagActivityIntent(Context context, String packageName, boolean cancelable) {
        // setPackage limits resolution to the infrastructure app's own activity.
        Intent intent = new Intent(ACTION_SHOW_NAG)
                .setPackage(INFRASTRUCTURE_PACKAGE)
                .putExtra(EXTRA_PACKAGE_NAME, packageName)
                .putExtra(EXTRA_CANCELABLE, cancelable);
        // A null return tells the caller that the infrastructure app has no screen to show.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        return intent;
    }

    public Intent getNagIntent(Activity activity, String packageName, boolean cancelable) {
        // Same intent as getNagActivityIntent, with the activity used as its context.
        return getNagActivityIntent(activity, packageName, cancelable);
    }
}
