/*
 * Converts pixels to density-independent pixels by dividing by the screen density: 300 px at
 * density 2.0 gives 150.
 */
package com.garrobex.calendar;

import android.content.res.Resources;

/**
 * Conversions between screen units.
 */
public final class DisplayUtils {

    private DisplayUtils() {}

    /** Pixels to density-independent pixels on this screen. */
    public static float pxToDp(Resources resources, float px) {
        return px / resources.getDisplayMetrics().density;
    }
}
