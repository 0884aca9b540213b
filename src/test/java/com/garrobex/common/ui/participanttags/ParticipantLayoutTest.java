/*
 * Fills a ParticipantLayout with participants and reads back its sections by view id: organiser,
 * accepted, not responded and declined. Each section has a container, a body holding one TextView
 * per participant and, for accepted, a title carrying a count. participant builds a TagEntity from
 * a name, relationship and response status, with null for the last three fields. The second test
 * binds twice to show that a new list replaces the sections' content instead of adding to it.
 */
package com.garrobex.common.ui.participanttags;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.provider.CalendarContract.Attendees;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.common.ui.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParticipantLayoutTest {

    private static TagEntity participant(String name, int relationship, int status) {
        // The address is derived from the lowercased name, e.g. the name Bob gives the local part
        // bob.
        return new TagEntity(name.toLowerCase() + "@example.com", name, relationship, status, null, null, null);
    }

    @Test
    public void participantsAreSortedIntoTheSectionsOfTheirResponse() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ParticipantLayout layout = new ParticipantLayout(activity);
        // The organiser also accepted but appears only under organiser: the accepted section holds
        // Bob and Cy, so its body has two rows and its title reads Accepted (2).
        layout.setParticipants(List.of(
            participant("Ada", Attendees.RELATIONSHIP_ORGANIZER, Attendees.ATTENDEE_STATUS_ACCEPTED),
            participant("Bob", Attendees.RELATIONSHIP_ATTENDEE, Attendees.ATTENDEE_STATUS_ACCEPTED),
            participant("Cy", Attendees.RELATIONSHIP_ATTENDEE, Attendees.ATTENDEE_STATUS_ACCEPTED),
            participant("Di", Attendees.RELATIONSHIP_ATTENDEE, Attendees.ATTENDEE_STATUS_NONE)));

        final ViewGroup organiser = layout.findViewById(R.id.participanttags_participants_organiser_body);
        assertEquals("Ada", ((TextView) organiser.getChildAt(0)).getText().toString());
        assertEquals(2, ((ViewGroup) layout.findViewById(R.id.participanttags_participants_accepted_body)).getChildCount());
        assertEquals("Accepted (2)", ((TextView) layout.findViewById(R.id.participanttags_participants_accepted_title)).getText().toString());
        assertEquals(View.VISIBLE, layout.findViewById(R.id.participanttags_participants_not_responded_container).getVisibility());
        // Nobody declined, so the declined container is hidden, while not responded, holding Di,
        // is shown.
        assertEquals(View.GONE, layout.findViewById(R.id.participanttags_participants_declined_container).getVisibility());
    }

    @Test
    public void rebindingHidesTheSectionsThatNoLongerHaveParticipants() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ParticipantLayout layout = new ParticipantLayout(activity);
        layout.setParticipants(List.of(
            participant("Ada", Attendees.RELATIONSHIP_ORGANIZER, Attendees.ATTENDEE_STATUS_ACCEPTED),
            participant("Bob", Attendees.RELATIONSHIP_ATTENDEE, Attendees.ATTENDEE_STATUS_ACCEPTED)));
        // The second list holds only one unanswered participant, so the organiser and accepted
        // sections filled by the first bind must be hidden and not responded must hold exactly one
        // row.
        layout.setParticipants(List.of(
            participant("Di", Attendees.RELATIONSHIP_ATTENDEE, Attendees.ATTENDEE_STATUS_NONE)));

        assertEquals(View.GONE, layout.findViewById(R.id.participanttags_participants_organiser_container).getVisibility());
        assertEquals(View.GONE, layout.findViewById(R.id.participanttags_participants_accepted_container).getVisibility());
        assertEquals(1, ((ViewGroup) layout.findViewById(R.id.participanttags_participants_not_responded_body)).getChildCount());
    }
}
