/*
 * Handles taps on alert notification actions: reads an event id and an embedded action intent from
 * the launching intent, starts that intent, and finishes on every path. An intent with no action
 * or no event id ends the activity at once. An event id without an embedded intent triggers an
 * alert refresh instead.
 */
package com.garrobex.calendar.alerts;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import common.Logger;

/**
 * Activity that handles the actions launched from event alert notifications.
 */
public class AlertActionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent == null) {
            // With no intent there is nothing to handle, so the task is removed, though the
            // superclass onCreate is still called before returning.
            finishAndRemoveTask();
            super.onCreate(savedInstanceState);
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            finishAndRemoveTask();
            super.onCreate(savedInstanceState);
            return;
        }
        handleAlert(intent, action);
        super.onCreate(savedInstanceState);
    }

    // Starts the action intent carried by the alert; without one, hands over to the alert service.
    private void handleAlert(Intent intent, String action) {
        // -1 is the default, marking an intent that carried no event id.
        long eventId = intent.getLongExtra("eventid", -1);
        if (eventId != -1) {
            Intent i = intent.getParcelableExtra("com.garrobex.calendar.EXTRA_ACTION_INTENT");
            if (i != null) {
                try {
                    startActivity(i);
                } catch (Exception e) {
                    if ("com.garrobex.calendar.MAP".equals(action)) {
                        Logger.logError("Alerts", e, "unable to launch maps [eventId=%d]", eventId);
                    } else if ("com.garrobex.calendar.CALL".equals(intent.getAction())) {
                        Logger.logError("Alerts", e, "unable to launch a dialer [eventId=%d]", eventId);
                    } else if ("com.garrobex.calendar.MAIL".equals(intent.getAction())) {
                        Logger.logError("Alerts", e, "could not find QuickResponseActivity");
                    }
                }
                finish();
            } else {
                AlertService.updateAlerts(AlertActionActivity.this);
                finish();
            }
        } else {
            finish();
        }
    }

}
