/*
 * Builds a colour swatch: a solid oval in the given colour at the bottom, with the caller's layers
 * stacked above it, each tinted with the same colour when a mode is found for it.
 */
package com.garrobex.common.ui.categories;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.SparseArray;

/**
 * A swatch: an oval filled with the colour, under the given layers. Each layer is tinted with the
 * colour in the mode held for its index, or for -1 when its index has none; DST leaves it as is.
 */
class TintedLayerDrawable extends LayerDrawable {

    TintedLayerDrawable(Drawable[] layers, int color, SparseArray<PorterDuff.Mode> tintModes) {
        // The fill is inserted at index 0, so caller layer i ends up at index i + 1 of this
        // drawable. An empty layers array gives just the oval.
        super(withFill(layers, color));
        for (int i = 0; i < layers.length; i++) {
            // A mode held for the index wins over the one held for -1. For example, with -1 mapped
            // to SRC_IN and 1 to MULTIPLY, layer 0 gets SRC_IN and layer 1 gets MULTIPLY. With no
            // mode at all the layer stays untinted.
            PorterDuff.Mode mode = tintModes.get(i, tintModes.get(-1));
            if (mode != null) {
                // mutate() gives this layer its own state, so the tint does not reach other
                // drawables that share it.
                Drawable layer = getDrawable(i + 1).mutate();
                layer.setTint(color);
                layer.setTintMode(mode);
            }
        }
    }

    private static Drawable[] withFill(Drawable[] layers, int color) {
        GradientDrawable fill = new GradientDrawable();
        fill.setShape(GradientDrawable.OVAL);
        fill.setColor(color);
        Drawable[] all = new Drawable[layers.length + 1];
        all[0] = fill;
        System.arraycopy(layers, 0, all, 1, layers.length);
        return all;
    }
}
