/*
 * Static bridge that answers whether the current profile is managed, by asking ProfileManager
 * about the profile the app runs in.
 */
package com.garrobex.diagnostics.telemetry.profile;

import android.content.Context;

import com.garrobex.profile.ProfileManager;

/**
 * Profile questions of the telemetry library, answered through the app's ProfileManager.
 */
public final class ProfileUtils {

    private ProfileUtils() {
    }

    /**
     * True when the profile this app runs in is a managed (work) profile.
     */
    public static boolean isManagedProfile(final Context context) {
        // The current profile is resolved on every call and nothing is cached.
        return ProfileManager.isManagedProfile(context, ProfileManager.getCurrentProfile(context));
    }
}
