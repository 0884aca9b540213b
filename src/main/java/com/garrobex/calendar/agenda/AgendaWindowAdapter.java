/*
 * Feeds an agenda list from a chain of windows. Each window covers a range of Julian days and
 * holds its own cursor of calendar instances and a per-day adapter, and list positions map to a
 * window through its offset and size. Queries go into a queue and run one at a time through an
 * AsyncQueryHandler: refresh queues a go-to query plus an older and a newer one, and getView
 * queues older or newer queries when the list reaches an end. If a result has events flagged with
 * extended properties, the rows are parked, and the extended properties table is queried in chunks
 * whose availability values overwrite the availability column. A finished query rebuilds offsets
 * and the row count, restores scroll position and selection, posts controller events and starts
 * the next pending query whose range is not already loaded.
 */
package com.garrobex.calendar.agenda;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.TextView;

import com.garrobex.calendar.AfwUtils;
import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.CalendarProjections;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.ExtendedPropertyUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.StickyHeaderListView;
import com.garrobex.calendar.util.DateUtils2;
import com.garrobex.common.logging.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Acts as the list adapter and also as the sticky header's section indexer and header height
 * listener, so the header height becomes the offset used when jumping to a position.
 */
public class AgendaWindowAdapter extends BaseAdapter implements StickyHeaderListView.HeaderHeightListener,
    StickyHeaderListView.SectionIndexer {

    /**
     * Rows come back ordered by start day, then begin time, then the title ordering supplied by
     * AfwUtils; onQueryComplete later re-sorts its copy by the begin column.
     */
    private static final String SORT_ORDER = "startDay ASC, begin ASC, " + AfwUtils.titleSortOrder + " ASC";

    /**
     * Columns are read by number throughout the class, matching the trailing index comments: 0
     * instance id, 3 all day, 7 begin, 9 event id, 10 start day, 19 availability, 21 has extended
     * properties. Reordering this array silently breaks readEvent, getEventIds,
     * mergeExtendedProperties, getItemId and the selection checks.
     */
    private static final String[] PROJECTION = new String[] {Instances._ID, // 0
        Instances.TITLE, // 1
        Instances.EVENT_LOCATION, // 2
        Instances.ALL_DAY, // 3
        Instances.HAS_ALARM, // 4
        Instances.DISPLAY_COLOR, // 5
        Instances.RRULE, // 6
        Instances.BEGIN, // 7
        Instances.END, // 8
        Instances.EVENT_ID, // 9
        Instances.START_DAY, // 10
        Instances.END_DAY, // 11
        Instances.SELF_ATTENDEE_STATUS, // 12
        Instances.ORGANIZER, // 13
        Instances.OWNER_ACCOUNT, // 14
        Instances.CAN_ORGANIZER_RESPOND, // 15
        Instances.EVENT_TIMEZONE, // 16
        Events.ORIGINAL_ID, // 17
        Instances.HAS_ATTENDEE_DATA, // 18
        Instances.AVAILABILITY, // 19
        Instances.ACCESS_LEVEL, // 20
        Instances.HAS_EXTENDED_PROPERTIES, // 21
    };

    /**
     * Number of years before and after today that refresh covers when the adapter is used for
     * search.
     */
    protected int pastRange = 1;
    protected int futureRange = 1;

    /**
     * One requested query, passed as the AsyncQueryHandler cookie and also kept in pendingQueries;
     * startQuery may rewrite its start, end and type before it runs, and queryStartMillis doubles
     * as the key for parked cursors between chunked queries.
     */
    private static class QuerySpec {
        long queryStartMillis;
        Time goToTime;
        int start;
        int end;
        String searchQuery;
        int queryType;
        long id;
        int chunkNumber;
        int numChunks;

        public QuerySpec(int queryType) {
            this.queryType = queryType;
            this.id = -1;  // 0 is a valid id, therefore we use -1 to indicate that this is unset
            // Zero chunks marks a query whose extended properties have not been split yet;
            // queryExtendedProperties treats numChunks == 0 as the first chunk.
            this.chunkNumber = 0;
            this.numChunks = 0;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + end;
            result = prime * result + (int) (queryStartMillis ^ (queryStartMillis >>> 32));
            result = prime * result + queryType;
            result = prime * result + start;
            if (searchQuery != null) {
                result = prime * result + searchQuery.hashCode();
            }
            if (goToTime != null) {
                long timeMillis = goToTime.toMillis(false);
                result = prime * result + (int) (timeMillis ^ (timeMillis >>> 32));
            }
            result = prime * result + (int) id;
            result = prime * result + chunkNumber;
            result = prime * result + numChunks;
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
            QuerySpec other = (QuerySpec) obj;
            if (end != other.end)
                return false;
            if (queryStartMillis != other.queryStartMillis)
                return false;
            if (queryType != other.queryType)
                return false;
            if (start != other.start)
                return false;
            if (CalendarUtils2.equals(searchQuery, other.searchQuery))
                return false;
            if (id != other.id)
                return false;
            if (chunkNumber != other.chunkNumber)
                return false;
            if (numChunks != other.numChunks)
                return false;
            // goToTime is compared by instant, so Time objects holding the same moment in
            // different fields count as equal.
            if (goToTime != null) {
                if (goToTime.toMillis(false) != other.goToTime.toMillis(false))
                    return false;
            } else {
                if (other.goToTime != null)
                    return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "QuerySpec{" + "queryStartMillis=" + queryStartMillis + ", goToTime=" + goToTime + ", start=" + start + ", end="
                + end + ", searchQuery='" + searchQuery + '\'' + ", queryType=" + queryType + ", id=" + id + ", chunkNumber="
                + chunkNumber + ", numChunks=" + numChunks + '}';
        }
    }

    /**
     * One loaded slice of the agenda: start and end are inclusive Julian days, offset is the list
     * position of its first row, and size is the number of rows its adapter produces from the
     * cursor, which counts day headers as well as events.
     */
    static class CursorWindow {
        int start; // start julian day
        int end; // end julian day
        Cursor cursor;
        int offset; // offset in adapter list positions
        int size; // number of entries
        AgendaByDayAdapter adapter;

        public CursorWindow(Context context, boolean usedForSearch) {
            adapter = new AgendaByDayAdapter(context, usedForSearch);
        }

        @Override
        public String toString() {

            // Formats both Julian days as RFC 2445 dates for the debug dump of all windows at the
            // end of onQueryComplete.
            StringBuilder sb = new StringBuilder(128);
            Time time = new Time();
            time.setJulianDay(start);
            time.normalize(true);
            sb.append("Start:").append(time.format2445());
            time.setJulianDay(end);
            time.normalize(true);
            sb.append(" End:").append(time.format2445());
            sb.append(" Offset:").append(offset);
            sb.append(" Size:").append(size);
            return sb.toString();
        }

        /**
         * Rebuilds the adapter's rows for the same day range in the given zone; processNewCursor
         * calls this on every window and then rereads the size, because the row count can change
         * with the zone.
         */
        void updateTimezone(String tz) {
            adapter.loadRange(tz, start, end);
        }
    }

    /**
     * Ordered from earliest to latest day range; every read and change of the list synchronizes on
     * the list itself.
     */
    private final LinkedList<CursorWindow> windows = new LinkedList<CursorWindow>();

    /**
     * Paired counters that limit scroll-driven loading: getView queues a query in a direction only
     * while started <= done, so at most one scroll-triggered query per direction is outstanding.
     * refresh raises the started counts, onQueryComplete raises the done counts, and startQuery
     * lowers started again when it turns a query into a go-to.
     */
    private int olderQueriesStarted;
    private int olderQueriesDone;
    private int newerQueriesStarted;
    private int newerQueriesDone;
    /**
     * Sum of all window sizes, recomputed in processNewCursor and zeroed when pollWindow clears
     * everything; getCount returns it.
     */
    private int rowCount;
    /**
     * Last window found by getAdapterInfoByPosition; reset to null whenever offsets are rebuilt so
     * it never points at stale ranges.
     */
    private CursorWindow cachedWindow;
    private final AgendaListView listView;

    private String timezone;

    private final Context mContext;
    private String searchQuery;
    private final QueryHandler queryHandler;
    /**
     * The head of this queue is the query currently running; the rest wait until onQueryComplete
     * removes the head and starts the next one.
     */
    private final ConcurrentLinkedQueue<QuerySpec> pendingQueries = new ConcurrentLinkedQueue<QuerySpec>();
    /**
     * Both tables are keyed by QuerySpec.queryStartMillis and carry the event rows and the flagged
     * event ids from the events query across the chunked extended-property queries.
     */
    private final Hashtable<Long, MatrixCursor> pendingCursors = new Hashtable<Long, MatrixCursor>();
    private final Hashtable<Long, ArrayList<Long>> pendingEventIds = new Hashtable<Long, ArrayList<Long>>();

    /**
     * Whether a refresh (go to) query is still running.
     */
    boolean refreshInFlight = false;
    /**
     * Set by close; later query results are then discarded after posting the events-changed
     * notification.
     */
    private boolean closed;
    private boolean hideDeclinedEvents;

    /**
     * Starts at 44, becomes 0 when highlighting is off and is replaced by the real header height
     * via onHeaderHeightChanged.
     */
    private int scrollOffset; // header height used when setting the selection of the ListView
    private final boolean highlightSelection;

    /**
     * Passed to getTimeZone as its callback and also run from onResume; a different zone is stored
     * and the list redrawn, which makes getView reload rows in the new zone.
     */
    private final Runnable todayUpdater = new Runnable() {
        @Override
        public void run() {
            String tz = CalendarUtils2.getTimeZone(mContext, this);
            if (tz != null && tz.compareTo(timezone) != 0) {
                timezone = tz;
                notifyDataSetChanged();
            }
        }
    };
    /**
     * Bound to the thread that builds the adapter; notifyRunnable is posted to it so the redraw
     * after a selection change in refresh runs later rather than inside refresh itself.
     */
    private final Handler handler = new Handler();
    private final Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };
    /**
     * Updated through setScrollState; a fling in progress makes refresh and onQueryComplete stop
     * it with a zero-length smooth scroll before moving the selection.
     */
    int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * -1 means nothing is selected; on tablets getView highlights the row whose holder carries
     * this instance id.
     */
    private long selectedInstanceId = -1;
    private AgendaEventAdapter.EventViewHolder selectedViewHolder = null;
    private final boolean tablet;
    private final int selectedBackgroundColor;
    private final int selectedTextColor;
    private final float rightMargin;
    private final CalendarController controller;
    private boolean usedForSearch;

    public AgendaWindowAdapter(Context context, AgendaListView agendaListView, boolean highlightSelection) {
        mContext = context;
        controller = CalendarController.getInstance(mContext);
        Resources r = context.getResources();
        // Default header offset before the sticky header reports its height; replaced by 0 below
        // when selection highlighting is off.
        scrollOffset = 44;
        selectedBackgroundColor = r.getColor(R.color.agenda_selected_background_color);
        selectedTextColor = r.getColor(R.color.agenda_selected_text_color);
        rightMargin = r.getDimension(R.dimen.agenda_item_right_margin);
        tablet = CalendarUtils2.getConfigBool(mContext, R.bool.tablet_config);
        // Registers todayUpdater so a later time zone change can trigger a redraw.
        timezone = CalendarUtils2.getTimeZone(context, todayUpdater);
        listView = agendaListView;
        queryHandler = new QueryHandler(context.getContentResolver());
        this.highlightSelection = highlightSelection;

        if (!this.highlightSelection) {
            scrollOffset = 0;
        }
        searchQuery = null;
    }

    /**
     * Asks each window in day order and returns the first today view found, or null when no loaded
     * window has one.
     */
    public View getTodayView() {
        View todayView = null;
        for (CursorWindow window : windows) {
            todayView = window.adapter.getTodayView();
            if (todayView != null) {
                break;
            }
        }

        return todayView;
    }

    @Override
    public int getViewTypeCount() {
        // The list recycles views per type, so this count must cover every type a window adapter
        // can return.
        return 8;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Day headers and other non-event rows are disabled per position through isEnabled, so not
        // all items are enabled.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        CursorWindow w = getAdapterInfoByPosition(position);
        if (w != null) {
            return w.adapter.getItemViewType(position - w.offset);
        }
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public boolean isEnabled(int position) {
        CursorWindow w = getAdapterInfoByPosition(position);
        if (w != null) {
            return w.adapter.isEnabled(position - w.offset);
        }
        return false;
    }

    @Override
    public int getCount() {
        // The count only changes when processNewCursor or pollWindow recompute rowCount, so
        // callers must notify the list after those.
        return rowCount;
    }

    @Override
    public Object getItem(int position) {
        CursorWindow w = getAdapterInfoByPosition(position);
        if (w != null) {
            return w.adapter.getItem(position - w.offset);
        }
        return null;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids let the list keep its checked and selected rows across notifyDataSetChanged
        // while windows are added and evicted.
        return true;
    }

    @Override
    public long getItemId(int position) {
        long id = -1;
        CursorWindow w = getAdapterInfoByPosition(position);
        if (w != null) {
            int querySelectedRowPosition = w.adapter.getCursorPosition(position - w.offset);
            if (querySelectedRowPosition != Integer.MIN_VALUE) {
                boolean moved = w.cursor.moveToPosition(querySelectedRowPosition);
                if (moved) {
                    // Derived from the event id and the begin time
                    id = w.cursor.getLong(9) << (int) (w.cursor.getLong(7) + 20L);
                } else {
                    // Julian day
                    id = w.adapter.getJulianDayForPosition(position);
                }
            }
        }
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Search results are loaded as one range, so only the normal agenda grows at its ends
        // while scrolling.
        if (!usedForSearch) {
            // Reaching the last row triggers a newer query: with rowCount 40, drawing position 39
            // queues it, provided no scroll-driven newer query is outstanding and the list is not
            // busy.
            if (position >= rowCount - 1) {
                // run query for next events
                if (newerQueriesStarted <= newerQueriesDone && !listView.isBusy()) {
                    ++newerQueriesStarted;
                    Logger.debug("AgendaWindowAdapter", "queryForNewerEvents: %d", newerQueriesStarted);
                    enqueueQuery(new QuerySpec(QueryHandler.QUERY_TYPE_NEWER));
                }
            }
            // Drawing position 0 likewise queues one older query.
            if (position < 1) {
                // run query for previous events
                if (olderQueriesStarted <= olderQueriesDone && !listView.isBusy()) {
                    ++olderQueriesStarted;
                    Logger.debug("AgendaWindowAdapter", "queryForOlderEvents: %d", olderQueriesStarted);
                    enqueueQuery(new QuerySpec(QueryHandler.QUERY_TYPE_OLDER));
                }
            }
        }

        View viewToReturn;
        CursorWindow w = getAdapterInfoByPosition(position);
        if (w != null) {
            int offsetPosition = position - w.offset;
            viewToReturn = w.adapter.getView(offsetPosition, convertView, parent);
            // A day divider is shown under a row when the next row belongs to a different Julian
            // day. The next position may fall in the following window, so the window is looked up
            // again for position + 1; -1 from getJulianDayAt means the row has no day and skips
            // the check.
            int dayForPosition = w.adapter.getJulianDayAt(offsetPosition);

            if (dayForPosition != -1) {
                w = getAdapterInfoByPosition(position + 1);
                if (w != null) {
                    offsetPosition = position + 1 - w.offset;
                    int dayForNextPosition = w.adapter.getJulianDayAt(offsetPosition);

                    if (dayForNextPosition != -1 && dayForNextPosition != dayForPosition) {
                        ((AgendaEventAdapter.EventViewHolder) viewToReturn.getTag()).dayDivider.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            Logger.warn("AgendaWindowAdapter", "getAdapterInfoByPosition returned null %d", position);
            // A position no window covers, for example while rowCount and the windows disagree,
            // gets an empty TextView so the list still receives a view.
            viewToReturn = new TextView(mContext);
            ((TextView) viewToReturn).setText("");
        }
        // On tablets only, the selected event row gets the selected background and text colors and
        // loses its right margin, while other event rows keep the right margin; the holder of the
        // drawn selected row is remembered as selectedViewHolder.
        if (tablet) {
            Object viewHolder = viewToReturn.getTag();
            if (viewHolder instanceof AgendaEventAdapter.EventViewHolder) {
                AgendaEventAdapter.EventViewHolder holder = (AgendaEventAdapter.EventViewHolder) viewHolder;
                boolean selected = selectedInstanceId == holder.instanceId;
                if (highlightSelection) {
                    GridLayout.LayoutParams lp = (GridLayout.LayoutParams) holder.contentLayout.getLayoutParams();
                    if (selected) {
                        selectedViewHolder = holder;
                        viewToReturn.setBackgroundColor(selectedBackgroundColor);
                        holder.titleView.setTextColor(selectedTextColor);
                        holder.timeView.setTextColor(selectedTextColor);
                        holder.locationView.setTextColor(selectedTextColor);
                        holder.detailView.setTextColor(selectedTextColor);
                        lp.setMargins(0, 0, 0, 0);
                        holder.contentLayout.setLayoutParams(lp);
                    } else {
                        lp.setMargins(0, 0, (int) rightMargin, 0);
                        holder.contentLayout.setLayoutParams(lp);
                    }
                }
            }

            Logger.debug("AgendaWindowAdapter", "getView %d = %s", position, getViewText(viewToReturn));
        }

        return viewToReturn;
    }

    public void setUsedForSearch(boolean usedForSearch) {
        this.usedForSearch = usedForSearch;
    }

    /**
     * Finds the window whose day range contains the time, then adds that window's offset to the
     * adapter's position for the time and id; returns -1 when no window covers the day.
     */
    private int findEventPositionNearestTime(Time time, long id) {
        CursorWindow w = getAdapterInfoByTime(time);
        int position = -1;
        if (w != null) {
            position = w.offset + w.adapter.getPositionForTime(time, id);
        }

        Logger.debug("AgendaWindowAdapter", "findEventPositionNearestTime %s id: %d = %d", time.format2445(), id, position);
        return position;
    }

    /**
     * Each window owns the half-open range [offset, offset + size). With sizes 10 and 15, offsets
     * are 0 and 10, so position 12 resolves to the second window and its adapter sees position 2.
     * The cached window is checked first because getView asks for neighbouring positions
     * repeatedly.
     */
    protected CursorWindow getAdapterInfoByPosition(int position) {
        synchronized (windows) {
            if (cachedWindow != null && cachedWindow.offset <= position
                && position < cachedWindow.offset + cachedWindow.size) {
                return cachedWindow;
            }
            for (CursorWindow w : windows) {
                if (w.offset <= position && position < w.offset + w.size) {
                    cachedWindow = w;
                    return w;
                }
            }
            return null;
        }
    }

    /**
     * Normalizes a copy so the caller's Time is left untouched, converts it to a Julian day with
     * its GMT offset and returns the first window whose inclusive range holds that day, or null.
     */
    private CursorWindow getAdapterInfoByTime(Time time) {
        Logger.debug("AgendaWindowAdapter", "getAdapterInfoByTime %s", time.format2445());
        Time tmp = new Time(time);
        long timeMillis = tmp.normalize(true);
        int day = Time.getJulianDay(timeMillis, tmp.gmtoff);
        synchronized (windows) {
            for (CursorWindow w : windows) {
                if (w.start <= day && day <= w.end) {
                    return w;
                }
            }
            return null;
        }
    }

    /**
     * Plain snapshot of one cursor row filled by readEvent; originalId carries either column 22
     * when the cursor has it or the profile id AfwUtils reads from the cursor.
     */
    public static class EventInfo {
        public long id;
        public long originalId;
        public long startMillis;
        public long endMillis;
        public boolean allDay;
        public String title;
        public int displayColor;
        public String eventLocation;
        public int startDay;
        public int availability;
    }

    /**
     * Same as getEventByPosition with the day ignored, so startDay stays the event's own start
     * day.
     */
    public EventInfo getEventAt(int position) {
        return getEventByPosition(position, true);
    }

    /**
     * The adapter encodes day header rows as negative cursor positions: -5 means the header whose
     * data sits in row 5, so the sign is flipped before reading. A header result keeps id 0, and
     * only event rows get startDay replaced by the day of the list position when isDayIgnored is
     * false. Returns null for negative positions, uncovered positions or rows without a cursor
     * row.
     */
    public EventInfo getEventByPosition(int position, boolean isDayIgnored) {
        EventInfo retVal = null;

        Logger.debug("AgendaWindowAdapter", "getEventByPosition %d", position);
        if (position >= 0) {
            CursorWindow w = getAdapterInfoByPosition(position);
            if (w != null) {
                int querySelectedRowPosition = w.adapter.getCursorPosition(position - w.offset);
                if (querySelectedRowPosition != Integer.MIN_VALUE) {
                    boolean isDayHeader = querySelectedRowPosition < 0;
                    if (isDayHeader) {
                        // The selected position is a date header
                        querySelectedRowPosition = -querySelectedRowPosition;
                    }

                    retVal = readEvent(w.cursor, querySelectedRowPosition, isDayHeader);
                    if (!isDayIgnored && !isDayHeader) {
                        retVal.startDay = w.adapter.getJulianDayForPosition(position - w.offset);
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * A cursor position of -1 reads the first row; onQueryComplete relies on this when it selects
     * the first result. All reads use the PROJECTION indexes.
     */
    private EventInfo readEvent(Cursor cursor, int cursorPosition, boolean isDateHeader) {
        EventInfo retVal = new EventInfo();
        if (cursorPosition == -1) {
            cursor.moveToFirst();
        } else {
            cursor.moveToPosition(cursorPosition);
        }
        retVal.startMillis = cursor.getLong(7);
        retVal.endMillis = cursor.getLong(8);
        retVal.startDay = cursor.getInt(10);

        retVal.allDay = cursor.getInt(3) != 0;
        retVal.title = cursor.getString(1);
        retVal.displayColor = cursor.getInt(5); // Read the displayColor
        retVal.eventLocation = cursor.getString(2);
        retVal.availability = cursor.getInt(19);

        if (!isDateHeader) {
            retVal.id = cursor.getLong(9);
        }

        // Cursors with more than 22 columns carry the extra column at index 22; others fall back
        // to the profile id from AfwUtils.
        if (cursor.getColumnCount() > 22) {
            retVal.originalId = cursor.getLong(22);
        } else {
            retVal.originalId = AfwUtils.getProfileIdFromCursor(mContext, cursor);
        }
        return retVal;
    }

    /**
     * Posts a controller event of type 2 carrying the profile or original id, event id, start and
     * end, response flags built from the all-day flag, and the time the user navigated to.
     */
    private void viewEvent(EventInfo info, long selectedTime) {
        long eventId = info.id;
        long startMillis = info.startMillis;
        long endMillis = info.endMillis;

        Date date = new Date(startMillis);
        Logger.debug("AgendaWindowAdapter", "Sent (AgendaWindowAdapter): VIEW EVENT: " + date);
        long viewEventFlags = CalendarController.EventInfo.buildResponseFlags(0, info.allDay);

        // 2 = view event
        controller.postEventWithFlags(this, 2L, info.originalId, eventId, startMillis,
            endMillis, 0, 0, viewEventFlags, selectedTime);
    }

    /**
     * re-query the data based on a new time and/or query string
     */
    public void refresh(Time goToTime, long idToSelect, String searchQuery, boolean forced, boolean refreshEventInfo) {
        // A null search term keeps the previous one, so a plain refresh stays within the current
        // search.
        if (searchQuery != null) {
            this.searchQuery = searchQuery;
        }

        Logger.debug("AgendaWindowAdapter", "refresh %s id: %d searchQuery: %s forced: %b refreshEventInfo: %b",
            goToTime.format2445(), idToSelect, searchQuery, forced, refreshEventInfo);
        int goToDay = Time.getJulianDay(goToTime.toMillis(false), goToTime.gmtoff);
        if (forced || !isRangeLoaded(goToDay, goToDay)) {
            if (!refreshInFlight || searchQuery != null) {
                int start;
                int end;
                // Search covers whole years around today. With both ranges 1, today T and yearDay
                // 200: maxLeapDays is 2, end is T + 730 - 201 = T + 529 and start is T - 0 + 1 -
                // 200 = T - 199. With yearDay 100: end is T + 365 - 101 = T + 264 and start is T -
                // 365 + 1 - 100 = T - 464.
                if (usedForSearch) {
                    int[] todayAndYearDay = getTodayJulianAndYearDay();
                    int today = todayAndYearDay[0];
                    int yearDay = todayAndYearDay[1];
                    int maxLeapDays = futureRange + (yearDay > 180 ? 1 : 0);
                    end = today + maxLeapDays * 365 - (yearDay + 1);
                    start = today - (pastRange - (yearDay > 180 ? 1 : 0)) * 365 + 1 - yearDay;
                } else {
                    // Outside search the go-to query covers goToDay and the following seven days.
                    start = goToDay;
                    end = start + 7;
                }

                // Clearing the selection lets onQueryComplete choose a new one from the go-to
                // result.
                selectedInstanceId = -1;
                refreshInFlight = true;
                queueQuery(start, end, goToTime, searchQuery, QueryHandler.QUERY_TYPE_GO_TO, idToSelect);
                // The older and newer queries are queued with a 0..0 range because startQuery
                // computes their real ranges from the windows loaded at the time they run. The
                // started counters are raised so getView does not queue duplicates in the
                // meantime.
                if (!usedForSearch) {
                    // Also queue queries for older and newer events around the go to range.
                    ++olderQueriesStarted;
                    queueQuery(0, 0, goToTime, searchQuery, QueryHandler.QUERY_TYPE_OLDER, idToSelect);

                    ++newerQueriesStarted;
                    queueQuery(0, 0, goToTime, searchQuery, QueryHandler.QUERY_TYPE_NEWER, idToSelect);
                }
            }
        } else {
            // Per the comment below, goTo returns false when the list did not scroll; the
            // selection is then set directly at the nearest loaded position. Position 0 is
            // excluded by the check.
            if (!listView.goTo(goToTime, idToSelect)) {
                // If listView did not scroll then refresh instance info
                int goToPosition = findEventPositionNearestTime(goToTime, idToSelect);
                if (goToPosition > 0) {
                    listView.setSelectionFromTop(goToPosition, scrollOffset);
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        // This will cancel the current scrolling. If this happens then we can
                        // leave the list selection at that point instead of setting it back
                        // to the previous position
                        // Note: it may be bad to rely on internal behavior this way.
                        listView.smoothScrollBy(0, 0);
                    }
                    // When asked to refresh event info and the row at the new position is a
                    // different instance, it becomes the selection, a redraw is posted, a fresh
                    // holder records its all-day flag and a view-event is sent for it.
                    if (refreshEventInfo) {
                        long candidate = getInstanceIdAt(goToPosition);
                        if (candidate != getSelectedInstanceId()) {
                            setSelectedInstanceId(candidate);
                            handler.post(notifyRunnable);
                            Cursor cursor = getCursorAt(goToPosition);
                            if (cursor != null) {
                                EventInfo event = readEvent(cursor, getCursorPositionAt(goToPosition), false);
                                selectedViewHolder = new AgendaEventAdapter.EventViewHolder();
                                selectedViewHolder.allDay = event.allDay;
                                viewEvent(event, goToTime.toMillis(false));
                            }
                        }
                    }
                }

                // The title update event 1024 is posted with the go-to time whenever the list did
                // not scroll, even if no position was found.
                Calendar cal = new GregorianCalendar();
                cal.setTimeInMillis(goToTime.toMillis(true));
                // 1024 = update title
                controller.postEventForCalendars(this, 1024L, -1, -1, cal, cal, 0);
            }
        }
    }

    /**
     * pollWindow with the go-to direction takes the clear-all path, closing every window cursor
     * and zeroing rowCount; closed makes later results be discarded.
     */
    public void close() {
        closed = true;

        pollWindow(QueryHandler.QUERY_TYPE_GO_TO); // close all cursors

        if (queryHandler != null) {
            queryHandler.cancelOperation(0);
        }
    }

    /**
     * Frees space for an incoming result and returns a window to reuse, or null when a new one
     * must be created. With five or more windows, a newer load evicts the earliest window and an
     * older load evicts the latest, closing its cursor. Otherwise, with rows loaded and a
     * non-go-to direction, nothing is removed. A go-to, or an empty list, closes and removes all
     * windows.
     */
    private CursorWindow pollWindow(int direction) {

        synchronized (windows) {
            if (windows.isEmpty()) {
                return null;
            }
            CursorWindow retVal = null;
            if (windows.size() >= 5) {
                if (direction == QueryHandler.QUERY_TYPE_NEWER) {
                    // The evicted earliest window keeps its size so processNewCursor can shift the
                    // list selection back by that many rows.
                    retVal = windows.removeFirst();
                } else if (direction == QueryHandler.QUERY_TYPE_OLDER) {
                    retVal = windows.removeLast();
                    // The evicted latest window lies after the visible rows, so its size is zeroed
                    // and no shift results.
                    retVal.size = 0;
                }
                if (retVal != null) {
                    if (retVal.cursor != null) {
                        retVal.cursor.close();
                    }
                    return retVal;
                }
            }

            // Close all
            if (rowCount != 0 && direction != QueryHandler.QUERY_TYPE_GO_TO) {
                return null;
            }

            // Clear-all path: the last window polled is returned with its cursor null and its size
            // set to the total rows removed, so processNewCursor subtracts the whole old list from
            // the selection shift.
            rowCount = 0;
            CursorWindow w;
            int listPositionOffset = 0;
            do {
                w = windows.poll();
                if (w != null) {
                    w.cursor.close();
                    listPositionOffset += w.size;
                    retVal = w;
                }
            } while (w != null);

            if (retVal != null) {
                if (retVal.cursor != null) {
                    retVal.cursor.close();
                }
                retVal.cursor = null;
                retVal.size = listPositionOffset;
            }
            return retVal;
        }
    }

    /**
     * Shows only visible instances, and when declined events are hidden also drops those whose own
     * attendee status is declined.
     */
    private String getSelection() {
        return hideDeclinedEvents ? Instances.VISIBLE + "=1" + " AND " + Instances.SELF_ATTENDEE_STATUS + "!="
            + Attendees.ATTENDEE_STATUS_DECLINED : Instances.VISIBLE + "=1";
    }

    /**
     * Builds the query URI.
     *
     * @param searchQuery the search term or null if no search
     * @return the Uri
     */
    private Uri buildInstancesUri(int start, int end, String searchQuery) {
        Uri.Builder builder;
        if (TextUtils.isEmpty(searchQuery)) {
            builder = Instances.CONTENT_BY_DAY_URI.buildUpon();
        } else {
            builder = Instances.CONTENT_SEARCH_BY_DAY_URI.buildUpon();
        }
        ContentUris.appendId(builder, start);
        ContentUris.appendId(builder, end);

        if (!TextUtils.isEmpty(searchQuery)) {
            builder.appendPath(searchQuery);
        }
        return AfwUtils.buildCalendarUri(mContext, builder.build());
    }

    // Find out if the range of julian start - end days is covered by the loaded windows.
    private boolean isRangeLoaded(int start, int end) {
        synchronized (windows) {
            if (windows.isEmpty()) {
                return false;
            }
            return windows.getFirst().start <= start && end <= windows.getLast().end;
        }
    }

    // Try to keep query size between 7 and 60 days.
    // Where possible, it will try to use the current view size as the query size.
    private int computeQueryDays(int start, int end) {
        final int MAX_QUERY_DAYS = 60;
        // How many views to try to query
        int defaultQueryDays = MAX_QUERY_DAYS;
        if (rowCount != 0) {
            defaultQueryDays = (end - start + 1) * 50 / rowCount;
        }
        defaultQueryDays = defaultQueryDays < 7 ? 7 : defaultQueryDays;
        defaultQueryDays = defaultQueryDays > MAX_QUERY_DAYS ? MAX_QUERY_DAYS : defaultQueryDays;
        return defaultQueryDays;
    }

    /**
     * Copies goToTime so later changes by the caller do not alter the queued query; the search
     * term passed here is replaced in enqueueQuery anyway.
     */
    private boolean queueQuery(int start, int end, Time goToTime, String searchQueryStr, int queryType, long id) {
        QuerySpec data = new QuerySpec(queryType);

        if (goToTime != null) {
            data.goToTime = new Time(goToTime);
        }
        data.start = start;
        data.end = end;
        data.searchQuery = searchQueryStr;
        data.id = id;

        return enqueueQuery(data);
    }

    /**
     * Adds the query and starts it only when the queue was empty, since a non-empty queue means
     * its head is still running; always reports true.
     */
    private boolean enqueueQuery(QuerySpec data) {
        data.searchQuery = searchQuery; // New queries use the new searchQuery
        boolean queued;
        synchronized (pendingQueries) {
            boolean queryInProgress = !pendingQueries.isEmpty();
            pendingQueries.add(data);
            queued = true;
            if (!queryInProgress) {
                startQuery(data);
            }
        }
        return queued;
    }

    /**
     * Older and newer queries are fitted to the loaded span. With windows covering days 1000 to
     * 1029 and 100 rows, the length is 15: an older query becomes 984..999 and a newer one
     * 1030..1045. Go-to queries keep their own range.
     */
    private void startQuery(QuerySpec data) {
        if (!windows.isEmpty()) {
            int start = windows.getFirst().start;
            int end = windows.getLast().end;

            int queryLength = computeQueryDays(start, end);

            switch (data.queryType) {
                case QueryHandler.QUERY_TYPE_OLDER:
                    data.end = start - 1;
                    data.start = data.end - queryLength;
                    break;

                case QueryHandler.QUERY_TYPE_NEWER:
                    data.start = end + 1;
                    data.end = queryLength + data.start;
                    break;

                default:
                    break;
            }

            // If rowCount is getting too small then compact the cursor.
            if (rowCount < 20 && data.queryType != QueryHandler.QUERY_TYPE_GO_TO) {
                Logger.debug("AgendaWindowAdapter", "Compacting cursor: mRowCount: %d totalStart: %d totalEnd: %d query.start: %d "
                        + "query.end: %d", rowCount, start, end, data.start, data.end);
                if (data.queryType == QueryHandler.QUERY_TYPE_OLDER) {
                    --olderQueriesStarted;
                } else if (data.queryType == QueryHandler.QUERY_TYPE_NEWER) {
                    --newerQueriesStarted;
                }
                data.queryType = QueryHandler.QUERY_TYPE_GO_TO;
                if (data.start > start) {
                    data.start = start;
                }
                if (data.end < end) {
                    data.end = end;
                }
            }
        }

        Logger.debug("AgendaWindowAdapter", "startQuery: %s --> %s goToTime: %s", julianDayToString(data.start),
            julianDayToString(data.end), data.goToTime != null ? data.goToTime.format2445() : null);

        // Cancels pending operations with token 0 before submitting the new one.
        queryHandler.cancelOperation(0);

        // Holds System.nanoTime despite the field name; onQueryComplete divides the difference by
        // 1,000,000 for its log, and the value keys the parked cursors.
        data.queryStartMillis = System.nanoTime();

        Uri queryUri = buildInstancesUri(data.start, data.end, data.searchQuery);
        queryHandler.startQuery(QueryHandler.QUERY_TOKEN_EVENTS, data, queryUri, PROJECTION, getSelection(), null, SORT_ORDER);
    }

    /**
     * Returns the ids of the events in a given events cursor that have extended properties
     *
     * @param eventsCursor the events cursor
     * @return the event ids
     */
    private ArrayList<Long> getEventIds(Cursor eventsCursor) {
        ArrayList<Long> eventIds = new ArrayList<Long>();

        if (null != eventsCursor && 0 != eventsCursor.getCount() && eventsCursor.moveToFirst()) {
            do {
                if (!eventsCursor.isNull(21) && !eventsCursor.isNull(9)) {  // has extended props, has event id
                    int hasExtendedProperties = eventsCursor.getInt(21);
                    if (hasExtendedProperties != 0) {
                        long eventId = eventsCursor.getLong(9);
                        eventIds.add(eventId);
                    }
                }
            } while (eventsCursor.moveToNext());
        }
        return eventIds;
    }

    /**
     * Queries the Extended Properties table
     *
     * @param events The event Ids for which to query the EXTENDED_PROPERTIES table for Busyness Status
     * @param queryData A data structure used to store information about the events query
     */
    private void queryExtendedProperties(ArrayList<Long> events, QuerySpec queryData) {
        boolean firstChunk = false;

        ArrayList<Pair<Integer, Integer>> chunks = CalendarUtils2.splitIntoRanges(950, events.size());
        if (queryData.numChunks == 0) {
            firstChunk = true;
        }
        if (firstChunk) {
            queryData.chunkNumber = 0;
            queryData.numChunks = chunks.size();
        } else {
            queryData.chunkNumber++;
        }
        if (queryData.chunkNumber < 0 || queryData.chunkNumber >= chunks.size()) {
            Logger.error("AgendaWindowAdapter", "Invalid chunk number: %d", queryData.chunkNumber);
            return;
        }

        // Query to get busyness status for each event
        List<Long> eventChunk = events.subList(chunks.get(queryData.chunkNumber).first, chunks.get(queryData.chunkNumber).second);

        // One placeholder per id, with the ids bound as string arguments, restricted to the single
        // property name this class reads for availability.
        String whereClause = ExtendedProperties.EVENT_ID + " IN (" + CalendarUtils2.makePlaceholders(eventChunk.size()) + ")" +
                " AND " + ExtendedProperties.NAME + "= \'" + "COM_BLACKBERRY_CALENDAR_BUSYNESS_STATUS" + "\'";
        String[] values = new String[eventChunk.size()];
        for (int i = 0; i < eventChunk.size(); i++) {
            values[i] = String.valueOf(eventChunk.get(i));
        }

        Uri uri = AfwUtils.buildCalendarUri(mContext, ExtendedProperties.CONTENT_URI);

        queryHandler.startQuery(QueryHandler.QUERY_TOKEN_EXTENDED_PROPERTIES, queryData, uri, CalendarProjections.EventPropertyColumns.projection,
            whereClause, values, null);
    }

    /**
     * Merges the result of an EXTENDED_PROPERTY query into the events cursor
     *
     * @param properties This cursor comes from the Extended Properties query; it is closed here
     * @param events This cursor comes from the Events query on Instances table
     * @return The events cursor, or a copy of it with the availability column overwritten from the extended properties
     */
    private Cursor mergeExtendedProperties(Cursor properties, Cursor events) {
        Cursor returnCursor = events;

        if (null != properties && 0 != properties.getCount() && null != events && 0 != events.getCount()) {
            Hashtable<Long, Integer> availabilityTable = new Hashtable<Long, Integer>();
            properties.moveToPosition(-1);
            try {
                while (properties.moveToNext()) {
                    // Skip rows without an event id or value
                    if (properties.isNull(1) || properties.isNull(3)) {
                        continue;
                    }

                    long eventId = properties.getLong(1);

                    int availability = ExtendedPropertyUtils.getAvailabilityFromCursor(properties, false);
                    if ((3 == availability) || (4 == availability)) {
                        availabilityTable.put(eventId, availability);
                    }
                }
            } finally {
                properties.close();
            }

            if (availabilityTable.size() != 0) {
                String[] eventsProjection = events.getColumnNames();
                MatrixCursor mergedCursor = new MatrixCursor(eventsProjection);
                events.moveToPosition(-1);
                while (events.moveToNext()) {
                    long eventId;
                    int availability = -1;

                    if (!events.isNull(9)) {
                        eventId = events.getLong(9);
                        if (availabilityTable.containsKey(eventId)) {
                            availability = availabilityTable.get(eventId);
                        } else {
                            availability = -1;
                        }
                    }
                    ExtendedPropertyUtils.copyRowWithAvailability(events, mergedCursor, availability, 19);
                }
                events.close();
                returnCursor = mergedCursor;
            }
        }
        return returnCursor;
    }

    /**
     * Its completion callbacks run on the thread that created the adapter, which is why they can
     * touch the list view and the windows directly.
     */
    private class QueryHandler extends AsyncQueryHandler {

        /**
         * Query types say where a result goes: before the windows, after them, or replacing them
         * around a go-to time. Tokens tell an instances result from an extended properties result.
         */
        private static final int QUERY_TYPE_OLDER = 0;
        private static final int QUERY_TYPE_NEWER = 1;
        private static final int QUERY_TYPE_GO_TO = 2;

        private static final int QUERY_TOKEN_EVENTS = 1;
        private static final int QUERY_TOKEN_EXTENDED_PROPERTIES = 2;

        /**
         * End day of the last go-to that finished while a refresh was in flight; a search result
         * is applied only if its end does not pass this day.
         */
        int lastFullEnd;

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        /**
         * Installs a result as a window and returns how far existing rows moved, so the list can
         * shift its selection to keep the same rows in view. A newer load with five windows evicts
         * the earliest window of 12 rows and appends, giving -12. An older load of 8 rows added at
         * the front gives +8.
         */
        private int processNewCursor(QuerySpec data, Cursor cursor) {
            int listPositionOffset = 0;
            synchronized (windows) {
                CursorWindow w = pollWindow(data.queryType);
                if (w == null) {
                    w = new CursorWindow(mContext, usedForSearch);
                } else {
                    listPositionOffset -= w.size;
                    Logger.debug("AgendaWindowAdapter", "processNewCursor listPositionOffset=%d", listPositionOffset);
                }
                w.start = data.start;
                w.end = data.end;
                // The window owns its own MatrixCursor copy, because onQueryComplete closes the
                // cursor passed in once it returns.
                w.cursor = CalendarUtils2.copyToMatrixCursor(mContext, cursor);
                w.adapter.setQueryResult(w);
                w.size = w.adapter.getCount();

                // Placement uses the day ranges: a range ending at or before the first window goes
                // in front, one starting at or after the last window's end goes at the back, and
                // an overlapping range is appended at the back and all windows are logged.
                if (windows.isEmpty() || data.end <= windows.getFirst().start) {
                    windows.addFirst(w);
                    listPositionOffset += w.size;
                } else if (data.start >= windows.getLast().end) {
                    windows.addLast(w);
                } else {
                    windows.addLast(w);
                    for (CursorWindow debugCw : windows) {
                        Logger.warn("========== BUG ==", debugCw.toString());
                    }
                }

                // Offsets are rebuilt from zero after every window reloads its rows in the current
                // zone. With sizes 8, 10 and 15, offsets become 0, 8 and 18 and rowCount 33.
                rowCount = 0;
                int i = 0;
                for (CursorWindow window : windows) {
                    // For a new window placed first, n holds its size before the reload, so any
                    // rows the zone reload adds to it also count toward the shift.
                    int n = (window == w && i == 0) ? w.size : 0;
                    window.updateTimezone(timezone);
                    window.size = window.adapter.getCount();
                    if (window == w && i == 0) {
                        listPositionOffset += (window.size - n);
                    }
                    window.offset = rowCount;
                    rowCount += window.size;
                    i++;
                }
                cachedWindow = null;
            }

            return listPositionOffset;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            Logger.debug("AgendaWindowAdapter", "(+)onQueryComplete");
            if (cursor == null) {
                if (listView != null) {
                    if (listView.getContext() instanceof Activity) {
                        ((Activity) listView.getContext()).finish();
                    }
                }
                // 8192 = events changed
                controller.postEventSimple(this, 8192L, 0);
                return;
            }

            try {
                QuerySpec queryData = (QuerySpec) cookie;
                Logger.debug("AgendaWindowAdapter", "query time(ms): %d query:' %s' cursor size: %d start time: %d end time: %d",
                    (System.nanoTime() - queryData.queryStartMillis) / 1000000, queryData.searchQuery, cursor.getCount(),
                    queryData.start, queryData.end);

                // If a refresh query returned then remember its end
                if (queryData.queryType == QUERY_TYPE_GO_TO) {
                    if (refreshInFlight) {
                        lastFullEnd = queryData.end;
                    }
                    refreshInFlight = false;
                }

                if (closed) {
                    controller.postEventSimple(this, 8192L, 0);
                    return;
                }

                // The head of pendingQueries stays in place while the chunks run, so no other
                // query starts before the merged result is installed. The cursor received here is
                // closed by the finally block even on the early return, which is why a copy is
                // parked.
                if (token == QUERY_TOKEN_EVENTS) {
                    // Look at the events and get the event Ids
                    ArrayList<Long> eventIds = getEventIds(cursor);

                    if (eventIds.size() > 0) {
                        // Make a copy of original events cursor. Need this copy to use for the
                        // ExtendedProperties Cursor
                        MatrixCursor original = CalendarUtils2.copyToMatrixCursor(mContext, cursor);
                        pendingCursors.put(queryData.queryStartMillis, original);
                        pendingEventIds.put(queryData.queryStartMillis, eventIds);
                        // Query the extended properties of these events
                        queryExtendedProperties(eventIds, queryData);
                        return;
                    }
                } else if (token == QUERY_TOKEN_EXTENDED_PROPERTIES) {
                    // The parked rows and ids are taken out and, if more chunks remain, put back
                    // after merging, so each chunk's availability values build on the previous
                    // merge.
                    MatrixCursor original = pendingCursors.remove(queryData.queryStartMillis);
                    ArrayList<Long> eventIds = pendingEventIds.remove(queryData.queryStartMillis);
                    if (original == null || eventIds == null) {
                        Logger.warn("AgendaWindowAdapter", "We are missing the data needed to update events with extended properties");
                        return;
                    }

                    // We have the events cursor in memory and now we have the extended properties cursor.
                    if (0 == cursor.getCount()) {
                        cursor.close();
                        cursor = original;
                    } else {
                        cursor = mergeExtendedProperties(cursor, original);
                    }

                    if (queryData.chunkNumber < (queryData.numChunks - 1)) {
                        // More chunks remain to be queried
                        original = CalendarUtils2.copyToMatrixCursor(null, cursor);
                        pendingCursors.put(queryData.queryStartMillis, original);
                        pendingEventIds.put(queryData.queryStartMillis, eventIds);
                        queryExtendedProperties(eventIds, queryData);
                        return;
                    }
                }

                DateUtils2.julianDayToCalendar(queryData.start);
                DateUtils2.julianDayToCalendar(queryData.end);
                AfwUtils.getProfileIdFromCursor(mContext, cursor);
                // The result is copied, the source closed, and the copy re-sorted by begin time,
                // column 7; the finally block closes this sorted cursor while the window keeps its
                // own copy.
                MatrixCursor matrixCursor = CalendarUtils2.copyToMatrixCursor(mContext, cursor);
                cursor.close();

                cursor = CalendarUtils2.sortByColumn(matrixCursor, 7);
                cursor.moveToPosition(-1);

                int newPosition = -1;
                int listPositionOffset = 0;

                // Outside search every result is applied. In search, a result whose end passes
                // lastFullEnd is not applied.
                if (!usedForSearch || queryData.end <= lastFullEnd) {
                    listPositionOffset = processNewCursor(queryData, cursor);
                    // Go-to results redraw first so positions are valid, then jump to the row
                    // nearest the go-to time and post the title update 1024; older and newer
                    // results instead shift the selection by the offset processNewCursor returned.
                    if (queryData.goToTime != null) {
                        notifyDataSetChanged();

                        newPosition = findEventPositionNearestTime(queryData.goToTime, queryData.id);
                        if (newPosition >= 0) {
                            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                                // This will cancel the current scrolling. If this happens then we can
                                // leave the list selection at that point instead of setting it back
                                // to the previous position
                                // Note: it may be bad to rely on internal behavior this way.
                                listView.smoothScrollBy(0, 0);
                            }

                            listView.setSelectionFromTop(newPosition, scrollOffset);

                            Logger.debug("AgendaWindowAdapter", "onQueryComplete: Updating title newPos: %d | %s",
                                newPosition, queryData.goToTime.format2445());
                            Calendar cal = new GregorianCalendar();
                            cal.setTimeInMillis(queryData.goToTime.toMillis(true));
                            // 1024 = update title
                            controller.postEventForCalendars(this, 1024L, -1, -1, cal, cal, 0);
                        }
                        Logger.debug("AgendaWindowAdapter", "Setting listview to findEventPositionNearestTime: %d", newPosition);
                    } else {
                        notifyDataSetChanged();
                        if (listPositionOffset != 0) {
                            listView.shiftSelection(listPositionOffset);
                        }
                    }
                }

                // After a go-to, the instance at the position jumped to becomes the selection if
                // none is set and the query named an id or a time.
                if (selectedInstanceId == -1 && newPosition != -1 && queryData.queryType == QUERY_TYPE_GO_TO  && (queryData.id != -1 ||
                    queryData.goToTime != null)) {
                    selectedInstanceId = getInstanceIdAt(newPosition);
                }

                // With a single window, drop the selection if the selected instance is no longer in it.
                if (windows.size() == 1 && selectedInstanceId != -1) {
                    boolean found = false;
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        if (selectedInstanceId == cursor.getLong(0)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) { // selectedInstanceId no longer exists
                        selectedInstanceId = -1;
                    }
                }

                // When nothing is selected, the first row of the result becomes the selection. A
                // selectedPosition of -1 makes readEvent read that first row.
                if (highlightSelection && queryData.queryType == QUERY_TYPE_GO_TO) {
                    EventInfo event = null;
                    Cursor selectedCursor = null;
                    int selectedPosition = -1;
                    if (selectedInstanceId == -1) {
                        if (cursor.moveToFirst()) {
                            selectedCursor = cursor;
                            selectedInstanceId = selectedCursor.getLong(0);

                            selectedViewHolder = new AgendaEventAdapter.EventViewHolder();
                            selectedViewHolder.allDay = (selectedCursor.getInt(3) != 0);
                        }
                    } else if (newPosition != -1) {
                        selectedCursor = getCursorAt(newPosition);
                        selectedPosition = getCursorPositionAt(newPosition);
                    }

                    if (selectedCursor != null) {
                        event = readEvent(selectedCursor, selectedPosition, false);
                        long selectedTime = getStartMillisAt(newPosition);
                        Logger.debug("AgendaWindowAdapter", "onQueryComplete: Sending View Event...");
                        viewEvent(event, selectedTime);
                    }

                }

                // Removes the finished head and counts the completion per direction; scroll-driven
                // loading in that direction may resume once started and done match again.
                synchronized (pendingQueries) {
                    QuerySpec head = pendingQueries.poll();
                    if (!head.equals(queryData)) {
                        Logger.warn("AgendaWindowAdapter", "onQueryComplete - cookie != head of queue");
                    }
                    if (queryData.queryType == QUERY_TYPE_NEWER) {
                        ++newerQueriesDone;
                    } else if (queryData.queryType == QUERY_TYPE_OLDER) {
                        ++olderQueriesDone;
                    }

                    // Mark the first position on or after today
                    synchronized (windows) {
                        if (!windows.isEmpty()) {
                            CursorWindow w = windows.getFirst();
                            if (w != null) {
                                int[] todayAndYearDay = getTodayJulianAndYearDay();
                                int today = todayAndYearDay[0];
                                if (today >= w.start && today <= windows.getLast().end) {
                                    boolean foundDay = false;
                                    for (CursorWindow window : windows) {
                                        w = window;
                                        for (int i = 0; i < w.size; i++) {
                                            int day = w.adapter.getJulianDayForPosition(i);
                                            if (day >= today) {
                                                foundDay = true;
                                                w.adapter.markDisplayed(i);
                                                break;
                                            }
                                        }
                                        if (foundDay) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Check if there is a pending query and if the pending query's range is
                    // already loaded. Cancel obsolete pending queries.
                    Iterator i = pendingQueries.iterator();
                    int index = 0;
                    int len = pendingQueries.size();
                    if (!i.hasNext()) {
                        controller.postEventSimple(this, 8192L, 0);
                    }
                    while (i.hasNext()) {
                        QuerySpec pendingQuery = (QuerySpec) i.next();
                        // Query is subset of loaded range so cancel it.
                        // Do not cancel goto query so at least one query fires
                        if (pendingQuery.queryType != QUERY_TYPE_GO_TO && isRangeLoaded(pendingQuery.start, pendingQuery.end)) {
                            i.remove();
                            Logger.warn("AgendaWindowAdapter", "Query rejected. Q#/Qsz: %d/%d", index, len);
                            if (!i.hasNext()) {
                                controller.postEventSimple(this, 8192L, 0);
                            }
                            index++;
                            continue;
                        }
                        Logger.debug("AgendaWindowAdapter", "Query accepted. Q#/Qsz: %d/%d", index, len);
                        AgendaWindowAdapter.this.startQuery(pendingQuery);
                        break;
                    }
                }

                if (Logger.isLoggable("AgendaWindowAdapter", Log.DEBUG)) {
                    for (CursorWindow window : windows) {
                        Logger.debug("AgendaWindowAdapter", "> %s", window.toString());
                    }
                }

            } finally {
                cursor.close();
            }

        }

    }

    /**
     * Converts a Julian day to an RFC 2445 string in the adapter's zone for the startQuery log.
     */
    private String julianDayToString(int day) {
        Time time = new Time(timezone);
        time.setJulianDay(day);
        return time.format2445();
    }

    // Finds today's julian day and year day starting at 0
    private int[] getTodayJulianAndYearDay() {
        Time time = new Time(timezone);

        long currentTime = System.currentTimeMillis();
        time.set(currentTime);
        int julianDay = Time.getJulianDay(currentTime, time.gmtoff);
        return new int[]{julianDay, time.yearDay};
    }

    /**
     * Returns the title, week number or month name shown by a recycled view for the getView log;
     * any other view or a missing text view gives an empty string.
     */
    static String getViewText(View view) {
        if (view != null) {
            Object tag = view.getTag();
            if (tag instanceof AgendaEventAdapter.EventViewHolder) {
                AgendaEventAdapter.EventViewHolder holder = (AgendaEventAdapter.EventViewHolder) tag;
                if (holder.titleView != null) {
                    return (String) holder.titleView.getText();
                }
            } else if (tag instanceof AgendaByDayAdapter.WeekViewHolder) {
                AgendaByDayAdapter.WeekViewHolder holder = (AgendaByDayAdapter.WeekViewHolder) tag;
                if (holder.weekNumberView != null) {
                    return (String) holder.weekNumberView.getText();
                }
            } else if (tag instanceof AgendaByDayAdapter.MonthViewHolder) {
                AgendaByDayAdapter.MonthViewHolder holder = (AgendaByDayAdapter.MonthViewHolder) tag;
                if (holder.monthNameView != null) {
                    return (String) holder.monthNameView.getText();
                }
            }
        }
        return "";
    }

    /**
     * Rechecks the time zone when the screen resumes and redraws if it changed.
     */
    public void onResume() {
        todayUpdater.run();
    }

    /**
     * Read by getSelection, so the change applies from the next query onwards.
     */
    public void setHideDeclinedEvents(boolean hide) {
        hideDeclinedEvents = hide;
    }

    /**
     * Selects the event shown by the given view. Stores its ViewHolder and instance id and refreshes the list if
     * the selected instance changed.
     *
     * @param v The view to select. Nothing happens if null
     */
    public void setSelectedView(View v) {
        if (v != null) {
            Object tag = v.getTag();
            if (tag instanceof AgendaEventAdapter.EventViewHolder) {
                selectedViewHolder = (AgendaEventAdapter.EventViewHolder) tag;
                // Redrawing only on an actual change lets getView move the highlight to the newly
                // selected row.
                if (selectedInstanceId != selectedViewHolder.instanceId) {
                    selectedInstanceId = selectedViewHolder.instanceId;
                    notifyDataSetChanged();
                }
            }
        }
    }

    public AgendaEventAdapter.EventViewHolder getSelectedViewHolder() {
        return selectedViewHolder;
    }

    public long getSelectedInstanceId() {
        return selectedInstanceId;
    }

    /**
     * Drops the remembered holder because it may belong to a different row; getView stores the
     * right one when the selected row is drawn.
     */
    public void setSelectedInstanceId(long instanceId) {
        selectedInstanceId = instanceId;
        selectedViewHolder = null;
    }

    /**
     * These lookups return -1 or null for positions outside every window. getCursorPositionAt
     * passes on the adapter's encoding: negative for day headers and Integer.MIN_VALUE for rows
     * without a cursor row.
     */
    private long getInstanceIdAt(int position) {
        CursorWindow w = getAdapterInfoByPosition(position);
        if (w != null) {
            return w.adapter.getInstanceId(position - w.offset);
        }
        return -1;
    }

    private long getStartMillisAt(int position) {
        CursorWindow w = getAdapterInfoByPosition(position);
        if (w != null) {
            return w.adapter.getStartTime(position - w.offset);
        }
        return -1;
    }

    private Cursor getCursorAt(int position) {
        CursorWindow w = getAdapterInfoByPosition(position);
        if (w != null) {
            return w.cursor;
        }
        return null;
    }

    private int getCursorPositionAt(int position) {
        CursorWindow w = getAdapterInfoByPosition(position);
        if (w != null) {
            return w.adapter.getCursorPosition(position - w.offset);
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        if (!tablet) {
            return -1;
        }

        int retVal = -1;
        CursorWindow w = getAdapterInfoByPosition(position);
        if (w != null) {
            position -= w.offset;
            int dayStart = w.adapter.findDayStartPosition(position);
            if (dayStart != -1) {
                retVal = w.offset + dayStart;
            }
        }
        return retVal;
    }

    @Override
    public int getPositionForSection(int section) {
        int retVal = -1;
        if (section < 0 || !tablet) {
            return -1;
        }

        CursorWindow w = getAdapterInfoByPosition(section);
        if (w != null) {
            section = section - w.offset;
            int events = w.adapter.countEventsAfter(section);

            if (events != -1) {
                retVal = events;
            }
        }
        return retVal;
    }

    @Override
    public void onHeaderHeightChanged(int headerHeight) {
        scrollOffset = headerHeight;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Called by the list's scroll listener so query completion and refresh can tell when a fling
     * is in progress.
     */
    public void setScrollState(int state) {
        scrollState = state;
    }
}
