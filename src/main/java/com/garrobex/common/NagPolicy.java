/*
 * Stateless and without parameters, so the answer cannot vary at run time or per device.
 */
package com.garrobex.common;

/**
 * Whether the purchase reminder ("nag") may be left out of the app. It never is: the licence state
 * that the concierge reports decides alone.
 */
public final class NagPolicy {
    private NagPolicy() {
    }

    public static boolean isNagSuppressed() {
        return false;
    }
}
