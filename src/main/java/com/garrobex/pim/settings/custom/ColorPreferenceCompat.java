/*
 * Keeps the persisted int color in a field once the initial value is set, and on each bind turns
 * it into either a tinted swatch or the placeholder view.
 */
package com.garrobex.pim.settings.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;

import settings.SettingsIds;
import settings.SettingsLayouts;

/**
 * A preference that shows its color as a swatch, or a placeholder when no color is set.
 */
public class ColorPreferenceCompat extends Preference {

    private int color;

    public ColorPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(SettingsLayouts.colorPreference);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing default attribute reads as 0, the no-color value.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // The stored color, else the default; with neither, 0 shows the placeholder.
        this.color = getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View container = holder.itemView;
        View colorView = container.findViewById(SettingsIds.colorSwatch);
        View noColorView = container.findViewById(SettingsIds.noColor);

        // 0 is also fully transparent black, so that color is always shown as the placeholder
        // rather than as a swatch.
        if (this.color == 0) {
            colorView.setVisibility(View.GONE);
            noColorView.setVisibility(View.VISIBLE);
        } else {
            colorView.setVisibility(View.VISIBLE);
            // White uses DST, which leaves the swatch background's own pixels unchanged. Any other
            // color uses SRC_ATOP, which paints the color over the background's opaque pixels so
            // the background's shape is kept.
            PorterDuff.Mode filterMode = this.color == Color.WHITE? PorterDuff.Mode.DST : PorterDuff.Mode.SRC_ATOP;
            colorView.getBackground().setColorFilter(this.color, filterMode);
            noColorView.setVisibility(View.GONE);
        }
    }

}
