/*
 * A constant query with no inputs or state, so callers need no setup before asking it.
 */
package com.garrobex.common;

/**
 * Whether the app hides the links to the maker's other apps. It doesn't.
 */
public final class AppPolicy {
    private AppPolicy() {
    }

    public static boolean hidesOtherApps() {
        return false;
    }
}
