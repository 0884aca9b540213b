/*
 * Holds one stateless locale check; each call reads the current default locale afresh, so a locale
 * change applies on the next call.
 */
package com.garrobex.common;

import java.util.Locale;

/**
 * Checks shared by the app's modules.
 */
public final class CommonUtils {
    private CommonUtils() {
    }

    /**
     * The MIIT contact prompt is asked only on devices set to mainland China; everywhere else the
     * device is exempt.
     */
    public static boolean isMiitPromptExempt() {
        // The comparison ignores case, so "cn" also counts as not exempt; a US locale gives true.
        return !"CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }
}
