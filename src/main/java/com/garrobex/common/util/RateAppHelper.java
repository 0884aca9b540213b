/*
 * Starts the store app's details screen for this app's own package name, and logs instead of
 * failing when nothing can handle it.
 */
package com.garrobex.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's page in the app store, where the user can rate it.
 */
public final class RateAppHelper {
    private RateAppHelper() {
    }

    public static void launch(Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        // Needed because the context may be something other than an activity, for example the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A device without a store app only gets a log entry; the caller is not told.
            Logger.error("RateAppHelper", e, "No app store to rate the app in");
        }
    }
}
