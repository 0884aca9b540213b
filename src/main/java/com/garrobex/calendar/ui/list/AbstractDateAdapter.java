/*
 * Backs a RecyclerView of date pages (year, month, week or day) and keeps two structures in step:
 * the page list `dates`, where index equals adapter position, and `positionByDate`, which maps
 * dates to those positions. The constructor fills both by stepping from the start date to the end
 * date one unit of the display mode at a time. Binding looks up the page date, restores saved page
 * state or binds fresh, registers the holder under its tag and asks the data loader connection to
 * watch the holder's range. Loaded instances come back through onInstancesLoaded, routed by the
 * same tag. With infinite scroll, scroll callbacks record the direction, and on reaching idle near
 * an end the window grows by pageSize pages and trims back once it passes twice pageSize; scrollTo
 * performs the same shifts until the target date has a page.
 */
package com.garrobex.calendar.ui.list;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.dataloader.DataLoaderConnection;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.month.AbstractMonthWeekView;
import com.garrobex.calendar.ui.month.grid.GridWeekLayoutManager;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Generic adapter used to provide calendar views (year/month/week/day) positioned at a date.
 */
public abstract class AbstractDateAdapter extends
        RecyclerView.Adapter
        implements DataLoaderConnection.InstancesCallback {
    private static final String TAG = "AbstractDateAdapter";

    /**
     * Bundle key for the per-page states; the constructor reads it and onSaveInstanceState writes
     * it, with entries keyed by the page date's string form.
     */
    private static final String KEY_CHILD_STATES = "AbstractDateAdapter_state_key_child_states";

    /**
     * Page date to adapter position. In week modes the constructor records every day of each week,
     * while pages added later record only their first date.
     */
    protected final Map<DateKey, Integer> positionByDate = new HashMap<>();
    /**
     * Every holder that has been bound; this class only adds to it, and it drives
     * watchAllViewHolders and onSaveInstanceState.
     */
    protected final Set<AbstractDateViewHolder> viewHolders =
            new HashSet<>();
    /**
     * Holder by tag; the tag doubles as the watcher tag given to the data loader, so loaded
     * instances can be routed back to the right holder.
     */
    protected final Map<String, AbstractDateViewHolder> viewHoldersByTag =
            new HashMap<>();
    /**
     * Saved state per page date; while a page's date has an entry, binding restores from it
     * instead of binding fresh.
     */
    protected final Map<DateKey, Bundle> childStates = new HashMap<>();
    /**
     * Walked forward as the page cursor in the constructor, then reused by watchRange as a scratch
     * calendar for the range it passes to the data loader.
     */
    private final Calendar windowStart;
    private final Calendar windowEnd;
    /**
     * Calendar field that one page spans; addPages and the constructor step by one unit of it per
     * page.
     */
    private final int displayMode;
    private final boolean infiniteScroll;
    /**
     * Page count of the initial window; it is also the number of pages added or removed per shift,
     * and twice it is the window size that triggers trimming.
     */
    private final int pageSize;
    protected final RecyclerView recyclerView;
    private DataLoaderConnection dataLoaderConnection;
    /**
     * Increments for each created holder, so each holder gets a distinct index and therefore a
     * distinct tag for a given prefix.
     */
    private int viewHolderCounter;
    /**
     * Last scroll state seen, so idle handling runs only on a transition into idle.
     */
    private int scrollState;
    /**
     * Direction of the most recent scroll delta; handleScrollIdle uses it to pick which end of the
     * window to grow.
     */
    private boolean scrolledBackward;
    private LinkedList<DateKey> dates = new LinkedList<>();

    public AbstractDateAdapter(RecyclerView recyclerView,
            DateKey startDate,
            DateKey endDate,
            DateKey currentDate,
            int displayMode,
            boolean infiniteScroll,
            Bundle savedInstanceState) {
        Preconditions.checkNotNull(recyclerView);
        Preconditions.checkNotNull(startDate);
        Preconditions.checkNotNull(endDate);
        Preconditions.checkNotNull(currentDate);

        // The display mode is the Calendar field that a single page spans.
        boolean yearMode = displayMode == Calendar.YEAR;
        boolean monthMode = displayMode == Calendar.MONTH;
        boolean dayMode = displayMode == Calendar.DAY_OF_MONTH || displayMode == Calendar.DAY_OF_YEAR;
        boolean gridDisplayMode = displayMode == Calendar.WEEK_OF_YEAR || displayMode == Calendar.WEEK_OF_MONTH;
        boolean validMode = yearMode || monthMode || dayMode || gridDisplayMode;
        // Any other Calendar field, such as HOUR, fails this check with IllegalArgumentException
        // before any state is built.
        com.google.common.base.Preconditions.checkArgument(validMode);

        // Rebuilds childStates by parsing each key back into a DateKey, which is the reverse of
        // the String.valueOf(date) keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            final Bundle childStateBundle = savedInstanceState.getBundle(KEY_CHILD_STATES);
            if (childStateBundle != null) {
                for (String childKey : childStateBundle.keySet()) {
                    childStates.put(
                            new DateKey(childKey),
                            childStateBundle.getBundle(childKey));
                }
            }
        }

        final Context context = recyclerView.getContext();

        windowStart = UserTimezone.calendarForDateKey(context, startDate, true);
        windowEnd = UserTimezone.calendarForDateKey(context, endDate, true);

        this.displayMode = displayMode;
        this.infiniteScroll = infiniteScroll;

        final Calendar currentPosition = UserTimezone.calendarForDateKey(context,
                currentDate, true);

        int firstDayOfWeek = Preferences.getFirstDayOfWeek(context);

        int initialPosition = 0;

        // The current date must lie in the inclusive range between start and end; otherwise
        // initialPosition stays 0 and no initial scroll happens.
        final boolean validInitialDate = currentDate.compareDate(startDate) >= 0
                && currentDate.compareDate(endDate) <= 0;
        LogUtils.debug(TAG, "initialDate=%s, compareTo(start)=%d, compareTo(end)=%d, validInitialDate=%b",
                currentDate, currentDate.compareDate(startDate), currentDate.compareDate(endDate),
                validInitialDate);

        Calendar initialWeekStart = null;
        Calendar initialWeekEnd = null;
        // Inclusive walk, one page per step. Example: month mode, start Jan 1 and end Mar 1 give
        // pages Jan 1, Feb 1 and Mar 1, so pageSize is 3.
        while (!windowStart.after(windowEnd)) {
            int year = windowStart.get(Calendar.YEAR);
            int month = windowStart.get(Calendar.MONTH);
            int day = windowStart.get(Calendar.DAY_OF_MONTH);
            DateKey windowStartToKey = new DateKey(year, month, day);
            int pageNumber = dates.size();
            if (gridDisplayMode) {
                Pair<DateKey, DateKey> range = AbstractMonthWeekView.getLogicalWeek(
                        context, windowStartToKey, firstDayOfWeek);
                initialWeekStart = UserTimezone.calendarForDateKey(context, range.first, true);
                initialWeekEnd = UserTimezone.calendarForDateKey(context, range.second, true);
                Calendar endDateCalendar = UserTimezone.calendarForDateKey(context, range.first, true);
                // Record each day of the week in the positionByDate map so that any date
                // resolves to the exact page, but list only the week start as the page's date.
                dates.add(new DateKey(initialWeekStart));
                // Maps all days from the logical week's first to last day to the same page number,
                // so that a date in the middle of a week resolves to that week's page.
                while (!endDateCalendar.after(initialWeekEnd)) {
                    positionByDate.put(new DateKey(endDateCalendar), pageNumber);
                    endDateCalendar.add(Calendar.DAY_OF_YEAR, 1);
                }
            } else {
                dates.add(windowStartToKey);
                positionByDate.put(windowStartToKey, pageNumber);
            }
            // Picks the page that holds the current date at the mode's granularity; in week modes
            // this means the current date falls inside the page's week. When several pages match,
            // the last one wins because the loop keeps going.
            if (validInitialDate) {
                boolean thisYear = windowStartToKey.getYear() == currentDate.getYear();
                boolean thisMonth = windowStartToKey.getMonth() == currentDate.getMonth();
                boolean thisDay = windowStartToKey.getDay() == currentDate.getDay();
                if (yearMode && !(thisYear)) { /* do nothing */
                } else if (monthMode && !(thisYear && thisMonth)) { /* do nothing */
                } else if (dayMode && !(thisYear && thisMonth && thisDay)) { /* do nothing */
                } else if (gridDisplayMode && (currentPosition.compareTo(initialWeekStart) < 0 ||
                        currentPosition.compareTo(initialWeekEnd) > 0)) {
                    /* do nothing */
                } else {
                    initialPosition = pageNumber;
                }
            }
            // Advances the cursor in place, which is why windowStart ends up past windowEnd after
            // the loop.
            windowStart.add(displayMode, 1);
        }
        pageSize = dates.size();

        LogUtils.debug(TAG, "Created initial window size %d, scroll to initial position %d",
                pageSize, initialPosition);

        // Position 0 is where a fresh list already starts, so it needs no scroll.
        if (initialPosition != 0) {
            recyclerView.scrollToPosition(initialPosition);
        }

        // Forwards RecyclerView scroll events to overridable hooks that track direction and
        // trigger window shifts.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                onRecyclerViewScrolled(dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                onRecyclerViewScrollStateChanged(newState);
            }
        });

        this.recyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((AbstractDateViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    /**
     * The subclass builds the holder, and then the counter sets its index, so getTag is only
     * meaningful after this returns.
     */
    public final AbstractDateViewHolder createDateViewHolder(ViewGroup parent, int viewType) {
        AbstractDateViewHolder holder = newViewHolder(parent.getContext(), parent, viewType);
        holder.index = viewHolderCounter++;
        LogUtils.debug(TAG, "onCreateViewHolder tag=%s", holder.getTag());
        return holder;
    }

    /**
     * Holders are recycled, so each bind overwrites dateKey and re-registers the same tag.
     * watchRange runs after either restore or fresh bind so that getDateRange reflects the new
     * page.
     */
    public final void bindViewHolder(AbstractDateViewHolder holder, int position) {
        LogUtils.debug(TAG, "onBindViewHolder %d", position);
        Context context = holder.itemView.getContext();
        DateKey dateKey = dates.get(position);
        String tag = holder.getTag();
        holder.dateKey = dateKey;
        viewHolders.add(holder);
        viewHoldersByTag.put(tag, holder);
        Bundle savedBundle = childStates.get(dateKey);
        if (savedBundle != null) {
            restoreViewHolder(context, holder, savedBundle);
        } else {
            bindViewHolderToDate(context, holder, dateKey);
        }
        watchRange(holder);
    }

    @Override  // From InstancesCallback
    public void onInstancesLoaded(String watcherTag, AbstractInstanceCache instanceCache) {
        LogUtils.debug(TAG, "onInstancesChanged watcherTag=%s", watcherTag);
        AbstractDateViewHolder holder = viewHoldersByTag.get(watcherTag);
        if (holder != null) {
            holder.setInstances(instanceCache);
        }
    }

    /**
     * Scroll to the view that contains the given date.
     *
     * @param dateKey the key of the view that should be visible
     */
    public void scrollTo(DateKey dateKey) {
        Preconditions.checkNotNull(dateKey);

        LogUtils.debug(TAG, "scrollTo dateKey=%s", dateKey);

        DateKey adjustedDateKey;
        // Normalizes the target to the date a page is keyed by in the current mode before
        // searching positionByDate.
        if (displayMode == Calendar.YEAR) {
            // In YearView, scroll to January.
            adjustedDateKey = new DateKey(dateKey.getYear(), Calendar.JANUARY, 1);
        } else if (displayMode == Calendar.MONTH) {
            // In MonthView, scroll to the first of the month.
            adjustedDateKey = new DateKey(dateKey.getYear(), dateKey.getMonth(), 1);
        } else if ((displayMode == Calendar.WEEK_OF_YEAR || displayMode == Calendar.WEEK_OF_MONTH)
                && !positionByDate.containsKey(dateKey)) {
            // After a shift, week pages are keyed only by the first day of their logical week.
            final Context weekContext = recyclerView.getContext();
            adjustedDateKey = AbstractMonthWeekView.getLogicalWeek(weekContext, dateKey,
                    Preferences.getFirstDayOfWeek(weekContext)).first;
        } else {
            adjustedDateKey = dateKey;
        }

        try {
            final Context context = recyclerView.getContext();
            // Each pass adds pageSize pages toward the target, earlier when it precedes the first
            // page and later otherwise, until a page with the normalized key exists.
            while (!positionByDate.containsKey(adjustedDateKey)) {
                Calendar rangeStart = UserTimezone.calendarForDateKey(
                        context, dates.getFirst(), true);
                Calendar newDate = UserTimezone.calendarForDateKey(context, adjustedDateKey);
                if (newDate.compareTo(rangeStart) < 0) {
                    shiftWindow(true);
                } else {
                    shiftWindow(false);
                }
            }
        } catch (IllegalStateException ex) {
            LogUtils.errorWithThrowable(TAG, ex, "got IllegalStateException in scrollTo(), retrying");
            scrollTo(dateKey);
            return;
        }

        if (positionByDate.containsKey(adjustedDateKey)) {
            scrollToPosition(adjustedDateKey, positionByDate.get(adjustedDateKey));
        }
    }

    /**
     * Holders bound before this call skipped watching because no connection existed yet, so all of
     * them are watched now.
     */
    public void initDataLoaderInstances(DataLoaderConnection dataLoaderConnection) {
        Preconditions.checkNotNull(dataLoaderConnection);
        LogUtils.debug(TAG, "initDataLoaderInstances connectionTag=%s", dataLoaderConnection.getTag());
        this.dataLoaderConnection = dataLoaderConnection;
        watchAllViewHolders();
    }

    /**
     * Stops every tag registered so far; does nothing if no connection was ever set.
     */
    public void stopWatching() {
        if (dataLoaderConnection != null) {
            dataLoaderConnection.stopWatchingAll(viewHoldersByTag.keySet());
        }
    }

    /**
     * Returns the saved state of the bound pages.
     */
    public Bundle onSaveInstanceState() {
        // Child entries use String.valueOf(date) as the key, which the constructor parses back
        // with new DateKey(String).
        Bundle bundle = new Bundle();
        Bundle childBundle = new Bundle();
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // A paging layout keeps only the visible page's state, and the child bundle stays empty if
        // no bound holder shows that view; any other layout saves every holder in viewHolders.
        if (layoutManager instanceof PageLayoutManager) {
            // Only save the current page.
            View currentPageView = ((PageLayoutManager) layoutManager).getCurrentPageView();
            for (AbstractDateViewHolder holder : viewHolders) {
                DateKey date = holder.dateKey;
                Preconditions.checkNotNull(date);
                if (holder.itemView == currentPageView) {
                    childBundle.putParcelable(String.valueOf(date), holder.onSaveInstanceState());
                    break;
                }
            }
        } else {
            // Save all the bound views.
            for (AbstractDateViewHolder holder : viewHolders) {
                DateKey date = holder.dateKey;
                Preconditions.checkNotNull(date);
                childBundle.putParcelable(String.valueOf(date), holder.onSaveInstanceState());
            }
        }
        bundle.putBundle(KEY_CHILD_STATES, childBundle);
        return bundle;
    }

    /**
     * Builds a page holder; the adapter sets its index afterward, which forms its tag.
     */
    protected abstract AbstractDateViewHolder newViewHolder(Context context,
                                                            ViewGroup parent,
                                                            int viewType);

    /**
     * Rebuilds a holder from the bundle that its own onSaveInstanceState produced for the same
     * date.
     */
    protected abstract void restoreViewHolder(Context context,
            AbstractDateViewHolder holder,
            Bundle bundle);

    /**
     * Binds a holder to a page date when no saved state exists for that date.
     */
    protected abstract void bindViewHolderToDate(Context context,
            AbstractDateViewHolder holder,
            DateKey dateKey);

    /**
     * Callback used when the RecyclerView is scrolled.
     *
     * @param dx horizontal distance scrolled in pixels
     * @param dy vertical distance scrolled in pixels
     */
    protected void onRecyclerViewScrolled(int dx, int dy) {
        LogUtils.verbose(TAG, "onRecyclerViewScrolled dx=%d dy=%d", dx, dy);
        // Backward means the dominant axis moved negatively: dx=-30, dy=5 gives true, while a tie
        // such as dx=10, dy=-10 gives false.
        scrolledBackward = (Math.abs(dx) > Math.abs(dy) && dx < 0) ||
                (Math.abs(dy) > Math.abs(dx) && dy < 0);
    }

    protected void onRecyclerViewScrollStateChanged(int newState) {
        LogUtils.verbose(TAG, "onRecyclerViewScrollStateChanged newState=%d", newState);
        // Only a transition into idle matters, so idle followed by idle runs handleScrollIdle
        // once.
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                if (scrollState != newState) {
                    handleScrollIdle();
                }
        }
        scrollState = newState;
    }

    /**
     * Callback when scroll state change to idle.
     */
    protected void handleScrollIdle() {
        LogUtils.verbose(TAG, "onRecyclerViewScrollToIdleState");
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // For paging layouts, a shift happens when the bound position is within lookAhead of an
        // end. Example: with 20 pages and lookAhead 1, the window grows backward at position 0 or
        // 1 and forward at 18 or 19.
        if (infiniteScroll) {
            if (layoutManager instanceof PageLayoutManager) {
                final PageLayoutManager pagerLayoutManager = (PageLayoutManager) layoutManager;
                final int lookAhead = Math.max(pagerLayoutManager.getHorizontalIncrement(),
                        pagerLayoutManager.getVerticalIncrement());
                final int boundPosition = pagerLayoutManager.getCurrentBoundPosition();
                if (scrolledBackward && boundPosition <= lookAhead) {
                    shiftWindow(true);
                } else if (!scrolledBackward && boundPosition >=
                        (dates.size() - lookAhead - 1)) {
                    shiftWindow(false);
                }
            } else if (layoutManager instanceof LinearLayoutManager) {
                final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                if (scrolledBackward) {
                    if (linearLayoutManager.findFirstVisibleItemPosition() == 0) {
                        shiftWindow(true);
                    }
                } else {
                    if (linearLayoutManager.findLastVisibleItemPosition() == dates.size() - 1) {
                        shiftWindow(false);
                    }
                }
            }
        }
    }

    protected void watchAllViewHolders() {
        for (AbstractDateViewHolder holder : viewHolders) {
            watchRange(holder);
        }
    }

    /**
     * Linear layouts align the page's start with offset 0. The week grid also receives the month
     * of dateKey; other managers use a plain scroll.
     */
    protected void scrollToPosition(DateKey dateKey, int position) {
        Preconditions.checkNotNull(dateKey);
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            linearLayoutManager.scrollToPositionWithOffset(position, 0);
        } else if (layoutManager instanceof GridWeekLayoutManager) {
            final GridWeekLayoutManager weekLayoutManager = (GridWeekLayoutManager) layoutManager;
            weekLayoutManager.scrollToPositionInMonth(position, dateKey.getMonth());
        } else {
            layoutManager.scrollToPosition(position);
        }
    }

    /**
     * The holder must return a non-null range. The end calendar is moved to the end of the last
     * day so that the last day's instances are inside the watched window.
     */
    private void watchRange(AbstractDateViewHolder holder) {
        Preconditions.checkNotNull(holder);
        final String tag = holder.getTag();
        Pair<DateKey, DateKey> range = holder.getDateRange();
        Preconditions.checkNotNull(range);
        final DateKey rangeStart = range.first;
        final DateKey rangeEnd = range.second;
        LogUtils.debug(TAG, "watchRange viewHolder=%s rangeStart=%s rangeEnd=%s", tag, rangeStart, rangeEnd);
        // Before initDataLoaderInstances there is nothing to watch with; that call later catches
        // up every bound holder.
        if (dataLoaderConnection == null) {
            LogUtils.debug(TAG, "mDataLoaderConnection null, return early");
        } else {
            DateKey.setCalendarDate(windowStart, rangeStart);
            DateKey.setCalendarDate(windowEnd, rangeEnd);
            UserTimezone.setToEndOf(windowEnd, Calendar.DAY_OF_MONTH);
            dataLoaderConnection.watchRange(tag, windowStart, windowEnd, this);
        }
    }

    /**
     * Create new pages in the list and (if max pages reached) retire old pages.
     *
     * @param backward whether to create pages from start (earlier) or end (later)
     */
    private void shiftWindow(boolean backward) {
        // Backward: after prepending, the page that was at 0 sits at pageSize, so scrolling there
        // keeps it in view. Forward with pageSize 5: 10 pages plus 5 gives 15, which is over 10,
        // so the first 5 go and the old last page moves from 9 to 4, which is pageSize-1.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (backward) {
            addPages(true);
            layoutManager.scrollToPosition(pageSize);
            if (dates.size() > (pageSize * 2)) {
                removePages(false);
            }
        } else {
            addPages(false);
            if (dates.size() > (pageSize * 2)) {
                removePages(true);
                layoutManager.scrollToPosition(pageSize - 1);
            }
        }
    }

    /**
     * Builds pageSize new dates by stepping one display-mode unit at a time outward from the first
     * or last page.
     */
    private void addPages(boolean atStart) {
        int startingIndex = atStart ? 0 : dates.size() - 1;
        int delta = atStart ? -1 : 1;
        DateKey startingDate = dates.get(startingIndex);
        LinkedList<DateKey> newDates = new LinkedList<>();
        Map<DateKey, Integer> newPositionByDate = new HashMap<>();
        final Calendar newRangeStart = UserTimezone.calendarForDateKey(
                recyclerView.getContext(), startingDate);
        for (int i = 0; i < pageSize; i++) {
            newRangeStart.add(displayMode, delta);
            DateKey startDate = new DateKey(newRangeStart);
            if (atStart) {
                newDates.addFirst(startDate);
            } else {
                newDates.addLast(startDate);
            }
            // Example with pageSize 3 prepending: i=0 is one unit before the old first page at
            // position 2, and i=2 lands at 0. Appending starts at the old size.
            int position = atStart ? pageSize - i - 1 : startingIndex + i + 1;
            newPositionByDate.put(startDate, position);
        }
        if (atStart) {
            LinkedList<DateKey> oldDates = dates;
            newDates.addAll(oldDates);
            // Every old page moves up by pageSize, so the map is rebuilt from page dates alone.
            // The constructor's per-day week keys are lost here, which is why scrollTo falls back
            // to week starts.
            positionByDate.clear();
            positionByDate.putAll(newPositionByDate);
            // The old pages follow the new ones.
            for (int i = pageSize; i < newDates.size(); i++) {
                DateKey dateKey = newDates.get(i);
                positionByDate.put(dateKey, i);
            }
            dates = newDates;
            notifyItemRangeInserted(0, pageSize);
            // Positions of all pages changed after the insert at the front, so every item is
            // marked changed.
            notifyItemRangeChanged(0, newDates.size());
        } else {
            dates.addAll(newDates);
            positionByDate.putAll(newPositionByDate);
            notifyItemRangeInserted(dates.size() - newDates.size(), newDates.size());
        }
    }

    /**
     * Dropping from the start renumbers every remaining page, so the map is rebuilt; dropping from
     * the end leaves the earlier positions valid and removes only the dropped dates.
     */
    private void removePages(boolean fromStart) {
        if (fromStart) {
            for (int i = 0; i < pageSize; i++) {
                dates.removeFirst();
            }
            positionByDate.clear();
            for (int i = 0, size = dates.size(); i < size; i++) {
                positionByDate.put(dates.get(i), i);
            }
            notifyItemRangeRemoved(0, pageSize);
        } else {
            for (int i = 0; i < pageSize; i++) {
                DateKey key = dates.removeLast();
                positionByDate.remove(key);
            }
            notifyItemRangeRemoved(dates.size(), pageSize);
        }
    }

    /**
     * The adapter sets index once when it creates the holder and sets dateKey on every bind; the
     * tag built from the index stays fixed across rebinds.
     */
    public abstract static class AbstractDateViewHolder extends RecyclerView.ViewHolder {
        private int index;
        private DateKey dateKey;

        public AbstractDateViewHolder(View view) {
            super(view);
        }

        public String getTag() {
            // A prefix "month" and index 3 give "month3".
            return getTagPrefix() + String.valueOf(index);
        }

        /**
         * The returned bundle is stored under the page date and later handed to restoreViewHolder.
         */
        public abstract Bundle onSaveInstanceState();

        /**
         * Receives the instance cache loaded for this holder's watched range.
         */
        public abstract void setInstances(AbstractInstanceCache instances);

        public abstract String getTagPrefix();

        /**
         * Start and end dates to watch for the holder's current page; watchRange requires a
         * non-null result.
         */
        public abstract Pair<DateKey, DateKey> getDateRange();
    }
}
