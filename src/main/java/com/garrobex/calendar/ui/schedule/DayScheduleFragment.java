/*
 * Single-day schedule screen built from two independent HorizontalSwitchers: one pages
 * seven-column WeekHeaders, the other pages one-day ScheduleViews. Each switcher has its own
 * listener that builds pages, fills the incoming page on a swipe, and calls goToDay with 1 once a
 * switch finishes. applyTime moves the schedule to the requested day and the header to the week
 * containing it, then highlights the shown day in the header. currentDate holds the requested,
 * unaligned time for loadInstances, which asks for a one-minute span. firstDayOfWeek comes from
 * preferences in onCreate and again on each resume.
 */
package com.garrobex.calendar.ui.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.CalendarUtils;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.settings.holiday.LunarCalendar;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.HorizontalSwitcher;
import com.garrobex.calendar.ui.schedule.tiles.ScheduleUtils;
import com.garrobex.common.logging.Logger;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DayScheduleFragment extends AbstractScheduleFragment {

    /**
     * Week start from preferences; applyTime aligns the header date with it.
     */
    private int firstDayOfWeek;
    private HorizontalSwitcher scheduleSwitcher;
    private HorizontalSwitcher weekHeaderSwitcher;
    private int tileAlpha;

    /**
     * Requested time of the shown day, not week-aligned; read by loadInstances.
     */
    private GregorianCalendar currentDate = new GregorianCalendar();

    /**
     * Receiver returned by setupTimeZoneBanner, held between onResume and onPause.
     */
    private BroadcastReceiver dateChangeReceiver;

    private View rootView;

    /**
     * Serves the week-header switcher: it builds headers, fills the incoming header on a swipe,
     * and turns a finished swipe or a tile click into goToDay.
     */
    private class WeekHeaderListener implements HorizontalSwitcher.OnSwitchFinishListener,
            HorizontalSwitcher.ViewSwitchListener, WeekHeader.OnTileClickListener {

        @Override
        public View makeView() {
            Activity activity = getActivity();
            WeekHeader h = new WeekHeader(activity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            h.setLayoutParams(layoutParams);

            // Each header built here reports its tile clicks back to this listener.
            h.setTileClickListener(this);

            return h;
        }

        @Override
        public void onSwitchNext(HorizontalSwitcher switcher, View v1, View v2) {
            WeekHeader h1 = ((WeekHeader) v1);
            // A swipe moves by the header's column count, seven days for the seven-column headers;
            // onSwitchPrevious passes the negative.
            scrollHeaders(h1, (WeekHeader) v2, h1.getNumCols());
        }

        @Override
        public void onSwitchPrevious(HorizontalSwitcher switcher, View v1, View v2) {
            WeekHeader h1 = ((WeekHeader) v1);
            scrollHeaders(h1, (WeekHeader) v2, -h1.getNumCols());
        }

        private void scrollHeaders(WeekHeader h1, WeekHeader h2, int offset) {
            // Starts from the outgoing header's own target rather than currentDate, so header
            // paging works apart from the shown day.
            GregorianCalendar date = new GregorianCalendar();

            date.setTimeInMillis(h1.getDateTargetInMillis());
            date.add(Calendar.DAY_OF_YEAR, offset);

            resetHeader(h2);
            h2.setDateTarget(date.getTimeInMillis());
            loadHeaderEvents(h2, h2.getDateTargetInMillis());
            h2.updateTiles();
        }

        @Override
        public void onSwitchFinished(HorizontalSwitcher switcher, View v1, View v2,
                boolean childrenManagedByAnimation) {
            if (!childrenManagedByAnimation) {
                Logger.log("DayScheduleFragment", "not triggering a sendEvent; we may have came from one");
            } else {
                WeekHeader h2 = ((WeekHeader) v2);

                // determine if we are requesting a focal day of this week
                int currentDayIndex = -1;

                if (v1 != null) {
                    WeekHeader h1 = ((WeekHeader) v1);
                    currentDayIndex = h1.getHighlightCol();

                    int currentDayJulianDay = h1.getFirstJulianDay();
                    int newDayJulianDay = h2.getFirstJulianDay();
                    // skip processing for switches that are actually on the same page
                    if (currentDayJulianDay == newDayJulianDay) {
                        Logger.log("DayScheduleFragment", "not switching views; same Julian day (%d)",
                                h1.getFirstJulianDay());
                        return;
                    }
                }

                // check if our current day selected is valid/exists for the new page
                int newJulianDay = h2.getFirstJulianDay();
                // Keeps the same weekday: highlight col 2 on the old week and new first Julian day
                // 2460007 lead to 2460009; an index outside 0..numCols-1 falls back to the first
                // day.
                if (currentDayIndex >= 0 && currentDayIndex < h2.getNumCols()) {
                    // set the new day as the current julian day
                    newJulianDay += currentDayIndex;
                }

                goToDay(newJulianDay, 1);
            }
        }

        @Override
        public void onTileClick(DayOfWeekTile tile, int col) {
            // Reads the header currently on screen; col 0 is its first day.
            int newJulianDay = ((WeekHeader) weekHeaderSwitcher.getCurrentView()).getFirstJulianDay() + col;
            Logger.log("DayScheduleFragment", "click col=%d jul=%d", col, newJulianDay);
            // Unlike the multi-day fragment, a tile click calls goToDay directly, with 1.
            goToDay(newJulianDay, 1);
        }

    }

    private class ScheduleListener implements HorizontalSwitcher.OnSwitchFinishListener,
            HorizontalSwitcher.ViewSwitchListener {

        /**
         * Only informs inflation: pages are inflated unattached to it, and their layout params are
         * then replaced with MATCH_PARENT frame params.
         */
        private final ViewGroup container;

        public ScheduleListener(ViewGroup container) {
            this.container = container;
        }

        @Override
        public View makeView() {
            Activity activity = getActivity();
            LayoutInflater inflater = LayoutInflater.from(activity);
            ScheduleView v = (ScheduleView) inflater.inflate(R.layout.day_schedule_view_template, container, false);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            v.setLayoutParams(layoutParams);

            return v;
        }

        @Override
        public void onSwitchNext(HorizontalSwitcher switcher, View v1, View v2) {
            ScheduleView s1 = (ScheduleView) v1;
            // A schedule swipe steps by the page's column count, one day when a page shows a
            // single column.
            scrollSchedules(s1, (ScheduleView) v2, s1.getNumCols());
        }

        @Override
        public void onSwitchPrevious(HorizontalSwitcher switcher, View v1, View v2) {
            ScheduleView s1 = (ScheduleView) v1;
            scrollSchedules(s1, (ScheduleView) v2, -s1.getNumCols());
        }

        private void scrollSchedules(ScheduleView v1, ScheduleView v2, int offset) {
            GregorianCalendar date = new GregorianCalendar();

            date.setTimeInMillis(v1.getDateTargetInMillis());
            date.add(Calendar.DAY_OF_YEAR, offset);

            // The target is set before the reset and load, so loadEvents reads the new date
            // through getDateTargetInMillis.
            v2.setDateTarget(date.getTimeInMillis());

            resetView(v2);
            syncViews(v1, v2);

            loadEvents(v2, v2.getDateTargetInMillis());
        }

        @Override
        public void onSwitchFinished(HorizontalSwitcher switcher, View v1, View v2,
                boolean childrenManagedByAnimation) {
            if (!childrenManagedByAnimation) {
                Logger.log("DayScheduleFragment", "not triggering a sendEvent; we may have came from one");
            } else {
                ScheduleView s2 = (ScheduleView) v2;

                // Swipes that land on the same first Julian day end below without navigating.
                if (v1 != null) {
                    ScheduleView s1 = (ScheduleView) v1;
                    int currentDayJulianDay = s1.getFirstJulianDay();
                    int newDayJulianDay = s2.getFirstJulianDay();
                    if (currentDayJulianDay == newDayJulianDay) {
                        Logger.log("DayScheduleFragment", "not switching views; same Julian day (%d)",
                                s1.getFirstJulianDay());
                        return;
                    }
                }

                // use the first julian day of the new page
                int newJulianDay = s2.getFirstJulianDay();
                goToDay(newJulianDay, 1);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        // Read here and again in onResume, so a changed week-start preference applies after
        // returning.
        firstDayOfWeek = Preferences.getFirstDayOfWeek(activity);
    }

    @Override
    public void onResume() {
        Activity activity = getActivity();
        firstDayOfWeek = Preferences.getFirstDayOfWeek(activity);
        final boolean showLunarCalendar = LunarCalendar.isLunarEnabled(activity);
        ((WeekHeader) weekHeaderSwitcher.getCurrentView()).setShowLunarCalendar(showLunarCalendar);
        ((WeekHeader) weekHeaderSwitcher.getNextView()).setShowLunarCalendar(showLunarCalendar);
        // Registered before super.onResume and removed in onPause before super.onPause.
        registerDateChangeReceiver();
        super.onResume();
    }

    @Override
    public void onPause() {
        unregisterDateChangeReceiver();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        super.onCreateView(inflater, container, savedInstance);
        Logger.log("DayScheduleFragment", "onCreateView");

        Activity activity = getActivity();
        Resources res = activity.getResources();

        WeekHeaderListener weekHeaderListener = new WeekHeaderListener();

        tileAlpha = res.getInteger(R.integer.event_tile_alpha);

        // Root inflated without a parent; it is also the parent used when schedule pages are
        // inflated.
        rootView = inflater.inflate(R.layout.schedule_day_fragment, null);
        ScheduleListener scheduleListener = new ScheduleListener((ViewGroup) rootView);
        weekHeaderSwitcher = (HorizontalSwitcher) rootView.findViewById(R.id.weekHeaderSwitcher);
        scheduleSwitcher = (HorizontalSwitcher) rootView.findViewById(R.id.scheduleSwitcher);
        weekHeaderSwitcher.setFactory(weekHeaderListener);
        weekHeaderSwitcher.setOnSwitchFinishListener(weekHeaderListener);
        scheduleSwitcher.setFactory(scheduleListener);
        scheduleSwitcher.setOnSwitchFinishListener(scheduleListener);

        final ScheduleView v1 = getScheduleView(true);
        final ScheduleView v2 = getScheduleView(false);
        final WeekHeader h1 = getWeekHeader(true);
        final WeekHeader h2 = getWeekHeader(false);
        // Day pages get a today colour of 0, where the multi-day fragment uses a themed colour.
        v1.setTodayARGB(0);
        v2.setTodayARGB(0);

        // The headers get seven columns here, a full week, however many days a schedule page
        // shows.
        final int numCols = 7;
        h1.setNumCols(numCols);
        h2.setNumCols(numCols);

        // The long event tile layout goes to setupViews, where the multi-day fragment passes the
        // short one.
        View eventTileView = inflater.inflate(R.layout.new_event_tile_long, null);
        setupViews(activity, eventTileView, savedInstance);

        return rootView;
    }

    @Override
    public ScheduleView getScheduleView(boolean current) {
        if (scheduleSwitcher != null) {
            return current ? (ScheduleView) scheduleSwitcher.getCurrentView()
                    : (ScheduleView) scheduleSwitcher.getNextView();
        }

        return null;
    }

    @Override
    public WeekHeader getWeekHeader(boolean current) {
        if (weekHeaderSwitcher != null) {
            return current ? (WeekHeader) weekHeaderSwitcher.getCurrentView()
                    : (WeekHeader) weekHeaderSwitcher.getNextView();
        }

        return null;
    }

    @Override
    protected void applyPosition(long utcMillis, int detailLevel) {
        LogUtils.debug("DayScheduleFragment", "onNewPosition UTCMillis=%d detailLevel=%d", utcMillis, detailLevel);
        Activity activity = getActivity();
        UserTimezone usertz = UserTimezone.getCurrentOrCreate(activity);

        // The Time is built in the user's chosen zone rather than the device default before going
        // through onScheduleChanged.
        Time t = new Time(usertz.getId());
        t.set(utcMillis);

        onScheduleChanged(getActivity(), t, false, true);
    }

    @Override
    protected void applyTime(Time t, boolean scrollToTime, boolean animate, boolean forceReset) {
        final Time newDateTime = new Time(t);
        // The day comparison uses the unaligned time: a Wednesday request yields Wednesday's
        // Julian day even though the header below uses the week start.
        final long newTime = t.toMillis(/* ignoreDst */false); // without the day of week aligned
        final int newTimeJulianDay = Time.getJulianDay(newTime, t.gmtoff);

        // create our own version of the event date; aligned to the week start
        ScheduleUtils.alignToWeekStart(newDateTime, firstDayOfWeek);

        // currentDate keeps the unaligned time, so loadInstances queries the requested day.
        currentDate.setTimeInMillis(newTime);

        // the day currently shown by the schedule
        final ScheduleView dayViewCurrent = getScheduleView(true);
        final int currentJulianDay = dayViewCurrent.getFirstJulianDay();

        // The same day selects the current pane, refilled only on forceReset; a different day
        // selects the next pane, which is slid in.
        final ScheduleView dayViewTarget = getScheduleView(newTimeJulianDay == currentJulianDay);

        Logger.log("DayScheduleFragment", "onJumpTo julianDay=%d, cur=%d", newTimeJulianDay, currentJulianDay);

        // only reset the view if the day changed or a reset is forced
        if (forceReset || newTimeJulianDay != currentJulianDay) {
            // reset, set, and load events into the target pane
            resetView(dayViewTarget);
            dayViewTarget.setDateTarget(newTime);
            loadEvents(dayViewTarget, newTime);
            // animate to the target pane only if it was the NEXT pane
            if (newTimeJulianDay != currentJulianDay) {
                // Direction follows the day comparison: 2460005 over 2460004 animates forward.
                scheduleSwitcher.animateForward(newTimeJulianDay > currentJulianDay);
                syncViews(dayViewCurrent, dayViewTarget);
            }
        }

        if (!scrollToTime) {
            final ScheduleView v = getScheduleView(true);
            final int cellHeight = v.getCellHeight();
            // Example: hour 14 with 50-pixel cells scrolls to y=700.
            final int newY = t.hour * cellHeight;
            postScroll(v, newY, !animate);
        }

        final WeekHeader weekHeaderCurrent = getWeekHeader(true);
        final int weekHeaderJulianDay = weekHeaderCurrent.getFirstJulianDay();
        // The header uses the aligned date: a Wednesday with weeks starting Monday gives Monday's
        // Julian day, so days within one week keep the same header page.
        final long newHeaderDate = newDateTime.normalize(false);
        // obtain a julian day based on the week-aligned date
        final int newDateJulianDay = Time.getJulianDay(newHeaderDate, newDateTime.gmtoff);
        // Same pick as for the schedule: the current header when the aligned week matches, the
        // next one otherwise.
        final WeekHeader h = getWeekHeader(newDateJulianDay == weekHeaderJulianDay);
        if (forceReset || newDateJulianDay != weekHeaderJulianDay) {
            resetHeader(h);
            h.setDateTarget(newHeaderDate);
            loadHeaderEvents(h, newHeaderDate);
            h.updateTiles();

            if (newDateJulianDay != weekHeaderJulianDay) {
                weekHeaderSwitcher.animateForward(newDateJulianDay > weekHeaderJulianDay);
            }
        }

        // Runs after both switchers have moved, so it compares the pages now on screen.
        updateHighlight();

        super.applyTime(t, scrollToTime, animate, forceReset);
    }

    @Override
    protected void loadInstances(CalendarController controller) {
        final Activity activity = getActivity();
        // The query spans currentDate to one minute later in the user's zone; for 14:30 that is
        // 14:30 to 14:31.
        final long newDate = currentDate.getTimeInMillis();
        final UserTimezone userTimezone = UserTimezone.getCurrentOrCreate(activity);
        final TimeZone tz = userTimezone.getTimeZone();

        final Calendar c1 = new GregorianCalendar(tz);
        final Calendar c2 = new GregorianCalendar(tz);

        c1.setTimeInMillis(newDate);
        c2.setTimeInMillis(newDate);

        c2.add(Calendar.MINUTE, 1);

        long flags = 20L;

        controller.postEventWithComponent(this, 1024L, -1L, -1L, c1, c2, 0,
                 flags, null, null);
    }

    @Override
    protected void bindEventTile(AbstractInstance instance, EventTileView tile) {
        ScheduleUtils.bindEntityTile(instance, tile, tileAlpha, 0);
    }

    @Override
    protected void bindEventTileDetailed(AbstractInstance instance, EventTileView tile) {
        // Detailed tiles pass 1 as the last argument where plain ones pass 0.
        ScheduleUtils.bindEntityTile(instance, tile, tileAlpha, 1);
    }

    /**
     * Sets the highlighted day of the week to the current week header page, if possible.
     */
    private void updateHighlight() {
        WeekHeader h1 = (WeekHeader) weekHeaderSwitcher.getCurrentView();
        ScheduleView v1 = (ScheduleView) scheduleSwitcher.getCurrentView();

        // Column of the shown day inside the shown week: schedule day 2460010 and header first day
        // 2460007 give col 3. Outside 0..numCols-1, such as when the header shows another week,
        // the highlight is left unchanged.
        int offset = v1.getFirstJulianDay() - h1.getFirstJulianDay();

        if (offset >= 0 && offset < h1.getNumCols()) {
            h1.setHightlightCol(offset);
            h1.updateTiles();
        }
    }

    /**
     * Registers the dateChangeReceiver; called from onResume.
     */
    private void registerDateChangeReceiver() {
        // Removing any earlier receiver first keeps a repeated onResume from registering twice.
        unregisterDateChangeReceiver();
        if (rootView != null) {
            dateChangeReceiver = CalendarUtils.setupTimeZoneBanner(rootView);
        }
    }

    /**
     * Unregisters the dateChangeReceiver; called from onPause.
     */
    private void unregisterDateChangeReceiver() {
        if (dateChangeReceiver != null) {
            Activity activity = getActivity();
            // The field is cleared after unregistering, so a second pause does nothing.
            activity.unregisterReceiver(dateChangeReceiver);
            dateChangeReceiver = null;
        }
    }
}
