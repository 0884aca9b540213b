/*
 * Holds only the content Uri for delegate rows; the private constructor prevents instances.
 */
package contract;

import android.net.Uri;

/**
 * Contract of the delegates served by the email services provider (rows: _id, account_key, pim_type).
 */
public final class Delegates {

    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.emailservices.provider/delegate");

    private Delegates() {
    }
}
