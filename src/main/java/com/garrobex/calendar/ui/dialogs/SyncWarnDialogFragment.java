/*
 * Asks the user to confirm turning off sync for one account's calendar rows. OK records that the
 * first-time warning has been seen, unticks that account's visibility checkbox and disables sync
 * for the rows. Cancel, back and outside taps tick the checkbox again. The checkbox is found by
 * matching the first row's owner account against the account emails shown in the activity's list.
 * `rows` is kept across recreation through the saved-state bundle.
 */
package com.garrobex.calendar.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.calendar.AfwUtils;
import com.garrobex.calendar.CalendarRow;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.settings.AccountDisplayCheckBox;
import com.garrobex.settings.ContentProviderPreferences;

import java.util.ArrayList;

public class SyncWarnDialogFragment extends DialogFragment {
    private ContentProviderPreferences preferences;
    private ArrayList<CalendarRow> rows;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = AfwUtils.getGeneralPreferences(getActivity());
        if(null != savedInstanceState) {
            // Without the key, rows keeps whatever show() assigned before the fragment was
            // created.
            if(savedInstanceState.containsKey("state_key_list")) {
                this.rows = savedInstanceState.getParcelableArrayList("state_key_list");
            }
        }

        LogUtils.debug("SyncWarnDialogFragment", "onCreate()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.debug("SyncWarnDialogFragment",
                "onSaveInstanceState()");

        // This may store null when rows was never set; onCreate then restores null.
        outState.putParcelableArrayList(
                "state_key_list", rows);
    }

    /**
     * checkBoxIndex is used only in the debug log.
     */
    public static void show(FragmentManager fm, ArrayList<CalendarRow> rows, int checkBoxIndex) {

        LogUtils.debug("SyncWarnDialogFragment", "show index=%d", checkBoxIndex);

        // An existing fragment under the same tag is reused, so a second call replaces its rows
        // rather than creating a second dialog.
        SyncWarnDialogFragment instance = (SyncWarnDialogFragment) fm
                .findFragmentByTag("SyncWarnDialogFragment");
        if (instance == null) {
            instance = new SyncWarnDialogFragment();
        }
        instance.rows = rows;

        instance.show(fm, "SyncWarnDialogFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LogUtils.debug("SyncWarnDialogFragment", "CREATE DIALOG");

        final Activity activity = getActivity();

        return new AlertDialog.Builder(activity)
            .setMessage(R.string.accounts_settings_dialog)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // apply() writes the preference asynchronously, so the flag may not be on disk
                    // yet when this method returns.
                    preferences.edit()
                        .putBoolean("preferences_calendar_folders_display_preference_first_time", false).apply();
                    AccountDisplayCheckBox accountButton = findAccountCheckBox(activity);
                    if (accountButton != null) {
                        accountButton.setChecked(false);
                    }
                    // The whole rows list is passed, so sync is turned off for every row, not just
                    // the first.
                    AccountDisplayCheckBox.updateSyncEnabled(activity, false, rows);
                    dismiss();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    AccountDisplayCheckBox accountButton = findAccountCheckBox(activity);
                    if (accountButton != null) {
                        accountButton.setChecked(true);
                    }
                    dismiss();
                }
            })
            .create();
    }

    /**
     * Runs on back press or outside tap, but not when the Cancel button calls dismiss(); both
     * paths restore the tick.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        AccountDisplayCheckBox checkbox = findAccountCheckBox(getActivity());
        if (checkbox != null) {
            checkbox.setChecked(true);
        }
    }

    /**
     * Requires rows to be non-empty, because only rows.get(0).ownerAccount is matched, and
     * requires the activity to hold a ViewGroup with id `list`. Only the current children are
     * scanned. The first child whose email text equals the owner ignoring case wins, so "ABC"
     * matches "abc". Returns null when no child matches.
     */
    private AccountDisplayCheckBox findAccountCheckBox(Activity activity) {
        String accountOwner = rows.get(0).ownerAccount;
        final ViewGroup list = (ViewGroup) activity.findViewById(R.id.list);
        final int count = list.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = list.getChildAt(i);
            TextView account = (TextView)view.
                findViewById(R.id.account_owner_email);
            // Children without an account email view are skipped.
            if (account != null) {
                if (account.getText().toString().equalsIgnoreCase(accountOwner)) {
                    AccountDisplayCheckBox checkbox = (AccountDisplayCheckBox)
                        view.findViewById(R.id.account_visible);
                    return checkbox;
                }
            }
        }
        return null;
    }
}
