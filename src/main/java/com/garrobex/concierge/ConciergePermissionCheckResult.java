/*
 * Immutable result of a check on the infrastructure app. It combines install state, enabled state
 * and missing permissions into one granted verdict.
 */
package com.garrobex.concierge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a check of the infrastructure app found: whether it is installed and enabled, and which of
 * the permissions it asks for it has not been granted.
 */
public class ConciergePermissionCheckResult {

    private final boolean installed;
    private final boolean enabled;
    private final List<String> missingPermissions;

    ConciergePermissionCheckResult(boolean installed, boolean enabled, List<String> missingPermissions) {
        this.installed = installed;
        this.enabled = enabled;
        // Copied and wrapped, so later changes to the caller's list do not alter this result.
        this.missingPermissions = Collections.unmodifiableList(new ArrayList<String>(missingPermissions));
    }

    /**
     * @return true when the infrastructure app is installed, enabled and holds every permission
     *         it asks for.
     */
    public boolean isGranted() {
        // An uninstalled package is never granted, whatever its permission list.
        return installed && enabled && missingPermissions.isEmpty();
    }
}
