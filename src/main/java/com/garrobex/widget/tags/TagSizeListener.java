/*
 * Callbacks that report changes to tag width, height, spacing, padding and layout direction as int
 * values.
 */
package com.garrobex.widget.tags;

public interface TagSizeListener {
    public void onWidthChanged(int width);
    public void onHeightChanged(int height);
    public void onSpacingChanged(int spacing);
    public void onPaddingChanged(int padding);
    public void onLayoutChanged(int layoutDirection);

}
