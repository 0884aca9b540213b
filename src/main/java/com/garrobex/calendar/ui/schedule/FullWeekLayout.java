/*
 * Schedule page that fills itself from the full-week layout resource. The base constructor calls
 * inflateContent and then finds the schedule and the header.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;
import android.view.LayoutInflater;

import com.garrobex.calendar.R;

public class FullWeekLayout extends ScheduleLayout2
{
    public FullWeekLayout(Context context) {
        super(context);
    }

    @Override
    protected void inflateContent(Context context) {
        LayoutInflater.from(context).inflate(R.layout.schedule_full_week_layout, this);
    }
}
