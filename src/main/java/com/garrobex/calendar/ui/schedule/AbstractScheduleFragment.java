/*
 * Drives a week-style schedule screen made of a primary and a secondary ScheduleView, each paired
 * with a WeekHeader, and keeps a shared start time in currentDate that the lifecycle methods,
 * date-change callbacks and scroll listener all move. Data flows from a DataLoaderConnection into
 * the nested InstancesWatcher, which redraws the body with pooled event tiles and fills the header
 * with coloured dots, holding the fragment, views and cached instances through weak or plain
 * references. setupViews must run before onResume, because onResume and the listeners use the
 * handler, controller, tile pools and quick-event view it creates. Tiles taken from the two pools
 * go back to them through hierarchy listeners whenever the layouts remove them.
 */
package com.garrobex.calendar.ui.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.HomeActivityDeprecated;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.dataloader.DataLoaderConnection;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.dataloader.cache.instances.DailyInstances;
import com.garrobex.calendar.dataloader.observers.DampeningHandler;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.entity.instance.ImmutableInstance;
import com.garrobex.calendar.entity.instance.InstanceKey;
import com.garrobex.calendar.event.Event;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.telemetry.EventTelemetry;
import com.garrobex.calendar.telemetry.TelemetryUtils;
import com.garrobex.calendar.ui.base.UserNavigator;
import com.garrobex.calendar.ui.month.AbstractMonthView;
import com.garrobex.calendar.ui.schedule.tiles.AllDayTileCreator;
import com.garrobex.calendar.ui.schedule.tiles.ScheduleUtils;
import com.garrobex.calendar.ui.schedule.tiles.TimeOfDayTileCreator;
import com.garrobex.calendar.ui.viewevent.ViewEventActivity;
import com.garrobex.calendar.util.DateUtils2;
import com.garrobex.theme.ThemeManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses provide the two schedule views and headers, bind instance data into tiles and decide
 * how instances are loaded; this class handles timing, position, tile placement and the
 * quick-event placeholder.
 */
public abstract class AbstractScheduleFragment extends BaseScheduleFragment {

    /**
     * Static, so one value is shared by every instance of every subclass; it holds the SystemClock
     * uptime of the last onResume and drives the one-hour jump-to-now rule there.
     */
    private static Long lastRefreshUptime;
    /**
     * Used only to format dates in log messages.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    CalendarController controller;
    private Handler mHandler;
    /**
     * Tile pools: tiles are acquired in addEvent and released either when their params are invalid
     * or when a layout removes them.
     */
    AllDayTileCreator allDayPool;
    TimeOfDayTileCreator timeOfDayPool;
    /**
     * Placeholder view moved to a tapped empty cell; tapping it creates an event at that cell's
     * day and hour.
     */
    private View quickEventView;
    /**
     * Pixel size read from resources in setupViews and passed to the dot drawables for the header.
     */
    private int eventPadding;
    /**
     * Runnables posted to mHandler in onResume and removed again in onPause, so they only run
     * while the fragment is resumed.
     */
    private Runnable[] refreshTasks;
    private DataLoaderConnection instancesLoader;
    /**
     * Starts false, so the very first onResume applies the date without smooth scrolling; after
     * that it is true unless onScheduleChanged stores another value while paused.
     */
    private boolean smoothScroll;

    /**
     * Deferred reposition requested by scrollToMillis; it only acts while the fragment is resumed.
     */
    private DampeningHandler delayedRefresh =
            new DampeningHandler(new Runnable() {
                @Override
                public void run() {
                    if (isResumed()) {
                        // The second argument to changePositionToMillis is picked by the concrete
                        // subclass type, with 4 used for any subclass other than the two checked
                        // here.
                        if (AbstractScheduleFragment.this instanceof FullWeekFragment) {
                            changePositionToMillis(currentDate.getTimeInMillis(), 2);
                        } else if (AbstractScheduleFragment.this instanceof WorkWeekFragment){
                            changePositionToMillis(currentDate.getTimeInMillis(), 3);
                        } else {
                            changePositionToMillis(currentDate.getTimeInMillis(), 4);
                        }
                    }
                }
            });

    // Current starting time of the schedule
    private final GregorianCalendar currentDate = new GregorianCalendar();

    /**
     * The boolean chooses between the primary and secondary view; both must be non-null once
     * setupViews runs.
     */
    public abstract ScheduleView getScheduleView(boolean isPrimaryView);

    public abstract WeekHeader getWeekHeader(boolean isPrimaryView);

    /**
     * Both bind methods are called by addEvent before the tile is laid out and attached, the
     * detailed one for time-of-day tiles.
     */
    protected abstract void bindEventTile(AbstractInstance instance, EventTileView view);

    protected abstract void bindEventTileDetailed(AbstractInstance instance, EventTileView view);

    /**
     * Called from onResume and applyTime with the controller whose time has just been set.
     */
    protected abstract void loadInstances(CalendarController controller);

    /**
     * Must run before onResume: it creates the handler, controller, loader connection and tile
     * pools that the lifecycle methods and listeners use, and wires the same listener objects into
     * both schedule views.
     */
    protected void setupViews(Context context, View quickEvent, Bundle savedInstanceState) {

        // The off-hours colour comes from the current theme, falling back to the light colour
        // resource.
        int offColor = ThemeManager.getInstance(context).getThemeColor(context, R.attr.backgroundColourOffHours,
                R.color.light_backgroundColourOffHours);
        ScheduleListener scheduleListener = new ScheduleListener();

        // Kept so onDestroyView can stop watching and loadHeaderEvents can request instance
        // ranges.
        instancesLoader = getDataLoaderConnection();
        eventPadding = context.getResources().getDimensionPixelSize(R.dimen.event_shape_padding);
        quickEventView = quickEvent;
        // Cell params are needed because moveQuickEvent casts the layout params to
        // GridLayout.CellParams and edits its row and column.
        quickEventView.setLayoutParams(new GridLayout.CellParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        quickEventView.setOnClickListener(scheduleListener);

        controller = CalendarController.getInstance(context);
        mHandler = new Handler();

        // Set up event tile creators
        int tilePoolCapacity = 64;
        // Each pool is created with room for 64 tiles.
        allDayPool = new AllDayTileCreator(context, tilePoolCapacity);
        timeOfDayPool = new TimeOfDayTileCreator(context, tilePoolCapacity);

        // One listener instance of each kind is shared by both views, so releases from either view
        // go back into the same pools.
        ScheduleView primaryView = getScheduleView(true);
        ScheduleView secondaryView = getScheduleView(false);

        //Set up the all day and time of day hierarchy listeners
        AllDayHierarchyListener allDayHierarchyListener = new AllDayHierarchyListener();
        TimeOfDayHierarchyListener timeOfDayHierarchyListener = new TimeOfDayHierarchyListener();

        primaryView.setAllDayOnHierarchyChangeListener(allDayHierarchyListener);
        primaryView.setTimeOfDayOnHierarchyChangeListener(timeOfDayHierarchyListener);
        primaryView.setOnClickEmptyCellListener(scheduleListener);
        primaryView.setOnScaleListener(scheduleListener);
        primaryView.addOnScrollChangedListener(scheduleListener);
        primaryView.setOffARGB(offColor);

        secondaryView.setAllDayOnHierarchyChangeListener(allDayHierarchyListener);
        secondaryView.setTimeOfDayOnHierarchyChangeListener(timeOfDayHierarchyListener);
        secondaryView.setOnClickEmptyCellListener(scheduleListener);
        secondaryView.setOnScaleListener(scheduleListener);
        secondaryView.addOnScrollChangedListener(scheduleListener);
        secondaryView.setOffARGB(offColor);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The time zone is set early so getCurrentMillis and setDateTarget compute days in the
        // user's zone.
        currentDate.setTimeZone(UserTimezone.getCurrentOrCreate(getActivity()).getTimeZone());
    }

    @Override
    public void onResume() {

        // The Time is created in the user time zone before super.onResume; it is filled from
        // currentDate after the views are configured.
        Activity context = getActivity();
        UserTimezone currentTimezone = UserTimezone.getCurrentOrCreate(context);
        Time displayedTime = new Time(currentTimezone.getId());
        super.onResume();

        LogUtils.verbose("BaseScheduleFragment", "onResume");

        ScheduleView primaryView = getScheduleView(true);
        ScheduleView secondaryView = getScheduleView(false);
        WeekHeader primaryHeader = getWeekHeader(true);
        WeekHeader secondaryHeader = getWeekHeader(false);

        // Working hours are stored as HHMM integers, defaulting to 900 and 1700.
        int startHour = CalendarUtils2.getIntPreference(context,
                "preferences_working_hours_start",
                900);
        int endHour = CalendarUtils2.getIntPreference(context,
                "preferences_working_hours_end",
                1700);
        // Splits HHMM into hours and minutes: 900 gives 9 h, 32,400,000 ms; 1730 gives 17 h 30
        // min, 63,000,000 ms from the start of the day.
        long workStart = TimeUnit.HOURS.toMillis(startHour / 100) +
                TimeUnit.MINUTES.toMillis(startHour % 100);
        long workEnd = TimeUnit.HOURS.toMillis(endHour / 100) +
                TimeUnit.MINUTES.toMillis(endHour % 100);

        primaryView.setWorkStartMillis(workStart);
        primaryView.setWorkEndMillis(workEnd);
        // The saved cell height from onPause is read back here, falling back to the view's current
        // height the first time.
        int defaultCellHeight =
                CalendarUtils2.getIntPreference(context,
                        "preferences_default_cell_height",
                        primaryView.getCellHeight());

        secondaryView.setWorkStartMillis(workStart);
        secondaryView.setWorkEndMillis(workEnd);
        // Both views get the same cell height so their rows stay aligned.
        primaryView.setCellHeight(defaultCellHeight);
        secondaryView.setCellHeight(defaultCellHeight);

        // Re-applies the position held in currentDate, which onScheduleChanged may have moved
        // while the fragment was paused.
        displayedTime.set(getCurrentMillis());
        applyTime(displayedTime, smoothScroll, false, true);

        // Every later call to applyTime from here uses smooth scrolling, unless onScheduleChanged
        // stores false while paused.
        smoothScroll = true;

        // Loads instances again after applyTime, which already loaded once; this call uses the
        // controller after the time was set.
        loadInstances(controller);

        // One current-time updater per schedule view and one midnight refresher per header, all
        // run on the fragment's handler.
        refreshTasks = new Runnable[] {
                new ScheduleView.CurrentTimeUpdater(primaryView, mHandler),
                new ScheduleView.CurrentTimeUpdater(secondaryView, mHandler),
                new WeekHeader.MidnightRefresher(primaryHeader, mHandler),
                new WeekHeader.MidnightRefresher(secondaryHeader, mHandler) };

        for (Runnable ref : refreshTasks) {
            mHandler.post(ref);
        }

        // Get the current uptime
        long uptime = SystemClock.uptimeMillis();

        // Get the last time the refresh was performed
        long lastRefresh = -1;
        // lastRefresh stays -1 when no resume has been recorded yet.
        if (lastRefreshUptime != null) {
            lastRefresh = lastRefreshUptime;
        }

        // Local "now" in the user time zone; it hides the currentDate field inside this method.
        final Calendar currentDate = Calendar.getInstance(currentTimezone.getTimeZone());

        // Determine whether the displayed date is today
        boolean isToday = false;
        // Time.month and Calendar.MONTH both count from 0, so the fields can be compared directly.
        if (displayedTime.year == currentDate.get(Calendar.YEAR) &&
                displayedTime.month == currentDate.get(Calendar.MONTH) &&
                displayedTime.monthDay == currentDate.get(Calendar.DAY_OF_MONTH)) {
            isToday = true;
        }

        // Jump to the current time if today is displayed and there was no refresh
        // within the last hour
        if (isToday &&
                (lastRefreshUptime == null || uptime - lastRefresh >= DateUtils.HOUR_IN_MILLIS)) {
            // Jumps to now only when today is shown and at least DateUtils.HOUR_IN_MILLIS of
            // uptime has passed since the last resume, or none is recorded; a resume 20 minutes
            // after the last keeps the user's position.
            displayedTime = new Time(currentTimezone.getId());
            displayedTime.setToNow();
            // Seconds are zeroed so the jump lands on a whole minute.
            displayedTime.second = 0;

            applyTime(displayedTime, false, true, false);
        }

        // Recorded on every resume, whether or not the jump happened.
        lastRefreshUptime = uptime;
    }

    @Override
    public void onPause() {
        // The primary view's cell height is saved so the next onResume restores it to both views.
        int defaultCellHeight = getScheduleView(true).getCellHeight();
        LogUtils.verbose("BaseScheduleFragment", "onPause");

        CalendarUtils2.setIntPreference(getActivity(),
                "preferences_default_cell_height", defaultCellHeight);

        // Remove the refresh tasks
        for (Runnable refresher : refreshTasks) {
            // Each posted task is removed so no updater keeps running on the handler while paused.
            if (refresher != null) {
                mHandler.removeCallbacks(refresher);
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {

        // Null only if setupViews never ran; otherwise the loader stops sending callbacks to
        // instancesWatcher once the views are gone.
        if (instancesLoader != null) {
            instancesLoader.stopWatching();
        }
        super.onDestroyView();
    }

    @Override
    public View getTodayView() {
        // When the navigator is open the "today" cell comes from its month page, so callers get
        // the cell the user can see.
        UserNavigator navigator = getUserNavigator();

        if (navigator != null && navigator.isNavigatorOpen()) {

            AbstractMonthView monthView = navigator.getSelectedPage();
            HomeActivityDeprecated activity = getHomeActivity();

            if (monthView != null && activity != null) {

                // Today is taken from a new calendar in the user's time zone.
                return monthView.findDateView(new DateKey(UserTimezone.newCalendar(activity)));
            }
        }
        // Falls back to the primary header when the navigator is closed or its month page or
        // activity is missing.
        return getWeekHeader(true).getTodayView();
    }

    public long getCurrentMillis() {
        return currentDate.getTimeInMillis();
    }

    /**
     * Converts a millisecond instant into a Time in the user's zone and hands it to
     * onScheduleChanged, so both entry points share one path.
     */
    public void setDateMillis(Context context, long currentMillis, boolean smoothScroll,
            boolean withTapAnimation) {
        UserTimezone currentTimezone = UserTimezone.getCurrentOrCreate(context);
        Time outputTime = new Time(currentTimezone.getId());
        outputTime.set(currentMillis);
        onScheduleChanged(context, outputTime, smoothScroll, withTapAnimation);
    }

    @Override
    protected void onScheduleChanged(Context context, Time time, boolean smoothScroll,
            boolean withTapAnimation) {
        // This local calendar is "now" in the user's zone, not the currentDate field.
        GregorianCalendar currentDate = new GregorianCalendar(UserTimezone.getCurrentOrCreate(
                context).getTimeZone());

        // If the given time falls on today, use the current time of day instead
        calendar.setTimeInMillis(time.toMillis(false));
        // When the requested time falls on today's date, it is replaced by the current instant, so
        // navigating to today lands on now instead of midnight.
        if (calendar.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)
                && calendar.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH)
                && calendar.get(Calendar.DAY_OF_MONTH) == currentDate.get(Calendar.DAY_OF_MONTH)) {

            time.set(currentDate.getTimeInMillis());
        }

        // if it's our activity in focus, then we update our views,
        // if not, we update our current time and position to millis
        if (isResumed()) {
            // While resumed the views change right away.
            applyTime(time, smoothScroll, withTapAnimation, false);
        } else {
            // While paused only the stored time zone, scroll mode and target are updated; onResume
            // applies them later through getCurrentMillis.
            UserTimezone currentTimezone = UserTimezone.getCurrentOrCreate(context);
            this.currentDate.setTimeZone(currentTimezone.getTimeZone());
            this.smoothScroll = smoothScroll;
            setDateTarget(time.toMillis(false));
        }
    }

    /**
     * Sets currentDate through setDateTarget, hides the quick event, sets the controller's time
     * and reloads instances; the controller checks allow calls before setupViews.
     */
    protected void applyTime(Time time, boolean smoothScroll, boolean withTapAnimation,
            boolean notify) {
        // The millis come from the Time as given, while currentDate may then be moved to now's
        // hour and minute by setDateTarget.
        long millis = time.toMillis(false);
        UserTimezone currentTimezone = UserTimezone.getCurrentOrCreate(getActivity());
        currentDate.setTimeZone(currentTimezone.getTimeZone());
        setDateTarget(millis);

        // Hide the quick event
        detachQuickEventView();

        // The controller's time is set before loadInstances so the reload uses the new time.
        if (controller != null) {
            controller.setTime(millis);
        }

        if (controller != null) {
            loadInstances(controller);
        }
    }

    @Override
    public void onDeregistered() {
        LogUtils.verbose("BaseScheduleFragment", "eventsChanged");
    }

    /**
     * Internal method to calculate next target date
     */
    private void setDateTarget(long timeInMillis) {
        // Sets currentDate to the target and, when that date is today in currentDate's zone,
        // replaces hour and minute with the current ones; seconds and millis stay from the target.
        currentDate.setTimeInMillis(timeInMillis);
        Calendar now = Calendar.getInstance(currentDate.getTimeZone());
        if (currentDate.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                currentDate.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
                currentDate.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {
            // Example: a target of today 00:00 at a current time of 14:37 becomes today 14:37.
            currentDate.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
            currentDate.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
        }
    }

    /**
     * Builds a start and end calendar for a range of numDays days starting at a Julian day and
     * posts them to the controller.
     */
    protected void sendGoToEvent(int julianStartDay, int numDays, int viewType) {
        UserTimezone userTZ = UserTimezone.getCurrentOrCreate(getActivity());
        final Time scrollTo = new Time(userTZ.getId());
        // The hour comes from the current schedule position, so the target day opens at the same
        // time of day.
        scrollTo.setJulianDay(julianStartDay);
        scrollTo.hour = currentDate.get(Calendar.HOUR_OF_DAY);
        long millis = DateUtils2.toMillisNormalized(scrollTo);

        GregorianCalendar calendarStart = new GregorianCalendar(userTZ.getTimeZone());
        calendarStart.setTimeInMillis(millis);
        GregorianCalendar calendarEnd = new GregorianCalendar(userTZ.getTimeZone());
        calendarEnd.setTimeInMillis(calendarStart.getTimeInMillis());
        // The end is inclusive: numDays 7 from a Monday gives the following Sunday at the same
        // hour, and numDays 1 gives the start day.
        calendarEnd.add(Calendar.DATE, numDays - 1);

        LogUtils.verbose("BaseScheduleFragment", "sendEvent GO_TO: %s - %s", scrollTo, calendarEnd);

        controller.postFullEvent(this, 32L, -1L, -1L, calendarStart,
                calendarEnd, null, viewType, 1L, null, null);
    }

    /**
     * Uses 0 as the view type for sendGoToEvent.
     */
    protected void goToDay(int julianStartDay, int numDays) {
        // Jump the schedule view to the given day
        sendGoToEvent(julianStartDay, numDays, 0);
    }

    /**
     * Used to scroll the schedule view to the specified time of day
     */
    protected void postScroll(final ScheduleView view, final int toTime, final boolean smoothScroll) {

        // Does nothing before setupViews creates the handler; otherwise the scroll runs on a later
        // turn of the main looper.
        if (mHandler != null) {
            Runnable scroll = new Runnable() {
                @Override
                public void run() {
                    view.scrollTimeOfDayTo(toTime, smoothScroll);
                }
            };
            mHandler.post(scroll);
        }
    }

    protected void resetView(ScheduleView primaryScheduleView) {
        getScheduleView(true);
        // Removing all views makes the hierarchy listeners return every tile to its pool.
        primaryScheduleView.removeAllScheduleViews();
        primaryScheduleView.setAllDayExpanded(false);
        primaryScheduleView.setTimePinVisible(true);
    }

    /**
     * Copies the primary view's cell height and scroll offset to the secondary view,
     * smooth-scrolling it into place.
     */
    protected final void syncViews(ScheduleView primaryView, ScheduleView secondaryView) {
        secondaryView.setCellHeight(primaryView.getCellHeight());
        postScroll(secondaryView, primaryView.getTimeOfDayScrollY(), true);
    }

    protected void resetHeader(WeekHeader header) {
        // -1 clears the highlighted column.
        header.setHightlightCol(-1);
        header.clearEventIcons();
    }

    /**
     * Event loader for main view
     */
    protected void loadEvents(ScheduleView view, long startTime) {
        // Works out the first and last day shown, from startTime plus numCols - 1 days, then hands
        // the view and its start day to the watcher; if the start day changed and instances are
        // cached, setScheduleView redraws at once.
        GregorianCalendar currentDate = new GregorianCalendar(UserTimezone.getCurrentOrCreate(
                getActivity()).getTimeZone());
        currentDate.setTimeInMillis(startTime);
        GregorianCalendar currentEndDate = (GregorianCalendar) currentDate.clone();

        // Calculate the end date, which should always be set to the number
        // of columns in the view -1
        currentEndDate.add(Calendar.DAY_OF_YEAR, view.getNumCols() - 1);

        LogUtils.verbose("BaseScheduleFragment", "ScheduleView loadEvent: range %s-%s", dateFormat.format(currentDate.getTime()),
                dateFormat.format(currentEndDate.getTime()));

        // Cache the current view day start date
        instancesWatcher.setScheduleView(view, currentDate);
    }

    /*
     * Appends event tiles to a view
     */
    private void addEvent(final ScheduleView view, final AbstractInstance event, int column) {

        // The all-day decision uses Event.spansDay on the flag and the times, so the tile type can
        // differ from isAllDay alone.
        long startTime = event.getStartMillis();
        long endTime = event.getEndMillis();

        boolean isAllDay = Event.spansDay(event.isAllDay(), startTime, endTime);

        if (isAllDay) {

            // Get a pooled tile
            EventTileView tile = (EventTileView) allDayPool.acquire();

            // Pooled all-day tiles carry AllDayLayout.ColumnParams, which initAllDayLayout fills
            // from the start and end days.
            AllDayLayout.ColumnParams params = (AllDayLayout.ColumnParams) tile.getLayoutParams();

            // Bind event properties to the tile
            bindEventTile(event, tile);

            // The start and end day numbers set the column range the tile covers.
            ScheduleUtils.initAllDayLayout(view, params, event.getEventId(),
                    event.getStartDay(), event.getEndDay());

            // When the computed range does not fit the view, the tile goes back to the pool
            // instead of being attached.
            if (view.isValidAllDayParams(params)) {

                // Add the tile
                view.addAllDayView(tile, params);
                // The instance is stored as the tile's token so EventClickListener can open it.
                tile.setToken(event);
                tile.setOnClickListener(eventClickListener);
            } else {

                LogUtils.warn("BaseScheduleFragment",
                        "addEvent: all day event=%d has invalid col range=%d-%d, max=%d",
                        event.getEventId(), params.startColumn, params.endColumn,
                        view.getNumCols());
                allDayPool.release(tile);
            }
        } else {
            // Get a pooled time of day tile
            EventTileView tile = (EventTileView) timeOfDayPool.acquire();

            // Time-of-day tiles use ScheduleLayoutParams, filled with the column plus start and
            // end minutes.
            TimeOfDayLayout.ScheduleLayoutParams params = (TimeOfDayLayout.ScheduleLayoutParams) tile.getLayoutParams();

            // Bind event properties to the tile
            bindEventTileDetailed(event, tile);

            ScheduleUtils.initTimeOfDayLayout(view, params, column, event.getEventId(),
                    event.getStartDay(), event.getEndDay(), event.getStartMinute(),
                    event.getEndMinute());

            if (view.isValidTimeOfDayParams(params)) {

                // Add time of day tile
                view.addTimeOfDayView(tile, params);
                tile.setToken(event);
                tile.setOnClickListener(eventClickListener);
            } else {
                LogUtils.warn("BaseScheduleFragment",
                        "addEvent: all day event=%d has invalid col=%d, max=%d",
                        event.getEventId(), params.column, view.getNumCols());
                // Rejected tiles go straight back to the pool, since they were never attached and
                // no hierarchy listener will see them.
                timeOfDayPool.release(tile);

            }
        }
    }

    /**
     * Records the header and its start day in the watcher, then asks the loader to watch the whole
     * span from startTime to numCols - 1 days later; results arrive in onInstancesLoaded.
     */
    protected void loadHeaderEvents(WeekHeader header, long startTime) {

        GregorianCalendar currentDate = new GregorianCalendar(UserTimezone.getCurrentOrCreate(
                getActivity()).getTimeZone());
        currentDate.setTimeInMillis(startTime);
        GregorianCalendar currentEndDate = (GregorianCalendar) currentDate.clone();
        // Example: a 7-column header starting Monday watches through Sunday.
        currentEndDate.add(Calendar.DAY_OF_YEAR, header.getNumCols() - 1);

        // Cache the current header view day start date
        instancesWatcher.setHeader(header, currentDate);

        // Load the instances as observable for that range
        instancesLoader.watchRange("BaseScheduleFragment", currentDate, currentEndDate, instancesWatcher);
    }

    /**
     * Watches for the change to instances set for the active views
     */
    private final InstancesWatcher instancesWatcher = new InstancesWatcher(this);

    /**
     * Opens the event behind a clicked tile
     */
    private final EventClickListener eventClickListener = new EventClickListener();

    /**
     * Listens to loading events for this fragment
     */
    private static class InstancesWatcher implements DataLoaderConnection.InstancesCallback {

        /**
         * Holds the fragment weakly, so the loader's reference to the watcher does not keep the
         * fragment alive.
         */
        public InstancesWatcher(AbstractScheduleFragment asf) {
            owner = new WeakReference<AbstractScheduleFragment>(asf);
        }

        /**
         * Each load redraws the header dots and the body, then keeps the cache for later redraws
         * in setScheduleView.
         */
        @Override
        public void onInstancesLoaded(String requesterId, AbstractInstanceCache cache) {
            updateHeaders(cache);
            updateViews(cache);

            // Cache the last set of instances
            this.cache = cache;
        }

        /**
         * Only stores the header and its start day; the header is redrawn on the next load or from
         * setScheduleView.
         */
        public void setHeader(WeekHeader header, GregorianCalendar startDate) {
            headerRef = new WeakReference<WeekHeader>(header);
            headerDate = startDate;

        }

        /**
         * Stores the body view and its start day and, when the day differs from the previous one
         * and a cache is held, redraws the body from that cache without waiting for the loader.
         */
        public void setScheduleView(ScheduleView view, GregorianCalendar startDate) {

            // previousDate stays null on the first call, when no earlier start day is known.
            GregorianCalendar previousDate = null;
            // The view is held weakly so a destroyed view can be collected while the loader still
            // holds the watcher.
            viewRef = new WeakReference<ScheduleView>(view);

            // Create a calendar based on the user's timezone
            if (viewDate != null) {
                // A fresh calendar in the user's zone is given the old start day's year, month and
                // day; its time of day is the current one.
                previousDate = new GregorianCalendar(UserTimezone.getCurrentOrCreate(view.getContext())
                        .getTimeZone());
                previousDate.set(Calendar.YEAR, viewDate.get(Calendar.YEAR));
                previousDate.set(Calendar.MONTH, viewDate.get(Calendar.MONTH));
                previousDate.set(Calendar.DAY_OF_MONTH, viewDate.get(Calendar.DAY_OF_MONTH));
            }

            // From here on updateViews iterates from the new start day.
            viewDate = startDate;

            // If the start date changed and instances are cached, update the views now
            if (!startDate.equals(previousDate) && cache != null) {
                updateViews(cache);

                // Moves previousDate past the old view's last column: an old 7-column start on the
                // 1st becomes the 8th.
                previousDate.add(Calendar.DAY_OF_YEAR, view.getNumCols());

                // Update the headers only if both days have cached instances
                DailyInstances inst1 = cache.getDailyInstances(new DateKey(headerDate));
                // Both the header start day and that following day need a cached entry with
                // instances before the header is redrawn.
                DailyInstances inst2 = cache.getDailyInstances(new DateKey(previousDate));
                if (inst1 != null && !inst1.getInstances(true).isEmpty() && inst2 != null
                        && !inst2.getInstances(true).isEmpty()) {

                    // Posted to the view's message queue, so the header is redrawn after the
                    // current body update returns.
                    view.post(new Runnable() {

                        @Override
                        public void run() {
                            updateHeaders(cache);
                        }
                    });
                }
            }
        }

        /**
         * Redraws each header column's event icon as a row of coloured dots from the day's
         * instances, skipping days that have no cache entry.
         */
        private void updateHeaders(AbstractInstanceCache cache) {

            // Get the weak referenced header
            WeekHeader headerView = headerRef != null ? headerRef.get() : null;

            // Logs and returns when the header was never set or has been collected.
            if (headerView == null) {
                LogUtils.warn("BaseScheduleFragment", "callback to watcher %s but header view is not ready",
                        "BaseScheduleFragment");
            } else {

                // Get the weak referenced owner fragment
                AbstractScheduleFragment owner = this.owner.get();

                if (owner == null) {
                    LogUtils.warn("BaseScheduleFragment",
                            "callback to watcher %s but parent has been garbage collected", "BaseScheduleFragment");
                } else {

                    Context ctx = owner.getActivity();

                    // A null activity means the fragment is detached, so no resources are read.
                    if (ctx == null) {
                        LogUtils.warn("BaseScheduleFragment", "handleHeader: context null; probably switching away from fragment?");
                    } else {

                        // Get current theme resources
                        Resources resources = ctx.getResources();
                        // Cloned so stepping through the columns leaves the stored start day
                        // unchanged.
                        GregorianCalendar headerDate = (GregorianCalendar) this.headerDate.clone();

                        long numCols = headerView.getNumCols();
                        // Caps the dots per day across both kinds together.
                        int maxDotWidth = 7;
                        // Sets collapse equal colours, so each distinct colour gets one dot per
                        // kind.
                        HashSet<Integer> timeOfDayColours = new HashSet<Integer>();
                        HashSet<Integer> allDayColours = new HashSet<Integer>();

                        // Iterate over the current day
                        for (int col = 0; col < numCols; ++col) {

                            // Days are looked up one column at a time, moving forward one day per
                            // column.
                            DailyInstances instances = cache.getDailyInstances(new DateKey(
                                    headerDate));

                            // Days with no cache entry keep their previous icon text.
                            if (instances != null) {

                                TextView textView = headerView.getEventIcon(col);
                                int numDots = 0;

                                // Each dot is an ImageSpan over one space character.
                                SpannableStringBuilder dots = new SpannableStringBuilder();

                                // The sets are reused per column and cleared so colours from
                                // earlier days do not carry over.
                                allDayColours.clear();
                                timeOfDayColours.clear();

                                // Group all day and time of day colours
                                for (AbstractInstance event : instances.getInstances(true)) {
                                    // The dot shape follows isAllDay, while body tiles use
                                    // Event.spansDay.
                                    if (event.isAllDay()) {

                                        allDayColours.add(event.getEffectiveColour());
                                    } else {
                                        timeOfDayColours.add(event.getEffectiveColour());
                                    }
                                }

                                // Build a string of all the day symbols for this day
                                // Get circles for all time of day colours
                                for (int colour : timeOfDayColours) {
                                    // The counter rises on every check, so at most 7 dots are
                                    // drawn: with 3 time-of-day colours and 6 all-day colours, 3
                                    // circles and 4 rectangles appear.
                                    if (numDots++ >= maxDotWidth) {
                                        break;
                                    }
                                    // Time-of-day colours are drawn as circles and come first in
                                    // the row.
                                    Drawable dot =
                                            circleDrawable(resources,
                                                    colour,
                                                    owner.eventPadding);

                                    ImageSpan span = new ImageSpan(dot);
                                    dots.append(" ", span, 0);
                                }

                                // Now get rectangles for all all day colours
                                for (int colour : allDayColours) {
                                    // Once the first loop has reached the cap, the first check
                                    // here stops this loop as well.
                                    if (numDots++ >= maxDotWidth) {
                                        break;
                                    }
                                    Drawable dot =
                                            rectDrawable(resources,
                                                    colour,
                                                    owner.eventPadding);

                                    ImageSpan span = new ImageSpan(dot);
                                    dots.append(" ", span, 0);
                                }
                                // Replaces the icon text even when the day had no instances,
                                // clearing stale dots.
                                textView.setText(dots);
                            }
                            // Advances after every column, including ones with no cached entry, so
                            // columns stay aligned with days.
                            headerDate.add(Calendar.DAY_OF_YEAR, 1);
                        }
                    }
                }
            }
        }

        /**
         * Clears the body view and places tiles for every cached instance across its columns, one
         * day per column starting at viewDate.
         */
        private void updateViews(AbstractInstanceCache cache) {

            // Get the weak referenced view
            ScheduleView view = viewRef != null ? viewRef.get() : null;

            // Logs and returns when no body view was set or it has been collected.
            if (view == null) {
                LogUtils.warn("BaseScheduleFragment", "callback to watcher %s but body view is not ready",
                        "BaseScheduleFragment");
            } else {

                // Get the weak referenced owner fragment
                AbstractScheduleFragment owner = this.owner.get();

                if (owner == null) {
                    LogUtils.warn("BaseScheduleFragment",
                            "callback to watcher %s but parent has been garbage collected", "BaseScheduleFragment");
                } else {

                    // Remove any views from the schedule view
                    view.removeAllScheduleViews();
                    // Cloned so the loop does not move viewDate; viewDate is set by
                    // setScheduleView before any body redraw.
                    GregorianCalendar currentDate = (GregorianCalendar) viewDate.clone();
                    long numCols = view.getNumCols();

                    // Events already added to the view
                    Set<EventKey> handledEvent = new HashSet<EventKey>();

                    LogUtils.info(
                            "BaseScheduleFragment",
                            "ScheduleView onEventsChanged: startDay:%d start:%s",
                            view.getFirstJulianDay(),
                            dateFormat.format(viewDate.getTime()));

                    // Iterate over the current day
                    for (int col = 0; col < numCols; ++col) {

                        // Instances are looked up by day key, and the same instance can appear
                        // under several consecutive days.
                        DailyInstances instances = cache.getDailyInstances(new DateKey(currentDate));

                        if (instances == null) {
                            LogUtils.verbose("BaseScheduleFragment", "handleBody: col=%d, no events on %s", col,
                                    currentDate);
                        } else {

                            // Iterate over the current events for the day
                            for (AbstractInstance event : instances.getInstances(true)) {

                                // The key marks the instance as all-day by Event.spansDay, the
                                // same test addEvent uses, so dedup and tile type agree.
                                EventKey eventKey = new EventKey(event.getInstanceKey(), Event.spansDay(event.isAllDay(),
                                        event.getStartMillis(), event.getEndMillis()), col);

                                // Add each event only once per key
                                if (!handledEvent.contains(eventKey)) {

                                    // Remember that we have handled this event on this day
                                    handledEvent.add(eventKey);
                                    // Example: a three-day all-day event listed on columns 0 to 2
                                    // is added once, at column 0, and its tile spans its days; a
                                    // timed event crossing midnight listed on columns 2 and 3 gets
                                    // a tile in each.
                                    owner.addEvent(view, event, col);
                                }
                            }
                        }

                        // Step to next day in view
                        currentDate.add(Calendar.DAY_OF_YEAR, 1);
                    }
                }
            }
        }

        /**
         * Start days of the body and header; updateViews and updateHeaders step forward from
         * clones of them.
         */
        private GregorianCalendar viewDate;
        private GregorianCalendar headerDate;
        private WeakReference<ScheduleView> viewRef;
        private WeakReference<WeekHeader> headerRef;
        private final WeakReference<AbstractScheduleFragment> owner;
        /**
         * Last cache delivered by the loader, reused by setScheduleView; null until the first
         * load.
         */
        private AbstractInstanceCache cache;
    }

    /**
     * Used to uniquely identify an event placed in a view. All day events are matched
     * by instance only; other events by instance and column.
     */
    private static class EventKey {

        /**
         * Column is kept even for all-day keys but only compared when allDay is false.
         */
        public EventKey(InstanceKey key, boolean allDay, int column) {

            instance = key;
            this.column = column;
            this.allDay = allDay;
        }

        @Override
        public int hashCode() {
            // Hashes only the instance key, so keys that compare equal while ignoring the column
            // also hash alike.
            return instance.hashCode() * 31;
        }

        @Override
        public boolean equals(Object another) {
            boolean equals = false;

            if (another instanceof EventKey) {
                if (another == this) {
                    equals = true;
                } else {
                    EventKey rhs = (EventKey) another;
                    // An all-day key never equals a timed key for the same instance, so one
                    // instance can hold one of each kind.
                    if (allDay == rhs.allDay) {

                        // If it's an all day view, we don't want to match the column
                        if (allDay) {

                            // Just match instance
                            equals = instance.equals(rhs.instance);
                        } else {

                            // Matches both the instance and the column
                            equals = instance.equals(rhs.instance) && column == rhs.column;
                        }

                    }
                }
            }
            return equals;
        }

        private final InstanceKey instance;
        private final int column;
        private final boolean allDay;
    }

    /**
     * Returns a tinted circle for the header dots, inset by 2 px on every side.
     */
    public static Drawable circleDrawable(Resources resources, int argb, int padding) {

        // The resource must be a GradientDrawable, otherwise the cast fails.
        GradientDrawable drawable = (GradientDrawable) resources.getDrawable(R.drawable.event_circle, null);
        InsetDrawable insetDrawable = new InsetDrawable(drawable, 2);
        // mutate gives this drawable its own state, so setColor does not recolour other drawables
        // loaded from the same resource.
        drawable.mutate();
        insetDrawable.mutate();
        // ImageSpan needs bounds, so the inset wrapper is sized to the circle's intrinsic size.
        insetDrawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.setColor(argb);
        return insetDrawable;
    }

    /**
     * Same as circleDrawable but loads the rectangle resource used for all-day dots.
     */
    public static Drawable rectDrawable(Resources resources, int argb, int padding) {
        GradientDrawable drawable = (GradientDrawable) resources.getDrawable(R.drawable.event_rect, null);
        InsetDrawable insetDrawable = new InsetDrawable(drawable, 2);
        drawable.mutate();
        insetDrawable.mutate();
        insetDrawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.setColor(argb);
        return insetDrawable;
    }

    /**
     * Opens the event shown by a tile and reports the click to telemetry.
     */
    private class EventClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            LogUtils.info("BaseScheduleFragment", "Calendar event clicked");
            // The token was set to the instance in addEvent, so only tiles placed there should get
            // this listener.
            AbstractInstance event = (AbstractInstance) (((EventTileView) v).getToken());
            long profileId = event.getProfileId();

            ViewEventActivity.EventParams params = new ViewEventActivity.EventParams();
            params.setProfileId(profileId);
            params.setEventId(event.getEventId());
            params.setBeginTime(event.getStartMillis());
            params.setEndTime(event.getEndMillis());

            // Immutable instances fill the parameters themselves; others copy fields one by one,
            // the location only when it is not null.
            if (event instanceof ImmutableInstance) {
                params.populateFrom((ImmutableInstance) event);
            } else {
                params.setAllDay(event.isAllDay());
                params.setTitle(event.getTitle());
                params.setDisplayColor(event.getEffectiveColour());

                String location = event.getLocation();
                if (location != null) {
                    params.setEventLocation(location);
                }

                params.setAvailability(event.getAvailability());
            }

            // The event view opens before telemetry is reported.
            ViewEventActivity.start(getActivity(), params);

            // The telemetry fields hold the instance hash only, and the target view is derived
            // from the controller's view type.
            Map<String, Object> m = new HashMap<String, Object>();
            EventTelemetry.addInstanceHash(event, m);
            TelemetryUtils.reportEventWithFieldsAndTarget(TelemetryUtils.TelemetryCategory.BUTTON,
                    TelemetryUtils.TelemetryAction.CLICKED, m, "eventOpened",
                    TelemetryUtils.TelemetryView.fromCode(controller.getViewType()));

        }
    }

    /**
     * One listener handles quick-event taps, empty-cell taps, scroll changes and cell-height
     * changes for both schedule views.
     */
    private class ScheduleListener implements View.OnClickListener,
            ViewTreeObserver.OnScrollChangedListener, ScheduleView.CellHeightListener,
            TimeOfDayLayout.OnEmptyCellClickListener {

        @Override
        public void onClick(View v) {

            // Reached by tapping the quick-event placeholder.
            createQuickEvent();
        }

        @Override
        public void onCellClick(int day, int timeSlot) {
            // Moves the placeholder to the tapped empty cell instead of creating an event right
            // away.
            moveQuickEvent(day, timeSlot);
        }

        @Override
        public void onScrollChanged() {
            // Only the primary view is read, whichever view scrolled.
            ScheduleView view = getScheduleView(true);
            UserNavigator navigator = getUserNavigator();

            // No-op until both the primary view and navigator exist.
            if (view != null && navigator != null) {
                // Start of the navigator's primary day in the user's timezone
                Calendar currentDate = UserTimezone.calendarForDateKey(
                        view.getContext(), new DateKey((Calendar) navigator.getPrimaryPosition().first));
                // The new position is the start of the navigator's primary day plus the view's
                // scrolled time of day.
                scrollToMillis(currentDate.getTimeInMillis() + view.getScrolledTimeMillis());
            }
        }

        @Override
        public void onCellHeightChanged(int height) {
            // Changing the cell height removes the quick-event placeholder; the new height is not
            // used.
            hideQuickEvent(height);
        }
    }

    /**
     * Turns the placeholder's cell into a one-hour event starting at that cell, posts it to the
     * controller and then hides the placeholder.
     */
    private void createQuickEvent() {
        ScheduleView v = getScheduleView(true);

        // The cell params were placed by moveQuickEvent, so the row and column are those of the
        // last tapped cell.
        GridLayout.CellParams p = (GridLayout.CellParams) quickEventView.getLayoutParams();
        int row = p.row;
        int day = p.column;

        // Get the tapped day in the user's timezone
        Time time = new Time(UserTimezone.getCurrentOrCreate(getActivity()).getId());
        // Column 0 maps to the view's first Julian day, so column 2 of a week starting on Julian
        // day J is J + 2.
        time.setJulianDay(day + v.getFirstJulianDay());

        // Each row adds one hour to the day's start: row 9 gives 09:00, and the event ends at
        // 10:00.
        long millis = time.toMillis(false) + row * DateUtils.HOUR_IN_MILLIS;
        controller.postEventWithFlags(this, 1L,
                -1L, -1L, millis, millis + DateUtils.HOUR_IN_MILLIS, -1,
                -1, 0L,
                -1L);

        // Hides the placeholder after the event is posted.
        detachQuickEventView();

        Map<String, Object> m = new HashMap<String, Object>();
        // The start time is formatted with the default date-time format for telemetry.
        m.put("startDatetime", SimpleDateFormat.getDateTimeInstance().format(new Date(millis)));
        TelemetryUtils.reportEventWithFieldsAndTarget(TelemetryUtils.TelemetryCategory.BUTTON,
                TelemetryUtils.TelemetryAction.CLICKED, m, "quick_event",
                TelemetryUtils.TelemetryView.fromCode(this.controller.getViewType()));
    }

    private void detachQuickEventView() {
        ViewParent parent = quickEventView.getParent();
        // A null parent means the placeholder is not showing, so nothing needs removing.
        if (parent != null) {
            // Already attached
            ((ViewGroup) parent).removeView(quickEventView);
        }
    }

    /**
     * Detaches before editing the params and re-adding, since a view can have only one parent.
     */
    private void moveQuickEvent(int day, int timeSlot) {
        ScheduleView v = getScheduleView(true);
        GridLayout.CellParams p = (GridLayout.CellParams) quickEventView.getLayoutParams();
        detachQuickEventView();
        p.column = day;
        p.row = timeSlot;
        // Re-added to the primary view at the new column and row.
        v.addGridView(quickEventView, p);
    }

    private void hideQuickEvent(int newHeight) {
        detachQuickEventView();
    }

    /**
     * Stores the scrolled-to instant as the current position, requests a 50 ms deferred reposition
     * and hides the placeholder.
     */
    private void scrollToMillis(long currentMillis) {
        // Update the current time back to this date
        currentDate.setTimeInMillis(currentMillis);
        // The repositioning runs later through delayedRefresh, not on each scroll callback.
        delayedRefresh.postRefresh(50L);
        detachQuickEventView();
    }

    /*
     * A listener for tile attach and detach from the all day layout, used to allow re-use of the
     * tiles in the pools.
     */
    private class AllDayHierarchyListener implements ViewGroup.OnHierarchyChangeListener {

        @Override
        public void onChildViewAdded(View parent, View child) {
        }

        /**
         * Every tile removed from an all-day layout goes back to its pool, including removals by
         * removeAllScheduleViews.
         */
        @Override
        public void onChildViewRemoved(View parent, View child) {
            // The cast requires every child removed from this layout to be an EventTileView.
            allDayPool.release((EventTileView) child);
        }
    }

    /*
     * A listener for tile attach and detach from the time of day layout, used to allow re-use of
     * the tiles in the pools.
     */
    private class TimeOfDayHierarchyListener implements ViewGroup.OnHierarchyChangeListener {

        @Override
        public void onChildViewAdded(View parent, View child) {
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            // Tiles removed from a time-of-day layout return to the time-of-day pool; the cast
            // requires an EventTileView.
            timeOfDayPool.release((EventTileView) child);
        }
    }
}
