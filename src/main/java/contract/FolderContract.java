/*
 * Nests the folder table's content Uri inside Folders; neither class can be instantiated.
 */
package contract;

import android.net.Uri;

/**
 * Contract of the folders served by the email services provider.
 */
public final class FolderContract {

    /** Folder rows: _id, remote_id, account_id, capabilities. */
    public static final class Folders {

        /**
         * Built once, when the class is initialized, from a fixed string.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.emailservices.provider/folder");

        private Folders() {
        }
    }

    private FolderContract() {
    }
}
