package com.garrobex.calendar.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.HomeActivityDeprecated;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Recycler view adapter for showing months in a window.
 */
public abstract class MonthWindowAdapter extends RecyclerView.Adapter {

    /**
     * Enum names, via String.valueOf, serve as the keys of the window state bundle. Item states
     * are stored in the same bundle under DateKey strings.
     */
    private enum WindowKey {
        /**
         * Window will contain all months starting with this one.
         */
        WINDOW_START_YEAR,

        /**
         * Window will contain all months starting with this one.
         */
        WINDOW_START_MONTH,

        /**
         * Window will contain all months starting with this one.
         */
        WINDOW_START_DAY,

        /**
         * Number of entries added or removed each time the window is extended.
         */
        WINDOW_BASE_SIZE,

        /**
         * The current size of the window, this may not be the "base" size if window is being resized
         * for infinite scrolling.
         */
        WINDOW_DYNAMIC_SIZE,

        /**
         * Keys of the saved item states.
         */
        ITEM_STATE_KEYS
    }

    /**
     * Compared with the largest single dy seen since the last settle, not with the total distance
     * scrolled.
     */
    protected static final int SCROLL_ANIMATION_SHORT_DISTANCE = 300;/* pixels */

    /**
     * The list of dates that are in the window
     */
    protected LinkedList<GregorianCalendar> dates = new LinkedList<>();

    /**
     * A mapping of (start of month) dates to index of dates.
     */
    protected Map<DateKey, Integer> dateIndices = new HashMap<>();

    /**
     * Current state of recycler view scroll: 0 (idle), 1 (dragging) or 2 (settling).
     */
    private int scrollState;

    /**
     * Largest single scroll step in pixels since the last idle state.
     */
    private int maxScrollDistance;

    /**
     * 1 if scrolling up, 0 if it's scrolling down.
     */
    private int scrollingUp;

    /**
     * Needs to be set to true to support scrolling beyond the first or last item in the adapter
     */
    private boolean loadOnEdge;

    /**
     * Tracks scroll state, the largest per-step distance and the direction, and acts once
     * scrolling comes to rest.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            switch (newState) {
                // Only update when scrolling stops (idle).
                case 0:
                    // Only a transition into state 0 triggers the settle handling. Repeated idle
                    // reports do not.
                    if (scrollState != newState) {
                        onScrollSettled(recyclerView);
                    }
                    break;
                default:
                    break;
            }
            // Must stay after onScrollSettled, which reads scrollState and relies on it still
            // holding the previous state.
            scrollState = newState;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Only while the recorded state is 0, that is, the list moved with no drag or settle
            // in progress.
            boolean itemFullyVisible = (scrollState == 0);
            if (itemFullyVisible) {
                // If none of the bound items is visible, open the month of the top-most position.
                itemFullyVisible = false;
                for (ItemViewHolder itemViewHolder : visibleHolders) {
                    if (isItemVisible(itemViewHolder)) {
                        itemFullyVisible = true;
                        break;
                    }
                }
                if (!itemFullyVisible) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // -1 means no position is available, so nothing is opened.
                    int startPos = layoutManager.findFirstVisibleItemPosition();
                    if (startPos > -1) {
                        int endPos = layoutManager.findLastVisibleItemPosition();
                        int pos = findTopVisiblePosition(recyclerView, startPos, endPos);
                        GregorianCalendar start = dates.get(pos);
                        openMonth(recyclerView.getContext(), start.get(Calendar.YEAR), start.get(Calendar.MONTH));
                    }
                }
            }


            // Reset by onScrollSettled, so this tracks the largest step of the current gesture
            // only.
            int distance = Math.abs(dy);
            if (distance > maxScrollDistance) {
                maxScrollDistance = distance;
            }

            // A dy of 0 counts as scrolling down.
            if (dy < 0) {
                scrollingUp = 1;
            } else {
                scrollingUp = 0;
            }
        }
    };

    /**
     * Stores saved item states, mapping that state to the associated date.
     */
    private Map<DateKey, Parcelable> savedItemStates = new HashMap<>();

    /**
     * The Calendar field to increment based on window
     */
    private int calendarField;

    /**
     * Number of entries added or removed each time the window is extended.
     */
    private int windowSize;

    /**
     * Calendar field that is reset to its minimum after each increment of the calendar field.
     */
    private int minimumCalendarField;

    /**
     * View holders that have been bound.
     */
    protected Set<ItemViewHolder> visibleHolders = new LinkedHashSet<>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders come from createItemViewHolder, which returns ItemViewHolder, so the cast holds.
        bindItemView((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public MonthWindowAdapter(GregorianCalendar startDate, GregorianCalendar endDate,
                              int calendarField, int minimumCalendarField, boolean loadOnEdge, Bundle savedInstanceState) {

        super();

        this.loadOnEdge = loadOnEdge;
        this.calendarField = calendarField;
        this.minimumCalendarField = minimumCalendarField;
        int startYear;
        int startMonth;
        int startDay;
        if (savedInstanceState != null) {
            // A saved window wins over startDate and endDate, and both arguments are then ignored.
            startYear = savedInstanceState.getInt(String.valueOf(WindowKey.WINDOW_START_YEAR));
            startMonth = savedInstanceState.getInt(String.valueOf(WindowKey.WINDOW_START_MONTH));
            startDay = savedInstanceState.getInt(String.valueOf(WindowKey.WINDOW_START_DAY));
            // Minus one because the end date is inclusive. For example, a saved size of 12 with
            // calendarField MONTH starting in January gives an end date in December, and the loop
            // below rebuilds 12 entries.
            int currentSize = savedInstanceState.getInt(String.valueOf(WindowKey.WINDOW_DYNAMIC_SIZE)) - 1;
            endDate = new GregorianCalendar(startYear, startMonth, startDay);

            // we want to recreate the window to include all the months, so find the end date that
            // accounts for the starting date
            endDate.add(calendarField, currentSize);

            // The base size restores the extension step, which may differ from the restored entry
            // count.
            windowSize = savedInstanceState.getInt(String.valueOf(WindowKey.WINDOW_BASE_SIZE));
            ArrayList<String> keys = savedInstanceState.getStringArrayList(String.valueOf(WindowKey.ITEM_STATE_KEYS));
            if (keys != null) {
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    // DateKey strings written by saveWindowState are parsed back to key the saved
                    // item states.
                    savedItemStates.put(new DateKey(key), savedInstanceState.getParcelable(key));
                }
            }

        } else {
            startYear = startDate.get(Calendar.YEAR);
            startMonth = startDate.get(Calendar.MONTH);
            startDay = startDate.get(Calendar.DATE);
        }

        int key = 0;
        GregorianCalendar current = new GregorianCalendar(startYear, startMonth, startDay);
        // Inclusive of endDate. If endDate is earlier than the start, the window stays empty.
        while (current.compareTo(endDate) <= 0) {
            startYear = current.get(Calendar.YEAR);
            startMonth = current.get(Calendar.MONTH);
            startDay = current.get(Calendar.DAY_OF_MONTH);
            dates.add(new GregorianCalendar(startYear, startMonth, startDay));
            // dateIndices maps each entry's DateKey to its position in dates.
            dateIndices.put(new DateKey(startYear, startMonth, startDay), key++);
            current.add(this.calendarField, 1);
            // Since the calendar field was incremented, the lower fields stay fixed (i.e. going to next day
            // doesn't change the hour). Setting the hour to the minimum value for the hour in the day
            // corrects this, which fixes the short day (daylight saving time) problem.
            current.set(this.minimumCalendarField, current.getActualMinimum(this.minimumCalendarField));
        }

        if (savedInstanceState == null) {
            // Without saved state the extension step equals the initial entry count, for example
            // 12 for January through December by month.
            windowSize = key;
        }
    }

    /**
     * @param viewHolder Holder whose date key is requested.
     * @return The date key of the item shown by the holder.
     */
    protected abstract DateKey getDateKey(ItemViewHolder viewHolder);

    /**
     * Returns an item view bounds painted either by view's actual size or padding.
     *
     * @param itemViewHolder View holder for the item whose bounds are being requested.
     * @return The item bounds, or null.
     */
    protected abstract Rect getItemBounds(ItemViewHolder itemViewHolder);

    /**
     * Called when a view holder needs to restore state, from any previous instance of the
     * view that was saved off.
     *
     * @param newHolder Newly created Holder that needs to be restored
     * @param key       Saved state found in {@link #savedItemStates}
     */
    protected abstract void restoreItemState(ItemViewHolder newHolder, Parcelable key);

    /**
     * Called when a view needs to be bound with its default display date.
     *
     * @param itemViewHolder Holder to bind the default date to.
     * @param date           Date to use when binding the child.
     */
    protected abstract void bindDefaultDate(ItemViewHolder itemViewHolder, GregorianCalendar date);

    /**
     * Called when a view holder is being bound such that any saved state might be restored.
     *
     * @param oldHolder View holder that has a newer version associated with it.
     * @return Returns the {@link Parcelable} that represents any state associated with oldHolder.
     */
    protected abstract Parcelable saveItemState(ItemViewHolder oldHolder);

    /**
     * Called when a view needs to have decorations applied to it for specific days or ranges
     * (e.g. selections, highlighting, etc.).
     *
     * @param viewHolder Holder being bound.
     * @param date       Date bound to the holder.
     */
    protected abstract void bindDateDecorations(ItemViewHolder viewHolder, GregorianCalendar date);

    public abstract ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    /**
     * Returns true if the item of the specified holder counts as visible in the recycler view.
     *
     * @param viewHolder ItemViewHolder to check for visibility.
     * @return Returns true if the specified viewHolder is in view and false otherwise.
     */
    protected abstract boolean isItemVisible(ItemViewHolder viewHolder);

    public void bindItemView(ItemViewHolder holder, int position) {
        // A recycled holder still shows its previous date, so its state is saved under that date
        // before rebinding.
        if (holder.bound) {
            // need to save the old state
            DateKey key = getDateKey(holder);
            Parcelable parcel = saveItemState(holder);
            if ((key != null) && (parcel != null)) {
                savedItemStates.put(key, parcel);
            }
        }

        // Cleared on every bind. Nothing in this class sets it to true.
        holder.restoring = false;

        GregorianCalendar date = dates.get(position);
        // Built from year, month and day so it matches the keys saved from getDateKey.
        DateKey key = new DateKey(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));

        // If state for this date was saved from a different instance of this view then restore from that.
        if (savedItemStates.containsKey(key)) {
            // A saved state replaces the default binding, and the entry stays in savedItemStates.
            restoreItemState(holder, savedItemStates.get(key));
        } else {
            bindDefaultDate(holder, date);
        }

        // Decorations are applied on both paths, after the content is bound.
        bindDateDecorations(holder, date);

        holder.bound = true;
        // A set, so rebinding the same holder does not add it twice.
        visibleHolders.add(holder);
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    public Bundle saveWindowState() {
        Bundle state = new Bundle();

        // save the start date of the window
        GregorianCalendar startDate = dates.getFirst();
        state.putInt(String.valueOf(WindowKey.WINDOW_START_YEAR), startDate.get(Calendar.YEAR));
        state.putInt(String.valueOf(WindowKey.WINDOW_START_MONTH), startDate.get(Calendar.MONTH));
        state.putInt(String.valueOf(WindowKey.WINDOW_START_DAY), startDate.get(Calendar.DATE));

        // window size for re-creation as it now.
        state.putInt(String.valueOf(WindowKey.WINDOW_BASE_SIZE), windowSize);
        // The dynamic size rebuilds exactly the current entries. The base size only governs later
        // extensions.
        state.putInt(String.valueOf(WindowKey.WINDOW_DYNAMIC_SIZE), dates.size());

        ArrayList<String> states = new ArrayList<>();
        Iterator<ItemViewHolder> iter = visibleHolders.iterator();
        while (iter.hasNext()) {
            ItemViewHolder vh = iter.next();
            // Only holders bound so far are saved. The key string serves both as list entry and as
            // bundle key, which the constructor reads back.
            String key = getDateKey(vh).toString();
            states.add(key);
            Parcelable parcel = saveItemState(vh);
            state.putParcelable(key, parcel);
        }
        state.putStringArrayList(String.valueOf(WindowKey.ITEM_STATE_KEYS), states);
        return state;
    }

    /**
     * Used by view group that contains this adapter to specify scrolling behavior.
     *
     * @return Returns the Recycler View listener that is setup for this type of adapter (month
     * window) for calendar scrolling operations.
     */
    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    /**
     * Opens the month view at the given date value.
     */
    protected void openMonth(Context context, int year, int month) {
        CalendarController controller = CalendarController.getInstance(context);
        // The date is normalised to midnight on the 1st in the user's time zone, so start is that
        // instant in milliseconds.
        GregorianCalendar date = new GregorianCalendar(UserTimezone.getCurrentOrCreate(context).getTimeZone());
        date.set(GregorianCalendar.YEAR, year);
        date.set(GregorianCalendar.MONTH, month);
        date.set(GregorianCalendar.DATE, 1);
        date.set(GregorianCalendar.HOUR_OF_DAY, 0);
        date.set(GregorianCalendar.MINUTE, 0);
        date.set(GregorianCalendar.SECOND, 0);
        date.set(GregorianCalendar.MILLISECOND, 0);
        long start = date.getTimeInMillis();
        controller.setTime(start);
        controller.postFullEvent(this, 1024L, -1L, -1L, date, null, null, 0, 1L, null, null);
        if (context instanceof HomeActivityDeprecated) {
            HomeActivityDeprecated homeActivity = (HomeActivityDeprecated) context;
            homeActivity.getQuickPicker().setPrimaryPosition(start, 1);
        }
    }

    /**
     * Opens the day view at the given date value.
     */
    protected void openDay(Context context, int year, int month, int day) {
        CalendarController controller = CalendarController.getInstance(context);
        // Same normalisation to midnight, for the given day.
        GregorianCalendar date = new GregorianCalendar(UserTimezone.getCurrentOrCreate(context).getTimeZone());
        date.set(GregorianCalendar.YEAR, year);
        date.set(GregorianCalendar.MONTH, month);
        date.set(GregorianCalendar.DATE, day);
        date.set(GregorianCalendar.HOUR_OF_DAY, 0);
        date.set(GregorianCalendar.MINUTE, 0);
        date.set(GregorianCalendar.SECOND, 0);
        date.set(GregorianCalendar.MILLISECOND, 0);
        long start = date.getTimeInMillis();
        controller.setTime(date.getTimeInMillis());
        controller.postFullEvent(this, 1024L, -1L, -1L, date, null, null, 0, 2L, null, null);
        if (context instanceof HomeActivityDeprecated) {
            HomeActivityDeprecated homeActivity = (HomeActivityDeprecated) context;
            homeActivity.getQuickPicker().setPrimaryPosition(start, 4);
        }
    }

    /**
     * Keep a set number of views on either side of the current month start.
     */
    protected void extendWindow(RecyclerView recyclerView, int direction) {

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Direction 1 prepends earlier entries; otherwise later ones are appended. The window is
        // kept to at most twice windowSize. With windowSize 12, growing to 24 keeps all entries,
        // while adding again gives 36 and removes 12 from the opposite end.
        if (direction == 1) {
            addMonths(1);

            // Entries were added before the current ones, so shift the scroll position by the
            // number of added entries to keep the same item in view.
            layoutManager.scrollToPosition(windowSize);
            // Entries are trimmed after adding, from the side away from the new ones.
            if (dates.size() > (windowSize * 2)) {
                // Too many entries; remove them from the end.
                removeMonths(0);
            }
        } else {
            addMonths(0);
            if (dates.size() > (windowSize * 2)) {

                // Too many entries; remove them from the start.
                removeMonths(1);

                // Because months were removed from the top, adjust the scroll position.
                layoutManager.scrollToPosition(windowSize);
            }
        }
    }

    /**
     * Returns the first position between start and end (inclusive) whose item is visible, or
     * else the position whose item's top is closest to the top of the parent.
     *
     * @param recyclerView The recycler view holding the items.
     * @return The chosen position, or start if no item holder was found.
     */
    protected int findTopVisiblePosition(RecyclerView recyclerView, int start, int end) {

        MonthWindowAdapter.ItemViewHolder itemHolder;
        Integer top = null;
        int pos = start;
        // end is inclusive. The distance uses the absolute top, so items just above or just below
        // the parent's top compete equally.
        for (int i = start; i <= end; i++) {
            itemHolder = (MonthWindowAdapter.ItemViewHolder) recyclerView.findViewHolderForLayoutPosition(i);
            if (itemHolder != null) {
                if (isItemVisible(itemHolder)) {
                    // return the first visible view from the top down
                    return i;
                } else {
                    Rect buffer = getItemBounds(itemHolder);
                    if (buffer != null) {
                        int delta = Math.abs(buffer.top);
                        if ((top == null) || (top > delta)) {
                            top = delta;
                            pos = i;
                        }
                    }
                }
            }
        }

        // start is returned when no holder was found or none had bounds.
        return pos;
    }

    /**
     * Adjusts the visible calendar views when scrolling.
     *
     * @param recyclerView The scrolled recycler view.
     */
    private void onScrollSettled(RecyclerView recyclerView) {

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int start = layoutManager.findFirstVisibleItemPosition();
        int end = layoutManager.findLastVisibleItemPosition();
        // Read and reset before any early return, so an edge extension also starts the next
        // gesture from zero.
        int distance = maxScrollDistance;
        maxScrollDistance = 0;

        if (loadOnEdge) {
            // Extend the window when scrolling reached an edge.
            if (scrollingUp == 1) {
                // basically, edge is at top ..
                if (start == 0) {
                    extendWindow(recyclerView, 1);
                    // After extending, no month is opened for this settle.
                    return;
                }
            } else {
                // The last entry was reached while scrolling down.
                if (end == (dates.size() - 1)) {
                    extendWindow(recyclerView, 0);
                    return;
                }
            }
        }

        int pos = findTopVisiblePosition(recyclerView, start, end);
        GregorianCalendar date = dates.get(pos);
        openMonth(recyclerView.getContext(), date.get(Calendar.YEAR), date.get(Calendar.MONTH));

        // scrollState still holds the state before idle here, so 2 means the scroll ended from
        // settling.
        if ((scrollState == 2) && (distance >= SCROLL_ANIMATION_SHORT_DISTANCE)) {
            // After a longer settling scroll, force the view to the chosen position.
            layoutManager.scrollToPositionWithOffset(pos, 0);
        }
    }

    /**
     * Adds windowSize entries before the first one (direction 1) or after the last one (otherwise).
     */
    @SuppressLint("WrongConstant")
    private void addMonths(int direction) {
        GregorianCalendar current;
        int adjustment;
        int addIndex;

        // Direction 1 starts from the first entry and steps backwards. Otherwise it starts from
        // the last entry and steps forwards.
        if (direction == 1) {
            current = dates.getFirst();
            adjustment = -1;
            addIndex = windowSize - 1;
        } else {
            current = dates.getLast();
            adjustment = 1;
            addIndex = dates.size();
        }

        LinkedList<GregorianCalendar> newDates = new LinkedList();
        Map<DateKey, Integer> newDateIndices = new HashMap<>();

        int year = current.get(Calendar.YEAR);
        int month = current.get(Calendar.MONTH);
        int day = current.get(Calendar.DATE);

        for (int key = 0; key < windowSize; key++) {
            // Built from year, month and day only, so the time fields start at zero before
            // minimumCalendarField is reset, as in the constructor.
            GregorianCalendar next = new GregorianCalendar(year, month, day);
            next.add(calendarField, adjustment);
            next.set(minimumCalendarField, next.getActualMinimum(minimumCalendarField));

            year = next.get(Calendar.YEAR);
            month = next.get(Calendar.MONTH);
            day = next.get(Calendar.DATE);

            if (direction == 1) {
                newDates.addFirst(next);

            } else {
                newDates.addLast(next);
            }
            newDateIndices.put(new DateKey(year, month, day), (direction == 1) ? addIndex - key : key + addIndex);
        }

        if (direction == 1) {
            LinkedList<GregorianCalendar> oldDates = dates;
            newDates.addAll(oldDates);
            dateIndices.clear();
            dateIndices.putAll(newDateIndices);
            for (int index = newDates.size() - oldDates.size(); index < newDates.size(); index++) {
                current = newDates.get(index);
                year = current.get(Calendar.YEAR);
                month = current.get(Calendar.MONTH);
                day = current.get(Calendar.DATE);
                dateIndices.put(new DateKey(year, month, day), index);
            }

            // The field now refers to a new list, so references to the old list taken earlier no
            // longer follow the window.
            dates = newDates;
            notifyItemRangeInserted(0, newDates.size() - oldDates.size());
            notifyItemRangeChanged(0, newDates.size());
        } else {
            dates.addAll(newDates);
            dateIndices.putAll(newDateIndices);

            notifyItemRangeInserted(dates.size() - newDates.size(), newDates.size());
        }
    }

    /**
     * Removes windowSize entries from the start (end 1) or from the end (otherwise) of the window.
     */
    private void removeMonths(int end) {
        int size = windowSize;

        if (end == 1) {
            // remove from beginning
            for (int i = 0; i < size; i++) {
                // extendWindow removes only when more than twice windowSize entries exist, so
                // removeFirst never runs out.
                dates.removeFirst();
            }

            // Every remaining entry moved down by size, so all indices are rebuilt.
            dateIndices.clear();
            int s = dates.size();
            for (int i = 0; i < s; i++) {
                GregorianCalendar b = dates.get(i);
                int y = b.get(Calendar.YEAR);
                int m = b.get(Calendar.MONTH);
                int d = b.get(Calendar.DATE);
                dateIndices.put(new DateKey(y, m, d), i);
            }
            notifyItemRangeRemoved(0, size);

        } else {
            for (int i = 0; i < size; i++) {
                GregorianCalendar b = dates.removeLast();
                int y = b.get(Calendar.YEAR);
                int m = b.get(Calendar.MONTH);
                int d = b.get(Calendar.DATE);
                DateKey key = new DateKey(y, m, d);
                // Removing from the end leaves the other indices unchanged, so only the removed
                // keys are dropped.
                dateIndices.remove(key);
            }
            notifyItemRangeRemoved(dates.size(), size);

        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set after the first bind. On a rebind it tells bindItemView(ItemViewHolder, int) to save the state
         * of the previously shown date.
         */
        public boolean bound;
        public boolean restoring;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
