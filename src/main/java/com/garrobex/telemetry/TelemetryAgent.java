/*
 * Holds one binding to a telemetry service in another package and forwards events to it as
 * Bundles. bind starts the connection, but the service stub arrives later in onServiceConnected.
 * Until then, and again after a disconnect or stop, send returns BIND_TO_SERVICE_ERROR. A
 * SecurityException during bind or send sets authorized to false, and nothing here sets it back;
 * callers read it through isAuthorized. The consent checks read integer secure settings and count
 * only the value 1 as yes.
 */
package com.garrobex.telemetry;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;

import com.garrobex.diagnostics.ITelemetryService;

import java.util.Map;

/**
 * The telemetry agent of one user: binds the infrastructure app's telemetry service, hands it the
 * events and answers the consent questions from the secure settings.
 */
class TelemetryAgent implements ServiceConnection {

    private final Context context;
    private ITelemetryService service = null;
    private boolean started = false;
    private boolean bound = false;
    private boolean authorized = true;

    TelemetryAgent(final Context context) {
        this.context = context;
    }

    void start() {
        started = true;
    }

    /**
     * Unbinds only when bindService reported success, and an IllegalArgumentException from
     * unbinding is logged. The fields are reset either way, so bind can be called again.
     */
    void stop() {
        if (bound) {
            try {
                context.unbindService(this);
            } catch (IllegalArgumentException e) {
                DdtLog.error("apiDDT", e.toString());
            }
        }
        service = null;
        bound = false;
        started = false;
    }

    boolean bind() {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.ddt.telemetry.TelemetryService"));
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the intent reach the service even while its package
        // is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        try {
            // bound records the result of bindService, so a failed bind leaves nothing for stop to
            // unbind.
            bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            return bound;
        } catch (SecurityException e) {
            DdtLog.error("apiDDT", e.toString());
            authorized = false;
            return false;
        }
    }

    boolean isAuthorized() {
        return authorized;
    }

    boolean isConsentPending() {
        // A missing setting reads as 0, so each check is true only when the stored value is
        // exactly 1.
        return Settings.Secure.getInt(context.getContentResolver(), "bbry_telemetry_consent_pending", 0) == 1;
    }

    boolean hasUserConsent() {
        return Settings.Secure.getInt(context.getContentResolver(), "bbry_telemetry_consent", 0) == 1;
    }

    boolean hasManagedConsent() {
        return Settings.Secure.getInt(context.getContentResolver(), "bbry_telemetry_managed_consent", 0) == 1;
    }

    ResultCode send(final TelemetryEvent event) {
        if (service == null) {
            return ResultCode.BIND_TO_SERVICE_ERROR;
        }
        final Bundle bundle = new Bundle();
        // Every attribute value becomes a string through String.valueOf, so null is sent as
        // "null". An attribute keyed "id" would replace the event id put here.
        bundle.putInt("id", event.getId());
        for (Map.Entry<String, Object> entry : event.getAttributes().entrySet()) {
            bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        try {
            // Any negative return from the service maps to SEND_EVENT_ERROR; zero or a positive
            // value means success.
            return service.send(bundle) < 0 ? ResultCode.SEND_EVENT_ERROR : ResultCode.NO_ERROR;
        } catch (RemoteException e) {
            DdtLog.error("apiDDT", e.toString());
            return ResultCode.SEND_REMOTE_EXCEPTION_ERROR;
        } catch (SecurityException e) {
            DdtLog.error("apiDDT", e.toString());
            authorized = false;
            return ResultCode.SEND_SECURITY_EXCEPTION_ERROR;
        }
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        service = ITelemetryService.Stub.asInterface(binder);
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        service = null;
    }
}
