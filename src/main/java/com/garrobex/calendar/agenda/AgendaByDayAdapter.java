/*
 * Turns a calendar instance cursor into an agenda list that mixes per-day event rows with week
 * headers, month headers, a "now" separator, a today placeholder and, in search mode, rows for
 * jumping to the past or future and a "no events" row. setQueryResult optionally wraps the cursor
 * in DeduplicatingCursor, then buildEntries splits rows that span several days into one entry per
 * day and places headers between neighbouring entries. loadRange adds the leading and trailing
 * headers and the placeholder. getView binds each ListEntry by its type and delegates event rows
 * to AgendaEventAdapter by cursor position. Attendee presence is queried asynchronously and cached
 * per event id.
 */
package com.garrobex.calendar.agenda;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Typeface;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.R;
import com.garrobex.calendar.event.Event;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.common.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * List positions index entries, not cursor rows; each event entry points back to its cursor row
 * through ListEntry.position, which is the index AgendaEventAdapter is called with.
 */
public class AgendaByDayAdapter extends BaseAdapter {
    /**
     * Only the attendee row id is projected because QueryHandler uses nothing but the row count of
     * the result.
     */
    private static final String ID_PROJECTION[] = new String[] {
        CalendarContract.Attendees._ID
    };
    /**
     * Shared by all instances; getView applies the medium face to entries on today and the light
     * face to all other entries.
     */
    private static final Typeface sansLightTypeface =
        Typeface.create("sans-serif-light", 0);
    private static final Typeface sansMediumTypeface =
        Typeface.create("sans-serif-medium", 0);
    private final Context mContext;
    private final boolean searchMode;
    private final AgendaEventAdapter eventAdapter;
    /**
     * Maps an event id to whether its attendee query returned rows; QueryHandler fills it and
     * setQueryResult empties it, so a new cursor causes fresh queries.
     */
    private final Map<Long, Boolean> attendeeCache = new HashMap<Long, Boolean>();

    /**
     * formatter writes into formatBuilder, so the builder must be cleared with setLength(0) before
     * each formatDateRange call, or the start and end times end up in one string.
     */
    private final StringBuilder formatBuilder;
    private final Formatter formatter;

    private final LayoutInflater inflater;
    /**
     * Passed to CalendarUtils2.getTimeZone as the change callback; it replaces timeZoneId and time
     * so later formatting and header building use the new zone, and notifyDataSetChanged makes the
     * list rebind its rows.
     */
    private final Runnable timeZoneChangeListener = new Runnable() {
        @Override
        public void run() {
            // A time zone change event has arrived, reread the setting and reset everything.
            timeZoneId = CalendarUtils2.getTimeZone(mContext, this);
            time = new Time(timeZoneId);
            notifyDataSetChanged();
        }
    };

    /**
     * time is also a scratch value: prependHeaders and appendHeaders set it to the range bounds,
     * and getView copies it as the base for jump targets.
     */
    private String timeZoneId;
    private Time time;
    /**
     * Alpha levels read once from integer resources; header rows before the current month or week
     * use pastHeaderAlpha, and event rows pick pastEventAlpha or currentEventAlpha by their end
     * time.
     */
    private int pastHeaderAlpha;
    private int pastEventAlpha;
    private int currentEventAlpha;
    private int dayTextColor;
    private int todayColor;
    /**
     * Recomputed from the clock at the start of every buildEntries; getView, loadRange,
     * insertTodayPlaceholder and getPositionForTime all compare against it, and it stays 0 until
     * the first build.
     */
    private int todayJulianDay;
    /**
     * The view most recently bound for the today placeholder; each bind of that row replaces it.
     */
    private View todayView;
    /**
     * Flattened list rows, rebuilt in place by buildEntries (clear, then add) and extended by
     * prependHeaders, appendHeaders and insertTodayPlaceholder.
     */
    private ArrayList<ListEntry> entries = new ArrayList<ListEntry>();

    /**
     * Resources and the formatter locale are read once here, so resource or locale changes only
     * take effect in a new adapter; the time zone is the one part refreshed later, through
     * timeZoneChangeListener.
     */
    public AgendaByDayAdapter(Context context, boolean searchMode) {
        mContext = context;
        this.searchMode = searchMode;
        eventAdapter = new AgendaEventAdapter(mContext, R.layout.agenda_item);
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        formatBuilder = new StringBuilder(50);
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        timeZoneId = CalendarUtils2.getTimeZone(context, timeZoneChangeListener);
        time = new Time(timeZoneId);
        pastHeaderAlpha = context.getResources().getInteger(R.integer.past_event_header_alpha_level);
        pastEventAlpha = context.getResources().getInteger(R.integer.past_event_alpha_level);
        currentEventAlpha = context.getResources().getInteger(R.integer.current_and_future_event_alpha_level);
        dayTextColor = mContext.getResources().getColor(R.color.agenda_day_text_color);
        todayColor = mContext.getResources().getColor(R.color.agenda_current_day_today_color);
    }
    
    /**
     * Positions past the end give -1; header and separator entries also give -1 because their
     * factories store -1 as instance id. Only the upper bound is checked, so callers must pass a
     * non-negative position.
     */
    public long getInstanceId(int position) {
        final long instanceId;
        if (entries != null && position < entries.size()) {
            ListEntry listEntry = entries.get(position);
            instanceId = listEntry.instanceId;
        } else {
            instanceId = -1L;
        }
        return instanceId;
    }

    /**
     * Returns -1 past the end; non-event entries return the 0 start their factories store.
     */
    public long getStartTime(int position) {
        final long startMillis;
        if (entries != null && position < entries.size()) {
            ListEntry listEntry = entries.get(position);
            startMillis = listEntry.startMillis;
        } else {
            startMillis = -1L;
        }

        return startMillis;
    }

    /**
     * Walks backward from position to the nearest entry flagged dayStart, meaning the first event
     * entry of its day. For example, with [week header, event A (dayStart), event B], position 2
     * gives 1. Headers never carry the flag, so a position above every day start gives -1.
     */
    public int findDayStartPosition(int position) {
        final int dayStartPosition;

        if (entries == null || position >= entries.size()) {
            dayStartPosition = -1;
        } else {
            for (int index = position; index >= 0; index--) {
                ListEntry listEntry = entries.get(index);
                if (listEntry != null && listEntry.dayStart) {
                    return index;
                }
            }
            dayStartPosition = -1;
        }

        return dayStartPosition;
    }

    /**
     * Counts the run of event entries right after position and stops at the first entry of any
     * other type. For example, with [event, event, event, week header, event], position 0 gives 2.
     */
    public int countEventsAfter(int position) {
        final int rv;
        if (entries == null) {
            rv = -1;
        } else {
            int endEvents = position + 1;
            int count = 0;
            while (endEvents < entries.size()) {
                ListEntry listEntry = entries.get(endEvents);
                if (listEntry.type == ListEntry.TYPE_EVENT) {
                    count++;
                } else {
                    break;
                }
                endEvents++;
            }
            rv = count;
        }
        return rv;
    }

    public int getCount() {
        final int count;
        if (entries != null) {
            count = entries.size();
        } else {
            count = eventAdapter.getCount();
        }

        return count;
    }

    /**
     * Header and jump rows return the ListEntry itself. Any other type is resolved through
     * eventAdapter at entry.position, and the factories for separator, today and no-events rows
     * set that position to 0.
     */
    public Object getItem(int position) {
        final Object item;
        if (entries != null) {
            ListEntry listEntry = entries.get(position);
            if (listEntry.type != ListEntry.TYPE_MONTH_HEADER && listEntry.type != ListEntry.TYPE_WEEK_HEADER && listEntry.type != ListEntry.TYPE_JUMP_FUTURE_SEPARATOR
                    && listEntry.type != ListEntry.TYPE_JUMP_PAST_SEPARATOR) {
                item = eventAdapter.getItem(listEntry.position);
            } else {
                item = listEntry;
            }
        } else {
            item = eventAdapter.getItem(position);
        }
        return item;
    }

    /**
     * Header and jump rows get -position so their ids stay distinct from one another; event rows
     * use the cursor row id that eventAdapter reports.
     */
    public long getItemId(int position) {
        final long itemId;
        if (entries != null) {
            ListEntry listEntry = entries.get(position);
            if (listEntry.type == ListEntry.TYPE_WEEK_HEADER || listEntry.type == ListEntry.TYPE_MONTH_HEADER || listEntry.type == ListEntry.TYPE_JUMP_FUTURE_SEPARATOR
                    || listEntry.type == ListEntry.TYPE_JUMP_PAST_SEPARATOR) {
                itemId = -position;
            } else {
                itemId = eventAdapter.getItemId(listEntry.position);
            }
        } else {
            itemId = eventAdapter.getItemId(position);
        }

        return itemId;
    }

    /**
     * One view type per ListEntry type constant; getItemViewType returns the constant directly, so
     * the constants must stay within 0 to 7.
     */
    public int getViewTypeCount() {
        return 8;
    }

    /**
     * -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so views for out-of-range positions are not put
     * into the recycler.
     */
    public int getItemViewType(int position) {
        final int itemViewType;
        ListEntry listEntry = getEntry(position);
        if (listEntry == null) {
            itemViewType = -1;
        } else {
            itemViewType = listEntry.type;
        }

        return itemViewType;
    }

    private ListEntry getEntry(int position) {
        final ListEntry listEntry;
        if (entries == null || entries.size() <= position) {
            listEntry = null;
        } else {
            listEntry = entries.get(position);
        }

        return listEntry;
    }

    /**
     * Only event entries yield a day here; headers and separators give -1, unlike
     * getJulianDayForPosition, which looks at neighbouring entries.
     */
    int getJulianDayAt(int position) {
        ListEntry entry = getEntry(position);
        if (entry == null || entry.type != ListEntry.TYPE_EVENT) {
            return -1;
        }
        return entry.julianDay;
    }

    public View getTodayView() {
        return todayView;
    }

    /**
     * Dispatches on the entry type. For header and today rows, convertView is reused only when its
     * tag is the matching holder class; otherwise a fresh layout is inflated and tagged. Event
     * rows are bound by eventAdapter first, and then the per-day fields are overwritten.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        if (entries == null || position > entries.size()) {
            result = eventAdapter.getView(position, convertView, parent);
        } else {
            ListEntry entry = entries.get(position);
            if (entry.type == ListEntry.TYPE_MONTH_HEADER) {
                MonthViewHolder monthViewHolder = null;
                // A recycled view of another type carries a different holder class in its tag, so
                // it is dropped and monthViewHolder stays null, which forces inflation below.
                if (convertView != null && convertView.getTag() != null) {
                    final Object yearTag = convertView.getTag();
                    if (yearTag instanceof MonthViewHolder) {
                        monthViewHolder = (MonthViewHolder) yearTag;
                        monthViewHolder.month = entry.month;
                        monthViewHolder.year = entry.year;
                        result = convertView;
                    } else {
                        result = null;
                    }
                } else {
                    result = null;
                }

                if (monthViewHolder == null) {
                    monthViewHolder = new MonthViewHolder();
                    result = inflater.inflate(R.layout.agenda_month, parent, false);
                    monthViewHolder.monthNameView = (TextView) result
                            .findViewById(R.id.agenda_month_name);
                    monthViewHolder.yearView = (TextView) result.findViewById(R.id.agenda_year);
                    monthViewHolder.month = entry.month;
                    monthViewHolder.year = entry.year;
                    monthViewHolder.isPast = false;
                    result.setTag(monthViewHolder);
                }
                // clear() resets the calendar's date fields, so setting only the month cannot roll
                // over; from the current date, setting February on the 31st would
                // lenient-normalise into March. Only the localized "MMMM" month name is formatted.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
                cal.clear();
                cal.set(Calendar.MONTH, entry.month);
                String skeleton = "MMMM";
                String bestDateTimePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(),
                        skeleton);
                monthViewHolder.monthNameView.setText(DateFormat.format(bestDateTimePattern, cal));

                // The year text is left empty for the current year and shown for any other year.
                Time today = CalendarUtils2.timeFromJulianDay(timeZoneId, todayJulianDay);
                final int currMonth = today.month;
                final int currYear = today.year;
                monthViewHolder.yearView.setText(entry.year == currYear ? ""
                        : String.valueOf(entry.year));

                // The (year, month) pair is compared in order, so a header for this month or a
                // later one gets full alpha, and an earlier one gets the past-header alpha.
                if (entry.year > currYear || entry.year == currYear && entry.month >= currMonth) {
                    ViewUtils.setTextAlpha(monthViewHolder.monthNameView, currentEventAlpha);
                    ViewUtils.setTextAlpha(monthViewHolder.yearView, currentEventAlpha);
                    monthViewHolder.isPast = false;
                } else {
                    ViewUtils.setTextAlpha(monthViewHolder.monthNameView, pastHeaderAlpha);
                    ViewUtils.setTextAlpha(monthViewHolder.yearView, pastHeaderAlpha);
                    monthViewHolder.isPast = true;
                }
            } else {
                // getJulianDay returns CalendarUtils2.getWeekNumber for today, so currentWeek is a
                // week number and is compared with entry.weekNumber below.
                Time today = CalendarUtils2.timeFromJulianDay(timeZoneId, todayJulianDay);
                final int currentWeek = getJulianDay(today);
                final int currentYear = today.year;
                // Same reuse rule as month headers: only a recycled view tagged with a
                // WeekViewHolder is rebound.
                if (entry.type == ListEntry.TYPE_WEEK_HEADER) {
                    WeekViewHolder weekViewHolder = null;

                    if (convertView != null && convertView.getTag() != null) {
                        final Object weekTag = convertView.getTag();
                        if (weekTag instanceof WeekViewHolder) {
                            weekViewHolder = (WeekViewHolder) weekTag;
                            weekViewHolder.weekNumber = entry.weekNumber;
                            weekViewHolder.month = entry.month;
                            weekViewHolder.year = entry.year;
                            result = convertView;
                        } else {
                            result = null;
                        }
                    } else {
                        result = null;
                    }

                    if (weekViewHolder == null) {
                        weekViewHolder = new WeekViewHolder();
                        result = inflater.inflate(R.layout.agenda_week, parent, false);
                        weekViewHolder.weekNumberView = (TextView) result
                                .findViewById(R.id.agenda_week_num);
                        weekViewHolder.weekDayRangeView = (TextView) result
                                .findViewById(R.id.agenda_week_day_range);
                        weekViewHolder.weekNumber = entry.weekNumber;
                        weekViewHolder.month = entry.month;
                        weekViewHolder.year = entry.year;
                        weekViewHolder.isPast = false;
                        result.setTag(weekViewHolder);
                    }

                    weekViewHolder.weekNumberView.setText(
                            mContext.getResources().getString(R.string.week_number, weekViewHolder.weekNumber));
                    weekViewHolder.weekDayRangeView.setText(CalendarUtils2.formatWeekRange(weekViewHolder.weekNumber,
                            weekViewHolder.month, weekViewHolder.year, timeZoneId, mContext));

                    // A week is shown as current when its year is later, or when it is in the same
                    // year with a week number at least this week's.
                    if (entry.year > currentYear
                            || entry.year == currentYear && entry.weekNumber >= currentWeek) {
                        ViewUtils.setTextAlpha(weekViewHolder.weekNumberView, currentEventAlpha);
                        ViewUtils.setTextAlpha(weekViewHolder.weekDayRangeView, currentEventAlpha);
                        weekViewHolder.isPast = false;
                    } else {
                        ViewUtils.setTextAlpha(weekViewHolder.weekNumberView, pastHeaderAlpha);
                        ViewUtils.setTextAlpha(weekViewHolder.weekDayRangeView, pastHeaderAlpha);
                        weekViewHolder.isPast = true;
                    }

                } else if (entry.type == ListEntry.TYPE_EVENT) {
                    // eventAdapter binds cursor row entry.position and leaves an EventViewHolder
                    // as the tag, which the cast relies on.
                    result = eventAdapter.getView(entry.position, convertView, parent);
                    final AgendaEventAdapter.EventViewHolder event = (AgendaEventAdapter.EventViewHolder) result.getTag();
                    final boolean allDay = event.allDay;
                    // Timed entries become past once their end is at or before now; all-day
                    // entries only once their day is before today, so an all-day event stays
                    // current through all of today.
                    event.isPast = !allDay && entry.endMillis <= System.currentTimeMillis()
                            || allDay && entry.julianDay < todayJulianDay;
                    final boolean todayEvent = entry.julianDay == todayJulianDay ? true : false;
                    // pastEvent only chooses the alpha, and it uses end < now for every entry,
                    // whereas isPast above judges all-day entries by day.
                    final boolean pastEvent = entry.endMillis < System.currentTimeMillis() ? true : false;
                    int color = todayEvent ? this.todayColor : this.dayTextColor;
                    event.applyStyle(todayEvent ? sansMediumTypeface : sansLightTypeface, color,
                            pastEvent ? pastEventAlpha : currentEventAlpha);

                    // The row's own date comes from the entry's julian day, which for a later day
                    // of a span is that day, not the event's start day.
                    final Time date = new Time();
                    date.setJulianDay(entry.julianDay);

                    event.dayView.setText(String.valueOf(date.monthDay));
                    // Search results show the abbreviated month name in place of the weekday,
                    // because they can come from any month.
                    event.weekdayView.setText(date.format(searchMode ? "%b" : "%a"));
                    event.yearView.setText(String.valueOf(date.year));
                    
                    if (entry.recurring) {
                        event.recurringIcon.setVisibility(View.VISIBLE);
                    } else {
                        event.recurringIcon.setVisibility(View.GONE);
                    }

                    // Only the first event of a day shows the date column. Later ones use
                    // INVISIBLE instead of GONE so they keep the column's space and their titles
                    // line up.
                    if (entry.dayStart) {
                        event.setDateVisibility(View.VISIBLE, searchMode);
                    } else {
                        event.setDateVisibility(View.INVISIBLE, searchMode);
                    }

                    if (entry.hasReminder) {
                        event.reminderIcon.setVisibility(View.VISIBLE);
                    } else {
                        event.reminderIcon.setVisibility(View.GONE);
                    }

                    // When both flags are set, accepted wins and the declined icon is hidden.
                    if (entry.accepted) {
                        event.acceptedIcon.setVisibility(View.VISIBLE);
                        event.declinedIcon.setVisibility(View.GONE);
                    } else if (entry.declined) {
                        event.declinedIcon.setVisibility(View.VISIBLE);
                        event.acceptedIcon.setVisibility(View.GONE);
                    } else {
                        event.acceptedIcon.setVisibility(View.GONE);
                        event.declinedIcon.setVisibility(View.GONE);
                    }

                    if (entry.hasAttendees) {
                        event.attendeesIcon.setVisibility(View.VISIBLE);
                    } else {
                        event.attendeesIcon.setVisibility(View.GONE);
                    }

                    // On a cache miss, a new QueryHandler asks for the event's attendee rows. The
                    // cookie carries the holder, the instance id and the event id so
                    // onQueryComplete can check that the holder still shows the same instance.
                    // Binds repeated before a result arrives each start their own query.
                    Boolean haveAttendees = attendeeCache.get(entry.eventId);
                    if (haveAttendees == null) {
                        AsyncQueryHandler handler = new QueryHandler(mContext.getContentResolver());
                        Object[] cookie = { event, entry.instanceId, entry.eventId };
                        String[] selectArgs = { Long.toString(entry.eventId) };
                        handler.startQuery(0, cookie, CalendarContract.Attendees.CONTENT_URI,
                                ID_PROJECTION, "event_id=?", selectArgs, null);
                    } else {
                        event.guestsIcon.setVisibility(haveAttendees ? View.VISIBLE : View.GONE);
                    }

                    event.extraInfoView.setVisibility(View.GONE);

                    // The holder keeps this entry's per-day start and day, which can differ from
                    // the event's own begin time on later days of a span.
                    event.startMillis = entry.startMillis;
                    event.julianDay = entry.julianDay;

                    // Clears any text left in the builder so the shared formatter starts empty for
                    // this row.
                    formatBuilder.setLength(0);
                    // Set the event text fields
                    final CharSequence startTime;
                    final CharSequence endTime;
                    if (event.allDay) {
                        // All day
                        event.startTimeView.setText(mContext.getString(R.string.agenda_event_all_day_label));
                        event.endTimeView.setText("");
                    } else {
                        // The times shown come from the holder's beginMillis and endMillis as
                        // bound by eventAdapter, not from the entry's per-day slice, so a
                        // continuation day still shows the real start and end.
                        final long startMillis = event.beginMillis;
                        final long endMillis = event.endMillis;
                        final String displayTimezone = CalendarUtils2.getTimeZone(mContext, timeZoneChangeListener);
                        Time startTimeLocal = CalendarUtils2.timeFromMillis(timeZoneId, event.beginMillis);
                        Time endTimeLocal = CalendarUtils2.timeFromMillis(timeZoneId, event.endMillis);
                        int startDateFlags = DateUtils.FORMAT_SHOW_TIME;
                        // A date and an abbreviated month are added when the start falls on
                        // another day than this row. On the second day of a two-day meeting, the
                        // start shows with its date, and the end, on this day, shows as a time
                        // only.
                        if (!CalendarUtils2.isSameDay(date, startTimeLocal)) {
                            startDateFlags |= DateUtils.FORMAT_SHOW_DATE;
                            startDateFlags |= DateUtils.FORMAT_ABBREV_MONTH;
                        }
                        int endDateFlags = DateUtils.FORMAT_SHOW_TIME;
                        if (!CalendarUtils2.isSameDay(date, endTimeLocal)) {
                            endDateFlags |= DateUtils.FORMAT_SHOW_DATE;
                            endDateFlags |= DateUtils.FORMAT_ABBREV_MONTH;
                        }
                        // Follows the user's 12 or 24 hour setting for both times.
                        if (DateFormat.is24HourFormat(mContext)) {
                            startDateFlags |= DateUtils.FORMAT_24HOUR;
                            endDateFlags |= DateUtils.FORMAT_24HOUR;
                        }
                        // Passing the same instant as start and end makes formatDateRange print a
                        // single time rather than a range.
                        startTime = DateUtils.formatDateRange(mContext, formatter, startMillis,
                                startMillis, startDateFlags, displayTimezone).toString();
                        // The builder is cleared again because the previous call left the start
                        // time in it, which would otherwise prefix the end time.
                        formatBuilder.setLength(0);
                        endTime = DateUtils.formatDateRange(mContext, formatter, endMillis,
                                endMillis, endDateFlags, displayTimezone).toString();

                        event.startTimeView.setText(startTime);
                        event.endTimeView.setText(" - " + endTime);
                    }
                } else if (entry.type == ListEntry.TYPE_TODAY_SEPARATOR) {
                    // The today row reuses a recycled view only when it is tagged with a
                    // TodayViewHolder.
                    TodayViewHolder todayViewHolder = null;
                    if (convertView != null && convertView.getTag() != null) {
                        final Object tag = convertView.getTag();
                        if (tag instanceof TodayViewHolder) {
                            todayViewHolder = (TodayViewHolder) tag;
                            result = convertView;
                        } else {
                            result = null;
                        }
                    } else {
                        result = null;
                    }
                    if (todayViewHolder == null) {
                        todayViewHolder = new TodayViewHolder();
                        result = inflater.inflate(R.layout.agenda_today_placeholder, parent, false);
                        todayViewHolder.titleView = (TextView) result
                                .findViewById(R.id.title);
                        todayViewHolder.dayText = (TextView) result.findViewById(R.id.agenda_day);
                        todayViewHolder.weekdayMonthView = (TextView) result
                                .findViewById(R.id.agenda_weekday_month);
                        result.setTag(todayViewHolder);
                    }
                    todayViewHolder.titleView.setText(R.string.agenda_today_placeholder_title);
                    // The placeholder always shows today's day number and weekday, taken from
                    // todayJulianDay as of the last build.
                    todayViewHolder.julianDay = todayJulianDay;

                    Time time = new Time();
                    time.setJulianDay(todayViewHolder.julianDay);
                    todayViewHolder.dayText.setText(String.valueOf(time.monthDay));
                    todayViewHolder.weekdayMonthView.setText(time.format("%a"));

                    // Kept so getTodayView can hand callers the live placeholder view.
                    todayView = result;

                } else if (entry.type == ListEntry.TYPE_SEPARATOR) {
                    // The separator is inflated fresh on every call, and the new view is handed to
                    // eventAdapter.separatorView.
                    result = inflater.inflate(R.layout.agenda_separator, parent, false);
                    eventAdapter.separatorView = result;
                } else if (entry.type == ListEntry.TYPE_NO_EVENTS) {
                    result = inflater.inflate(R.layout.agenda_search_no_events, parent, false);
                } else {
                    // The only types left are the jump rows; they are built only inside an
                    // AgendaListView, and any other combination throws.
                    boolean isForward = entry.type == ListEntry.TYPE_JUMP_FUTURE_SEPARATOR;
                    if (parent instanceof AgendaListView
                            && (isForward || entry.type == ListEntry.TYPE_JUMP_PAST_SEPARATOR)) {
                        AgendaListView list = (AgendaListView) parent;
                        result = inflater.inflate(R.layout.agenda_extra_search_year, parent,
                                false);
                        TextView searchMoreText = (TextView) result
                                .findViewById(R.id.agenda_extra_search);
                        if (searchMoreText != null) {
                            searchMoreText.setText(mContext.getString(isForward
                                    ? R.string.agenda_future_search : R.string.agenda_past_search,
                                    entry.year));
                        }
                        // The target starts from a copy of the shared time, last set by
                        // prependHeaders or appendHeaders, and moves to the entry's julian day
                        // only when that is positive; jump rows created with an empty list store 0
                        // and keep the copied value.
                        Time targetTime = new Time(time);
                        if (entry.julianDay > 0) {
                            targetTime.setJulianDay(entry.julianDay);
                        }
                        result.setOnClickListener(new ScrollClickListener(list, isForward, targetTime));
                    } else {
                        throw new IllegalStateException("Unknown event type:" + entry.type);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The order matters: the cursor is wrapped before buildEntries, so entry positions refer to
     * the cursor that eventAdapter then receives. buildEntries reads from the cursor's current
     * position onward, so it expects a cursor still before its first row.
     */
    public void setQueryResult(AgendaWindowAdapter.CursorWindow result) {
        if (searchMode && result.cursor.getCount() > 0) {
            result.cursor = new DeduplicatingCursor(result.cursor);
        }

        buildEntries(result);
        eventAdapter.changeCursor(result.cursor);
        attendeeCache.clear();
    }

    /**
     * Fills an Event from fixed column indices. The id comes from column 9, or from column 0 when
     * column 9 holds -2, and in that case synthetic is set to 1. allDay is column 3 above zero,
     * and hasDetails is column 6 being non-null.
     */
    private Event readEvent(Cursor cursor) {
        Event event = new Event();
        event.id = cursor.getLong(9);
        if (event.id == -2L) {
            event.id = cursor.getLong(0);
            event.synthetic = 1;
        } else {
            event.synthetic = 0;
        }
        event.allDay = cursor.getInt(3) > 0;
        event.eventStatus = cursor.getInt(19);
        event.beginTime = cursor.getLong(7);
        event.endTime = cursor.getLong(8);
        event.hasDetails = !(cursor.getString(6) == null);
        event.startDay = cursor.getInt(10);
        event.endDay = cursor.getInt(11);
        return event;
    }

    /**
     * Rewinds to -1 so every row is read, then restores the old position so a caller in the middle
     * of iterating the same cursor is not moved.
     */
    private ArrayList<Event> readEvents(Cursor cursor) {
        ArrayList<Event> events = new ArrayList<Event>();
        int oldPos = cursor.getPosition();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Event event = readEvent(cursor);
            events.add(event);
        }
        cursor.moveToPosition(oldPos);
        return events;
    }

    /**
     * Search mode loads events through Event.loadEvents over the window's day count rather than
     * from the search cursor; a window from day 100 to day 106 gives 7 days. Otherwise the window
     * cursor is read. Only events for which isUpcoming(now) holds are returned.
     */
    private List<Event> getCurrentEvents(AgendaWindowAdapter.CursorWindow cursor) {
        final int days = cursor.end - cursor.start + 1;
        final long now = System.currentTimeMillis();
        final List<Event> currentEvents = new ArrayList<Event>();
        ArrayList<Event> events = new ArrayList<Event>();
        if (searchMode) {
            Event.loadEvents(mContext, events, cursor.start, days, 0,
                    new AtomicInteger(), false);
        } else {
            events = readEvents(cursor.cursor);
        }

        for (final Event event : events) {
            if (event.isUpcoming(now)) {
                currentEvents.add(event);
            }
        }
        return currentEvents;
    }

    /**
     * Each cursor row yields an entry on max(its first day, window start). A row that runs past
     * that day also becomes a SpanEntry, which emits one entry per later day, each starting at the
     * previous midnight, up to its last day clipped to the window end. These entries are emitted
     * as the walk reaches those days or, after the last row, up to the window end. Headers are
     * inserted between consecutive entries at the end.
     */
    private void buildEntries(AgendaWindowAdapter.CursorWindow cursor) {
        Cursor result = cursor.cursor;
        final ArrayList<ListEntry> entries = new ArrayList<>();

        int lastDay = -1;
        final Time recycle = new Time(timeZoneId);

        final long now = System.currentTimeMillis();
        recycle.set(now);
        // Today's julian day uses the display zone's UTC offset at this moment.
        todayJulianDay = Time.getJulianDay(now, recycle.gmtoff);

        final List<Event> currentEvents = getCurrentEvents(cursor);
        Set<Integer> seenDays = new HashSet<Integer>();
        LinkedList<SpanEntry> spans = new LinkedList<SpanEntry>();
        while (result.moveToNext()) {
            final int firstDay = result.getInt(10);
            final long eventId = result.getLong(9);
            long rowStartMillis = result.getLong(7);
            long rowEndMillis = result.getLong(8);
            final long instanceId = result.getLong(0);
            // Flags are read from fixed columns: hasReminder is true when column 4 is 0, accepted
            // when column 6 is non-null, and declined when column 17 is non-zero.
            final boolean hasReminder = result.getInt(4) == 0;
            final boolean accepted = result.getString(6) != null;
            final long ordinalId = result.getLong(17);
            // recurring is whether this row's event overlaps any of the upcoming events gathered
            // above, judged at the current time.
            final boolean recurring = readEvent(result).overlapsAny(currentEvents, System.currentTimeMillis());
            final boolean declined = ordinalId != 0L;

            Logger.debug(TAG, "Event: title=%s, eventId=%d, oridinalId=%d, instanceId=%d", result.getString(1), eventId, ordinalId, instanceId);

            boolean allDay = result.getInt(3) != 0;

            boolean hasAttendees = result.getInt(20) == 2;

            // All-day rows are converted into the display zone so their day boundaries match the
            // ones used for julian days below.
            if (allDay) {
                rowStartMillis = CalendarUtils2.convertAllDayToLocal(recycle, rowStartMillis, timeZoneId);
                rowEndMillis = CalendarUtils2.convertAllDayToLocal(recycle, rowEndMillis, timeZoneId);
            }
            // An event that began before the window is shown first on the window's first day, and
            // its start is moved forward to that day's start (setJulianDay returns that day's
            // millis).
            final int startDay = Math.max(firstDay, cursor.start);
            final long dayStartMillis = Math.max(rowStartMillis, recycle.setJulianDay(startDay));

            // When a row starts on a later day than the previous row, continuation entries for
            // every day in (lastDay, startDay] are emitted first. With lastDay 10, startDay 12 and
            // a span ending on day 13, entries for days 11 and 12 come before this row.
            if (startDay != lastDay) {
                if (lastDay == -1) {
                    lastDay = startDay;
                } else {
                    for (int d = lastDay + 1; d <= startDay; d++) {
                        Iterator<SpanEntry> iter = spans.iterator();
                        while (iter.hasNext()) {
                            SpanEntry span = iter.next();
                            // Spans whose last day is before d are finished and dropped.
                            if (span.endJulianDay < d) {
                                iter.remove();
                                continue;
                            }

                            // A continuation piece ends at the next midnight after its start,
                            // except on its last day, where it ends at the span's real end.
                            final long endTimeMillis = CalendarUtils2.getNextMidnight(recycle,
                                    span.startMillis, timeZoneId);
                            final long endMillis = span.endJulianDay == d ? span.endMillis :
                                    endTimeMillis;
                            // dayStart is true only for the first entry placed on day d, since
                            // seenDays records every day already used.
                            entries.add(ListEntry.createEventEntry(d, span.position, span.eventId,
                                    span.startMillis, endMillis, span.instanceId, span.continued,
                                    span.hasReminder, span.accepted, span.declined,
                                    span.hasAttendees, !seenDays.contains(d), span.recurring));
                            seenDays.add(d);
                            // Moves the span's start to that midnight so the next day's piece
                            // begins there.
                            span.startMillis = endTimeMillis;
                        }
                    }
                    lastDay = startDay;
                }
            }

            // The end day is clipped to the window so spans never produce entries past it.
            final int endDay = Math.min(result.getInt(11), cursor.end);
            final int position = result.getPosition();

            // For a multi-day row, today's piece ends at the next midnight and the rest becomes a
            // span starting there; a row covering days 10 to 12 gives the day 10 entry now and the
            // day 11 and 12 entries later.
            if (endDay > startDay) {
                final long endTimeMillis = CalendarUtils2.getNextMidnight(recycle,
                        dayStartMillis, timeZoneId);
                spans.add(new SpanEntry(position, endDay, eventId, endTimeMillis, rowEndMillis,
                        instanceId, allDay, hasReminder, accepted, declined, hasAttendees, recurring));
                entries.add(ListEntry.createEventEntry(startDay, position, eventId, dayStartMillis,
                        endTimeMillis, instanceId, allDay, hasReminder, accepted, declined,
                        hasAttendees, !seenDays.contains(startDay), recurring));
            } else {
                // A single-day row keeps its own end time.
                entries.add(ListEntry.createEventEntry(startDay, position, eventId, dayStartMillis,
                        rowEndMillis, instanceId, allDay, hasReminder, accepted, declined,
                        hasAttendees, !seenDays.contains(startDay), recurring));
            }

            seenDays.add(startDay);
        }

        // Flushes spans still open after the last row up to the window end; lastDay stays -1 when
        // the cursor had no rows, so nothing is flushed.
        if (lastDay > 0) {
            for (int d = lastDay + 1; d <= cursor.end; d++) {
                Iterator<SpanEntry> iter = spans.iterator();
                while (iter.hasNext()) {
                    SpanEntry span = iter.next();
                    if (span.endJulianDay < d) {
                        iter.remove();
                        continue;
                    }

                    final long endTimeMillis = CalendarUtils2.getNextMidnight(recycle,
                            span.startMillis, timeZoneId);
                    final long endMillis = span.endJulianDay == d ? span.endMillis : endTimeMillis;
                    entries.add(ListEntry.createEventEntry(d, span.position, span.eventId,
                            span.startMillis, endMillis, span.instanceId, span.continued,
                            span.hasReminder, span.accepted, span.declined, span.hasAttendees,
                            !seenDays.contains(d), span.recurring));
                    seenDays.add(d);
                    span.startMillis = endTimeMillis;
                }
            }
        }

        // The list is replaced in place, and each entry is preceded by the headers between it and
        // the previous entry. The first entry gets none because lastTime starts at -1; its leading
        // headers come later from prependHeaders.
        this.entries.clear();
        long lastTime = -1;

        for (ListEntry entry : entries) {
            this.entries.addAll(buildHeaders(lastTime, entry.startMillis));
            this.entries.add(entry);
            lastTime = entry.startMillis;
        }

    }

    /**
     * Returns the headers, and possibly a separator, to place between an entry starting at
     * lastTime and one starting at nextTime. Outside search mode it steps a copy of lastTime
     * forward a week at a time while it stays at or before nextTime, emitting a week header per
     * step and a month header whenever the month changes. It then adds a final week or month
     * header for nextTime if needed.
     */
    private List<ListEntry> buildHeaders(long lastTime, long nextTime) {
        if (lastTime == -1) {
            return Collections.emptyList();
        }

        // Make sure we add appropriate week and month headers.
        LinkedList<ListEntry> result = new LinkedList<ListEntry>();
        Time last = new Time(timeZoneId);
        last.set(lastTime);

        Time next = new Time(timeZoneId);
        next.set(nextTime);

        Time now = new Time(timeZoneId);
        now.setToNow();

        final long nowMillis = now.toMillis(true);
        // Headers are built only outside search mode; search results get no week or month headers.
        if (!searchMode) {
            int lastMonth = last.month;
            // getJulianDay gives week numbers here, so the comparisons below are between weeks.
            // From an entry in week 10 to one in week 12, steps land in weeks 11 and 12 and give
            // those headers; the following step passes nextTime and is undone.
            while (true) {
                // Add 7 days to get to next week
                last.monthDay += 7;
                last.normalize(true);
                if (Time.compare(last, next) <= 0) {
                    if (last.month != lastMonth) {
                        // Month Header!
                        result.add(ListEntry.createMonthHeader(last.month, last.year));
                        lastMonth = last.month;
                    }

                    // Week header
                    result.add(ListEntry.createWeekHeader(getJulianDay(last), last.month, last.year));
                } else {
                    // We went too far, remove last one that we added and break.
                    last.monthDay -= 7;
                    // After undoing the last step, last is the latest weekly step not after
                    // nextTime, or lastTime itself when no step fitted.
                    last.normalize(true);
                    break;
                }
            }
            // If the stepped date and nextTime fall in different weeks, nextTime's week still
            // needs a header, preceded by a month header when the month differs.
            if (getJulianDay(last) != getJulianDay(next)) {
                // We're not on the same week, add a week header and possibly a month header as well!
                if (last.month != next.month) {
                    // Month Header!
                    result.add(ListEntry.createMonthHeader(next.month, next.year));
                }
                // Week header
                result.add(ListEntry.createWeekHeader(getJulianDay(next), next.month, next.year));
            } else {
                // Same week as was last added, add only a month header if needed. do that.
                if (last.month != next.month) {
                    // Month Header!
                    result.add(ListEntry.createMonthHeader(next.month, next.year));
                }
            }
        }


        // A separator is added only when now lies after lastTime and at or before nextTime. In
        // search mode result is still empty at this point, so the separator is never added while
        // searching.
        if (lastTime < nowMillis && nowMillis <= nextTime) {
            if (!result.isEmpty() || !searchMode) {
                Time today = CalendarUtils2.timeFromJulianDay(timeZoneId, todayJulianDay);
                // Insert the separator before the first header that is no longer in the past.
                ListEntry previous = null;
                int position = 0;
                // Month headers up to today's month are counted past. The separator goes before
                // the first entry that is not past when nothing was kept, or at the first switch
                // from a past entry to a non-past one. Otherwise it goes at the end.
                for (ListEntry entry : result) {
                    if (entry.type == ListEntry.TYPE_MONTH_HEADER && entry.month <= today.month) {
                        // Month headers up to the current month stay before the separator.
                        position++;
                        continue;
                    }
                    if (previous == null && !isPastEntry(entry, today)
                            || previous != null && isPastEntry(previous, today)
                            && !isPastEntry(entry, today)) {
                        break;
                    }
                    previous = entry;
                    position++;
                }

                Logger.info(TAG, "Adding a separator");
                result.add(position, ListEntry.createSeparator());
            }
        }


        return result;
    }

    /**
     * Only events, week headers and month headers are judged, and any other type throws, so
     * callers must filter. A week header counts as past once its week has begun, and a month
     * header is past for the current month as well.
     */
    private boolean isPastEntry(ListEntry entry, Time nowTime) {
        boolean ret = false;
        switch (entry.type) {
            case ListEntry.TYPE_EVENT:
                ret = entry.startMillis < nowTime.toMillis(true);
                break;
            case ListEntry.TYPE_WEEK_HEADER:
                Time[] weekEnds = CalendarUtils2.getWeekBounds(entry.weekNumber,
                        entry.month, entry.year, timeZoneId, mContext);
                ret = weekEnds[0].toMillis(true) < nowTime
                        .toMillis(true);
                break;
            case ListEntry.TYPE_MONTH_HEADER:
                ret = entry.year < nowTime.year ||
                        entry.year == nowTime.year  &&
                        entry.month <= nowTime.month;
                break;
            default:
                throw new IllegalArgumentException("Unsupported type: " + entry.type);
        }
        return ret;
    }

    /**
     * Returns the week number from CalendarUtils2.getWeekNumber, not a julian day; every caller
     * here compares the result with week numbers.
     */
    private int getJulianDay(Time time) {
        return CalendarUtils2.getWeekNumber(time.toMillis(true), mContext);
    }

    /**
     * Load a range of headers + events, [fromJulianDay,toJulianDay]
     *
     * @param timezoneId the timezone to use when rendering headers
     * @param fromJulianDay the julian day to start loading at, inclusive.
     * @param toJulianDay the julian day to load until, inclusive.
     */
    void loadRange(String timezoneId, int fromJulianDay, int toJulianDay) {
        Time time = CalendarUtils2.timeFromJulianDay(timezoneId, fromJulianDay);
        long beginning = time.toMillis(true);
        // One millisecond before the first day starts.
        beginning = beginning - 1;
        // Ending one millisecond before the first day lets buildHeaders treat the range start as
        // the previous entry, so the first loaded day can still get its own week and month
        // headers.
        prependHeaders(beginning);

        // The end of the range is the last second of toJulianDay, so headers reach every week of
        // the final day.
        time = CalendarUtils2.timeFromJulianDay(timezoneId, toJulianDay);
        time.hour = 23;
        time.minute = 59;
        time.second = 59;
        long ending = time.toMillis(true);
        appendHeaders(beginning, ending);
        // Runs after both header passes so insertTodayPlaceholder can position the placeholder
        // relative to those headers; it is skipped in search mode and when today lies outside the
        // range.
        if (fromJulianDay <= todayJulianDay && todayJulianDay <= toJulianDay) {
            if (!searchMode) {
                insertTodayPlaceholder();
            }
        }
    }

    /**
     * Leading headers are added only when the first entry is an event, so a list that already
     * begins with a header gets no second set. In search mode a jump-to-past row is always added
     * at index 0, carrying the year of beginning and the first entry's julian day, or 0 for an
     * empty list.
     */
    void prependHeaders(long beginning) {
        ListEntry firstEntry = null;
        if (!entries.isEmpty()) {
            firstEntry = entries.get(0);

            if (firstEntry.type == ListEntry.TYPE_EVENT) {
                entries.addAll(0, buildHeaders(beginning, firstEntry.startMillis));
            }
        }
        if (searchMode) {
            time.set(beginning);
            Logger.debug(TAG, "normalizeBeginning %s", time.format2445());
            entries.add(0 /* beginning of list */,
                    ListEntry.createExtraEntry(ListEntry.TYPE_JUMP_PAST_SEPARATOR, time.year,
                            firstEntry != null ? firstEntry.julianDay : 0));
        }
    }

    /**
     * Outside search mode, headers run from the last event's start, or from beginning for an empty
     * list, up to ending, and are skipped when the list already ends in a non-event row. In search
     * mode a jump-to-future row is added at the end.
     */
    void appendHeaders(long beginning, long ending) {
        ListEntry lastEntry = entries.isEmpty() ? null : entries.get(entries.size() - 1);

        if (!searchMode) {
            if (lastEntry == null || lastEntry.type == ListEntry.TYPE_EVENT) {
                entries.addAll(buildHeaders(lastEntry != null ? lastEntry.startMillis : beginning,
                        ending));
            }
        } else {
            time.set(ending);
            Logger.debug(TAG, "normalizeEnding %s", time.format2445());

            // A list holding only the jump-to-past row means the search found nothing, so
            // prependHeaders must run first for this check to work, as loadRange does.
            if (entries.size() == 1 && entries.get(0).type == ListEntry.TYPE_JUMP_PAST_SEPARATOR) {
                Logger.debug(TAG, "search found no events");
                entries.add(ListEntry.createNoEventsEntry());
            }

            entries.add(ListEntry.createExtraEntry(ListEntry.TYPE_JUMP_FUTURE_SEPARATOR, time.year,
                    lastEntry != null ? lastEntry.julianDay : 0));
        }
    }

    /*
     * Insert a Today placeholder before the first entry that is not in the past.
     */
    private void insertTodayPlaceholder() {
        // Scans from the top for the first event, week header or month header that is not past.
        // Other row types are skipped because isPastEntry would throw on them.
        Time now = new Time(timeZoneId);
        now.setToNow();

        for (int i = 0; i < entries.size(); i++) {
            ListEntry e = entries.get(i);

            // Never show placeholder if it would be adjacent to an actual 'Today' header
            // or within Today's events.
            if (e.type == ListEntry.TYPE_TODAY_SEPARATOR
                    || e.type == ListEntry.TYPE_EVENT && e.julianDay == todayJulianDay) {
                break;
            }
            // Because a week header counts as past once its week has begun, the placeholder lands
            // before the next future week header, the next future month header or the first future
            // event.
            if ((e.type == ListEntry.TYPE_EVENT || e.type == ListEntry.TYPE_WEEK_HEADER || e.type == ListEntry.TYPE_MONTH_HEADER) && !isPastEntry(e, now)) {
                entries.add(i, ListEntry.createTodayPlaceholder());
                break;
            }
        }
    }

    /**
     * Get the position in the list view that corresponds to the event instance
     * that is closest in time to the given time.
     *
     * @param findTime the time to match
     * @param eventId the event id to match, or -1 to match any event starting at the time
     * @return the position in the adapter's list
     */
    public int getPositionForTime(Time findTime, long eventId) {
        // Given the field's initialiser, entries is non-null, so this early return is not taken.
        if (entries == null) {
            return 0;
        }
        // The target's day uses its own UTC offset, and isToday compares that day with
        // todayJulianDay.
        int julianDay = Time.getJulianDay(findTime.toMillis(true), findTime.gmtoff);
        boolean isToday = (julianDay == todayJulianDay);

        // toMillis(false) honours the Time's own daylight-saving flag, so this can differ from the
        // toMillis(true) value used for the day above.
        final long targetMillis = findTime.toMillis(false);

        // coordinates of near matches
        long smallestEventDistance = Integer.MAX_VALUE;
        // Integer.MAX_VALUE serves as the "nothing found" marker for both distances, and the
        // checks at the end compare against it.
        long smallestJumpTargetDistance = Integer.MAX_VALUE;
        int closestEvent = 0;
        int closestJumpTarget = 0;
        int closestNonAllDayEvent = -1;
        int closestAllDayEvent = -1;
        int closestAllDayEventDay = 0;
        int closestEventDay = 0;
        boolean exactDayMatch = false;
        int listSize = entries.size();
        int firstDayHeaderPosition = -1;
        // Integer.MAX_VALUE keeps Math.min in the returns neutral unless a separator was seen
        // while looking for today.
        int firstSepPosition = Integer.MAX_VALUE;
        int listPosition = 0;

        // search for identical match, or first event at time specified
        for (; listPosition < listSize; listPosition++) {
            ListEntry entry = entries.get(listPosition);

            // The separator counts only when the target is today; the last week header whose
            // bounds contain the target becomes the fallback.
            if (entry.type == ListEntry.TYPE_SEPARATOR && isToday) {
                firstSepPosition = listPosition;
            } else if (entry.type == ListEntry.TYPE_WEEK_HEADER) {
                // For the week:
                final Time[] weekEnds = CalendarUtils2.getWeekBounds(entry.weekNumber,
                        entry.month, entry.year, timeZoneId, mContext);
                if (Time.compare(weekEnds[0], findTime) <= 0 && Time.compare(findTime, weekEnds[1]) <= 0) {
                    firstDayHeaderPosition = listPosition;
                }
            } else if (entry.type == ListEntry.TYPE_TODAY_SEPARATOR && isToday) {
                // We're "Today", stop at the placeholder.
                exactDayMatch = true;
                break;
            } else if (entry.type == ListEntry.TYPE_EVENT) {
                // An entry of the requested event either returns at once on an exact start or
                // records the closest start. Once such an entry is seen, exactDayMatch stops the
                // near-miss tracking below for all later entries.
                if (entry.eventId == eventId) {
                    if (entry.startMillis == targetMillis) {
                        // Found an exact match.
                        return listPosition;
                    }
                    long distance = Math.abs(targetMillis - entry.startMillis);
                    if (distance < smallestJumpTargetDistance) {
                        closestJumpTarget = listPosition;
                        smallestJumpTargetDistance = distance;
                    }
                    exactDayMatch = true;

                // We are also finding exact matches from expired non-recurring events.
                } else if (eventId == -1L && entry.startMillis == targetMillis) {
                    // Found an exact match.
                    return listPosition;
                }

                // Among entries covering the target, the first with the all-day flag (stored as
                // continued) and the first without it are kept separately. Entries that do not
                // cover the target compete on start distance until a covering timed entry is
                // found.
                if (!exactDayMatch) {
                    if (targetMillis >= entry.startMillis && targetMillis <= entry.endMillis) {
                        if (entry.continued) {
                            if (closestAllDayEvent == -1) {
                                closestAllDayEventDay = entry.julianDay;
                                closestAllDayEvent = listPosition;
                            }
                        } else {
                            if (closestNonAllDayEvent == -1) {
                                closestNonAllDayEvent = listPosition;
                            }
                        }
                    } else {
                        if (closestNonAllDayEvent == -1) {
                            long distance = Math.abs(targetMillis - entry.startMillis);
                            if (distance < smallestEventDistance) {
                                closestEventDay = entry.julianDay;
                                closestEvent = listPosition;
                                smallestEventDistance = distance;
                            }
                        }
                    }
                }
            }
        }

        // A full scan means no today placeholder stopped it, so the exact-day answer falls back to
        // the closest entry of the requested event.
        if (listPosition >= listSize) {
            // The scan was not stopped at a Today placeholder.
            listPosition = closestJumpTarget;
        }

        // Results are tried in order: exact day, covering timed entry, covering all-day entry on
        // another day than the nearest entry, nearest entry, and then the week header. Each is
        // capped by an earlier separator.
        if (exactDayMatch) {
            return Math.min(listPosition, firstSepPosition);
        }
        if (closestNonAllDayEvent != -1) {
            // found a non-all-day event at the target time
            return Math.min(closestNonAllDayEvent, firstSepPosition);
        }
        if (closestAllDayEvent != -1 && closestEventDay != closestAllDayEventDay) {
            // found an all-day event on the target day
            return Math.min(closestAllDayEvent, firstSepPosition);
        }
        // With no events at all, the week header is returned, or -1 when no week header covers the
        // target.
        if (smallestEventDistance != Integer.MAX_VALUE) {
            // found an event at a different time
            return Math.min(closestEvent, firstSepPosition);
        }
        // found nothing relevant, use the header of the target week
        return Math.min(firstDayHeaderPosition, firstSepPosition);
    }

    /**
     * Returns the Julian day for the given list position.
     *
     * @param position a 0-based index into the list
     * @return the Julian day, or 0 if no day is found for the position
     */
    public int getJulianDayForPosition(int position) {
        final int jd;
        if (entries == null || position < 0) {
            jd = 0;
        } else if (position >= entries.size()) {
            jd = 0;
        } else {
            ListEntry entry = entries.get(position);
            // A month header maps to the first day of its month in the display zone.
            if (entry.type == ListEntry.TYPE_MONTH_HEADER) {
                Time time = new Time(timeZoneId);
                time.year = entry.year;
                time.month = entry.month;
                time.monthDay = 1;
                time.normalize(true);
                jd = Time.getJulianDay(time.toMillis(true), time.gmtoff);
            } else if (entry.type == ListEntry.TYPE_WEEK_HEADER) {
                // A week header maps to the day its week begins, per CalendarUtils2.getWeekBounds.
                final Time[] weekEnds = CalendarUtils2.getWeekBounds(entry.weekNumber,
                        entry.month, entry.year, timeZoneId, mContext);
                jd = Time.getJulianDay(weekEnds[0].toMillis(true), weekEnds[0].gmtoff);
            } else if (entry.type == ListEntry.TYPE_TODAY_SEPARATOR) {
                Time time = new Time(timeZoneId);
                time.setToNow();
                jd = Time.getJulianDay(time.toMillis(true), time.gmtoff);
            } else if (entry.julianDay > 0) {
                jd = entry.julianDay;
            } else {
                // Search forward for the first entry with a Julian day
                int eventsCount = entries.size();
                // Rows without a day, such as separators and jump rows created with 0, take the
                // day of the nearest dated entry, looking forward first. A separator between two
                // events therefore reports the later event's day.
                for (int i = position + 1; i < eventsCount; i++) {
                    entry = entries.get(i);
                    if (entry.julianDay > 0) {
                        return entry.julianDay;
                    }
                }
                
                // Search backward for the first entry with a Julian day
                for (int i = position - 1; i >= 0; i--) {
                    entry = entries.get(i);
                    if (entry.julianDay > 0) {
                        return entry.julianDay;
                    }
                }
                
                // Never found a Julian day; return 0.
                jd = 0;
            }
        }
        return jd;
    }

    /**
     * Flags the entry as shown; the flag lives on the entry itself, so it is lost when
     * buildEntries replaces the list.
     */
    public void markDisplayed(int position) {
        if (entries == null || position < 0 || position > entries.size()) {
            return;
        }

        ListEntry entry = entries.get(position);
        entry.displayed = true;
    }

    /**
     * Get the Cursor position for the corresponding adapter position, if
     * applicable.
     *
     * @param position the index in the adapter
     * @return the cursor position, the negated cursor position of the following event for a
     *         header, or {@link Integer#MIN_VALUE} if none found.
     */
    public int getCursorPosition(int position) {
        // Event rows return their cursor row. A header directly followed by an event returns that
        // row negated, and all other rows give Integer.MIN_VALUE. With [month header, week header,
        // event at cursor row 5], the week header gives -5; the month header gives MIN_VALUE,
        // because the recursive result for the week header is negative.
        final int cursorPosition;
        if (entries == null || position < 0) {
            cursorPosition = Integer.MIN_VALUE;
        } else {
            ListEntry entry = entries.get(position);
            if (entry.type == ListEntry.TYPE_EVENT) {
                cursorPosition = entry.position;
            } else if (entry.type == ListEntry.TYPE_TODAY_SEPARATOR) {
                // There is never an associated cursor position for today's placeholder.
                cursorPosition = Integer.MIN_VALUE;
            } else if (entry.type == ListEntry.TYPE_JUMP_PAST_SEPARATOR
                    || entry.type == ListEntry.TYPE_JUMP_FUTURE_SEPARATOR){
                // There is never an associated cursor position for a 'jump to {past/future}'
                cursorPosition = Integer.MIN_VALUE;
            } else {
                // Use the negated cursor position of the following entry, if it has one
                int nextPosition = position + 1;
                int rv = Integer.MIN_VALUE;
                if (nextPosition < entries.size()) {
                    int nextCursorPosition = getCursorPosition(nextPosition);
                    if (nextCursorPosition >= 0) {
                        rv = -nextCursorPosition;
                    }
                }
                cursorPosition = rv;
            }
        }
        return cursorPosition;
    }

    /**
     * Returning false makes ListView ask isEnabled for each position, so header and separator rows
     * cannot be clicked.
     */
    @Override
    public boolean areAllItemsEnabled() {
        // Mask separator clicks
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
            final boolean enabled;
        if (entries == null || position >= entries.size()) {
            enabled = false;
        } else {
            // Only event rows and the today placeholder take clicks; every other type, and
            // positions past the end, are disabled.
            ListEntry entry = entries.get(position);
            // Only event and today placeholder listitem's are enabled
            enabled = (entry.type == ListEntry.TYPE_EVENT
                    || entry.type == ListEntry.TYPE_TODAY_SEPARATOR);
        }
        return enabled;
    }

    private static final String TAG = "AgendaByDayAdapter";

    /**
     * Holds the days still to be emitted for a cursor row spanning several days. position is its
     * cursor row, endJulianDay is its last day clipped to the window, and endMillis is its real
     * end.
     */
    private static class SpanEntry {
        final int position;
        final int endJulianDay;
        final long eventId;
        /**
         * The only fields that change: startMillis advances to each next midnight as one day's
         * piece is emitted.
         */
        long startMillis;
        long endMillis;
        final long instanceId;
        final boolean continued;
        final boolean hasReminder;
        final boolean accepted;
        final boolean declined;
        final boolean hasAttendees;
        final boolean recurring;
        SpanEntry(int position, int endJulianDay, long eventId, long startMillis, long endMillis,
                long instanceId, boolean continued, boolean hasReminder, boolean accepted,
                boolean declined, boolean hasAttendees, boolean recurring) {
            this.position = position;
            this.endJulianDay = endJulianDay;
            this.eventId = eventId;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            this.instanceId = instanceId;
            this.continued = continued;
            this.hasReminder = hasReminder;
            this.accepted = accepted;
            this.declined = declined;
            this.hasAttendees = hasAttendees;
            this.recurring = recurring;
        }
    }

    /**
     * Hides duplicate and outdated rows of the wrapped cursor.
     */
    protected class DeduplicatingCursor extends CursorWrapper {

        /**
         * Indexed by raw row of the wrapped cursor. A kept row maps to itself, and a skipped row
         * maps to the next kept row, or to rawCount when no kept row follows.
         */
        private int[] positionMap;

        /**
         * Positions taken and reported by this wrapper are raw row indices of the wrapped cursor,
         * not indices counted over kept rows.
         */
        private int mPos = -1;

        /**
         * firstPosition and lastPosition are the raw indices of the first and last kept rows, -1
         * when no row is kept.
         */
        private int lastPosition = -1;

        private int count;

        private int firstPosition = -1;

        private int rawCount;

        /**
         * Reads every row once to decide which to keep; count ends up as the number of kept rows.
         * Example: with five rows where rows 1 and 2 are skipped, positionMap becomes [0, 3, 3, 4,
         * 4] only if row 3 is skipped too; with just 1 and 2 skipped it is [0, 3, 3, 3, 4] and
         * count is 3.
         */
        public DeduplicatingCursor(Cursor cursor) {
            super(cursor);
            rawCount = cursor.getCount();
            positionMap = new int[rawCount];
            final Long now = System.currentTimeMillis();
            count = 0;

            // Map every row of the wrapped cursor either to itself or, when skipped,
            // to the next row that is delivered.
            final ArrayList<Event> events = readEvents(cursor);
            List<Long> seenIds = new ArrayList<>();
            int deferredCount = 0;
            for (int i = 0; i < events.size(); i++) {
                final Event event = events.get(i);

                // Rows without details are always kept; rows with details are subject to the
                // duplicate and version checks below.
                if (event.hasDetails) {
                    // A row is kept if it is the latest version among all rows, is in progress
                    // now, or starts after now, and its id has not already been kept.
                    final boolean justStarting = event.getStartMillis() > now;
                    final boolean isLatest = event.isLatestVersion(events)
                            || event.isInProgressAt(now)
                            || justStarting;

                    if (seenIds.contains(event.id) || !isLatest) {
                        // skip duplicates and outdated versions
                        positionMap[i] = rawCount;
                        deferredCount++;
                        continue;
                    }
                    seenIds.add(event.id);
                }

                // Each skipped row collected since the previous kept row is now pointed at this
                // row, so moving onto a skipped index lands on the next kept row.
                positionMap[i] = i;
                lastPosition = i;
                if (firstPosition < 0) {
                    firstPosition = i;
                }
                // Point the skipped rows before this one at this row.
                if (deferredCount > 0) {
                    for (; deferredCount > 0; deferredCount--) {
                        positionMap[i - deferredCount] = i;
                    }
                    deferredCount = 0;
                }
                count += 1;
            }
        }

        /**
         * Reports the number of kept rows, while positions stay raw indices.
         */
        @Override
        public int getCount() {
            return count;
        }

        @Override
        public boolean move(int offset) {
            return this.moveToPosition(mPos + offset);
        }

        /**
         * Already being at the position skips the move. Indices inside the raw range are
         * redirected through positionMap, and ones outside it, such as -1, pass through unchanged.
         * mPos takes the real position reached, so moveToNext continues from the kept row.
         */
        @Override
        public boolean moveToPosition(int position) {
            final boolean result;

            if (mPos == position && position == super.getPosition()) {
                result = true;
            } else {
                int realPosition;
                if (position < rawCount && position >= 0) {
                    realPosition = positionMap[position];
                } else {
                    realPosition = position;
                }
                result = super.moveToPosition(realPosition);
                mPos = super.getPosition();
            }

            return result;
        }

        @Override
        public int getPosition() {
            return mPos;
        }

        /**
         * moveToFirst and moveToLast jump straight to the recorded kept rows; with none kept,
         * firstPosition is -1, which leaves the cursor before the first row.
         */
        @Override
        public final boolean moveToFirst() {
            return moveToPosition(firstPosition);
        }

        @Override
        public final boolean moveToLast() {
            return moveToPosition(lastPosition);
        }

        @Override
        public final boolean moveToNext() {
            return moveToPosition(this.mPos + 1);
        }

        @Override
        public final boolean moveToPrevious() {
            return moveToPosition(this.mPos - 1);
        }

        /**
         * isFirst and isLast compare the raw position with the first and last kept rows, and are
         * false when nothing is kept.
         */
        @Override
        public final boolean isFirst() {
            return this.mPos == firstPosition && getCount() != 0;
        }

        @Override
        public final boolean isLast() {
            return this.mPos == lastPosition && getCount() != 0;
        }

        /**
         * An empty result counts as both before the first row and after the last.
         */
        @Override
        public final boolean isBeforeFirst() {
            return this.getCount() == 0 || this.mPos < firstPosition
                    || super.isBeforeFirst();
        }

        @Override
        public final boolean isAfterLast() {
            return this.getCount() == 0 || this.mPos > lastPosition
                    || super.isAfterLast();
        }
    }

    /**
     * Receives the attendee query started in getView and updates the guests icon and the cache on
     * the thread that started the query.
     */
    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        /**
         * The cookie must be the array built in getView: holder, instance id, event id.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);

            if (cursor == null) {
                Logger.warn(TAG, "cursor is null");
                return;
            }

            try {
                Object[] args = (Object[]) cookie;
                AgendaEventAdapter.EventViewHolder vh = (AgendaEventAdapter.EventViewHolder) args[0];
                Long instanceId = (Long) args[1];
                Long eventId = (Long) args[2];


                // A recycled holder now bound to another instance drops the result, and the cache
                // is not updated for it either.
                if (instanceId.longValue() != vh.instanceId) {
                    Logger.warn(TAG, "ViewHolder was already bound to a different instance");
                    return;
                }

                // Any attendee row at all counts as having attendees.
                final boolean haveAttendees = cursor.getCount() != 0;
                vh.guestsIcon.setVisibility(haveAttendees ? View.VISIBLE : View.GONE);
                attendeeCache.put(eventId, haveAttendees);
            } finally {
                // The cursor is closed on every path after the null check, including the
                // stale-holder return.
                cursor.close();
            }
        }
    }

    /**
     * Handles taps on the jump rows. It widens the search range by one year in the chosen
     * direction, then moves the list to the target time and refreshes.
     */
    private class ScrollClickListener implements View.OnClickListener {
        private final AgendaListView listView;
        private final boolean forward;
        private final Time targetTime;

        public ScrollClickListener(AgendaListView listView, boolean forward, Time targetTime) {
            this.listView = listView;
            this.forward = forward;
            this.targetTime = targetTime;
        }

        @Override
        public void onClick(View v) {
            final Time now = CalendarUtils2.timeFromMillis(timeZoneId, System.currentTimeMillis());
            if (forward) {
                // The future range stops growing once it exceeds 2036 minus the current year, and
                // the past range stops at the current year minus 1970; a click past either limit
                // does nothing.
                if (listView.searchRange.futureRange > 2036 - now.year) {
                    return;
                }
                listView.searchRange.futureRange++;
            } else {
                if (listView.searchRange.pastRange >= now.year - 1970) {
                    return;
                }

                listView.searchRange.pastRange++;
            }

            // change the query, and invalidate
            listView.setListTime(targetTime);
            // Called after the list time is set so the refreshed query uses the wider range around
            // the target.
            listView.refresh(true);
        }
    }

    /**
     * One list row. Its type constants double as view type ids, and fields a type does not use are
     * filled with 0, -1 or false by its factory.
     */
    private static class ListEntry {
        static final int TYPE_WEEK_HEADER = 0;
        static final int TYPE_MONTH_HEADER = 1;
        static final int TYPE_EVENT = 2;
        static final int TYPE_SEPARATOR = 3;
        static final int TYPE_TODAY_SEPARATOR = 4;
        static final int TYPE_JUMP_PAST_SEPARATOR = 5;
        static final int TYPE_JUMP_FUTURE_SEPARATOR = 6;
        static final int TYPE_NO_EVENTS = 7;

        /**
         * For event rows, position is the cursor row and continued holds the row's all-day flag as
         * passed by buildEntries. weekNumber, month and year are used only by header and jump
         * rows.
         */
        final int type;
        final int julianDay;
        final int position;
        final long eventId;
        final long startMillis;
        final long endMillis;
        final long instanceId;
        final boolean continued;
        final boolean hasReminder;
        final boolean accepted;
        final boolean declined;
        final boolean hasAttendees;
        final boolean dayStart;
        final boolean recurring;
        final int weekNumber;
        final int month;
        final int year;
        /**
         * The only mutable field, set by markDisplayed.
         */
        boolean displayed;

        /**
         * The constructor takes year before month, while createWeekHeader and createMonthHeader
         * take month before year; the factories swap them when calling it.
         */
        private ListEntry(int type, int julianDay, int position, long eventId, long startMillis,
                          long endMillis, long instanceId, boolean continued, boolean hasReminder,
                          boolean accepted, boolean declined, boolean hasAttendees,
                          boolean dayStart, int weekNumber, int year, int month, boolean displayed, boolean recurring) {
            this.type = type;
            this.julianDay = julianDay;
            this.position = position;
            this.eventId = eventId;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            this.instanceId = instanceId;
            this.continued = continued;
            this.hasReminder = hasReminder;
            this.accepted = accepted;
            this.declined = declined;
            this.hasAttendees = hasAttendees;
            this.dayStart = dayStart;
            this.recurring = recurring;
            this.weekNumber = weekNumber;
            this.year = year;
            this.month = month;
            this.displayed = displayed;
        }

        /**
         * Event rows have no week, month or year, and they always start with displayed false.
         */
        static ListEntry createEventEntry(int julianDay, int position, long eventId, long startMillis,
                                          long endMillis, long instanceId, boolean continued,
                                          boolean hasReminder, boolean accepted, boolean declined,
                                          boolean hasAttendees, boolean dayStart, boolean recurring) {
            return new ListEntry(TYPE_EVENT, julianDay, position, eventId, startMillis, endMillis, instanceId,
                    continued, hasReminder, accepted, declined, hasAttendees, dayStart, 0, 0, 0, false, recurring);
        }

        static ListEntry createWeekHeader(int weekNumber, int month, int year) {
            return new ListEntry(TYPE_WEEK_HEADER, 0, 0, -1L, 0L, 0L, -1L, false,
                    false, false, false, false, false, weekNumber, year, month, false, false);
        }

        static ListEntry createMonthHeader(int month, int year) {
            return new ListEntry(TYPE_MONTH_HEADER, 0, 0, -1L, 0L, 0L, -1L, false,
                    false, false, false, false, false, 0, year, month, false, false);
        }

        static ListEntry createSeparator() {
            return new ListEntry(TYPE_SEPARATOR, 0, 0, -1L, 0l, 0L, -1L, false,
                    false, false, false, false, false, 0, 0,0, false, false);
        }

        static ListEntry createTodayPlaceholder() {
            return new ListEntry(TYPE_TODAY_SEPARATOR, 0, 0, -1L, 0l, 0L, -1L, false,
                    false, false, false, false, false, 0, 0,0, false, false);
        }

        /**
         * Builds jump rows; julianDay lets a jump row carry the day the list should move to when
         * it is tapped.
         */
        static ListEntry createExtraEntry(int type, int year, int julianDay) {
            return new ListEntry(type, julianDay, 0, -1L, 0l, 0L, -1L, false,
                    false, false, false, false, false, 0, year,0, false, false);
        }

        static ListEntry createNoEventsEntry() {
            return new ListEntry(TYPE_NO_EVENTS, 0, 0, -1L, 0l, 0L, -1L, false,
                    false, false, false, false, false, 0, 0,0, false, false);
        }
    }

    /**
     * Stored as the view tag of month header rows, and getView checks the tag's class before
     * reusing a recycled view.
     */
    static class MonthViewHolder {
        TextView monthNameView;
        TextView yearView;
        int month;
        int year;
        boolean isPast;
    }

    /**
     * Stored as the view tag of week header rows, and it keeps the week, month and year that
     * getView passes to CalendarUtils2.formatWeekRange.
     */
    static class WeekViewHolder {
        public TextView weekNumberView;
        public TextView weekDayRangeView;
        int weekNumber;
        int month;
        int year;
        boolean isPast;
    }

    /**
     * Stored as the view tag of the today placeholder; julianDay is set from todayJulianDay on
     * every bind.
     */
    static class TodayViewHolder {
        TextView dayText;
        TextView titleView;
        TextView weekdayMonthView;
        int julianDay;
    }
}
