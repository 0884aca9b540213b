/*
 * Draws a round button whose face is a RippleDrawable layered over a GradientDrawable, sized from
 * a large or small diameter resource, and keeps an alpha-only icon bitmap and a Paint that
 * subclasses use to draw that icon. The constructor builds the ripple before anything else touches
 * it. setColor and setHighlightColor store the public colors and push them into the ripple through
 * overridable internal setters, so a subclass can tint the ripple without losing the stored
 * values. Touches move the ripple hotspot, drawable state changes are forwarded to the ripple, and
 * an Enter key release performs a click and then calls the abstract onCloseClick hook.
 */
package com.garrobex.widget.fab;

import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * This class serves as a base class for all different types of floating buttons
 */
public abstract class BaseFloatingButton extends View implements View.OnKeyListener {

    /**
     * The size that the <code>FloatingActionButton</code> should be.
     */
    public enum Size {
        /**
         * A large <code>ActionButton</code>
         */
        LARGE,
        /**
         * A small <code>ActionButton</code>
         */
        SMALL
    };

    /**
     * Alpha-only mask of the current icon, tinted by iconPaint when drawn; null when no icon was
     * decoded or the supplied one had no alpha channel.
     */
    private Bitmap iconBitmap;

    private int color, highlightColor, iconColor;
    private int iconResId;
    private float buttonRadius;

    private RippleDrawable ripple;
    private Paint iconPaint;

    /**
     * Expected icon side in pixels, used only for the size check in loadIcon; field initializers
     * run after the View super constructor, so getResources is usable here.
     */
    private float iconSideSize = getResources().getDimensionPixelSize(FabResources.DimenIds.fab_icon_side);

    public BaseFloatingButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // setSize sets buttonRadius, which onMeasure and the outline read, and ensureRipple has to
        // come before the ripple calls below.
        setSize(Size.LARGE);
        ensureRipple();
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Together with verifyDrawable, this callback lets the ripple schedule its own redraws and
        // animation frames on this view.
        ripple.setCallback(this);
        ripple.setState(getDrawableState());
        setStateListAnimator(AnimatorInflater.loadStateListAnimator(context, FabResources.AnimatorIds.anim));
        setClickable(true);
        setOnKeyListener(this);
    }

    /**
     * The stored color is what getColor returns, so a subclass that tints through setColorInternal
     * does not overwrite it.
     */
    public void setColor(int color) {
        this.color = color;
        setColorInternal(this.color);
    }

    public int getColor() {
        return this.color;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
        setHighlightInternal(this.highlightColor);
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setIconColor(int iconColor) {
        // The paint color tints the alpha mask, so the icon appears in this color at the mask's
        // opacity.
        iconPaint.setColor(iconColor);
        invalidate();
        this.iconColor = iconColor;
    }

    public int getIconColor() {
        return iconColor;
    }

    public void setIcon(int resId) {
        // A null Resources tells loadIcon to fall back to this view's own resources.
        loadIcon(null, resId);
    }

    public void loadIcon(Resources resources, int resId) {
        // The previous icon is recycled first, so a bitmap obtained earlier from getIconBitmap
        // must not be drawn after this call.
        if (iconBitmap != null) {
            iconBitmap.recycle();
            iconBitmap = null;
            iconResId = 0;
        }

        if (resources == null) {
            resources = getResources();
        }

        // When the id yields no bitmap, the default add icon is used instead; this is how an id of
        // 0 ends up showing that icon.
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        if (bitmap != null) {
            // Only the alpha channel is kept, so an opaque bitmap leaves iconBitmap null; the
            // decoded original is recycled either way because only the extracted copy is used.
            if (bitmap.hasAlpha()) {
                iconBitmap = bitmap.extractAlpha();
            } else {
                Log.e(FloatingActionButton.class.getSimpleName(), "The provided icon does not have an alpha channel");
            }
            bitmap.recycle();
        } else {
            iconBitmap = BitmapFactory.decodeResource(resources, FabResources.DrawableIds.ic_add_grey600_24dp).extractAlpha();
        }

        // Only logs: with iconSideSize 72, a 48x48 bitmap prints both messages but is still drawn
        // unscaled.
        if (iconBitmap != null && (iconBitmap.getWidth() != iconSideSize || iconBitmap.getHeight() != iconSideSize)) {
            Log.d(FloatingActionButton.class.getSimpleName(), "The provided icon size is not correct. Each side should be: " + iconSideSize + " pixels on this device.");
            Log.d(FloatingActionButton.class.getSimpleName(), "Provided icon size: " + iconBitmap.getWidth() + "x" + iconBitmap.getHeight());
        }

        // The requested id is stored even when the fallback icon is shown, so getIcon reports what
        // was asked for.
        this.iconResId = resId;
        invalidate();
    }

    public int getIcon() {
        return iconResId;
    }

    public void setSize(Size s) {
        switch (s) {
            case SMALL:
                // The radius is half the diameter resource, for example a 40-pixel diameter gives
                // a radius of 20.
                buttonRadius = getResources().getDimensionPixelSize(FabResources.DimenIds.fab_small_button_diameter) * 0.5f;
                break;
            case LARGE:
            default:
                buttonRadius = getResources().getDimensionPixelSize(FabResources.DimenIds.fab_large_button_diameter) * 0.5f;
                break;
        }
        // A size change alters the measured size, the outline and the drawing, so all three are
        // refreshed.
        requestLayout();
        invalidateOutline();
        invalidate();
    }

    protected void setColorInternal(int color) {
        ((GradientDrawable) ripple.getDrawable(0)).setColor(ColorStateList.valueOf(color));
        invalidate();
    }

    protected void setHighlightInternal(int highlightColor) {
        // The ripple's own color is the highlight shown on press.
        ripple.setColor(ColorStateList.valueOf(highlightColor));
        invalidate();
    }

    private void ensureRipple() {
        if (ripple == null) {
            GradientDrawable rippleBackground = new GradientDrawable();
            rippleBackground.setColor(ColorStateList.valueOf(getResources().getColor(FabResources.ColorIds.fab_default_color)));
            ripple = new RippleDrawable(ColorStateList.valueOf(getResources().getColor(FabResources.ColorIds.fab_default_highlight)), rippleBackground, null);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the ripple here lets its invalidation callbacks redraw this view.
        return ((who == ripple) || super.verifyDrawable(who));
    }

    @Override
    protected void drawableStateChanged() {
        // Forwarding pressed and focused state makes the ripple show its press feedback.
        ripple.setState(getDrawableState());
        super.drawableStateChanged();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each axis is resolved separately from the diameter: AT_MOST caps it, EXACTLY replaces
        // it, and UNSPECIFIED keeps it, so radius 28 with AT_MOST 40 gives 40 and with EXACTLY 100
        // gives 100.
        int size = (int) (buttonRadius * 2);
        int width = size;
        int height = size;
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        switch (mode) {
            case MeasureSpec.AT_MOST:
                width = MeasureSpec.getSize(widthMeasureSpec);
                width = Math.min(size, width);
                break;

            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
        }
        mode = MeasureSpec.getMode(heightMeasureSpec);
        switch (mode) {
            case MeasureSpec.AT_MOST:
                height = MeasureSpec.getSize(heightMeasureSpec);
                height = Math.min(size, height);
                break;

            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
        }
        setMeasuredDimension(width, height);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hotspot is set before super handles the event, so the ripple spreads from the touch
        // point.
        ripple.setHotspot(event.getX(), event.getY());
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only Enter is consumed; every other key returns false and falls through to default key
        // handling.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                setPressed(true);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                setPressed(false);
                performClick();
                onCloseClick();
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The ripple fills the whole view on every draw; subclasses call this first and draw their
        // icons on top.
        ripple.setBounds(0, 0, getWidth(), getHeight());
        ripple.draw(canvas);
    }

    protected float getButtonRadius() {
        return buttonRadius;
    }

    protected Bitmap getIconBitmap() {
        return iconBitmap;
    }

    protected Paint getIconPaint() {
        return iconPaint;
    }

    /**
     * Called right after performClick when an Enter key is released.
     */
    protected abstract void onCloseClick();
}
