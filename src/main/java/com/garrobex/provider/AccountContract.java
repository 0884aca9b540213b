/*
 * Names the account provider's authority and the URI of its accounts table.
 */
package com.garrobex.provider;

import android.net.Uri;

/**
 * Definitions for the account provider of the infrastructure app. Queries go to the unified
 * provider through {@link AccountUris#toAccountUri(Uri)}.
 */
public final class AccountContract {

    public static final String AUTHORITY = "com.garrobex.account.provider";

    private AccountContract() {}

    /**
     * The accounts: columns _id, display_name, name, color, type and capabilities.
     */
    public static final class AccountsContract {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/accounts");

        private AccountsContract() {}
    }
}
