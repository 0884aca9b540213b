/*
 * Shows a contact-attendees row when at least one attendee who is not the organiser can be emailed
 * from the event's account. A click opens QuickResponseActivity. The event id, attendee list and
 * account name go into an AttendeesState whose onComplete calls refresh. bindActivity installs the
 * click handler, which reads the event id from the state when clicked.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.settings.QuickResponseActivity;
import com.garrobex.calendar.entity.Attendee;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.logging.Logger;

import java.util.Arrays;
import java.util.List;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

public class ContactAttendeesPresenter
{
    private final View container;

    private final AttendeesState state = new AttendeesState();

    public ContactAttendeesPresenter(@NonNull View view)
    {
        checkNotNull(view, "ContactAttendeesPresenter: root view is null");
        container = view.findViewById(R.id.view_event_fragment_contact_attendees_container);

        checkNotNull(container, "ContactAttendeesPresenter: container view is null");
    }

    public void bindActivity(@NonNull final Activity activity)
    {
        container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The event id is read from the state at click time, so it is 0 if setEventId has
                // not run. emailOrganizerOnly is false here; the organiser presenter sets it to
                // true.
                Intent showResponseIntent = new Intent(activity, QuickResponseActivity.class);
                showResponseIntent.putExtra("eventId", state.eventId);
                showResponseIntent.putExtra("emailOrganizerOnly", false);

                showResponseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try
                {
                    activity.startActivity(showResponseIntent);
                }
                catch(ActivityNotFoundException e)
                {
                    // A missing activity is only logged; the telemetry call below still runs.
                    Logger.d("ContactAttendeesPresenter", e, "QuickResponseActivity not found");
                }
                com.garrobex.calendar.telemetry.ViewEventTelemetry.reportEmailParticipant(activity);
            }
        });
    }

    public void setEventId(final long eventId)
    {
        state.setEventId(eventId);
    }

    public void setParticipants(@NonNull final List<Attendee> participants)
    {
        checkNotNull(participants, "ContactAttendeesPresenter: participants is null");
        state.setParticipants(participants);
    }

    public void setAccountName(@NonNull final String accountName)
    {
        checkNotNull(accountName, "ContactAttendeesPresenter: accountName is null");
        state.setAccountName(accountName);
    }

    private void refresh()
    {
        // Stops at the first attendee who is not the organiser and can be emailed from the
        // account. An empty list or no match leaves the container as it was, since nothing here
        // hides it.
        for(Attendee participant : state.participants)
        {
            if(!participant.isOrganizer() && CalendarUtils2.canEmailFromAccount(participant.email, state.accountName))
            {
                container.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * refresh iterates participants and reads the account name, so setParticipants and
     * setAccountName must have run before onComplete; createPendingIds lists one id for each
     * setter.
     */
    private class AttendeesState extends PendingIdTracker
    {
        private long eventId;
        private List<Attendee> participants;
        private String accountName;

        public void setEventId(long eventId)
        {
            this.eventId = eventId;
            markDone(0);
        }

        public void setParticipants(List<Attendee> participants)
        {
            this.participants = participants;
            markDone(18);
        }

        public void setAccountName(String accountName)
        {
            this.accountName = accountName;
            markDone(31);
        }

        @Override
        protected List<Integer> createPendingIds()
        {
            return Arrays.asList(0, 18, 31);
        }

        @Override
        protected void onComplete()
        {
            refresh();
        }
    }
}
