/*
 * Moves the tutorial on from the views step when the dismiss button is pressed; other button types
 * are ignored.
 */
package com.garrobex.calendar;

import coachmark.CoachMarkListener;

class ViewsDismissListener implements CoachMarkListener {
    final
    ViewsStepTask task;

    ViewsDismissListener(ViewsStepTask task) {
        this.task = task;
    }

    @Override
    public void onButtonClicked(CoachMarkListener.ButtonType button) {
        if (button == CoachMarkListener.ButtonType.DISMISS_BUTTON) {
            task.adapter.goToStep(task.position + 1);
        }
    }
}
