/*
 * Schedule page for the work week, inflated from its own layout resource.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;
import android.view.LayoutInflater;

import com.garrobex.calendar.R;
import com.garrobex.calendar.Preferences;

public class WorkWeekLayout extends ScheduleLayout2
{
    public WorkWeekLayout(Context context) {
        super(context);
    }

    @Override
    protected void inflateContent(Context context)
    {
        LayoutInflater.from(context).inflate(R.layout.schedule_work_week_layout, this);
        ScheduleView schedule = (ScheduleView) findViewById(R.id.schedule);
        // Sizes the grid to the preferred work-week day count right after inflation, matching the
        // days per page that the fragment reports.
        schedule.setNumCols(Preferences.getWorkWeekDayCount(context));
    }
}
