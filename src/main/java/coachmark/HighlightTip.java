/*
 * Holds a highlight coach mark's settings, read directly by CoachMarkLayout in the same package
 * when the tip is passed to setHighlightTip. The target, its shape and its clickability decide the
 * hole and whether touches reach the target. The listener hears the dismiss button and the back
 * listener hears the back button. Both buttons are built at that call, so later setter calls have
 * no effect on screen.
 */
package coachmark;

import android.content.Context;
import android.view.View;

/**
 * A coach mark that cuts a hole round a target view in the dimmed screen and explains it; it has a dismiss button
 * (which moves on) and, when asked, a back button and the step's number.
 */
public class HighlightTip {

    public enum Shape {
        CIRCLE,
        RECTANGLE
    }

    final Context context;
    final String title;
    final String text;
    /**
     * While null there is no hole: the layout draws only the scrim and leaves the card at the top.
     */
    View target;
    Shape targetShape = Shape.RECTANGLE;
    boolean targetClickable;
    View bounds;
    Shape boundsShape = Shape.RECTANGLE;
    int color;
    boolean stepVisible;
    String stepText;
    boolean backVisible;
    /**
     * Attached to a back button only when backVisible is true at the moment the tip is handed to
     * the layout.
     */
    View.OnClickListener backListener;
    CoachMarkListener listener;

    public HighlightTip(final Context context, final String title, final String text) {
        this.context = context;
        this.title = title;
        this.text = text;
    }

    /** The view to highlight, the shape of the hole round it, and whether touches pass through to it. */
    public void setTarget(final View target, final Shape shape, final boolean clickable) {
        this.target = target;
        this.targetShape = shape;
        this.targetClickable = clickable;
    }

    /** The view within whose area the tip is placed. */
    public void setBounds(final View bounds, final Shape shape) {
        this.bounds = bounds;
        this.boundsShape = shape;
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

    public void setBackVisible(final boolean visible) {
        this.backVisible = visible;
    }

    public void setOnBackClickListener(final View.OnClickListener listener) {
        this.backListener = listener;
    }

    public void setCoachMarkListener(final CoachMarkListener listener) {
        this.listener = listener;
    }
}
