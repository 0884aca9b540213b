/*
 * Shows an event like its parent activity, except Back finishes it and removes its task.
 */
package com.garrobex.calendar.ui.viewevent;

public class StandaloneViewEventActivity extends ViewEventActivity {
  @Override
  public void onBackPressed() {
    finishAndRemoveTask();
  }
}
