/*
 * Copies the settings module's view ids out of R so its code reaches them through SettingsIds.
 */
package settings;

import com.garrobex.calendar.R;

/**
 * The settings module's view ids, each equal to the R field of the same name.
 */
public final class SettingsIds {

    public static final int colorSwatch = R.id.colorSwatch;
    public static final int noColor = R.id.noColor;

    private SettingsIds() {
    }
}
