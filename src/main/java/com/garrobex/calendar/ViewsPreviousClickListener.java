/*
 * Back handler for the views step: closes its drawer without animation, then shows the previous
 * step.
 */
package com.garrobex.calendar;

import android.view.View;

class ViewsPreviousClickListener implements View.OnClickListener {
    final
    ViewsStepTask task;

    ViewsPreviousClickListener(ViewsStepTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        task.layout.closeCurrentDrawer(false);
        task.adapter.goToStep(task.position - 1);
    }
}
