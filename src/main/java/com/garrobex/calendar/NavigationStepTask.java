/*
 * Builds the coach marks for the first tutorial step once the action bar animator runs it: a
 * circular highlight on the toolbar's navigation button and a banner across the action bar. It
 * reads context, resources, tip color and step format from the enclosing overlay, then installs
 * both tips on the adapter's current coach-mark layout.
 */
package com.garrobex.calendar;

import com.garrobex.ui.actionbarlayout.ActionBarLayout;
import com.garrobex.ui.appbar.AppToolbar;

import coachmark.BannerTip;
import coachmark.HighlightTip;

class NavigationStepTask implements Runnable {
    final CalendarsLearningOverlay.TutorialAdapter adapter;
    final
    ActionBarLayout layout;
    final
    int position;

    NavigationStepTask(CalendarsLearningOverlay.TutorialAdapter adapter, ActionBarLayout layout, int position) {
        this.adapter = adapter;
        this.layout = layout;
        this.position = position;
    }

    @Override
    public void run() {
        AppToolbar toolbar = (AppToolbar) adapter.learningOverlay.container.findViewById(R.id.home_activity_toolbar);
        HighlightTip tip = new HighlightTip(adapter.learningOverlay.context, "", adapter.learningOverlay.resources.getString(R.string.overlay_navigation_text));
        tip.setTarget(toolbar.getNavigationButton(), HighlightTip.Shape.CIRCLE, true);
        tip.setBounds(layout, HighlightTip.Shape.RECTANGLE);
        tip.setColor(adapter.learningOverlay.tipColor);
        // Only the highlight gets a listener; the banner hides its dismiss button, so dismissing
        // the highlight is how the user reaches step 1.
        tip.setCoachMarkListener(new NavigationDismissListener(this));

        BannerTip drawerTip = new BannerTip(layout, adapter.learningOverlay.resources.getString(R.string.overlay_action_bar_text));
        drawerTip.setPointerVisible(false);
        drawerTip.setDismissVisible(false);
        drawerTip.setColor(adapter.learningOverlay.tipColor);
        drawerTip.setStepVisible(true);
        // With position 0 and three steps, the step format is filled with 1 and 3.
        drawerTip.setStepText(String.format(adapter.learningOverlay.stepFormat, position + 1, adapter.getStepCount()));
        adapter.overlay.setHighlightTip(tip);
        adapter.overlay.setBannerTip(drawerTip);
    }
}
