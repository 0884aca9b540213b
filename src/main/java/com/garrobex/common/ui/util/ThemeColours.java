/*
 * Resolves theme-dependent colour ints through ThemeManager. Each getter pairs a theme attribute
 * with a light-theme colour resource, which is passed on as the default resource for that lookup.
 */
package com.garrobex.common.ui.util;

import android.content.Context;

import com.garrobex.common.ui.UiResources;
import com.garrobex.theme.ThemeManager;

public final class ThemeColours {

    /**
     * Don't allow instantiation. All methods are static.
     */
    private ThemeColours() {
    }

    public static int getSecondaryBackgroundColour(Context context) {
        return resolveColour(
                context,
                UiResources.Attr.commonui_backgroundColourSecondary,
                UiResources.ColorResources.commonui_light_backgroundColourSecondary);
    }

    public static int getPrimaryTextColour(Context context) {
        return resolveColour(
                context,
                UiResources.Attr.commonui_textColourPrimary,
                UiResources.ColorResources.commonui_light_textColourPrimary);
    }

    /**
     * The context is checked for null before it is used in the ThemeManager lookup.
     */
    public static int resolveColour(Context context, int attr, int defaultResource) {
        com.google.common.base.Preconditions.checkNotNull(context);
        // The returned value is the colour int from ThemeManager's getThemeColor, with the
        // caller's default resource passed through unchanged.
        return ThemeManager.getInstance(context).getThemeColor(context, attr, defaultResource);
    }

}
