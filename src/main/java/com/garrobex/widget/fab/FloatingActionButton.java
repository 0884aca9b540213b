/*
 * Extends the base button with a close state: a fraction closeState, set by package code, fades
 * and rotates the normal icon out, fades and rotates a close icon in, blends both colors toward a
 * closed-state color, and shrinks the clip outline toward the small-button radius. The constructor
 * reads color, icon, highlight, icon color and size from XML attributes when given, otherwise from
 * resource defaults, and applies them through the base setters. Clicks go to an optional
 * ClickHandler instead of the default path, and an Enter release also asks an optional
 * CloseHandler to close. The close icon is decoded lazily, from setCloseState.
 */
package com.garrobex.widget.fab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * <p>A circular button with a ripple effect that can be turned into a close button.</p>
 */
public class FloatingActionButton extends BaseFloatingButton {

    /**
     * This interface represents a class that handles the clicking of the button.
     */
    interface ClickHandler {
        /**
         * Handle the clicking of the button
         *
         * @param view The button that was clicked
         */
        void onButtonClick(View view);
    }

    /**
     * This interface represents a class that handles a close request from the button.
     */
    interface CloseHandler {
        /**
         * Handle the close request of the button
         */
        void onCloseRequested(View view);
    }

    private ClickHandler clickHandler;
    private CloseHandler closeHandler;

    /**
     * Progress from the normal look at 0 to the close look at 1; alphas are computed as fractions
     * of 255, so values outside that range give alphas outside 0 to 255.
     */
    private float closeState;
    private Paint closeIconPaint;
    private Bitmap closeIconMask;
    private Matrix iconMatrix;
    /**
     * Target color that both the button color and the highlight blend toward as closeState rises.
     */
    private int closedStateColor;

    public FloatingActionButton(Context context) {
        this(context, null, 0, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        closeState = 0;
        closedStateColor = getResources().getColor(FabResources.ColorIds.fab_closed_state_color);
        int color = getResources().getColor(FabResources.ColorIds.fab_default_color);
        // Stays 0 without a fabIcon attribute, which makes loadIcon fall back to the default add
        // icon.
        int icon = 0;
        int highlightColor = getResources().getColor(FabResources.ColorIds.fab_default_highlight);
        int iconColor = getResources().getColor(FabResources.ColorIds.fab_default_icon_color);
        final TypedArray typedArray;

        if (attrs != null) {
            // Load the initial style for this view.
            typedArray = context.obtainStyledAttributes(attrs, FabResources.StyleableAttrs.FloatingActionButton, defStyleAttr, defStyleRes);

            // Focusable?
            setFocusable(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "focusable", true));
        } else {
            typedArray = null;
            setFocusable(true);
        }

        if (typedArray != null) {
            color = typedArray.getColor(FabResources.StyleableAttrs.FloatingActionButton_fabColor, color);
            icon = typedArray.getResourceId(FabResources.StyleableAttrs.FloatingActionButton_fabIcon, 0);
            highlightColor = typedArray.getColor(FabResources.StyleableAttrs.FloatingActionButton_fabHighlightColor, highlightColor);
            iconColor = typedArray.getColor(FabResources.StyleableAttrs.FloatingActionButton_fabIconColor, iconColor);
            // Value 1 selects the small size; any other value, including the default 0, selects
            // the large one.
            final int sizeInt = typedArray.getInt(FabResources.StyleableAttrs.FloatingActionButton_bbFabSize, 0);

            typedArray.recycle();

            switch (sizeInt) {
                case 1:
                    setSize(Size.SMALL);
                    break;
                default:
                    setSize(Size.LARGE);
                    break;
            }
        } else {
            setSize(Size.LARGE);
        }

        // Going through the public setters stores the colors that setCloseState later blends from.
        setColor(color);
        setIcon(icon);
        setHighlightColor(highlightColor);
        setIconColor(iconColor);

        // Clipping to this outline clips the ripple and icons to the round shape, which shrinks
        // with closeState.
        setOutlineProvider(new FabOutline());
        setClipToOutline(true);
    }

    @Override
    public boolean performClick() {
        // With a click handler set, it replaces the normal click path, so no OnClickListener runs
        // and false is returned; performInternalClick reaches the normal path.
        if(clickHandler != null) {
            clickHandler.onButtonClick(this);
            return false;
        } else {
            return super.performClick();
        }
    }

    /**
     * This will call the default implementation of the performClick() method
     */
    void performInternalClick() {
        super.performClick();
    }

    /**
     * Stores the handler that onCloseClick asks to close the button.
     */
    void setInternalKey(CloseHandler closeHandler) {
        this.closeHandler = closeHandler;
    }

    void setInternalClickHandler(ClickHandler clickHandler) {
        this.clickHandler = clickHandler;
    }

    private void initCloseIcon() {
        // Runs from setCloseState while closeIconMask is null; an opaque bitmap leaves it null, so
        // the close icon is not drawn and this runs again on the next call.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), FabResources.DrawableIds.ic_close_grey600_18dp);
        if (bitmap != null) {
            if (bitmap.hasAlpha()) {
                closeIconMask = bitmap.extractAlpha();
            } else {
                Log.e(FloatingActionButton.class.getSimpleName(), "The closed state icon does not have an alpha channel");
            }
            bitmap.recycle();
        }
        closeIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        closeIconPaint.setColor(getResources().getColor(FabResources.ColorIds.fab_closed_state_icon_color));
        // Shared by both rotated draws in onDraw; setRotate resets it each time before the
        // translate.
        iconMatrix = new Matrix();
    }

    @Override
    protected void onCloseClick() {
        if (closeHandler != null) {
            closeHandler.onCloseRequested(this);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap iconBitmap = getIconBitmap();
        if (iconBitmap != null) {
            Paint iconPaint = getIconPaint();
            // The icon fades as closeState rises, for example 0.5 gives (int)(0.5 * 255) = 127.
            iconPaint.setAlpha((int) ((1- closeState) * 255f));
            if (closeState > 0) {
                // The icon rotates about its own centre, up to 135 degrees at closeState 1, then
                // is moved to the view's centre.
                iconMatrix.setRotate(closeState * 135, iconBitmap.getWidth() * 0.5f, iconBitmap.getHeight() * 0.5f);
                iconMatrix.postTranslate(getWidth() * 0.5f - iconBitmap.getWidth() * 0.5f, getHeight() * 0.5f - iconBitmap.getHeight() * 0.5f);
                canvas.drawBitmap(iconBitmap, iconMatrix, iconPaint);
            } else {
                // At closeState 0 the icon is drawn centred without the matrix.
                canvas.drawBitmap(iconBitmap, getWidth() * 0.5f - iconBitmap.getWidth() * 0.5f, getHeight() * 0.5f - iconBitmap.getHeight() * 0.5f, iconPaint);
            }
        }
        // The close icon starts rotated -135 degrees and reaches 0 at closeState 1 while fading
        // in; at 0.5 it sits at -67.5 degrees with alpha 127, and the normal icon at 67.5 degrees.
        if (closeState > 0 && closeIconMask != null) {
            closeIconPaint.setAlpha((int) (closeState * 255f));
            iconMatrix.setRotate(-135 + closeState * 135, closeIconMask.getWidth() * 0.5f, closeIconMask.getHeight() * 0.5f);
            iconMatrix.postTranslate(getWidth() * 0.5f - closeIconMask.getWidth() * 0.5f, getHeight() * 0.5f - closeIconMask.getHeight() * 0.5f);
            canvas.drawBitmap(closeIconMask, iconMatrix, closeIconPaint);
        }
    }

    private int blendColors(int blendColor, int baseColor, float ratio) {
        // Mixes each RGB channel linearly by ratio and keeps baseColor's alpha; a red of 200
        // against 100 at ratio 0.25 gives 200 * 0.25 + 100 * 0.75 = 125.
        int r = (int)(Color.red(blendColor) * ratio + Color.red(baseColor) * (1f - ratio));
        int g = (int)(Color.green(blendColor) * ratio + Color.green(baseColor) * (1f - ratio));
        int b = (int)(Color.blue(blendColor) * ratio + Color.blue(baseColor) * (1f - ratio));
        return Color.argb(Color.alpha(baseColor), r, g, b);
    }

    void setCloseState(float closeState) {
        this.closeState = closeState;
        if (closeIconMask == null) {
            initCloseIcon();
        }
        // Blends from the stored public colors on every call, so repeated calls do not compound;
        // the outline is invalidated because its radius depends on closeState.
        setColorInternal(blendColors(closedStateColor, getColor(), this.closeState));
        setHighlightInternal(blendColors(closedStateColor, getHighlightColor(), this.closeState));
        invalidate();
        invalidateOutline();
    }

    void layoutInRect(Rect r) {
        // Places the button directly at the given rectangle's edges.
        layout(r.left, r.top, r.right, r.bottom);
    }

    private class FabOutline extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            float radius = getButtonRadius();
            // The radius shrinks linearly toward the small-button radius; with radius 28 and small
            // radius 20, closeState 0.5 gives 28 - 8 * 0.5 = 24.
            float fractionRadius = radius - (radius - FloatingActionButton.this.getResources().getDimensionPixelSize(FabResources.DimenIds.fab_small_button_diameter) * 0.5f) * closeState;
            // The round rect is centred in the view, and both offsets are clamped so they are
            // never negative.
            int left = Math.max(0, (int) ((view.getWidth() - 2.0f * fractionRadius) * 0.5f));
            int top = Math.max(0, (int) ((view.getHeight() - 2.0f * fractionRadius) * 0.5f));
            outline.setRoundRect(left, top, (int) (left + 2.0f * fractionRadius), (int) (top + 2.0f * fractionRadius), fractionRadius);
        }
    }
}
