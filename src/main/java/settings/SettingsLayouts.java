/*
 * Copies the settings module's layout ids out of R so its code can reach them through
 * SettingsLayouts.
 */
package settings;

import com.garrobex.calendar.R;

/**
 * The settings module's layouts, each equal to the R field it names.
 */
public final class SettingsLayouts {

    public static final int colorPreference = R.layout.color_preference;
    public static final int hyperlinkableEditText = R.layout.hyperlinkable_edit_text;

    private SettingsLayouts() {
    }
}
