package com.garrobex.calendar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.common.logging.Logger;
import com.garrobex.intentrouter.IntentRouter;
import com.garrobex.provider.AccountUris;
import com.garrobex.provider.CalendarUris;
import com.garrobex.provider.ContactsUris;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.settings.ContentProviderPreferences;

/**
 * Wrapper class that encapsulates the many BBCI APIs that the calendar utilizes.
 */
@SuppressWarnings({ "PMD.UnusedPrivateMethod", "PMD.UselessParentheses", "PMD.BooleanInversion" })
public class AfwUtils {
    /** Sort order for the title column. */
    public static final String titleSortOrder = appendCollate("title");

    // Returns false without consulting ProfileManager when BBCI is unavailable; otherwise the
    // result of redirectAppLaunch decides.
    public static boolean canHandleIntent(final Context context, final Intent intent) {
        boolean canHandleIntent = false;
        if (CalendarUtils2.isBbciAvailable(context)) {
            canHandleIntent = ProfileManager.redirectAppLaunch(context, intent);
        }
        return canHandleIntent;
    }

    // True only when BBCI is available, the current profile is non-null and managed, and
    // cross-profile access is enabled. A null current profile is logged and yields false.
    public static boolean isInManagedProfile(final Context context) {
        boolean isInManagedProfile = false;
        // Cannot be in a managed profile if BBCI is not available.
        if (CalendarUtils2.isBbciAvailable(context)) {
            final ProfileValue currentProfileValue = ProfileManager.getCurrentProfile(context);
            if (currentProfileValue == null) {
                Logger.error("AfwUtils", "current profile is null");
            } else {
                // Check if the current profile is managed and if cross profile access is enabled.
                isInManagedProfile = ProfileManager.isManagedProfile(context, currentProfileValue)
                        && ProfileManager.isCrossProfileEnabled(context);
            }
        }

        return isInManagedProfile;
    }

    public enum ContentProviderType {
        ACCOUNT, CALENDAR, CONTACT, MESSAGE
    }

    // MESSAGE and null types fall through to the warning and return the input URI unchanged.
    // ACCOUNT throws IllegalStateException when BBCI is unavailable, because buildAccountUri has
    // no fallback.
    public static Uri buildUnifiedUri(final Context context, final Uri uri,
            final ContentProviderType contentProviderType) {
        Uri providerUri = uri;
        if (contentProviderType == ContentProviderType.ACCOUNT) {
            providerUri = buildAccountUri(context, uri);
        } else if (contentProviderType == ContentProviderType.CALENDAR) {
            providerUri = buildCalendarUri(context, uri);
        } else if (contentProviderType == ContentProviderType.CONTACT) {
            providerUri = buildContactUri(context, uri);
        } else {
            Logger.warn("AfwUtils", "buildUnifiedUri: Unknown ContentProviderType " +
                    contentProviderType);
        }
        return providerUri;
    }

    // Returns the input URI unchanged when BBCI is unavailable, so callers need not check
    // availability first.
    public static Uri buildCalendarUri(final Context context, final Uri uri) {
        Uri providerUri = uri;
        if (CalendarUtils2.isBbciAvailable(context)) {
            providerUri = CalendarUris.toCalendarUri(uri);
        }
        return providerUri;
    }

    // Returns the input URI unchanged when BBCI is unavailable, so callers need not check
    // availability first.
    public static Uri buildContactUri(final Context context, final Uri uri) {
        Uri providerUri = uri;
        if (CalendarUtils2.isBbciAvailable(context)) {
            providerUri = ContactsUris.toContactsUri(uri);
        }
        return providerUri;
    }

    /**
     * Builds an account URI.
     *
     * @param context
     * @param uri the source content URI
     * @return the account content URI
     * @throws IllegalStateException if BBCI is not available
     */
    public static Uri buildAccountUri(final Context context, final Uri uri) {
        if (CalendarUtils2.isBbciAvailable(context)) {
            return AccountUris.toAccountUri(uri);
        } else {
            throw new IllegalStateException("AccountContract cannot be used when BBCI is not " +
                    "installed");
        }
    }

    /**
     * Launches an activity using the specified intent and profile if supported by the platform. If
     * the caller provides a negative profile-id, then it is launched in the current user's profile.
     *
     * @param context
     * @param profileId the serial number of the profile of the sub-account to query
     * @param intent the intent specifying which activity should be started
     */
    public static void startActivity(final Context context, final long profileId, final Intent intent) {
        final ProfileValue profileValue;
        // Any negative id, such as -1 from getUnmanagedProfileId, falls back to the current
        // profile. The warning is logged only when BBCI is available.
        if (profileId < 0) {
            if (CalendarUtils2.isBbciAvailable(context)) {
                Logger.warn("AfwUtils", "startActivity was called with profileId %d", profileId);
            }
            profileValue = ProfileManager.getCurrentProfile(context);
        } else {
            profileValue = ProfileValue.fromSerialNumber(profileId);
        }

        startActivityForProfile(context, profileValue, intent);
    }

    public static void startActivityForResult(final Activity activity, final long profileId, final Intent intent,
            final int requestCode) {
        final ProfileValue profileValue;
        // Any negative id falls back to the current profile, the same rule as startActivity.
        if (profileId < 0) {
            if (CalendarUtils2.isBbciAvailable(activity)) {
                Logger.warn("AfwUtils", "startActivity was called with profileId %d", profileId);
            }
            profileValue = ProfileManager.getCurrentProfile(activity);
        } else {
            profileValue = ProfileValue.fromSerialNumber(profileId);
        }

        startActivityForProfileForResult(activity, profileValue, intent, requestCode);
    }

    // A missing activity is logged and swallowed. A SecurityException is logged and rethrown to
    // the caller.
    public static void startActivityForProfile(final Context context, final ProfileValue profile, final Intent intent) {
        try {
            ProfileManager.startActivity(context, profile, intent);
        } catch (final ActivityNotFoundException e1) {
            Logger.errorWithThrowable("AfwUtils", e1, "could not find activity");
        } catch (final SecurityException e1) {
            Logger.errorWithThrowable("AfwUtils", e1, "security exception - dev signed vs apas?");
            throw e1;
        }
    }

    // A missing activity is logged and swallowed. A SecurityException is logged and rethrown to
    // the caller.
    public static void startActivityForProfileForResult(final Activity activity, final ProfileValue profile,
            final Intent intent, final int requestCode) {
        try {
            ProfileManager.startActivityForResult(activity, profile, intent, requestCode, null);
        } catch (final ActivityNotFoundException e1) {
            Logger.errorWithThrowable("AfwUtils", e1, "could not find activity");
        } catch (final SecurityException e1) {
            Logger.errorWithThrowable("AfwUtils", e1, "security exception - dev signed vs apas?");
            throw e1;
        }
    }

    public static boolean startService(final Context context, final long profileId, final Intent intent) {
        final ProfileValue profileValue;
        // Any negative id falls back to the current profile, the same rule as startActivity.
        if (profileId < 0) {
            if (CalendarUtils2.isBbciAvailable(context)) {
                Logger.warn("AfwUtils", "startService was called with profileId %d", profileId);
            }
            profileValue = ProfileManager.getCurrentProfile(context);
        } else {
            profileValue = ProfileValue.fromSerialNumber(profileId);
        }
        return startServiceForProfile(context, profileValue, intent);
    }

    // Returns true only if route returned without throwing. A missing handler gives false, and a
    // SecurityException propagates.
    public static boolean startServiceForProfile(final Context context, final ProfileValue profile, final Intent intent) {
        boolean success = false;
        try {
            IntentRouter.route(context, profile, intent);
            success = true;
        } catch (final ActivityNotFoundException e1) {
            Logger.errorWithThrowable("AfwUtils", e1, "could not find IntentService");
        } catch (final SecurityException e1) {
            Logger.errorWithThrowable("AfwUtils", e1, "security exception - dev signed vs. apas?");
            throw e1;
        }
        return success;
    }

    public static void registerProfileObserver(final Context context, final Uri uri, final boolean notifyForDescendents,
            final ContentObserver contentObserver) {
        if (CalendarUtils2.isBbciAvailable(context)) {
            try {
                // Both exceptions are logged and swallowed so that the local registration below
                // still happens.
                ProfileManager.registerObserverForAllProfiles(context, uri, notifyForDescendents, contentObserver);
            } catch (final IllegalArgumentException e) {
                // Logged only; the observer is still registered locally below.
                Logger.errorWithThrowable("AfwUtils", e, "illegal argument exception - perhaps bbci is missing " +
                        "due to an upgrade");
            } catch (final SecurityException e1) {
                Logger.errorWithThrowable("AfwUtils", e1, "security exception - dev signed vs apas?");
            }
        }
        // Runs whether or not BBCI is available or the cross-profile registration failed. With
        // BBCI the observer ends up registered both ways, so unregisterProfileObserver must undo
        // both.
        context.getContentResolver().registerContentObserver(uri, notifyForDescendents, contentObserver);
    }

    /**
     * Unregisters the specified observer from all profiles.
     *
     * @param context
     * @param contentObserver the observer reference to unregister across all profiles
     */
    public static void unregisterProfileObserver(final Context context, final ContentObserver contentObserver) {
        // Unregisters from all profiles and from the local resolver, mirroring
        // registerProfileObserver. Without BBCI only the local registration exists.
        if (CalendarUtils2.isBbciAvailable(context)) {
            ProfileManager.unregisterObserverForAllProfiles(context, contentObserver);
            context.getContentResolver().unregisterContentObserver(contentObserver);
        } else {
            context.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    public static long getProfileIdFromCursor(final Context context, final Cursor cursor) {
        final ProfileValue profileValue = ProfileManager.getProfileFromCursor(context, cursor);
        return profileValue.serialNumber;
    }

    /**
     * @param profileId
     * @return the {@link ProfileValue} associated with {@code profileId}
     */
    public static ProfileValue getProfileById(final long profileId) {
        return ProfileValue.fromSerialNumber(profileId);
    }

    /**
     * Retrieves the serial number of the first profile that is not managed.
     *
     * @param context
     * @return the unmanaged profile id, or -1 if no profile is unmanaged
     */
    public static long getUnmanagedProfileId(final Context context) {
        // Profiles are scanned in array order and the first unmanaged one wins. An empty array or
        // an all-managed list returns -1 and logs an error.
        final ProfileValue[] profileValues = ProfileManager.getProfiles(context);

        long profileId = -1;
        boolean hasFoundUnmanagedProfile = false;

        // The flag ends the loop at the first match.
        for (int i = 0; i < profileValues.length && !hasFoundUnmanagedProfile; i++) {
            final ProfileValue profileValue = profileValues[i];
            if (!ProfileManager.isManagedProfile(context, profileValue)) {
                profileId = profileValue.serialNumber;
                hasFoundUnmanagedProfile = true;
            }
        }

        if (!hasFoundUnmanagedProfile) {
            Logger.error("AfwUtils", "getUnmanagedProfile did not match any profiles. Is " +
                    "HybridAgent enabled?");
        }

        return profileId;
    }

    /**
     * @param context
     * @return the id of the current profile associated with the current process
     */
    public static long getCurrentProfileId(final Context context) {
        final ProfileValue profileValue = ProfileManager.getCurrentProfile(context);
        return profileValue.serialNumber;
    }

    public static String getCurrentProfileName(final Context context) {
        // Empty string when BBCI is unavailable.
        String currentProfileName = "";
        if (CalendarUtils2.isBbciAvailable(context)) {
            currentProfileName = ProfileManager.getProfileName(context,
                    ProfileManager.getCurrentProfile(context));
        }
        return currentProfileName;
    }

    public static boolean isCurrentProfileManaged(final Context context) {
        return (CalendarUtils2.isBbciAvailable(context) ? ProfileManager.isManagedProfile(context,
                ProfileManager.getCurrentProfile(context)) : false);
    }

    public static boolean hasSingleProfile(final Context context) {
        // True only for exactly one profile. Zero profiles gives false.
        return ProfileManager.getProfiles(context).length == 1;
    }

    /**
     * Appends COLLATE LOCALIZED to the given sort order.
     *
     * @param sortOrder
     * @return modified sort order
     */
    public static String appendCollate(final String sortOrder) {
        // For example, "title" becomes "title COLLATE LOCALIZED".
        final String fullSortOrder = sortOrder + " COLLATE LOCALIZED";
        return fullSortOrder;
    }

    /**
     * Convenience method for formatting a range with a "-" separator.
     *
     * @param left
     * @param right
     * @return A string in the format "x-y" where x is {@code left} and y is {@code right}
     */
    public static String toRangeString(final long left, final long right) {
        // For example, (5, 12) gives "5-12" and (-3, 4) gives "-3-4".
        return left + "-" + right;
    }

    public static ContentProviderPreferences getGeneralPreferences(final Context context) {
        // Reads the "general" section of "preferences.calendar" through the content resolver.
        final ContentProviderPreferences preferences = new ContentProviderPreferences(
                context.getContentResolver(), "preferences.calendar", "general", true);
        return preferences;
    }
}
