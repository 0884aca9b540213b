/*
 * Collects three values for the event view's repeat line and renders the line once all three have
 * arrived. Each public setter stores its value in a RecurrenceState, which marks that value's id
 * done. When ids 9, 10 and 11 have all been marked, the state's onComplete passes the collected
 * values to update. update picks the text, either the rule's description or the exception note,
 * and shows or hides the whole container to match, so the setters may be called in any order.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.calendarcommon2.EventRecurrence;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.RecurrenceFormatter;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * Shows how the event repeats: the rule's text for a recurring event, or a note that this
 * occurrence was changed from its series.
 */
public class RecurrencePresenter {
    private static final String TAG = "RecurrencePresenter";

    private final View container;
    private final TextView label;

    /**
     * Holds the values until the last of the three arrives; the setters above write only here.
     */
    private final RecurrenceState state = new RecurrenceState();

    public RecurrencePresenter(final View rootView) {
        // Fails at construction on a null root, and checks the looked-up views so a layout without
        // these ids throws here rather than at the first update.
        Preconditions.checkNotNull(rootView, "RecurrencePresenter: root view is null");

        container = rootView.findViewById(R.id.view_event_fragment_recurrence_container);
        label = (TextView) rootView.findViewById(R.id.view_event_fragment_recurrence_label);

        Preconditions.checkNotNull(container, "RecurrencePresenter: container view is null");
        Preconditions.checkNotNull(label, "RecurrencePresenter: label view is null");
    }

    public void setRecurring(final boolean recurring) {
        state.setRecurring(recurring);
    }

    public void setException(final boolean exception) {
        state.setException(exception);
    }

    public void setRule(final String rule) {
        state.setRule(rule);
    }

    private void update(final boolean recurring, final boolean exception, final String rule) {
        final Context context = label.getContext();
        String text = null;
        // A recurring event with a rule takes this branch even when exception is also true, so it
        // never shows the exception note. With recurring true and an empty or null rule, the
        // exception branch is still tried.
        if (recurring && !TextUtils.isEmpty(rule)) {
            try {
                final EventRecurrence recurrence = new EventRecurrence();
                recurrence.parse(rule);
                text = RecurrenceFormatter.getRecurrenceText(context, context.getResources(), recurrence, true);
            } catch (EventRecurrence.InvalidFormatException e) {
                LogUtils.warnWithThrowable(TAG, e, "unreadable recurrence rule %s", rule);
            }
        } else if (exception) {
            text = context.getString(R.string.recurrence_exception);
        }

        // An empty string from the formatter also hides the section, as does a non-recurring event
        // that is not an exception.
        if (TextUtils.isEmpty(text)) {
            container.setVisibility(View.GONE);
        } else {
            label.setText(text);
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Waits for the recurring flag (9), the exception flag (10) and the rule (11).
     */
    private class RecurrenceState extends PendingIdTracker {
        public boolean recurring;
        public boolean exception;
        public String rule;

        public void setRecurring(final boolean recurring) {
            this.recurring = recurring;
            markDone(9);
        }

        public void setException(final boolean exception) {
            this.exception = exception;
            markDone(10);
        }

        public void setRule(final String rule) {
            this.rule = rule;
            markDone(11);
        }

        @Override
        protected List<Integer> createPendingIds() {
            return Arrays.asList(9, 10, 11);
        }

        @Override
        protected void onComplete() {
            update(recurring, exception, rule);
        }
    }
}
