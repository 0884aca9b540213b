/*
 * Shows the top-level settings screen by having SingleFragmentActivity host a MainSettingsFragment
 * under a fixed tag.
 */
package com.garrobex.calendar.ui.settings;

import android.support.v4.app.Fragment;

import settings.MainSettingsFragment;

import activity.SingleFragmentActivity;

/**
 * This activity displays all settings.
 *
 */
public class MainSettingsActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        // Each call builds a fresh fragment instance.
        return new MainSettingsFragment();
    }

    @Override
    protected String getFragmentTag() {
        return "MainSettingsFragment";
    }
}
