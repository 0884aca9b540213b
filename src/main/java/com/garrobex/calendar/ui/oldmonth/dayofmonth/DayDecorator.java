/*
 * Base class for the drawing strategies of a month-grid day cell. bind copies the view's date key,
 * temporal status, selection, measured width and height and the shared palette into fields, then
 * calls applyStyle so the subclass can precompute geometry. Subclasses read this state only
 * through the protected getters, and draw relies on a prior bind.
 */
package com.garrobex.calendar.ui.oldmonth.dayofmonth;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.dataloader.cache.instances.DailyInstances;

public abstract class DayDecorator {
    private DayOfMonthPalette style;
    private DateKey dateKey;
    private int temporalStatus;
    private boolean selected;
    private int viewSize;
    private int contentHeight;

    /**
     * Measured width becomes viewSize and measured height contentHeight; applyStyle runs last so
     * the getters already return this view's values.
     */
    public final void bind(DayOfMonthView view) {
        style = (DayOfMonthPalette) DayOfMonthView.palette.getPalette();
        dateKey = view.dateKey;
        temporalStatus = view.temporalStatus;
        selected = view.isSelected();
        viewSize = view.measuredWidth;
        contentHeight = view.measuredHeight;
        applyStyle(view.getContext());
    }

    public abstract void updateInstances(DailyInstances instances);

    public abstract Bundle onSaveInstanceState();

    public abstract void onRestoreInstanceState(Bundle savedState);

    protected abstract void applyStyle(Context context);

    public abstract void draw(Canvas canvas);

    protected abstract boolean isClipped();

    protected DayOfMonthPalette getStyle() {
        return style;
    }

    protected DateKey getDateKey() {
        return dateKey;
    }

    protected int getTemporalStatus() {
        return temporalStatus;
    }

    protected boolean isSelected() {
        return selected;
    }

    protected int getViewSize() {
        return viewSize;
    }

    protected int getContentHeight() {
        return contentHeight;
    }
}
