/*
 * Receives attendee availability results as an intent, waits for the app's implicit permissions,
 * then rebroadcasts the data within its own package. onHandleIntent drops null intents and returns
 * early when CalendarUtils2 reports bbci unusable. Otherwise it hands the intent to the permission
 * request, whose onComplete callback marks permissions granted and runs processResult on that same
 * intent. processResult stops on an error code or an empty payload, sorts each entry into
 * attendees with or without availability, and sends both lists in one broadcast. The other two
 * permission callbacks stop the service without processing the intent.
 */
package com.garrobex.calendar.availability;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Pair;

import com.garrobex.calendar.CalendarApplication;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.PermissionUtils;
import com.garrobex.common.util.Logger;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.PermissionRequestListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Service that receives availability information for attendees and broadcasts it.
 */
public class AvailabilityService extends IntentService implements PermissionRequestListener {

    private static final String TAG = "AvailabilityService";

    public AvailabilityService() {
        super(TAG);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null) {
            Logger.warn(TAG, "received null intent");
        } else if (!CalendarUtils2.isBbciAvailable(this)) {
            Logger.error(TAG, "bbci missing or wrong version");
        } else {
            Logger.verbose(TAG, "checking permissions");
            // The intent rides along with the permission request so that onComplete can get it
            // back through getIntent.
            PermissionUtils.requestImplicitPermissionsWithIntent(getApplicationContext(), this, intent, 0, false);
        }
    }

    /**
     * Extracts availability data out of the intent and broadcasts it.
     */
    public void processResult(Intent intent) {
        Logger.debug(TAG, "AvailabilityService: onHandleIntent " + intent);
        // Integer.MAX_VALUE is the sentinel for an absent SyncError extra; any other value,
        // including 0, counts as an error and ends processing before anything is broadcast.
        final int errorValue = Integer.MAX_VALUE;   //default value, meaning no error
        int error = intent.getIntExtra("SyncError", errorValue);
        if (error != errorValue) {
            Logger.debug(TAG, "Error during availability request: %d", error);
            return;
        }

        Parcelable[] parcels = intent.getParcelableArrayExtra("Sync");
        if (parcels == null || parcels.length == 0) {
            Logger.debug(TAG, "Error, null or empty parcel");
            return;
        }

        List<Pair<String, String>> availList = new ArrayList<>();
        ArrayList<String> noDataRecipients = new ArrayList<>();

        for (Parcelable parcel : parcels) {
            // Each parcel is cast to ContentValues, so the sender must put only ContentValues in
            // the Sync array.
            ContentValues contentValues = (ContentValues) parcel;
            String email = contentValues.getAsString("email");
            // A missing status is mapped to -1 and treated as no data. Only status 1 carries an
            // availability string, and every other value is also listed as no data.
            switch (contentValues.getAsInteger("AvailabilityStatus") == null ? -1 : contentValues.getAsInteger("AvailabilityStatus")) {
                case -1:
                    Logger.debug(TAG, "No data fetched for an invitee");
                    noDataRecipients.add(email);
                    break;
                case 1:
                    String availabilityData = contentValues.getAsString("Availability");
                    Logger.debug(TAG, "Availibility string size from service is %d", availabilityData.length());
                    availList.add(new Pair<String, String>(email, availabilityData));
                    break;
                default:
                    Logger.debug(TAG, "Unknown availability status value %d", contentValues.getAsInteger("AvailabilityStatus"));
                    noDataRecipients.add(email);
                    break;
            }
        }

        //send the availability results as a broadcast, each entry as "email;availability"
        ArrayList availPixels = new ArrayList<>(1);
        for (int i = 0, n = availList.size(); i < n; i++) {
            availPixels.add(availList.get(i).first + ";" + availList.get(i).second);
        }

        Intent broadcast = new Intent();
        broadcast.setAction("com.garrobex.calendar.suggestTimes");
        // Setting the package limits delivery to receivers in this app.
        broadcast.setPackage(getPackageName());
        // Each parcel lands in exactly one of the two extras: an "email;availability" string here,
        // or the bare email in the no-data list.
        broadcast.putParcelableArrayListExtra("parceableArrayList", availPixels);
        broadcast.putStringArrayListExtra("recipients_no_data", noDataRecipients);

        sendBroadcast(broadcast);
    }

    @Override
    public void onComplete(com.garrobex.runtimepermissions.PermissionRequest permissionRequest) {
        Logger.info(TAG, "Permission granted");
        CalendarApplication.onPermissionsGranted(this);
        processResult(permissionRequest.getIntent());
    }

    @Override
    public void onGranted(com.garrobex.runtimepermissions.PermissionRequest permissionRequest, com.garrobex.runtimepermissions.RuntimePermission[] runtimePermissions) {
        Logger.info(TAG, "Optional permission denied");
        stopSelf();
    }

    @Override
    public void onDenied(com.garrobex.runtimepermissions.PermissionRequest permissionRequest, com.garrobex.runtimepermissions.RuntimePermission[] runtimePermissions) {
        Logger.info(TAG, "Essential Permission Denied");
        stopSelf();
    }
}
