/*
 * Extends the support Toolbar with a lookup of the child ImageButton that currently shows the
 * navigation icon.
 */
package com.garrobex.ui.appbar;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * The app's toolbar: a support {@link Toolbar} that hands out its navigation button (for instance to point a coach mark
 * at it).
 */
public class AppToolbar extends Toolbar {

    public AppToolbar(final Context context) {
        super(context);
    }

    public AppToolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /** The button that shows the navigation icon, or null while the toolbar has no navigation icon. */
    public View getNavigationButton() {
        // With no icon set there is nothing to match, so the child scan is skipped.
        if (getNavigationIcon() == null) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            // Matches by drawable identity (==) against the current navigation icon and returns
            // the first such child in child order.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == getNavigationIcon()) {
                return child;
            }
        }
        return null;
    }
}
