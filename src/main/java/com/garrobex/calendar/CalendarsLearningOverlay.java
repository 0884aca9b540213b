/*
 * Runs a three-step coach-mark tutorial over the home screen: the navigation button, then the
 * views button in the action bar's views drawer, then the today button. The inner adapter swaps in
 * a fresh coach-mark layout for each step and posts a step task to the action bar's animator, so
 * each tip is built only after that step's drawer change. Any exception while measuring or showing
 * a step dismisses the whole overlay rather than leaving a half-built tutorial.
 */
package com.garrobex.calendar;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.ui.actionbarlayout.ActionBarLayout;

import coachmark.CoachMarkLayout;
import tutorial.LearningOverlay;
import tutorial.LearningOverlayAdapter;

/**
 * Learning overlay that steps through the home screen's navigation, views and today buttons.
 */
public class CalendarsLearningOverlay extends LearningOverlay {

    /**
     * Creates the overlay and assigns its tutorial adapter.
     *
     * @param context the context of the view
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public CalendarsLearningOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // create the pager adapter and assign it
        setAdapter(new TutorialAdapter());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        try {
            // Each measure pass re-shows the current step while the views drawer exists, so tips
            // are rebuilt against the current layout; a missing action bar just skips this.
            ActionBarLayout actionBarLayout = (ActionBarLayout) container.findViewById(R.id.home_activity_action_bar_layout);
            // show the current step again once the action bar's views drawer exists
            if (actionBarLayout != null) {
                if (actionBarLayout.findViewById(R.id.home_activity_action_bar_layout_views) != null) {
                    learningAdapter.showStep(getCurrentItem());
                }
            }
        } catch (Exception e) {
            // Any failure here, including a view of the wrong type at the action bar id, ends the
            // tutorial instead of breaking layout.
            dismiss();
        }
    }

    /**
     * The tutorial adapter builds the coach marks for each of its three steps, replacing the
     * previous step's overlay.
     */
    public class TutorialAdapter extends LearningOverlayAdapter {

        // the enclosing overlay, used by the step tasks
        final CalendarsLearningOverlay learningOverlay = CalendarsLearningOverlay.this;

        /**
         * Coach-mark layout of the step on screen; the step tasks set its tips, and showStep
         * removes it before adding the next so steps do not stack.
         */
        CoachMarkLayout overlay;

        @Override
        public void showStep(int position) {
            try {
                if (!isActive()) {
                    return;
                }
                if (overlay != null) {
                    container.removeView(overlay);
                }

                overlay = new CoachMarkLayout(context);
                container.addView(overlay);
                ActionBarLayout actionBarLayout = (ActionBarLayout) container.findViewById(R.id.home_activity_action_bar_layout);

                // Step 0 stops running animations so the tip is not placed over a moving bar.
                // Steps 1 and 2 open and close the views drawer without animation before their
                // task is queued.
                if (position == 0) {
                    actionBarLayout.getAnimator().stopAnimations();
                    actionBarLayout.getAnimator().postAnimation(new NavigationStepTask(this, actionBarLayout, position));
                } else if (position == 1) {
                    actionBarLayout.openDrawerById(R.id.home_activity_action_bar_layout_views, false);
                    actionBarLayout.getAnimator().postAnimation(new ViewsStepTask(this, actionBarLayout, position));
                } else if (position == 2) {
                    actionBarLayout.closeCurrentDrawer(false);
                    actionBarLayout.getAnimator().postAnimation(new TodayStepTask(this, actionBarLayout, position));
                }
            } catch (Exception e) {
                dismiss();
            }
        }


        @Override
        public int getStepCount() {
            return 3;
        }
    }
}
