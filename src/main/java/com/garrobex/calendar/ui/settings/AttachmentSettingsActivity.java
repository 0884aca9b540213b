/*
 * Shows the attachment settings screen by having SingleFragmentActivity host an
 * AttachmentSettingsFragment under a fixed tag.
 */
package com.garrobex.calendar.ui.settings;

import android.support.v4.app.Fragment;

import settings.AttachmentSettingsFragment;

import activity.SingleFragmentActivity;

/**
 * This class displays settings for attachments.
 *
 */
public class AttachmentSettingsActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        // Each call builds a fresh fragment instance.
        return new AttachmentSettingsFragment();
    }

    @Override
    protected String getFragmentTag() {
        return "AttachmentSettingsFragment";
    }
}
