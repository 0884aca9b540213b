/*
 * Builds the participants section of the event screen from several deliveries: the stored
 * attendees, a contacts map keyed by email, a flag for an event that is missing from the calendar,
 * and optionally the attendees read from a file. ParticipantsState records each delivery. When the
 * pending ones are done, onComplete rebuilds the rows, choosing between file and stored attendees
 * and matching each email to a contact. The header toggles the body open or closed, and the closed
 * state is saved in and restored from the instance bundle.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.calendar.entity.Attendee;
import com.garrobex.calendar.entity.Contact2;
import com.garrobex.calendar.telemetry.ViewEventTelemetry;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.ui.participanttags.TagEntity;
import com.garrobex.common.ui.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Lists the organiser and the attendees with their responses in a section the user can collapse.
 * Names come from the matched contacts when there are any. An event that is not in the calendar
 * (opened from a file) lists the attendees read from the file instead.
 */
public class ParticipantsPresenter {

    /**
     * Kept to get a context for inflating rows and reading strings.
     */
    private final View rootView;
    /**
     * The whole section, hidden when there is nobody to list.
     */
    private final View container;
    private final TextView label;
    /**
     * Rotated 180 degrees on the X axis while the body is closed.
     */
    private final View control;
    /**
     * Its rows are removed and rebuilt on every refresh.
     */
    private final LinearLayout body;

    /**
     * True when the list is hidden.
     */
    private boolean closed;

    private final ParticipantsState state = new ParticipantsState();

    public ParticipantsPresenter(final View rootView) {
        Preconditions.checkNotNull(rootView, "ParticipantsPresenter: root view is null");
        this.rootView = rootView;

        container = rootView.findViewById(R.id.view_event_fragment_participants_container);
        final View header = rootView.findViewById(R.id.view_event_fragment_participants_header);
        label = (TextView) rootView.findViewById(R.id.view_event_fragment_participants_label);
        control = rootView.findViewById(R.id.view_event_fragment_participants_control);
        body = (LinearLayout) rootView.findViewById(R.id.view_event_fragment_participants_body);

        Preconditions.checkNotNull(container, "ParticipantsPresenter: container view is null");
        Preconditions.checkNotNull(header, "ParticipantsPresenter: header view is null");
        Preconditions.checkNotNull(label, "ParticipantsPresenter: label view is null");
        Preconditions.checkNotNull(control, "ParticipantsPresenter: control view is null");
        Preconditions.checkNotNull(body, "ParticipantsPresenter: body view is null");

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Telemetry receives the state after the toggle: true when the list has just been
                // opened.
                setClosed(!closed);
                ViewEventTelemetry.reportParticipantsBanner(v.getContext(), !closed);
            }
        });

        // Starts from the layout's own visibility, so a body declared GONE counts as closed.
        closed = body.getVisibility() == View.GONE;
    }

    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A missing key restores the list as open.
            setClosed(savedInstanceState.getBoolean("state_key_participants_closed", false));
        }
    }

    public void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean("state_key_participants_closed", closed);
    }

    public void setColor(final int color) {
        label.setTextColor(color);
    }

    public void setParticipants(final List<Attendee> participants) {
        state.setParticipants(participants);
    }

    public void setContacts(final Map<String, Contact2> contacts) {
        state.setContacts(contacts);
    }

    /**
     * The flag passed here is stored as eventMissing and counts as id 41. When true, it switches
     * the list to the file attendees if they are set.
     */
    public void setEditable(final boolean eventMissing) {
        state.setEventMissing(eventMissing);
    }

    public void setAttendeeFiles(final List<ContentValues> attendeeFiles) {
        state.setAttendeeFiles(attendeeFiles);
    }

    private void setClosed(final boolean closed) {
        this.closed = closed;
        // The control's rotation follows the state: 180 when closed, 0 when open.
        control.setRotationX(closed ? 180 : 0);
        body.setVisibility(closed ? View.GONE : View.VISIBLE);
    }

    /**
     * The stored attendees of the event, or for an event that is not stored, the attendees of the
     * file.
     */
    private List<Attendee> pickAttendees() {
        // File attendees are used only when the event is missing and the list is set; otherwise
        // the stored participants are returned, which may be null.
        if (state.eventMissing && state.attendeeFiles != null) {
            final List<Attendee> fromFile = new ArrayList<>();
            for (ContentValues values : state.attendeeFiles) {
                final String email = values.getAsString(CalendarContract.Attendees.ATTENDEE_EMAIL);
                // Entries without an email are skipped.
                if (!TextUtils.isEmpty(email)) {
                    final Integer relationship = values.getAsInteger(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP);
                    final Integer status = values.getAsInteger(CalendarContract.Attendees.ATTENDEE_STATUS);
                    // Built with id -1L. A missing relationship or status becomes the matching
                    // NONE constant.
                    fromFile.add(new Attendee(-1L, values.getAsString(CalendarContract.Attendees.ATTENDEE_NAME), email,
                            relationship == null ? CalendarContract.Attendees.RELATIONSHIP_NONE : relationship,
                            status == null ? CalendarContract.Attendees.ATTENDEE_STATUS_NONE : status));
                }
            }
            return fromFile;
        }
        return state.participants;
    }

    private void refresh() {
        // Clearing first keeps a repeated refresh from adding a second copy of the rows.
        body.removeAllViews();

        final List<Attendee> attendees = pickAttendees();
        // A null or empty list hides the whole section, header included, and returns before the
        // label is set.
        if (attendees == null || attendees.isEmpty()) {
            container.setVisibility(View.GONE);
            return;
        }

        final Context context = rootView.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        for (Attendee attendee : attendees) {
            final Contact2 contact = state.contacts == null || attendee.email == null
                    ? null : state.contacts.get(attendee.email);
            final TagEntity entity = new TagEntity(attendee.email, attendee.name, attendee.relationship,
                    attendee.status, contact == null ? null : contact.displayName,
                    contact == null ? null : contact.photoThumbnailUri,
                    contact == null ? null : contact.contactLookupKey);

            // Inflated with the body as parent so it gets the right layout params, but attached
            // only by the addView call below.
            final View row = inflater.inflate(R.layout.view_event_participant_item, body, false);
            ((TextView) row.findViewById(R.id.view_event_participant_item_name)).setText(entity.getDisplayName());
            ((TextView) row.findViewById(R.id.view_event_participant_item_response)).setText(responseText(context, entity));
            body.addView(row);
        }

        final int count = attendees.size();
        // The count is passed twice, once to choose the plural form and once as the format
        // argument; for example, 3 attendees fill 3 into the form chosen for 3.
        label.setText(context.getResources().getQuantityString(R.plurals.view_event_participants_count, count, count));
        container.setVisibility(View.VISIBLE);
    }

    private static String responseText(final Context context, final TagEntity entity) {
        // The checks run in this order, so an organiser is labelled as organiser whatever their
        // status, and a status that matches none of them falls through to not responded.
        if (entity.isOrganizer()) {
            return context.getString(R.string.view_event_participant_organiser);
        } else if (entity.isAccepted()) {
            return context.getString(R.string.accepted);
        } else if (entity.isTentative()) {
            return context.getString(R.string.tentative);
        } else if (entity.isDeclined()) {
            return context.getString(R.string.declined);
        }
        return context.getString(R.string.view_event_participant_not_responded);
    }

    /**
     * Waits for the participants (18), the contacts (37) and the missing flag (41). The file's
     * attendees (46) come only for files. Later deliveries refresh the list again.
     */
    private class ParticipantsState extends PendingIdTracker {
        public List<Attendee> participants;
        public Map<String, Contact2> contacts;
        public boolean eventMissing;
        public List<ContentValues> attendeeFiles;

        public void setParticipants(final List<Attendee> participants) {
            this.participants = participants;
            markDone(18);
        }

        public void setContacts(final Map<String, Contact2> contacts) {
            this.contacts = contacts;
            markDone(37);
        }

        public void setEventMissing(final boolean eventMissing) {
            this.eventMissing = eventMissing;
            markDone(41);
        }

        public void setAttendeeFiles(final List<ContentValues> attendeeFiles) {
            this.attendeeFiles = attendeeFiles;
            markDone(46);
        }

        @Override
        protected List<Integer> createPendingIds() {
            // Id 46, marked by setAttendeeFiles, is not waited for, so an event with no file
            // attendees still completes.
            return Arrays.asList(18, 37, 41);
        }

        @Override
        protected void onComplete() {
            refresh();
        }
    }
}
