package com.garrobex.common.ui.settings;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

import com.garrobex.theme.ThemeManager;

/**
 * <p>
 * A subclass of {@link SwitchPreference} that makes a Switch a dark/light toggle.  When the switch is on, the theme chosen is
 * the light flavour of the theme and when off, the dark flavour is used.
 * </p>
 */
public final class ThemeSwitchPreference extends SwitchPreference {
    public ThemeSwitchPreference(Context context) {
        super(context);
    }

    public ThemeSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The key holds a flavour string, not a boolean: on is saved as the light flavour, off as the
     * dark one. Nothing is written, and false is returned, when persisting is off.
     */
    @Override
    protected boolean persistBoolean(boolean value) {
        if (shouldPersist()) {
            String flavor = value ? ThemeManager.getInstance(getContext()).getLightFlavour() : ThemeManager.getInstance(getContext()).getDarkFlavour();
            getEditor().putString(getKey(), flavor).commit();
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        String flavourDefault = defaultReturnValue ? ThemeManager.getInstance(getContext()).getLightFlavour() : ThemeManager.getInstance(getContext()).getDarkFlavour();
        // A missing value falls back to a flavour picked from the default, so the result then
        // matches defaultReturnValue.
        String flavor = getSharedPreferences().getString(getKey(), flavourDefault);
        return flavor.equals(ThemeManager.getInstance(getContext()).getLightFlavour());
    }
}
