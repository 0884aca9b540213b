/*
 * Shows a check box beside an account group that hides or displays that account's calendars and
 * turns its sync on or off. The host first sets the group index and group view, then the adapter,
 * which fetches the group's rows. A user click goes to the inner listener. The first time a user
 * unticks a group, the listener shows a warning dialog and changes nothing. Otherwise it fades or
 * restores the group view and sends the rows to a background service through the static
 * updateSyncEnabled.
 */
package com.garrobex.calendar.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.garrobex.calendar.AccountFoldersAdapter;
import com.garrobex.calendar.AfwUtils;
import com.garrobex.calendar.CalendarRow;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.settings.UpdateAccountCalendarSyncService;
import com.garrobex.calendar.ui.dialogs.SyncWarnDialogFragment;
import com.garrobex.settings.ContentProviderPreferences;

import java.util.ArrayList;

/**
 * The check box for controlling whether each account should be hidden or displayed.
 */
public class AccountDisplayCheckBox extends FrameLayout {
    /**
     * Created in code rather than inflated, and the only child of this frame.
     */
    private final CheckBox checkBox;
    private AccountFoldersAdapter accountFoldersAdapter;
    /**
     * Rows of the group at groupIndex, fetched when the adapter is set; null until then.
     */
    private ArrayList<CalendarRow> groupRows;
    private int groupIndex;
    private View groupView;

    /**
     * Reads the general preferences once, when it is built, so one preferences object serves every
     * click on this box.
     */
    public class CheckBoxClickListener implements OnClickListener {
        private final ContentProviderPreferences preferences;

        public CheckBoxClickListener() {
            preferences = AfwUtils.getGeneralPreferences(getContext());
        }

        @Override
        public void onClick(View v) {
            final CheckBox checkBox = (CheckBox) v;

            // The flag defaults to true when absent. Nothing in this class clears it, so the
            // warning path repeats until other code stores false.
            final boolean firstTime =
                    preferences.getBoolean(
                            "preferences_calendar_folders_display_preference_first_time", true);
            final Context context = getContext();
            // CheckBox has already flipped its state when onClick runs, so isChecked() is the new
            // state. The dialog path runs only when the user unticks the box; ticking always
            // applies directly.
            if (!checkBox.isChecked() && firstTime) {
                if (context instanceof Activity) {
                    final Activity activity = (Activity) context;
                    // In this path the check box stays unticked, but no service is started and the
                    // group alpha is left as it was.
                    SyncWarnDialogFragment.show(activity.getFragmentManager(),
                            groupRows, groupIndex);
                    LogUtils.debug("AccountDisplayCheckBox", "Created new fragment to show dialog");
                } else {
                    LogUtils.debug("AccountDisplayCheckBox", "fragment instantiate failed");
                }

            } else {
                // Update account status and enable/disable sync according to checkbox.
                updateSyncEnabled(context, checkBox.isChecked(), groupRows);
                // Set the group transparency according to the checkbox.
                setGroupViewAlpha(checkBox.isChecked());
            }
        }
    }

    public AccountDisplayCheckBox(Context context) {
        this(context, null);
    }

    public AccountDisplayCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccountDisplayCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AccountDisplayCheckBox(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        checkBox = new CheckBox(context);
        checkBox.setOnClickListener(new CheckBoxClickListener());

        addView(checkBox);
    }

    /**
     * Reads groupIndex, so setGroupIndex must be called first; otherwise the rows of group 0 are
     * fetched. The cast throws ClassCastException if getGroup returns anything but an ArrayList.
     */
    public void setAccountFoldersPreferencesAdapter(AccountFoldersAdapter accountFoldersAdapter) {
        this.accountFoldersAdapter = accountFoldersAdapter;

        // Rows belonging to this group.
        groupRows = (ArrayList<CalendarRow>) this.accountFoldersAdapter.getGroup(groupIndex);
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public void setGroupView(View groupView) {
        this.groupView = groupView;
    }

    /**
     * Changes the state from code without firing the click listener, so it only updates the box
     * and the alpha and never starts the sync service.
     */
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);

        setGroupViewAlpha(checked);
    }

    /**
     * With no group view set, this does nothing.
     */
    private void setGroupViewAlpha(boolean checked) {
        // Set the group transparency to signify whether account is synchronized.
        if (groupView != null) {
            // Checked shows the group fully opaque (1.0); unchecked dims it to half (0.5).
            if (checked) {
                groupView.setAlpha(1.0f);
            } else {
                groupView.setAlpha(0.5f);
            }
        }
    }

    // Starts the service that updates the sync status of the account the rows belong to.
    public static void updateSyncEnabled(final Context context, boolean accountStatus,
            ArrayList<CalendarRow> rows) {
        // Since we're checking an account level, the list will have at least one item.
        // Therefore use get(0) to avoid constructing new CalendarRow objects.
        final CalendarRow firstRow = rows.get(0);
        // An empty list makes the get(0) above throw IndexOutOfBoundsException before any intent
        // is built. Profile, account name and type all come from that first row.
        final long profileId = firstRow.profileId;
        final String accountName = firstRow.accountName;
        final String accountType = firstRow.accountType;

        final Intent updateAccountCalendarIntent =
                new Intent(context, UpdateAccountCalendarSyncService.class);
        updateAccountCalendarIntent.putExtra(
                "profile_id", profileId);
        updateAccountCalendarIntent.putExtra(
                "account_name", accountName);
        updateAccountCalendarIntent.putExtra(
                "account_type", accountType);
        updateAccountCalendarIntent.putExtra(
                "sync_enabled", accountStatus);
        // All rows go along with the account fields, so the service gets both the account identity
        // and every row in the group.
        updateAccountCalendarIntent.putParcelableArrayListExtra(
                "calendar_rows", rows);

        LogUtils.debug("AccountDisplayCheckBox", "account status changed");

        // The profile id is passed as well, so the service is started for the profile that owns
        // the account. A false result is only logged, and the check box and alpha keep the new
        // state.
        if (!AfwUtils.startService(context, profileId, updateAccountCalendarIntent)) {
            LogUtils.wtf("AccountDisplayCheckBox",
                    "Could not start intent service to update account sync for "
                            + "%s of account type %s",
                    accountName, accountType);
        }
    }

}
