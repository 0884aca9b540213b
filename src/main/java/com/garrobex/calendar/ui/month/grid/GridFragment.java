/*
 * Shows a scrolling grid of week rows for the month view and opens a one-day agenda in the host
 * activity's bottom sheet when a date is tapped. GridWeekLayoutManager reports each new set of
 * visible rows through onPagesChanged. There, cell selection is reapplied, the sheet is closed
 * after unlocked paging, and the controller is re-aimed toward today's month. A tap goes from
 * onClick to selectDate, which records selectedDate, sets selectionLocked and starts a one-day
 * watch on the data loader; instancesListener then fills the agenda, sizes it against the list and
 * opens the sheet. selectionLocked stays set until onSettled clears it, and needsRefresh keeps
 * scrollToToday idle until the next onPagesChanged clears it.
 */
package com.garrobex.calendar.ui.month.grid;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.HomeActivityDeprecated;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.dataloader.DataLoaderConnection;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.calendar.ui.agenda.DailyAgendaView;
import com.garrobex.calendar.ui.base.AbstractHomeFragment;
import com.garrobex.calendar.ui.base.UserNavigator;
import com.garrobex.calendar.ui.month.AbstractDateView;
import com.garrobex.calendar.ui.month.AbstractMonthView;
import com.garrobex.calendar.ui.month.MonthViewData;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.theme.ThemeManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Month grid made of week rows, with an inline daily agenda shown in a bottom sheet for the selected date.
 */
public class GridFragment extends AbstractHomeFragment
        implements View.OnClickListener, CalendarController.EventHandler, GridWeekLayoutManager.PageListener {
    private static final String TAG = "GridFragment";
    /**
     * Bundle keys written in onSaveInstanceState; onCreateView reads the same keys back, so
     * renaming one drops that part of the restored state.
     */
    private static final String KEY_STATE_LAYOUT_MANAGER = "GridFragment_state_key_layout_manager_state";
    private static final String KEY_STATE_ADAPTER = "GridFragment_state_key_adapter_state";
    private static final String KEY_CURRENT_SELECTED_DATE = "GridFragment_state_key_current_selected_date";
    private static final String KEY_LAST_SELECTED_FLAVOUR_KEY = "GridFragment_state_key_last_selected_flavour_key";

    private RecyclerView recyclerView;
    private GridWeekLayoutManager weekLayoutManager;
    private GridMonthHeaderView headerView;
    private List<GridMonthWeekView> weekViews;
    private GridWeekAdapter weekAdapter;
    private NestedScrollView inlineAgenda;
    private DailyAgendaView dailyAgendaView;
    /**
     * Set by onPageShown, onPageSelected and applyPosition. While true, scrollToToday returns
     * without moving, and onPagesChanged resets it after the next row update.
     */
    private boolean needsRefresh;
    /**
     * Set by onPageSelected; the next onPagesChanged re-pivots and resets every visible row, then
     * clears it.
     */
    private boolean headerNeedsRebind;
    /**
     * True from selectDate until onSettled or onViewRecycled. While true, paging does not close
     * the bottom sheet and onViewReady keeps row selection.
     */
    private boolean selectionLocked;
    /**
     * Set in onCreateView when the saved theme flavour differs, ignoring case, from the current
     * one.
     */
    private boolean flavourChanged;
    /**
     * Date shown in the bottom-sheet agenda, or null when none; saved in instance state as its
     * string form.
     */
    private DateKey selectedDate;
    private View rootView;
    /**
     * Date tapped while the navigator was open; onPageDeselected replays the click on it and
     * clears it once a visible row contains that date.
     */
    private DateKey pendingClickDate;

    /**
     * Receives the one-day watch started by selectDate or by state restore in onCreateView. Each
     * guard logs and returns, so a callback with no selection, no matching cell or torn-down views
     * changes nothing.
     */
    private final DataLoaderConnection.InstancesCallback instancesListener =
            new DataLoaderConnection.InstancesCallback() {
                @Override
                public void onInstancesLoaded(String tag, AbstractInstanceCache cache) {
                    if (selectedDate == null) {
                        LogUtils.warn(TAG, "onInstancesChanged with null current selected date");
                        return;
                    }

                    GridDateView dateView = findSelectedDateView();
                    if (dateView == null) {
                        LogUtils.warn(TAG, "onInstancesChanged with null dateView");
                        return;
                    }

                    final HomeActivityDeprecated homeActivity = getHomeActivity();
                    if (homeActivity == null) {
                        LogUtils.warn(TAG, "onInstancesChanged with null homeActivity");
                        return;
                    }

                    if (dailyAgendaView == null) {
                        LogUtils.warn(TAG, "onInstancesChanged with null dailyAgendaView");
                        return;
                    }

                    if (inlineAgenda == null) {
                        LogUtils.warn(TAG, "onInstancesChanged with null inlineAgenda");
                        return;
                    }

                    if (recyclerView == null) {
                        LogUtils.warn(TAG, "onInstancesChanged with null recyclerView");
                        return;
                    }

                    // Height of grid that the sheet must leave uncovered. Without a pivot month or
                    // row list it is the selected cell's bottom edge; otherwise it is three cell
                    // heights, wherever the cell sits.
                    final int capturedHeight;

                    if (weekLayoutManager == null || weekLayoutManager.getPivotMonth() == -1 || weekViews == null) {
                        capturedHeight = dateView.getBottom();
                    } else {
                        capturedHeight = dateView.getHeight() * 3;
                    }

                    // The agenda gets its date and that day's instances now; sizing and opening
                    // the sheet wait for the posted block below.
                    dailyAgendaView.setDate(selectedDate);
                    dailyAgendaView.setInstances(cache.getDailyInstances(selectedDate));

                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The sheet height is the agenda's own height capped by the space
                            // below the captured area. For example, a 1200 px list with 100 px
                            // cells and a known pivot month gives capturedHeight 300, so a 1500 px
                            // agenda is capped at 900.
                            inlineAgenda.getLayoutParams().height = Math.min(dailyAgendaView.getHeight(),
                                    recyclerView.getHeight() - capturedHeight);
                            inlineAgenda.requestLayout();

                            // A second post lets the new height lay out before the scroll is reset
                            // to the top and the sheet opens.
                            inlineAgenda.post(new Runnable() {
                                @Override
                                public void run() {
                                    inlineAgenda.scrollTo(0, 0);
                                    homeActivity.openBottomSheet(inlineAgenda);
                                }
                            });
                        }
                    });
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug(TAG, "onCreateView");

        // restore the saved configuration
        Parcelable layoutManagerState;
        Bundle adapterState;

        // Null on a fresh start, so the layout manager and adapter are built with no prior state.
        if (savedInstanceState == null) {
            layoutManagerState = null;
            adapterState = null;
        } else {
            layoutManagerState = savedInstanceState.getParcelable(KEY_STATE_LAYOUT_MANAGER);
            adapterState = savedInstanceState.getBundle(KEY_STATE_ADAPTER);
        }

        HomeActivityDeprecated homeActivity = getHomeActivity();
        Preconditions.checkNotNull(homeActivity);

        rootView = inflater.inflate(R.layout.grid_fragment, container, false);
        headerView = (GridMonthHeaderView) rootView.findViewById(R.id.grid_fragment_header_view);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.grid_fragment_recycler_view);
        Preconditions.checkNotNull(recyclerView);

        // The layout manager is created, given the page listener and restored before it is
        // attached, so its first layout already uses the saved position and its page callbacks
        // reach this fragment.
        weekLayoutManager = new GridWeekLayoutManager(recyclerView);
        weekLayoutManager.setPageListener(this);

        if (layoutManagerState != null) {
            weekLayoutManager.onRestoreInstanceState(layoutManagerState);
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(weekLayoutManager);

        // The adapter takes its own saved bundle, which also carries GridCommonData, so week
        // counts and row states come back with it.
        weekAdapter = new GridWeekAdapter(recyclerView, adapterState);
        recyclerView.setAdapter(weekAdapter);

        // The agenda is built in code and wrapped in a NestedScrollView; that scroll view, not the
        // agenda, is what is handed to the bottom sheet here and in instancesListener.
        inlineAgenda = new NestedScrollView(homeActivity);
        dailyAgendaView = new DailyAgendaView(homeActivity, null, 0, null, null,
                false, false, DailyAgendaView.EmptyViewMode.SHOW_ALWAYS);
        dailyAgendaView.setFocusable(true);
        dailyAgendaView.setClickable(true);
        inlineAgenda.addView(dailyAgendaView);

        // The grid's sheet behaviour is installed before the sheet is prepared with the agenda
        // container.
        homeActivity.setBottomSheetBehavior(new GridBottomSheetBehaviour());
        homeActivity.prepareBottomSheet(inlineAgenda);

        // Week count comes from the adapter's common data, so this must run after the adapter
        // exists.
        applyDetailLevel(homeActivity, weekAdapter.getCommonData());

        if (savedInstanceState != null) {
            // If the selected date was saved, restore and apply it.
            String currentSelectedDate = savedInstanceState.getString(KEY_CURRENT_SELECTED_DATE);
            if (!TextUtils.isEmpty(currentSelectedDate)) {
                // Rebuilds the date from the string written in onSaveInstanceState, then restarts
                // the same one-day watch selectDate uses so instancesListener can reopen the
                // sheet.
                selectedDate = new DateKey(currentSelectedDate);

                DataLoaderConnection connection = getDataLoaderConnection();
                if (connection != null) {
                    // Both calendars start at the selected day; end is moved to that day's end, so
                    // the watch spans exactly one date.
                    Calendar start = UserTimezone.calendarForDateKey(homeActivity, selectedDate, true);
                    Calendar end = UserTimezone.calendarForDateKey(homeActivity, selectedDate, true);
                    UserTimezone.setToEndOf(end, Calendar.DATE);

                    connection.watchRange(TAG, start, end, instancesListener);
                }

                // Same position arguments selectDate uses for a chosen day.
                changePositionToDate(selectedDate, 4);
            }

            ThemeManager themeManager = ThemeManager.getInstance(homeActivity);
            String lastFlavourKey = savedInstanceState.getString(KEY_LAST_SELECTED_FLAVOUR_KEY);
            String flavourKey = themeManager.getCurrentFlavour();

            // A missing or empty saved key never sets the flag; only a real change of flavour
            // does.
            if (!TextUtils.isEmpty(lastFlavourKey) && !lastFlavourKey.equalsIgnoreCase(flavourKey)) {
                flavourChanged = true;
            }
        }

        // Start with a time on the desired date
        UserNavigator userNavigator = getUserNavigator();
        if (userNavigator != null) {
            // Same rule as applyPosition, applyDetailLevel and the adapter: tablets, and phones in
            // portrait outside multi-window, count as expanded. Month snapping is requested only
            // when that holds and the navigator is closed.
            boolean expandPickerByDefault = ViewUtils.isTablet(homeActivity)
                    || (ViewUtils.isPortrait(homeActivity)
                    && !ViewUtils.isInMultiWindowMode(homeActivity));

            // The navigator's primary position is a Calendar in the pair's first slot; the grid is
            // centred on that date.
            DateKey primaryPos = new DateKey((Calendar) userNavigator.getPrimaryPosition().first);
            weekAdapter.setDateCentered(primaryPos,
                    expandPickerByDefault && !homeActivity.isNavigatorOpen());
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read on every resume so a changed preference reaches both the header and the week rows.
        int firstDayOfWeek = Preferences.getFirstDayOfWeek(getActivity());

        if (headerView != null) {
            MonthViewData data = headerView.getCommonData();
            data.setLogicalFirstDayOfWeek(firstDayOfWeek);
            data.refresh();
        }

        if (weekAdapter != null) {
            GridCommonData data = weekAdapter.getCommonData();
            data.setLogicalFirstDayOfWeek(firstDayOfWeek);

            if (rootView != null) {
                // Instance loading is posted to the root view, so it runs on a later main-thread
                // pass rather than inside onResume. If the connection is missing at that point,
                // the error is logged and loading is skipped.
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        DataLoaderConnection connection = getDataLoaderConnection();
                        if (connection == null) {
                            LogUtils.error(TAG, "onResume got null DataLoaderConnection");
                            return;
                        }

                        weekAdapter.initDataLoaderInstances(connection);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the adapter's data-loader watches before the views are destroyed.
        if (weekAdapter != null) {
            weekAdapter.stopWatching();
        }

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Preconditions.checkNotNull(outState);
        super.onSaveInstanceState(outState);

        if (weekLayoutManager != null) {
            outState.putParcelable(KEY_STATE_LAYOUT_MANAGER, weekLayoutManager.onSaveInstanceState());
        }

        if (weekAdapter != null) {
            outState.putBundle(KEY_STATE_ADAPTER, weekAdapter.onSaveInstanceState());
        }

        if (selectedDate != null) {
            // Stored in DateKey's string form; onCreateView passes it back to the DateKey string
            // constructor, so that form must parse back to the same date.
            outState.putString(KEY_CURRENT_SELECTED_DATE, String.valueOf(selectedDate));
        }

        // The current flavour is always saved so the next onCreateView can set flavourChanged.
        String flavourKey = ThemeManager.getInstance(getActivity()).getCurrentFlavour();
        outState.putString(KEY_LAST_SELECTED_FLAVOUR_KEY, flavourKey);
    }

    @Override
    public View getTodayView() {
        // With the navigator open, today is looked up in its selected month page; otherwise the
        // visible week rows are searched and the first match wins. Returns null when today is not
        // on screen.
        DateKey today = new DateKey(UserTimezone.newCalendar(getActivity()));
        UserNavigator userNavigator = getUserNavigator();
        if (userNavigator != null && userNavigator.isNavigatorOpen()) {
            AbstractMonthView monthView = userNavigator.getSelectedPage();
            if (monthView != null) {
                return monthView.findDateView(today);
            }
        } else if (weekViews != null) {
            for (GridMonthWeekView weekView : weekViews) {
                AbstractDateView dateView = weekView.getDayView(today);
                if (dateView != null) {
                    return dateView;
                }
            }
        }

        return null;
    }

    @Override
    public void onPageShown() {
        super.onPageShown();

        // Refresh the data in the currently visible weeks.
        needsRefresh = true;
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();

        needsRefresh = true;
        headerNeedsRebind = true;
    }

    @Override
    public void onPageDeselected() {
        super.onPageDeselected();

        // The grid is re-aimed at today's month before any pending click runs.
        scrollToToday();

        // pendingClickDate is set by onClick while the navigator was open. The click is posted so
        // it runs after the current pass, and the date stays pending if no visible row holds it.
        if (pendingClickDate != null && weekViews != null && recyclerView != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    for (GridMonthWeekView view : weekViews) {
                        GridDateView dateView = (GridDateView) view.getDayView(pendingClickDate);
                        if (dateView != null) {
                            dateView.performClick();
                            pendingClickDate = null;
                            break;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onSelectionCleared() {
        super.onSelectionCleared();
    }

    @Override
    public void onDataRefresh() {
        super.onDataRefresh();
    }

    @Override
    public void onViewReady() {
        super.onViewReady();

        // Acts only when a date is selected and rows exist. An unlocked selection is cleared from
        // all rows, the day watch is stopped, and the grid returns to the first visible row's
        // start before re-aiming at today.
        if (selectedDate != null && weekViews != null) {
            if (!selectionLocked) {
                for (GridMonthWeekView weekView : weekViews) {
                    weekView.setSelected(false);
                }
            }

            DataLoaderConnection connection = getDataLoaderConnection();
            if (connection != null) {
                // Stops only the watches registered under this fragment's TAG, which is the tag
                // the bottom-sheet day watch uses.
                connection.stopWatchingAll(new HashSet<>(Collections.singletonList(TAG)));
            }

            if (weekLayoutManager != null && !weekViews.isEmpty() && selectedDate != null) {
                weekLayoutManager.scrollToDate(weekViews.get(0).getFirstLogicalDate());
            }

            scrollToToday();
        }
    }

    @Override
    public void onViewRecycled() {
        super.onViewRecycled();

        // Clear the bottom sheet info
        selectedDate = null;
        // Dropping the lock as well lets the next page change close the sheet.
        selectionLocked = false;
    }

    @Override
    public void onPagesChanged(List<GridMonthWeekView> weekViews) {
        Preconditions.checkNotNull(weekViews);
        Preconditions.checkNotNull(recyclerView);
        final HomeActivityDeprecated homeActivity = getHomeActivity();
        // Read once before the loop. While the sheet is open, no cell is marked selected, and at
        // the end the sheet is closed unless the selection is locked.
        boolean bottomSheetShown = homeActivity != null && homeActivity.isBottomSheetShown();

        for (GridMonthWeekView weekView : weekViews) {
            // After onPageSelected, every row is re-pivoted on the first row's last logical date,
            // so all rows share that date's month.
            if (headerNeedsRebind) {
                weekView.getData().setMonthPivotDate(weekViews.get(0).getLastLogicalDate());
                weekView.resetTiles();
                weekView.offsetTopAndBottom(0);
            }

            // Apply click listeners to the new views
            weekView.setOnClickListener(this);

            if (selectedDate != null && !bottomSheetShown) {
                AbstractDateView dateView = weekView.getDayView(selectedDate);
                if (dateView != null) {
                    dateView.setSelected(true);

                    // On the first layout, scroll to the selected date.
                    if (this.weekViews == null && weekLayoutManager != null) {
                        // The field still holds the previous list here because it is assigned
                        // after the loop. Moving that assignment above the loop would stop this
                        // first-layout scroll.
                        weekLayoutManager.scrollToDate(selectedDate);
                    }
                } else {
                    weekView.setSelected(false);
                }
            } else {
                weekView.setSelected(false);
            }
        }

        // Update the currently displayed weeks
        this.weekViews = weekViews;
        headerNeedsRebind = false;

        // With no selection, the grid re-aims at today except when a landscape layout has the
        // navigator open.
        if (selectedDate == null
                && (homeActivity == null
                || !ViewUtils.isLandscape(homeActivity)
                || !homeActivity.isNavigatorOpen())) {
            scrollToToday();
        }

        if (needsRefresh) {
            // Clear the flag
            needsRefresh = false;
        }

        // Close unpinned bsa whenever paging happens
        if (bottomSheetShown && !selectionLocked) {
            selectedDate = null;

            // selectedDate is cleared first so later row updates stop marking the closed day as
            // selected.
            homeActivity.hideBottomSheet();
        }
    }

    @Override
    public void onSettled() {
        // Ends the lock set by selectDate. Row locks set by onClick or selectDate are released
        // only while a date is still selected.
        selectionLocked = false;

        if (weekViews != null && selectedDate != null) {
            for (GridMonthWeekView weekView : weekViews) {
                weekView.setSelectLocked(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        final HomeActivityDeprecated homeActivity = getHomeActivity();
        // Clicks with no host activity, or from any view that is not a GridDateView, do nothing;
        // the cell's parent is cast to a week row.
        if (homeActivity != null && v instanceof GridDateView) {
            final GridDateView dateView = (GridDateView) v;
            final GridMonthWeekView weekView = (GridMonthWeekView) dateView.getParent();

            if (homeActivity.isNavigatorOpen()) {
                pendingClickDate = dateView.getData().getDate();

                // Close the navigator; the pending date is clicked once the page is deselected.
                homeActivity.closeNavigator(true);
            } else {
                if (!homeActivity.isBottomSheetShown()) {
                    // If the BSA is currently open, don't engage the select lock
                    if (weekView.getTop() > v.getHeight()) {
                        // If the click happened on a partially visible page, ensure that the view stays
                        // on this page during the scroll resettling.
                        weekView.setSelectLocked(true);
                    }
                }

                // Selection is posted so it runs after this click handler, and any row lock set
                // above, have finished.
                dateView.post(new Runnable() {
                    @Override
                    public void run() {
                        selectDate(dateView);
                    }
                });
            }
        }
    }

    @Override
    public long getEventMask() {
        return 0;
    }

    @Override
    public void handleEvent(Context context, CalendarController.EventInfo eventInfo) {
    }

    @Override
    public void onDeregistered() {
        // Unused
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Don't override touch events
        return false;
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        // Touches go to the layout manager; returns false while it has not been created.
        return weekLayoutManager != null && weekLayoutManager.handleTouchEvent(event);
    }

    @Override
    protected void applyPosition(long timeMillis, int type) {
        LogUtils.debug(TAG, "onNewPosition UTCMillis=%d detailLevel=%d",
                Long.valueOf(timeMillis), Integer.valueOf(type));

        HomeActivityDeprecated homeActivity = getHomeActivity();
        if (weekAdapter != null && homeActivity != null) {
            // The millis are read in the user's time zone, so the centred DateKey is the user's
            // local date.
            Calendar calendar = UserTimezone.newCalendar(homeActivity);
            calendar.setTimeInMillis(timeMillis);

            boolean expandPickerByDefault = ViewUtils.isTablet(homeActivity)
                    || (ViewUtils.isPortrait(homeActivity)
                    && !ViewUtils.isInMultiWindowMode(homeActivity));

            weekAdapter.setDateCentered(new DateKey(calendar),
                    expandPickerByDefault && !homeActivity.isNavigatorOpen());

            // Keeps scrollToToday from re-aiming the controller until rows from this jump reach
            // onPagesChanged.
            needsRefresh = true;
        }
    }

    /**
     * Picks one of GridCommonData's three week counts: landscape when the layout is not expanded,
     * otherwise picker-open or picker-closed by the navigator's state.
     * GridWeekAdapter.scrollToPosition repeats the same choice for weeks per page.
     */
    protected void applyDetailLevel(Context context, GridCommonData commonData) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(commonData);

        boolean expandPickerByDefault = ViewUtils.isTablet(context)
                || (ViewUtils.isPortrait(context)
                && !ViewUtils.isInMultiWindowMode(context));

        if (!expandPickerByDefault) {
            // Phone landscape
            commonData.setWeekCount(commonData.getWeekCountLandscape());
        } else {
            UserNavigator userNavigator = getUserNavigator();
            if (userNavigator != null && userNavigator.isNavigatorOpen()) {
                // Tablet/phone portrait picker open.
                commonData.setWeekCount(commonData.getWeekCountPortraitPickerOpen());
            } else {
                // Tablet/phone portrait picker closed.
                commonData.setWeekCount(commonData.getWeekCountPortraitPickerClosed());
            }
        }
    }

    protected void selectDate(GridDateView dateView) {
        Preconditions.checkNotNull(dateView);

        final HomeActivityDeprecated homeActivity = getHomeActivity();
        final DataLoaderConnection connection = getDataLoaderConnection();
        // Any missing view or connection, or an empty row list, ends the call with no change,
        // including no change to selectionLocked.
        if (homeActivity == null
                || connection == null
                || recyclerView == null
                || inlineAgenda == null
                || dailyAgendaView == null
                || weekViews == null || weekViews.isEmpty()) {
            return;
        }

        DateKey key = dateView.getData().getDate();
        // Clicking the date that is already selected deselects its cell, so the isSelected check
        // below takes the clearing branch.
        if (key.equals(selectedDate)) {
            // Double click -> Toggle
            dateView.setSelected(false);
        }

        // Ensure that only the last clicked date view in each page is selected
        for (GridMonthWeekView weekView : weekViews) {
            if (weekView != dateView.getParent()) {
                weekView.setSelected(false);
            }
        }

        if (dateView.isSelected()) {
            // Lock the itemView and page, so that when scrolling out of the view, the selection stays
            // at the same offset.
            GridMonthWeekView weekView = (GridMonthWeekView) dateView.getParent();

            weekView.setSelectLocked(true);

            // Day selected
            selectedDate = key;

            // begin and extraPage both start at the selected day; extraPage is moved to that day's
            // end, so the watch below covers one date.
            Calendar begin = UserTimezone.calendarForDateKey(homeActivity, selectedDate, true);

            Calendar extraPage = UserTimezone.calendarForDateKey(homeActivity, selectedDate, true);
            UserTimezone.setToEndOf(extraPage, Calendar.DATE);
            changePositionToDate(key, 4);

            // Posts the same event arguments scrollToToday uses on its date branch, with begin as
            // the time.
            CalendarController.getInstance(homeActivity)
                    .postFullEvent(this, 1024L,
                            -1L,
                            -1L,
                            begin, null, null, 0,
                            2L, null, null);

            // Registering under TAG lets onViewReady and the deselect branch stop the watch by
            // that tag; results arrive in instancesListener.
            connection.watchRange(TAG, begin, extraPage, instancesListener);

            if (recyclerView != null && weekLayoutManager != null) {
                weekLayoutManager.scrollToDate(key);
            }
        } else {
            // Deselecting drops the date, stops the day watch and closes the sheet.
            selectedDate = null;
            connection.stopWatchingAll(new HashSet<>(Collections.singletonList(TAG)));
            homeActivity.hideBottomSheet();
        }

        // Set in both branches, so paging before onSettled does not close the sheet.
        selectionLocked = true;
    }

    protected void scrollToToday() {
        HomeActivityDeprecated homeActivity = getHomeActivity();
        if (homeActivity == null || needsRefresh) {
            // Don't snap to today if a refresh is pending
            return;
        }

        if (weekLayoutManager == null || weekViews == null || weekViews.isEmpty()) {
            return;
        }

        // A value of -1 means the layout manager has no pivot month; it changes how a page
        // spanning two months is resolved below.
        int pivotMonth = weekLayoutManager.getPivotMonth();

        DateKey todaysDate = new DateKey(UserTimezone.newCalendar(homeActivity));
        DateKey time = null;

        // The first page that is not skipped decides the target. For a page running 29 Mar to 25
        // Apr: today 10 Apr lies strictly inside, so the target is today; today 28 Apr is later in
        // April, so the next page is tried; today 5 May targets 1 Apr. A page inside one month
        // targets its own first date only when the pivot month is -1.
        for (GridMonthWeekView page : weekViews) {
            DateKey firstDate = page.getFirstLogicalDate();
            DateKey lastDate = page.getLastLogicalDate();

            boolean todayFallsInTheSameMonth = todaysDate.getYear() == lastDate.getYear()
                    && todaysDate.getMonth() == lastDate.getMonth();

            // Today lies strictly between the first and last day of this page
            boolean todayFallsBetweenFirstLastDays = todaysDate.compareDate(firstDate) > 0
                    && todaysDate.compareDate(lastDate) < 0;

            // Today lies later in this page's month; keep looking
            boolean todayFallsBeyondMonth = todayFallsInTheSameMonth
                    && !todayFallsBetweenFirstLastDays
                    && todaysDate.compareDate(firstDate) > 0;

            if (todayFallsBeyondMonth) {
                continue;
            }

            if (todayFallsBetweenFirstLastDays) {
                time = todaysDate;
            } else if (pivotMonth == -1) {
                if (firstDate.getMonth() != lastDate.getMonth()) {
                    time = new DateKey(lastDate.getYear(), lastDate.getMonth(), 1);
                } else {
                    time = firstDate;
                }
            } else {
                time = new DateKey(lastDate.getYear(), lastDate.getMonth(), 1);
            }
            break;
        }

        // If no matching week was found, fall back to today
        if (time == null) {
            time = todaysDate;
        }

        CalendarController controller = CalendarController.getInstance(homeActivity);

        Calendar calendar = UserTimezone.calendarForDateKey(homeActivity, time);
        // The controller time is set before either event is posted.
        controller.setTime(calendar.getTimeInMillis());

        // The date branch runs only when the target is today and the calendar built for it falls
        // in today's year and month. Every other target takes the month branch, which passes 1
        // instead of 4 and 1L instead of 2L.
        if (time.equals(todaysDate)
                && calendar.get(Calendar.YEAR) == todaysDate.getYear()
                && calendar.get(Calendar.MONTH) == todaysDate.getMonth()) {
            LogUtils.debug(TAG,
                    "changePosition date=%s detail=date",
                    todaysDate);
            changePositionToDate(todaysDate, 4);
            controller.postFullEvent(this, 1024L,
                    -1L,
                    -1L,
                    calendar, null, null, 0,
                    2L, null, null);
        } else {
            LogUtils.debug(TAG,
                    "changePosition date=%s detail=month",
                    time);
            changePositionToDate(time, 1);
            controller.postFullEvent(this, 1024L,
                    -1L,
                    -1L,
                    calendar, null, null, 0,
                    1L, null, null);
        }
    }

    /**
     * Returns the selected date's cell from the first visible row containing it. Returns null when
     * no date is selected, the rows are unknown, or the date is off screen.
     */
    protected GridDateView findSelectedDateView() {
        if (weekViews != null && selectedDate != null) {
            for (GridMonthWeekView pageView : weekViews) {
                GridDateView dateView = (GridDateView) pageView.getDayView(selectedDate);
                if (dateView != null) {
                    return dateView;
                }
            }
        }

        return null;
    }

}
