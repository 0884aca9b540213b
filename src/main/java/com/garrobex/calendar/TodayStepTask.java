/*
 * Builds the last tutorial step's coach mark: a rectangular highlight on the action bar's today
 * button, bounded by the action bar, with step text, a back button and a dismiss listener. It runs
 * from the action bar animator after showStep has closed the drawer.
 */
package com.garrobex.calendar;

import com.garrobex.ui.actionbarlayout.ActionBarLayout;

import coachmark.HighlightTip;

class TodayStepTask implements Runnable {
    final CalendarsLearningOverlay.TutorialAdapter adapter;
    final ActionBarLayout layout;
    final int position;

    TodayStepTask(CalendarsLearningOverlay.TutorialAdapter adapter, ActionBarLayout layout, int position) {
        this.adapter = adapter;
        this.layout = layout;
        this.position = position;
    }

    @Override
    public void run() {
        HighlightTip tip = new HighlightTip(adapter.learningOverlay.context, "", adapter.learningOverlay.resources.getString(R.string.overlay_today_button_text));
        tip.setTarget(layout.findViewById(R.id.home_activity_action_button_today), HighlightTip.Shape.RECTANGLE, true);
        tip.setBounds(layout, HighlightTip.Shape.RECTANGLE);
        tip.setColor(adapter.learningOverlay.tipColor);
        tip.setStepVisible(true);
        // At position 2 of three steps, the format is filled with 3 and 3.
        tip.setStepText(String.format(adapter.learningOverlay.stepFormat, position + 1, adapter.getStepCount()));
        tip.setBackVisible(true);
        tip.setOnBackClickListener(new TodayPreviousClickListener(this));
        tip.setCoachMarkListener(new TodayDismissListener(this));
        adapter.overlay.setHighlightTip(tip);
    }
}
