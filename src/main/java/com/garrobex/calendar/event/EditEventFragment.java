/*
 * Loads a stored calendar event, or prepares a new one, through a chain of asynchronous
 * content-provider queries, shows it in an EditEventView, and turns the done, cancel and delete
 * actions into saves, moves, deletions and exits. startQueries sets outstandingQueries to a
 * bitmask of query tokens and starts the first query. EventQueryHandler handles each result, may
 * start follow-up queries, and clears the token's bit through onQueryDone. When the mask reaches
 * zero, the model is handed to the editor. model holds the user's edits and originalModel holds an
 * untouched baseline used for change detection, moves and saving. The save path runs
 * handleMenuAction, then saveEvent and its optional dialogs, then finalizeSave, which may reload
 * the series for a move, and finally SaveAction with SAVE_EXIT and SAVE_SAVE.
 */
package com.garrobex.calendar.event;

import net.fortuna.ical4j.model.Dur;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.Toast;
import android.widget.Toolbar;

import com.garrobex.calendar.ActivityDataManager;
import com.garrobex.calendar.BaseFragment;
import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.CalendarEvent;
import com.garrobex.calendar.CalendarProjections;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.EventRemover;
import com.garrobex.calendar.ExtendedPropertyUtils;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.PermissionUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.telemetry.EventTelemetry;
import com.garrobex.calendar.telemetry.TelemetryUtils;
import com.garrobex.calendar.ui.dialog.AlertDialogFragment;
import com.garrobex.calendar.ui.dialogs.EditScopes;
import com.garrobex.common.logging.Logger;
import com.garrobex.common.ui.discard.DiscardChangesDialogFragment;
import com.garrobex.message.service.EventAttachment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment for creating and editing a calendar event.
 */
public class EditEventFragment extends BaseFragment implements CalendarController.EventHandler {

    /**
     * Sends the custom action bar's cancel and done buttons to handleMenuAction by view id, so
     * they behave exactly like the matching options-menu items.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            handleMenuAction(v.getId());
        }
    };

    /**
     * Runs when the edit-scope dialog is cancelled and leaves the editor without saving. SAVE_EXIT
     * alone sets no exit message, so no toast is shown and the calendar-visibility update is
     * skipped.
     */
    private final class CancelDialogListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(final DialogInterface dialog) {
            // Setting the flags and then calling run has the same effect as
            // requestSave(SAVE_EXIT).
            saveAction.setPendingFlags(SAVE_EXIT);
            saveAction.run();
        }
    }

    /**
     * Turns the index the user picked in the edit-scope dialog into a viewMode. The meaning of
     * each index depends on which item array showModifyDialog built, so the two must be changed
     * together.
     */
    private final class SaveModifierListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // hasNoRRule uses the same test as showModifyDialog's isSeries. When it is true, the
            // list offered was [all] or [all, all following]. Otherwise the list starts with "this
            // event".
            final boolean hasNoRRule = TextUtils.isEmpty(model.originalRrule) && TextUtils.isEmpty(model.seriesRrule);

            // Grab the new state and then tell it to reload
            if (which == 0) {
                // modify this instance or all instances
                viewMode = hasNoRRule ? MODIFY_ALL : MODIFY_SELECTED;
                // MODIFY_SELECTED can only be reached when hasNoRRule is false, so the series rule
                // always becomes originalRrule here. Setting originalId to id and forcing an
                // update marks the edit as a single-instance change before the event is reloaded.
                if (viewMode == MODIFY_SELECTED) {
                    model.seriesRrule = hasNoRRule ? null : model.originalRrule;
                    model.originalId = model.id;
                    model.forceUpdate = true;
                    reloadWithModel(model);
                }
            } else if (which == 1) {
                // modify all instances or all following
                viewMode = hasNoRRule
                    ? MODIFY_ALL_FOLLOWING : MODIFY_ALL;
            } else if (which == 2) {
                // modify all following
                viewMode = MODIFY_ALL_FOLLOWING;
                // forceUpdate is set so that the save treats a split of the series as a change
                // even when no field differs.
                model.forceUpdate = true;
            }
            // The editor learns the new scope before any reload. A MODIFY_ALL reload passes a null
            // model, so the editor is given no model until the queries finish again.
            editorView.setViewMode(viewMode);
            if (viewMode == MODIFY_ALL) {
                // Reload using the series information rather than the selected event.
                reloadWithModel(null);
            }
            // Focus returns to the title, so the user can keep typing once a scope is chosen.
            editorView.titleView.requestFocus();
        }
    }

    /**
     * Receives the discard dialog's answer. Discard leaves through discardEdit without saving.
     * Cancel leaves the editor open and only resets the peek state when the host is an
     * EditEventActivity.
     */
    private class DiscardChangesListener implements DiscardChangesDialogFragment.DiscardChangesListener {
        @Override
        public void onDiscard(final View view) {
            discardEdit();
        }

        @Override
        public void onCancel(final View view) {
            Activity parent = getActivity();
            if (parent instanceof EditEventActivity) {
                EditEventActivity eventActivity = (EditEventActivity) parent;
                eventActivity.resetPeek();
            }
        }
    }

    /**
     * Handles every asynchronous result by its token. Each handled token ends in onQueryDone with
     * the same token, and that call is what lets the outstanding-query mask reach zero.
     */
    private class EventQueryHandler extends ActivityDataManager {

        public EventQueryHandler(final Context context) {
            super(context);
        }

        @Override
        protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
            // A null cursor returns without calling onQueryDone, so that token's bit stays set and
            // this path never hands the model to the editor.
            if (cursor == null) {
                Logger.warn(TAG, "cursor is null");
                return;
            }
            try {

                final Activity activity = getActivity();
                // Make sure we are still attached to an activity.
                String mOwnerEmail;
                // A detached or finishing host skips all processing. The finally block below still
                // closes the cursor.
                if (activity == null || activity.isFinishing()) {
                    Logger.debug(TAG, "activity is finishing");
                    return;
                }
                switch (token) {
                    // Handles the main event row. This case also starts or skips every follow-up
                    // query, so each of their bits is cleared either here or in its own case.
                    case TOKEN_QUERY_EVENT: {
                        Logger.verbose(TAG, "Event query cursor");
                        // An empty result means the event no longer exists. Autosave on pause is
                        // turned off so nothing is written back, and the editor exits.
                        if (cursor.getCount() == 0) {
                            // The cursor is empty. This can happen if the event
                            // was deleted.
                            cursor.close();
                            saveOnPause = false;
                            saveAction.requestSave(SAVE_EXIT);
                            return;
                        }
                        // The same row is loaded into two models. originalModel stays unedited and
                        // is later compared by isSameAs on cancel, checked by isMoving, and passed
                        // to the saver as the baseline.
                        originalModel = new CalendarEvent();
                        EventDefaults.loadEventFields(mContext, originalModel, cursor, profileId);
                        // Load the same fields into the edited model.
                        EventDefaults.loadEventFields(mContext, model, cursor, profileId);
                        originalModel.storedUri = eventUri.toString();
                        model.profileId = profileId;
                        model.storedUri = eventUri.toString();

                        // When editing a whole recurring series, the times come from the series
                        // itself, and the end is the start plus the iCalendar duration. For
                        // example, a 09:00 start with a one-hour duration gives a 10:00 end.
                        if (viewMode == MODIFY_ALL
                            && model.rrule != null) {
                            model.isFirstInstance = true;
                            model.originalStartMillis = model.startMillis;
                            model.originalEndMillis = model.startMillis + CalendarUtils2.getDurationMillis(new Dur(model.duration));
                            model.endMillis = model.originalEndMillis;
                        } else {
                            model.originalStartMillis = defaultStartMillis;
                            model.originalEndMillis = defaultEndMillis;
                            model.startMillis = defaultStartMillis;
                            model.endMillis = defaultEndMillis;
                        }

                        long id = model.id;

                        // Stash query info for re-use
                        lastStartMillis = defaultStartMillis;
                        // Records the requested range and the event id that this load used.
                        lastEndMillis = defaultEndMillis;
                        lastEventId = id;

                        // The availability row is queried only for a stored event whose model
                        // reports availability. Otherwise its bit is cleared at once, so
                        // completion does not wait for it.
                        if (model.hasAvailability && id != -1) {
                            // Start a query request for the Extended Properties data
                            final Uri uri = CalendarContract.ExtendedProperties.CONTENT_URI;
                            final String[] args = new String[] {Long.toString(id)};

                            queryHandler.startQuery(profileId, TOKEN_QUERY_EXTENDED_PROPERTIES, null, uri,
                                CalendarProjections.EventPropertyColumns.projection,
                                "event_id=? AND name= 'COM_BLACKBERRY_CALENDAR_BUSYNESS_STATUS'",
                                args, null);
                        } else {
                            onQueryDone(TOKEN_QUERY_EXTENDED_PROPERTIES);
                        }

                        // start attendees query
                        if (model.hasAttendees && id != -1) {

                            Uri uri = CalendarContract.Attendees.CONTENT_URI;

                            String[] args = new String[] {Long.toString(id)};
                            queryHandler.startQuery(profileId, TOKEN_QUERY_ATTENDEES, null, uri,
                                EventDefaults.ATTENDEE_PROJECTION, CalendarContract.Attendees.EVENT_ID + "=? AND "
                                + CalendarContract.Attendees.ATTENDEE_EMAIL + " IS NOT NULL", args, null);
                        } else {
                            onQueryDone(TOKEN_QUERY_ATTENDEES);
                        }

                        // start reminders query
                        if (model.hasReminders && reminders == null) {
                            Uri uri = CalendarContract.Reminders.CONTENT_URI;
                            String[] args = new String[] {Long.toString(id)};
                            queryHandler.startQuery(profileId, TOKEN_QUERY_REMINDERS, null, uri,
                                EventDefaults.REMINDER_PROJECTION, CalendarContract.Reminders.EVENT_ID + "=?", args, null);
                        } else {
                            if (reminders == null) {
                                Logger.debug(TAG, "Reminders is null");
                                reminders = new ArrayList<CalendarEvent.Reminder>();
                            } else {
                                Collections.sort(reminders);
                            }
                            // originalModel shares the list object itself, while model gets a
                            // shallow ArrayList clone. Adding or removing reminders in the editor
                            // therefore leaves the baseline list unchanged, but the Reminder
                            // objects inside both lists are shared.
                            originalModel.reminders = reminders;
                            model.reminders = (ArrayList<CalendarEvent.Reminder>) reminders.clone();
                            onQueryDone(TOKEN_QUERY_REMINDERS);
                        }

                        // start calendar query
                        final Uri uri = CalendarContract.Calendars.CONTENT_URI;
                        // An organizer may move the event, so every visible calendar the user can
                        // edit, across all profiles, is listed. Other users get only the event's
                        // own calendar.
                        if (model.isOrganizer) {
                            queryHandler.startQueryAllProfiles(TOKEN_QUERY_CALENDARS, null, uri,
                                EventDefaults.CALENDAR_PROJECTION, EDITING_AVAILABLE_CALENDARS, null, null);
                        } else {
                            String[] args = new String[]{Long.toString(model.calendarId)};
                            queryHandler.startQuery(profileId,
                                TOKEN_QUERY_CALENDARS, null, uri, EventDefaults.CALENDAR_PROJECTION,
                                CalendarContract.Calendars._ID + "=?", args, null);
                        }

                        // Query the first instance of the series to tell
                        // whether this is the first instance.
                        if (model.originalId != 0) {
                            Uri.Builder uri2 = CalendarContract.Instances.CONTENT_URI.buildUpon();
                            ContentUris.appendId(uri2, 0);
                            ContentUris.appendId(uri2, System.currentTimeMillis());
                            String id2 = Long.toString(model.originalId);
                            queryHandler.startQuery(TOKEN_QUERY_FIRST_INSTANCE, null, uri2.build(),
                                new String[] {CalendarContract.Instances._ID, CalendarContract.Instances.BEGIN}, "events._id=? OR events.original_id=?",
                                new String[] { id2, id2}, CalendarContract.Instances.BEGIN + " ASC LIMIT 1");
                        } else {
                            // For a single event, it counts as the first instance when the
                            // requested start equals the stored start.
                            model.isFirstInstance = defaultStartMillis == originalModel.startMillis;
                            onQueryDone(TOKEN_QUERY_FIRST_INSTANCE);
                        }

                        // Attachments handed over by the launch intent are added to both models as
                        // the same objects, so they are not counted as a user change.
                        if (launchIntent != null && launchIntent.hasExtra(EXTRAS_KEY_ATTACHMENTS) &&
                            launchIntent.hasExtra(EXTRAS_KEY_ATTACHMENTS)) {

                            ArrayList<EventAttachment> attachments = launchIntent.getParcelableArrayListExtra(EXTRAS_KEY_ATTACHMENTS);
                            for (EventAttachment attachment : attachments) {
                                LogUtils.debug(TAG, "has attachment %s", attachment.name);

                                CalendarEvent.Attachment newAttachment = new CalendarEvent.Attachment(attachment.name, attachment.remoteId, false, false);
                                model.addAttachment(newAttachment);
                                originalModel.addAttachment(newAttachment);
                            }
                        }

                        // The event bit is cleared last. Until this point it keeps the mask
                        // non-zero, so the inline onQueryDone calls above can never finish the
                        // load early.
                        onQueryDone(TOKEN_QUERY_EVENT);
                        break;
                    }
                    // Reads the columns by position: 0 is the row id, 1 the name, 2 the email, 3
                    // the relationship, 4 the status and 5 the type. Any change to
                    // ATTENDEE_PROJECTION must keep this order.
                    case TOKEN_QUERY_ATTENDEES: {
                        Logger.verbose(TAG, "Attendees query cursor");
                        while (cursor.moveToNext()) {
                            String name = cursor.getString(1);
                            String email = cursor.getString(2);
                            int status = cursor.getInt(4);
                            int relationship = cursor.getInt(3);
                            // The user is identified by comparing the owner email with the
                            // attendee email, ignoring case.
                            boolean isMe = (model.ownerEmail != null && model.ownerEmail.equalsIgnoreCase(email));
                            if (relationship == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER) {
                                if (email != null) {
                                    model.organizerEmail = email;
                                    model.isOrganizer = isMe;
                                    originalModel.organizerEmail = email;
                                    // The baseline computes its own organizer flag from its own
                                    // owner email rather than copying the model's flag.
                                    originalModel.isOrganizer = originalModel.ownerEmail != null && originalModel.ownerEmail.equalsIgnoreCase(email);
                                }
                                // A nameless organizer is shown by email. If the organizer row had
                                // no email, the organizer name falls back to whatever email was
                                // already set.
                                if (TextUtils.isEmpty(name)) {
                                    model.organizerName = model.organizerEmail;
                                    originalModel.organizerName = originalModel.organizerEmail;
                                } else {
                                    model.organizerName = name;
                                    originalModel.organizerName = name;
                                }
                            }
                            if (email != null) {
                                // The user's own row id is always recorded. The row is left out of
                                // the attendee list only when the user is the organizer, and that
                                // flag may have been set by this very row.
                                if (isMe) {
                                    // Don't add yourself to the attendees list
                                    // when you are the organizer.
                                    int id = cursor.getInt(0);
                                    model.selfAttendeeId = id;
                                    originalModel.selfAttendeeId = id;
                                    if (model.isOrganizer) {
                                        continue;
                                    }
                                }
                            }

                            final int type = cursor.getInt(5);
                            // One Attendee object is added to both models, so its fields are
                            // shared between the edit and the baseline.
                            final CalendarEvent.Attendee attendee = new CalendarEvent.Attendee(name, email);
                            attendee.status = status;
                            attendee.relationship = relationship;
                            attendee.type = type;
                            model.addAttendee(attendee);

                            originalModel.addAttendee(attendee);
                        }
                        onQueryDone(TOKEN_QUERY_ATTENDEES);
                        break;
                    }
                    // Builds each reminder from columns 1 and 2. Each Reminder object is added to
                    // both lists, and both lists are sorted so that order matches for display and
                    // for the later diff in buildReminderOps.
                    case TOKEN_QUERY_REMINDERS:
                        Logger.verbose(TAG, "Reminders query cursor");

                        while (cursor.moveToNext()) {
                            final CalendarEvent.Reminder reminder = CalendarEvent.Reminder.create(cursor.getInt(1), cursor.getInt(2));
                            model.reminders.add(reminder);
                            originalModel.reminders.add(reminder);
                        }
                        // Sort appropriately for display (And later comparison)
                        Collections.sort(model.reminders);
                        Collections.sort(originalModel.reminders);
                        onQueryDone(TOKEN_QUERY_REMINDERS);
                        break;
                    // The calendars are copied into a MatrixCursor because the finally block
                    // closes the provider cursor, while the editor keeps using its rows
                    // afterwards.
                    case TOKEN_QUERY_CALENDARS:
                        Logger.verbose(TAG, "Calendars query cursor");

                        final MatrixCursor matrixCursor = CalendarUtils2.copyToMatrixCursor(EditEventFragment.this.activity, cursor);
                        Logger.debug(TAG, "onQueryComplete: setting cursor with %d calendars", matrixCursor.getCount());
                        // When the model already names an account, a default calendar found for
                        // that account replaces defaultCalendarId. A result of -1 keeps the
                        // previous default.
                        if (!TextUtils.isEmpty(model.accountName)) {
                            // for this account, we want the possibility of a different default.
                            long newDefaultId = editorView.findDefaultCalendarId(matrixCursor, model.accountName, model.accountType);
                            if (newDefaultId != -1) {
                                defaultCalendarId = newDefaultId;
                            }
                        }

                        // hasCalendarId is true for a stored event, meaning its id is not -1. For
                        // new events the calendar fields are not loaded into the models from this
                        // cursor.
                        final boolean hasCalendarId = model.id != -1;
                        mOwnerEmail = model.accountName;
                        editorView.setCalendarsCursor(matrixCursor, isAdded() && isResumed(), model.calendarId, profileId, hasCalendarId,
                            mOwnerEmail, model.accountType);
                        if (hasCalendarId) {
                            // Fill in calendar information for the
                            // model so that it is ready for changes in the editor
                            EventDefaults.loadCalendarFields(model, cursor, mContext);
                            EventDefaults.loadCalendarFields(originalModel, cursor, mContext);
                        }

                        // Query the exceptions of a recurring event.
                        if (originalModel != null && !TextUtils.isEmpty(originalModel.rrule)) {
                            String[] args = new String[3];
                            args[0] = originalModel.id + "";
                            args[1] = originalModel.accountName;
                            args[2] = originalModel.accountType;
                            queryHandler.startQuery(TOKEN_QUERY_EXCEPTION, null, CalendarContract.Events.CONTENT_URI,
                                EventDefaults.ORIGINAL_PROJECTION,
                                CalendarContract.Events.ORIGINAL_ID + "=? AND " +
                                    CalendarContract.Events.ACCOUNT_NAME + "=? AND " +
                                    CalendarContract.Events.ACCOUNT_TYPE + "=?",
                                args,
                                CalendarContract.Events.ORIGINAL_INSTANCE_TIME);
                        } else {
                            onQueryDone(TOKEN_QUERY_EXCEPTION);
                        }
                        // The calendars bit is cleared after the exception bit has been decided.
                        // For a new event, whose mask is only TOKEN_QUERY_CALENDARS (8), this call
                        // takes the mask to zero.
                        onQueryDone(TOKEN_QUERY_CALENDARS);
                        break;
                    // Each row gives an id from column 0, a string from column 1 and a time from
                    // column 2. Rows arrive ordered by original instance time, and each exception
                    // object goes into both models.
                    case TOKEN_QUERY_EXCEPTION:
                        Logger.verbose(TAG, "Exceptions query cursor");

                        while (cursor.moveToNext()) {
                            final long id = cursor.getLong(0);
                            final long nextTime = cursor.getLong(2);
                            final CalendarEvent.RecurrenceException exception = CalendarEvent.RecurrenceException.create(id, cursor.getString(1), nextTime);
                            model.exceptions.add(exception);
                            originalModel.exceptions.add(exception);
                        }
                        onQueryDone(TOKEN_QUERY_EXCEPTION);
                        break;
                    // The instance is the first one when the series' earliest begin time equals
                    // the requested start. With no row, the isFirstInstance flag set earlier is
                    // left unchanged.
                    case TOKEN_QUERY_FIRST_INSTANCE:
                        Logger.verbose(TAG, "Instances query cursor");
                        if (cursor.moveToFirst()) {
                            final int startColumn = cursor.getColumnIndex(CalendarContract.Instances.BEGIN);
                            final long firstStart = cursor.getLong(startColumn);
                            model.isFirstInstance = firstStart == defaultStartMillis;
                        }
                        onQueryDone(TOKEN_QUERY_FIRST_INSTANCE);
                        break;
                    // A result of -1 means no availability value was found, so the loaded default
                    // is kept in both models.
                    case TOKEN_QUERY_EXTENDED_PROPERTIES:
                        Logger.verbose(TAG, "Extended Properties query cursor");
                        final int result = ExtendedPropertyUtils.getAvailabilityFromCursor(cursor, true);
                        if (result != -1) {
                            model.availability = result;
                            originalModel.availability = result;
                        }
                        onQueryDone(TOKEN_QUERY_EXTENDED_PROPERTIES);
                        break;
                    default:
                        Logger.error(TAG, "Unknown cursor token %d", token);
                }
            } finally {
                // The cursor is closed on every path, including the early returns above.
                cursor.close();
            }
        }
    }

    /**
     * Carries out the bitmask in pendingFlags in a fixed order: SAVE_SAVE prepares the model,
     * SAVE_DELETE removes the stored event, and SAVE_EXIT writes the model, navigates, shows a
     * toast and leaves. The editor view is also given this object as its saver.
     */
    class SaveAction implements EventDefaults.Saver {
        /**
         * -1 has every bit set, so calling run before any setPendingFlags would take the save,
         * delete and exit branches together.
         */
        private int pendingFlags = -1;

        @Override
        public void setPendingFlags(final int flags) {
            pendingFlags = flags;
        }

        @Override
        public void run() {
            Logger.debug(TAG, "running Save");
            // Autosave is turned off first, so onPause and handleEvent cannot start a second save
            // while this one runs.
            saveOnPause = false;
            // -1 means no scope was chosen yet, and it defaults to the whole event or series.
            if (viewMode == -1) {
                viewMode = MODIFY_ALL;
            }

            // Save
            if ((pendingFlags & SAVE_SAVE) != 0 && model != null && EventDefaults.isSaveable(model)) {
                editorView.trySave();
                model.prepareForSave();
            }

            // Delete an event
            if ((pendingFlags & SAVE_DELETE) != 0 && originalModel != null) {
                // The scope is mapped onto the remover's index: selected gives 0, all following
                // gives 1 and all gives 2. Any other mode leaves -1. The range falls back to 0 to
                // 0 when there is no model.
                if (EventDefaults.shouldDeleteOriginal(originalModel)) {
                    long begin = model != null ? model.startMillis : 0;
                    long end = model != null ? model.endMillis : 0;
                    int which = -1;
                    switch (viewMode) {
                        case MODIFY_SELECTED:
                            Logger.debug(TAG, "delete selected event");
                            which = 0;
                            break;
                        case MODIFY_ALL_FOLLOWING:
                            Logger.debug(TAG, "delete all following");
                            which = 1;
                            break;
                        case MODIFY_ALL:
                            Logger.debug(TAG, "delete all in series");
                            which = 2;
                            break;
                        default:
                            Logger.error(TAG, "unknown modifier: %d", viewMode);
                            break;

                    }
                    final EventRemover eventRemover =
                        new EventRemover(activity, activity, !finishing);
                    Logger.debug(TAG, "deleting event");
                    eventRemover.remove(originalModel, originalModel.startMillis, begin,
                        end, which);
                }
            }

            if ((pendingFlags & SAVE_EXIT) != 0) {
                // Now save (again) and exit
                boolean move = false;
                int exitMessageId = -1;
                // For a save, the range used for navigation is computed first, and navigation is
                // requested before the event is written below.
                if ((pendingFlags & SAVE_SAVE) != 0) {
                    if (activity != null) {
                        long start = model.startMillis;
                        long end = model.endMillis;
                        // An all-day time stored as UTC midnight is read as the same clock time in
                        // the local zone. For example, 00:00 UTC in a UTC-5 zone becomes 00:00
                        // local, which is 05:00 UTC.
                        if (model.allDay) {
                            // For all-day events the start and end times
                            // are converted from UTC to the local time zone.
                            String tz =
                                CalendarUtils2.getTimeZone(activity, null);
                            Time temp = new Time(Time.TIMEZONE_UTC);
                            temp.set(start);

                            temp.timezone = tz;
                            start = temp.toMillis(true);
                            temp.timezone = Time.TIMEZONE_UTC;
                            temp.set(end);
                            temp.timezone = tz;
                            end = temp.toMillis(true);
                        } else {
                            Logger.debug(TAG, "null activity - could not set timezones for allday event");
                        }

                        // Outside peek mode the home screen opens. In peek mode the event is
                        // opened at the computed range.
                        if (!peekMode) {
                            CalendarController.getInstance(activity)
                                .launchHomeActivity(model.profileId);
                        } else {
                            CalendarController
                                .getInstance(activity)
                                .launchViewEvent(model.profileId, model.id, start, end,
                                    0);
                        }
                    }
                    // A new event with no attendees and no content is not written, and only the
                    // empty-event message is shown.
                    if (isEmptyEvent()) {
                        Logger.debug(TAG, "empty event - not saved");
                        exitMessageId = R.string.empty_event;
                    } else {
                        // Moving to another calendar deletes the whole stored series, drops the
                        // baseline and resets the model. The following save then writes the event
                        // into the target calendar with no baseline.
                        if (isMoving()) {
                            trackButtonPress("moveEvent");
                            Logger.verbose(TAG,
                                "deleting this event: %s so we can move it", model.storedUri);
                            final EventRemover eventRemover =
                                new EventRemover(activity, activity, false);
                            Logger.debug(TAG, "deleting event for move");
                            eventRemover.remove(originalModel,
                                originalModel.startMillis, originalModel.startMillis,
                                originalModel.endMillis,
                                EditScopes.Scope.THE_SERIES.ordinal(), false);
                            originalModel = null;
                            model.resetForMove();
                            move = true;
                        }
                        Logger.debug(TAG, "saving event");
                        // originalModel is null here for new events and for moves, and the stored
                        // event otherwise.
                        eventSaver.save(model, originalModel, viewMode);
                        // For an organizer with attendees, a missing account type or a CalDAV
                        // account without invite support leaves exitMessageId at -1. Otherwise the
                        // message names an update, a move or a creation with guests.
                        if (model.isOrganizer && !model.attendees.isEmpty()) {
                            Logger.debug(TAG, "notifying attendees");
                            if (model.accountType == null) {
                                Logger.info(TAG, "mModel.mCalendarAccountType was null :(");
                            } else if (model.accountType.equals(ACCOUNT_TYPE_CALDAV) && !CalendarUtils2.supportsMeetingInvites(model.ownerEmail)) {
                                exitMessageId = -1;
                            } else if (model.storedUri != null) {
                                Logger.debug(TAG, "sending updates");
                                exitMessageId = R.string.saving_event_with_guest;
                            } else if (move) {
                                Logger.debug(TAG, "sending invitations for moved event");
                                exitMessageId = R.string.moving_event_with_guest;
                            } else {
                                Logger.debug(TAG, "sending invitations");
                                exitMessageId = R.string.creating_event_with_guest;
                            }
                        } else if (model.storedUri != null) {
                            Logger.debug(TAG, "event updated");
                            exitMessageId = R.string.saving_event;
                        } else if (move) {
                            Logger.debug(TAG, "event moved");
                            exitMessageId = R.string.moving_event;
                        } else {
                            Logger.debug(TAG, "event created");
                            exitMessageId = R.string.creating_event;
                        }
                    }
                }
                // Any message, the empty-event one included, also sets the event's calendar
                // VISIBLE to 1 through an asynchronous update, so the saved event shows in the
                // calendar views.
                if (exitMessageId != -1) {
                    // Make sure the calendar of the event is visible
                    ActivityDataManager service =
                        new ActivityDataManager(getActivity());
                    int token = service.nextToken();
                    Uri calUri = ContentUris.withAppendedId(
                        CalendarContract.Calendars.CONTENT_URI, model.calendarId);
                    ContentValues values = new ContentValues();
                    values.put(CalendarContract.Calendars.VISIBLE, 1);
                    service.startUpdate(token, null, calUri, values, null, null, 0);
                    Toast.makeText(activity, exitMessageId, Toast.LENGTH_SHORT).show();
                } else {
                    Logger.debug(TAG, "missing exit message");
                }
                final Activity theActivity = getActivity();
                // Only an EditEventActivity host is finished here. Inside this branch SAVE_EXIT is
                // set, so the host leaves through exitActivity.
                if (theActivity instanceof EditEventActivity) {
                    EditEventActivity a = (EditEventActivity) theActivity;
                    if ((pendingFlags & SAVE_EXIT) != 0) {
                        a.exitActivity();
                    } else {
                        theActivity.finish();
                    }
                }
            }
        }

        /**
         * Sets the flags and runs the save at once on the calling thread.
         */
        public void requestSave(int flags) {
            setPendingFlags(flags);
            this.run();
        }
    }

    private final static String TAG = "EditEventFragment";
    /**
     * The save flags are separate bits and are combined with OR. For example, SAVE_EXIT |
     * SAVE_SAVE is 3, which runs the save step and then the exit step.
     */
    private final static int SAVE_SAVE = 2;
    private final static int SAVE_DELETE = 4;
    private final static int SAVE_EXIT = 1;

    /**
     * Each token is a distinct power of two and so owns one bit of outstandingQueries. All seven
     * together are 127.
     */
    private static final int TOKEN_QUERY_EVENT = 1;
    private static final int TOKEN_QUERY_ATTENDEES = 2;
    private static final int TOKEN_QUERY_REMINDERS = 4;
    private static final int TOKEN_QUERY_CALENDARS = 8;
    private static final int TOKEN_QUERY_EXCEPTION = 16;
    private static final int TOKEN_QUERY_FIRST_INSTANCE = 32;
    private static final int TOKEN_QUERY_EXTENDED_PROPERTIES = 64;

    /**
     * These values are stored in viewMode, with -1 meaning not chosen yet. SaveAction turns them
     * into the remover's scope index.
     */
    private static final int MODIFY_SELECTED = 0;
    private static final int MODIFY_ALL_FOLLOWING = 1;
    private static final int MODIFY_ALL = 2;

    /**
     * Selection for calendars that are visible and whose access level is at least 500.
     */
    private static final String EDITING_AVAILABLE_CALENDARS = "calendar_access_level>=500 AND visible = 1";
    private static final String ACCOUNT_TYPE_CALDAV = "com.garrobex.dav.caldav";
    /**
     * The preference holds the owner emails that opted out of the CalDAV meeting warning.
     */
    private static final String PREFERENCES_CALDAV_MEETING_DIALOG = "preferences_caldav_meeting_dialog";
    /**
     * An empty value in this preference means no default calendar has been chosen, and saveEvent
     * then offers to set one.
     */
    private static final String PREFERENCES_DEFAULT_CALENDAR_STRING = "preferences_default_calendar_string";
    private static final String PREFERENCES_DEFAULT_CALENDAR_DONT_SHOW = "preferences_default_calendar_dont_show";
    private static final String EXTRAS_KEY_ATTACHMENTS = "extras_key_attachments";

    /**
     * A null eventUri after startQueries means a new event is being created.
     */
    private Uri eventUri;
    private long defaultCalendarId = -1;

    private boolean peekMode = false;
    /**
     * Cleared by SaveAction.run and when the event is gone, which stops later autosaves.
     */
    private boolean saveOnPause = true;
    private boolean finishing = false;
    private DailyEventGroup dailyEventGroup;
    private CalendarController.EventInfo eventInfo;
    /**
     * When not null, this list replaces the model's reminders in startQueries and the reminder
     * query is skipped.
     */
    private ArrayList<CalendarEvent.Reminder> reminders;
    EventDefaults eventSaver;
    private boolean useCustomActionBar;
    /**
     * The instance range requested by the caller, or the computed defaults when the caller gave
     * none.
     */
    private long defaultStartMillis;
    private long defaultEndMillis;
    private static final String ATTACHMENT_REQUEST_FOCUS = "ATTACHMENT_REQUEST_FOCUS";

    /**
     * Whether to edit on this launch.
     */
    public boolean editOnLaunch = false;
    /**
     * dialogOnLaunch and modelDialogOnCreate are true while the default-calendar or validation
     * dialog is open. They are saved with the state, so after recreation onQueryDone presses done
     * again.
     */
    private boolean dialogOnLaunch = false;
    private boolean modelDialogOnCreate = false;
    /**
     * Integer.MIN_VALUE has only the sign bit set. Clearing token bits never makes it zero, so
     * onQueryDone cannot finish before startQueries assigns the real mask.
     */
    private int outstandingQueries = Integer.MIN_VALUE;
    private final SaveAction saveAction = new SaveAction();
    private static final String KEY_EVENT = "key_event";
    private static final String KEY_MODEL = "key_model";
    private static final String KEY_EDIT_STATE = "key_edit_state";
    private static final String KEY_EDIT_ON_LAUNCH = "key_edit_on_launch";
    private static final String KEY_DIALOG_ON_LAUNCH = "key_dialog_on_launch";
    private static final String KEY_MODEL_DIALOG_ON_CREATE = "key_model_dialog_on_create";
    private static final String CALENDAR_PEEK = "CALENDAR_PEEK";

    /**
     * Baseline copy of the stored event. It is null for new events and after a move has deleted
     * the original.
     */
    CalendarEvent originalModel;
    EventQueryHandler queryHandler;
    /**
     * The model saved in the instance state. At completion it replaces the freshly loaded model,
     * so the user's edits survive recreation.
     */
    CalendarEvent restoredModel;
    CalendarEvent model;
    /**
     * Holds the user's edits while a move reloads the full series. mergeSeriesModel copies them
     * back and clears this field.
     */
    CalendarEvent seriesModel;
    EditEventView editorView;
    /**
     * Snapshot of the UI for a new event, taken when loading finishes. Cancel compares against it
     * to tell whether anything was typed.
     */
    CalendarEvent blankModel;
    private Intent launchIntent;
    private AlertDialog caldavMeetingDialog = null;
    private AlertDialog recurrenceDialog = null;

    Toolbar bottomToolbar;

    /**
     * factory method to make a new instance of this fragment.
     * 
     * @param model the event to edit
     * @param launchIntent the intent that launched the editor
     * @return the new instance
     */
    static EditEventFragment newInstance(final CalendarController.EventInfo model, final Intent launchIntent) {
        Logger.debug(TAG, "+newInstance");
        final EditEventFragment f = new EditEventFragment();
        final Bundle args = new Bundle();
        if (model != null) {
            args.putSerializable(KEY_EVENT, new DailyEventGroup(model));
        }
        if (launchIntent != null) {
            final boolean peekMode = launchIntent.getBooleanExtra(CALENDAR_PEEK, false);
            final boolean editOnLaunch = launchIntent.getBooleanExtra("editMode", false);
            args.putBoolean(CALENDAR_PEEK, peekMode);
            args.putBoolean(KEY_EDIT_ON_LAUNCH, editOnLaunch);
        }

        f.setArguments(args);
        f.launchIntent = launchIntent;
        return f;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.eventSaver = new EventDefaults(this.activity);
        this.queryHandler = new EventQueryHandler(this.activity);
        this.useCustomActionBar = !CalendarUtils2.getConfigBool(this.activity, R.bool.multiple_pane_config);
    }

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        Logger.debug(TAG, "+onCreate");
        if (Build.VERSION.SDK_INT >= 23) {
            final Context context = getContext();
            if (context == null) {
                Logger.warn(TAG, "onCreate: cannot check permissions");
            } else if (!PermissionUtils.hasImplicitPermissions(context)) {
                return;
            }
        }
        this.model = new CalendarEvent(this.activity, this.launchIntent);

        Bundle bundle = icicle;
        if (bundle == null) {
            bundle = getArguments();
        }

        if (bundle != null) {
            // load the dailyEventGroup if it exists
            if (bundle.containsKey(KEY_EVENT)) {
                this.dailyEventGroup = (DailyEventGroup) bundle.getSerializable(KEY_EVENT);
                // The stored group is turned back into an EventInfo, with its times rebuilt in the
                // user's time zone.
                this.eventInfo = this.dailyEventGroup.toEventInfo(this.activity);
            }

            if (bundle.containsKey(KEY_MODEL)) {
                this.restoredModel = (CalendarEvent) bundle.getSerializable(KEY_MODEL);
            }

            // -1 leaves the edit scope undecided, so it is chosen later from onQueryDone or
            // SaveAction.
            this.viewMode = bundle.getInt(KEY_EDIT_STATE, -1);
            this.peekMode = bundle.getBoolean(CALENDAR_PEEK, false);
            this.editOnLaunch = bundle.getBoolean(KEY_EDIT_ON_LAUNCH, false);
            this.dialogOnLaunch = bundle.getBoolean(KEY_DIALOG_ON_LAUNCH, false);
            this.modelDialogOnCreate = bundle.getBoolean(KEY_MODEL_DIALOG_ON_CREATE, false);
        }

        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {

        if (Build.VERSION.SDK_INT >= 23) {
            final Context context = getContext();
            if (context == null) {
                Logger.warn(TAG, "onCreateView: cannot check permissions");
            } else if (!PermissionUtils.hasImplicitPermissions(context)) {
                this.editorView = null;
                return null;
            }
        }
        View view;
        view = inflater.inflate(R.layout.edit_event, null);

        if (this.useCustomActionBar) {
            final View customActionBarView = inflater.inflate(R.layout.edit_event_custom_actionbar, container, false);
            customActionBarView.findViewById(R.id.action_cancel).setOnClickListener(this.clickListener);
            customActionBarView.findViewById(R.id.action_done).setOnClickListener(this.clickListener);

            final ActionBar actionBar = this.activity.getActionBar();
            if (actionBar != null) {
                actionBar.setCustomView(customActionBarView);
            }
        }

        String accountName = null;
        if (launchIntent != null) {
            accountName = launchIntent.getStringExtra("account");
        } else if (savedInstanceState != null && savedInstanceState.containsKey("key_fixed_account")) {
            accountName = savedInstanceState.getString("key_fixed_account");
        }
        this.editorView =
            new EditEventView(this.activity, view, this.saveAction, savedInstanceState, accountName);

        this.bottomToolbar = (Toolbar) view.findViewById(R.id.toolbar_bottom);
        view.findViewById(R.id.delete_event_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteEvent(true, viewMode);
            }
        });

        // This must run after editorView exists, because the new-event path calls
        // editorView.setViewMode.
        startQueries();
        // Dialog fragments are restored by the FragmentManager after recreation, but their
        // listeners are not. The listeners are attached again here, so the answers still reach
        // this fragment.
        final AlertDialogFragment savedDialogFrag =
            (AlertDialogFragment) getFragmentManager().findFragmentByTag("AlertDialogFragment");
        if (savedDialogFrag != null) {
            savedDialogFrag.setListener(new SaveModifierListener());
            savedDialogFrag.setOnCancelListener(new CancelDialogListener());
        }

        final DiscardChangesDialogFragment savedDiscardFragment =
            (DiscardChangesDialogFragment) getFragmentManager().findFragmentByTag("DiscardChangesDialogFragment");
        if (savedDiscardFragment != null) {
            savedDiscardFragment.setDiscardListener(new DiscardChangesListener());
        }

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        if (this.editorView == null) {
            if (activity != null) {
                activity.finish();
            }
        } else {
            this.editorView.reattachDialogs(activity);
        }
    }

    @Override
    public void onPause() {
        if (this.caldavMeetingDialog != null) {
            this.caldavMeetingDialog.dismiss();
        }

        if (this.recurrenceDialog != null) {
            this.recurrenceDialog.dismiss();
        }

        if (this.saveOnPause && this.activity != null && !this.finishing && !this.activity.isChangingConfigurations()
            && this.editorView != null && this.editorView.saveIfValid(false)) {
            this.saveAction.requestSave(SAVE_SAVE);
        }
        if (this.editorView != null) {
            this.editorView.cancelParticipantUpdate();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {

        if (this.useCustomActionBar) {
            final ActionBar actionBar = this.activity.getActionBar();
            if (actionBar != null) {
                actionBar.setCustomView(null);
            }
        }

        if (this.editorView != null) {
            this.editorView.onDestroyView();
        }

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        this.editorView.saveState(outState, false);
        outState.putSerializable(KEY_MODEL, this.model);
        if (this.eventInfo != null) {
            final DailyEventGroup group = new DailyEventGroup(this.eventInfo);
            long calendar = this.editorView.getSelectedCalendarId();
            group.selectedCalendarId = calendar == -1 ? this.dailyEventGroup.selectedCalendarId : calendar;
            group.timeZoneMode = this.editorView.getSelectedProfileId();
            outState.putSerializable(KEY_EVENT, group);
        }
        outState.putInt(KEY_EDIT_STATE, this.viewMode);
        outState.putBoolean(KEY_EDIT_ON_LAUNCH, this.editOnLaunch);
        outState.putBoolean(KEY_DIALOG_ON_LAUNCH, this.dialogOnLaunch);
        outState.putBoolean(KEY_MODEL_DIALOG_ON_CREATE, this.modelDialogOnCreate);
        outState.putBoolean(CALENDAR_PEEK, this.peekMode);
        outState.putBoolean(ATTACHMENT_REQUEST_FOCUS, this.editorView.attachmentRequestFocus);
    }

    @Override
    public void onDestroy() {
        if (this.editorView != null) {
            this.editorView.setModel(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return handleMenuAction(item.getItemId());
    }

    /**
     * cancel the edit.
     */
    protected boolean cancelEdit() {
        return handleMenuAction(R.id.action_cancel);
    }

    /**
     * Refreshes the editor view, if there is one.
     */
    public void refreshEditor() {
        // Refreshing only hides the calendar dropdown, and only when a view exists.
        if (this.editorView != null) {
            this.editorView.hideCalendarDropdown();
        }
    }

    /**
     * Clears one token bit under the fragment's lock. When the mask reaches zero, the final model
     * is chosen, the scope is decided or asked for, the editor is filled, and any interrupted done
     * press or move is resumed.
     */
    private void onQueryDone(final int queryFlag) {
        Logger.info(TAG, "setModelIfDone");
        synchronized (this) {
            this.outstandingQueries &= ~queryFlag;
            Logger.info(TAG, "mOutstandingQueries=" + this.outstandingQueries);

            // Load everything once all the queries have returned.
            if (this.outstandingQueries == 0) {
                if (this.restoredModel != null) {
                    Logger.info(TAG, "mRestoreModel");
                    this.model = this.restoredModel;
                }

                // When opened in edit mode with no scope yet, an event with no rule that is not an
                // exception edits all at once. Anything else asks the user through the scope
                // dialog.
                if (this.editOnLaunch && this.viewMode == -1) {
                    if (TextUtils.isEmpty(this.model.rrule) && this.model.originalId == 0) {
                        this.viewMode = MODIFY_ALL;
                    } else {
                        showModifyDialog();
                    }
                }

                this.editorView.setModel(this.model);
                this.editorView.setViewMode(this.viewMode);

                // A dialog that was open before recreation is brought back by pressing done again.
                if (this.dialogOnLaunch || this.modelDialogOnCreate) {
                    handleMenuAction(R.id.action_done);
                }

                // A series reloaded for a move now has its stashed edits merged, which also saves
                // and exits.
                if (this.seriesModel != null) {
                    mergeSeriesModel();
                }

                // A new event's UI, just after loading, is saved as the reference for cancel.
                if (this.originalModel == null) {
                    this.blankModel = new CalendarEvent();
                    this.editorView.fillModelFromUI(this.blankModel);
                }
            }
        }
    }

    /**
     * Works out the event id, the requested range, the calendar and the profile from eventInfo, or
     * else from dailyEventGroup, and then starts either the stored-event or the new-event queries.
     */
    private void startQueries() {
        Logger.verbose(TAG, "start query");
        Logger.info(TAG, "start query");
        this.eventUri = null;
        defaultStartMillis = -1;
        defaultEndMillis = -1;
        if (this.eventInfo != null) {
            if (this.eventInfo.id != -1) {
                this.model.id = this.eventInfo.id;
                this.eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, this.eventInfo.id);
            } else {
                // a new event; flag it as all day when requested by the caller
                this.model.allDay = (this.eventInfo.attendeeStatus == 16L);
            }
            if (this.eventInfo.startTime != null) {
                defaultStartMillis = this.eventInfo.startTime.getTimeInMillis();
            }
            if (this.eventInfo.endTime != null) {
                defaultEndMillis = this.eventInfo.endTime.getTimeInMillis();
            }
            if (this.eventInfo.extraId != -1) {
                this.defaultCalendarId = this.eventInfo.extraId;
            }
            if (this.eventInfo.profileId != -1) {
                this.profileId = this.eventInfo.profileId;
            }
        } else if (this.dailyEventGroup != null) {
            Logger.info(TAG, "null EventInfo but not null DailyEventGroup");
            if (this.dailyEventGroup.id != -1) {
                this.model.id = this.dailyEventGroup.id;
                this.eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, this.dailyEventGroup.id);
            }
            defaultStartMillis = this.dailyEventGroup.startMillis;
            defaultEndMillis = this.dailyEventGroup.endMillis;
        }

        if (reminders != null) {
            this.model.reminders = this.reminders;
        }

        // A start of 0 or less gets a default based on the current time. For example, no start in
        // eventInfo leaves -1, so defaultStartFor(now) is used. The end of -1 is then earlier than
        // that start and becomes defaultEndFor(start).
        if (defaultStartMillis <= 0) {
            defaultStartMillis = EventDefaults.defaultStartFor(System.currentTimeMillis());
        }

        if (defaultEndMillis < defaultStartMillis) {
            defaultEndMillis = EventDefaults.defaultEndFor(defaultStartMillis);
        }

        final boolean newEvent = this.eventUri == null;
        // The bottom toolbar holds the delete button, so it is hidden for new events.
        if (this.bottomToolbar != null) {
            this.bottomToolbar.setVisibility(newEvent ? View.GONE : View.VISIBLE);
        }

        // A stored event waits for all seven results, a mask of 127, and starts with the event
        // row. The other queries are started from its handler.
        if (!newEvent) {
            this.model.queryType = 0;
            this.outstandingQueries = TOKEN_QUERY_EVENT | TOKEN_QUERY_CALENDARS
                | TOKEN_QUERY_ATTENDEES | TOKEN_QUERY_REMINDERS | TOKEN_QUERY_EXCEPTION
                | TOKEN_QUERY_FIRST_INSTANCE | TOKEN_QUERY_EXTENDED_PROPERTIES;

            Logger.debug(TAG, "startQuery: uri for event is %s", this.eventUri);
            this.queryHandler.startQuery(this.profileId, TOKEN_QUERY_EVENT, null, this.eventUri,
                EventDefaults.EVENT_PROJECTION, null, null, null);
        } else {
            // New event.
            this.outstandingQueries = TOKEN_QUERY_CALENDARS;

            // Start a query in the background to read the list of calendars
            Logger.debug(TAG, "startQuery: Editing a new event.");
            this.model.originalStartMillis = defaultStartMillis;
            this.model.originalEndMillis = defaultEndMillis;
            this.model.startMillis = defaultStartMillis;
            this.model.endMillis = defaultEndMillis;
            this.model.calendarId = this.defaultCalendarId;
            this.model.profileId = this.profileId;
            this.model.eventKind = 1;

            this.queryHandler.startQueryAllProfiles(TOKEN_QUERY_CALENDARS, null, CalendarContract.Calendars.CONTENT_URI,
                EventDefaults.CALENDAR_PROJECTION, EDITING_AVAILABLE_CALENDARS, null, null);

            // default to editing all
            this.viewMode = MODIFY_ALL;
            // A new event has no series, so the scope is fixed to all and the editor is told at
            // once.
            this.editorView.setViewMode(this.viewMode);
        }
    }

    /**
     * Rebuilds the opt-out list. Blank entries and accounts that are no longer CalDAV accounts are
     * dropped, matching ignores case, and the owner email is appended. For example, saved [A, B]
     * with CalDAV accounts [A] and owner C gives [A, C]. If the owner is already listed, it
     * returns without writing.
     */
    private void saveCaldavMeetingPrefs() {
        Logger.debug(TAG, "update caldav meetings prefs");
        final ArrayList<String> caldavAccounts = CalendarUtils2.getAccountsOfType(this.activity, ACCOUNT_TYPE_CALDAV);
        final ArrayList<String> alreadySaved =
            CalendarUtils2.getStringListPref(this.activity, PREFERENCES_CALDAV_MEETING_DIALOG, new ArrayList<String>());
        final ArrayList<String> stringListToSave = new ArrayList<String>();

        // Keep the saved accounts that are still caldav accounts
        if (alreadySaved != null) {
            for (final String previousEmail : alreadySaved) {
                if (org.apache.commons.lang3.StringUtils.isBlank(previousEmail)) {
                    continue;
                }
                // Make sure the model's owner email isn't already saved
                if (previousEmail.equalsIgnoreCase(this.model.ownerEmail)) {
                    Logger.warn(TAG, "%s already saved in GeneralPreferences(key=%s)?",
                        this.model.ownerEmail, PREFERENCES_CALDAV_MEETING_DIALOG);
                    return;
                }
                for (final String caldavAccount : caldavAccounts) {
                    if (previousEmail.equalsIgnoreCase(caldavAccount)) {
                        stringListToSave.add(caldavAccount);
                    }
                }
            }
        }

        stringListToSave.add(this.model.ownerEmail);
        CalendarUtils2.setStringListPref(this.activity, PREFERENCES_CALDAV_MEETING_DIALOG, stringListToSave);
    }

    /**
     * Returns false when the owner has opted out. Otherwise it returns true only for a CalDAV
     * owner whose account does not support meeting invites.
     */
    private boolean shouldShowCaldavMeetingDialog() {
        boolean ret = false;
        // Don't show the dialog again for an account the user has already opted out for
        final ArrayList<String> alreadySaved = CalendarUtils2.getStringListPref(this.activity, PREFERENCES_CALDAV_MEETING_DIALOG, new ArrayList<String>());
        for (final String previousEmail : alreadySaved) {
            if (org.apache.commons.lang3.StringUtils.isBlank(previousEmail)) {
                continue;
            }
            if (previousEmail.equalsIgnoreCase(this.model.ownerEmail)) {
                return ret;
            }
        }

        return CalendarUtils2.isCaldavAccount(this.activity, this.model.ownerEmail) && !CalendarUtils2.supportsMeetingInvites(this.model.ownerEmail);
    }

    /**
     * An id of -1 means the event was created, and any other id means it was modified.
     */
    private static TelemetryUtils.TelemetryAction getChangeType(final CalendarController.EventInfo eventInfo) {
            return eventInfo.id == -1 ? TelemetryUtils.TelemetryAction.CREATED : TelemetryUtils.TelemetryAction.MODIFIED;
    }

    /**
     * Handles the done and cancel actions for new/edit views.
     */
    public boolean handleMenuAction(final int buttonId) {
        if (buttonId == R.id.action_done) {
            if (EventDefaults.isSaveable(this.model)) {
                // A true result stops here and leaves the editor open.
                if (this.editorView.checkRestrictedAttendees(true)) {
                    return true;
                }
                int message;
                if (this.editorView.trySave()) {
                    message = this.model.getValidationMessage();
                } else {
                    Logger.debug(TAG, "No calendar selected to validate");
                    message = R.string.calendar_not_selected;
                }
                // R.string.ok is the value meaning the model is valid. Any other resource id is
                // shown as the error. modelDialogOnCreate stays true until the dialog is
                // dismissed, so recreation shows it again.
                if (message != R.string.ok) {
                    Logger.debug(TAG, "issue with validation. message is " + message);
                    this.modelDialogOnCreate = true;
                    new AlertDialog.Builder(this.activity)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(final DialogInterface dialog) {
                                EditEventFragment.this.modelDialogOnCreate = false;
                            }
                        })
                        .create().show();
                    return true;
                }
                // Changing the times of a series that has exceptions
                // needs confirmation from the user
                if (this.model.exceptions.size() > 0
                    && (this.model.originalStartMillis != this.model.startMillis || this.model.originalEndMillis != this.model.endMillis)
                    && (this.viewMode == MODIFY_ALL || this.viewMode == MODIFY_ALL_FOLLOWING)) {
                    this.recurrenceDialog = new AlertDialog.Builder(this.activity)
                        .setMessage(R.string.modify_recurrence_with_exceptions_warn)
                        .setCancelable(false)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                EditEventFragment.this.recurrenceDialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.create_event_dialog_save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                saveEvent();
                            }
                        })
                        .create();
                    this.recurrenceDialog.show();
                    return true;
                }

                // Process attachments
                for (final CalendarEvent.Attachment attachment : this.editorView.attachments) {
                    if (attachment.pendingRemoval) {
                        this.model.removeAttachment(attachment.mName);
                    }
                }

                saveEvent();
                return true;
            } else if (EventDefaults.isReminderOnlyChange(this.model) && this.model.id != -1
                && this.originalModel != null && this.editorView.trySave()) {
                // Save the reminders
                saveReminders();
            }
        } else if (buttonId == R.id.action_cancel) {
            // For a new event, the current UI is captured and compared with blankModel. For a
            // stored event, trySave writes the UI into the model, which is then compared with
            // originalModel. Since && binds tighter than ||, these are the two alternatives.
            final CalendarEvent quickAddModel = new CalendarEvent();
            if (this.originalModel == null) {
                this.editorView.fillModelFromUI(quickAddModel);
            }
            if (this.originalModel != null && this.editorView != null && this.editorView.trySave() && !this.model.isSameAs(this.originalModel)
                || (this.originalModel == null && this.blankModel != null && !this.blankModel.isSameAs(quickAddModel))) {
                // Get rid of the keyboard if it happens to be open
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isAcceptingText()) {
                    imm.hideSoftInputFromWindow(this.editorView.titleView.getWindowToken(), 0);
                }

                final DiscardChangesDialogFragment discardDialog = new DiscardChangesDialogFragment();
                discardDialog.setDiscardListener(new DiscardChangesListener());
                discardDialog.show(getFragmentManager(), "DiscardChangesDialogFragment");

                TelemetryUtils.reportButtonClick("cancelPressed", TelemetryUtils.TelemetryView.EDIT);
                return true;
            }
        }

        // Shared exit without saving. It is reached by cancel without changes, by a done that was
        // not saveable, and after a reminder-only save.
        this.saveAction.setPendingFlags(SAVE_EXIT);
        this.saveAction.run();
        return true;
    }

    /**
     * Shows at most one gate before finalizeSave: the CalDAV meeting warning, or else the offer to
     * make this calendar the default when none is set and the user has not opted out. The
     * telemetry below is reported when this method runs, before any dialog is answered.
     */
    private void saveEvent() {

        if (shouldShowCaldavMeetingDialog()) {
            final LayoutInflater inflater = LayoutInflater.from(this.activity);
            final View layout = inflater.inflate(R.layout.caldav_meeting_dialog, null);
            final CheckBox donNoShowAgain = (CheckBox) layout.findViewById(R.id.skip);

            this.caldavMeetingDialog = new AlertDialog.Builder(this.activity)
                .setView(layout)
                .setMessage(R.string.caldav_meeting_warning)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Only save the user's choice if the user selected it
                        if (donNoShowAgain.isChecked()) {
                            saveCaldavMeetingPrefs();
                        }
                        finalizeSave();
                    }
                })
                .create();
            this.caldavMeetingDialog.show();
        } else {
            // If we have not set a default calendar and the user hasn't
            // already asked us to not check, offer to set this cal as default
            final String calId = CalendarUtils2.getStringPreference(
                this.activity,
                PREFERENCES_DEFAULT_CALENDAR_STRING, "");
            final Boolean showDefaultAlert =
                CalendarUtils2.getBooleanPreference(this.activity, PREFERENCES_DEFAULT_CALENDAR_DONT_SHOW, false);
            if (calId.isEmpty() && !showDefaultAlert) {
                // set the default
                final View checkBoxView = View.inflate(getActivity(), R.layout.default_calendar_alert_checkbox, null);
                final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
                // The flag stays true while this dialog is open, so after recreation onQueryDone
                // presses done again and the dialog comes back.
                this.dialogOnLaunch = true;
                new AlertDialog.Builder(this.activity)
                    .setTitle(R.string.set_default_calendar_title)
                    .setMessage(String.format(this.activity.getString(R.string.set_default_calendar_format),
                        this.model.getDisplayName(this.activity.getResources().getString(R.string.events)), this.model.ownerEmail))
                    .setView(checkBoxView)
                    .setNegativeButton(R.string.response_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            EditEventFragment.this.dialogOnLaunch = false;
                            finalizeSave();

                            if (checkBox.isChecked()) {
                                Logger.debug(TAG, "user selected not to be asked about setting default calendar");
                                CalendarUtils2.setBooleanPreference(
                                    EditEventFragment.this.activity,
                                    PREFERENCES_DEFAULT_CALENDAR_DONT_SHOW,
                                    true);
                            }
                        }
                    })
                    .setPositiveButton(R.string.response_yes, new DialogInterface.OnClickListener() {
                        // Yes stores the key for the event's calendar and profile as the default
                        // calendar, then saves.
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            EditEventFragment.this.dialogOnLaunch = false;
                            Logger.debug(TAG, "user selected to change default calendar");
                            CalendarUtils2.setStringPreference(
                                EditEventFragment.this.activity,
                                PREFERENCES_DEFAULT_CALENDAR_STRING,
                                Preferences.calendarKey(EditEventFragment.this.model.calendarId, EditEventFragment.this.model.profileId));
                            finalizeSave();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            EditEventFragment.this.dialogOnLaunch = false;
                        }
                    })
                    .create()
                    .show();
            } else {
                finalizeSave();
            }
        }

        trackButtonPress("savePressed");

        final Map<String, Object> fields = new HashMap<String, Object>();

        EventTelemetry.addChangeFields(originalModel, model, fields, activity);
        fields.put("timeZonePreviewUsed", String.valueOf(editorView.isTimeZonePickerUsed()));

        TelemetryUtils.reportEventWithFields(TelemetryUtils.TelemetryCategory.EVENT, getChangeType(this.eventInfo), fields, TelemetryUtils.TelemetryView.EDIT);
    }

    /**
     * Reports a button click along with a hash of the current model.
     */
    private void trackButtonPress(final String button) {
        final HashMap<String, Object> eventFields = new HashMap<String, Object>();
        EventTelemetry.addEventHash(model, eventFields);
        TelemetryUtils.reportEventWithFieldsAndTarget(TelemetryUtils.TelemetryCategory.BUTTON,
            TelemetryUtils.TelemetryAction.CLICKED, eventFields, button, TelemetryUtils.TelemetryView.EDIT);
    }

    /**
     * Exits with SAVE_EXIT only, so nothing is written.
     */
    private void discardEdit() {
        this.saveAction.requestSave(SAVE_EXIT);
        trackButtonPress("cancelPressed");
    }

    /**
     * The last step before writing. A move of one instance or of the following instances first
     * reloads the whole series and returns. The save is then resumed by mergeSeriesModel once
     * loading finishes.
     */
    private void finalizeSave() {
        Logger.debug(TAG, "finalize save");
        // Default to modifying all.
        if (this.viewMode == -1) {
            this.viewMode = MODIFY_ALL;
        }
        // First, assemble any changes at the series level that need to be
        // added into the mix.
        // This may require a reload.

        if (isMoving()) {

            this.editorView.showMovingProgress();
            if (detachSeriesForMove()) {
                Logger.verbose(TAG, "need to reload the event model before saving");
                return;
            }
        }

        this.saveAction.requestSave(SAVE_EXIT | SAVE_SAVE);
    }

    /**
     * Writes only the reminder differences between the model and the baseline as one batch.
     * HAS_ALARM is updated only when having reminders changed. For example, a baseline with
     * reminders and an empty edited list write HAS_ALARM 0.
     */
    private void saveReminders() {
        Logger.debug(TAG, "save reminders");
        // Need to save reminders inline, without the extras of full edit
        final ArrayList<ContentProviderOperation> reminderOps = new ArrayList<ContentProviderOperation>(3);

        final boolean changed = EventDefaults.buildReminderOps(reminderOps, this.model.id,
            this.model.reminders, this.originalModel.reminders, false);
        if (!changed) {
            Logger.debug(TAG, "no changes to reminders");
            return;
        }

        ActivityDataManager service = new ActivityDataManager(getActivity());
        service.startBatch(0, null, CalendarContract.Calendars.CONTENT_URI.getAuthority(),
            reminderOps, 0);

        Uri eventUri = ContentUris.withAppendedId(
            CalendarContract.Events.CONTENT_URI, this.model.id);
        boolean hasAlarm = this.model.reminders.size() > 0;
        if (hasAlarm != this.originalModel.hasReminders) {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.HAS_ALARM, hasAlarm ? 1 : 0);
            service.startUpdate(0, null, eventUri, values, null, null, 0);
        }
        Toast.makeText(this.activity, R.string.saving_event, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the dialog for deciding what to save the next event as.
     */
    protected void showModifyDialog() {
        // Runs only while the scope is undecided. isSeries is true when both rule fields are
        // empty, and then the list is [all], or [all, all following] when this is not the first
        // instance. For an organizer, the list is [this event, all] on the first instance and
        // [this event, all, all following] on others. Any other user gets [this event, all].
        if (this.viewMode == -1) {
            CharSequence[] items;
            final boolean isSeries = TextUtils.isEmpty(this.model.originalRrule) && TextUtils.isEmpty(this.model.seriesRrule);
            final boolean isFirst = this.model.isFirstInstance;
            if (isSeries) {
                if (isFirst) {
                    items = new CharSequence[] {this.activity.getText(R.string.modify_all)};
                } else {
                    items = new CharSequence[] {
                        this.activity.getText(R.string.modify_all), this.activity.getText(R.string.modify_all_following)
                    };
                }
            } else if (this.model.isOrganizer) {
                if (isFirst) {
                    items = new CharSequence[] {
                        this.activity.getText(R.string.modify_event), this.activity.getText(R.string.modify_all)
                    };
                } else {
                    items = new CharSequence[] {
                        this.activity.getText(R.string.modify_event), this.activity.getText(R.string.modify_all), this.activity.getText(R.string.modify_all_following)
                    };
                }
            } else {
                items = new CharSequence[] {
                    this.activity.getText(R.string.modify_event), this.activity.getText(R.string.modify_all)
                };
            }

            // A dialog already restored under this tag is reused rather than stacked. Its
            // listeners were reattached in onCreateView.
            AlertDialogFragment dialogFrag =
                (AlertDialogFragment) getFragmentManager().findFragmentByTag("AlertDialogFragment");
            if (dialogFrag == null) {
                dialogFrag = new AlertDialogFragment();
                dialogFrag.setTitle(R.string.edit_event_label);
                dialogFrag.setItems(items);
                dialogFrag.setListener(new SaveModifierListener());
                dialogFrag.setOnCancelListener(new CancelDialogListener());
                if (!dialogFrag.isAdded()) {
                    dialogFrag.show(getFragmentManager(), "AlertDialogFragment");
                }
            }
        }
    }

    /**
     * Requires eventInfo to be set. It points eventInfo at the series, using originalId when it is
     * positive and id otherwise, gives the editor seriesModel, and restarts every query.
     */
    private void reloadWithModel(final CalendarEvent seriesModel) {
        // Reload as a full series
        this.eventInfo.id = this.model.originalId > 0 ? this.model.originalId : this.model.id;
        this.editorView.setModel(seriesModel);
        startQueries();
    }

    /**
     * Determines whether the event is moving to another calendar.
     * @return true or false
     */
    private boolean isMoving() {
        // True only for a stored event whose calendar was changed. For example, a baseline in
        // calendar 3 with the edit in calendar 5 is a move.
        return this.originalModel != null && this.model.calendarId != this.originalModel.calendarId;
    }

    /**
     * For a single instance or the following instances, the edits are stashed in seriesModel, the
     * scope becomes all, the series is reloaded, and true is returned so finalizeSave stops. For
     * all, false is returned and saving continues at once.
     */
    private boolean detachSeriesForMove() {
        // A single instance or the following instances of a series are moved
        // by reloading the series first.
        boolean result = false;
        if (this.viewMode == MODIFY_SELECTED || this.viewMode == MODIFY_ALL_FOLLOWING) {
            Logger.verbose(TAG, "we need to look up the original series details to move");
            this.seriesModel = new CalendarEvent();
            this.seriesModel.copyFrom(this.model);
            // Switch to editing the whole series.
            this.viewMode = MODIFY_ALL;
            this.model.originalId = this.originalModel.originalId;
            result = true;
            reloadWithModel(null);
        }
        return result;
    }

    /**
     * After we have done all the loads, this is called once we have a series model.
     */
    private void mergeSeriesModel() {
        // Copy the details kept before the reload back into this model.
        if (this.seriesModel != null) {
            this.model.copyFrom(this.seriesModel);
            this.seriesModel = null;
            this.saveAction.requestSave(SAVE_EXIT | SAVE_SAVE);
        }
    }

    /**
     * Only a new event with no attendees can count as empty. In every other case the result is
     * false without consulting isEmpty.
     */
    boolean isEmptyEvent() {
        return this.originalModel == null && this.model.attendees.isEmpty() ? this.model.isEmpty() : false;
    }

    @Override
    public long getEventMask() {
        return 512L;
    }

    @Override
    public void handleEvent(final Context context, final CalendarController.EventInfo event) {
        // For events of type 32, a valid editor is synced into the model while autosave is still
        // enabled. It uses SAVE_SAVE only, so nothing is exited or written.
        if (event.eventType == 32L && this.saveOnPause) {
            if (this.editorView != null && this.editorView.trySave()) {
                this.saveAction.requestSave(SAVE_SAVE);
            }
        }
    }

    @Override
    public void onDeregistered() {
    }

    /**
     * Deletes the stored event in the given scope, then leaves the editor when asked to.
     */
    private void deleteEvent(final boolean exit, final int mode) {
        // The scope is stored first because SaveAction reads viewMode to pick the deletion index.
        this.viewMode = mode;
        this.saveAction.requestSave(exit ? SAVE_DELETE | SAVE_EXIT : SAVE_DELETE);
    }

    /**
     * A class to hold the daily event group.
     */
    private static class DailyEventGroup implements Serializable {
        private static final long serialVersionUID = 1L;
        long id = -1;
        long timeZoneMode = -1;
        long selectedCalendarId = -1;
        long startMillis = -1;
        long endMillis = -1;

        DailyEventGroup(final CalendarController.EventInfo info) {
            if (info != null) {
                this.id = info.id;
                this.timeZoneMode = info.profileId;
                this.selectedCalendarId = info.extraId;
                if (info.startTime != null) {
                    this.startMillis = info.startTime.getTimeInMillis();
                }
                if (info.endTime != null) {
                    this.endMillis = info.endTime.getTimeInMillis();
                }
            }
        }

        /**
         * A time of -1 leaves the EventInfo time null. startQueries then keeps -1 for that time
         * and replaces it with the computed default.
         */
        CalendarController.EventInfo toEventInfo(Context context) {
            final CalendarController.EventInfo info = new CalendarController.EventInfo();

            info.id = this.id;
            info.profileId = this.timeZoneMode;
            info.extraId = this.selectedCalendarId;
            if (this.startMillis != -1) {
                info.startTime = new GregorianCalendar(UserTimezone.getCurrentOrCreate(context).getTimeZone());
                info.startTime.setTimeInMillis(this.startMillis);
            }
            if (this.endMillis != -1) {
                info.endTime = new GregorianCalendar(UserTimezone.getCurrentOrCreate(context).getTimeZone());
                info.endTime.setTimeInMillis(this.endMillis);
            }
            return info;
        }
    }
}
