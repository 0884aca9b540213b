/*
 * Converts Calendar Provider instance rows, carried as ContentValues, into field values and
 * defines the shared behaviour of calendar instance objects built on them. Most static read
 * helpers return a fallback when a column is missing, such as zero, false, the current time, a
 * localized title, a theme colour or a value derived from the start or end time. Subclasses supply
 * the abstract getters, and equality, hashing, ordering, toString and the overlap and conflict
 * checks are all built on those getters. Whether the event has attendees is answered
 * asynchronously by the nested AttendeeQuery, which stores the result in the instance's
 * hasAttendees field and then answers every callback that was waiting. One static recurrence
 * parser is shared by all instances, and its fields are overwritten by each parse.
 */
package com.garrobex.calendar.entity.instance;

import static com.garrobex.common.ui.util.Preconditions.checkNotEmptyString;
import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;

import com.android.calendarcommon2.EventRecurrence;
import com.garrobex.calendar.R;
import com.garrobex.calendar.account.AccountUtils;
import com.garrobex.calendar.ActivityDataManager;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.entity.calendar.AbstractCalendar;
import com.garrobex.calendar.event.Event;
import com.garrobex.theme.ThemeManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;

/**
 * An Instance is a snapshot of an event for a given profile id. It's what you get when you perform
 * a query on the Instances table in the Calendar Provider.
 * <p>
 * It may represent one of the following:
 * <ul>
 * <li>A single, once off event
 * <li>A recurring event, on a specific date
 * <li>A single instance of a repeat meeting (ie a child of a recurring event)
 * <li>A single instance of a recurring event that has been modified (ie a parent of a recurring
 * event)
 * </ul>
 */
public abstract class AbstractInstance implements Comparable {

    /**
     * Milliseconds of uptime captured once in the constructor; SystemClock.uptimeMillis does not
     * jump when the wall clock is changed, though it stops counting during deep sleep.
     */
    private final long creationTime;
    private static final String LOG_TAG = "AbstractInstance";
    /**
     * Created lazily on the first fetchHasAttendees that misses the cache, then reused, so
     * requests made while a query is running join that query.
     */
    private AttendeeQuery attendeeQuery;
    /**
     * Null means attendee presence is not yet known. AttendeeQuery.onQueryComplete fills it in,
     * after which fetchHasAttendees answers from it without querying.
     */
    private Boolean hasAttendees;
    /**
     * One parser is shared by all instances. parse() leaves its result in the parser's fields, and
     * isYearlyRecurrence reads them straight afterwards.
     */
    private static final EventRecurrence recurrenceParser = new EventRecurrence();

    public AbstractInstance() {
        creationTime = SystemClock.uptimeMillis();
    }

    /**
     * The cast throws ClassCastException for any other type. Natural ordering is therefore the
     * chronological one: all-day first, then start, end and effective colour.
     */
    @Override
    public int compareTo(Object other) {
        return compareChronologically((AbstractInstance) other);
    }

    /**
     * Like most read helpers, a missing or non-integer column yields a fallback, here 0, and a
     * warning is logged.
     */
    public static int readType(final ContentValues in) {
        checkNotNull(in);
        final Integer type = in.getAsInteger("com.garrobex.calendar.entity.instance.TYPE");
        if (type == null) {
            LogUtils.warn(LOG_TAG, "Had to generate a default type");
            return 0;
        }
        return type;
    }

    public static long readProfileId(final ContentValues in) {
        checkNotNull(in);
        final Long profileId = in.getAsLong("com.garrobex.extras.profile.id");
        if (profileId == null) {
            LogUtils.warn(LOG_TAG, "Had to generate a default profile id");
            return 0;
        }
        return profileId;
    }

    public static long readEventId(final ContentValues in) {
        checkNotNull(in);
        final Long eventId = in.getAsLong("event_id");
        if (eventId == null) {
            LogUtils.warn(LOG_TAG, "Had to generate a default event id");
            return 0;
        }
        return eventId;
    }

    /**
     * A missing begin falls back to the wall-clock time of the call, so two reads of the same
     * incomplete ContentValues can return different values.
     */
    public static long readStartMillis(final ContentValues in) {
        checkNotNull(in);

        final Long startUtcMillis = in.getAsLong("begin");
        if (startUtcMillis == null) {
            LogUtils.warn(LOG_TAG, "Had to generate a default startUTCMillis");
            return System.currentTimeMillis();
        }
        return startUtcMillis;
    }

    public static long readId(final ContentValues in) {
        checkNotNull(in);

        final Long id = in.getAsLong("com.garrobex.calendar.entity.instance.ID");
        if (id == null) {
            LogUtils.warn(LOG_TAG, "Had to generate a default id");
            return 0;
        }
        return id;
    }

    /**
     * Null and empty titles are both replaced by the localized no-title string.
     */
    public static String readTitle(final Context context, final ContentValues in) {
        checkNotNull(context);
        checkNotNull(in);
        final String title = in.getAsString("title");
        if (TextUtils.isEmpty(title)) {
            LogUtils.debug(LOG_TAG, "Had to generate a default title");
            return context.getString(R.string.no_title_label);
        }
        return title;
    }

    /**
     * Only a missing column gets the theme's primary colour, with light_colourPrimary as the
     * resource fallback. An explicit 0 is kept, and getEffectiveColour later reads 0 as "use the
     * calendar's colour".
     */
    public static int readColour(final Context context, final ContentValues in) {
        checkNotNull(context);
        checkNotNull(in);

        final Integer colour = in.getAsInteger("eventColor");
        if (colour == null) {
            LogUtils.debug(LOG_TAG, "Had to generate a default colour");
            final ThemeManager themeManager = ThemeManager.getInstance(context);
            return themeManager.getThemeColor(context, R.attr.colorPrimary,
                R.color.light_colourPrimary);
        }
        return colour;
    }

    public static boolean readAllDay(final ContentValues in) {
        checkNotNull(in);
        final Boolean isAllDay = in.getAsBoolean("allDay");
        if (isAllDay == null) {
            LogUtils.debug(LOG_TAG, "Had to generate a default isAllDay");
            return false;
        }
        return isAllDay;
    }

    /**
     * As with the start, a missing end becomes the time of the call.
     */
    public static long readEndMillis(final ContentValues in) {
        checkNotNull(in);

        final Long end = in.getAsLong("end");
        if (end == null) {
            LogUtils.debug(LOG_TAG, "Had to generate a default endUTCMillis");
            return System.currentTimeMillis();
        }
        return end;
    }

    /**
     * A missing startDay is derived from the begin time through toJulianDay; begin 86400000 gives
     * day 2440589. If begin is also missing, the current time is used instead.
     */
    public static int readStartDay(final ContentValues in) {
        checkNotNull(in);

        final Integer startDay = in.getAsInteger("startDay");
        if (startDay == null) {
            LogUtils.debug(LOG_TAG, "Had to generate a default startDay");
            return toJulianDay(readStartMillis(in));
        }
        return startDay;
    }

    public static int readEndDay(final ContentValues in) {
        checkNotNull(in);

        final Integer endDay = in.getAsInteger("endDay");
        if (endDay == null) {
            LogUtils.debug(LOG_TAG, "Had to generate a default endDay");
            return toJulianDay(readEndMillis(in));
        }
        return endDay;
    }

    /**
     * The fallback is computed in UTC, not in the local zone. Begin 5400000 ms is 01:30 UTC, so it
     * gives 1 * 60 + 30 = 90.
     */
    public static int readStartMinute(final ContentValues in) {
        checkNotNull(in);

        final Integer startMinute = in.getAsInteger("startMinute");
        if (startMinute == null) {
            LogUtils.debug(LOG_TAG, "Had to generate a default startMinute");
            GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis( readStartMillis(in) );
            return calendar.get(GregorianCalendar.HOUR_OF_DAY) * 60 + calendar.get(GregorianCalendar.MINUTE);
        }
        return startMinute;
    }

    /**
     * Same UTC minute-of-day calculation as readStartMinute, applied to the end time.
     */
    public static int readEndMinute(final ContentValues in) {
        checkNotNull(in);

        final Integer endMinute = in.getAsInteger("endMinute");
        if (endMinute == null) {
            LogUtils.debug(LOG_TAG, "Had to generate a default endMinute");
            GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(readEndMillis(in));
            return calendar.get(GregorianCalendar.HOUR_OF_DAY) * 60 + calendar.get(GregorianCalendar.MINUTE);
        }
        return endMinute;
    }

    /**
     * No fallback: the result may be null, which isRecurring treats as not recurring.
     */
    public static String readRrule(final ContentValues in) {
        checkNotNull(in);
        final String rrule = in.getAsString("rrule");
        return rrule;
    }

    /**
     * 0 is the fallback and also the value hasOriginal reads as "no original event".
     */
    public static long readOriginalId(final ContentValues in) {
        checkNotNull(in);

        final Long originalId = in.getAsLong("original_id");
        if (originalId == null) {
            LogUtils.debug(LOG_TAG, "Had to generate a default originalId");
            return 0;
        }
        return originalId;
    }

    public static long readCalendarId(final ContentValues in) {
        checkNotNull(in);

        final Long calendarId = in.getAsLong("calendar_id");
        if (calendarId == null) {
            LogUtils.debug(LOG_TAG, "Had to generate a default calendarId");
            return 0;
        }
        return calendarId;
    }

    /**
     * No fallback; a missing location is returned as null.
     */
    public static String readLocation(final ContentValues in) {
        checkNotNull(in);
        final String location = in.getAsString("eventLocation");
        return location;
    }

    /**
     * A null or empty organizer is replaced with the default account name from AccountUtils.
     */
    public static String readOrganizer(final Context context, final ContentValues in) {
        checkNotNull(context);
        checkNotNull(in);

        final String organizer = in.getAsString("organizer");
        if (TextUtils.isEmpty(organizer)) {
            LogUtils.debug(LOG_TAG, "Had to generate a default organiser");
            return AccountUtils.getDefaultAccountName(context);
        }
        return organizer;
    }

    /**
     * The fallback 0 differs from AVAILABILITY_FREE, so endsOnOrAfter treats an instance with no
     * availability as busy.
     */
    public static int readAvailability(final ContentValues in) {
        checkNotNull(in);

        final Integer availability = in.getAsInteger("availability");
        if (availability == null) {
            return 0;
        }
        return availability;
    }

    public static int readEventStatus(final ContentValues in) {
        checkNotNull(in);

        final Integer eventStatus = in.getAsInteger("eventStatus");
        if (eventStatus == null) {
            return 0;
        }
        return eventStatus;
    }

    /**
     * The fallback 0 differs from ATTENDEE_STATUS_DECLINED, so isDeclined is false for it.
     */
    public static int readSelfAttendeeStatus(final ContentValues in) {
        checkNotNull(in);

        final Integer selfAttendeeStatus = in.getAsInteger("selfAttendeeStatus");
        if (selfAttendeeStatus == null) {
            return 0;
        }
        return selfAttendeeStatus;
    }

    /**
     * The fallback 0 differs from ACCESS_PRIVATE, so isPrivate is false for it.
     */
    public static int readAccessLevel(final ContentValues in) {
        checkNotNull(in);

        final Integer accessLevel = in.getAsInteger("accessLevel");
        if (accessLevel == null) {
            return 0;
        }
        return accessLevel;
    }

    public static boolean readHasAlarm(final ContentValues in) {
        checkNotNull(in);

        final Boolean hasAlarm = in.getAsBoolean("hasAlarm");
        if (hasAlarm == null) {
            return false;
        }
        return hasAlarm;
    }

    public static boolean readHasAttachments(final ContentValues in) {
        checkNotNull(in);

        final Boolean hasAttachment = in.getAsBoolean("com.garrobex.calendar.entity.instance.HAS_ATTACHMENTS");
        if (hasAttachment == null) {
            return false;
        }
        return hasAttachment;
    }

    /**
     * Empty input is rejected by checkNotEmptyString before parsing. A format error is only
     * logged, so callers go on to read the shared parser's fields whether or not parsing
     * succeeded.
     */
    private static void parseRecurrenceRule(final String recurrenceRule) {
        checkNotEmptyString(recurrenceRule);
        try {
            recurrenceParser.parse(recurrenceRule);
        } catch (EventRecurrence.InvalidFormatException e) {
            LogUtils.warnWithThrowable(LOG_TAG, e, "Had a problem parsing this recurrence rule %s",
                recurrenceRule);
        }
    }

    /**
     * Reads freq from the shared static parser straight after parsing. The result is only
     * meaningful until the next parse replaces those fields.
     */
    public static boolean isYearlyRecurrence(final String sourceString) {
        parseRecurrenceRule(sourceString);
        return recurrenceParser.freq == EventRecurrence.YEARLY;
    }
    
    /**
     * Integer division drops the time of day, and the half day is rounded up. For example,
     * 86400000 ms gives 1 + 2440587.5 = 2440588.5, which becomes 2440589.
     */
    private static int toJulianDay(final long in) {
        // Guava's checkArgument throws IllegalArgumentException for times before the epoch, so the
        // derived startDay and endDay fallbacks are never for days before 1970.
        com.google.common.base.Preconditions.checkArgument(in >= 0);
        // Whole days since the epoch plus the Julian date of the epoch.
        return (int) Math.round(in / 86400000L + 2.4405875E06);
    }

    public abstract int getType();

    public abstract String getLocation();

    public abstract String getTitle();

    public abstract long getEventId();

    public abstract boolean isAllDay();

    public abstract boolean hasAttachments();

    public abstract long getId();

    public abstract long getStartMillis();

    public abstract long getEndMillis();

    public abstract int getStartDay();

    public abstract int getEndDay();

    /**
     * Whether the instance ended before now. An all-day instance ends at UTC midnight, so it is
     * compared by its last day in the given zone instead.
     */
    public boolean hasEndedBefore(final long now, final TimeZone timeZone) {
        // getOffset returns milliseconds and Time.getJulianDay expects seconds, hence the division
        // by 1000; a +2h zone gives 7200000 / 1000 = 7200. An all-day instance whose end day is
        // today's Julian day has not ended yet.
        return isAllDay() ? getEndDay() < Time.getJulianDay(now, timeZone.getOffset(now) / 1000) : getEndMillis() < now;
    }

    public abstract int getStartMinute();

    public abstract int getEndMinute();

    public abstract String getRrule();

    public abstract long getOriginalId();

    public abstract long getCalendarId();

    public abstract String getOrganizer();

    public abstract int getAvailability();

    public abstract int getEventStatus();

    public abstract int getSelfAttendeeStatus();

    public abstract int getAccessLevel();

    public abstract boolean hasAlarm();

    public abstract InstanceKey getInstanceKey();

    public abstract AbstractCalendar getCalendar();

    public abstract long getProfileId();

    public abstract int getColour();

    /**
     * Two instances are equal only when every listed getter matches, with titles, rrules,
     * locations and organizers compared by text. The calendar, the instance key and the effective
     * colour take no part.
     */
    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof AbstractInstance))
            return false;

        if (other == this)
            return true;

        final AbstractInstance instance = (AbstractInstance) other;
        return getType() == instance.getType()
            && getProfileId() == instance.getProfileId()
            && getEventId() == instance.getEventId()
            && getStartMillis() == instance.getStartMillis()
            && getId() == instance.getId()
            && TextUtils.equals(getTitle(), instance.getTitle())
            && getColour() == instance.getColour()
            && isAllDay() == instance.isAllDay()
            && getEndMillis() == instance.getEndMillis()
            && getStartDay() == instance.getStartDay()
            && getEndDay() == instance.getEndDay()
            && getStartMinute() == instance.getStartMinute()
            && getEndMinute() == instance.getEndMinute()
            && TextUtils.equals(getRrule(), instance.getRrule())
            && getOriginalId() == instance.getOriginalId()
            && getCalendarId() == instance.getCalendarId()
            && TextUtils.equals(getLocation(), instance.getLocation())
            && TextUtils.equals(getOrganizer(), instance.getOrganizer())
            && getAvailability() == instance.getAvailability()
            && getEventStatus() == instance.getEventStatus()
            && getSelfAttendeeStatus() == instance.getSelfAttendeeStatus()
            && getAccessLevel() == instance.getAccessLevel()
            && hasAlarm() == instance.hasAlarm()
            && hasAttachments() == instance.hasAttachments();
    }

    /**
     * Mixes type, profile id, event id, start and id with the usual 31 multiplier. All five are
     * compared in equals, so equal instances always hash alike, while instances that differ only
     * in other fields share a hash.
     */
    @Override
    public int hashCode() {
        int result = getType();
        // A long is folded into an int by XOR-ing its high and low halves. Profile id 5 folds to
        // 5, giving 31 * type + 5.
        result = 31 * result + (int) (getProfileId() ^ (getProfileId() >>> 32));
        result = 31 * result + (int) (getEventId() ^ (getEventId() >>> 32));
        result = 31 * result + (int) (getStartMillis() ^ (getStartMillis() >>> 32));
        result = 31 * result + (int) (getId() ^ (getId() >>> 32));
        return result;
    }

    @Override
    public String toString() {
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(getStartMillis());
        final String start = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-"
            + calendar.get(Calendar.DAY_OF_MONTH) + " @" + calendar.get(Calendar.HOUR_OF_DAY) + ":"
            + calendar.get(Calendar.MINUTE) + " (UTC)";
        final String title = LogUtils.sanitize(getTitle());
        calendar.setTimeInMillis(getEndMillis());
        final String end = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-"
            + calendar.get(Calendar.DAY_OF_MONTH) + " @" + calendar.get(Calendar.HOUR_OF_DAY) + ":"
            + calendar.get(Calendar.MINUTE) + " (UTC)";
        final String organiser = LogUtils.sanitize(getOrganizer());
        return "Instance profileId=" + getProfileId() + " | eventId=" + getEventId() + " | start=" + start
            + " | id=" + getId() + " | title=" + title + " | colour=" + getColour() + " | isAllDay="
            + isAllDay() + " | end=" + end + " | isRecurring=" + isRecurring() + " | originalId="
            + getOriginalId() + " | calendarId=" + getCalendarId() + " | organiser=" + organiser
            + " | availability=" + getAvailability() + " | eventStatus=" + getEventStatus()
            + " | selfAttendeeStatus=" + getSelfAttendeeStatus() + " | hasAttachments=" + hasAttachments();
    }

    /**
     * Returns 0 only when the all-day flag, start, end and effective colour all match. Instances
     * that equals treats as different can therefore compare as 0, and a sorted set would keep only
     * one of them.
     */
    public int compareChronologically(final AbstractInstance other) {
        checkNotNull(other);

        // All day events come first.
        final boolean thisIsAllDay = isAllDay();
        final boolean thatIsAllDay = other.isAllDay();
        if (thisIsAllDay && !thatIsAllDay) {
            return -1;
        }
        if (!thisIsAllDay && thatIsAllDay) {
            return 1;
        }

        // Earlier start time wins.
        final long thisStart = getStartMillis();
        final long thatStart = other.getStartMillis();
        if (thisStart < thatStart) {
            return -1;
        }
        if (thisStart > thatStart) {
            return 1;
        }

        // Shorter event wins.
        final long thisEnd = getEndMillis();
        final long thatEnd = other.getEndMillis();
        if (thisEnd < thatEnd) {
            return -1;
        }
        if (thisEnd > thatEnd) {
            return 1;
        }

        // Use colour as a last ditch random tiebreaker.
        final int thisColour = getEffectiveColour();
        final int thatColour = other.getEffectiveColour();
        if (thisColour < thatColour) {
            return -1;
        }
        if (thisColour > thatColour) {
            return 1;
        }
        return 0;
    }

    /**
     * Color.TRANSPARENT is 0, so an instance colour of 0 defers to the calendar's colour, and
     * getCalendar must then return non-null.
     */
    public int getEffectiveColour() {
        final int overrideColor = getColour();

        if (overrideColor != Color.TRANSPARENT) {
            return overrideColor;
        }
        return getCalendar().getColor();
    }

    public boolean isRecurring() {
        return !TextUtils.isEmpty(getRrule());
    }

    /**
     * Relies on readOriginalId's fallback of 0 meaning "no original".
     */
    public boolean hasOriginal() {
        return getOriginalId() != 0;
    }

    public boolean isDeclined() {
        return getSelfAttendeeStatus() == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
    }

    public boolean isPrivate() {
        return getAccessLevel() == CalendarContract.Events.ACCESS_PRIVATE;
    }

    /**
     * Detects touching edges, not general overlap: both instances must be timed, busy and still
     * current, and one must start exactly when the other ends. A 10:00–11:00 and B 11:00–12:00
     * give true; B 10:30–11:30 gives false here and is caught by isConflictingWith.
     */
    public boolean overlapsWith(final AbstractInstance other) {
        checkNotNull(other);
        // An instance compared with itself, or with an equal copy, is never reported.
        if (equals(other)) {
            return false;
        }
        // One "now" is taken so both end checks use the same moment.
        final GregorianCalendar now = new GregorianCalendar();
        return endsOnOrAfter(now)
            && other.endsOnOrAfter(now)
            && (getStartMillis() == other.getEndMillis() || getEndMillis() == other.getStartMillis());
    }

    /**
     * The self check comes first so the loop is skipped when this instance is already over,
     * all-day or free. A list that contains this instance is handled by the equals check in
     * overlapsWith.
     */
    public boolean overlapsAnyNow(final List<AbstractInstance> others) {
        checkNotNull(others);
        final GregorianCalendar now = new GregorianCalendar();
        if (endsOnOrAfter(now)) {
            for (final AbstractInstance sibling : others) {
                if (overlapsWith(sibling)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Treats the instances as half-open intervals: equal starts always conflict; otherwise the
     * earlier one must end strictly after the later one starts. A 10–11 and B 11–12 gives 11 > 11,
     * false, so no conflict.
     */
    public boolean isConflictingWith(final AbstractInstance other) {
        checkNotNull(other);
        if (equals(other)) {
            return false;
        }
        final GregorianCalendar now = new GregorianCalendar();
        if (!endsOnOrAfter(now) || !other.endsOnOrAfter(now)) {
            return false;
        }
        final long thisStart = getStartMillis();
        final long thatStart = other.getStartMillis();
        if (thisStart == thatStart) {
            return true;
        }
        if (thisStart < thatStart) {
            return getEndMillis() > thatStart;
        }
        return thisStart < other.getEndMillis();
    }

    /**
     * Returns true on the first sibling that conflicts. Siblings that are over, all-day or free
     * never conflict.
     */
    public boolean conflictsWithAny(final List<AbstractInstance> others) {
        checkNotNull(others);
        final GregorianCalendar now = new GregorianCalendar();
        if (endsOnOrAfter(now)) {
            for (final AbstractInstance sibling : others) {
                if (isConflictingWith(sibling)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Answers synchronously when the result is cached; otherwise the callback runs later from
     * onQueryComplete. The query holds this instance only weakly, so the query alone does not keep
     * the instance reachable.
     */
    public void fetchHasAttendees(final Context context, final AttendeesCallback callback) {
        checkNotNull(context);
        checkNotNull(callback);

        if (hasAttendees != null) {
            callback.onAttendeesChecked(hasAttendees);
            return;
        }

        if (attendeeQuery == null) {
            attendeeQuery = new AttendeeQuery(context, this);
        }
        attendeeQuery.queryAttendees(context, callback, getProfileId());
    }

    /**
     * All-day and free instances always return false, which keeps them out of every overlap and
     * conflict check. GregorianCalendar.compareTo compares milliseconds, so the time zone does not
     * matter, and an end exactly at the comparison time counts.
     */
    private boolean endsOnOrAfter(final GregorianCalendar comparison) {
        checkNotNull(comparison);
        if (isAllDay() || getAvailability() == CalendarContract.Events.AVAILABILITY_FREE) {
            return false;
        }
        final GregorianCalendar end = new GregorianCalendar();
        end.setTimeInMillis(getEndMillis());
        return end.compareTo(comparison) >= 0;
    }

    /**
     * Provide the result of an attendee query.
     */
    public interface AttendeesCallback {
        /**
         * @param hasAttendees A boolean indicating whether the event has any attendees
         */
        void onAttendeesChecked(boolean hasAttendees);
    }

    /**
     * Query the provider for information about the event's attendees
     */
    private static class AttendeeQuery extends ActivityDataManager {

        /**
         * Keep a list of callbacks that are waiting for attendee information
         */
        private final Stack<AttendeesCallback> pendingCallbacks = new Stack<>();
        /**
         * The instance that we are querying attendees for
         */
        private final WeakReference<AbstractInstance> instance;
        /**
         * A boolean indicating whether a query is in progress. This prevents any additional queries
         * from starting
         */
        private boolean queryPending;

        /**
         * Construct an instance of the AttendeeQuery object
         */
        public AttendeeQuery(final Context context, final AbstractInstance instance) {
            // The superclass constructor must run first, so context is null-checked only after it.
            super(context);
            checkNotNull(context);
            checkNotNull(instance);
            // Held weakly because the instance holds this query strongly through its attendeeQuery
            // field.
            this.instance = new WeakReference<>(instance);
        }

        /**
         * Inform the AttendeeQuery object to fire a query for attendees on this instance. The
         * provided callback will be called with the result
         *
         * @param callback A non-null callback
         * @param profileId The id of the profile to query
         */
        public void queryAttendees(final Context context, final AttendeesCallback callback,
                                          final long profileId) {
            checkNotNull(context);
            checkNotNull(callback);

            // Only the first request starts a query; later requests made while it runs just queue
            // their callbacks and share its single result. The selection matches attendee rows by
            // this instance's event id.
            if (!queryPending) {
                startQuery(profileId, nextToken(), new Object(), CalendarContract.Attendees.CONTENT_URI,
                    Event.ATTENDEE_PROJECTION,
                    CalendarContract.Attendees.EVENT_ID + "=?",
                    new String[]{String.valueOf(instance.get().getEventId())},
                    null);
                queryPending = true;
            }

            // Pushed after the query has started; onQueryComplete drains the stack, so callbacks
            // are answered in reverse order of request.
            pendingCallbacks.push(callback);
        }

        @Override
        protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
            // The superclass handler runs before the result is delivered.
            super.onQueryComplete(token, cookie, cursor);
            boolean result = false;
            // A null cursor counts as no attendees; any row at all counts as having attendees.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    result = true;
                }
                // Closed here after counting, because only its row count is needed.
                cursor.close();
            }
            final AbstractInstance target = instance.get();
            // The instance may already have been collected; the result is still delivered to the
            // waiting callbacks.
            if (target != null) {
                target.hasAttendees = result;
            }

            // Each waiting callback is popped, so none is answered twice.
            while (!pendingCallbacks.isEmpty()) {
                final AttendeesCallback callback = pendingCallbacks.pop();
                callback.onAttendeesChecked(result);
            }

            // Cleared only after the callbacks have run, so a later queryAttendees starts a new
            // query instead of queuing behind one that has finished.
            queryPending = false;
        }
    }
}
