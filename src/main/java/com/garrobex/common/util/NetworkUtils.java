/*
 * Static helper that reports whether the device currently has a connected network.
 */
package com.garrobex.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * @return true when the device has a connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network, and both give
        // false instead of throwing.
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network.
        return info != null && info.isConnected();
    }
}
