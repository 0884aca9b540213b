/*
 * Holds fixed integer ids for the bottom sheet's styling and font attributes as named constants,
 * grouped in the nested Attr class, so other code can refer to them by name instead of by number.
 */
package com.garrobex.widget.bottomsheet;

/**
 * Resource ids used by the bottom sheet.
 */
public final class ResourceIds {

    /**
     * Attribute resource ids.
     */
    public static final class Attr {
        /**
         * Each value is a compile-time constant, so Java copies it into every class that reads it;
         * a changed value here only takes effect in those callers once they are recompiled as
         * well.
         */
        public static final int bottomsheet_style = 2130772222;
        public static final int bottomsheet_dialogBackground = 2130772223;
        public static final int bottomsheet_dividerColor = 2130772225;
        public static final int bottomsheet_numColumns = 2130772226;
        public static final int bottomsheet_titleTextAppearance = 2130772227;
        public static final int bottomsheet_listItemTitleTextAppearance = 2130772228;
        public static final int bottomsheet_gridItemTitleTextAppearance = 2130772229;
        public static final int bottomsheet_moreDrawable = 2130772230;
        public static final int bottomsheet_moreText = 2130772231;
        public static final int bottomsheet_closeDrawable = 2130772232;
        public static final int bottomsheet_listIconSize = 2130772233;
        public static final int bottomsheet_gridIconSize = 2130772234;
        public static final int bottomsheet_gridIconSelector = 2130772235;
        public static final int bottomsheet_listItemStyle = 2130772236;
        public static final int bottomsheet_gridItemStyle = 2130772237;
        public static final int bottomsheet_gridIconCheckedColor = 2130772238;
        public static final int bottomsheet_gridIconPressedColor = 2130772239;
        public static final int bottomsheet_gridIconPressedBackground = 2130772240;
        public static final int bottomsheet_imageIsChecked = 2130772261;
        /**
         * The font entries are not listed in numeric order, but no two constants in this class
         * share a value; keep any added entry distinct from all the others.
         */
        public static final int font = 2130772408;
        public static final int fontWeight = 2130772409;
        public static final int fontStyle = 2130772407;
        public static final int fontProviderCerts = 2130772404;
        public static final int fontProviderFetchStrategy = 2130772405;
        public static final int fontProviderFetchTimeout = 2130772406;
        public static final int fontProviderQuery = 2130772403;
        public static final int fontProviderAuthority = 2130772401;
        public static final int fontProviderPackage = 2130772402;
    }
}
