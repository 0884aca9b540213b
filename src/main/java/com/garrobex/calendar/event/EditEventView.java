/*
 * Wires the editor layout's fields, pickers and buttons to an in-memory CalendarEvent. setModel
 * copies the event into the views and into the start and end Calendars and the timezone held here.
 * The pickers edit those fields, and fillModelFromUI, reached through trySave and saveIfValid,
 * writes them and the view contents back into the same model. Calendar choices come from
 * setCalendarsCursor, which fills four parallel lists indexed by spinner position. The constructor
 * ends with setModel(null), so the form stays disabled until a model is given; dialogs it opens
 * are tracked in openDialog and dismissed in onDestroyView.
 */
package com.garrobex.calendar.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.calendarcommon2.EventRecurrence;
import com.garrobex.calendar.CalendarEvent;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.RecurrenceFormatter;
import com.garrobex.calendar.availability.AvailabilityActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The form of the event editor: binds the views of the edit_event layout to a {@link CalendarEvent}
 * and reads them back when the event is saved.
 */
public class EditEventView {
    /**
     * Bundle keys written by saveState; the constructor reads back only the picker and focus
     * flags.
     */
    private static final String KEY_FIXED_ACCOUNT = "key_fixed_account";
    private static final String KEY_TIMEZONE_PICKER_USED = "key_timezone_picker_used";
    private static final String KEY_ATTACHMENT_REQUEST_FOCUS = "ATTACHMENT_REQUEST_FOCUS";

    /** Reminder choices in minutes; the first entry removes the reminder. */
    static final int[] REMINDER_MINUTES = {-1, 0, 5, 10, 15, 30, 60, 120, 1440, 10080};

    /**
     * Positions in the repeat spinner; buildRule and setRepeatChoices use them as indexes, and
     * REPEAT_CUSTOM is the position selected for a kept rule that no plain choice writes.
     */
    static final int REPEAT_NONE = 0;
    static final int REPEAT_DAILY = 1;
    static final int REPEAT_WEEKDAYS = 2;
    static final int REPEAT_WEEKLY = 3;
    static final int REPEAT_MONTHLY = 4;
    static final int REPEAT_YEARLY = 5;
    static final int REPEAT_CUSTOM = 6;

    private final Activity activity;
    private final View view;
    private final EventDefaults.Saver saver;
    /**
     * Account name from the constructor; when no calendar is chosen it is the account
     * findDefaultCalendarId looks for, and null falls back to the default-calendar preference.
     */
    private final String fixedAccount;

    public final EditText titleView;
    public final EditText locationView;
    public final EditText descriptionView;
    final TextView startDateView;
    final TextView startTimeView;
    final TextView endDateView;
    final TextView endTimeView;
    final CheckBox allDayCheck;
    final TextView timezoneView;
    final CustomCalendarsSpinner calendarsSpinner;
    final EditText attendeesView;
    final LinearLayout remindersContainer;
    final Spinner availabilitySpinner;
    final Spinner privacySpinner;
    final Spinner repeatSpinner;
    final LinearLayout attachmentsContainer;
    final View movingProgress;

    /**
     * Replaced by a copy of the model's list in setModel; addAttachment appends to both this list
     * and the model.
     */
    public List<CalendarEvent.Attachment> attachments = new ArrayList<CalendarEvent.Attachment>();
    /**
     * Set by prepareForAttachment and kept across recreation; reattachDialogs then moves focus to
     * the description.
     */
    public boolean attachmentRequestFocus;

    private CalendarEvent model;
    /**
     * -1 until setViewMode is called.
     */
    private int viewMode = -1;
    /**
     * Becomes true once a zone is picked from the dialog, and survives recreation through the
     * bundle.
     */
    private boolean timeZonePickerUsed;
    /**
     * Zone of a timed event. For an all-day event start and end are in UTC while this keeps the
     * zone to return to when all-day is cleared.
     */
    private String timezone = TimeZone.getDefault().getID();
    /**
     * The edited start and end. For all-day events end holds the last day itself rather than the
     * following midnight, until fillModelFromUI converts it back.
     */
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    /**
     * The rule behind the custom repeat entry; it is null when no such rule was loaded, or after
     * another repeat position was picked.
     */
    private String customRule;
    /**
     * -1 until setCalendarsCursor; it is also the profile given to calendar rows that have no
     * _PID_ column.
     */
    private long profileId = -1;
    /**
     * calendarIds, calendarProfiles, calendarOwners and calendarAccounts are parallel lists: entry
     * i of each describes spinner position i.
     */
    private final ArrayList<Long> calendarIds = new ArrayList<Long>();
    private final ArrayList<Long> calendarProfiles = new ArrayList<Long>();
    private final ArrayList<String> calendarOwners = new ArrayList<String>();
    /** Per calendar: display name, account name and account type. */
    private final ArrayList<String[]> calendarAccounts = new ArrayList<String[]>();
    /**
     * One spinner per reminder row, in container order; fillModelFromUI reads them back.
     */
    private final ArrayList<Spinner> reminderSpinners = new ArrayList<Spinner>();
    /**
     * The last dialog opened by the form, dismissed in onDestroyView.
     */
    private Dialog openDialog;

    public EditEventView(Activity activity, View view, EventDefaults.Saver saver, Bundle savedInstanceState,
            String account) {
        this.activity = activity;
        this.view = view;
        this.saver = saver;
        this.fixedAccount = account;
        titleView = (EditText) view.findViewById(R.id.title);
        locationView = (EditText) view.findViewById(R.id.location);
        descriptionView = (EditText) view.findViewById(R.id.description);
        startDateView = (TextView) view.findViewById(R.id.start_date);
        startTimeView = (TextView) view.findViewById(R.id.start_time);
        endDateView = (TextView) view.findViewById(R.id.end_date);
        endTimeView = (TextView) view.findViewById(R.id.end_time);
        allDayCheck = (CheckBox) view.findViewById(R.id.is_all_day);
        timezoneView = (TextView) view.findViewById(R.id.timezone);
        calendarsSpinner = (CustomCalendarsSpinner) view.findViewById(R.id.calendars_spinner);
        attendeesView = (EditText) view.findViewById(R.id.attendees);
        remindersContainer = (LinearLayout) view.findViewById(R.id.reminder_items_container);
        availabilitySpinner = (Spinner) view.findViewById(R.id.availability);
        privacySpinner = (Spinner) view.findViewById(R.id.visibility);
        repeatSpinner = (Spinner) view.findViewById(R.id.repeats);
        attachmentsContainer = (LinearLayout) view.findViewById(R.id.attachments_container);
        movingProgress = view.findViewById(R.id.moving_progress);

        // The spinner positions are stored directly as busyStatus and privacy, so the order of
        // these arrays must match those values.
        availabilitySpinner.setAdapter(new SpinnerArrayAdapter<String>(availabilitySpinner,
                activity.getResources().getStringArray(R.array.availability)));
        privacySpinner.setAdapter(new SpinnerArrayAdapter<String>(privacySpinner,
                activity.getResources().getStringArray(R.array.visibility)));

        // Each picker listener knows whether it edits the start or the end.
        startDateView.setOnClickListener(new DateClickListener(true));
        endDateView.setOnClickListener(new DateClickListener(false));
        startTimeView.setOnClickListener(new TimeClickListener(true));
        endTimeView.setOnClickListener(new TimeClickListener(false));
        allDayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking all-day while start and end are in another zone puts them back into
                // the event's zone with their wall-clock fields kept; any other change only
                // redraws the labels.
                if (!isChecked && !timezone.equals(start.getTimeZone().getID())) {
                    // All-day days are kept in UTC; timed events use the event's zone.
                    setTimezone(timezone);
                } else {
                    updateTimeViews();
                }
            }
        });
        timezoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimezoneDialog();
            }
        });
        view.findViewById(R.id.reminder_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new reminder row starts at 15 minutes with an alert method.
                addReminder(CalendarEvent.Reminder.create(15, CalendarContract.Reminders.METHOD_ALERT));
            }
        });
        view.findViewById(R.id.suggest_times).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAvailability();
            }
        });
        view.findViewById(R.id.attachment_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the user pick any openable file; the result comes back to the activity's
                // onActivityResult with request code 1001.
                final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                EditEventView.this.activity.startActivityForResult(intent, 1001);
            }
        });
        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Any plain entry drops the kept custom rule, so going back to the custom position
                // then gives a null rule from buildRule.
                if (position != REPEAT_CUSTOM) {
                    customRule = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Only the picker and focus flags come back from the bundle; the model comes from whoever
        // calls setModel.
        if (savedInstanceState != null) {
            timeZonePickerUsed = savedInstanceState.getBoolean(KEY_TIMEZONE_PICKER_USED, false);
            attachmentRequestFocus = savedInstanceState.getBoolean(KEY_ATTACHMENT_REQUEST_FOCUS, false);
        }
        // Starts empty and disabled until a model is given.
        setModel(null);
    }

    /** Shows the model in the form; null empties and disables it until the event is loaded. */
    public void setModel(CalendarEvent model) {
        this.model = model;
        if (model == null) {
            setEditingEnabled(false);
            return;
        }
        titleView.setText(model.title);
        locationView.setText(model.location);
        descriptionView.setText(model.notes);
        // All-day events and events without a zone use the device zone as the editing zone, which
        // is used if all-day is cleared.
        timezone = model.allDay || TextUtils.isEmpty(model.timezone) ? TimeZone.getDefault().getID() : model.timezone;
        // All-day start and end live in UTC, so their date fields are the stored dates: an event
        // stored at UTC midnight of a day reads as that same day whatever the device zone.
        final TimeZone zone = TimeZone.getTimeZone(model.allDay ? Time.TIMEZONE_UTC : timezone);
        start.setTimeZone(zone);
        end.setTimeZone(zone);
        start.setTimeInMillis(model.startMillis);
        end.setTimeInMillis(model.endMillis);
        // Example: a one-day event stored from day N 00:00 to day N+1 00:00 UTC shows day N to day
        // N; a zero-length event keeps end equal to start.
        if (model.allDay && model.endMillis > model.startMillis) {
            // The stored end is the midnight after the last day.
            end.add(Calendar.DAY_OF_MONTH, -1);
        }
        // setChecked fires the all-day listener only when the state changes; updateTimeViews below
        // redraws the labels in any case.
        allDayCheck.setChecked(model.allDay);
        final StringBuilder guests = new StringBuilder();
        // Guests are shown as one comma-separated list of emails, which fillModelFromUI parses
        // back.
        for (CalendarEvent.Attendee attendee : model.attendees) {
            if (guests.length() > 0) {
                guests.append(", ");
            }
            guests.append(attendee.email);
        }
        attendeesView.setText(guests);
        // Clears both the rows and the spinner list so the two stay matched.
        remindersContainer.removeAllViews();
        reminderSpinners.clear();
        for (CalendarEvent.Reminder reminder : model.reminders) {
            addReminder(reminder);
        }
        // Clamped into the spinner ranges 0-2 and 0-3; a stored busyStatus of 5 selects position
        // 2, and a negative one selects 0.
        availabilitySpinner.setSelection(Math.max(0, Math.min(model.busyStatus, 2)));
        privacySpinner.setSelection(Math.max(0, Math.min(model.privacy, 3)));
        // A copy, so toggling rows changes this list; model.addAttachment keeps the model in step
        // for additions.
        attachments = new ArrayList<CalendarEvent.Attachment>(model.attachments);
        attachmentsContainer.removeAllViews();
        for (CalendarEvent.Attachment attachment : attachments) {
            addAttachmentRow(attachment);
        }
        // Cleared before setRepeatChoices, which sets it again only for a rule that no plain
        // choice writes.
        customRule = null;
        // Must come after start is set, since the stored rule is compared with rules built from
        // the start day.
        setRepeatChoices(model.rrule);
        updateTimeViews();
        // The whole form is enabled only for a saveable model; otherwise a reminder-only change
        // re-enables just the reminders.
        setEditingEnabled(EventDefaults.isSaveable(model));
        if (EventDefaults.isReminderOnlyChange(model)) {
            // A guest cannot change the event, only its own reminders.
            setEnabled(remindersContainer, true);
            view.findViewById(R.id.reminder_add).setEnabled(true);
        }
    }

    /**
     * Reads the form into the model.
     *
     * @return false when there is no model to fill
     */
    public boolean fillModelFromUI(CalendarEvent model) {
        if (model == null) {
            return false;
        }
        model.title = titleView.getText().toString();
        model.location = locationView.getText().toString();
        model.notes = descriptionView.getText().toString();
        model.allDay = allDayCheck.isChecked();
        // All-day times become UTC midnights of the chosen dates, the end being the midnight after
        // the last shown day: start and end both on day N give N 00:00 to N+1 00:00 UTC.
        if (model.allDay) {
            model.timezone = Time.TIMEZONE_UTC;
            model.startMillis = utcMidnight(start, 0);
            model.endMillis = utcMidnight(end, 1);
        } else {
            model.timezone = timezone;
            model.startMillis = start.getTimeInMillis();
            model.endMillis = end.getTimeInMillis();
        }
        // A calendar is applied only when the spinner points at a loaded entry; otherwise the
        // model keeps its calendar.
        final int position = calendarsSpinner.getSelectedItemPosition();
        if (position >= 0 && position < calendarIds.size()) {
            applyCalendar(model, position);
        }
        final ArrayList<CalendarEvent.Attendee> guests = new ArrayList<CalendarEvent.Attendee>();
        // An email equal to a stored attendee keeps that stored Attendee object, and an address
        // typed twice is added once.
        for (String email : parseEmails()) {
            CalendarEvent.Attendee attendee = new CalendarEvent.Attendee(null, email);
            final int known = model.attendees.indexOf(attendee);
            if (known >= 0) {
                attendee = model.attendees.get(known);
            }
            if (!guests.contains(attendee)) {
                guests.add(attendee);
            }
        }
        model.attendees = guests;
        final ArrayList<CalendarEvent.Reminder> reminders = new ArrayList<CalendarEvent.Reminder>();
        for (Spinner spinner : reminderSpinners) {
            // Positions inside REMINDER_MINUTES map straight to minutes, so position 3 gives 10.
            // The extra position past them reads the minutes that addReminder stored as the
            // spinner's tag.
            final int selected = spinner.getSelectedItemPosition();
            final int minutes = selected < REMINDER_MINUTES.length
                    ? REMINDER_MINUTES[selected] : (Integer) spinner.getTag();
            final CalendarEvent.Reminder reminder =
                    CalendarEvent.Reminder.create(minutes, CalendarContract.Reminders.METHOD_ALERT);
            // Negative minutes (the removing choice) and duplicates are dropped; the rest are
            // sorted by Reminder's own ordering.
            if (minutes >= 0 && !reminders.contains(reminder)) {
                reminders.add(reminder);
            }
        }
        java.util.Collections.sort(reminders);
        model.reminders = reminders;
        // The spinner positions are stored as the values themselves.
        model.busyStatus = availabilitySpinner.getSelectedItemPosition();
        model.privacy = privacySpinner.getSelectedItemPosition();
        model.rrule = buildRule(repeatSpinner.getSelectedItemPosition());
        return true;
    }

    /** A new event, or one moving, takes the account of the calendar picked. */
    private void applyCalendar(CalendarEvent model, int position) {
        // Account fields are copied only for a new event (id -1) or a change of calendar, so an
        // event that stays keeps its stored owner and account; calendarAccount and calendarType
        // repeat the account name and type.
        if (model.id == -1 || model.calendarId != calendarIds.get(position)) {
            final String[] account = calendarAccounts.get(position);
            model.ownerEmail = calendarOwners.get(position);
            model.calendarDisplayName = account[0];
            model.accountName = account[1];
            model.accountType = account[2];
            model.calendarAccount = account[1];
            model.calendarType = account[2];
        }
        // The calendar and profile ids are set from the chosen position in every case.
        model.calendarId = calendarIds.get(position);
        model.profileId = calendarProfiles.get(position);
    }

    /**
     * Takes year, month and day of day in its own zone and returns UTC midnight of that date plus
     * addDays; clear() zeroes the time fields first. Example: day 31 of a 31-day month with
     * addDays 1 gives 00:00 UTC on the 1st of the next month.
     */
    private static long utcMidnight(Calendar day, int addDays) {
        final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone(Time.TIMEZONE_UTC));
        utc.clear();
        utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        utc.add(Calendar.DAY_OF_MONTH, addDays);
        return utc.getTimeInMillis();
    }

    private ArrayList<String> parseEmails() {
        final ArrayList<String> emails = new ArrayList<String>();
        // Commas, semicolons and any whitespace separate addresses, so "a@x, b@y;c@z" gives three;
        // a leading separator yields an empty first part, which the length check drops.
        for (String part : attendeesView.getText().toString().split("[,;\\s]+")) {
            final String email = part.trim();
            if (email.length() > 0) {
                emails.add(email);
            }
        }
        return emails;
    }

    /** The rule for the repeat choice, counted from the start day. */
    private String buildRule(int choice) {
        // The custom position returns the kept rule as it is, which may be null.
        if (choice == REPEAT_CUSTOM) {
            return customRule;
        }
        final EventRecurrence recurrence = new EventRecurrence();
        // Calendar weekdays run from 1 (Sunday) to 7; subtracting 1 gives the 0-based Time weekday
        // that timeDay2Day expects.
        final int weekDay = EventRecurrence.timeDay2Day(start.get(Calendar.DAY_OF_WEEK) - 1);
        switch (choice) {
            case REPEAT_DAILY:
                recurrence.freq = EventRecurrence.DAILY;
                break;
            case REPEAT_WEEKDAYS:
                recurrence.freq = EventRecurrence.WEEKLY;
                // Weekdays means Monday to Friday whatever the start day; zeros in bydayNum mean
                // every such weekday, not an nth one.
                recurrence.byday = new int[] {EventRecurrence.MO, EventRecurrence.TU, EventRecurrence.WE,
                        EventRecurrence.TH, EventRecurrence.FR};
                recurrence.bydayNum = new int[5];
                recurrence.bydayCount = 5;
                break;
            case REPEAT_WEEKLY:
                recurrence.freq = EventRecurrence.WEEKLY;
                recurrence.byday = new int[] {weekDay};
                recurrence.bydayNum = new int[1];
                recurrence.bydayCount = 1;
                break;
            case REPEAT_MONTHLY:
                recurrence.freq = EventRecurrence.MONTHLY;
                // Monthly repeats on the start's day of the month.
                recurrence.bymonthday = new int[] {start.get(Calendar.DAY_OF_MONTH)};
                recurrence.bymonthdayCount = 1;
                break;
            case REPEAT_YEARLY:
                // Yearly has no BY part, so the date comes from the event's start.
                recurrence.freq = EventRecurrence.YEARLY;
                break;
            // REPEAT_NONE and unknown positions give no rule.
            default:
                return null;
        }
        // The RRULE text that setRepeatChoices compares with a stored rule.
        return recurrence.toString();
    }

    /**
     * Fills the repeat choices; a rule that none of the plain choices writes is kept as an extra
     * choice labelled with its description.
     */
    private void setRepeatChoices(String rule) {
        final ArrayList<String> labels = new ArrayList<String>();
        for (String label : activity.getResources().getStringArray(R.array.repeat_choices)) {
            labels.add(label);
        }
        // No rule, or an empty one, selects no repeat.
        int selection = REPEAT_NONE;
        if (!TextUtils.isEmpty(rule)) {
            selection = REPEAT_CUSTOM;
            for (int i = REPEAT_DAILY; i < REPEAT_CUSTOM; i++) {
                // Matching is by exact string against the rules built from the current start, so
                // an equivalent rule written differently falls to custom.
                if (rule.equals(buildRule(i))) {
                    selection = i;
                }
            }
            if (selection == REPEAT_CUSTOM) {
                customRule = rule;
                String text = null;
                try {
                    final EventRecurrence recurrence = new EventRecurrence();
                    recurrence.parse(rule);
                    // The description needs the start date, taken in start's current zone.
                    final Time startTime = new Time(start.getTimeZone().getID());
                    startTime.set(start.getTimeInMillis());
                    recurrence.setStartDate(startTime);
                    text = RecurrenceFormatter.getRecurrenceText(activity, activity.getResources(), recurrence, true);
                } catch (EventRecurrence.InvalidFormatException e) {
                    text = null;
                }
                labels.add(text == null ? rule : text);
            }
        }
        // A new adapter each time, so the list holds the plain entries plus at most one custom
        // entry.
        repeatSpinner.setAdapter(new SpinnerArrayAdapter<String>(repeatSpinner, labels));
        repeatSpinner.setSelection(selection);
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        // A single occurrence does not repeat on its own.
        repeatSpinner.setEnabled(viewMode != EventDefaults.MODIFY_SELECTED && model != null
                && EventDefaults.isSaveable(model));
    }

    /**
     * Lists the calendars the event can go to and selects the event's calendar, else the default
     * one.
     *
     * @param existingEvent a stored event keeps its calendar unless its organizer moves it
     */
    public void setCalendarsCursor(MatrixCursor cursor, boolean userVisible, long selectedCalendarId,
            long profileId, boolean existingEvent, String ownerEmail, String accountType) {
        // Rebuilds the four lists and the spinner from scratch on every call.
        this.profileId = profileId;
        calendarIds.clear();
        calendarProfiles.clear();
        calendarOwners.clear();
        calendarAccounts.clear();
        final ArrayList<String> labels = new ArrayList<String>();
        if (cursor != null) {
            final int idColumn = cursor.getColumnIndex(CalendarContract.Calendars._ID);
            final int nameColumn = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
            final int ownerColumn = cursor.getColumnIndex(CalendarContract.Calendars.OWNER_ACCOUNT);
            // _PID_ may be missing, in which case every calendar takes the profileId passed in.
            final int profileColumn = cursor.getColumnIndex("_PID_");
            final int accountColumn = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME);
            final int typeColumn = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE);
            // Rewinds so the whole cursor is read wherever it was left; findDefaultCalendarId
            // rewinds it again.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                calendarIds.add(cursor.getLong(idColumn));
                calendarProfiles.add(profileColumn >= 0 ? cursor.getLong(profileColumn) : profileId);
                final String owner = ownerColumn >= 0 ? cursor.getString(ownerColumn) : null;
                calendarOwners.add(owner);
                final String name = nameColumn >= 0 ? cursor.getString(nameColumn) : null;
                calendarAccounts.add(new String[] {name,
                        accountColumn >= 0 ? cursor.getString(accountColumn) : null,
                        typeColumn >= 0 ? cursor.getString(typeColumn) : null});
                // The label is the display name, followed by the owner in parentheses when an
                // owner exists and differs from the name.
                labels.add(owner == null || TextUtils.equals(name, owner) ? name : name + " (" + owner + ")");
            }
        }
        calendarsSpinner.setAdapter(new SpinnerArrayAdapter<String>(calendarsSpinner, labels));
        long selected = selectedCalendarId;
        // -1 means no choice yet: take a calendar of fixedAccount, else the preference default,
        // else the first one.
        if (selected == -1 && cursor != null) {
            selected = findDefaultCalendarId(cursor, fixedAccount, null);
        }
        int position = calendarIds.indexOf(selected);
        // An id not in the list falls back to the first entry; with no calendars nothing is
        // selected.
        if (position < 0 && !calendarIds.isEmpty()) {
            position = 0;
        }
        if (position >= 0) {
            calendarsSpinner.setSelection(position);
            // A model without a calendar takes the selected one at once, so its account fields are
            // filled even if the spinner is never touched.
            if (model != null && model.calendarId == -1) {
                applyCalendar(model, position);
            }
        }
        // Moving a stored event is left to its organizer; new events, and a form with no model,
        // can choose freely.
        calendarsSpinner.setEnabled(model == null || !existingEvent || model.isOrganizer);
    }

    /**
     * The calendar of the given account, or the default calendar of the settings, or the first
     * calendar; -1 when there is none.
     */
    public long findDefaultCalendarId(Cursor cursor, String accountName, String accountType) {
        if (cursor == null) {
            return -1;
        }
        final int idColumn = cursor.getColumnIndex(CalendarContract.Calendars._ID);
        final int nameColumn = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME);
        final int ownerColumn = cursor.getColumnIndex(CalendarContract.Calendars.OWNER_ACCOUNT);
        final int typeColumn = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE);
        final int profileColumn = cursor.getColumnIndex("_PID_");
        // Empty when no default calendar is set, which turns off the preference match below.
        final String defaultKey = Preferences.getSharedPreferences(activity)
                .getString("preferences_default_calendar_string", "");
        long first = -1;
        long accountMatch = -1;
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            final long id = cursor.getLong(idColumn);
            final long calendarProfile = profileColumn >= 0 ? cursor.getLong(profileColumn) : profileId;
            if (first == -1) {
                first = id;
            }
            // With no account asked for, the first calendar whose key matches the preference is
            // returned at once.
            if (!TextUtils.isEmpty(defaultKey) && accountName == null
                    && defaultKey.equals(Preferences.calendarKey(id, calendarProfile))) {
                return id;
            }
            // With an account asked for, the first calendar whose account name or owner equals it,
            // ignoring case, is remembered; a given accountType must also match exactly.
            if (accountName != null && accountMatch == -1
                    && (accountName.equalsIgnoreCase(cursor.getString(nameColumn))
                        || accountName.equalsIgnoreCase(cursor.getString(ownerColumn)))
                    && (accountType == null || accountType.equals(cursor.getString(typeColumn)))) {
                accountMatch = id;
            }
        }
        // An account that matches nothing gives -1 rather than the first calendar.
        if (accountName != null) {
            return accountMatch;
        }
        return first;
    }

    /**
     * Reads the form into the model.
     *
     * @return false when there is no model or no calendar to save it to
     */
    public boolean trySave() {
        if (model == null) {
            return false;
        }
        // The model is filled even when no calendar is chosen, so the form's contents are kept.
        fillModelFromUI(model);
        return model.calendarId != -1;
    }

    /** Reads the form; true when the model could be saved as it stands. */
    public boolean saveIfValid(boolean showErrors) {
        if (!trySave()) {
            return false;
        }
        // R.string.ok as the message id means the model is valid; any other id is shown as the
        // error.
        final int message = model.getValidationMessage();
        if (message != R.string.ok) {
            if (showErrors) {
                new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.ok, null).show();
            }
            return false;
        }
        // Guest addresses that are not valid emails also block the save.
        return !checkRestrictedAttendees(showErrors);
    }

    /**
     * Guests whose address is not an email address cannot be invited.
     *
     * @return true when there are such guests (and, if asked, the user was told which)
     */
    public boolean checkRestrictedAttendees(boolean report) {
        final ArrayList<String> invalid = new ArrayList<String>();
        for (String email : parseEmails()) {
            // A bare name such as "bob" fails the EMAIL_ADDRESS pattern and is listed.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                invalid.add(email);
            }
        }
        if (invalid.isEmpty()) {
            return false;
        }
        if (report) {
            openDialog = new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.invalid_attendees, TextUtils.join(", ", invalid)))
                    .setPositiveButton(R.string.ok, null)
                    .create();
            openDialog.show();
        }
        return true;
    }

    public void saveState(Bundle outState, boolean includeModel) {
        outState.putString(KEY_FIXED_ACCOUNT, fixedAccount);
        outState.putBoolean(KEY_TIMEZONE_PICKER_USED, timeZonePickerUsed);
        outState.putBoolean(KEY_ATTACHMENT_REQUEST_FOCUS, attachmentRequestFocus);
        // The model is refreshed from the form only when asked; the model itself is not written
        // into the bundle here.
        if (includeModel && model != null) {
            fillModelFromUI(model);
        }
    }

    /** The pickers are plain dialogs; one left open by the last activity is not brought back. */
    public void reattachDialogs(Activity activity) {
        // Only the description focus is restored after recreation.
        if (attachmentRequestFocus) {
            descriptionView.requestFocus();
        }
    }

    /** Guests are not looked up in the background, so there is nothing to stop. */
    public void cancelParticipantUpdate() {
    }

    public void onDestroyView() {
        if (openDialog != null && openDialog.isShowing()) {
            openDialog.dismiss();
        }
        openDialog = null;
    }

    public void hideCalendarDropdown() {
        // Closes the calendar dropdown only if it is showing.
        if (calendarsSpinner.isDropdownShowing()) {
            calendarsSpinner.dismissDropdown(false);
        }
    }

    public void showMovingProgress() {
        movingProgress.setVisibility(View.VISIBLE);
        // The whole form is locked while the progress view shows.
        setEditingEnabled(false);
    }

    public long getSelectedCalendarId() {
        final int position = calendarsSpinner.getSelectedItemPosition();
        // -1 when nothing is selected or the position has no loaded calendar.
        return position >= 0 && position < calendarIds.size() ? calendarIds.get(position) : -1;
    }

    public long getSelectedProfileId() {
        final int position = calendarsSpinner.getSelectedItemPosition();
        return position >= 0 && position < calendarProfiles.size() ? calendarProfiles.get(position) : -1;
    }

    /** The profile of the event, -1 before the event is loaded. */
    public long getProfileId() {
        // The model's profile wins once it has one; until then the profile given to
        // setCalendarsCursor is used.
        if (model != null && model.profileId != -1) {
            return model.profileId;
        }
        return profileId;
    }

    public boolean isTimeZonePickerUsed() {
        return timeZonePickerUsed;
    }

    public void setEditingEnabled(boolean enabled) {
        setEnabled(view, enabled);
    }

    /**
     * Walks the whole subtree, so every nested input is switched as well.
     */
    private static void setEnabled(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /** This form has no ad area; the ad calls leave it as it is. */
    public void onAdRequested() {
    }

    public void onAdDismissed() {
    }

    public void onAdExpanded() {
    }

    /** Takes the times picked on the availability screen. */
    public void updateStartEndTime(long startMillis, long endMillis) {
        // The times are taken as instants in the current zones of start and end.
        start.setTimeInMillis(startMillis);
        end.setTimeInMillis(endMillis);
        updateTimeViews();
    }

    public void onAttachmentPickerReturned() {
        titleView.setFocusable(true);
        titleView.setFocusableInTouchMode(true);
        locationView.setFocusable(true);
        locationView.setFocusableInTouchMode(true);
        descriptionView.setFocusable(true);
        descriptionView.setFocusableInTouchMode(true);
    }

    public void prepareForAttachment() {
        attachmentRequestFocus = true;
    }

    public void addAttachment(String name, Uri uri) {
        final CalendarEvent.Attachment attachment =
                new CalendarEvent.Attachment(name, uri == null ? null : uri.toString(), true, false);
        attachments.add(attachment);
        if (model != null) {
            // Also added to the model when there is one, so the two lists stay in step.
            model.addAttachment(attachment);
        }
        addAttachmentRow(attachment);
        // Makes the text fields focusable again once the picker has returned.
        onAttachmentPickerReturned();
    }

    private void addAttachmentRow(final CalendarEvent.Attachment attachment) {
        final TextView row = new TextView(activity);
        row.setText(attachment.mName);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap toggles removal and dims the row to 0.4 while it is marked; nothing is
                // taken out of the list here.
                attachment.pendingRemoval = !attachment.pendingRemoval;
                v.setAlpha(attachment.pendingRemoval ? 0.4f : 1f);
            }
        });
        attachmentsContainer.addView(row);
    }

    private void addReminder(CalendarEvent.Reminder reminder) {
        final Spinner spinner = new Spinner(activity);
        final ArrayList<String> labels = new ArrayList<String>(java.util.Arrays.asList(
                activity.getResources().getStringArray(R.array.reminder_minutes_labels)));
        int position = -1;
        // Looks for the exact minutes among the fixed choices.
        for (int i = 0; i < REMINDER_MINUTES.length; i++) {
            if (REMINDER_MINUTES[i] == reminder.minutes) {
                position = i;
            }
        }
        if (position < 0) {
            // A time outside the fixed choices is kept as an extra choice.
            position = labels.size();
            labels.add(reminder.minutes + " min");
            // fillModelFromUI reads this tag when the extra position is selected.
            spinner.setTag(reminder.minutes);
        }
        spinner.setAdapter(new SpinnerArrayAdapter<String>(spinner, labels));
        spinner.setSelection(position);
        reminderSpinners.add(spinner);
        remindersContainer.addView(spinner);
    }

    private void startAvailability() {
        if (model == null) {
            return;
        }
        // Fills the model first, so the guests and times sent are the ones on screen.
        fillModelFromUI(model);
        final ArrayList<String> emails = new ArrayList<String>();
        final HashMap<String, String> names = new HashMap<String, String>();
        for (CalendarEvent.Attendee attendee : model.attendees) {
            emails.add(attendee.email);
            names.put(attendee.email, attendee.name == null ? attendee.email : attendee.name);
        }
        final Intent intent = new Intent(activity, AvailabilityActivity.class);
        intent.putExtra("organizer_email", model.ownerEmail);
        intent.putExtra("account_type", model.accountType);
        intent.putStringArrayListExtra("email_list", emails);
        intent.putExtra("email_names_map", names);
        // The duration is sent in seconds: a 90-minute event sends 5400.
        intent.putExtra("meeting_duration", (model.endMillis - model.startMillis) / 1000L);
        intent.putExtra("start_day_milliseconds", model.startMillis);
        // The result comes back to the activity with request code 1000; updateStartEndTime takes
        // the picked times.
        activity.startActivityForResult(intent, 1000);
    }

    private void updateTimeViews() {
        final boolean allDay = allDayCheck.isChecked();
        final int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR;
        // The date labels show weekday, date and year in abbreviated form.
        startDateView.setText(format(start, dateFlags));
        endDateView.setText(format(end, dateFlags));
        final int timeFlags = DateUtils.FORMAT_SHOW_TIME
                | (DateFormat.is24HourFormat(activity) ? DateUtils.FORMAT_24HOUR : 0);
        startTimeView.setText(format(start, timeFlags));
        endTimeView.setText(format(end, timeFlags));
        // All-day hides the times and the zone, while the dates still show.
        startTimeView.setVisibility(allDay ? View.GONE : View.VISIBLE);
        endTimeView.setVisibility(allDay ? View.GONE : View.VISIBLE);
        timezoneView.setVisibility(allDay ? View.GONE : View.VISIBLE);
        timezoneView.setText(TimeZone.getTimeZone(timezone).getDisplayName());
    }

    private String format(Calendar time, int flags) {
        final java.util.Formatter formatter = new java.util.Formatter(new StringBuilder());
        // A range with equal start and end formats one instant in the Calendar's own zone, so
        // all-day dates kept in UTC show their stored day.
        return DateUtils.formatDateRange(activity, formatter, time.getTimeInMillis(), time.getTimeInMillis(),
                flags, time.getTimeZone().getID()).toString();
    }

    private void showTimezoneDialog() {
        final String[] ids = TimeZone.getAvailableIDs();
        openDialog = new AlertDialog.Builder(activity)
                .setItems(ids, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen id replaces the editing zone and marks the picker as used.
                        setTimezone(ids[which]);
                        timeZonePickerUsed = true;
                    }
                })
                .create();
        openDialog.show();
    }

    /** Keeps the wall-clock times and moves them to the given zone. */
    void setTimezone(String id) {
        final TimeZone zone = TimeZone.getTimeZone(id);
        for (Calendar time : new Calendar[] {start, end}) {
            // The wall-clock fields are read before the zone changes, so 09:00 stays 09:00 in the
            // new zone and the instant moves by the difference of offsets.
            final int[] fields = {time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH),
                    time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)};
            time.setTimeZone(zone);
            // Seconds and milliseconds are zeroed.
            time.set(fields[0], fields[1], fields[2], fields[3], fields[4], 0);
            time.set(Calendar.MILLISECOND, 0);
        }
        timezone = id;
        updateTimeViews();
    }

    private class DateClickListener implements View.OnClickListener {
        private final boolean isStart;

        DateClickListener(boolean isStart) {
            this.isStart = isStart;
        }

        @Override
        public void onClick(View v) {
            final Calendar time = isStart ? start : end;
            openDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker picker, int year, int month, int day) {
                    setDate(isStart, year, month, day);
                }
            }, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
            openDialog.show();
        }
    }

    private class TimeClickListener implements View.OnClickListener {
        private final boolean isStart;

        TimeClickListener(boolean isStart) {
            this.isStart = isStart;
        }

        @Override
        public void onClick(View v) {
            final Calendar time = isStart ? start : end;
            openDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker picker, int hour, int minute) {
                    setTime(isStart, hour, minute);
                }
            }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity));
            openDialog.show();
        }
    }

    /** Changing the start moves the end with it, keeping the length of the event. */
    void setDate(boolean isStart, int year, int month, int day) {
        // The length is measured before the change. Example: start 10:00, end 11:30, and a new
        // start date two days later moves the end two days as well, keeping 90 minutes.
        final long length = end.getTimeInMillis() - start.getTimeInMillis();
        final Calendar time = isStart ? start : end;
        time.set(year, month, day);
        // Editing the end moves only the end.
        if (isStart) {
            end.setTimeInMillis(start.getTimeInMillis() + length);
        }
        updateTimeViews();
    }

    void setTime(boolean isStart, int hour, int minute) {
        final long length = end.getTimeInMillis() - start.getTimeInMillis();
        final Calendar time = isStart ? start : end;
        // Only hour and minute change; the date and the event length rule of setDate still apply.
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        if (isStart) {
            end.setTimeInMillis(start.getTimeInMillis() + length);
        }
        updateTimeViews();
    }
}
