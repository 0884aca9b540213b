/*
 * A Toolbar that listens to peek events: it ignores open and close, and on each scroll moves
 * itself up by the offset, which PeekLayout reads back through getY when sizing the visible
 * toolbar band. A toolbar with no background is given opaque white.
 */
package com.garrobex.widget.peeklayout;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

public class PeekOverlayToolbar extends Toolbar implements PeekLayout.PeekListener {

    public PeekOverlayToolbar(Context context) {
        super(context);
        initBackground();
    }

    public PeekOverlayToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground();
    }

    public PeekOverlayToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBackground();
    }

    /**
     * Ignores defStyleRes and delegates to the three-argument constructor.
     */
    @Deprecated
    public PeekOverlayToolbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs, defStyleAttr);
    }

    private void initBackground() {
        if (getBackground() == null) {
            setBackgroundColor(0xffffffff);
        }
    }

    @SuppressWarnings("unused")
    @Deprecated
    public void setPeekTitle(int resIdTitle) {}

    @Override
    public void onPeekOpened() {
    }

    @Override
    public void onPeekClosed() {
    }

    @Override
    public void onPeekScrolled(int offset, float ratio, float fraction) {
        // An offset of 40 sets Y to -40, so for a 56 px toolbar getToolbarSize then gives 16.
        setY(-offset);
    }
}
