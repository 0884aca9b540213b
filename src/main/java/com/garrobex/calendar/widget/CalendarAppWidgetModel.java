/*
 * Sorts calendar query rows into the widget's display groups and prepares their text. The
 * constructor fixes today's and tomorrow's Julian days from the clock in the given time zone. load
 * then walks the cursor once, skips ended events, and puts each remaining row into the today
 * all-day, running now, starting soon, later today or tomorrow lists, building an EventInfo per
 * placement through createEventInfo. After the loop it appends one DayHeader per non-empty group
 * through createDayHeader. Nothing here clears the lists, so a second load call appends to the
 * first one's results.
 */
package com.garrobex.calendar.widget;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.R;
import com.garrobex.common.log.Logger;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

class CalendarAppWidgetModel {

    private static final String                       TAG                  = "CalAppWidgetModel";
    /**
     * Passed as the callback to CalendarUtils2.getTimeZone; when run, it re-reads the zone into
     * timeZone and passes itself again as the callback. createEventInfo builds its start and end
     * Time objects from timeZone.
     */
    private final Runnable                            timeZoneUpdater      = new Runnable() {

                                                                               @Override
                                                                               public void run() {
                                                                                   timeZone = CalendarUtils2.getTimeZone(mContext, this);
                                                                               }
                                                                           };

    /**
     * Writes into stringBuilder, so stringBuilder must be emptied before each formatDateRange call
     * or the new text is appended after the previous text.
     */
    private final Formatter                           formatter;
    /**
     * Smallest minutes-until-start among the near events found by load; getNextEventMinutes
     * reports it only when in15MinEvents is non-empty.
     */
    private long                                      nextEventMinutes     = 0;
    private final StringBuilder                       stringBuilder;

    private String                                    timeZone;
    /**
     * Filled by load. A row can go into one of the four today groups and also into tomorrowEvents
     * when its day span covers both days.
     */
    final List<EventInfo>                             todayAllDayEvents;
    final List<EventInfo>                             nowEvents;
    final List<EventInfo>                             in15MinEvents;
    final List<EventInfo>                             upcomingEvents;
    final List<EventInfo>                             tomorrowEvents;
    final List<DayHeader>                             dayHeaders;
    final Context                                     mContext;
    final int                                         tomorrowJulianDay;
    final int                                         todayJulianDay;
    /**
     * Read once during construction, before the constructor body runs. It fixes today's Julian day
     * and decides which events count as ended, while the running-now test in load uses a fresh
     * clock reading.
     */
    final long                                        nowMillis            = System.currentTimeMillis();
    private String                                    timeZoneDisplayName;
    private boolean                                   showTimeZone;

    public CalendarAppWidgetModel(Context context, String timeZoneId) {
        Time agendaDay = new Time(timeZoneId);
        agendaDay.setToNow();
        // The zone's gmtoff shifts the day boundary to local midnight, so the Julian day is the
        // one in timeZoneId rather than in UTC.
        todayJulianDay = Time.getJulianDay(nowMillis, agendaDay.gmtoff);
        tomorrowJulianDay = todayJulianDay + 1;

        todayAllDayEvents = new ArrayList<EventInfo>(5);
        nowEvents = new ArrayList<EventInfo>(10);
        in15MinEvents = new ArrayList<EventInfo>(10);
        upcomingEvents = new ArrayList<EventInfo>(10);
        tomorrowEvents = new ArrayList<EventInfo>(10);
        dayHeaders = new ArrayList<DayHeader>(5);

        stringBuilder = new StringBuilder(50);
        // Formats with the default locale at construction, so a later locale change does not
        // affect this instance.
        formatter = new Formatter(stringBuilder, Locale.getDefault());

        timeZone = CalendarUtils2.getTimeZone(context, timeZoneUpdater);
        mContext = context;
    }

    /**
     *
     * Loads the event data in the provided cursor.
     *
     * @param cursor
     *            The query result
     * @param timeZoneId
     *            The time zone the events are shown in
     */

    public void load(Cursor cursor, String timeZoneId) {
        // With no usable cursor the lists stay empty and no headers are added, so callers see an
        // empty model rather than an exception.
        if ((cursor == null) || cursor.isClosed()) {
            Logger.log(TAG, "missing cursor");
            return;
        }

        Time agendaDate = new Time(timeZoneId);
        agendaDate.setToNow();

        /* Build a string that displays the timezone. */
        showTimeZone = !TextUtils.equals(timeZoneId, Time.getCurrentTimezone());
        // Only set when the widget's zone differs from the device zone; createEventInfo then adds
        // this short, daylight-time-aware name after each timed event's range.
        if (showTimeZone) {
            timeZoneDisplayName = TimeZone.getTimeZone(timeZoneId).getDisplayName(agendaDate.isDst != 0, TimeZone.SHORT);
        }

        // Rewinds to before the first row, so the loop sees every row even if the cursor was
        // already read by someone else.
        cursor.moveToPosition(-1);
        final int tomorrow = todayJulianDay + 1;
        // Holds the minutes-until-start of the most recently found near event, not the smallest
        // one; it starts at 0.
        long nearestMinutes = 0;
        boolean nearFound = false;
        while (cursor.moveToNext()) {
            cursor.getPosition();

            // Other columns are read by fixed index, so the order of the query's projection must
            // match these numbers.
            long profileId = cursor.getLong(CalendarAppWidgetService.INDEX_PROFILE_ID);
            long id = cursor.getLong(5);
            boolean allDay = cursor.getInt(0) != 0;
            long begin = cursor.getLong(1);
            long end = cursor.getLong(2);
            String title = cursor.getString(3);
            String location = cursor.getString(4);
            int startDay = cursor.getInt(6);
            int endDay = cursor.getInt(7);
            int eventColor = cursor.getInt(8);
            int selfAttendeeStatus = cursor.getInt(9);
            int availability = cursor.getInt(10);
            // An event spanning today and tomorrow lands in a today list and in tomorrowEvents.
            boolean eventCoversToday = (startDay <= todayJulianDay && endDay >= todayJulianDay);
            boolean eventCoversTomorrow = (startDay <= tomorrow && endDay >= tomorrow);

            // An all-day event counts as ended only once its last day is before today, so one
            // ending today stays. A timed event is dropped when its end is before the
            // construction-time clock.
            if (allDay ? (endDay < todayJulianDay) : (end < nowMillis)) {
                // event already ended
                continue;
            }

            // Each row picks the themed variant of the two sidebar colours: today-background rows
            // go into today's groups and plain-background rows into tomorrowEvents.
            final int sidebar_today_background_color = CalendarAppWidgetProvider.getThemedResourceId(mContext,
                    R.color.appwidget_sidebar_today_background_dark, R.color.appwidget_sidebar_today_background);
            final int sidebar_background_color = CalendarAppWidgetProvider.getThemedResourceId(mContext,
                    R.color.appwidget_sidebar_background_dark, R.color.appwidget_sidebar_background);

            if (allDay) {
                if (eventCoversToday) {
                    todayAllDayEvents.add(createEventInfo(profileId, id, allDay, begin, end, startDay, endDay, title, location,
                            eventColor, selfAttendeeStatus, availability, sidebar_today_background_color));
                }

                if (eventCoversTomorrow) {
                    tomorrowEvents.add(createEventInfo(profileId, id, allDay, begin, end, startDay, endDay, title, location,
                            eventColor, selfAttendeeStatus, availability, sidebar_background_color));
                }
            } else {

                // A fresh reading on every timed row, later than nowMillis; an event ending
                // between the two readings passes the ended check but is not counted as running.
                Time now = new Time(timeZoneId);
                now.setToNow();
                long now_millis = now.toMillis(true);

                // Both values are floored to whole minutes before subtracting. With now at
                // 10:00:59 and a begin of 10:01:00, the result is 1 even though the event is only
                // one second away.
                long minutesUntilNextEvent = TimeUnit.MILLISECONDS.toMinutes(begin)
                        - TimeUnit.MILLISECONDS.toMinutes(agendaDate.toMillis(true));

                // A near event must start in the future, on today's Julian day, and no more than
                // 15 minutes from now.
                if ((minutesUntilNextEvent <= 15) && (begin > now_millis) && (startDay == todayJulianDay)) {
                    // its very near, mark for closer inspection
                    if (!nearFound || (minutesUntilNextEvent < nextEventMinutes)) {
                        nextEventMinutes = minutesUntilNextEvent;
                    }
                    nearFound = true;
                    // The in-15-minutes branch below compares against this last value, so its
                    // result depends on row order. With rows starting in 5 and 12 minutes in that
                    // order, each sets nearestMinutes to its own value and lands in in15MinEvents.
                    // A later row 40 minutes out fails 40 <= 12 and goes to upcomingEvents if it
                    // covers today.
                    nearestMinutes = minutesUntilNextEvent;
                }

                // Running events take priority over the soon and later-today groups; a timed event
                // lands in at most one of those three lists.
                if ((begin <= now_millis) && (end > now_millis)) {
                    // its currently running
                    nowEvents.add(createEventInfo(profileId, id, allDay, begin, end, startDay, endDay, title, location,
                            eventColor, selfAttendeeStatus, availability, sidebar_today_background_color));
                } else if (minutesUntilNextEvent <= nearestMinutes) {
                    // its in the next 15 minutes
                    in15MinEvents.add(createEventInfo(profileId, id, allDay, begin, end, startDay, endDay, title, location,
                            eventColor, selfAttendeeStatus, availability, sidebar_today_background_color));
                } else if (eventCoversToday) {
                    // starts later today
                    upcomingEvents.add(createEventInfo(profileId, id, allDay, begin, end, startDay, endDay, title, location,
                            eventColor, selfAttendeeStatus, availability, sidebar_today_background_color));
                }

                // Checked separately from the today branches, so an event spanning midnight
                // appears both in a today group and under tomorrow.
                if (eventCoversTomorrow) {
                    // starts tomorrow
                    tomorrowEvents.add(createEventInfo(profileId, id, allDay, begin, end, startDay, endDay, title, location,
                            eventColor, selfAttendeeStatus, availability, sidebar_background_color));
                }
            }
        }

        // Add a header for each non-empty group
        if (!todayAllDayEvents.isEmpty()) {
            // Headers are added in display order (all-day, now, within 15 minutes, upcoming,
            // tomorrow), which does not follow the numeric EVENTTYPE values. Every header shares
            // agendaDate, which createDayHeader moves to each header's day.
            dayHeaders.add(createDayHeader(EVENTTYPE_TODAY_ALLDAY, todayJulianDay, agendaDate));
        }
        if (!nowEvents.isEmpty()) {
            dayHeaders.add(createDayHeader(EVENTTYPE_NOW, todayJulianDay, agendaDate));
        }
        if (!in15MinEvents.isEmpty()) {
            dayHeaders.add(createDayHeader(EVENTTYPE_IN15M, todayJulianDay, agendaDate));
        }
        if (!upcomingEvents.isEmpty()) {
            dayHeaders.add(createDayHeader(EVENTTYPE_UPCOMING, todayJulianDay, agendaDate));
        }
        if (!tomorrowEvents.isEmpty()) {
            dayHeaders.add(createDayHeader(EVENTTYPE_TOMORROW, tomorrow, agendaDate));
        }

    }

    /**
     * Builds the display record for one row. when holds the combined range text, and startText and
     * endText are formatted separately with the shared formatter. The last parameter becomes the
     * sidebar colour, whichever colour load passes.
     */
    private EventInfo createEventInfo(long profileId, long id, boolean allDay, long begin, long end, int startDay, int endDay,
            String title, String location, int eventColor, int selfAttendeeStatus, int availability,
            int sidebar_today_background_color) {

        EventInfo eventD = new EventInfo();

        // Local builder for the when text, separate from the shared stringBuilder that backs
        // formatter.
        StringBuilder sb = new StringBuilder();
        if (allDay) {
            sb.append(CalendarUtils2.formatDateRange(mContext, begin, end, (DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_ABBREV_ALL)));
        } else {
            int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL;
            if (DateFormat.is24HourFormat(mContext)) {
                flags |= DateUtils.FORMAT_24HOUR;
            }

            // Multi-day timed events also show the date, since times alone would not show that the
            // end falls on a later day.
            if (endDay > startDay) {
                flags |= DateUtils.FORMAT_SHOW_DATE;
            }

            sb.append(CalendarUtils2.formatDateRange(mContext, begin, end, flags));
            if (showTimeZone) {
                sb.append(' ').append(timeZoneDisplayName);
            }
        }

        // Empties the formatter's buffer. Its previous contents would otherwise prefix the start
        // text.
        stringBuilder.setLength(0);
        String tz = CalendarUtils2.getTimeZone(mContext, timeZoneUpdater);
        // Start and end as Time in the calendar's time zone
        Time start = CalendarUtils2.createTime(timeZone, begin);
        Time endTime = CalendarUtils2.createTime(timeZone, end);

        // Uses the device zone and is set to the event's start day, so the checks below compare
        // start and end against the day the cursor reports the event starts on.
        Time currentDate = new Time();
        currentDate.setJulianDay(startDay);

        int flagstart;
        // A midnight boundary shows only the abbreviated date. A time on the start day shows only
        // the time. A time on another day shows both. For an event from 09:00 to 17:00 on its
        // start day, both parts get time-only flags.
        if (CalendarUtils2.isMidnight(start)) {
            flagstart = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        } else if (CalendarUtils2.isSameDay(currentDate, start)) {
            flagstart = DateUtils.FORMAT_SHOW_TIME;
        } else {
            flagstart = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        }

        int flagend;
        if (CalendarUtils2.isMidnight(endTime)) {
            flagend = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        } else if (CalendarUtils2.isSameDay(currentDate, endTime)) {
            flagend = DateUtils.FORMAT_SHOW_TIME;
        } else {
            flagend = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        }

        // Follows the device's 24-hour setting, as the when text above does.
        if (DateFormat.is24HourFormat(mContext)) {
            flagstart |= DateUtils.FORMAT_24HOUR;
            flagend |= DateUtils.FORMAT_24HOUR;
        }

        String startDate;
        {
            // This overload appends to formatter and returns it, so toString yields the whole
            // buffer, which is only the start text because of the reset above.
            final CharSequence formatDateRange = DateUtils
                    .formatDateRange(mContext, formatter, begin, begin, flagstart, tz).toString();
            startDate = formatDateRange.toString();
        }
        // Without this reset the end text would contain the start text before it.
        stringBuilder.setLength(0);
        String endDate;
        {
            final CharSequence formatDateRange = DateUtils.formatDateRange(mContext, formatter, end, end, flagend, tz).toString();
            endDate = formatDateRange.toString();
        }

        eventD.startText = startDate;
        // The separator is stored with the end text, so whatever displays startText and endText
        // next to each other gets a range without adding its own dash.
        eventD.endText = " - " + endDate;

        eventD.id = id;
        eventD.profileId = profileId;

        eventD.startMillis = begin;
        eventD.endMillis = end;
        eventD.allDay = allDay;
        eventD.when = sb.toString();

        eventD.endMillis = end;

        // The constructor defaults every visibility to GONE; time and title are always shown for
        // built events, and location only when present.
        eventD.visibWhen = View.VISIBLE;
        eventD.color = eventColor;
        eventD.sideBarColorResourceId = sidebar_today_background_color;

        eventD.selfAttendeeStatus = selfAttendeeStatus;
        eventD.availability = availability;

        // A null or empty title falls back to the localized no-title label.
        if (TextUtils.isEmpty(title)) {
            eventD.title = mContext.getString(R.string.no_title_label);
        } else {
            eventD.title = title;
        }

        eventD.visibTitle = View.VISIBLE;

        if (!TextUtils.isEmpty(location)) {
            eventD.visibWhere = View.VISIBLE;
            eventD.where = location;
        } else {
            eventD.visibWhere = View.GONE;
        }

        return eventD;
    }

    /**
     * setJulianDay moves the shared agendaDate to the requested day and returns that day's start
     * in milliseconds, which feeds the date formatting.
     */
    private DayHeader createDayHeader(int type, int day, Time agendaDate) {
        String dayLabel;
        long millis = agendaDate.setJulianDay(day);
        // Tomorrow's label puts the abbreviated date into the agenda_tomorrow string; any other
        // day, including today, gets an abbreviated date with weekday.
        if (day == todayJulianDay + 1) {
            String tomorrowString = mContext.getString(R.string.agenda_tomorrow,
                    CalendarUtils2.formatDateRange(mContext, millis, millis, DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL));
            dayLabel = tomorrowString;
        } else {
            dayLabel = CalendarUtils2.formatDateRange(mContext, millis, millis, DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL);
        }
        DayHeader header = new DayHeader(type, day, dayLabel);
        return header;
    }


    /**
     * setJulianDay works in the device's default zone; monthDay is the day number without padding.
     */
    public static String getDayOfMonth(int julianDay) {
        Time time = new Time();
        time.setJulianDay(julianDay);
        String dayString = Integer.toString(time.monthDay);
        return dayString;
    }

    public static String getDayOfWeek(int julianDay) {
        Time time = new Time();
        time.setJulianDay(julianDay);
        // %a gives the locale's abbreviated weekday name.
        String dayString = time.format("%a");
        return dayString;
    }

    /**
     * Constant cap of 15; nothing in load enforces it.
     */
    public int getMaxEvents() {
        return 15;
    }

    /**
     * Group tags stored in DayHeader.type; the all-day tag is 4 even though its header is added
     * first.
     */
    static final int EVENTTYPE_TODAY_ALLDAY = 4;

    static final int EVENTTYPE_NOW = 0;

    static final int EVENTTYPE_IN15M = 1;

    static final int EVENTTYPE_UPCOMING = 2;

    static final int EVENTTYPE_TOMORROW = 3;

    /**
     * Returns -1 when no event is in the next-15-minutes group. Otherwise it returns the smallest
     * near-event gap found by load, which fits in an int because it is at most 15.
     */
    public int getNextEventMinutes() {
        return in15MinEvents.isEmpty() ? -1 : (int) nextEventMinutes;
    }

    @Override
    public String toString() {
        // Lists the five event groups; dayHeaders is left out.
        return "\nCalendarAppWidgetModel [TodayAllDayEvents=" + todayAllDayEvents + "]\n[NowEvents=" + nowEvents
                + "]\n[In15MinEvents=" + in15MinEvents + "]\n[UpcomingEvents=" + upcomingEvents + "]\n[TomorrowEvents="
                + tomorrowEvents + "]";

    }

    /**
     * One group heading: its EVENTTYPE tag, the Julian day it belongs to, and the formatted label;
     * toString returns just the label.
     */
    static class DayHeader {

        DayHeader(int type, int julianDay, String label) {
            this.julianDay = julianDay;
            this.label = label;
            this.type = type;
        }

        final int julianDay;
        final String label;
        final int type;

        @Override
        public String toString() {
            return label;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // type is not hashed, matching equals.
            result = prime * result + ((label == null) ? 0 : label.hashCode());
            result = prime * result + julianDay;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DayHeader other = (DayHeader) obj;
            if (label == null) {
                if (other.label != null)
                    return false;
            } else if (!label.equals(other.label))
                return false;
            if (julianDay != other.julianDay)
                return false;
            return true;
        }

    }

    /**
     * Mutable display record filled field by field in createEventInfo; visibility fields hold View
     * constants.
     */
    static class EventInfo {

        /**
         * Starts with every part hidden, so only the parts createEventInfo turns on are shown.
         */
        public EventInfo() {
            super();
            visibWhen = View.GONE;
            visibWhere = View.GONE;
            visibTitle = View.GONE;
        }

        long id;

        long profileId;

        long startMillis;

        long endMillis;

        String when;

        String title;

        String where;

        String startText;

        String endText;

        boolean allDay;

        int selfAttendeeStatus;

        int visibWhen;

        int visibWhere;

        int visibTitle;

        int color;

        int availability;

        int sideBarColorResourceId;

        @Override
        public String toString() {
            return "EventInfo [visibTitle=" + visibTitle + ", title=" + title + ", visibWhen=" + visibWhen + ", id=" + id
                    + ", profileId=" + profileId + ", when=" + when + ", visibWhere=" + visibWhere + ", where=" + where
                    + ", color=" + String.format("0x%x", (color)) + ", sideBarColorResourceId=" + sideBarColorResourceId
                    + ", availability=" + availability + ", selfAttendeeStatus=" + selfAttendeeStatus + "]";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
            result = prime * result + (allDay ? 1231 : 1237);
            // Folding the high 32 bits into the low ones lets both halves of the long affect the
            // hash, as Long.hashCode does.
            result = prime * result + (int) (id ^ (id >>> 32));
            result = prime * result + (int) (profileId ^ (profileId >>> 32));
            result = prime * result + (int) (endMillis ^ (endMillis >>> 32));
            result = prime * result + (int) (startMillis ^ (startMillis >>> 32));
            result = prime * result + ((title == null) ? 0 : title.hashCode());
            result = prime * result + visibTitle;
            result = prime * result + visibWhen;
            result = prime * result + visibWhere;
            result = prime * result + ((when == null) ? 0 : when.hashCode());
            result = prime * result + ((where == null) ? 0 : where.hashCode());
            result = prime * result + (color);
            result = prime * result + selfAttendeeStatus;
            result = prime * result + availability;
            result = prime * result + sideBarColorResourceId;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            EventInfo other = (EventInfo) obj;
            if (id != other.id)
                return false;
            if (profileId != other.profileId)
                return false;
            if (allDay != other.allDay)
                return false;
            if (endMillis != other.endMillis)
                return false;
            if (startMillis != other.startMillis)
                return false;
            if (title == null) {
                if (other.title != null)
                    return false;
            } else if (!title.equals(other.title))
                return false;
            if (visibTitle != other.visibTitle)
                return false;
            if (visibWhen != other.visibWhen)
                return false;
            if (visibWhere != other.visibWhere)
                return false;
            if (when == null) {
                if (other.when != null)
                    return false;
            } else if (!when.equals(other.when))
                return false;
            if (where == null) {
                if (other.where != null)
                    return false;
            } else if (!where.equals(other.where))
                return false;
            if (color != other.color)
                return false;
            if (availability != other.availability)
                return false;
            if (sideBarColorResourceId != other.sideBarColorResourceId)
                return false;
            if (selfAttendeeStatus != other.selfAttendeeStatus)
                return false;
            return true;
        }

    };
}
