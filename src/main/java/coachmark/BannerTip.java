/*
 * Holds a banner coach mark's settings, which CoachMarkLayout.setBannerTip reads field by field in
 * the same package. That method builds the banner view once, when it is handed the tip, so later
 * setter calls change nothing on screen.
 */
package coachmark;

import android.view.View;

/**
 * A coach mark shown as a banner along an anchor view, optionally with a pointer to it, a dismiss button and the
 * step's number.
 */
public class BannerTip {

    final View anchor;
    final String text;
    boolean pointerVisible = true;
    boolean dismissVisible = true;
    int color;
    boolean stepVisible;
    /**
     * Shown only while stepVisible is true, as a small label under the text.
     */
    String stepText;

    public BannerTip(final View anchor, final String text) {
        this.anchor = anchor;
        this.text = text;
    }

    public void setPointerVisible(final boolean visible) {
        this.pointerVisible = visible;
    }

    public void setDismissVisible(final boolean visible) {
        this.dismissVisible = visible;
    }

    public void setColor(final int color) {
        this.color = color;
    }

    public void setStepVisible(final boolean visible) {
        this.stepVisible = visible;
    }

    public void setStepText(final String stepText) {
        this.stepText = stepText;
    }
}
