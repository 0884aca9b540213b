/*
 * Lets the user pick a calendar that syncs events, inserts the events held by the shared IcsParser
 * instance into it, then opens a view of the first event. onCreate sizes the window as a bottom
 * sheet, queries calendars asynchronously into a CalendarListAdapter and sends clicks to
 * onItemClick. onItemClick calls the static addEventsToCalendar, which AddToCalendarTask also
 * uses, then builds view values from the first parsed event and the picked calendar's fields. The
 * parser must already hold events when a row is clicked.
 */
package com.garrobex.calendar.ics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.garrobex.calendar.ActivityDataManager;
import com.garrobex.calendar.CalendarIntents;
import com.garrobex.calendar.PermissionUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.entity.instance.ImmutableInstance;
import com.garrobex.calendar.ui.viewevent.ViewEventActivity;
import com.garrobex.common.log.Logger;
import com.garrobex.calendar.ics2.EventData;
import com.garrobex.calendar.ics2.IcsParser;
import com.garrobex.profile.ProfileManager;
import com.garrobex.calendar2.SyncAdapterUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * An activity that prompts the user about which calendar an event should be added to.
 */
public class CalendarSelectionActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Bound to the SYNC_EVENTS=? selection, so only calendars with event sync turned on are
     * listed.
     */
    private final static String[] SYNC_FILTER_ARGS = new String[]{"1"};
    private final static String[] CALENDAR_PROJECTION = new String[]{
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.VISIBLE,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.SYNC_EVENTS,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL
    };

    ListView calendarList;
    CalendarListAdapter calendarAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without calendar permissions the activity finishes before any layout is set or any query
        // is started.
        if (!PermissionUtils.checkPermissionsForActivity(this)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_calendar_selection);
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        // getDimension returns pixels as a float; the cast drops the fraction.
        final int calendarSelectionHeight = (int) getResources()
                .getDimension(R.dimen.select_calendar_dialog_height);
        params.height = calendarSelectionHeight;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        // A transparent background, bottom gravity and full width make the window look like a
        // sheet anchored to the bottom of the screen.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Set a transition animation which slides up and down instead of fading.
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_SlideUpDown;

        // The adapter is given both the list container and the empty-state container.
        calendarAdapter = new CalendarListAdapter(
                getApplicationContext(),
                findViewById(R.id.activity_calendar_selection_list_container),
                findViewById(R.id.activity_calendar_selection_empty_container));

        final View addAccountButton = findViewById(R.id.activity_calendar_selection_add_account_button);
        addAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Opening the account screen also finishes this one, so going back does not land
                // on the picker again.
                startActivity(CalendarIntents.getIntent());
                finish();
            }
        });

        ActivityDataManager manager = new ActivityDataManager(this) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                try {
                    calendarAdapter.changeCursor(cursor);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        };
        // Sorted by account name; the cookie is null because the completion handler never reads
        // it.
        manager.startQuery(manager.nextToken(), null,
                CalendarContract.Calendars.CONTENT_URI,
                CALENDAR_PROJECTION, CalendarContract.Calendars.SYNC_EVENTS + "=?", SYNC_FILTER_ARGS,
                CalendarContract.Calendars.ACCOUNT_NAME);

        // The list is attached after the query starts, and rows arrive later through
        // onQueryComplete.
        setupListView();
    }

    private void setupListView() {
        calendarList = (ListView) findViewById(R.id.calList);
        calendarList.setAdapter(calendarAdapter);
        calendarList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View clickedView, final int position, final long extras) {
        CalendarListAdapter.CalendarEntry entry = calendarAdapter.getEntry(position);
        final long calendarId = entry.id;

        // Header rows and entries with id -1 are not calendars, so clicking them does nothing.
        if (!entry.isHeader && calendarId != -1L) {
            // Passes no availability, a response of 0 and the account name as the owner email.
            // With a non-empty name, 0 matches neither tentative nor declined, so the events are
            // marked busy and the null availability is never unboxed. With an empty name, the
            // owner is looked up and the events are treated as the owner's own.
            Uri result = addEventsToCalendar(
                    getContentResolver(), calendarId, null, 0L, entry.accountName, null, null
            );
            if (result != null) {
                Toast.makeText(getApplicationContext(),
                        R.string.add_event_success_toast, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        R.string.add_event_error_toast, Toast.LENGTH_SHORT).show();
                return;
            }
            // Reads the parser's list again and shows only its first event.
            List<EventData> eventData = IcsParser.getInstance().getEvents();
            ContentValues values = new ContentValues(eventData.get(0).eventValues);

            // Handle dtend
            if (!values.containsKey(CalendarContract.Events.DTEND)) {
                // Without DTEND, the end is DTSTART plus the parsed DURATION; for example, PT1H
                // adds 3600000 ms. A missing, empty or unparsable duration shows the error toast
                // and stops before the view opens, although the events are already inserted.
                if (values.containsKey(CalendarContract.Events.DURATION) &&
                        values.getAsString(CalendarContract.Events.DURATION) != null &&
                        values.getAsString(CalendarContract.Events.DURATION).length() > 0) {
                    final com.android.calendarcommon2.Duration duration = new com.android.calendarcommon2.Duration();
                    try {
                        duration.parse(values.getAsString(CalendarContract.Events.DURATION));
                    } catch (final com.android.calendarcommon2.DateException e) {
                        Logger.error("CalSelectionActivity", e, "Could not parse duration");
                        Toast.makeText(getApplicationContext(), R.string.add_event_error_toast, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    values.put(CalendarContract.Events.DTEND,
                            duration.getMillis() + values.getAsLong(CalendarContract.Events.DTSTART));
                } else {
                    Logger.warn("CalSelectionActivity", "Could not find dtend or duration");
                    Toast.makeText(getApplicationContext(), R.string.add_event_error_toast, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // event_id comes from the first batch result's uri, and begin and end mirror DTSTART
            // and DTEND, so the view gets instance-style values.
            values.put("event_id", ContentUris.parseId(result));
            values.put("begin", values.getAsLong(CalendarContract.Events.DTSTART));
            values.put("end", values.getAsLong(CalendarContract.Events.DTEND));
            // The calendar color and identity come from the clicked entry, and the event color is
            // set to the calendar color.
            values.put(CalendarContract.Calendars.CALENDAR_COLOR, entry.color);
            values.put("eventColor", entry.color);
            values.put(CalendarContract.Calendars.OWNER_ACCOUNT, entry.ownerAccount);
            values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, entry.displayName);
            values.put(CalendarContract.Calendars.ACCOUNT_NAME, entry.accountName);
            values.put(CalendarContract.Calendars.ACCOUNT_TYPE, entry.accountType);
            // Tags the values with the current profile's serial number.
            values.put("com.garrobex.extras.profile.id", ProfileManager.getCurrentProfile(this).serialNumber);
            try {
                ViewEventActivity.EventParams eventParams = new ViewEventActivity.EventParams();
                eventParams.populateFrom(new ImmutableInstance(this, values));
                ViewEventActivity.start(this, eventParams, true);
            } catch (IllegalStateException | ActivityNotFoundException viewEventActivityNotFoundException) {
                Logger.error("CalSelectionActivity", viewEventActivityNotFoundException, "could not find activity" +
                        " to view event");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any result from a started activity, whatever its code, closes this picker with
        // RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Inserts each parsed event, with its attendees and alarms, into calendarId in one batch.
     * Returns the uri of the first batch result, or null when there are no events, the owner email
     * can't be found, or the batch fails or returns nothing. Each event's values are copied first,
     * so the parser's data stays unchanged. If responseUri and responseText are both set, the text
     * is stored as an extended property of the first event uri found in the results.
     */
    public static Uri addEventsToCalendar(ContentResolver contentResolver, long calendarId,
                                          Long defaultAvail, Long defaultAttendeeResponse,
                                          String calendarOwnerEmail, Uri responseUri,
                                          String responseText) {

        // Use a batch operation because there might be multiple events
        final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        final List<EventData> eventData = IcsParser.getInstance().getEvents();

        if (eventData == null) {
            Logger.warn("CalSelectionActivity", "No events to process");
            return null;
        }

        // An empty owner email marks the events as the organizer's own. This flag is fixed here,
        // before the lookup below can fill in the email.
        boolean isOrganizer = false;
        if (calendarOwnerEmail == null || calendarOwnerEmail.length() == 0) {
            isOrganizer = true;
        }
        // With a response but no email, the calendar's owner is looked up; a failed lookup returns
        // null before anything is inserted.
        if (defaultAttendeeResponse != null && (calendarOwnerEmail == null || calendarOwnerEmail.length() == 0)) {
            calendarOwnerEmail = SyncAdapterUtils.getCalendarOwner(contentResolver, calendarId);
            if (calendarOwnerEmail == null || calendarOwnerEmail.length() == 0) {
                Logger.warn("CalSelectionActivity", "Could not find e-mail");
                return null;
            }
        }

        for (EventData event : eventData) {
            final ContentValues eventValues = new ContentValues(event.eventValues);
            final ArrayList<ContentValues> attendeeValues = new ArrayList<ContentValues>();
            if (event.attendeeValues != null && event.attendeeValues.size() > 0) {
                for (ContentValues values : event.attendeeValues) {
                    attendeeValues.add(new ContentValues(values));
                }
            }
            eventValues.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            // Organizer copies lose UID, organizer and original instance time, and carry no
            // attendees.
            if (isOrganizer) {
                eventValues.remove(CalendarContract.Events.UID_2445);
                eventValues.remove(CalendarContract.Events.ORGANIZER);
                eventValues.remove(CalendarContract.Events.ORIGINAL_INSTANCE_TIME);
                attendeeValues.clear();
            } else if (defaultAttendeeResponse != null && calendarOwnerEmail.length() > 0) {
                SyncAdapterUtils.addCalendarOwnerToAttendees(attendeeValues,
                                defaultAttendeeResponse, calendarOwnerEmail);
                if (defaultAttendeeResponse == CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE
                        && defaultAvail >= 2L) {
                    eventValues.put(CalendarContract.Events.AVAILABILITY,
                            CalendarContract.Events.AVAILABILITY_TENTATIVE);

                } else if (defaultAttendeeResponse == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED
                        && defaultAvail >= 1L) {
                    eventValues.put(CalendarContract.Events.AVAILABILITY,
                            CalendarContract.Events.AVAILABILITY_FREE);
                } else {
                    eventValues.put(CalendarContract.Events.AVAILABILITY,
                            CalendarContract.Events.AVAILABILITY_BUSY);
                }
            }
            // An event with an original id updates that event; otherwise the original instance
            // values are dropped.
            int originalIdToUpdate = 0;
            // ORIGINAL_ID is passed on as the event to update. Without it, an
            // ORIGINAL_INSTANCE_TIME causes all the original fields to be dropped.
            if (eventValues.containsKey(CalendarContract.Events.ORIGINAL_ID)) {
                originalIdToUpdate = eventValues.getAsInteger(CalendarContract.Events.ORIGINAL_ID);
            } else if (eventValues.containsKey(CalendarContract.Events.ORIGINAL_INSTANCE_TIME)) {
                eventValues.remove(CalendarContract.Events.ORIGINAL_ID);
                eventValues.remove(CalendarContract.Events.ORIGINAL_SYNC_ID);
                eventValues.remove(CalendarContract.Events.ORIGINAL_INSTANCE_TIME);
            }
            // Each event's operations are appended, so one applyBatch covers all events.
            operationList.addAll(SyncAdapterUtils.buildEventInsertOperations(contentResolver, eventValues, attendeeValues, event.alarmValues, null, 0, originalIdToUpdate));
        }

        // Apply the batch operation
        try {
            final ContentProviderResult[] results = contentResolver.applyBatch(CalendarContract.AUTHORITY, operationList);
            long eventId = -1;

            // Add the response text to the "extended properties" of the new event.
            if (responseUri != null && responseText != null) {
                // Code 7 matches content uris of the form events/<number> under the calendar
                // authority.
                UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
                uriMatcher.addURI(CalendarContract.AUTHORITY, "events/#", 7);
                // Only the first matching event uri is used. If its id can't be parsed, eventId
                // stays -1 and no property is written.
                for (ContentProviderResult result : results) {
                    if (uriMatcher.match(result.uri) == 7) {
                        try {
                            eventId = ContentUris.parseId(result.uri);
                        } catch (UnsupportedOperationException | NumberFormatException e) {
                            Logger.warnWithThrowable("CalSelectionActivity", e, "exception with message");
                        }
                        break;
                    }
                }

                if (eventId != -1) {
                    ContentValues extendedValues = new ContentValues();
                    extendedValues.put("event_id", eventId);
                    // Stored under a fixed name in the response uri's table, keyed by the new
                    // event id.
                    extendedValues.put("name", "com.garrobex.calendar.RESPONSE_TEXT");
                    extendedValues.put("value", responseText);
                    contentResolver.insert(responseUri, extendedValues);
                }
            }
            // The first result's uri is returned whether or not it matched the events pattern.
            if (results.length > 0) {
                return results[0].uri;
            }
        } catch (RemoteException | OperationApplicationException e) {
            Logger.error("CalSelectionActivity", e, "exception with batch operation");
        }
        return null;
    }

    @Override
    protected void onApplyThemeResource(final Resources.Theme theme, final int resid, final boolean first) {
        super.onApplyThemeResource(theme, resid, first);

        // With force set to false, the style only fills attributes the theme doesn't already set.
        theme.applyStyle(R.style.CalendarSelectionActivity, false);
    }
}
