/*
 * Shows which calendar an event belongs to: the owner, a colour swatch and the calendar name.
 * Owner, colour and name are stored in a CalendarState. Its onComplete swaps in a holiday owner
 * string when the owner matches, then calls refresh, which fills the three views and reveals the
 * container.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;

import java.util.Arrays;
import java.util.List;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

public class CalendarPresenter
{
    private final View rootView;
    private final View container;
    private final TextView owner;
    private final ImageView colourView;
    private final TextView nameView;

    private final CalendarState state = new CalendarState();

    public CalendarPresenter(@NonNull View view)
    {
        checkNotNull(view, "CalendarPresenter: root view is null");
        rootView = view;
        container = rootView.findViewById(R.id.view_event_fragment_calendar_container);
        owner = (TextView)rootView.findViewById(R.id.view_event_fragment_calendar_owner);
        colourView = (ImageView)rootView.findViewById(R.id.view_event_fragment_calendar_colour);
        nameView = (TextView)rootView.findViewById(R.id.view_event_fragment_calendar_name);
        checkNotNull(container, "CalendarPresenter: container view is null");
        checkNotNull(owner, "CalendarPresenter: owner view is null");
        checkNotNull(colourView, "CalendarPresenter: colour view is null");
        checkNotNull(nameView, "CalendarPresenter: name view is null");
    }

    public void setOwner(@NonNull String calendarOwner)
    {
        checkNotNull(calendarOwner, "CalendarPresenter: calendarOwner is null");
        state.setOwner(calendarOwner);
    }

    public void setColour(int calendarColour)
    {
        state.setColour(calendarColour);
    }

    public void setName(@NonNull String calendarName)
    {
        checkNotNull(calendarName, "CalendarPresenter: calendarName is null");
        state.setName(calendarName);
    }

    private void refresh()
    {
        String personalCalendarOwnerString = state.owner;
        String name = state.name;
        owner.setText(personalCalendarOwnerString);
        // setColorFilter tints the swatch image with the calendar colour.
        colourView.setColorFilter(state.colour);
        // When the calendar has the same name as its owner, a generic events label is shown
        // instead of repeating the text. The comparison uses the owner after any holiday
        // substitution.
        if(name.equals(personalCalendarOwnerString))
        {
            nameView.setText(rootView.getContext().getString(R.string.events));
        }
        else
        {
            nameView.setText(name);
        }
        container.setVisibility(View.VISIBLE);
    }

    /**
     * refresh reads all three fields, so setOwner, setColour and setName must all have run;
     * createPendingIds lists one id for each setter.
     */
    private class CalendarState extends PendingIdTracker
    {
        private String owner;
        private int colour;
        private String name;

        public void setOwner(String owner)
        {
            this.owner = owner;
            markDone(22);
        }

        public void setColour(int colour)
        {
            this.colour = colour;
            markDone(23);
        }

        public void setName(String name)
        {
            this.name = name;
            markDone(24);
        }

        @Override
        protected List<Integer> createPendingIds()
        {
            return Arrays.asList(22, 23, 24);
        }

        @Override
        protected void onComplete()
        {
            // Get a special holiday owner string if the owner string is a google holiday one
            if(state.owner.endsWith("google.com") && state.owner.contains("holiday"))
            {
                // The stored owner is overwritten, so refresh both displays the replacement and
                // compares the name against it.
                state.owner = rootView.getContext().getString(R.string.view_event_fragment_calendar_holiday_owner);
            }
            refresh();
        }
    }
}
