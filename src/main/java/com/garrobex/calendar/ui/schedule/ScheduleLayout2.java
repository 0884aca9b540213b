/*
 * Base for schedule pages. The constructor asks the subclass to inflate its content, then keeps
 * the schedule view and the week header found by id and exposes them through getters. Subclasses
 * must include views with the ids schedule and weekHeader in what they inflate, or the getters
 * return null.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garrobex.calendar.R;

public abstract class ScheduleLayout2 extends LinearLayout
{
    public ScheduleLayout2(Context context) {
        this(context, null);
    }

    public ScheduleLayout2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScheduleLayout2(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ScheduleLayout2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Runs during construction, before any subclass field initializers, so implementations
        // must not rely on their own fields.
        inflateContent(context);

        schedule = (ScheduleView) findViewById(R.id.schedule);
        header = (WeekHeader) findViewById(R.id.weekHeader);
    }

    public void setShowLunarCalendar(boolean show) {
        header.setShowLunarCalendar(show);
    }

    protected abstract void inflateContent(Context context);

    private ScheduleView schedule;

    public ScheduleView getSchedule() {
        return schedule;
    }

    private WeekHeader header;

    public WeekHeader getHeader() {
        return header;
    }
}
