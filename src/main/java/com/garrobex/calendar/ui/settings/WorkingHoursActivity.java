/*
 * Shows the working hours screen by having SingleFragmentActivity host a WorkingHoursFragment
 * under a fixed tag.
 */
package com.garrobex.calendar.ui.settings;

import android.support.v4.app.Fragment;

import settings.WorkingHoursFragment;

import activity.SingleFragmentActivity;

/**
 * This activity displays working hours.
 *
 */
public class WorkingHoursActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new WorkingHoursFragment();
    }

    @Override
    protected String getFragmentTag() {
        // The tag is the hosted fragment's class name.
        return "WorkingHoursFragment";
    }
}
