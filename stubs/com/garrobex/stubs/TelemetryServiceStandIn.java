/*
 * Stand-in for the infrastructure app's telemetry service
 * (com.garrobex.infrastructure/com.garrobex.ddt.telemetry.TelemetryService, bound by the telemetry
 * library's TelemetryAgent). It keeps every event it is sent, in order, as the bundle it arrived in.
 * Not part of the app and never in its manifest: tests and Launch hand it to Robolectric for that
 * component (ShadowApplication.setComponentNameAndServiceForBindServiceForIntent
 * with an intent naming COMPONENT).
 */
package com.garrobex.stubs;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;

import com.garrobex.diagnostics.ITelemetryService;

import java.util.ArrayList;
import java.util.List;

public class TelemetryServiceStandIn extends ITelemetryService.Stub {

    public static final ComponentName COMPONENT = new ComponentName("com.garrobex.infrastructure",
            "com.garrobex.ddt.telemetry.TelemetryService");

    public final List<Bundle> received = new ArrayList<>();

    @Override
    public synchronized long send(final Bundle event) {
        received.add(event);
        return received.size();
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
