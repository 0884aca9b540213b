package com.garrobex.analytics.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * AnalyticsContract provides constants for the tables of the analytics provider.
 */
public final class AnalyticsContract {

    /**
     * Inherits _id and _count from BaseColumns through AnalyticsColumns.
     */
    public static final class Suggest extends AnalyticsColumns {
        /** URI for queries on the Suggest list. */
        public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.analytics/suggest");

        /** Display name column */
        public static final String COLUMN_DISPLAY_NAME = "display_name";

        /** Address category column */
        public static final String COLUMN_ADDRESS_CATEGORY = "address_category";

        /** Address column */
        public static final String COLUMN_ADDRESS = "address";

        /** URI column */
        public static final String COLUMN_URI = "uri";

        /**
         * Default projection of display name, address and category. COLUMN_URI is not in it.
         */
        public static final String[] columns = { COLUMN_DISPLAY_NAME, COLUMN_ADDRESS, COLUMN_ADDRESS_CATEGORY };
    }

    public static final class Blacklist implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.analytics/blacklist");

        /**
         * Uses the separate com.garrobex.analytics.notifier authority, not the CONTENT_URI
         * authority.
         */
        public static final Uri notifierUri = Uri.parse("content://com.garrobex.analytics.notifier/blacklist");
    }

    /**
     * COLUMN_UID is the upper-case "UID". ContentValues keys are case-sensitive, so "uid" would
     * not find it.
     */
    public static final class MeetingHistory implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.analytics/meetinghistory");

        public static final Uri notifierUri = Uri.parse("content://com.garrobex.analytics.notifier/meetinghistory");

        /** Meeting UID column */
        public static final String COLUMN_UID = "UID";

        /** Recurrence ID column */
        public static final String COLUMN_RECCURENCE_ID = "reccurence_id";

        /** Timestamp column */
        public static final String COLUMN_TIMESTAMP = "timestamp";

        /** Account name column */
        public static final String COLUMN_ACCOUNT_NAME = "account_name";

        /** Account type column */
        public static final String COLUMN_ACCOUNT_TYPE = "account_type";

        /** Account id column */
        public static final String COLUMN_ACCOUNT_ID = "account_id";

        /** URI column */
        public static final String COLUMN_URI = "uri";

        /** Action type column */
        public static final String COLUMN_ACTION_TYPE = "action_type";

        /** Source type column */
        public static final String COLUMN_SOURCE_TYPE = "source_type";

        /** Sequence column */
        public static final String COLUMN_SEQUENCE = "sequence";

        /** Additional text column */
        public static final String COLUMN_ADDITIONAL_TEXT = "additional_text";

        /** DTEND column */
        public static final String COLUMN_DTEND = "dtend";

        /**
         * Projection of eight columns. Source type, sequence, additional text and dtend are not in
         * it, so fields read from it come back null.
         */
        public static final String[] columns = { COLUMN_UID, COLUMN_RECCURENCE_ID, COLUMN_TIMESTAMP, COLUMN_ACCOUNT_ID, COLUMN_ACCOUNT_NAME,
                                                 COLUMN_ACCOUNT_TYPE, COLUMN_URI, COLUMN_ACTION_TYPE
                                               };
    }
}
