/*
 * Started service that sends pending telemetry and schedules the daily alarm once two checks pass.
 * Each start first calls CalendarUtils2.isBbciAvailable, then checks implicit permissions. If
 * either check fails the service stops without restart; a missing permission also starts a request
 * that carries an intent for this service. When both pass, it flushes pending telemetry, schedules
 * TelemetryAlarm and returns START_STICKY.
 */
package com.garrobex.calendar.telemetry;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.PermissionUtils;
import com.garrobex.common.logging.Logger;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.PermissionRequestListener;
import com.garrobex.runtimepermissions.RuntimePermission;

public class TelemetryService extends Service implements  PermissionRequestListener {

	private TelemetryAlarm alarm;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so this service can be started but not bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(!CalendarUtils2.isBbciAvailable(this)){
			Logger.warn("TelemetryService", "bbci missing or wrong version");
			stopSelf();
			// START_NOT_STICKY keeps the system from recreating the service after stopSelf.
			return START_NOT_STICKY;
		} else {
			Context context = getApplicationContext();
			if (!PermissionUtils.hasImplicitPermissions(context)) {
				Logger.info("TelemetryService", "Telemetry Service lacks permissions, requesting");
				PermissionUtils.requestImplicitPermissionsWithIntent(context, this, new Intent(context, TelemetryService.class), 0 ,false);
				stopSelf();
				return START_NOT_STICKY;
			}else {
				Logger.info("TelemetryService", "Telemetry Service started");
				TelemetryScheduler.sendPendingTelemetry(this);
				alarm = new TelemetryAlarm(this);
				// START_STICKY asks the system to recreate the service if it is killed, which runs
				// onStartCommand and both checks again.
				return START_STICKY;
			}
		}
	}

    @Override
    public void onComplete(PermissionRequest permissionRequest) {
        Logger.info("TelemetryService", "Permission granted");
    }

    @Override
    public void onGranted(PermissionRequest permissionRequest, RuntimePermission[] runtimePermissions) {
        Logger.info("TelemetryService", "Optional permission denied");
        stopSelf();
    }

    @Override
    public void onDenied(PermissionRequest permissionRequest, RuntimePermission[] runtimePermissions) {
        Logger.info("TelemetryService", "Essential Permission Denied");
        // Stopping here means a denied request leaves no alarm scheduled by that start.
        stopSelf();
    }
}
