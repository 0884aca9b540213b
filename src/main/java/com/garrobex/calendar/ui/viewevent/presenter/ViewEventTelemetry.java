/*
 * Collects the details of a viewed event, then reports them through the telemetry package's class
 * of the same simple name and gives the activity a key built from the event. Each public setter
 * forwards to one or both of two PendingIdTracker states: EventKeyState takes only the start time
 * and calendar id, while ViewEventTelemetryState takes fourteen values. Both onComplete overrides
 * act only when setActivity has stored an activity, so an activity that is not a ViewEventActivity
 * leaves both reports as no-ops.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.app.Activity;
import android.content.ContentValues;
import android.text.TextUtils;

import com.garrobex.calendar.entity.Attendee;
import com.garrobex.calendar.entity.Contact2;
import com.garrobex.calendar.entity.Reminder;
import com.garrobex.calendar.ui.viewevent.ViewEventActivity;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ViewEventTelemetry {
    /**
     * Stays null unless setActivity gets a ViewEventActivity; both onComplete overrides check it.
     */
    private ViewEventActivity activity;

    private final EventKeyState keyState = new EventKeyState();
    private final ViewEventTelemetryState telemetryState = new ViewEventTelemetryState();

    public void setActivity(final Activity activity) {
        if (activity instanceof ViewEventActivity) {
            this.activity = (ViewEventActivity)activity;
        }
    }

    /**
     * Start time and calendar id feed both trackers, marking ids 2 and 4 in each of them.
     */
    public void setStartTime(final long startTime) {
        keyState.setStartTime(startTime);
        telemetryState.setStartTime(startTime);
    }

    public void setCalendarId(final String calendarId) {
        keyState.setCalendarId(calendarId);
        telemetryState.setCalendarId(calendarId);
    }

    public void setViewType(final int viewType) {
        telemetryState.setViewType(viewType);
    }

    public void setAllDay(final boolean allDayFlag) {
        telemetryState.setAllDay(allDayFlag);
    }

    public void setEditable(final boolean editable) {
        telemetryState.setEditable(editable);
    }

    public void setHasAttendees(final boolean hasAttendees) {
        telemetryState.setHasAttendees(hasAttendees);
    }

    public void setAttendees(final List<Reminder> attendees) {
        telemetryState.setAttendees(attendees);
    }

    public void setReminders(final List<Attendee> reminders) {
        telemetryState.setReminders(reminders);
    }

    public void setAttachments(final List<ContentValues> attachments) {
        telemetryState.setAttachments(attachments);
    }

    public void setExtendedProperties(final Map<String, Contact2> extendedProperties) {
        telemetryState.setExtendedProperties(extendedProperties);
    }

    public void setOwnerEmail(final String ownerEmail) {
        telemetryState.setOwnerEmail(ownerEmail);
    }

    public void setRecurring(final boolean recurring) {
        telemetryState.setRecurring(recurring);
    }

    public void setEventSource(final String eventSource) {
        telemetryState.setEventSource(eventSource);
    }

    public void setReadOnly(final boolean readOnly) {
        telemetryState.setReadOnly(readOnly);
    }

    public void setPrivate(final boolean privateFlag) {
        telemetryState.setPrivate(privateFlag);
    }

    /**
     * Keeps the latest value of each reported field. Every setter marks its own id, and together
     * they cover the fourteen ids in createPendingIds.
     */
    private class ViewEventTelemetryState extends PendingIdTracker {
        public long startTime;
        public String calendarId;
        public int viewType;
        public boolean allDayFlag;
        public boolean editable;
        public boolean hasAttendees;
        public List<Reminder> attendees;
        public List<Attendee> reminders;
        public List<ContentValues> attachments;
        public Map<String, Contact2> extendedProperties;
        public String ownerEmail;
        public boolean recurring;
        public String eventSource;
        public boolean readOnly;
        public boolean privateFlag;

        public void setStartTime(final long startTime) {
            this.startTime = startTime;
            markDone(2);
        }

        public void setCalendarId(final String calendarId) {
            this.calendarId = calendarId;
            markDone(4);
        }

        public void setViewType(final int viewType) {
            this.viewType = viewType;
            markDone(5);
        }

        public void setAllDay(final boolean allDayFlag) {
            this.allDayFlag = allDayFlag;
            markDone(6);
        }

        public void setEditable(final boolean editable) {
            this.editable = editable;
            markDone(9);
        }

        public void setHasAttendees(final boolean hasAttendees) {
            this.hasAttendees = hasAttendees;
            markDone(10);
        }

        public void setAttendees(final List<Reminder> attendees) {
            this.attendees = attendees;
            markDone(14);
        }

        public void setReminders(final List<Attendee> reminders) {
            this.reminders = reminders;
            markDone(18);
        }

        public void setAttachments(final List<ContentValues> attachments) {
            this.attachments = attachments;
            markDone(46);
        }

        public void setExtendedProperties(final Map<String, Contact2> extendedProperties) {
            this.extendedProperties = extendedProperties;
            markDone(37);
        }

        public void setOwnerEmail(final String ownerEmail) {
            this.ownerEmail = ownerEmail;
            markDone(31);
        }

        public void setRecurring(final boolean recurring) {
            this.recurring = recurring;
            markDone(51);
        }

        public void setEventSource(final String eventSource) {
            this.eventSource = eventSource;
            markDone(50);
        }

        public void setReadOnly(final boolean readOnly) {
            this.readOnly = readOnly;
            markDone(41);
        }

        public void setPrivate(final boolean privateFlag) {
            this.privateFlag = privateFlag;
            markDone(54);
        }

        @Override
        protected List<Integer> createPendingIds() {
            return Arrays.asList(2, 4, 5, 6, 9, 10, 14, 18, 37, 31, 51, 50, 41, 54);
        }

        @Override
        protected void onComplete() {
            if (activity != null) {
                // A null reminders list is reported as zero reminders.
                int numReminders = reminders != null ? reminders.size() : 0;
                final int atSplit = ownerEmail.lastIndexOf('@');
                final String domain = atSplit != -1 ? ownerEmail.substring(atSplit, ownerEmail.length()) : "";
                // Sends counts rather than the lists themselves: attendee count, reminder count
                // and the number of extended properties.
                com.garrobex.calendar.telemetry.ViewEventTelemetry.reportEventViewed(activity, viewType, allDayFlag, editable,
                        hasAttendees, attendees.size(),
                        numReminders, extendedProperties.size(), domain, recurring,
                        eventSource, readOnly, privateFlag);
            }
        }
    }

    /**
     * Builds a key from the calendar id and start time and hands it to the activity through
     * setTimezoneId.
     */
    private class EventKeyState extends PendingIdTracker {
        public long startTime;
        public String calendarId;

        public void setStartTime(final long startTime) {
            this.startTime = startTime;
            markDone(2);
        }

        public void setCalendarId(final String calendarId) {
            this.calendarId = calendarId;
            markDone(4);
        }

        @Override
        protected List<Integer> createPendingIds() {
            return Arrays.asList(2, 4);
        }

        @Override
        protected void onComplete() {
            final StringBuilder sb = new StringBuilder("");

            // A null or empty calendar id adds nothing, so the key then comes from the start time
            // alone.
            if (!TextUtils.isEmpty(calendarId)) {
                sb.append(calendarId.hashCode());
            }

            // Example: calendarId "a" and startTime 5 give "a".hashCode() 97 and "5".hashCode()
            // 53, so the key is "9753".
            sb.append(String.valueOf(startTime).hashCode());

            if (activity != null) {
                activity.setTimezoneId(sb.toString());
            }
        }
    }
}
