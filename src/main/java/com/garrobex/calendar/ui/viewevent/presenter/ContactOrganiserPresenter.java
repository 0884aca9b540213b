/*
 * Shows a contact-organiser row when the organiser is someone other than the account and can be
 * emailed from that account. A click opens QuickResponseActivity. Event id, organiser and account
 * name are held in an OrganiserState whose onComplete calls refresh. bindActivity's click handler
 * reads the event id from that state when clicked.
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
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.logging.Logger;

import java.util.Arrays;
import java.util.List;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

public class ContactOrganiserPresenter
{
    private final View container;
    private final OrganiserState state = new OrganiserState();

    public ContactOrganiserPresenter(@NonNull View view)
    {
        checkNotNull(view, "ContactOrganiserPresenter: root view is null");
        container = view.findViewById(R.id.view_event_fragment_contact_organiser_container);

        checkNotNull(container, "ContactOrganiserPresenter: container view is null");
    }

    public void bindActivity(@NonNull final Activity activity)
    {
        container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent showResponseIntent = new Intent(activity, QuickResponseActivity.class);
                // Read at click time, so the id is 0 if setEventId has not run yet.
                showResponseIntent.putExtra("eventId", state.eventId);
                // true here, where the attendees presenter passes false to the same activity.
                showResponseIntent.putExtra("emailOrganizerOnly", true);
                showResponseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try
                {
                    activity.startActivity(showResponseIntent);
                }
                catch(ActivityNotFoundException e)
                {
                    // Only logged; the telemetry call after it still runs.
                    Logger.d("ContactOrganiserPresenter", e, "QuickResponseActivity not found");
                }
                com.garrobex.calendar.telemetry.ViewEventTelemetry.reportEmailOrganizer(activity);
            }
        });
    }

    public void setEventId(final long eventId)
    {
        state.setEventId(eventId);
    }

    public void setOrganiser(@NonNull final String organiser)
    {
        checkNotNull(organiser, "ContactOrganiserPresenter: organiser is null");
        state.setOrganiser(organiser);
    }

    public void setAccountName(@NonNull final String accountName)
    {
        checkNotNull(accountName, "ContactOrganiserPresenter: accountName is null");
        state.setAccountName(accountName);
    }

    private void refresh()
    {
        final String organiserEmail = state.organiser;
        final String accountName = state.accountName;
        if(!organiserEmail.equalsIgnoreCase(accountName) && CalendarUtils2.isEmailAddress(organiserEmail) && CalendarUtils2.canEmailFromAccount(organiserEmail, accountName))
        {
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * refresh reads organiser and accountName, so setOrganiser and setAccountName must have run
     * before onComplete; createPendingIds lists one id for each setter.
     */
    private class OrganiserState extends PendingIdTracker
    {
        String organiser;
        String accountName;
        long eventId;

        public void setEventId(long eventId)
        {
            this.eventId = eventId;
            markDone(0);
        }

        public void setOrganiser(String organiser)
        {
            this.organiser = organiser;
            markDone(13);
        }

        public void setAccountName(String accountName)
        {
            this.accountName = accountName;
            markDone(31);
        }

        @Override
        protected List<Integer> createPendingIds()
        {
            return Arrays.asList(0, 13, 31);
        }

        @Override
        protected void onComplete()
        {
            refresh();
        }
    }
}
