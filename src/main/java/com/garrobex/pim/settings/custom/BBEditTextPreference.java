/*
 * Text preference for the settings screens. It adds nothing to EditTextPreference beyond the
 * two-argument constructor that XML inflation uses.
 */
package com.garrobex.pim.settings.custom;

import android.content.Context;
import android.support.v7.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * The settings module's text preference, the base of its text preferences with their own dialog
 * layouts.
 */
public class BBEditTextPreference extends EditTextPreference {

    public BBEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
