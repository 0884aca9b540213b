/*
 * Plain variant of the base button: it draws the icon centred over the ripple, clips to a circle
 * of the button radius centred in the view, and has no close behavior. Icon opacity is set through
 * setIconAlpha, which writes into the base's shared icon paint.
 */
package com.garrobex.widget.fab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * This class is a floating button that does nothing other then draw the icon over the button
 */
public class FloatingButton extends BaseFloatingButton {

    /**
     * Last value given to setIconAlpha, meant to be 0 to 1; getIconAlpha reports 0 until that is
     * first called, while the paint keeps its own default alpha.
     */
    private float iconAlpha;

    public FloatingButton(Context context) {
        this(context, null, 0, 0);
    }

    public FloatingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public FloatingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FloatingButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOutlineProvider(new FloatingButtonOutline());
        setClipToOutline(true);
    }

    @Override
    protected void onCloseClick() {
        // This button has no close state
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap iconBitmap = getIconBitmap();
        if (iconBitmap != null) {
            canvas.drawBitmap(iconBitmap, getWidth() * 0.5f - iconBitmap.getWidth() * 0.5f, getHeight() * 0.5f - iconBitmap.getHeight() * 0.5f, getIconPaint());
        }
    }

    public float getIconAlpha() {
        return iconAlpha;
    }

    public void setIconAlpha(float iconAlpha) {
        this.iconAlpha = iconAlpha;
        // The fraction is scaled to a paint alpha, so 0.5 gives (int)(255 * 0.5) = 127.
        getIconPaint().setAlpha((int) (255 * iconAlpha));
        invalidate();
    }

    private class FloatingButtonOutline extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            float radius = getButtonRadius();
            // Centres the circle in the view: a width of 60 with radius 28 gives left = (60 - 56)
            // * 0.5 = 2.
            int left = Math.max(0, (int) ((view.getWidth() - 2.0f * radius) * 0.5f));
            int top = Math.max(0, (int) ((view.getHeight() - 2.0f * radius) * 0.5f));
            outline.setRoundRect(left, top, (int) (left + 2.0f * radius), (int) (top + 2.0f * radius), radius);
        }
    }
}
