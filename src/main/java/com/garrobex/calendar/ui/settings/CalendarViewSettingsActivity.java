/*
 * Shows calendar view settings by having SingleFragmentActivity host a
 * CalendarViewSettingsFragment under a fixed tag.
 */
package com.garrobex.calendar.ui.settings;

import android.support.v4.app.Fragment;

import settings.CalendarViewSettingsFragment;

import activity.SingleFragmentActivity;

public class CalendarViewSettingsActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new CalendarViewSettingsFragment();
    }

    @Override
    protected String getFragmentTag() {
        // The tag is the hosted fragment's class name.
        return "CalendarViewSettingsFragment";
    }
}
