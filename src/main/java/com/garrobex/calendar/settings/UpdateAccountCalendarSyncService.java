/*
 * Applies one account's calendar sync choice in the background: the account-level sync setting is
 * updated, then every calendar row passed in the intent gets VISIBLE and SYNC_EVENTS set to the
 * same flag. onHandleIntent does the work only when an intent is present, isBbciAvailable passes
 * and the implicit permissions are already held. Otherwise it logs, or it starts a permission
 * request with this service as the listener. The listener callbacks either run the same sync on
 * the request's intent or stop the service.
 */
package com.garrobex.calendar.settings;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract.Calendars;
import android.text.TextUtils;
import android.util.Pair;

import com.garrobex.calendar.ActivityDataManager;
import com.garrobex.calendar.CalendarApplication;
import com.garrobex.calendar.CalendarRow;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.PermissionUtils;
import com.garrobex.common.logging.Logger;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.PermissionRequestListener;
import com.garrobex.runtimepermissions.RuntimePermission;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link IntentService} that updates the visibility and sync flags of the
 * {@link CalendarRow}s passed in the {@link Intent}.
 */
public class UpdateAccountCalendarSyncService extends IntentService
        implements PermissionRequestListener {

    private static final String TAG = "UpdateAccountCalendarSyncService";

    public UpdateAccountCalendarSyncService() {
        super("UpdateAccountCalendarSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            Logger.wtf(UpdateAccountCalendarSyncService.TAG, "onHandleIntent: null");
        } else if (!CalendarUtils2.isBbciAvailable(this)) {
            Logger.error(UpdateAccountCalendarSyncService.TAG, "bbci missing or wrong version");
        } else if (!PermissionUtils.hasImplicitPermissions(this)) {
            // Request the missing runtime permissions.
            PermissionUtils.requestImplicitPermissionsWithIntent(getBaseContext(), this, intent, 0, false);
        } else {
            syncCalendars(intent);
        }
    }

    /**
     * Reached after the permission request finishes. The sync reads its extras from the intent
     * carried by the request, so it uses the values of the intent that triggered the request.
     */
    @Override
    public void onComplete(PermissionRequest permissionRequest) {
        Logger.info(TAG, "Permission granted");
        CalendarApplication.onPermissionsGranted(this);
        syncCalendars(permissionRequest.getIntent());
    }

    /**
     * Stops the service without running syncCalendars; only onComplete goes on to sync.
     */
    @Override
    public void onGranted(PermissionRequest permissionRequest,
            RuntimePermission[] optionalPermissionsGranted) {
        Logger.info(TAG, "Optional permission denied");
        stopSelf();
    }

    @Override
    public void onDenied(PermissionRequest permissionRequest, RuntimePermission[] permissionsDenied) {
        Logger.info(TAG, "Essential Permission Denied");
        stopSelf();
    }

    /**
     * Missing extras fall back to profile 0, null account fields and sync disabled; with sync
     * disabled the rows are both hidden and unsynced.
     */
    private void syncCalendars(Intent intent) {
        final long profileId = intent.getLongExtra("profile_id", 0L);
        final String accountName = intent.getStringExtra("account_name");
        final String accountType = intent.getStringExtra("account_type");
        final boolean syncEnabled = intent.getBooleanExtra("sync_enabled",
                false);

        // The account-level update runs only for account types that are not skipped. An
        // IllegalStateException from it is rethrown for known types or com.google, but only logged
        // for other or null types, and in that case the row updates below still run.
        if (!CalendarUtils2.shouldSkipAccountType(accountType)) {
            try {
                CalendarUtils2.updateAccountSync(this,
                        profileId, accountName, accountType, syncEnabled);
            } catch (IllegalStateException e) {
                if(null != accountType) {
                    if (CalendarUtils2.KNOWN_ACCOUNT_TYPES.contains(accountType)
                            || TextUtils.equals(accountType, "com.google")) {
                        throw e;
                    } else {
                        Logger.warn(TAG, "could not find account for accountType: %s", accountType);
                    }
                } else {
                    Logger.warn(TAG, "accountType is null");
                }
            }
        }

        // The intent must carry calendar_rows, because size() is called on the list directly.
        List<CalendarRow> calendarRows = intent.getParcelableArrayListExtra(
                "calendar_rows");
        // Update the rows in batches of at most 950 ids.
        final List<Pair<Integer, Integer>> ranges = CalendarUtils2.splitIntoRanges(950, calendarRows.size());
        final ActivityDataManager activityDataManager = new ActivityDataManager(
                getApplicationContext());
        final int rangesSize = ranges.size();
        // One ContentValues instance is shared by every batch's update and sets both columns to
        // the same flag.
        final ContentValues values = new ContentValues();
        values.put(Calendars.VISIBLE, syncEnabled);
        values.put(Calendars.SYNC_EVENTS, syncEnabled);

        // Each pair is used as a half-open subList range, so a pair (950, 1900) covers rows 950 to
        // 1899; one update is issued per pair.
        for (int i = 0; i < rangesSize; i++) {
            final int from = ranges.get(i).first;
            final int to = ranges.get(i).second;
            final List<CalendarRow> batch = calendarRows.subList(from, to);

            final List<String> args = new ArrayList<>();
            // The placeholders from makePlaceholders(args.size()) go between the parentheses and
            // are bound to selectionArgs in order, one id per argument.
            final StringBuilder whereClause = new StringBuilder(Calendars._ID).append(" IN (");

            for (CalendarRow calendarRow : batch) {
                args.add(String.valueOf(calendarRow.id));
            }

            final String[] selectionArgs = args.toArray(new String[0]);
            // Each batch takes its own token from the one ActivityDataManager created for this
            // call.
            final int token = activityDataManager.nextToken();
            whereClause.append(CalendarUtils2.makePlaceholders(args.size()));
            whereClause.append(")");
            activityDataManager.startUpdate(profileId, token, null,
                    Calendars.CONTENT_URI, values, whereClause.toString(), selectionArgs, 0);
        }
    }
}
