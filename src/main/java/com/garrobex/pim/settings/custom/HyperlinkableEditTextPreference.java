package com.garrobex.pim.settings.custom;

import android.content.Context;
import android.util.AttributeSet;

import settings.SettingsLayouts;

/**
 * Differs from its parent only by passing SettingsLayouts.hyperlinkableEditText to setDialogLayoutResource at
 * construction.
 */
public class HyperlinkableEditTextPreference extends BBEditTextPreference {
    public HyperlinkableEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(SettingsLayouts.hyperlinkableEditText);
    }
}
