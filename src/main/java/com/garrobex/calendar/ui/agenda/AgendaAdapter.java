package com.garrobex.calendar.ui.agenda;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.dataloader.DataLoaderConnection;
import com.garrobex.calendar.dataloader.cache.instances.DailyInstances;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.list.InfiniteRecyclerDateAdapter;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Infinite list of DailyAgendaView rows, one per date kept by shouldInclude. After scrolling
 * settles, it reports the most visible date to the listener.
 */
public class AgendaAdapter extends InfiniteRecyclerDateAdapter {

    private static final String LOG_TAG = "AgendaAdapter";

    /**
     * Holder that references a {@link DailyAgendaView}.
     */
    public static class DayViewHolder extends RecyclerView.ViewHolder {
        public final DailyAgendaView dayView;

        public DayViewHolder(DailyAgendaView dayView) {
            super(dayView);
            this.dayView = dayView;
        }
    }

    /**
     * Map that keeps track of all {@link DailyAgendaView#getDate()}s that are currently
     * bound to a {@link DayViewHolder}.
     */
    private final Map<DateKey, DayViewHolder> viewsByDate = new HashMap<>();

    /**
     * Pattern used to format the date number text for each {@link DailyAgendaView} items.
     */
    private final String dateNumberPattern;

    /**
     * Pattern used to format the day of week text for each {@link DailyAgendaView} items.
     */
    private final String dayOfWeekPattern;

    /**
     * A pending date change is not resolved while this is true.
     */
    private boolean loading;

    /**
     * Set by markDateChangePending and cleared once calculateDateChange has run on an idle list.
     */
    private boolean dateChangePending;

    /**
     * Largest visible row count seen so far. It only grows, so the focus area never shrinks.
     */
    private int maxVisibleCount = 0;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindDayView((DayViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createDayViewHolder(viewGroup, viewType);
    }

    public AgendaAdapter(RecyclerView recyclerView, DataLoaderConnection dataLoader, DateKey indexDate, DateListener listener) {
        super(recyclerView, dataLoader, indexDate, listener);

        final Locale defaultLocale = Locale.getDefault();
        dateNumberPattern = DateFormat.getBestDateTimePattern(defaultLocale, mContext.getString(R.string.daily_agenda_view_date_number_format_skeleton));
        dayOfWeekPattern = DateFormat.getBestDateTimePattern(defaultLocale, mContext.getString(R.string.daily_agenda_view_day_of_week_format_skeleton));
    }

    @Override
    protected void handleScrollState(RecyclerView recyclerView, int newState) {
        super.handleScrollState(recyclerView, newState);
        // The date is resolved only on idle, so the listener hears once per settled scroll instead
        // of on every frame.
        if (!loading && dateChangePending && newState == RecyclerView.SCROLL_STATE_IDLE) {
            calculateDateChange();
            dateChangePending = false;
        }
    }

    @Override
    protected void handleScrolled(RecyclerView recyclerView, int dx, int dy) {

        super.handleScrolled(recyclerView, dx, dy);
        // A scroll callback with no movement is handled like the idle state, so a pending date
        // change still resolves.
        if (dx == 0 && dy == 0) {
            handleScrollState(recyclerView, RecyclerView.SCROLL_STATE_IDLE);
        } else {
            // Scrolled at least 1 pixel
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                // Only the row at the first visible position needs its date pinned.
                final DailyAgendaView view = (DailyAgendaView) linearLayoutManager.findViewByPosition(linearLayoutManager.findFirstVisibleItemPosition());
                if (view != null) {
                    view.pinDateContainer();
                }
            }
        }
    }

    @Override
    public boolean shouldInclude(Calendar date, DailyInstances instances) {
        Preconditions.checkNotNull(date, "isDateVisible(null, ..)");

        DateKey currentDate = new DateKey(UserTimezone.newCalendar(mContext));
        // Keeps days with instances, the first of each month, every Sunday and today. These are
        // the days on which DailyAgendaView shows a header or the today marker.
        return (instances != null && !instances.isEmpty(true)) || (date.get(Calendar.DATE) == 1) || (date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) || currentDate.equals(new DateKey(date));
    }

    @Override
    protected void onLayoutManagerReady(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

            // If the first/last positions have -1 value, then we can't perform this operation now
            if (firstVisibleItem == -1 || lastVisibleItem == -1) {
                return;
            }

            // Grow the focus area whenever more items are visible than ever before.
            int visibleItemCount = lastVisibleItem - firstVisibleItem + 1;
            if (visibleItemCount > maxVisibleCount) {
                maxVisibleCount = visibleItemCount;

                // One row beyond the visible count, so 7 visible rows give a focus area of 8.
                setFocusAreaSize(maxVisibleCount + 1);
            }

            final DailyAgendaView dayView = (DailyAgendaView) linearLayoutManager.findViewByPosition(firstVisibleItem);
            if (dayView != null) {
                final DateKey date = dayView.getDate();
                // The index date follows the first visible row and changes only when the day
                // differs.
                if (date.compareDate(indexDate) != 0) {
                    setIndexDate(date);
                }
            }
        }
    }

    /**
     * Creates a {@link DayViewHolder} containing a {@link DailyAgendaView}
     * that can be later bounded to display a date.
     * @param viewGroup parent view.
     * @param i not used.
     * @return a {@link DayViewHolder} with a {@link DailyAgendaView}.
     */
    public DayViewHolder createDayViewHolder(ViewGroup viewGroup, int i) {
        Preconditions.checkNotNull(viewGroup);
        // Passes the adapter's patterns so each row does not recompute them.
        DailyAgendaView view = new DailyAgendaView(viewGroup.getContext(), null, 0, dateNumberPattern, dayOfWeekPattern);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new DayViewHolder(view);
    }

    /**
     * Updates the date and instances of a {@link DailyAgendaView} depending on a given position.
     * @param viewHolder to get the {@link DailyAgendaView} from.
     * @param position of the {@link DailyAgendaView} in the {@link AgendaAdapter}'s data.
     */
    public void bindDayView(DayViewHolder viewHolder, int position) {
        Preconditions.checkNotNull(viewHolder);
        DailyAgendaView view = viewHolder.dayView;
        // Removes the mapping for the date this recycled view showed before, so viewsByDate only
        // maps dates that views still display.
        viewsByDate.remove(view.getDate());

        DateKey date = getDateKey(position);
        DailyInstances instances = getInstances(date);

        LogUtils.verbose(LOG_TAG, "onBindViewHolder(%d), date: %s, %s", position, date, (instances == null ? "null" : instances.toString()));
        // Must run before setInstances, which reads the date and the today marker visibility that
        // setDate sets.
        view.setDate(date);
        // Clears any pin offset left from the view's previous position.
        view.resetDateContainerOffset();
        // Instances may be null, which clears the row.
        view.setInstances(getInstances(date));
        viewsByDate.put(date, viewHolder);
    }

    /**
     * Returns the View displaying data for a given date. If there is no View currently
     * displaying the date given, returns null.
     * @return {@link DailyAgendaView} currently displaying the given date. If there is none
     * the function returns null.
     */
    public View getViewForDate(DateKey date) {
        Preconditions.checkNotNull(date);
        DayViewHolder viewHolder = viewsByDate.get(date);
        return (viewHolder != null ? viewHolder.dayView : null);
    }

    public void markDateChangePending() {
        dateChangePending = true;
    }

    @Override
    protected void onScrollComplete(int direction) {
        super.onScrollComplete(direction);
    }

    /**
     * Finds the row with the most visible pixels and reports its date. Rows without instances
     * count as zero, so a day with events wins over an empty one.
     */
    private void calculateDateChange() {
        // Calculate which of the days is most visible on screen

        int mostVisiblePosition;
        final int listHeight = recyclerView.getHeight();
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        final DateKey date;

        if (layoutManager == null) {
            // No layout manager currently?
            return;
        }

        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

        LogUtils.debug(LOG_TAG, "calculateDateChange firstVisibleItem=%d lastVisibleItem=%d", firstVisibleItem, lastVisibleItem);

        // Nothing to calculate while a position is unknown.
        if (firstVisibleItem == -1 || lastVisibleItem == -1) {
            LogUtils.debug(LOG_TAG, "calculateDateChange return early because a position has value -1");
            return;
        }

        // Pin the date container of the first visible view.
        final DailyAgendaView dailyAgendaView = (DailyAgendaView) layoutManager.findViewByPosition(firstVisibleItem);
        if (dailyAgendaView != null) {
            dailyAgendaView.pinDateContainer();
        }

        // If the first and last positions are the same, calculate the date for
        // that day. Otherwise loop through and calculate which date takes up the
        // most space in the current window (the earlier one wins a tie)
        if (firstVisibleItem == lastVisibleItem) {
            mostVisiblePosition = firstVisibleItem;
            date = getDateKey(mostVisiblePosition);
        } else {
            int visibleHeight = 0;
            int mostVisibleSpace = 0; // Used to determine the number of pixels that the mostVisiblePosition shows.
            // If every row measures zero, the first visible row is chosen.
            mostVisiblePosition = firstVisibleItem;
            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                final DailyAgendaView view = (DailyAgendaView) layoutManager.findViewByPosition(i);

                // Get the number of pixels of this day that are visible, starting from its day container.
                if (view.hasInstances()) {
                    // The span starts at the day container's top and is clipped to the list. For
                    // example, a top of -50 and a bottom of 300 in a 1000 px list give 300.
                    int visibleTop = Math.max(0, view.getDayContainerTop());
                    int visibleBottom = Math.min(listHeight, view.getBottom());
                    visibleHeight = visibleBottom - visibleTop;
                } else {
                    // Empty day child of the parent.
                    visibleHeight = 0;
                }

                LogUtils.debug(LOG_TAG, "calculateDateChange visible loop i=%d visibleHeight=%d", i, visibleHeight);

                // If the child's visible space is greater than the current mostVisibleSpace, set the child as the "mostVisiblePosition".
                if (visibleHeight > mostVisibleSpace) {
                    mostVisibleSpace = visibleHeight;

                    LogUtils.debug(LOG_TAG, "calculateDateChange visible loop set this position as most visible");

                    mostVisiblePosition = i;

                }
            }

            LogUtils.debug(LOG_TAG, "calculateDateChange mostVisiblePosition=%d", mostVisiblePosition);

            date = getDateKey(mostVisiblePosition);
        }

        // With no listener, the date is still computed but not reported.
        if (listener != null) {
            listener.onDateChanged(date);
        }
    }

}
