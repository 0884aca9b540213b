/*
 * The base class for tutorial content. Subclasses supply the step count and draw one step, and
 * goToStep keeps the linked overlay's current item in step or ends the tutorial.
 */
package tutorial;

/**
 * Builds the steps of a {@link LearningOverlay}: {@link #showStep(int)} puts up the coach marks of one step.
 */
public abstract class LearningOverlayAdapter {

    /**
     * Set by LearningOverlay.setAdapter. goToStep needs it to be set first.
     */
    LearningOverlay overlay;

    public abstract void showStep(int position);

    public abstract int getStepCount();

    /** Shows the given step; a step before the first or after the last ends the tutorial. */
    public void goToStep(final int position) {
        // With 3 steps, goToStep(3) or goToStep(-1) dismisses, so moving past the last step ends
        // the tutorial.
        if (position < 0 || position >= getStepCount()) {
            overlay.dismiss();
        } else {
            // The current item is set before showStep runs, so showStep sees the new position.
            overlay.setCurrentItem(position);
            showStep(position);
        }
    }

    public boolean isActive() {
        // False until the adapter is linked to an overlay.
        return overlay != null && overlay.isActive();
    }
}
