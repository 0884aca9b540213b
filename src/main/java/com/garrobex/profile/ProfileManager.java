package com.garrobex.profile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.calendar.R;
import com.garrobex.common.log.Logger;
import com.garrobex.hybridagentclient.CrossProfileState;
import com.garrobex.hybridagentclient.HybridContentResolver;
import com.garrobex.hybridagentclient.ProxyUris;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * ProfileManager provides methods for cross-app and system operations that involve an application's personal or Work profile.
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ProfileManager {

    /*
     * 0 until determined; 1 if no device or profile owner is active, -1 otherwise.
     */
    private static byte managedState;

    /*
     * Profiles cache to speed up multi-profile requests. The cache is
     * cleared when a managed profile is added or removed.
     */
    private static ProfileValue[] cachedProfiles; // profiles
    private static BroadcastReceiver profilesChangedReceiver;

    /**
     * For communication observers
     */
    private static Map<String, ObserverEntry> communicationObservers = new ConcurrentHashMap<>();

    /**
     * The cached profile of the current process.
     */
    private static ProfileValue currentProfile = null;

    /**
     * Returns the profile of the current process.
     *
     * @param context Context
     * @return the profile value
     */
    public synchronized static ProfileValue getCurrentProfile(Context context) {
        // The profile is cached only once it is non-null. If the user service is unavailable,
        // later calls try again.
        if (currentProfile == null) {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (userManager != null) {
                long serialNumber = userManager.getSerialNumberForUser(Process.myUserHandle());
                currentProfile = ProfileValue.fromSerialNumber(serialNumber);
            } else {
                Log.e("ProfileManager", "Could not access user service");
            }
        }
        // This only logs. An invalid or null profile is still returned to the caller.
        if (currentProfile == null || currentProfile.serialNumber == -1) {
            Log.e("ProfileManager", "The current profile is not valid: " + currentProfile);
        }
        return currentProfile;
    }

    /**
     * Returns true if the current process is running in the specified profile.
     *
     * @param context Context
     * @param profile The profile value
     * @return true if the profile value corresponds to the current process's
     * profile.
     */
    public static boolean isCurrentProfile(Context context, ProfileValue profile) {
        ProfileValue current = getCurrentProfile(context);
        return current != null && current.equals(profile);
    }

    /**
     * Obtains the profile of a given cursor's data source.
     *
     * @param context Context
     * @param cursor the cursor of interest
     * @return the profile of the cursor's data source
     */
    public static ProfileValue getProfileFromCursor(Context context, Cursor cursor) {
        ProfileValue profile = getCurrentProfile(context);
        if (cursor != null && !cursor.isClosed()) {
            Bundle request = new Bundle();
            // Long.MIN_VALUE is only a request marker. A provider that understands the key answers
            // with its profile serial; any other cursor leaves the key absent, and the current
            // profile is returned.
            request.putLong("com.garrobex.extras.profile.id", Long.MIN_VALUE);
            try {
                Bundle response = cursor.respond(request);
                if (response.containsKey("com.garrobex.extras.profile.id")) {
                    profile = ProfileValue.fromSerialNumber(response.getLong("com.garrobex.extras.profile.id"));
                }
            } catch (StaleDataException e) {
                Log.w("ProfileManager", "exception in Cursor.respond(): " + e);
            }
        }
        return profile;
    }

    /**
     * Returns all existing user profiles. If no device or profile owner is
     * active, the list is cached until a managed profile is added or removed;
     * otherwise, the list is computed from the current profile list.
     *
     * @param context Context
     * @return array of all ProfileValue values
     */
    public static ProfileValue[] getProfiles(Context context) {
        ProfileValue[] profiles;
        synchronized (lock) {
            // The profile list is cached only while isDeviceManaged() is true, i.e. when no device
            // or profile owner was found. Otherwise it is rebuilt on every call.
            if (isDeviceManaged(context)) {
                profiles = cachedProfiles;
                if (profiles == null) {
                    // (re)load the cached profiles
                    registerProfilesChangedReceiver(context);
                    profiles = loadProfiles(context);
                    cachedProfiles = profiles;
                }
                if (profiles == null) {
                    return null;
                }
                // clone the profiles to avoid sharing them
                ProfileValue[] clones = profiles.clone();
                for (int i = 0; i < profiles.length; i++) {
                    clones[i] = ProfileValue.fromSerialNumber(profiles[i].serialNumber);
                }
                return clones;
            }
        }
        // compute the profile list
        profiles = loadProfiles(context);
        return profiles;
    }

    /*
     * Compute the list of profiles for the given context.
     */
    private static ProfileValue[] loadProfiles(Context context) {
        List<ProfileValue> profiles = new ArrayList<>();
        UserHandle currentUser = Process.myUserHandle();
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (userManager != null) {
            for (UserHandle user : userManager.getUserProfiles()) {
                // Skip excluded profiles other than the current one
                if (!currentUser.equals(user) && isExcludedProfile(user)) {
                    Logger.log("ProfileManager", "User profile excluded from enumeration: %s", user);
                    continue;
                }
                profiles.add(ProfileValue.fromSerialNumber(userManager.getSerialNumberForUser(user)));
            }
        }
        return profiles.toArray(new ProfileValue[profiles.size()]);
    }

    private static final Object lock = new Object();

    private static boolean isDeviceManaged(Context context) {
        if (managedState == 0) {
            managedState = (byte) (hasProfileOwner(context) ? -1 : 1);
        }
        // managedState is computed once per process and never reset. The only caller reads it
        // under lock, which also orders the write.
        return managedState == 1;
    }

    private static void registerProfilesChangedReceiver(Context context) {
        if (profilesChangedReceiver == null) {
            profilesChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i("ProfileManager", "onReceive: profiles changed; " + intent);
                    // This runs on the main thread without taking lock. Only the reference is
                    // cleared, and a getProfiles() call already holding the old array finishes
                    // with it.
                    cachedProfiles = null;
                }
            };
            // The application context is used so the receiver is not tied to the lifetime of an
            // Activity passed in by a caller.
            Context appContext = context.getApplicationContext();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MANAGED_PROFILE_ADDED);
            filter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED);
            appContext.registerReceiver(profilesChangedReceiver, filter);
        }
    }

    /**
     * Returns a list of profiles accessible to the current process. The list
     * includes the current profile, and the managed profiles if cross-profile is
     * enabled.
     *
     * @param context Context
     * @return array containing the current profile and, if cross-profile is
     * enabled, the managed profiles.
     */
    public static ProfileValue[] getAccessibleProfiles(Context context) {
        ProfileValue[] accessibleProfiles;
        // When cross-profile access is off, the result holds only the current profile, and that
        // entry is null if the current profile cannot be determined.
        if (!isCrossProfileEnabled(context)) {
            return new ProfileValue[]{
                getCurrentProfile(context),
            };
        } else {
            // get all user profiles, and pick-out the accessible ones
            ProfileValue[] profiles = getProfiles(context);
            List<ProfileValue> list = new ArrayList<>();
            ProfileValue current = getCurrentProfile(context);
            for (ProfileValue profile : profiles) {
                // The order follows getProfiles(). The managed check runs once per listed profile.
                if (profile.equals(current) || isManagedProfile(context, profile)) {
                    list.add(profile);
                }
            }
            accessibleProfiles = list.toArray(new ProfileValue[list.size()]);
        }
        return accessibleProfiles;
    }

    /**
     * Returns the name of the given profile.
     *
     * @param profile the profile of interest.
     * @return the name of the profile
     */
    public static String getProfileName(Context context, ProfileValue profile) {
        // The personal name is used for any profile not found to be managed, including unknown
        // ones.
        return isManagedProfile(context, profile) ? context.getString(R.string.profile_work_profile)
                : context.getString(R.string.profile_personal_profile);
    }

    // profiles with a user id of 100 or above are excluded
    private static boolean isExcludedProfile(UserHandle user) {
        // UserHandle.hashCode() is read as the user id here, as in getUserId().
        return user.hashCode() >= 100;
    }

    /**
     * Determines if the given profile is a managed profile.
     *
     * @param context the context
     * @param profile the profile
     * @return true if the given profile is a managed profile; otherwise, return false.
     */
    public static boolean isManagedProfile(Context context, ProfileValue profile) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isCurrent = isCurrentProfile(context, profile);
        List<ComponentName> admins = dpm.getActiveAdmins();
        if (admins != null) {
            for (ComponentName compName : admins) {
                final String packageName = compName.getPackageName();
                if (dpm.isDeviceOwnerApp(packageName)) {
                    return true; // works for work-managed device
                }
                // A profile owner only proves that the current profile is managed, so it is
                // checked only when the profile asked about is the current one. A device owner
                // makes any profile count as managed.
                if (isCurrent && dpm.isProfileOwnerApp(packageName)) {
                    return true; // profile owner in the current profile
                }
            }
        }
        // otherwise, the managed profile is taken to be the one with the highest serial.
        final ProfileValue[] profiles = getProfiles(context);
        // A profile that getProfiles() does not list, such as an excluded or unknown one, falls
        // through to the error log and is reported as not managed.
        if (Arrays.asList(profiles).contains(profile)) {
            long highest = profile.serialNumber;
            for (ProfileValue p : profiles) {
                highest = Math.max(highest, p.serialNumber);
            }
            // A lone profile is never treated as managed. With serials 0 and 10, only the profile
            // with serial 10 counts as managed; with ties, every profile holding the highest
            // serial matches.
            return profiles.length > 1 && profile.serialNumber == highest;
        }
        Log.e("ProfileManager", "Cannot determine managed state for profile: " + profile);
        return false;
    }

    /**
     * Determine if there is an active device or profile owner.
     *
     * @param context the context
     * @return true if a device or profile owner is active
     */
    public static boolean hasProfileOwner(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Without a device policy service, no owner is assumed.
        if (dpm == null) {
            return false;
        } else {
            List<ComponentName> admins = dpm.getActiveAdmins();
            if (admins != null) {
                for (ComponentName compName : admins) {
                    String packageName = compName.getPackageName();
                    if (dpm.isDeviceOwnerApp(packageName) || dpm.isProfileOwnerApp(packageName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the profile with the smallest serial
     *
     * @param context the context
     * @return the profile with smallest serial number
     */
    public static ProfileValue getLowestSerialProfile(Context context) {
        ProfileValue[] profiles = getProfiles(context);
        long serial = Long.MAX_VALUE;
        ProfileValue lowest = null;
        for (ProfileValue profile : profiles) {
            // Math.min differs from serial only for a strictly smaller serial, so on ties the
            // first profile in the list wins. An empty list returns null.
            long smallest = Math.min(serial, profile.serialNumber);
            if (smallest != serial) {
                lowest = profile;
                serial = lowest.serialNumber;
            }
        }
        return lowest;
    }

    /**
     * Query data from the specified profile. The profile may be the current one,
     * or the managed profile, the caller is assumed to have tested accessibility
     * to the desired profile. See {@link ProfileManager#getAccessibleProfiles}.
     *
     * <p>The parameters <b>uri</b>, <b>projection</b>, <b>selection</b>, <b>selectionArgs</b>,
     * <b>sortOrder</b> have the same meanings as in method
     * {@link ContentResolver#query(Uri, String[], String, String[], String)}.  
     *
     * @param context the context
     * @param profile the profile
     * @param uri the data URI
     * @param projection the projection
     * @param selection the selection
     * @param selectionArgs the selection arguments
     * @param sortOrder the sort order
     * @return the cursor to the data (or null in case of problems)
     */
    public static Cursor query(Context context, ProfileValue profile, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        long timeBefore = SystemClock.uptimeMillis();
        Cursor cursor = null;
        // Queries on the current profile go straight to the local resolver. Other profiles are
        // reached only while cross-profile access is enabled; otherwise, or on a
        // SecurityException, the result is null.
        if (isCurrentProfile(context, profile)) {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } else if (isCrossProfileEnabled(context)) {
            try {
                cursor = HybridContentResolver.queryWithProfile(uri, projection, selection, selectionArgs, sortOrder, context, Binder.getCallingUid());
            } catch (SecurityException e) {
                cursor = null;
            }
        }
        if (Log.isLoggable("ProfileManager", Log.DEBUG)) {
            Log.d("ProfileManager", "(profile " + profile.serialNumber + ") QUERY " + uri);
        }
        // The count and timing are computed only when debug logging is on, so normal queries do
        // not pay for counting the result.
        if (cursor != null && Log.isLoggable("ProfileManager", Log.DEBUG)) {
            int count = cursor.getCount();
            long timeAfter = SystemClock.uptimeMillis();
            if (uri.toString().contains("com.garrobex.datagraph.provider/entity_w_sep")) {
                Log.d("ProfileManager", "Perf: Category: NonUI-Single-" + profile.serialNumber + " Time: " + (timeAfter - timeBefore) + " Count: " + count + " Uri: " + uri);
            }
        }
        return cursor;
    }

    /**
     * Requests a query from a provider in a given profile, identified by a
     * profile's serial number.
     *
     * <p>The parameter <b>serialNumber</b> identifies the profile from which to retrieve data. For more
     * information and context, see {@link ProfileManager#query2}.</p>
     *
     * <p>The parameters <b>uri</b>, <b>projection</b>, <b>selection</b>, <b>selectionArgs</b>, <b>sortOrder</b>
     * and the returned value have the same meanings as in method
     * {@link ContentResolver#query(Uri, String[], String, String[], String)}.</p>
     *
     * @param context the context
     * @param serialNumber the serial number of the intended profile of data source
     * @param uri the data URI to be queried
     * @param projection the projection
     * @param selection the selection
     * @param selectionArgs the selection arguments
     * @param sortOrder the sort order
     * @return the cursor to the data (or null in case of problems)
     */
    public static Cursor queryForProfile(Context context, long serialNumber, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(context, ProfileValue.fromSerialNumber(serialNumber), uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Requests an insertion of data into a provider of a given profile
     *
     * @param context the context
     * @param serialNumber the profile serial number
     * @param uri the data URI
     * @param values the data values to insert
     * @return the URI of the newly inserted data
     */
    public static Uri insert(Context context, long serialNumber, Uri uri, ContentValues values) {
        Uri newUri = null;
        long timeBefore = SystemClock.uptimeMillis();
        ProfileValue profile = ProfileValue.fromSerialNumber(serialNumber);
        // When the profile is neither current nor reachable, or a SecurityException is swallowed,
        // the result stays null. Callers cannot tell a refusal from a failed insert.
        if (isCurrentProfile(context, profile)) {
            newUri = context.getContentResolver().insert(uri, values);
        } else if (isCrossProfileEnabled(context)) {
            try {
                newUri = HybridContentResolver.insertWithProfile(uri, values, context, Binder.getCallingUid());
            } catch (SecurityException e) {
            }
        }
        Log.i("ProfileManager", "(profile " + serialNumber + ") INSERT " + uri);
        if (Log.isLoggable("ProfileManager", Log.DEBUG)) {
            long timeAfter = SystemClock.uptimeMillis();
            Log.d("ProfileManager", "(profile " + serialNumber + ") INSERT " + uri + "; elapsed time: " + (timeAfter - timeBefore) + " ms");
        }
        return newUri;
    }

    /**
     * Requests an update of data in a provider of a given profile
     *
     * @param context the context
     * @param serialNumber the profile serial number
     * @param uri the data URI
     * @param values the values for the fields to be updated
     * @param selection the selection
     * @param selectionArgs the selection arguments
     * @return the number of updated entries
     */
    public static int update(Context context, long serialNumber, Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        int count = 0;
        long timeBefore = SystemClock.uptimeMillis();
        ProfileValue profile = ProfileValue.fromSerialNumber(serialNumber);
        // A refused or unreachable profile yields 0, the same as an update that matched no rows.
        if (isCurrentProfile(context, profile)) {
            count = context.getContentResolver().update(uri, values, selection, selectionArgs);
        } else if (isCrossProfileEnabled(context)) {
            try {
                count = HybridContentResolver.updateWithProfile(uri, values, selection, selectionArgs, context, Binder.getCallingUid());
            } catch (SecurityException e) {
            }
        }
        Log.i("ProfileManager", "(profile " + serialNumber + ") UPDATE " + uri);
        if (Log.isLoggable("ProfileManager", Log.DEBUG)) {
            long timeAfter = SystemClock.uptimeMillis();
            Log.d("ProfileManager", "(profile " + serialNumber + ") UPDATE " + uri + "; elapsed time: " + (timeAfter - timeBefore) + " ms");
        }
        return count;
    }

    /**
     * Requests a deletion of data from the a provider's profile
     *
     * @param context Context
     * @param serialNumber the profile serial number
     * @param uri the data URI
     * @param selection the selection
     * @param selectionArgs the selection arguments
     * @return the number of deleted entries
     */
    public static int delete(Context context, long serialNumber, Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        long timeBefore = SystemClock.uptimeMillis();
        ProfileValue profile = ProfileValue.fromSerialNumber(serialNumber);
        // A refused or unreachable profile yields 0, the same as a delete that matched no rows.
        if (isCurrentProfile(context, profile)) {
            count = context.getContentResolver().delete(uri, selection, selectionArgs);
        } else if (isCrossProfileEnabled(context)) {
            try {
                count = HybridContentResolver.deleteWithProfile(uri, selection, selectionArgs, context, Binder.getCallingUid());
            } catch (SecurityException e) {
            }
        }
        Log.i("ProfileManager", "(profile " + serialNumber + ") DELETE " + uri);
        if (Log.isLoggable("ProfileManager", Log.DEBUG)) {
            long timeAfter = SystemClock.uptimeMillis();
            Log.d("ProfileManager", "(profile " + serialNumber + ") DELETE " + uri + "; elapsed time: " + (timeAfter - timeBefore) + " ms");
        }
        return count;
    }

    /**
     * See {@link ContentProviderClient#call}
     */
    public static Bundle call(Context context, long serialNumber, Uri uri, String method, String arg, Bundle extras)
            throws RemoteException {
        Bundle result = null;
        long timeBefore = SystemClock.uptimeMillis();
        ProfileValue profile = ProfileValue.fromSerialNumber(serialNumber);
        if (isCurrentProfile(context, profile)) {
            ContentProviderClient client = null;
            try {
                // An unstable client lets the provider's process die without taking this process
                // with it. Its death shows up as DeadObjectException, which is logged and
                // rethrown.
                client = context.getContentResolver().acquireUnstableContentProviderClient(uri);
                if (client != null) {
                    result = client.call(method, arg, extras);
                }
            } catch (DeadObjectException e) {
                // The remote provider died.
                Log.e("ProfileManager", "exception in call() of " + method, e);
                throw e;
            } finally {
                // The client is released on every path, including the rethrow.
                if (client != null) {
                    client.release();
                }
            }
        } else if (isCrossProfileEnabled(context)) {
            try {
                result = HybridContentResolver.callWithProfile(uri, method, arg, extras, context, Binder.getCallingUid());
            } catch (SecurityException e) {
                result = null;
            }
        }
        Log.i("ProfileManager", "(profile " + serialNumber + ") CALL " + uri + "; method " + method);
        if (Log.isLoggable("ProfileManager", Log.DEBUG)) {
            long timeAfter = SystemClock.uptimeMillis();
            Log.d("ProfileManager", "(profile " + serialNumber + ") CALL " + uri + "; method " + method + "; elapsed time: "
                    + (timeAfter - timeBefore) + " ms");
        }
        return result;
    }

    /**
     * See {@link ContentResolver#registerContentObserver}
     */
    public static void registerObserver(Context context, long serial, Uri uri, boolean notifyForDescendants,
            ContentObserver observer) {
        ProfileValue profile = ProfileValue.fromSerialNumber(serial);
        // If the profile is neither current nor reachable, or a SecurityException occurs, the
        // observer is silently left unregistered.
        if (isCurrentProfile(context, profile)) {
            context.getContentResolver().registerContentObserver(uri, notifyForDescendants, observer);
        } else if (isCrossProfileEnabled(context)) {
            try {
                HybridContentResolver.registerObserverWithProfile(observer, uri, notifyForDescendants, context, Binder.getCallingUid());
            } catch (SecurityException e) {
            }
        }
    }

    /**
     * Overloads {@link ProfileManager#registerObserver} to register the
     * observer for all accessible profiles other than the current one.
     */
    public static void registerObserverForAllProfiles(Context context, Uri uri, boolean notifyForDescendants,
            ContentObserver observer) {
        ProfileValue[] profiles = getAccessibleProfiles(context);
        if (profiles != null) {
            for (ProfileValue profile : profiles) {
                // The current profile is skipped, so callers must also register the observer
                // locally to hear local changes.
                if (!isCurrentProfile(context, profile)) {
                    registerObserver(context, profile.serialNumber, uri, notifyForDescendants, observer);
                }
            }
        }
    }

    /**
     * See {@link ContentResolver#unregisterContentObserver}
     */
    public static void unregisterObserver(Context context, long serialNumber, ContentObserver observer) {
        ProfileValue profile = ProfileValue.fromSerialNumber(serialNumber);
        if (isCurrentProfile(context, profile)) {
            context.getContentResolver().unregisterContentObserver(observer);
        } else if (isCrossProfileEnabled(context)) {
            try {
                HybridContentResolver.unregisterObserver(observer, context, Binder.getCallingUid());
            } catch (SecurityException e) {
            }
        }
    }

    /**
     * Overloads {@link ProfileManager#unregisterObserver} to unregister the
     * observer from all accessible profiles other than the current one.
     */
    public static void unregisterObserverForAllProfiles(Context context, ContentObserver observer) {
        ProfileValue[] profiles = getAccessibleProfiles(context);
        if (profiles != null) {
            for (ProfileValue profile : profiles) {
                // The current profile is skipped, so a local registration must be removed
                // separately.
                if (!isCurrentProfile(context, profile)) {
                    unregisterObserver(context, profile.serialNumber, observer);
                }
            }
        }
    }

    /**
     * Redirect an application launch to the lowest serial-numbered profile.
     *
     * @param context the context
     * @param intent specifies how the application is launched
     * @return true for success; false otherwise
     */
    public static boolean redirectAppLaunch(Context context, Intent intent) {
        // Redirection needs both an active device or profile owner and enabled cross-profile
        // access. Otherwise false is returned and the launch proceeds normally.
        if (hasProfileOwner(context) && isCrossProfileEnabled(context)) {
            Log.i("ProfileManager", "REDIRECT_APP_LAUNCH");
            try {
                // This can be null when no profiles are listed.
                ProfileValue profile = getLowestSerialProfile(context);
                /*
                 * Check that the app's package is enabled in the other
                 * profile.
                 */
                if (context instanceof Activity) {
                    ComponentName componentName = ((Activity) context).getComponentName();
                    if (componentName != null && !HybridContentResolver.isCrossProfilePackageEnabled(context, componentName, ProxyUris.getOtherUserId(context),
                            Binder.getCallingUid())) {
                        Log.w("ProfileManager", "No redirection, package disabled in other profile");
                        return false;
                    }
                }
                // This flag is added to the caller's own Intent, not to a copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivityInProfile(context, profile, intent);
                return true;
            } catch (IllegalArgumentException e) {
                Log.e("ProfileManager", "Error redirecting application launch", e);
            }
        }
        return false;
    }

    /**
     * See {@link Activity#startActivityForResult}
     */
    public static void startActivityForResult(Activity activity, ProfileValue profile, Intent intent,
            int requestCode, Bundle extra) {
        // The application context is used for the profile checks and for the error toast.
        Context context = activity.getApplicationContext();

        if (isCurrentProfile(context, profile)) {
            activity.startActivityForResult(intent, requestCode, extra);
        } else {
            try {
                ProfileServiceConnector.instance.dispatchWithExtras(activity, profile, intent, requestCode, extra);
            } catch (IllegalArgumentException e) {
                Log.e("ProfileManager", "(profile " + profile.serialNumber + ") START_ACTIVITY_FOR_RESULT error starting activity"
                        + ": " + e);

                Toast.makeText(context, String.format(context.getString(R.string.profile_error_starting_activity),
                        getProfileName(context, profile)), Toast.LENGTH_SHORT).show();
            }
        }
        // This is logged whether or not the start succeeded.
        Log.i("ProfileManager", "(profile " + profile.serialNumber + ") START_ACTIVITY_FOR_RESULT " + intent);
    }

    /**
     * See {@link Context#startActivity}
     */
    public static void startActivity(Context context, ProfileValue profile, Intent intent) {
        try {
            startActivityInProfile(context, profile, intent);
        } catch (IllegalArgumentException e) {
            // The activity could not be started; display an error to the user.
            Log.e("ProfileManager", "(profile " + profile.serialNumber + ") START_ACTIVITY error starting activity"
                    + ": " + e);
            Toast.makeText(context, String.format(context.getString(R.string.profile_error_starting_activity),
                    getProfileName(context, profile)), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * See {@link Context#startActivity}. Throws {@link IllegalArgumentException} in case of user error (e.g. explicit
     * intent without ComponentName or package).
     */
    public static void startActivityInProfile(Context context, ProfileValue profile, Intent intent) {
        Log.i("ProfileManager", "(profile " + profile.serialNumber + ") START_ACTIVITY " + intent);

        if (isCurrentProfile(context, profile)) {
            context.startActivity(intent);
        } else {
            // A copy is used so the caller's Intent keeps its original flags.
            Intent crossProfileIntent = new Intent(intent);
            // Launching into another profile always needs a new task, since there is no task of
            // the caller's to join there.
            crossProfileIntent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            ProfileServiceConnector.instance.stopService(context, profile, crossProfileIntent);
        }
    }

    /**
     * See {@link Context#sendBroadcast(Intent, String)}
     */
    public static void sendBroadcast(Context context, ProfileValue profile, Intent intent, String permission) {
        // Both branches send a copy, so the caller's Intent is never modified.
        Intent newIntent = new Intent(intent);

        if (isCurrentProfile(context, profile)) {
            context.sendBroadcast(newIntent, permission);
        } else {
            ProfileServiceConnector.instance.startService(context, profile, newIntent, permission);
        }
        Log.i("ProfileManager", "(profile " + profile.serialNumber + ") SEND_BROADCAST " + intent + " permission:" + permission);
    }

    /**
     * See {@link Context#startService(android.content.Intent)}
     */
    @Deprecated
    public static boolean startService(Context context, ProfileValue profile, Intent intent) {
        boolean result = false;

        if (isCurrentProfile(context, profile)) {
            if (context.startService(intent) != null) {
                result = true;
            }
        } else {
            result = ProfileServiceConnector.instance.hasComponent(context, profile, intent);
            ProfileServiceConnector.instance.startService(context, profile, intent, null);
        }
        Log.i("ProfileManager", "(profile " + profile.serialNumber + ") START_SERVICE " + intent + "; result: " + result);

        return result;
    }

    /**
     * See {@link Context#bindService}
     */
    public static boolean bindService(Context context, ProfileValue profile, Intent intent,
            ServiceConnection conn, int flags) {
        boolean result;
        if (isCurrentProfile(context, profile)) {
            result = context.bindService(intent, conn, flags);
        } else {
            result = ProfileServiceConnector.instance.bindService(context, profile, intent, conn);
        }

        Log.i("ProfileManager", "(profile " + profile.serialNumber + ") BIND_SERVICE " + intent + "; result = " + result);

        return result;
    }

    /**
     * See {@link Context#unbindService}
     */
    public static void unbindService(Context context, ProfileValue profile, ServiceConnection conn) {
        if (isCurrentProfile(context, profile)) {
            context.unbindService(conn);
        } else {
            ProfileServiceConnector.instance.unbindService(profile, conn);
        }

        Log.i("ProfileManager", "(profile " + profile.serialNumber + ") UNBIND_SERVICE");
    }

    private static final Executor executor = Executors.newCachedThreadPool();

    /**
     * Registers an observer that is notified when the cross-profile
     * communication state changes.
     *
     * @param identity the identity of the observer
     * @param observer call back method
     * @param token object passed back to the observer
     */
    public static void registerCommunicationObserver(
            String identity, ProfileCallback observer, Object token) {

        ObserverEntry entry = new ObserverEntry();
        entry.observer = observer;
        entry.token = token;

        // A later registration with the same identity replaces the earlier one. ConcurrentHashMap
        // rejects a null identity.
        communicationObservers.put(identity, entry);

        Log.d("ProfileManager", "register profile communication observer: " + identity);
    }

    /**
     * Unregisters the communication observer with the given identity.
     *
     * @param identity the identity of the observer
     */
    public static void unregisterCommunicationObserver(String identity) {
        communicationObservers.remove(identity);
        Log.d("ProfileManager", "unregister profile communication observer: " + identity);
    }

    /**
     * The observer entry contains the callback and the token
     */
    private static class ObserverEntry {

        public ProfileCallback observer;
        public Object token;
    }

    /**
     * Return the user id for a user profile.
     *
     * @param profile the user profile
     * @return the user id embedded in the profile, or -1 in case of problems.
     */
    static int getUserId(Context context, ProfileValue profile) {
        UserManager manager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (manager != null) {
            UserHandle handle = manager.getUserForSerialNumber(profile.serialNumber);
            if (handle != null) {
                // hashCode() of the UserHandle is read as the user id. If the user service is
                // missing or the serial is unknown, -1 is returned.
                return handle.hashCode();
            }
        }
        return -1;
    }

    /**
     * Cached cross-profile state and the time it was last updated.
     */
    private static CrossProfileState crossProfileState = CrossProfileState.UNKNOWN;
    private static long crossProfileStateTime = 0;

    /**
     * Verifies the cross-profile state.
     *
     * @param context the context
     * @return true if cross-profile access is enabled
     */
    public static boolean isCrossProfileEnabled(Context context) {
        return getCrossProfileState(context) == CrossProfileState.ENABLED;
    }

    /**
     * Resets the cross profile state for the next query
     */
    static void resetCrossProfileState() {
        // Only the state is cleared. Observers hear about the new state on the next
        // getCrossProfileState() call.
        synchronized (ProfileManager.class) {
            Log.i("ProfileManager", "Reset cross-profile state");
            crossProfileState = CrossProfileState.UNKNOWN;
        }
    }

    private static CrossProfileState getCrossProfileState(Context context) {
        boolean notify = false;
        CrossProfileState result;
        synchronized (ProfileManager.class) {
            result = crossProfileState;
            long millis = System.currentTimeMillis();
            // UNKNOWN is always re-queried and DISABLED_RECHECK is re-queried once more than 1000
            // ms have passed since the last query. Any other state stays cached until
            // resetCrossProfileState() sets it back to UNKNOWN. For example, a DISABLED_RECHECK
            // stored at t=5000 is reused at t=5900 and queried again at t=6001.
            if (result == CrossProfileState.UNKNOWN || (result == CrossProfileState.DISABLED_RECHECK && millis - crossProfileStateTime > 1000)) {
                int id = ProxyUris.getOtherUserId(context);
                int callerId = Binder.getCallingUid();
                Log.i("ProfileManager", "Updating cross-profile state");
                result = HybridContentResolver.getCrossProfileState(id, context, callerId);
                // After a reset the cached value is UNKNOWN, so any real answer counts as a change
                // and observers are notified, even if the state matches the one before the reset.
                if (result != crossProfileState) {
                    crossProfileState = result;
                    Log.i("ProfileManager", "Cross-profile state changed to " + crossProfileState);
                    // observers will be notified outside synchronization
                    notify = true;
                }
                // The timestamp is refreshed after every query, even when the state did not
                // change, so DISABLED_RECHECK is retried at most about once per second.
                crossProfileStateTime = System.currentTimeMillis();
            }
        }
        // Observers run on the main looper and outside the class lock, so a callback that calls
        // back into ProfileManager cannot block or re-enter the synchronized section.
        if (notify) {
            // 1: communication enabled, 2: otherwise
            final int communicationState = result == CrossProfileState.ENABLED ? 1 : 2;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // ConcurrentHashMap iteration tolerates concurrent register/unregister. An
                    // observer added or removed while this loop runs may or may not be called.
                    for (Map.Entry<String, ObserverEntry> entry : communicationObservers.entrySet()) {
                        Log.d("ProfileManager", "communicationChanged observer: " + entry.getKey());
                        ObserverEntry value = entry.getValue();
                        // Each callback is isolated so that one throwing observer does not stop
                        // delivery to the rest.
                        try {
                            value.observer.onResult(communicationState, value.token);
                        } catch (Throwable ex) {
                            Log.w("ProfileManager", "ProfileCommunicationObserver error, identity:" + entry.getKey(), ex);
                        }
                    }
                }
            });
        }
        return result;
    }

    private ProfileManager() {
    }
}
