package com.garrobex.menu.contract;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract class for interacting with the menu service.
 */
public final class MenuContract {

    /**
     * Defines contract for the resources offered by the menu service.
     */
    public static final class ResourcesContract {

        /**
         * The content:// style URL for all items returned by the content provider.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                Uri.parse("content://com.garrobex.menu.service"),
                "resources");
    }

    /**
     * Defines contract for the registered providers offered by the menu service.
     */
    public static final class ProvidersContract implements BaseColumns {

        /**
         * The content:// style URL for all items returned by the content provider.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                Uri.parse("content://com.garrobex.menu.service"),
                "providers");

        /**
         * Defines the contract to use for finding a fallback provider in case none of the other
         * menu action providers is available.
         */
        public static final class FallbackContract {
            /**
             * The content:// style URL for the fallback menu action provider.
             */
            public static final Uri CONTENT_URI = Uri.withAppendedPath(
                    Uri.parse("content://com.garrobex.menu.service.fallback_provider"),
                    "menu");
        }
    }
}
