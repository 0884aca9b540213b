package com.garrobex.calendar.ui.oldmonth;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.DataLoaderConnection;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.telemetry.TelemetryUtils;
import com.garrobex.calendar.telemetry.TelemetryUtils.TelemetryAction;
import com.garrobex.calendar.telemetry.TelemetryUtils.TelemetryCategory;
import com.garrobex.calendar.telemetry.TelemetryUtils.TelemetryView;
import com.garrobex.calendar.ui.MonthWindowAdapter;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.calendar.ui.oldmonth.dayofmonth.DayOfMonthView;
import com.garrobex.common.ui.util.Preconditions;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 *
 * Adapter for the month RecyclerView.
 *
 */
public class MonthAdapter extends MonthWindowAdapter implements View.OnClickListener, View.OnLongClickListener {
    // Minimum date that can be displayed
    private static final GregorianCalendar MIN_DATE = new GregorianCalendar(1970, Calendar.JANUARY, 1);
    // Maximum date that can be displayed
    private static final GregorianCalendar MAX_DATE = new GregorianCalendar(2060, Calendar.DECEMBER, 31);
    // Keys for the opened date in the saved state bundle.
    private enum SavedStateKey {
        /**
         * These names become bundle keys through String.valueOf, so renaming a constant changes
         * the key and state saved under the old name is no longer restored.
         */
        CURRENTLY_OPENED_YEAR,
        CURRENTLY_OPENED_MONTH,
        CURRENTLY_OPENED_DAY
    }
    /**
     * Detects horizontal swipes. ACTION_DOWN records the start point, and ACTION_UP compares
     * against it. Only a handled swipe returns true; every other event returns false.
     */
    private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent event) {
            // No-op
        }
        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
            int action = event.getAction();
            final float x, y, deltaX, deltaY;
            if (action == MotionEvent.ACTION_DOWN) {
                touchDownX = event.getX();
                touchDownY = event.getY();
            } else if (action == MotionEvent.ACTION_UP) {
                x = event.getX();
                y = event.getY();
                deltaX = x - touchDownX;
                deltaY = y - touchDownY;
                // A swipe must be more horizontal than vertical and longer than 50 px. Example:
                // down at (100,200), up at (30,220) gives deltaX -70 and deltaY 20, which
                // qualifies.
                if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > 50.0F) {
                    // A leftward swipe (deltaX negative) passes reverse=true, which navigateAgenda
                    // treats as going to the next day.
                    navigateAgenda(view, deltaX <= 0);
                    return true;
                }
            }
            return false;
        }
        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean intercepterWantsEvents) {
            // No-op
        }
    };
    // DataLoaderConnection that manages instance cache updates
    private final DataLoaderConnection dataLoader;
    // Instances callback that holds only a WeakReference to the MonthAdapter.
    private static class WeakInstancesListener implements DataLoaderConnection.InstancesCallback {
        /**
         * Holding the adapter weakly means handing this listener to the data loader does not by
         * itself keep the adapter reachable; callbacks that arrive after it is gone are dropped.
         */
        private final WeakReference<MonthAdapter> adapterRef;
        public WeakInstancesListener(MonthAdapter adapter) {
            Preconditions.checkNotNull(adapter);
            adapterRef = new WeakReference<>(adapter);
        }
        /**
         *{@inheritDoc}
         */
        @Override
        public void onInstancesLoaded(String tag, AbstractInstanceCache instanceCache) {
            MonthAdapter adapter = adapterRef.get();
            // Look up the viewholder registered under this tag
            if (adapter != null && adapter.viewHolders.containsKey(tag)) {
                MonthViewHolder viewHolder = adapter.viewHolders.get(tag);
                // mark that events were received for this viewholder
                viewHolder.restoring = true;
                MonthGridLayout monthGrid = viewHolder.monthView;
                if (monthGrid != null) {
                    // Bind event cache to view
                    monthGrid.setEvents(instanceCache);
                }
            }
        }
    }
    // a listener used to receive event cache updates from DataLoaderConnection
    private final WeakInstancesListener instancesListener;
    // Map of tags (which are used by the DataLoaderConnection as a key to an event cache) to
    // viewholders.
    private final Map<String, MonthViewHolder> viewHolders = new HashMap<>();
    // If a single-day agenda view is currently open, this tracks the year/month/day that it
    // represents.
    private GregorianCalendar openedDate;
    private RecyclerView recyclerView;
    // Where the current touch started, used to detect horizontal swipes.
    private float touchDownX;
    private float touchDownY;

    /**
     *{@inheritDoc}
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Adapter constructor.
     * @param context Context.
     * @param savedInstanceState The saved instance state.
     */
    public MonthAdapter(Context context, Bundle savedInstanceState) {
        super(MIN_DATE, MAX_DATE, 2, 5, true, savedInstanceState);
        instancesListener = new WeakInstancesListener(this);
        dataLoader = DataLoaderConnection.bind(context, "MonthAdapterDeprecated");

        String openedYear = String.valueOf(SavedStateKey.CURRENTLY_OPENED_YEAR);
        // Restores only when the year key exists. saveWindowState writes year, month and day
        // together or not at all. Fields other than these three keep the current time's values.
        if (savedInstanceState != null && savedInstanceState.containsKey(openedYear)) {
            openedDate = new GregorianCalendar();
            openedDate.set(Calendar.YEAR, savedInstanceState.getInt(openedYear));
            openedDate.set(Calendar.MONTH, savedInstanceState.getInt(
                    String.valueOf(SavedStateKey.CURRENTLY_OPENED_MONTH)));
            openedDate.set(Calendar.DAY_OF_MONTH, savedInstanceState.getInt(
                    String.valueOf(SavedStateKey.CURRENTLY_OPENED_DAY)));
        }
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        MonthGridLayout monthView = new MonthGridLayout(context);
        MonthViewHolder viewHolder = new MonthViewHolder(monthView);

        // make monthView respond to touch/click events that come from its child views
        monthView.setChildOnClickListener(this);
        monthView.setChildOnLongClickListener(this);
        monthView.setFocusable(true);

        return viewHolder;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void bindItemView(ItemViewHolder viewHolder, int position) {
        // The base class binds first, then the agenda state and events are adjusted for this
        // month.
        super.bindItemView(viewHolder, position);

        if (viewHolder instanceof MonthViewHolder) {
            GregorianCalendar monthDate = dates.get(position);
            MonthViewHolder monthViewHolder = (MonthViewHolder) viewHolder;
            MonthGridLayout monthGrid = monthViewHolder.monthView;
            LogUtils.debug("MonthAdapterDeprecated",
                    "onBindViewHolder tag=%s month=%s",
                    monthViewHolder.tag,
                    new DateKey(monthDate));

            // openedDate outlives recycled holders. On every rebind the agenda is dismissed and
            // reopened only if the opened day falls in this holder's year and month.
            if (openedDate != null) {
                // if the agenda is opened, we need to dismiss it
                LogUtils.debug("MonthAdapterDeprecated",
                        "mCurrentOpenedAgenda is set: %s",
                        new DateKey(openedDate));
                monthGrid.dismissAgenda();
                // reopen the currently selected day if it is in this month
                if (monthDate.get(Calendar.YEAR) == openedDate.get(Calendar.YEAR) &&
                    monthDate.get(Calendar.MONTH) == openedDate.get(Calendar.MONTH)) {
                    LogUtils.debug("MonthAdapterDeprecated",
                            "matches this viewholder, trigger");
                    selectDayNumber(monthGrid, openedDate.get(Calendar.DAY_OF_MONTH));
                }
            }

            // Events are cleared only when the holder is marked bound and no instances callback
            // has marked it restoring. A holder that has had instances delivered keeps them.
            if (monthViewHolder.bound && !monthViewHolder.restoring) {
                LogUtils.debug("MonthAdapterDeprecated",
                        "clear events");
                monthGrid.setEvents(null);
            }

        }
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // applySelection, scrollAgendaIntoView and attachLayoutManager use this field, so they
        // need this call to have happened first.
        this.recyclerView = recyclerView;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public Bundle saveWindowState() {
        Bundle bundle = super.saveWindowState();
        // Keys are written only while a day is open; the constructor uses the year key's presence
        // to decide whether to restore.
        if (openedDate != null) {
            bundle.putInt(String.valueOf(SavedStateKey.CURRENTLY_OPENED_YEAR),
                openedDate.get(Calendar.YEAR));
            bundle.putInt(String.valueOf(SavedStateKey.CURRENTLY_OPENED_MONTH),
                openedDate.get(Calendar.MONTH));
            bundle.putInt(String.valueOf(SavedStateKey.CURRENTLY_OPENED_DAY),
                openedDate.get(Calendar.DAY_OF_MONTH));
        }
        return bundle;
    }

    /**
     * Tells the RecyclerView to scroll to a month.
     * @param parent RecyclerView instance.
     * @param gregorianCalendar GregorianCalendar instance representing the date to scroll to. The
     *                   day-of-month is opened if that field is set.
     */
    public void scrollToDate(RecyclerView parent, GregorianCalendar gregorianCalendar) {
        // Only a calendar with DAY_OF_MONTH explicitly set opens a day; one with just year and
        // month only scrolls.
        boolean scrollToDay = gregorianCalendar.isSet(Calendar.DAY_OF_MONTH);
        LinearLayoutManager layoutManager = (LinearLayoutManager)parent.getLayoutManager();
        // Items are keyed by the first day of their month, so the day is dropped for the lookup.
        DateKey dateKey = new DateKey(gregorianCalendar.get(Calendar.YEAR),
                gregorianCalendar.get(Calendar.MONTH), 1);
        // Extends the window one step at a time, in the direction of the target, until its month
        // has an index.
        while (!dateIndices.containsKey(dateKey)) {
            if (gregorianCalendar.compareTo(dates.getFirst()) < 0) {
                // if the date comes before the first item in our list, extend it back
                extendWindow(parent, 1);
            } else {
                // otherwise, extend it forward
                extendWindow(parent, 0);
            }
        }
        int jumpPosition = dateIndices.get(dateKey);
        if (scrollToDay) {
            // Stores the caller's calendar object itself, so later changes the caller makes to it
            // also change openedDate.
            openedDate = gregorianCalendar;
            Context context = parent.getContext();
            int year = gregorianCalendar.get(Calendar.YEAR);
            int month = gregorianCalendar.get(Calendar.MONTH);
            int dayOfMonth = gregorianCalendar.get(Calendar.DAY_OF_MONTH);

            for (MonthWindowAdapter.ItemViewHolder viewHolder : visibleHolders) {
                if (viewHolder instanceof MonthViewHolder) {
                    int monthOfViewHolderYear, monthOfViewHolderMonth;

                    MonthGridLayout monthGrid = ((MonthViewHolder) viewHolder).monthView;
                    monthOfViewHolderYear = monthGrid.getYear();
                    monthOfViewHolderMonth = monthGrid.getMonth();

                    // Only the matching month gets a day selected; every other visible month is
                    // dismissed, leaving at most one agenda open.
                    if (monthOfViewHolderYear == year && monthOfViewHolderMonth == month) {
                        // if this viewholder's year/month match our open date, we'll supply it
                        // a day to open
                        if (monthGrid.isAgendaShown()) {
                            monthGrid.dismissAgenda();
                        }
                        DayOfMonthView dayOfMonthView = monthGrid.selectDay(dayOfMonth);
                        dayOfMonthView.getDayNumber();
                    } else {
                        monthGrid.dismissAgenda();
                    }
                }
            }

            // now actually supply the opened day
            openDay(context, year, month, dayOfMonth);
        }
        layoutManager.scrollToPositionWithOffset(jumpPosition, 0);
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        // Expects the clicked view to be a DayOfMonthView inside a MonthGridLayout; the casts
        // throw for anything else.
        MonthGridLayout parent = (MonthGridLayout)view.getParent();
        parent.onClick(view);
        DayOfMonthView dayOfMonthView = (DayOfMonthView)view;

        // When the grid has no parent, only the grid's own onClick above has run.
        RecyclerView recyclerView = (RecyclerView)parent.getParent();
        if (recyclerView != null) {
            // dismiss any other opened agenda
            for (MonthWindowAdapter.ItemViewHolder viewHolder : visibleHolders) {
                if (viewHolder instanceof MonthViewHolder) {
                    MonthGridLayout monthGrid = ((MonthViewHolder)viewHolder).monthView;
                    if (monthGrid != parent) {
                        monthGrid.dismissAgenda();
                    }
                }
            }
            // show this one
            selectDay(parent, dayOfMonthView);

            // report telemetry
            Map<String, Object> map = new HashMap<>();
            // Read after selectDay, so the report reflects the state this click produced.
            map.put("inlineAgendaState", parent.isAgendaShown() ? "open" : "closed");
            map.put("dayOfMonth", dayOfMonthView.getDayNumber());
            int viewType = CalendarController.getInstance(parent.getContext()).getViewType();
            TelemetryUtils.reportEventWithFieldsAndTarget(
                    TelemetryCategory.BUTTON,
                    TelemetryAction.CLICKED,
                    map,
                    "dayPressed",
                    TelemetryView.fromCode(viewType));

            scrollAgendaIntoView(dayOfMonthView);
        }
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public boolean onLongClick(View view) {
        ((MonthGridLayout)view.getParent()).onLongClick(view);
        // Long clicks are always reported as consumed.
        return true;
    }

    /**
     * Attaches a layout manager to the RecyclerView.
     * @param layoutManager LinearLayoutManager instance.
     */
    public void attachLayoutManager(LinearLayoutManager layoutManager) {
        // Requires recyclerView to have been set by g. The scroll is posted so it runs after this
        // method returns.
        this.recyclerView.setLayoutManager(layoutManager);
        if (openedDate != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    scrollToDate(recyclerView, openedDate);
                }
            });
        }
    }

    /**
     * Returns the MonthAdapter's TouchListener, which should be used to intercept horizontal swipe
     * gestures.
     * @return RecyclerView.OnItemTouchListener touch listener.
     */
    public RecyclerView.OnItemTouchListener getTouchListener() {
        return touchListener;
    }

    /**
     * Ensures that the MonthAdapter stops watching for cache updates from the DataLoaderConnection.
     */
    public void stopWatching() {
        dataLoader.stopWatching();
    }

    /**
     *{@inheritDoc}
     */
    @Override
    protected DateKey getDateKey(ItemViewHolder viewHolder) {
        // Returns null for other holder types. Otherwise the key uses day 1, matching the keys in
        // dateIndices.
        DateKey day = null;
        if (viewHolder instanceof MonthViewHolder) {
            MonthGridLayout monthGrid = ((MonthViewHolder)viewHolder).monthView;
            day = new DateKey(monthGrid.getYear(), monthGrid.getMonth(), 1);
        }
        return day;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    protected Parcelable saveItemState(ItemViewHolder viewHolder) {
        if (viewHolder instanceof MonthViewHolder) {
            return ((MonthViewHolder) viewHolder).monthView.onSaveInstanceState();
        }
        return null;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    protected void restoreItemState(ItemViewHolder viewHolder, Parcelable state) {
        if (viewHolder instanceof MonthViewHolder) {
            ((MonthViewHolder)viewHolder).monthView.onRestoreInstanceState(state);
        }
    }

    /**
     *{@inheritDoc}
     */
    @Override
    protected void bindDefaultDate(ItemViewHolder viewHolder, GregorianCalendar gregorianCalendar) {
        if (viewHolder instanceof MonthViewHolder) {
            ((MonthViewHolder)viewHolder).monthView.setYearAndMonth(
                    gregorianCalendar.get(Calendar.YEAR),
                    gregorianCalendar.get(Calendar.MONTH));
        }
    }

    /**
     *{@inheritDoc}
     */
    @Override
    protected void bindDateDecorations(ItemViewHolder viewHolder, GregorianCalendar gregorianCalendar) {
        if (viewHolder instanceof MonthViewHolder && dataLoader != null) {
            MonthViewHolder monthViewHolder = (MonthViewHolder)viewHolder;

            Context c = monthViewHolder.monthView.getContext();
            int year = gregorianCalendar.get(Calendar.YEAR);
            int month = gregorianCalendar.get(Calendar.MONTH);

            UserTimezone userTimezone = UserTimezone.getCurrentOrCreate(c);
            TimeZone timezone = userTimezone.getTimeZone();

            // query events between the first day of this month and the last
            GregorianCalendar firstDay = new GregorianCalendar(timezone);
            firstDay.set(Calendar.YEAR, year);
            firstDay.set(Calendar.MONTH, month);
            firstDay.set(Calendar.DAY_OF_MONTH, 1);

            GregorianCalendar lastDay = new GregorianCalendar(timezone);
            lastDay.set(Calendar.YEAR, year);
            lastDay.set(Calendar.MONTH, month);
            // The day count comes from the bound calendar's month. Example: February of a leap
            // year gives 29.
            lastDay.set(Calendar.DAY_OF_MONTH, gregorianCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));

            // DataLoaderConnection needs a key for a viewholder; if this viewholder has no tag
            // yet, build one from the number of viewholders
            if (monthViewHolder.tag == null) {
                // A tag is assigned once per holder and kept, so later binds re-watch under the
                // same key and callbacks reach this holder through viewHolders.
                monthViewHolder.tag = "MonthViewHolder" + visibleHolders.size();
                viewHolders.put(monthViewHolder.tag, monthViewHolder);
            }

            // Ask the DataLoaderConnection to watch this month's range
            dataLoader.watchRange(monthViewHolder.tag, firstDay, lastDay, instancesListener);
        }
    }

    /**
     *{@inheritDoc}
     */
    @Override
    protected Rect getItemBounds(ItemViewHolder viewHolder) {
        Rect rect = null;
        if (viewHolder instanceof MonthViewHolder) {
            MonthViewHolder monthViewHolder = (MonthViewHolder)viewHolder;
            rect = new Rect();
            monthViewHolder.monthView.getHitRect(rect);
        }
        return rect;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    protected boolean isItemVisible(ItemViewHolder viewHolder) {
        // True only for month holders whose inline agenda is shown.
        return viewHolder instanceof MonthViewHolder &&
            ((MonthViewHolder)viewHolder).monthView.isAgendaShown();
    }

    /**
     *{@inheritDoc}
     */
    @Override
    protected void openMonth(Context context, int year, int month) {
        // Prefers the opened day: its own month, or in landscape the month before it in the same
        // year. With no opened day, the current month opens today. Anything else goes to the base
        // behaviour.
        if (openedDate != null) {
            int sYear = openedDate.get(Calendar.YEAR);
            int sMonth = openedDate.get(Calendar.MONTH);
            int dayOfMonth = openedDate.get(Calendar.DAY_OF_MONTH);
            if (sYear == year && sMonth == month) {
                // the opened day lies in this month, open that day
                openDay(context, year, month, dayOfMonth);
                return;
            } else if (ViewUtils.isLandscape(context) && sYear == year && sMonth == month + 1) {
                // in landscape, the opened day lies in the following month, open that day
                openDay(context, year, sMonth, dayOfMonth);
                return;
            }
        } else {
            GregorianCalendar current = new GregorianCalendar();
            if (year == current.get(Calendar.YEAR) && month == current.get(Calendar.MONTH)) {
                openDay(context, year, month, current.get(Calendar.DAY_OF_MONTH));
                return;
            }
        }
        super.openMonth(context, year, month);
    }

    /**
     * Gets the "Today" view, if available, so that one can check if it is visible or not.
     * @return The Today view, or null if it can't be found.
     */
    public View getTodayView() {
        View todayView = null;
        // HashMap order is unspecified, so with several candidates any holder's today view may be
        // returned. Only tagged holders are searched.
        for (String tag : viewHolders.keySet()) {
            MonthViewHolder viewHolder = viewHolders.get(tag);
            todayView = viewHolder.monthView.getTodayView();
            if (todayView != null) {
                // If a today view is found, break.
                break;
            }
        }
        return todayView;
    }

    /**
     * Selects a day within a month.
     * @param monthGrid MonthGridLayout.
     * @param day DayOfMonthView that was clicked.
     */
    private void selectDay(MonthGridLayout monthGrid, DayOfMonthView day) {
        // applySelection reads isAgendaShown, so the grid must process the selection first.
        monthGrid.onDayViewSelected(day);
        applySelection(monthGrid, day);
    }

    /**
     * Invokes selectDay for day-of-month.
     * @param monthGrid MonthGridLayout.
     * @param dayNumber Day number.
     */
    private void selectDayNumber(MonthGridLayout monthGrid, int dayNumber) {
        DayOfMonthView day = monthGrid.selectDay(dayNumber);
        // A day number that the grid does not return a view for leaves the selection and
        // openedDate unchanged.
        if (day != null) {
            applySelection(monthGrid, day);
            scrollAgendaIntoView(day);
        }
    }

    /**
     * Opens the selected day if the month's agenda is shown, otherwise clears the opened date
     * and opens the top visible month.
     * @param monthGrid MonthGridLayout.
     * @param day DayOfMonthView.
     */
    private void applySelection(MonthGridLayout monthGrid, DayOfMonthView day) {
        // An open agenda records its day as openedDate, with the grid's month. A closed one clears
        // openedDate and falls back to the top visible month.
        if (monthGrid.isAgendaShown()) {
            openedDate = new GregorianCalendar(monthGrid.getYear(),
                monthGrid.getMonth(), day.getDayNumber());
            openDay(monthGrid.getContext(), monthGrid.getYear(), monthGrid.getMonth(),
                    day.getDayNumber());
        } else {
            openedDate = null;
            LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
            GregorianCalendar m = dates.get(findTopVisiblePosition(recyclerView, layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition()));
            openMonth(monthGrid.getContext(), m.get(Calendar.YEAR), m.get(Calendar.MONTH));
        }
    }

    /**
     * Attempts to find a MonthGridLayout with an opened agenda.
     * @return The last MonthGridLayout in the parent recycler view that has an opened agenda,
     * or null if nothing was found.
     */
    private MonthGridLayout findOpenedMonth(RecyclerView parent) {
        LinearLayoutManager layoutManager = (LinearLayoutManager)parent.getLayoutManager();
        int topItemPosition = layoutManager.findFirstVisibleItemPosition();
        int bottomItemPosition = layoutManager.findLastVisibleItemPosition();

        MonthGridLayout gridView = null;
        // Keeps the last match, so when several agendas are open the one furthest down wins.
        for (int position = topItemPosition; position <= bottomItemPosition; position++) {
            MonthViewHolder viewHolder = (MonthViewHolder)parent.findViewHolderForAdapterPosition(position);
            if (viewHolder != null && viewHolder.monthView.isAgendaShown()) {
                gridView = viewHolder.monthView;
            }
        }
        return gridView;
    }

    /**
     * Scrolls the recycler view to make sure that we see an agenda we just opened fully on
     * the screen.
     * @param day DayOfMonthView that is being opened.
     */
    private void scrollAgendaIntoView(DayOfMonthView day) {
        final LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        final MonthGridLayout monthGrid = (MonthGridLayout)day.getParent();
        if (monthGrid.isAgendaShown() && layoutManager != null) {
            DateKey month = new DateKey(monthGrid.getYear(), monthGrid.getMonth(), 1);
            // The grid's month must be in dateIndices; a missing key fails on unboxing.
            final int index = dateIndices.get(month);
            final DayOfMonthView dayView = day;
            // Posted so the rects are read after this call returns rather than during the click.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    Rect dayViewRect = new Rect();
                    Rect monthViewRect = new Rect();
                    dayView.getHitRect(dayViewRect);
                    monthGrid.getHitRect(monthViewRect);
                    // top is the day's top within the grid plus the grid's top within the list.
                    // Example: grid at -100 and day at 300 give top 200. With agenda height 400,
                    // bottom is 600, and a 620 px list scrolls because 600 > 570.
                    int top = dayViewRect.top + monthViewRect.top;
                    int bottom = top + monthGrid.getInlineAgendaHeight();
                    if (top < 0 || bottom < 0 || bottom > recyclerView.getHeight() - 50) {
                        layoutManager.scrollToPositionWithOffset(index, -dayViewRect.top);
                    }
                }
            });
        }
    }

    /**
     * Called when the touch listener detects a left/right navigation swipe, this opens the
     * previous/next day in the RecyclerView.
     * @param parent RecyclerView.
     * @param reverse True if the swipe is to the left (go to the next day) or false if the
     *                swipe is to the right (go to the previous day).
     */
    private void navigateAgenda(RecyclerView parent, boolean reverse) {
        // Nothing happens unless some visible month has an open agenda.
        MonthGridLayout monthGrid = findOpenedMonth(parent);
        if (monthGrid != null) {
            DayOfMonthView navigateDay = null;
            int jump;
            if (reverse) {
                navigateDay = monthGrid.getNextAgendaTrigger();
                jump = 1;
            } else {
                navigateDay = monthGrid.getPreviousAgendaTrigger();
                jump = -1;
            }

            // A trigger within the same month is simply clicked, reusing onClick's selection and
            // scrolling.
            if (navigateDay != null) {
                // if we found a trigger, perform a click on it
                navigateDay.performClick();
            } else {
                // With no trigger left in this month, the neighbouring month item one position
                // away is tried instead.
                LinearLayoutManager layoutManager = (LinearLayoutManager)parent.getLayoutManager();
                DateKey monthKey = new DateKey(monthGrid.getYear(), monthGrid.getMonth(), 1);
                int index = dateIndices.get(monthKey) + jump;
                if ((reverse && index >= 0) || (!reverse && index < dates.size())) {
                    layoutManager.scrollToPosition(index);
                    MonthGridLayout checkLayout = (MonthGridLayout)layoutManager.findViewByPosition(index);
                    if (checkLayout != null) {
                        DayOfMonthView dayView;
                        if (reverse) {
                            dayView = checkLayout.getPreviousAgendaTrigger();
                        } else {
                            dayView = checkLayout.getNextAgendaTrigger();
                        }
                        if (dayView != null) {
                            dayView.performClick();
                        }
                    }
                }
            }
        }
    }

    /**
     * Custom extension of ItemViewHolder which retains references to MonthGridLayout and to a tag
     * representing that ViewHolder.
     */
    public static class MonthViewHolder extends ItemViewHolder {
        public final MonthGridLayout monthView;
        /**
         * Null until the first bindDateDecorations; after that it is the key in viewHolders and
         * for the data loader.
         */
        public String tag;
        public MonthViewHolder(MonthGridLayout monthView) {
            super(monthView);
            this.monthView = monthView;
        }
    }
}
