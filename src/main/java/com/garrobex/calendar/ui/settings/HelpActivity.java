/*
 * Shows the help screen by having SingleFragmentActivity host a HelpFragment under a fixed tag.
 */
package com.garrobex.calendar.ui.settings;

import android.support.v4.app.Fragment;

import settings.HelpFragment;

import activity.SingleFragmentActivity;

/**
 * This activity displays help settings.
 *
 */
public class HelpActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        // Each call builds a fresh fragment instance.
        return new HelpFragment();
    }

    @Override
    protected String getFragmentTag() {
        return "HelpFragment";
    }
}
