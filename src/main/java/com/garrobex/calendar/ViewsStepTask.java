/*
 * Builds the second tutorial step's coach mark: a rectangular highlight on the views button inside
 * the drawer that showStep opened, bounded by the action bar, with step text, a back button and a
 * dismiss listener. It runs from the action bar animator, and showStep opens the drawer before
 * posting it, so the button can be found.
 */
package com.garrobex.calendar;

import com.garrobex.ui.actionbarlayout.ActionBarLayout;

import coachmark.HighlightTip;

class ViewsStepTask implements Runnable {
    final CalendarsLearningOverlay.TutorialAdapter adapter;
    final ActionBarLayout layout;
    final int position;

    ViewsStepTask(CalendarsLearningOverlay.TutorialAdapter adapter, ActionBarLayout layout, int position) {
        this.adapter = adapter;
        this.layout = layout;
        this.position = position;
    }

    @Override
    public void run() {
        HighlightTip tip = new HighlightTip(adapter.learningOverlay.context, "", adapter.learningOverlay.resources.getString(R.string.overlay_views_button_text));
        tip.setTarget(layout.findViewById(R.id.home_activity_action_button_views), HighlightTip.Shape.RECTANGLE, true);
        tip.setBounds(layout, HighlightTip.Shape.RECTANGLE);
        tip.setColor(adapter.learningOverlay.tipColor);
        tip.setStepVisible(true);
        // At position 1 of three steps, the format is filled with 2 and 3.
        tip.setStepText(String.format(adapter.learningOverlay.stepFormat, position + 1, adapter.getStepCount()));
        tip.setBackVisible(true);
        tip.setOnBackClickListener(new ViewsPreviousClickListener(this));
        tip.setCoachMarkListener(new ViewsDismissListener(this));
        adapter.overlay.setHighlightTip(tip);
    }
}
