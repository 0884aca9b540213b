package com.garrobex.common.ui.richtextformattoolbar;

/**
 * Allows the mapping of color values between the palette and the toolbar.
 */
public interface ColorAdapter {
    /**
     * Translates from the specified color value to that picked from the color palette.
     *
     * @param color the color to be translated from a hex ARGB representation.
     * @return the new color to translate to in a hex ARGB representation.
     */
    public int mapToPickedColor(int color);

    /**
     * Translates from the specified color value to that selected on the toolbar.
     *
     * @param color the color to be translated from a hex ARGB representation.
     * @return the new color to translate to in a  hex ARGB representation.
     */
    public int mapToSelectedColor(int color);
}
