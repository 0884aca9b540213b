/*
 * Shows the legal screen by having SingleFragmentActivity host a LegalFragment under a fixed tag.
 */
package com.garrobex.calendar.ui.settings;

import android.support.v4.app.Fragment;

import settings.LegalFragment;

import activity.SingleFragmentActivity;

/**
 * This class displays legal settings.
 *
 */
public class LegalActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new LegalFragment();
    }

    @Override
    protected String getFragmentTag() {
        // The tag is the hosted fragment's class name.
        return "LegalFragment";
    }
}
