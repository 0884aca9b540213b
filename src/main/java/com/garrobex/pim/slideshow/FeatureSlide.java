/*
 * A slide holding one image whose layout switches between centered and filling the slide, driven
 * by an integer zoom level where only 1 means fill. The constructor inflates the layout, takes the
 * shift defaults from dimension resources, lets XML attributes override them, and applies all
 * three values through the setters. The setters act only when a value changes. The shift values
 * become image margins only while zoom is 1 and the slide is not in horizontal layout, and in that
 * case the image's layout params must be RelativeLayout.LayoutParams.
 */
package com.garrobex.pim.slideshow;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import slideshow.SlideDimens;
import slideshow.SlideIds;
import slideshow.SlideLayouts;
import slideshow.SlideStyleables;
import slideshow.SlideUtils;

public class FeatureSlide extends LinearLayoutSlide {

    /**
     * Starts at -1 so that the constructor's setZoom call, with 0 or any attribute value other
     * than -1, differs and applies a layout.
     */
    protected int zoom = -1;
    protected int nearUpperShift;
    protected int nearLowerShift;

    protected final ImageView imageView;

    public FeatureSlide(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeatureSlide(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FeatureSlide(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        LayoutInflater.from(context).inflate(SlideLayouts.featureSlide, this, true);

        this.imageView = (ImageView) findViewById(SlideIds.featureImage);

        int zoom = 0;
        // Resource values are the defaults; an attribute replaces one only when it is present.
        int nearUpperShift = (int) context.getResources().getDimension(SlideDimens.nearUpperShift);
        int nearLowerShift = (int) context.getResources().getDimension(SlideDimens.nearLowerShift);
        if (attrs != null) {
            final TypedArray typedAttrs = context.obtainStyledAttributes(attrs, SlideStyleables.featureSlide);

            if (typedAttrs.hasValue(SlideStyleables.featureSlideZoom)) {
                zoom = typedAttrs.getInteger(SlideStyleables.featureSlideZoom, 0);
            }
            if (typedAttrs.hasValue(SlideStyleables.featureSlideNearUpperShift)) {
                nearUpperShift = (int) typedAttrs.getDimension(SlideStyleables.featureSlideNearUpperShift, (float) nearUpperShift);
            }
            if (typedAttrs.hasValue(SlideStyleables.featureSlideNearLowerShift)) {
                nearLowerShift = (int) typedAttrs.getDimension(SlideStyleables.featureSlideNearLowerShift, (float) nearLowerShift);
            }

            typedAttrs.recycle();
        }

        // setZoom runs while both shift fields are still 0, so for zoom 1 it first sets zero
        // margins. The shift setters that follow see zoom == 1 and apply the real values. A shift
        // of 0 leaves its field unchanged and applies nothing.
        setZoom(zoom);
        setNearUpperShift(nearUpperShift);
        setNearLowerShift(nearLowerShift);
    }

    /**
     * In horizontal layout, takes exactly the parent's measured size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (SlideUtils.isHorizontalLayout(getContext())) {
            final View parent = (View) getParent();
            if (parent != null) {
                // Replaces the incoming specs with the parent's last measured size; without a
                // parent, the incoming specs are used.
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), MeasureSpec.EXACTLY);
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.getMeasuredHeight(), MeasureSpec.EXACTLY);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void applyBottomMargin(final int margin) {
        if (!SlideUtils.isHorizontalLayout(getContext())) {
            final RelativeLayout.LayoutParams imageViewLayoutParams = (RelativeLayout.LayoutParams) this.imageView.getLayoutParams();
            // The negative margin lets the image extend past the bottom edge by that many pixels;
            // for example, a shift of 24 sets bottomMargin to -24.
            imageViewLayoutParams.bottomMargin = -margin;
        }
    }

    protected void applyCenteredLayout(final ViewGroup.LayoutParams params) {
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;

        // In RelativeLayout, -1 sets a rule and 0 clears it, so this removes the
        // ALIGN_PARENT_BOTTOM rule that applyFillLayout sets.
        if (params instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        } else if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
        }
    }

    protected void applyFillLayout(final ViewGroup.LayoutParams params) {
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.MATCH_PARENT;

        if (params instanceof RelativeLayout.LayoutParams) {
            final RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) params;
            relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        }
    }

    protected void applyTopMargin(final int margin) {
        if (!SlideUtils.isHorizontalLayout(getContext())) {
            final RelativeLayout.LayoutParams imageViewLayoutParams = (RelativeLayout.LayoutParams) this.imageView.getLayoutParams();
            imageViewLayoutParams.topMargin = margin;
        }
    }

    public int getNearLowerShift() {
        return this.nearLowerShift;
    }

    public int getNearUpperShift() {
        return this.nearUpperShift;
    }

    public int getZoom() {
        return this.zoom;
    }

    /**
     * @param shift the bottom shift to apply in zoomed mode (expressed in pixels)
     */
    public void setNearLowerShift(final int shift) {
        if (shift != this.nearLowerShift) {
            // While zoom is not 1, the shift is only stored; setZoom(1) applies the stored value
            // later.
            if (getZoom() == 1) {
                applyBottomMargin(shift);
            }
            this.nearLowerShift = shift;
        }
    }

    /**
     * @param shift the top margin to apply in zoomed mode (expressed in pixels)
     */
    public void setNearUpperShift(final int shift) {
        if (shift != this.nearUpperShift) {
            if (getZoom() == 1) {
                applyTopMargin(shift);
            }
            this.nearUpperShift = shift;
        }
    }

    /**
     * @param level new state (1: the image fills the slide, otherwise it is centered)
     */
    public void setZoom(final int level) {
        if (level != this.zoom) {
            // Any level other than 1, such as 0 or 2, takes the centered branch and gets zero
            // margins.
            if (level == 1) { // full screen
                applyFillLayout(this.imageView.getLayoutParams());
                applyTopMargin(this.nearUpperShift);
                applyBottomMargin(this.nearLowerShift);
            } else {
                applyCenteredLayout(this.imageView.getLayoutParams());
                applyTopMargin(0);
                applyBottomMargin(0);
            }

            this.zoom = level;
        }
    }
}
