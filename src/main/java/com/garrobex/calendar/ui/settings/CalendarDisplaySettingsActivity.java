/*
 * Shows calendar display settings by having SingleFragmentActivity host a
 * CalendarDisplaySettingsFragment under a fixed tag.
 */
package com.garrobex.calendar.ui.settings;

import android.support.v4.app.Fragment;

import settings.CalendarDisplaySettingsFragment;

import activity.SingleFragmentActivity;

/**
 * This activity displays calendar settings.
 *
 */
public class CalendarDisplaySettingsActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        // Each call builds a fresh fragment instance.
        return new CalendarDisplaySettingsFragment();
    }

    @Override
    protected String getFragmentTag() {
        return "CalendarDisplaySettingsFragment";
    }
}
