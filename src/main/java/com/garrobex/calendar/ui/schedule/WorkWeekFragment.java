/*
 * Work-week schedule fragment in which both the first day and the number of days per page come
 * from the work-week preferences.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;

import com.garrobex.calendar.Preferences;

public class WorkWeekFragment extends BaseScheduleFragment2
{
    @Override
    public void onResume() {
        // Set before the base onResume runs, so the base sees the current start day.
        firstDayOfWeek = Preferences.getWorkWeekStartDay(getActivity());
        super.onResume();
    }

    @Override
    protected int getDaysPerPage() {
        return Preferences.getWorkWeekDayCount(getActivity());
    }

    @Override
    protected ScheduleLayout2 createPage(Context context) {
        return new WorkWeekLayout(context);
    }
}
