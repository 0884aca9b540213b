/*
 * Gathers the fields of one calendar event and its delete menu item, then deletes the event
 * through an EventRemover once every field has arrived. Each presenter setter forwards to the
 * inner state, whose setter stores the value and marks its own id in the PendingIdTracker it
 * extends; the tracker's pending list holds those same 21 ids. When the tracker completes, the
 * state refreshes the menu and replays any delete that was asked for too early. attachActivity
 * must run before completion or any delete, because the EventRemover is created there and stays
 * null until then.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.garrobex.calendar.EventRemover;
import com.garrobex.calendar.R;
import com.garrobex.calendar.entity.Attendee;
import com.garrobex.calendar.telemetry.ViewEventTelemetry;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Arrays;
import java.util.List;

public class DeleteEventActionPresenter {

  /**
   * Holds every event field and the menu item in public fields, which refreshMenu and
   * performDelete read directly.
   */
  private final DeleteEventActionState state = new DeleteEventActionState();
  private EventRemover eventDeleter;
  /**
   * The activity that asked deleteIfReady before the event had loaded; the state deletes for it
   * when it completes.
   */
  private Activity pendingDelete;

  public DeleteEventActionPresenter() {
  }

  public void attachActivity(Activity activity) {
    // A new remover is built on each attach, so later menu refreshes and deletes go through the
    // activity attached most recently.
    eventDeleter = new EventRemover(activity, activity, true);
  }

  public void bindMenu(Menu menu) {
    Preconditions.checkNotNull(menu, "DeleteEventActionPresenter: menu is null");

    // The item found here has its visibility set only in refreshMenu, after the state completes.
    state.setDeleteMenuItem(menu.findItem(R.id.view_event_menu_delete_event_action));
  }

  public void setRowId(long rowId) {
    state.setRowId(rowId);
  }

  public void setCalendarId(long calendarId) {
    state.setCalendarId(calendarId);
  }

  public void setEventTitle(String eventTitle) {
    state.setEventTitle(eventTitle);
  }

  public void setEventDescription(String eventDescription) {
    state.setEventDescription(eventDescription);
  }

  public void setEndTime(long endTime) {
    state.setEndTime(endTime);
  }

  public void setLocation(String location) {
    Preconditions.checkNotNull(location, "DeleteEventActionPresenter: eventTitle is null");

    state.setLocation(location);
  }

  public void setReminderMinutes(int reminderMinutes) {
    state.setReminderMinutes(reminderMinutes);
  }

  public void setStartTime(long startTime) {
    state.setStartTime(startTime);
  }

  public void setLastUpdated(long lastUpdated) {
    state.setLastUpdated(lastUpdated);
  }

  public void setRecurrenceId(long recurrenceId) {
    state.setRecurrenceId(recurrenceId);
  }

  public void setHasAttendees(boolean hasAttendees) {
    state.setHasAttendees(hasAttendees);
  }

  public void setRecurrenceRule(String recurrenceRule) {
    state.setRecurrenceRule(recurrenceRule);
  }

  public void setReadOnly(boolean readOnly) {
    state.setReadOnly(readOnly);
  }

  public void setBusy(boolean busy) {
    state.setBusy(busy);
  }

  public void setCalendarOwner(String calendarOwner) {
    Preconditions.checkNotNull(calendarOwner, "DeleteEventActionPresenter: calendarOwner is null");

    state.setCalendarOwner(calendarOwner);
  }

  public void setAccountType(String accountType) {
    Preconditions.checkNotNull(accountType, "DeleteEventActionPresenter: accountType is null");

    state.setAccountType(accountType);
  }

  public void setEventId(long eventId) {
    state.setEventId(eventId);
  }

  public void setAllDay(boolean allDay) {
    state.setAllDay(allDay);
  }

  public void setTimezone(String timezone) {
    state.setTimezone(timezone);
  }

  public void setEvent(Attendee evt) {
    state.setEvent(evt);
  }

  public void deleteIfReady(Activity activity) {
    // Deletes only when every tracked id is marked, the state is busy and the event is not
    // read-only. Asked before every id is marked, it waits for the state to complete; in any other
    // case nothing happens and no telemetry is reported.
    if (state.isComplete() && state.busy && !state.readOnly) {
      performDelete(activity);
    } else if (!state.isComplete()) {
      // Only the latest early caller is kept, so a second call before completion replaces the
      // first stored activity.
      pendingDelete = activity;
    }
  }

  public boolean deleteEvent(Activity activity) {
    // Skips the completion, busy and read-only checks of deleteIfReady, so fields not yet set are
    // passed with Java defaults (null, 0 or false); it always returns true.
    performDelete(activity);
    return true;
  }

  private void refreshMenu() {
    // refreshMenu is only called from onComplete when busy is true, so the remover is always told
    // true here.
    eventDeleter.setBusy(state.busy);

    state.deleteMenuItem.setVisible(!state.readOnly);
  }

  private void performDelete(final Context context) {
    // The null and -1 arguments are the same on every call; the Runnable reports delete telemetry
    // with the given context only if the remover runs it.
    eventDeleter.deleteEvent(state.calendarOwner,
                   state.accountType,
                   null,
                   state.eventId,
                   state.rowId,
                   state.calendarId,
                   state.eventTitle,
                   state.eventDescription,
                   state.endTime,
                   state.location,
                   state.reminderMinutes,
                   state.startTime,
                   state.lastUpdated,
                   state.recurrenceId,
                   state.allDay,
                   state.timezone,
                   state.hasAttendees,
                   state.recurrenceRule,
                   -1,
                   state.event,
                   new Runnable() {
                 @Override
                 public void run() {
                   ViewEventTelemetry.reportDeleteEvent(context);
                 }
               });
  }


  private class DeleteEventActionState extends PendingIdTracker {

    public long rowId;
    public long calendarId;
    public MenuItem deleteMenuItem;
    public String eventTitle;
    public String eventDescription;
    public long endTime;
    public String location;
    public int reminderMinutes;
    public long startTime;
    public long lastUpdated;
    public long recurrenceId;
    public boolean hasAttendees;
    public String recurrenceRule;
    public boolean readOnly;
    public boolean busy;
    public String calendarOwner;
    public String accountType;
    public long eventId;
    public boolean allDay;
    public String timezone;
    public Attendee event;

    public void setRowId(long rowId) {
      this.rowId = rowId;
      // Each setter marks a distinct id that also appears in createPendingIds; a setter whose id
      // is missing from the list is not waited for, and a listed id with no setter is never
      // marked.
      markDone(0);
    }

    public void setCalendarId(long calendarId) {
      this.calendarId = calendarId;
      markDone(1);
    }

    public void setDeleteMenuItem(MenuItem deleteMenuItem) {
      this.deleteMenuItem = deleteMenuItem;
      markDone(36);
    }

    public void setEventTitle(String eventTitle) {
      this.eventTitle = eventTitle;
      markDone(28);
    }

    public void setEventDescription(String eventDescription) {
      this.eventDescription = eventDescription;
      markDone(48);
    }

    public void setEndTime(long endTime) {
      this.endTime = endTime;
      markDone(12);
    }

    public void setLocation(String location) {
      this.location = location;
      markDone(4);
    }

    public void setReminderMinutes(int reminderMinutes) {
      this.reminderMinutes = reminderMinutes;
      markDone(5);
    }

    public void setStartTime(long startTime) {
      this.startTime = startTime;
      markDone(2);
    }

    public void setLastUpdated(long lastUpdated) {
      this.lastUpdated = lastUpdated;
      markDone(3);
    }

    public void setRecurrenceId(long recurrenceId) {
      this.recurrenceId = recurrenceId;
      markDone(57);
    }

    public void setHasAttendees(boolean hasAttendees) {
      this.hasAttendees = hasAttendees;
      markDone(55);
    }

    public void setRecurrenceRule(String recurrenceRule) {
      this.recurrenceRule = recurrenceRule;
      markDone(11);
    }

    public void setReadOnly(boolean readOnly) {
      this.readOnly = readOnly;
      markDone(26);
    }

    public void setBusy(boolean busy) {
      this.busy = busy;
      markDone(51);
    }

    public void setCalendarOwner(String calendarOwner) {
      this.calendarOwner = calendarOwner;
      markDone(22);
    }

    public void setAccountType(String accountType) {
      this.accountType = accountType;
      markDone(32);
    }

    public void setEventId(long eventId) {
      this.eventId = eventId;
      markDone(29);
    }

    public void setAllDay(boolean allDay) {
      this.allDay = allDay;
      markDone(6);
    }

    public void setTimezone(String timezone) {
      this.timezone = timezone;
      markDone(56);
    }

    public void setEvent(Attendee evt) {
      this.event = evt;
      markDone(19);
    }

    @Override
    protected List<Integer> createPendingIds() {
      // Holds the 21 ids marked by the 21 setters above, one each.
      return Arrays.asList(new Integer[]{0,
                           1,
                           36,
                           28,
                           48,
                           12,
                           4,
                           5,
                           2,
                           57,
                           55,
                           11,
                           26,
                           51,
                           22,
                           32,
                           29,
                           6,
                           56,
                           19,
                           3});
    }

    @Override
    protected void onComplete() {
      // With busy false the remover is not updated and the menu item keeps its current visibility.
      if (busy) {
        refreshMenu();
      }
      if (pendingDelete != null) {
        // The field is cleared before the retry, so the retry sees a complete state and either
        // deletes or drops the request instead of storing it again. Example: deleteIfReady during
        // loading stores the activity; on completion with busy true and readOnly false the delete
        // runs, otherwise nothing happens.
        final Activity activity = pendingDelete;
        pendingDelete = null;
        deleteIfReady(activity);
      }
    }
  }
}
