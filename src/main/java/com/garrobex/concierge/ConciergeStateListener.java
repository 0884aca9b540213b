/*
 * Callback for licence-state changes, keyed by package name.
 */
package com.garrobex.concierge;

/**
 * Told by the {@link ConciergeManager} when the store reports a new licence state for a package.
 */
public interface ConciergeStateListener {
    void onStateChanged(String packageName);
}
