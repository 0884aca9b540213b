/*
 * Shows replay feature settings by having SingleFragmentActivity host a ReplayFeatureFragment
 * under a fixed tag.
 */
package com.garrobex.calendar.ui.settings;

import android.support.v4.app.Fragment;

import settings.ReplayFeatureFragment;

import activity.SingleFragmentActivity;

/**
 * This class displays replay feature settings.
 *
 */
public class ReplayFeatureActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        // Each call builds a fresh fragment instance.
        return new ReplayFeatureFragment();
    }

    @Override
    protected String getFragmentTag() {
        return "ReplayFeatureFragment";
    }
}
