/*
 * Turns a delete request for a calendar event into content-provider operations and sends them as
 * one batch to the calendar provider. Requests enter through delete, which loads the event row by
 * id, or through deleteEvent, which builds the model from the details screen's fields. Both go
 * through confirmAndRemove, which either removes at once or shows a dialog and passes the choice
 * to remove. remove calls buildOps to pick the operations for the scope, hands them to the data
 * manager and may finish the parent activity. The busy flag and the last dialog shown are the only
 * state kept between calls.
 */
package com.garrobex.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import com.garrobex.calendar.event.EventDefaults;

import java.util.ArrayList;

/**
 * Deletes an event, or part of a recurring one: this occurrence (0), this and the following ones
 * (1) or the whole series (2). With -1 the user is asked first.
 */
public class EventRemover {
    /**
     * These values equal the positions of the three choices in the scope dialog, whose clicked
     * index goes straight to remove, so the constants and the item order must change together.
     */
    public static final int DELETE_SELECTED = 0;
    public static final int DELETE_ALL_FOLLOWING = 1;
    public static final int DELETE_ALL = 2;

    /** Work run once a change has been written; the id is the row the change created. */
    public abstract static class RefreshTask extends AsyncTask<Void, Void, Void> {
        protected long eventId = -1;

        public void setEventId(long eventId) {
            this.eventId = eventId;
        }
    }

    private final Context context;
    /**
     * May be null; then no dialog can be shown and nothing is finished.
     */
    private final Activity parent;
    private final boolean exitWhenDone;
    private final ActivityDataManager service;
    private boolean busy;
    private AlertDialog dialog;

    public EventRemover(Context context, Activity parent, boolean exitWhenDone) {
        this.context = context;
        this.parent = parent;
        // Exit is only possible with a parent, since finishing needs an activity.
        this.exitWhenDone = exitWhenDone && parent != null;
        this.service = new ActivityDataManager(context);
    }

    /** While busy, a delete already asked for is running and further requests are ignored. */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Uses the exit behaviour fixed in the constructor.
     */
    public void remove(CalendarEvent model, long seriesStart, long begin, long end, int which) {
        remove(model, seriesStart, begin, end, which, exitWhenDone);
    }

    /**
     * @param seriesStart the start of the event's first occurrence
     * @param begin the start of the occurrence the user chose
     * @param which DELETE_SELECTED, DELETE_ALL_FOLLOWING or DELETE_ALL
     */
    public void remove(CalendarEvent model, long seriesStart, long begin, long end, int which,
            boolean exit) {
        final ArrayList<ContentProviderOperation> ops = buildOps(model, seriesStart, begin, end, which);
        service.startBatch(service.nextToken(), null, android.provider.CalendarContract.AUTHORITY, ops, 0);
        // The parent is finished as soon as startBatch returns, without waiting for any result of
        // the batch.
        if (exit && parent != null) {
            parent.finish();
        }
    }

    /**
     * Only builds the operations; nothing reaches the provider until remove hands them to the data
     * manager.
     */
    static ArrayList<ContentProviderOperation> buildOps(CalendarEvent model, long seriesStart, long begin,
            long end, int which) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // A series is recognised only by a non-empty rrule, so an exception row, which has none,
        // is treated as a single event.
        final boolean recurring = !TextUtils.isEmpty(model.rrule);
        // A value of -1 only arrives here from direct callers of remove, because confirmAndRemove
        // turns -1 into a concrete scope first.
        if (!recurring || which == -1) {
            // A single event, or one changed occurrence of a series: its own row goes.
            ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(Events.CONTENT_URI, model.id)).build());
        } else if (which == DELETE_SELECTED) {
            // A cancelled exception hides this occurrence.
            final ContentValues values = new ContentValues();
            values.put(Events.CALENDAR_ID, model.calendarId);
            values.put(Events.TITLE, model.title);
            values.put(Events.EVENT_TIMEZONE, model.timezone);
            values.put(Events.ALL_DAY, model.allDay ? 1 : 0);
            values.put(Events.ORIGINAL_ID, model.id);
            values.put(Events.ORIGINAL_SYNC_ID, model.syncId);
            // The provider ties the cancelled row to the occurrence through the series id and this
            // instance time, so begin must be that occurrence's own start.
            values.put(Events.ORIGINAL_INSTANCE_TIME, begin);
            values.put(Events.ORIGINAL_ALL_DAY, model.allDay ? 1 : 0);
            values.put(Events.DTSTART, begin);
            values.put(Events.DTEND, end);
            values.put(Events.STATUS, Events.STATUS_CANCELED);
            ops.add(ContentProviderOperation.newInsert(Events.CONTENT_URI).withValues(values).build());
        } else if (which == DELETE_ALL_FOLLOWING && begin > seriesStart) {
            // The series now ends before the chosen occurrence.
            EventDefaults.endSeriesBefore(ops, model, begin);
        } else {
            // The whole series, with its exceptions.
            final String id = Long.toString(model.id);
            // Reached for DELETE_ALL, for unknown values, and for DELETE_ALL_FOLLOWING on the
            // first occurrence: with seriesStart 1000 and begin 1000 nothing would remain before
            // it, so the whole series goes.
            ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(Events.CONTENT_URI, model.id)).build());
            // Exception rows point at the series through ORIGINAL_ID; deleting them in the same
            // batch leaves no orphans.
            ops.add(ContentProviderOperation.newDelete(Events.CONTENT_URI)
                    .withSelection(Events.ORIGINAL_ID + "=?", new String[] {id}).build());
        }
        return ops;
    }

    /**
     * Loads the event and deletes it; with which == -1 the user first picks the scope (recurring)
     * or confirms (single).
     */
    public void delete(long profileId, long eventId, long begin, long end, int which) {
        final CalendarEvent model = new CalendarEvent();
        final Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(Events.CONTENT_URI, eventId), EventDefaults.EVENT_PROJECTION,
                null, null, null);
        // A missing cursor or row ends the request silently: no dialog and no deletion.
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.getCount() == 0) {
                return;
            }
            EventDefaults.loadEventFields(context, model, cursor, profileId);
        } finally {
            cursor.close();
        }
        // Here rrule is empty, so buildOps deletes only this row whatever the scope; keeping -1
        // still lets the user confirm.
        if (model.originalId > 0 && TextUtils.isEmpty(model.rrule)) {
            // An exception row: deleting it alone is the only choice.
            which = which == -1 ? -1 : DELETE_SELECTED;
        }
        // This path passes no callback.
        confirmAndRemove(model, begin, end, which, null);
    }

    /**
     * Deletes the event the details screen shows, after asking the user.
     */
    public void deleteEvent(String calendarOwner, String accountType, String accountName, long eventId,
            long rowId, long calendarId, String title, String description, long endTime, String location,
            int reminderMinutes, long startTime, long lastUpdated, long recurrenceId, boolean allDay,
            String timezone, boolean hasAttendees, String rrule, int which, Object event,
            Runnable onDeleted) {
        // A request is dropped only while busy is set and the previous dialog is still on screen;
        // delete and remove never check the flag.
        if (busy && dialog != null && dialog.isShowing()) {
            return;
        }
        final CalendarEvent model = new CalendarEvent();
        // A positive rowId wins over eventId as the row to delete.
        model.id = rowId > 0 ? rowId : eventId;
        model.calendarId = calendarId;
        model.ownerEmail = calendarOwner;
        model.accountType = accountType;
        model.accountName = accountName;
        model.title = title;
        model.notes = description;
        model.location = location;
        // For a series the first occurrence's start is read from the row, while startTime stays
        // the chosen occurrence: with DTSTART 1000 and startTime 5000, 5000 > 1000 lets "this and
        // following" cut the series.
        model.startMillis = TextUtils.isEmpty(rrule) ? startTime : loadSeriesStart(model.id, startTime);
        model.endMillis = endTime;
        model.allDay = allDay;
        model.timezone = timezone;
        model.hasAttendees = hasAttendees;
        model.rrule = rrule;
        model.originalId = recurrenceId;
        confirmAndRemove(model, startTime, endTime, which, onDeleted);
    }

    /**
     * Returns the row's DTSTART, or the fallback when the query yields no cursor or no row.
     */
    private long loadSeriesStart(long id, long fallback) {
        final Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(Events.CONTENT_URI, id), new String[] {Events.DTSTART},
                null, null, null);
        if (c == null) {
            return fallback;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : fallback;
        } finally {
            c.close();
        }
    }

    private void confirmAndRemove(final CalendarEvent model, final long begin, final long end, int which,
            final Runnable onDeleted) {
        final long seriesStart = model.startMillis;
        // Without a parent no dialog can be shown, so -1 falls back to DELETE_ALL; for a series
        // that deletes everything without asking.
        if (which != -1 || parent == null) {
            remove(model, seriesStart, begin, end, which == -1 ? DELETE_ALL : which);
            // The callback runs right after the batch is handed off, not after the provider
            // finishes.
            if (onDeleted != null) {
                onDeleted.run();
            }
            return;
        }
        // Cancel has no listener, so it only dismisses: nothing is deleted and the callback
        // doesn't run.
        final AlertDialog.Builder builder = new AlertDialog.Builder(parent)
                .setTitle(R.string.delete_event_label)
                .setNegativeButton(R.string.cancel, null);
        if (TextUtils.isEmpty(model.rrule)) {
            builder.setMessage(R.string.delete_this_event_title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int w) {
                            // For a non-recurring event DELETE_ALL simply deletes its row.
                            remove(model, seriesStart, begin, end, DELETE_ALL);
                            if (onDeleted != null) {
                                onDeleted.run();
                            }
                        }
                    });
        } else {
            final CharSequence[] items = new CharSequence[] {
                    context.getText(R.string.modify_event),
                    context.getText(R.string.modify_all_following),
                    context.getText(R.string.modify_all)};
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int w) {
                    // The clicked index w is used directly as the scope constant.
                    remove(model, seriesStart, begin, end, w);
                    if (onDeleted != null) {
                        onDeleted.run();
                    }
                }
            });
        }
        // Kept so that deleteEvent can tell whether a dialog is still showing.
        dialog = builder.create();
        dialog.show();
    }
}
