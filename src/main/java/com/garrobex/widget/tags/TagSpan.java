package com.garrobex.widget.tags;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * A span that renders icons by wrapping BaseTag Drawables.
 */
class TagSpan extends DynamicDrawableSpan {

    private BaseTag owner; // tag that owns this span.
    /**
     * This is a cached copy; changes in the owner show only after reloadDrawable or a successful
     * updateDrawable.
     */
    private Drawable drawable;

    /**
     * Constructor which allows for icon support.
     */
    public TagSpan(final BaseTag owner) {
        this.owner = owner;
        reloadDrawable();
    }

    /**
     * Update the cached Drawable from the owner.
     */
    public void reloadDrawable() {
        drawable = owner.getDrawable();
    }

    /**
     * Update the width of the owner's drawable.
     *
     * @param width the new measured width of the tag.
     * @return whether the tag was resized and - if it was - also updates the internal Drawable to
     *         match.
     */
    public boolean updateDrawable(int width) {
        if (owner.updateWidth(width)) {
            drawable = owner.getDrawable();
            return true;
        } else {
            return false;
        }
    }

    public BaseTag getTag() {
        return owner;
    }

    /**
     * Return the cached Drawable.
     *
     * @return the cached Drawable.
     */
    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        // Width and height are read as bounds.right and bounds.bottom, which holds only when the
        // bounds start at 0,0.
        Rect rect = d.getBounds();

        // Set the font metrics so the line fits the drawable above the baseline.
        if (fm != null) {
            // Example: a bounds bottom of 40 gives ascent -40 and descent 0, so the line gets 40
            // px above the baseline and none below.
            fm.ascent = -rect.bottom;
            fm.descent = 0;
            fm.top = fm.ascent;
            fm.bottom = 0;
        }

        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
            int y, int bottom, Paint paint) {

        Drawable d = getDrawable();
        canvas.save();
        // The drawable is aligned to the bottom of the line, and ALIGN_BASELINE lifts it by the
        // font descent. Example: bottom 100, bounds bottom 40 and descent 8 give a y of 52.
        int drawableBottom = bottom - d.getBounds().bottom;
        if (this.mVerticalAlignment == ALIGN_BASELINE) {
            drawableBottom -= paint.getFontMetricsInt().descent;
        }

        canvas.translate(x, drawableBottom);
        d.draw(canvas);
        canvas.restore();
    }

}
