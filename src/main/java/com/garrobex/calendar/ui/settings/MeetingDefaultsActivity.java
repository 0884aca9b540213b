/*
 * Shows meeting default settings by having SingleFragmentActivity host a MeetingDefaultsFragment
 * under a fixed tag.
 */
package com.garrobex.calendar.ui.settings;

import android.support.v4.app.Fragment;

import settings.MeetingDefaultsFragment;

import activity.SingleFragmentActivity;

/**
 * This class displays meeting defaults settings.
 *
 */
public class MeetingDefaultsActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        // Each call builds a fresh fragment instance.
        return new MeetingDefaultsFragment();
    }

    @Override
    protected String getFragmentTag() {
        return "MeetingDefaultsFragment";
    }
}
