/*
 * Moves the tutorial on from the navigation step when the coach mark's dismiss button is pressed;
 * other buttons are ignored.
 */
package com.garrobex.calendar;

import coachmark.CoachMarkListener;

class NavigationDismissListener implements CoachMarkListener {
    final NavigationStepTask task;

    NavigationDismissListener(NavigationStepTask task) {
        this.task = task;
    }

    @Override
    public void onButtonClicked(CoachMarkListener.ButtonType button) {
        if (button == CoachMarkListener.ButtonType.DISMISS_BUTTON) {
            task.adapter.goToStep(task.position + 1);
        }
    }
}
