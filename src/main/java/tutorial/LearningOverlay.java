/*
 * Holds the tutorial state (current step, dismissed flag) and the theme values its coach marks
 * use. A LearningOverlayAdapter is linked through setAdapter and then moves the step with
 * goToStep. On attach the overlay records its parent as the container, and dismiss hides it and
 * removes every CoachMarkLayout from that container. setAdapter must come before any step is
 * shown, and the container is only known once the overlay is attached.
 */
package tutorial;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.garrobex.calendar.R;

/**
 * A tutorial laid over a screen: it steps through the coach marks its {@link LearningOverlayAdapter} builds, one step
 * at a time, until the last step is passed or it is dismissed. It sits over the screen as the last child of the
 * screen's root; the coach marks go into that root ({@link #container}).
 */
public class LearningOverlay extends FrameLayout {

    /** The view group the overlay sits in, where the coach marks go and the highlighted views are looked up. */
    public ViewGroup container;

    public final Context context;

    public final Resources resources;

    /** The colour of the tips: the theme's primary colour. */
    public final int tipColor;

    /** Formats a step's number and the step count, in that order. */
    public final String stepFormat;

    protected LearningOverlayAdapter learningAdapter;

    /**
     * Changed only through setCurrentItem, which the adapter calls when it shows a step.
     */
    private int currentItem;

    /**
     * Set once by dismiss and never cleared here, so isActive stays false even if the overlay is
     * made visible again.
     */
    private boolean dismissed;

    public LearningOverlay(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.resources = context.getResources();
        final TypedValue value = new TypedValue();
        // With resolveRefs true, value.data holds the resolved attribute. If the theme lacks
        // colorPrimary, the colour resource is used instead.
        this.tipColor = context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
            ? value.data : resources.getColor(R.color.coachmark_tip_color);
        this.stepFormat = resources.getString(R.string.coachmark_step_format);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final ViewParent parent = getParent();
        // The container stays null until the overlay is attached. If the parent is not a
        // ViewGroup, the overlay itself is used.
        container = parent instanceof ViewGroup ? (ViewGroup) parent : this;
    }

    public void setAdapter(final LearningOverlayAdapter adapter) {
        learningAdapter = adapter;
        // The link runs both ways, so the adapter's goToStep can reach this overlay.
        adapter.overlay = this;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    void setCurrentItem(final int position) {
        currentItem = position;
    }

    /** Whether the tutorial still shows: it is neither dismissed nor hidden. */
    public boolean isActive() {
        return !dismissed && getVisibility() == VISIBLE;
    }

    /** Ends the tutorial: the overlay and the coach marks in the container go away. */
    public void dismiss() {
        dismissed = true;
        setVisibility(GONE);
        // Skipped before attach and when the container is the overlay itself, since that has no
        // coach marks to remove.
        if (container != null && container != this) {
            // Walking backwards keeps unvisited indexes valid. For children [A, M1, M2], M2 goes
            // first, then M1, leaving A.
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                if (container.getChildAt(i) instanceof coachmark.CoachMarkLayout) {
                    container.removeViewAt(i);
                }
            }
        }
    }
}
