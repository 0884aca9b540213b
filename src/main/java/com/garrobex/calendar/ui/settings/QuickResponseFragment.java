/*
 * Keeps a fixed-length list of short text responses in shared preferences and shows them in a
 * list. The number of slots comes from the defaults array. Each slot is stored under the prefix
 * plus its index and read back with its default as the fallback. A tap either opens an edit
 * dialog, which writes the slot and updates the adapter in place, or, when the activity's intent
 * carries an event id, reads the event and its guests, starts a mail intent and finishes the
 * activity.
 */
package com.garrobex.calendar.ui.settings;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logging.LogUtils;

/**
 * The quick responses: short answers mailed to an event's guests. Opened from the settings, a tap
 * edits a response; opened for an event (extras "eventId" and "emailOrganizerOnly"), a tap mails
 * the response to the organiser or to all guests.
 */
public class QuickResponseFragment extends ListFragment {

    /**
     * Slot keys are this prefix plus the zero-based index; for example, the third response is
     * stored under preferences_quick_response_2.
     */
    static final String KEY_RESPONSE_PREFIX = "preferences_quick_response_";

    /**
     * Holds the responses in slot order, so a list position is also the preference index that
     * editResponse writes.
     */
    private ArrayAdapter<String> adapter;

    public QuickResponseFragment() {
    }

    /**
     * The responses in order: each stored one, or the default at its place.
     */
    static List<String> getResponses(Context context) {
        // Only as many slots as there are defaults are read; a stored key past the end of the
        // array is ignored.
        final String[] defaults = context.getResources().getStringArray(R.array.settings_quick_response_defaults);
        final List<String> responses = new ArrayList<>(defaults.length);
        for (int i = 0; i < defaults.length; i++) {
            responses.add(Preferences.getSharedPreferences(context).getString(KEY_RESPONSE_PREFIX + i, defaults[i]));
        }
        return responses;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter gets its own ArrayList because editResponse removes and inserts items in it.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                new ArrayList<>(getResponses(getActivity())));
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Intent intent = getActivity().getIntent();
        // Whether the event id extra is present chooses the mode; without it, every tap edits.
        if (intent != null && intent.hasExtra("eventId")) {
            sendResponse(intent.getLongExtra("eventId", -1), intent.getBooleanExtra("emailOrganizerOnly", false),
                    adapter.getItem(position));
        } else {
            editResponse(position);
        }
    }

    private void editResponse(final int position) {
        final EditText editText = new EditText(getActivity());
        editText.setText(adapter.getItem(position));
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_quick_responses)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String text = editText.getText().toString();
                        // Empty text is dropped with no change, so a slot can't be cleared and
                        // keeps the value it had.
                        if (!TextUtils.isEmpty(text)) {
                            Preferences.getSharedPreferences(getActivity()).edit()
                                    .putString(KEY_RESPONSE_PREFIX + position, text).apply();
                            // Removing and then inserting at the same index keeps the order, so
                            // the edited row stays where it was.
                            adapter.remove(adapter.getItem(position));
                            adapter.insert(text, position);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void sendResponse(long eventId, boolean organizerOnly, String body) {
        final Context context = getActivity();
        String title = null;
        long begin = 0;
        boolean allDay = false;
        String organizer = null;
        // If no event row is found, title stays null, begin stays 0 and allDay stays false, and
        // the mail is still built from those values.
        final Cursor event = CalendarUtils2.queryEvent(context, eventId, new String[] {
                CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.ORGANIZER });
        if (event != null) {
            try {
                if (event.moveToFirst()) {
                    title = event.getString(0);
                    begin = event.getLong(1);
                    allDay = event.getInt(2) != 0;
                    organizer = event.getString(3);
                }
            } finally {
                event.close();
            }
        }
        final List<String> guests = new ArrayList<>();
        // Organiser-only mode takes the event's organiser column; an empty organiser leaves the
        // recipient list empty.
        if (organizerOnly) {
            if (!TextUtils.isEmpty(organizer)) {
                guests.add(organizer);
            }
        } else {
            final Cursor attendees = CalendarUtils2.queryAttendees(context, eventId,
                    new String[] { CalendarContract.Attendees.ATTENDEE_EMAIL },
                    CalendarContract.Attendees.EVENT_ID + "=?");
            if (attendees != null) {
                try {
                    while (attendees.moveToNext()) {
                        final String email = attendees.getString(0);
                        // Skips blank addresses and exact repeats, so each guest appears once, in
                        // the order the cursor returns them.
                        if (!TextUtils.isEmpty(email) && !guests.contains(email)) {
                            guests.add(email);
                        }
                    }
                } finally {
                    attendees.close();
                }
            }
        }
        try {
            startActivity(CalendarUtils2.buildGuestEmailIntent(context, title, begin, allDay, body, guests,
                    Collections.<String>emptyList(), null));
        } catch (ActivityNotFoundException e) {
            LogUtils.warn("QuickResponseFragment", "no mail app for the quick response");
        }
        // The activity finishes whether or not a mail app was found, so the screen closes after a
        // single tap.
        getActivity().finish();
    }
}
