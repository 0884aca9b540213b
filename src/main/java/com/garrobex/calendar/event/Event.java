/*
 * Loads the calendar instances of a range of julian days from the calendar provider, keeps those
 * that touch the range, and fills in the calendar owner's attendee status from a second, batched
 * query on the attendees table. loadEvents calls queryInstances, which limits rows to visible
 * calendars and passes the URI through AfwUtils. It then hands the cursor to
 * buildEventsFromCursor, which turns each row into an Event through fromCursor and passes events
 * with attendees to loadAttendeeStatuses. buildEventsFromCursor stores the no-title label and
 * default color in static fields that fromCursor reads, so fromCursor called before it sees null
 * and 0. The instance methods compare events by time for upcoming, in-progress, overlap and
 * duplicate checks.
 */
package com.garrobex.calendar.event;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Pair;

import com.garrobex.calendar.AfwUtils;
import com.garrobex.calendar.CalendarProjections;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.common.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** An event instance loaded from the calendar provider. */
public class Event {

    private static final String TAG = "Event";

    /**
     * Instances are sorted by begin time, then longer events first when begin times match, then by
     * the title order from AfwUtils.
     */
    private static final String SORT_ORDER = CalendarContract.Instances.BEGIN + " ASC, "
            + CalendarContract.Instances.END + " DESC, " + AfwUtils.titleSortOrder + " ASC";

    /**
     * The column order matters: loadAttendeeStatuses reads event id at index 1, email at 2 and
     * status at 3.
     */
    public static final String[] ATTENDEE_PROJECTION = {
            CalendarContract.Attendees._ID,
            CalendarContract.Attendees.EVENT_ID,
            CalendarContract.Attendees.ATTENDEE_EMAIL,
            CalendarContract.Attendees.ATTENDEE_STATUS
    };

    /**
     * getCalendarAccountNames reads the calendar id at index 0 and the account name at index 1.
     */
    public static final String[] CALENDAR_PROJECTION = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME
    };

    /**
     * Set from resources in buildEventsFromCursor and read by fromCursor for rows with an empty
     * title or a null color.
     */
    private static String noTitleLabel;
    private static int defaultColor;

    //description
    public long id; //the instance id.
    /**
     * Nonzero marks the instance as an exception (see isException).
     */
    public long originalTime;
    /**
     * createEmpty sets -1, and fromCursor leaves it null when the cursor has no "_PID_" column;
     * buildEventsFromCursor treats both as missing.
     */
    public Long parentId;
    public long calendarId;
    public int color;
    public CharSequence title;
    public CharSequence location;
    public String calendarName;
    /**
     * The value 1 excludes the event from isUpcoming.
     */
    public int eventStatus;

    //status
    public boolean declined;    // true means the calendar owner declined this event
    /**
     * Stays 0 unless loadAttendeeStatuses finds an attendee row whose email matches the account
     * name of the event's calendar.
     */
    public int attendeeStatus;  // our status for this event
    public long endTime;
    public long beginTime;
    /**
     * A nonzero count puts the event id into the attendee status lookup.
     */
    public int attendeeCount;

    //timing
    public int startDay; //julian day
    public int endDay; //julian day
    public int startMinute;
    public int endMinute;
    public boolean allDay;

    //alert info
    public boolean hasAlarm;
    public boolean isException;
    public boolean hasDetails;

    // 1 when the id was taken from the row's own id column
    public int synthetic;

    /**
     * Every field is zero, null or false except parentId, which is -1 rather than the null that
     * fromCursor leaves when the column is absent.
     */
    public static Event createEmpty() {
        Event event = new Event();
        event.id = 0L;
        event.originalTime = 0L;
        event.parentId = -1L;
        event.calendarId = 0L;
        event.title = null;
        event.color = 0;
        event.eventStatus = 0;
        event.declined = false;
        event.location = null;
        event.allDay = false;
        event.startDay = 0;
        event.endDay = 0;
        event.startMinute = 0;
        event.endMinute = 0;
        event.beginTime = 0L;
        event.endTime = 0L;
        event.hasAlarm = false;
        event.hasDetails = false;
        event.isException = false;
        event.attendeeCount = 0;
        event.attendeeStatus = 0;
        event.synthetic = 0;
        return event;
    }

    /**
     * Loads the event instances of the given days and then the calendar
     * owner's attendee status for them.
     *
     * @param events cleared and filled with the instances of the days of interest
     * @param startDay first julian day of interest
     * @param numDays number of days of interest
     * @param requestId the events are only built if this matches currentRequestId
     * @param assignParent whether a missing parent id is filled in
     */
    public static void loadEvents(Context context, ArrayList<Event> events, int startDay, int numDays,
            int requestId, AtomicInteger currentRequestId, boolean assignParent) {
        Logger.debug(TAG, "+loadEvents");

        // Cleared first, so a request that turns out to be stale returns with an empty list.
        events.clear();
        // The end day is inclusive: startDay 100 with numDays 7 gives endDay 106.
        int endDay = startDay + numDays - 1;

        String where = null;
        String[] params = null;

        Cursor cursor = null;
        try {
            boolean hideDeclined = Preferences.getSharedPreferences(context)
                    .getBoolean("preferences_hide_declined", false);

            // params stays null, so queryInstances ends up with only its own visibility argument.
            if (hideDeclined) {
                where = CalendarContract.Instances.SELF_ATTENDEE_STATUS + "!="
                        + CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
            }

            cursor = queryInstances(context, CalendarProjections.Instances.PROJECTION, startDay, endDay, where,
                    params, SORT_ORDER);

            // Checked after the query returns, so a newer request started in the meantime discards
            // this result; the finally block still closes the cursor.
            if (requestId != currentRequestId.get()) {
                return;
            }

            // assignParent arrives as the isAdaption flag.
            buildEventsFromCursor(events, cursor, context, startDay, endDay, assignParent);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            Logger.debug(TAG, "-loadEvents");
        }

    }

    /**
     * Adds the visible-calendars condition to any caller filter and queries instances by day,
     * using the begin-time order when sortOrder is null.
     */
    private static final Cursor queryInstances(Context context, String[] projection,
            int startDay, int endDay, String where, String[] args, String sortOrder) {

        String visibilityWhere = CalendarContract.Calendars.VISIBLE + "=?";
        String[] visibilityArgs = new String[] {"1"};

        String defaultSortOrder = CalendarContract.Instances.BEGIN + " ASC";

        Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        // The start and end julian days become path segments of the by-day URI, which selects
        // instances touching those days.
        ContentUris.appendId(builder, startDay);
        ContentUris.appendId(builder, endDay);

        // The caller's clause is wrapped in parentheses so that an OR inside it cannot bypass the
        // visibility condition.
        if (!TextUtils.isEmpty(where)) {

            // AND clause to filter by visibility
            where = "(" + where + ") AND " + visibilityWhere;

            if (args != null && args.length > 0) {
                // The caller's placeholders come before the visibility placeholder in the clause,
                // so its value goes last; e.g. {"a"} becomes {"a", "1"}.
                args = Arrays.copyOf(args, args.length + 1);
                args[args.length - 1] = visibilityArgs[0];

            } else {
                args = visibilityArgs;
            }

        } else {

            // filter by visibility only
            where = visibilityWhere;

            args = visibilityArgs;
        }

        Uri uri = builder.build();

        // filter the request by current profile constraints
        uri = AfwUtils.buildCalendarUri(context, uri);

        // The resolver can return null; buildEventsFromCursor checks for it.
        return context.getContentResolver().query(uri,
                projection, where, args, (sortOrder != null) ? sortOrder : defaultSortOrder);
    }

    /**
     * Builds the events of the given days from the cursor, then loads the
     * calendar owner's attendee status for events with attendees.
     */
    public static void buildEventsFromCursor(ArrayList<Event> events, Cursor cursor, Context context,
            int startDay, int endDay, boolean isAdaption) {

        // On a null or empty cursor the list stays unchanged and no attendee lookup runs.
        if (cursor == null || events == null) {
            Logger.error(TAG, "buildEventsFromCursor: null cursor or null events list!");
            return;
        } else if (cursor.getCount() == 0) {
            Logger.debug(TAG, "no events found");
            return;
        }

        ArrayList<Long> eventIds = new ArrayList<>();

        Resources res = context.getResources();
        // These statics must be set before the first fromCursor call in the loop below.
        noTitleLabel = res.getString(R.string.no_title_label);
        defaultColor = res.getColor(R.color.event_center);

        // Rewinds to before the first row so the loop reads every row even if the cursor was
        // already moved.
        cursor.moveToPosition(-1);

        // with a single profile every event gets the current profile id
        long singleProfileId = -1;
        // With a single profile its id is fetched once for all rows instead of once per row.
        if (isAdaption && AfwUtils.hasSingleProfile(context)) {
            singleProfileId = AfwUtils.getCurrentProfileId(context);
        }

        while (cursor.moveToNext()) {
            Event event = Event.fromCursor(cursor);

            // A null parentId (no "_PID_" column) and -1 are both treated as missing.
            if ((event.parentId == null || event.parentId == -1) && isAdaption) {
                if (singleProfileId == -1) {
                    event.parentId = AfwUtils.getProfileIdFromCursor(context, cursor);
                } else {
                    event.parentId = singleProfileId;
                }
            }

            // Keeps events whose days overlap the inclusive range; for a range of 10 to 16, days 8
            // to 10 are kept and days 17 to 18 are dropped.
            if (event.startDay <= endDay && event.endDay >= startDay) {
                events.add(event);
                if (event.attendeeCount != 0) {
                    eventIds.add(event.id);
                }
            }
        }

        // Called even when no event has attendees; it then returns at once.
        loadAttendeeStatuses(context, events, eventIds);
    }

    /**
     * Queries the attendee rows of the given event ids in batches and sets attendeeStatus on each
     * event that has a row for its calendar's account name; the events are left unchanged when
     * there are no ids, no account names or no rows.
     */
    public static void loadAttendeeStatuses(Context context, ArrayList<Event> events, ArrayList<Long> eventIds) {

        Logger.debug(TAG, "getCalendarOwnerAttendeeStatus");
        if (eventIds.isEmpty()) {
            Logger.debug(TAG, "no events");
            return;
        }

        // A calendar id to account name mapping
        HashMap<Long, String> calendarEmails = getCalendarAccountNames(context);
        // Without account names no attendee row can be matched to the owner, so the lookup stops
        // here.
        if (calendarEmails.isEmpty()) {
            Logger.warn(TAG, "Could not find any calendar emails");
            return;
        }

        // Keys join event id and attendee email with a dot; event 42 gives "42." followed by the
        // email.
        HashMap<String, Integer> attendeeStatuses = new HashMap<String, Integer>();

        //break up huge requests into batches of at most 950 ids
        ArrayList<Pair<Integer, Integer>> limits = CalendarUtils2.splitIntoRanges(950, eventIds.size());
        // Each pair is used as the inclusive start and exclusive end of a subList of eventIds.
        for (int i = 0; i < limits.size(); i++) {

            List<Long> batch = eventIds.subList(limits.get(i).first, limits.get(i).second);

            StringBuilder where = new StringBuilder(CalendarContract.Attendees.EVENT_ID)
                    .append(" IN (")
                    .append(CalendarUtils2.makePlaceholders(batch.size()))
                    .append(')');

            // One string argument per placeholder in the IN clause, in the same order.
            String[] args = new String[batch.size()];
            for (int ix = 0; ix < batch.size(); ix++) {
                args[ix] = "" + batch.get(ix);
            }

            // With no sort order, a later row with the same event and email overwrites an earlier
            // one in the map.
            Cursor cursor = context.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI,
                    ATTENDEE_PROJECTION, where.toString(), args, null);
            try {

                while (cursor.moveToNext()) {
                    long eventId = cursor.getLong(1);
                    String attendeeEmail = cursor.getString(2);
                    int attendeeStatus = cursor.getInt(3);

                    StringBuilder key = new StringBuilder("" + eventId)
                            .append(".").append(attendeeEmail);

                    attendeeStatuses.put(key.toString(), attendeeStatus);
                }

            } finally {
                cursor.close();
            }
        }

        if (attendeeStatuses.isEmpty()) {
            Logger.debug(TAG, "no attendee statuses to update");
            return;
        }

        // The key is rebuilt from the event id and its calendar's account name; if no attendee row
        // matches, attendeeStatus keeps its current value.
        for (Event e : events) {
            if (eventIds.contains(e.id)) {
                if (calendarEmails.containsKey(e.calendarId)) {
                    StringBuilder key = new StringBuilder(e.id + ".")
                            .append(calendarEmails.get(e.calendarId));

                    if (attendeeStatuses.containsKey(key.toString())) {
                        e.attendeeStatus = attendeeStatuses.get(key.toString());
                    }
                }
            }
        }
    }

    /**
     * Gets the account name of each calendar.
     *
     * @param context The App Context.
     * @return The account names, keyed by calendar Id.
     */
    public static HashMap<Long, String> getCalendarAccountNames(final Context context) {
        // Calendars with a null or empty account name are logged and left out, so the map can be
        // empty.
        HashMap<Long, String> calendarAccountNames = new HashMap<Long, String>();
        // No selection is given, so every calendar the resolver returns is read.
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                CALENDAR_PROJECTION,
                null,
                null,
                null);
        try {
            while (cursor.moveToNext()) {
                long calendarId = cursor.getLong(0);
                String accountName = cursor.getString(1);

                if (accountName != null && accountName.length() > 0) {
                    calendarAccountNames.put(calendarId, accountName);
                } else {
                    Logger.error(TAG, "Found invalid account name for calendar: %d", calendarId);
                }
            }
        } finally {
            cursor.close();
        }

        return calendarAccountNames;
    }

    /**
     * Reads columns by fixed index, so the indexes must match the order of
     * CalendarProjections.Instances.PROJECTION.
     */
    public static Event fromCursor(Cursor cursor) {
        Event event = new Event();

        event.id = cursor.getLong(1);

        // The synthetic flag set here lets equals tell a row-id event from a real event with the
        // same id.
        if (event.id == -2L) {
            //no event id in column 1, use the row's own id from column 0
            event.id = cursor.getLong(0);
            event.synthetic = 1;
        } else {
            event.synthetic = 0;
        }

        event.originalTime = cursor.getLong(15);
        event.calendarId = cursor.getLong(3); //column 3 is the calendar id

        //column 17 is the event status
        event.eventStatus = cursor.getInt(17);
        //column 21 is the self attendee status
        event.declined = cursor.getInt(21) == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;

        event.title = cursor.getString(4); //column 4 is title
        event.location = cursor.getString(5); //column 5 is the location
        event.allDay = cursor.getInt(6) != 0; //column 6 is allday
        event.calendarName = cursor.getString(16); //column 16 is calendar display name
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent,
            // which leaves parentId null.
            event.parentId = cursor.getLong(cursor.getColumnIndexOrThrow("_PID_"));
        } catch (IllegalArgumentException e) {
            // leave null
        }

        // noTitleLabel is null unless buildEventsFromCursor has run.
        if (event.title == null || event.title.length() == 0) {
            event.title = noTitleLabel;
        }

        // A null color column gives defaultColor instead of the 0 that getInt would return.
        if (!cursor.isNull(2)) {    //column 2 is color
            event.color = cursor.getInt(2);
        } else {
            event.color = defaultColor;
        }

        long startMillis = cursor.getLong(7); //column 7 is begin
        long endMillis = cursor.getLong(8); //column 8 is end
        event.beginTime = startMillis;
        event.startMinute = cursor.getInt(11); //column 11 is start minute
        event.startDay = cursor.getInt(9); //column 9 is start julian day
        event.endTime = endMillis;
        event.endMinute = cursor.getInt(12); //column 12 is end minute
        event.endDay = cursor.getInt(10); //column 10 is end julian day
        event.hasAlarm = cursor.getInt(18) != 0; //column 18 is hasalarm

        //column 13 is description, column 14 is location
        String description = cursor.getString(13);
        String location = cursor.getString(14);

        // Details count when either column 13 or column 14 is non-empty; column 5, the value
        // stored in location, plays no part here.
        event.hasDetails = !TextUtils.isEmpty(description) || !TextUtils.isEmpty(location);

        event.isException = event.originalTime != 0;

        event.attendeeCount = cursor.getInt(19); //column 19 is attendee count

        // the attendee status is looked up later in loadAttendeeStatuses
        event.attendeeStatus = 0;

        return event;
    }

    /**
     * Mixes id, parentId (null as 0) and beginTime, folding the high 32 bits of each long into the
     * low ones; synthetic is left out, which still gives equal events equal hashes.
     */
    @Override
    public int hashCode() {
        int result = 1;

        long parentId = 0;
        if (this.parentId != null) {
            parentId = this.parentId.longValue();
        }

        result = 37 * result + (int) (this.id ^ (this.id >>> 32));
        result = 37 * result + (int) (parentId ^ (parentId >>> 32));
        result = 37 * result + (int) (this.beginTime ^ (this.beginTime >>> 32));
        return result;
    }

    /**
     * A null parentId counts as 0, so null and 0 compare equal, while -1 differs from both.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Event) {

            if (o == this) {
                return true;
            }

            Event event = (Event) o;

            long parentId = 0;
            if (this.parentId != null) {
                parentId = this.parentId.longValue();
            }

            long otherParentId = 0;
            if (event.parentId != null) {
                otherParentId = event.parentId.longValue();
            }

            return this.id == event.id
                    && parentId == otherParentId
                    && this.beginTime == event.beginTime
                    && this.synthetic == event.synthetic;
        }

        return false;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    /**
     * For all-day events this returns the start of julian day startDay in the default time zone,
     * ignoring the stored begin time.
     */
    public long getStartMillis() {
        if (allDay) {
            Time time = new Time();
            time.setJulianDay(startDay);
            return time.toMillis(true);
        }
        return beginTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * For all-day events this is the start of endDay, not its end.
     */
    public long getEndMillis() {
        if (allDay) {
            Time time = new Time();
            time.setJulianDay(endDay);
            return time.toMillis(true);
        }
        return endTime;
    }

    public boolean isLongEvent() {
        return spansDay(this.allDay, this.beginTime, this.endTime);
    }

    /**
     * True for all-day events or for spans of at least 24 hours; 09:00 to 09:00 the next day is
     * exactly DAY_IN_MILLIS and counts.
     */
    public static boolean spansDay(boolean allDay, long beginTime, long endTime) {
        return allDay || (endTime - beginTime) >= DateUtils.DAY_IN_MILLIS;
    }

    /** Event is not all day, has no event status 1 and has not ended. */
    public boolean isUpcoming(long searchTime) {
        // Also false once endsAfter reports that the event has ended.
        return !this.allDay && this.eventStatus != 1 && !endsAfter(searchTime);
    }

    /** Event has started and has not ended. */
    public boolean isInProgressAt(long searchTime) {
        // The start is inclusive; for non-all-day events the end is inclusive too, because
        // endsAfter only fails when the end is before searchTime.
        return searchTime >= getStartMillis() && !endsAfter(searchTime);
    }

    /** Event has ended before searchTime. */
    public boolean endsAfter(long searchTime) {
        // All-day events compare the UTC julian day of searchTime with endDay, so the event counts
        // as ended only from the day after endDay.
        if (this.allDay) {
            return Time.getJulianDay(searchTime, 0) > this.endDay;
        } else {
            return getEndMillis() < searchTime;
        }
    }

    /**
     * True when this event is upcoming and another upcoming event with a different id starts
     * exactly at this endTime or ends exactly at this beginTime.
     */
    public boolean hasDuplicate(List<Event> events, long searchTime) {
        if (isUpcoming(searchTime)) {
            for (Event e : events) {
                if (e.id != this.id && e.isUpcoming(searchTime)) {
                    if (e.getStartMillis() == this.endTime || e.getEndMillis() == this.beginTime) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * The interval tests are half-open: with this event at 10:00-11:00, e at 10:30-12:00 overlaps,
     * but e at 11:00-12:00 does not. Only e must be upcoming here.
     */
    public boolean overlaps(Event e, long today) {
        if ((e.id != this.id) && e.isUpcoming(today)) {
            return (e.getStartMillis() >= this.beginTime && e.getStartMillis() < this.endTime)
                    || (e.getEndMillis() > this.beginTime && e.getEndMillis() <= this.endTime)
                    || (this.beginTime >= e.getStartMillis() && this.beginTime < e.getEndMillis())
                    || (this.endTime > e.getStartMillis() && this.endTime <= e.getEndMillis());
        }

        return false;
    }

    /**
     * True on the first overlapping event, and only when this event is upcoming.
     */
    public boolean overlapsAny(List<Event> events, long searchTime) {
        if (isUpcoming(searchTime)) {
            for (Event e : events) {
                if (overlaps(e, searchTime)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * False without details; otherwise false only if an event with the same id and details ends
     * later. The strict comparison keeps this event from ruling itself out when it is in the list.
     */
    public boolean isLatestVersion(List<Event> events) {
        if (this.hasDetails) {
            for (Event e : events) {
                if (e.id == this.id) {
                    if (e.hasDetails && e.endTime > this.endTime) {
                        return false;
                    }
                }
            }
            return true;
        }

        return false;
    }
}
