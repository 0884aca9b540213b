/*
 * Callback for checkPermissionsAsync, always called on the main thread.
 */
package com.garrobex.concierge;

/**
 * Receives the result of an asynchronous check of the infrastructure app.
 */
public interface DependencyListener {
    void onResult(ConciergePermissionCheckResult result);
}
