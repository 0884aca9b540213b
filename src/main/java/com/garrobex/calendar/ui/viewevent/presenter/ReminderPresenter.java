/*
 * Fills the reminders section with one inflated text row per reminder, in sorted order, and shows
 * the section only when there is at least one row.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.calendar.entity.Reminder;
import com.garrobex.common.ui.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the event's reminders by minutes before the start, one label per row. The section is hidden when
 * there are none.
 */
public class ReminderPresenter {

    private final View container;
    private final LinearLayout list;

    public ReminderPresenter(final View rootView) {
        Preconditions.checkNotNull(rootView, "ReminderPresenter: root view is null");

        container = rootView.findViewById(R.id.view_event_fragment_reminders_container);
        list = (LinearLayout) rootView.findViewById(R.id.view_event_fragment_reminders_list);

        Preconditions.checkNotNull(container, "ReminderPresenter: container view is null");
        Preconditions.checkNotNull(list, "ReminderPresenter: list view is null");
    }

    public void setReminders(final List<Reminder> reminders) {
        // Clearing first means each call replaces the rows of an earlier call instead of adding to
        // them. A null or empty list therefore also leaves no stale rows behind the hidden
        // section.
        list.removeAllViews();

        if (reminders == null || reminders.isEmpty()) {
            container.setVisibility(View.GONE);
            return;
        }

        // Sorting a copy leaves the caller's list in its own order. Collections.sort uses
        // Reminder's compareTo and keeps equal reminders in their given order.
        final List<Reminder> sorted = new ArrayList<>(reminders);
        Collections.sort(sorted);

        final LayoutInflater inflater = LayoutInflater.from(list.getContext());
        for (Reminder reminder : sorted) {
            // Passing the list with attachToRoot false gives the row the list's layout params,
            // while addView below does the attaching.
            final TextView row = (TextView) inflater.inflate(R.layout.view_event_reminder_item, list, false);
            row.setText(reminder.label);
            list.addView(row);
        }
        container.setVisibility(View.VISIBLE);
    }
}
