/*
 * Answers an API-level question from Build.VERSION.SDK_INT alone, with no caching.
 */
package com.garrobex.common;

import android.os.Build;

/**
 * Facts about the platform the app runs on.
 */
public final class Platform {

    private Platform() {}

    /**
     * Runtime permissions came with Android 6.0 (API 23); before it every permission is granted
     * at install.
     */
    public static boolean isRuntimePermissionsDisabled() {
        // API 22 gives true; API 23 and later give false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }
}
