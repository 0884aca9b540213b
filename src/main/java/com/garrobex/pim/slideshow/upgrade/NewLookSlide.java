/*
 * Forces a feature slide's image into a square sized by a dimension resource: the
 * applyCenteredLayout override keeps the parent's layout and then overwrites width and height, and
 * the four-argument constructor applies it to the image view's params.
 */
package com.garrobex.pim.slideshow.upgrade;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.garrobex.pim.slideshow.FeatureSlide;

import slidekit.SlideDimens;

/**
 * Feature slide whose image is shown as a square of a fixed icon size
 */
public class NewLookSlide
    extends FeatureSlide
{
    protected final int iconSize;

    public NewLookSlide(
        final Context context,
        final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    @Override
    protected void applyCenteredLayout(final ViewGroup.LayoutParams params)
    {
        super.applyCenteredLayout(params);
        // Set after super, so the square replaces any size the parent chose; with iconSize 96 the
        // image is 96 by 96.
        params.height = params.width = this.iconSize;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        getContext();
    }

    public NewLookSlide(
        final Context context,
        final AttributeSet attrs,
        final int defStyleAttr)
    {
        this(context, attrs, defStyleAttr, 0);
    }

    public NewLookSlide(
        Context context,
        AttributeSet attrs,
        int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        // getDimension returns pixels as a float and the cast truncates, so 72.6 becomes 72.
        this.iconSize = (int) context.getResources()
            .getDimension(SlideDimens.iconSize);
        // iconSize is assigned first; called before that, the final field would still read 0 and
        // give a 0 by 0 image.
        applyCenteredLayout(this.imageView.getLayoutParams());
    }
}
