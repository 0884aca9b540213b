/*
 * Back handler for the today step: closes any open drawer without animation, then returns to the
 * previous step.
 */
package com.garrobex.calendar;

import android.view.View;

class TodayPreviousClickListener implements View.OnClickListener {
    final
    TodayStepTask task;

    TodayPreviousClickListener(TodayStepTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        task.layout.closeCurrentDrawer(false);
        task.adapter.goToStep(task.position - 1);
    }
}
