/*
 * Robolectric shadow for ViewSwitcher, used by tests that name it in their shadows config, whose
 * getNextView reads the shadow's displayed child.
 */
package com.garrobex.calendar.ui;

import android.view.View;
import android.widget.ViewSwitcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewAnimator;

/**
 * Robolectric's ViewAnimator shadow keeps the displayed child apart from the field that
 * ViewSwitcher.getNextView reads; this makes getNextView follow the shadow's displayed child, as on
 * a device.
 */
@Implements(ViewSwitcher.class)
public class ViewSwitcherShadow extends ShadowViewAnimator {

    @RealObject
    private ViewSwitcher realSwitcher;

    @Implementation
    protected View getNextView() {
        // With two children, displayed child 0 gives child 1, and any other value gives child 0.
        return realSwitcher.getChildAt(getDisplayedChild() == 0 ? 1 : 0);
    }
}
