/*
 * Opens a calendar file for viewing: after FileDataSource sets up from the intent, it chooses the
 * file uri and starts LoadIcsTask with fileDataListener, so the parsed contents flow through the
 * parent's callbacks.
 */
package com.garrobex.calendar.ui.viewevent.datasource;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Patterns;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.load.LoadIcsTask;

public class IcsDataSource extends FileDataSource {

    public IcsDataSource(final Activity activity, final Intent intent, final ViewEventCallbacks callbacks) {
        super(activity, intent, callbacks);
        LogUtils.verbose("ICSSource", "Begin ctor work");

        final Uri uri;
        final String uriString = intent.getStringExtra("ics_uri");
        // Without "ics_uri" the intent data is used: the event is marked missing, description and
        // sync id are cleared, and the first account whose name is an email address supplies the
        // account name.
        if (uriString == null) {
            uri = intent.getData();
            onFileNameReady(intent.getStringExtra(OpenableColumns.DISPLAY_NAME));
            onEventMissingReady(true);
            onDescriptionReady(null);
            onEventSyncIdReady(null);
            // Use the first account whose name is an email address
            for (final Account account : AccountManager.get(activity).getAccounts()) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    onAccountNameReady(account.name);
                    break;
                }
            }
        } else {
            uri = Uri.parse(uriString);
            onFileNameReady(null);
        }
        // accountName may still be null here when no account name was found.
        LoadIcsTask.start(activity, uri, accountName, fileDataListener);
        LogUtils.verbose("ICSSource", "Leaving ctor");
    }
}
