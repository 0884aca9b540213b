package com.garrobex.calendar.telemetry;

import android.content.Context;
import android.text.TextUtils;

import com.garrobex.calendar.CalendarEvent;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.agenda.AgendaWindowAdapter.EventInfo;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.event.EventDefaults;

import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Objects;

/**
 * Support functions that add the fields of created and modified events to telemetry.
 */
public final class EventTelemetry {

    /**
     * Checks to see if an event has only the default reminders set for that calendar.
     * @param event the event to test for default reminders
     * @return true if the event's reminders match the defaults for that calendar account
     */
    private static boolean hasOnlyDefaultReminder(final CalendarEvent event) {
        // Only a single reminder equal to the first default counts as default. No reminders, or
        // two reminders, count as non-default even when the first matches.
        return event.reminders.size() == 1 && event.defaultReminders.size() > 0
                && event.reminders.get(0).equals(event.defaultReminders.get(0));
    }

    /**
     * Determine if the two events have the same reminders.
     *
     * @return true if the events share the same reminders. This also returns true if both have no reminders.
     */
    private static boolean sameReminders(final CalendarEvent e1, final CalendarEvent e2) {
        // Lists are compared by position, so the same reminders in a different order count as
        // different. Two empty lists are equal.
        final int count = e2.reminders.size();
        if (e1.reminders.size() == count) {
            for (int i = 0; i < count; i++) {
                if (!(e1.reminders.get(i).equals(e2.reminders.get(i)))) {
                    return false;
                }
            }
            // if we didn't find any discrepancies, we must be equal;
            return true;
        }
        // different sizes are definitely different

        return false;
    }

    /**
     * Create a hash of fields relevant to the specific instance represented by the AbstractCalendarEntry.
     * If it could be useful for tracking which instance telemetry events belong to, put it in the hash.
     */
    private static String instanceHash(final AbstractInstance instance) {
        // This is the two decimal hash codes joined as text, not a digest. For a begin of 1000,
        // "1000".hashCode() is 1507423, so the start part is "1507423". A negative title hash adds
        // a '-', so the two parts cannot be split back apart.
        final String title = String.valueOf(instance.getTitle().hashCode());
        final String start = String.valueOf(String.valueOf(instance.getStartMillis()).hashCode());
        return title + start;
    }

    /**
     * Create a hash of fields relevant to the specific event represented by the CalendarEvent.
     * If it could be useful for tracking which specific event telemetry events belong to, put it in the hash.
     */
    private static String eventHash(final CalendarEvent event) {
        // A null title adds nothing, so the result is only the start part. This keeps the same
        // layout as instanceHash.
        final String title = String.valueOf(event.title == null ? "" : event.title.hashCode());
        final String start = String.valueOf(String.valueOf(event.startMillis).hashCode());
        return title + start;
    }

    /**
     * Create a hash of fields relevant to the specific event represented by the EventInfo structure.
     * If it could be useful for tracking which specific event telemetry events belong to, put it in the hash.
     */
    private static String agendaHash(final EventInfo agendaEntry) {
        // Only the id goes in here, so an agenda hash never equals the instance or event hash for
        // the same event.
        return String.valueOf(String.valueOf(agendaEntry.id).hashCode());
    }

    /**
     * Add an "eventHash" field to the telemetry fields.
     */
    public static void addInstanceHash(final AbstractInstance e, final Map<String, Object> fields) {
        // All three helpers write the same "eventHash" key, so the last one called wins.
        fields.put("eventHash", instanceHash(e));
    }

    /**
     * Add an "eventHash" field to the telemetry fields.
     */
    public static void addAgendaHash(final EventInfo agendaEntry, final Map<String, Object> fields) {
        fields.put("eventHash", agendaHash(agendaEntry));
    }

    /**
     * Add an "eventHash" field to the telemetry fields.
     */
    public static void addEventHash(final CalendarEvent event, final Map<String, Object> fields) {
        fields.put("eventHash", eventHash(event));
    }

    /**
     * Check to see if the two CharSequences are roughly equal. This matches the general semantics for this kind of event management.
     * @param s1 the first CharSequence.
     * @param s2 the second CharSequence.
     * @return true if the contents of the CharSequences are equal, or if both are empty.
     */
    private static boolean equalsOrBothEmpty(final CharSequence s1, final CharSequence s2) {
        // Treats null and "" as equal, so clearing an empty field does not count as a change.
        return TextUtils.equals(s1, s2) || TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2);
    }

    /**
     * With no oldEvent every key gets the "new." prefix. Otherwise only keys whose underlying
     * value changed get it. The value is always taken from newEvent.
     */
    public static void addChangeFields(final CalendarEvent oldEvent, final CalendarEvent newEvent,
                                       final Map<String, Object> additionalFields, final Context context) {
        final String defaultCalendar = CalendarUtils2.getStringPreference(context, "preferences_default_calendar_string", "");
        final String newCalendar = Preferences.getCalendarKey(newEvent.calendarType, newEvent.calendarAccount);

        final long defaultDuration = EventDefaults.getDefaultDuration();

        // The hash is added in both branches before any other field.
        EventTelemetry.addEventHash(newEvent, additionalFields);
        if (oldEvent == null) {
            additionalFields.put("new.calendarType", String.valueOf(newEvent.calendarType));
            additionalFields.put("new.attendees", String.valueOf(newEvent.attendees.size()));
            additionalFields.put("new.allDayEvent", String.valueOf(newEvent.allDay));
            additionalFields.put("new.recurringEvent", String.valueOf(newEvent.rrule != null));
            // Whole minutes with integer division: 90000 ms gives 1.
            additionalFields.put("new.duration", String.valueOf((newEvent.endMillis - newEvent.startMillis) / 60000L));
            additionalFields.put("new.whenEventOccurs", describeWhen(newEvent.startMillis));
            additionalFields.put("new.privacy", privacyName(newEvent.privacy));
            additionalFields.put("new.busyStatus", busyStatusName(newEvent.busyStatus));
            // True means the event does not carry exactly the single default reminder.
            additionalFields.put("new.reminderChanged", String.valueOf(!hasOnlyDefaultReminder(newEvent)));
            // True for any non-null location, including an empty one.
            additionalFields.put("new.locationChanged", String.valueOf(newEvent.location != null));
            additionalFields.put("new.notesChanged", String.valueOf(!TextUtils.isEmpty(newEvent.notes)));
            additionalFields.put("new.usingDefaultCalendar", String.valueOf(newCalendar.equals(defaultCalendar)));
            additionalFields.put("new.usingDefaultDuration", String.valueOf((newEvent.endMillis - newEvent.startMillis) == defaultDuration));
            additionalFields.put("new.hasExtendedProperties", String.valueOf(newEvent.hasExtendedProperties));

        } else {
            final String oldCalendar = Preferences.getCalendarKey(oldEvent.calendarType, oldEvent.calendarAccount);

            // A "new." prefix marks a field the edit changed. An unchanged field is reported under
            // its bare name.
            additionalFields.put((oldEvent.calendarType != newEvent.calendarType ? "new." : "") + "calendarType", String.valueOf(newEvent.calendarType));
            additionalFields.put((oldEvent.attendees.size() != newEvent.attendees.size() ? "new." : "") + "attendees", String.valueOf(newEvent.attendees.size()));
            additionalFields.put((oldEvent.allDay != newEvent.allDay  ? "new." : "") + "allDayEvent", String.valueOf(newEvent.allDay));
            additionalFields.put((!Objects.equals(oldEvent.rrule, newEvent.rrule) ? "new." : "") + "recurringEvent", String.valueOf(newEvent.rrule != null));
            // The change test uses milliseconds but the value is in minutes, so a change under a
            // minute still gets the prefix even when the minutes match.
            additionalFields.put((oldEvent.endMillis - oldEvent.startMillis != newEvent.endMillis - newEvent.startMillis ? "new." : "") + "duration", String.valueOf((newEvent.endMillis - newEvent.startMillis) / 60000L));
            // describeWhen reads the clock on each of its three calls.
            additionalFields.put((!describeWhen(newEvent.startMillis).equals(describeWhen(oldEvent.startMillis)) ? "new." : "") + "whenEventOccurs", describeWhen(newEvent.startMillis));
            additionalFields.put((oldEvent.privacy != newEvent.privacy ? "new." : "") + "privacy", privacyName(newEvent.privacy));
            additionalFields.put((oldEvent.busyStatus != newEvent.busyStatus ? "new." : "") + "busyStatus", busyStatusName(newEvent.busyStatus));
            // The prefix says whether the reminder lists differ. The value says whether the new
            // event is off the single default.
            additionalFields.put((!sameReminders(oldEvent, newEvent) ? "new." : "") + "reminderChanged", String.valueOf(!hasOnlyDefaultReminder(newEvent)));
            additionalFields.put((!equalsOrBothEmpty(oldEvent.location, newEvent.location) ? "new." : "") + "locationChanged", String.valueOf(newEvent.location != null));
            additionalFields.put((!equalsOrBothEmpty(oldEvent.notes, newEvent.notes) ? "new." : "") + "notesChanged", String.valueOf(!TextUtils.isEmpty(newEvent.notes)));
            // The prefix appears only when default-ness flips. A move between two non-default
            // calendars keeps the bare key.
            additionalFields.put((oldCalendar.equals(defaultCalendar) != newCalendar.equals(defaultCalendar) ? "new." : "") + "usingDefaultCalendar", String.valueOf(newCalendar.equals(defaultCalendar)));
            // Unlike the other entries, this value is a Boolean, not a String.
            additionalFields.put(((oldEvent.endMillis - oldEvent.startMillis == defaultDuration) != (newEvent.endMillis - newEvent.startMillis == defaultDuration) ? "new." : "") + "usingDefaultDuration", (newEvent.endMillis - newEvent.startMillis == defaultDuration));
            additionalFields.put((oldEvent.hasExtendedProperties != newEvent.hasExtendedProperties  ? "new." : "") + "hasExtendedProperties", String.valueOf(newEvent.hasExtendedProperties));
        }
    }

    /**
     * Any value outside 0–3 is reported as "unknown".
     */
    private static String privacyName(final int value) {
        final String name;

        switch (value) {
            case 0:
                name = "default";
                break;
            case 1:
                name = "confidential";
                break;
            case 2:
                name = "private";
                break;
            case 3:
                name = "public";
                break;
            default:
                name = "unknown";
                break;

        }
        return name;
    }

    /**
     * Any value outside 0–4 is reported as "unknown".
     */
    private static String busyStatusName(final int value) {
        final String name;

        switch (value) {
            case 0:
                name = "busy";
                break;
            case 1:
                name = "free";
                break;
            case 2:
                name = "tentative";
                break;
            case 3:
                name = "outOfOffice";
                break;
            case 4:
                name = "workingElsewhere";
                break;
            default:
                name = "unknown";
                break;
        }
        return name;
    }

    /**
     * Buckets a start time relative to now. Only negative offsets are "inThePast". An event
     * starting exactly now is "withinAnHour". Week and month numbers are compared without the
     * year.
     */
    private static String describeWhen(final long when) {
        final String whenDescription;
        final long now = System.currentTimeMillis();
        final long soon = when - now;

        if (soon < 0) {
            whenDescription = "inThePast";
        } else {
            final GregorianCalendar tomorrow = new GregorianCalendar();
            // MILLISECOND is left unchanged, so this boundary keeps the current sub-second part.
            tomorrow.set(GregorianCalendar.HOUR_OF_DAY, 0);
            tomorrow.set(GregorianCalendar.MINUTE, 0);
            tomorrow.set(GregorianCalendar.SECOND, 0);
            // The calendar is lenient, so adding one rolls over the month: 31 January plus one day
            // is 1 February. This gives the next local midnight.
            tomorrow.set(GregorianCalendar.DAY_OF_MONTH, tomorrow.get(GregorianCalendar.DAY_OF_MONTH) + 1);

            // 3600000 ms is one hour. This test comes first, so at 23:30 an event at 00:10 is
            // "withinAnHour", not "tomorrow".
            if (soon < 3600000L) {
                whenDescription = "withinAnHour";
            } else if (soon < tomorrow.getTimeInMillis() - now) {
                whenDescription = "today";
            } else {
                // Moves the boundary to the midnight after tomorrow.
                tomorrow.set(GregorianCalendar.DAY_OF_MONTH, tomorrow.get(GregorianCalendar.DAY_OF_MONTH) + 1);
                if (soon < tomorrow.getTimeInMillis() - now) {
                    whenDescription = "tomorrow";
                } else {
                    final GregorianCalendar nowCal = new GregorianCalendar();
                    final GregorianCalendar whenCal = new GregorianCalendar();
                    whenCal.setTimeInMillis(when);

                    if (nowCal.get(GregorianCalendar.WEEK_OF_YEAR) == whenCal.get(GregorianCalendar.WEEK_OF_YEAR)) {
                        whenDescription = "thisWeek";
                    } else if (nowCal.get(GregorianCalendar.WEEK_OF_YEAR) + 1 == whenCal.get(GregorianCalendar.WEEK_OF_YEAR)) {
                        whenDescription = "nextWeek";
                    } else if (nowCal.get(GregorianCalendar.MONTH) == whenCal.get(GregorianCalendar.MONTH)) {
                        whenDescription = "thisMonth";
                    } else {
                        whenDescription = "further";
                    }

                }
            }
        }
        return whenDescription;
    }


}
