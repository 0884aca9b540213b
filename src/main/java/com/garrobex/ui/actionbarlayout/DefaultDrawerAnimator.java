/*
 * Slides a drawer view vertically with ViewPropertyAnimator, starting or ending at an offset of
 * its full height toward the edge given by the root layout's orientation. Only one slide is
 * tracked at a time through animating and closing. Starting a slide first calls stopAnimations,
 * which snaps any running slide to its final state. Runnables queued by postAnimation wait in
 * pending until onAnimationEnd runs them; that method is reached from a slide's end action or from
 * stopAnimations. Touch, measure and layout callbacks do nothing.
 */
package com.garrobex.ui.actionbarlayout;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Slides a drawer in from the edge its root {@link ActionBarLayout} sits on (the top, or the bottom) and out again.
 * Runnables handed to {@link #postAnimation(Runnable)} run once no slide is running.
 */
public class DefaultDrawerAnimator implements ActionBarLayout.DrawerAnimator {

    /**
     * Milliseconds, as passed to setDuration.
     */
    private static final long DURATION = 200;

    private final ActionBarLayout layout;

    /**
     * Flushed in insertion order, each runnable once, by onAnimationEnd.
     */
    private final List<Runnable> pending = new ArrayList<>();

    private View animating;

    /**
     * Tells stopAnimations whether the cut-off slide was hiding the drawer, in which case the
     * drawer must end GONE.
     */
    private boolean closing;

    public DefaultDrawerAnimator(final ActionBarLayout layout) {
        this.layout = layout;
    }

    private float hiddenOffset(final ActionBarLayout target) {
        // getHeight is 0 before the first layout, so the measured height is used then; a 300 px
        // drawer gives +300 when the root layout's orientation is BOTTOM and -300 otherwise.
        final int height = target.getHeight() > 0 ? target.getHeight() : target.getMeasuredHeight();
        return layout.getOrientation() == Gravity.BOTTOM ? height : -height;
    }

    @Override
    public void animateOpen(final ActionBarLayout parent, final ActionBarLayout target) {
        // Ends any running slide and runs its queued runnables before this slide claims animating.
        stopAnimations();
        animating = target;
        closing = false;
        // Made visible before it is moved off-screen, so it is drawn as it slides into place.
        target.setVisibility(View.VISIBLE);
        target.setTranslationY(hiddenOffset(target));
        target.animate().translationY(0).setDuration(DURATION).withEndAction(this::onAnimationEnd);
    }

    @Override
    public void animateClose(final ActionBarLayout parent, final ActionBarLayout target) {
        stopAnimations();
        animating = target;
        closing = true;
        target.animate().translationY(hiddenOffset(target)).setDuration(DURATION).withEndAction(() -> {
            // After hiding, the translation is reset so that the next animateOpen starts from a
            // fresh offset.
            target.setVisibility(View.GONE);
            target.setTranslationY(0);
            onAnimationEnd();
        });
    }

    @Override
    public void handleTouch(final MotionEvent value) {
        // drawers open and close on their handles' clicks only; a touch does not drag them
    }

    @Override
    public void onAnimationEnd() {
        animating = null;
        // Copied and cleared before running, so a runnable that posts again or starts a slide adds
        // to a fresh list, not the one being iterated.
        final List<Runnable> run = new ArrayList<>(pending);
        pending.clear();
        for (final Runnable runnable : run) {
            runnable.run();
        }
    }

    @Override
    public void postAnimation(final Runnable runnable) {
        // With no slide in progress the runnable runs at once, on the calling thread.
        if (animating == null) {
            runnable.run();
        } else {
            pending.add(runnable);
        }
    }

    @Override
    public void onDrawerMeasured(final ActionBarLayout parent) {
    }

    @Override
    public void onDrawerLaid(final ActionBarLayout parent) {
    }

    @Override
    public void stopAnimations() {
        if (animating != null) {
            // cancel() skips the end action: the drawer is put where its slide would have left it
            final View view = animating;
            view.animate().cancel();
            view.setTranslationY(0);
            if (closing) {
                view.setVisibility(View.GONE);
            }
            onAnimationEnd();
        }
    }
}
