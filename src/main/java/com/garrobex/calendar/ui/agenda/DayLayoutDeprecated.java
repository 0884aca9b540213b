/*
 * Shows one day's events as a vertical stack of tiles, sorted and each marked for conflicts, or,
 * with no events, a single empty item that starts a new event when tapped. The date lives in its
 * own calendar, which the getters read back; setYearMonthDay does not rebuild the tiles, and
 * setInstances does not look at the date.
 */
package com.garrobex.calendar.ui.agenda;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.R;
import com.garrobex.calendar.dataloader.cache.instances.DailyInstances;
import com.garrobex.calendar.entity.instance.AbstractInstance;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Instance layout.
 */
public class DayLayoutDeprecated extends LinearLayout {

    private static final String LOG_TAG = "DayLayout";

    /**
     * Holds only the date reported by the getters; it starts at the current time in the device's
     * default zone.
     */
    private GregorianCalendar calendar;

    public DayLayoutDeprecated(Context context) {
        this(context, null);
    }

    public DayLayoutDeprecated(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DayLayoutDeprecated(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DayLayoutDeprecated(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        calendar = new GregorianCalendar();

        setOrientation(LinearLayout.VERTICAL);

        // Running setInstances(null) here means a new layout shows the empty item instead of being
        // blank.
        setInstances(null);
    }

    /**
     * Month is zero-based, as in Calendar.MONTH; the calendar is lenient, so (2023, 1, 30) reads
     * back as 2 March.
     */
    public void setYearMonthDay(int year, int month, int day) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
    }

    public void setInstances(DailyInstances instances) {
        // Clearing first makes each call replace the shown tiles rather than append to them.
        removeAllViews();

        if (instances != null && !instances.isEmpty(true)) {
            List<AbstractInstance> events = instances.getInstances(true);
            // Sorts the returned list in place by the natural order of AbstractInstance.
            Collections.sort(events);

            for (AbstractInstance event : events) {
                AgendaEventTile agendaEventTile = new AgendaEventTile(getContext());
                agendaEventTile.setInstance(event, event.conflictsWithAny(events));

                addView(agendaEventTile);
            }
        } else {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.day_layout_empty_item, this, false);
            view.setOnClickListener(new CalendarUtils2.NewEventClickListener(CalendarController.getInstance(getContext()), LOG_TAG));
            addView(view);
        }
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Zero-based, matching the value given to setYearMonthDay.
     */
    public int getMonth() {
        return calendar.get(Calendar.MONTH);
    }

    public int getDay() {
        return calendar.get(Calendar.DATE);
    }
}
