/*
 * Holds the content Uri of the provider's account table; the private constructor keeps the class
 * from being instantiated.
 */
package contract;

import android.net.Uri;

/**
 * Contract of the accounts table served by the email services provider (rows: _id, name, type,
 * color, display_name, capabilities, flags).
 */
public final class Accounts {

    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.emailservices.provider/account");

    private Accounts() {
    }
}
