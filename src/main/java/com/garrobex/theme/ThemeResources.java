/*
 * Re-exports string resource ids from the generated R class as constants; ThemeManager resolves
 * the two flavour ids to its dark and light flavour names.
 */
package com.garrobex.theme;

import com.garrobex.calendar.R;

public final class ThemeResources {
    public static final class ThemeIds {
        public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;
        public static final int theme_flavour_dark = R.string.theme_flavour_dark;
        /**
         * ThemeManager falls back to this flavour's string when no flavour has been stored in its
         * preferences yet.
         */
        public static final int theme_flavour_light = R.string.theme_flavour_light;
    }
}
