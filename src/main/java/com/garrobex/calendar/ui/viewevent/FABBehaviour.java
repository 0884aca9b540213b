/*
 * Ties a floating button's visibility to how far an app bar has scrolled, by registering itself as
 * the bar's offset listener in the constructor.
 */
package com.garrobex.calendar.ui.viewevent;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

/**
 * Keeps the edit button on the event screen while the app bar is expanded and hides it once the
 * bar has collapsed past half its scroll range, showing it again when the bar comes back.
 */
public class FABBehaviour extends CoordinatorLayout.Behavior<FloatingActionButton>
        implements AppBarLayout.OnOffsetChangedListener {

    private final FloatingActionButton fab;

    /**
     * With a null app bar no listener is registered, so nothing hides the button through this
     * class.
     */
    public FABBehaviour(final AppBarLayout appBarLayout, final FloatingActionButton fab) {
        this.fab = fab;
        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(this);
        }
    }

    @Override
    public boolean layoutDependsOn(final CoordinatorLayout parent, final FloatingActionButton child, final View dependency) {
        // Makes CoordinatorLayout treat the app bar as a dependency of the button; the hiding
        // itself comes from onOffsetChanged.
        return dependency instanceof AppBarLayout;
    }

    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
        final int range = appBarLayout.getTotalScrollRange();
        // verticalOffset is 0 when fully expanded and negative while collapsing. With a range of
        // 200, an offset of -101 hides the button (202 > 200) and -100 shows it. A zero range
        // always shows it.
        if (range > 0 && -verticalOffset * 2 > range) {
            fab.hide();
        } else {
            fab.show();
        }
    }
}
