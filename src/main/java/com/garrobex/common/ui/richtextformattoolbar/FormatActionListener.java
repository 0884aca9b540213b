/*
 * Receives the font size and colour choices made on the toolbar.
 */
package com.garrobex.common.ui.richtextformattoolbar;

public interface FormatActionListener {
    public void onFontSizeChanged(RichTextFormatToolbar.FontSize currentFontSize);

    public void onColorPicked(int color);
}
