package com.garrobex.analytics.contact;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * ContactContract provides constants for the analytics contact provider.
 */
public class ContactContract {
    /**
     * Content URIs for the recent email contacts, both under the com.garrobex.analytics
     * authority.
     */
    public static final class RecentEmailContacts implements BaseColumns {
        /**
         * URI for filter queries on the recent email contact list.
         */
        public static final Uri filterUri = Uri.parse("content://com.garrobex.analytics/contact/recent/filter/email");

        /**
         * URI for looking up an exact email address among the recent contacts.
         */
        public static final Uri lookupUri = Uri.parse("content://com.garrobex.analytics/contact/recent/lookup/email");
    }
}
