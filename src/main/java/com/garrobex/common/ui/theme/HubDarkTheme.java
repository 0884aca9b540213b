package com.garrobex.common.ui.theme;

/**
 * The HubDarkTheme class provides the CSS style block of the Hub dark theme.
 */
public class HubDarkTheme {

    /**
     * Get the HubDarkTheme as a CSS style string
     * @return The HubDarkTheme as a CSS style string
     */
    public static String getDarkThemeCss() {
        // Elements with the bb_colour_font class keep their own colour.
        return "<style id='hub-dark-theme'>"
                + "*:not(table){background-color: #323232 !important;}"
                + "table:not([background]){background-color: #323232 !important;}"
                + "table[background] *{background-color:initial !important}"
                + "*:not(.bb_colour_font){color: #F3F3F3 !important; border-color: #F3F3F3 !important;}"
                + ":link:not(.bb_colour_font), :link *:not(.bb_colour_font){color: #399EEB !important;}"
                + ":visited:not(.bb_colour_font), :visited *:not(.bb_colour_font){color: #551A8B !important;}"
                + ".bb_colour_font *:not(.bb_colour_font){color: inherit !important;}"
                + "</style>";
    }
}
