/*
 * Base for multi-day schedule screens that page through time in a HorizontalSwitcher, where each
 * page is a ScheduleLayout2 holding a ScheduleView and a WeekHeader. Subclasses choose how many
 * days a page shows and build the pages. The nested listener builds pages, fills the incoming page
 * when the user swipes, and turns a finished swipe into goToDay. applyTime aligns a requested time
 * to the week start, stores it in currentDate, and either refills the current page or fills the
 * off-screen page and animates to it. loadInstances then queries events for the span starting at
 * currentDate, and a date-change receiver lives from onResume to onPause.
 */
package com.garrobex.calendar.ui.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import com.garrobex.calendar.R;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.settings.holiday.LunarCalendar;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.HorizontalSwitcher;
import com.garrobex.calendar.ui.schedule.tiles.ScheduleUtils;
import com.garrobex.common.logging.Logger;
import com.garrobex.theme.ThemeManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public abstract class BaseScheduleFragment2 extends AbstractScheduleFragment {

    /**
     * Holds the two ScheduleLayout2 pages; it stays null until onCreateView, so getScheduleView
     * and getWeekHeader return null before that.
     */
    protected HorizontalSwitcher pager;
    /**
     * Alpha read from the event_tile_alpha integer resource and passed to every tile bound by
     * bindEventTile and bindEventTileDetailed.
     */
    private int tileAlpha;
    /**
     * Week start handed to alignToWeekStart when applyTime aligns a requested date.
     */
    protected int firstDayOfWeek;
    /**
     * Week-aligned start of the page being shown; applyTime writes it, while scrollPages and
     * loadInstances read it.
     */
    private GregorianCalendar currentDate = new GregorianCalendar();
    /**
     * Receiver returned by setupTimeZoneBanner; it is non-null only between registration in
     * onResume and removal in onPause.
     */
    private BroadcastReceiver dateChangeReceiver;
    private View rootView;

    /**
     * The number of days that need to appear.
     * 
     * @return number of days.
     */
    protected abstract int getDaysPerPage();

    /**
     * Creates a week view to be used in the {@link HorizontalSwitcher}.
     * 
     * @param context
     * @return week view
     */
    protected abstract ScheduleLayout2 createPage(Context context);

    /**
     * One instance serves as the pager's page factory and switch-finish listener, and as
     * tile-click listener for both week headers.
     */
    protected class SchedulePageListener
            implements HorizontalSwitcher.OnSwitchFinishListener, HorizontalSwitcher.ViewSwitchListener,
            WeekHeader.OnTileClickListener {

        @Override
        public View makeView() {
            Activity activity = getActivity();
            View v = createPage(activity);
            v.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            return v;
        }

        @Override
        public void onSwitchNext(HorizontalSwitcher switcher, View v1, View v2) {
            // A forward swipe fills the incoming page with the week 7 days after currentDate;
            // onSwitchPrevious passes -7 for the week before.
            scrollPages(((ScheduleLayout2) v1), (ScheduleLayout2) v2, 7);
        }

        @Override
        public void onSwitchPrevious(HorizontalSwitcher switcher, View v1, View v2) {
            scrollPages(((ScheduleLayout2) v1), (ScheduleLayout2) v2, -7);
        }

        private void scrollPages(ScheduleLayout2 layout1, ScheduleLayout2 layout2, int offset) {
            // Works on a clone, so the swipe leaves currentDate itself unchanged.
            GregorianCalendar date = (GregorianCalendar) currentDate.clone();
            ScheduleView schedule1 = layout1.getSchedule();
            ScheduleView schedule2 = layout2.getSchedule();
            WeekHeader header2 = layout2.getHeader();

            // Example: currentDate on Monday the 3rd with offset 7 gives Monday the 10th; with -7
            // it gives Monday the 27th of a 31-day previous month.
            date.add(Calendar.DAY_OF_YEAR, offset);

            long t = date.getTimeInMillis();

            // setTarget is needed for loadEvents
            schedule2.setDateTarget(t);

            resetView(schedule2);
            resetHeader(header2);

            header2.setDateTarget(t);
            header2.updateTiles();

            loadEvents(schedule2, t);
            loadHeaderEvents(header2, t);
            syncViews(schedule1, schedule2);
        }

        @Override
        public void onSwitchFinished(HorizontalSwitcher switcher, View v1, View v2,
                boolean childrenManagedByAnimation) {
            // No navigation is sent when the animation did not manage the children; the log
            // message ties this to switches started by a jump.
            if (!childrenManagedByAnimation) {
                Logger.log("BaseScheduleFragment", "not triggering a sendEvent; we may have came from one");
            } else {
                ScheduleView schedule2 = ((ScheduleLayout2) v2).getSchedule();

                if (v1 != null) {
                    ScheduleView schedule1 = ((ScheduleLayout2) v1).getSchedule();

                    // When v1 is null this same-day check is skipped and goToDay runs for the new
                    // page.
                    int currentDayJulianDay = schedule1.getFirstJulianDay();
                    int newDayJulianDay = schedule2.getFirstJulianDay();
                    // skip processing for switches that are actually on the
                    // same page
                    if (currentDayJulianDay == newDayJulianDay) {
                        Logger.log("BaseScheduleFragment", "not switching views; same Julian day (%d)",
                                schedule1.getFirstJulianDay());
                        return;
                    }
                }

                // use the first julian day of the new page
                int newJulianDay = schedule2.getFirstJulianDay();
                // goToDay gets 7 as its second argument here, where the day fragment passes 1.
                goToDay(newJulianDay, 7);
            }
        }

        @Override
        public void onTileClick(DayOfWeekTile tile, int col) {
            // The column counts from the current header's first day: first Julian day 2460000 and
            // col 3 give 2460003.
            int newJulianDay = getWeekHeader(/* current */true).getFirstJulianDay() + col;
            Logger.log("BaseScheduleFragment", "click col=%d jul=%d", col, newJulianDay);
            // A tile click sends a go-to event for that single day instead of calling goToDay as
            // the swipe path does.
            sendGoToEvent(newJulianDay, 1, 2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // The superclass runs first, before any views of this fragment exist.
        super.onCreateView(inflater, container, savedInstance);

        Activity activity = getActivity();
        Resources res = activity.getResources();
        ThemeManager themeManager = ThemeManager.getInstance(activity);
        // The today background comes from the active theme, with light_backgroundColourToday as
        // the fallback resource.
        int tileArgb = themeManager.getThemeColor(activity, R.attr.backgroundColourToday,
                R.color.light_backgroundColourToday);

        SchedulePageListener schedulePageListener = new SchedulePageListener();

        tileAlpha = res.getInteger(R.integer.event_tile_alpha);

        // Inflated without a parent; the root is kept so the date-change receiver can be set up on
        // it in onResume.
        rootView = inflater.inflate(R.layout.schedule_week_fragment, null);
        pager = (HorizontalSwitcher) rootView.findViewById(R.id.switcher);
        // The listener is installed as factory and finish listener before the pages are read
        // below, because the getters cast the pager's current and next views.
        pager.setFactory(schedulePageListener);
        pager.setOnSwitchFinishListener(schedulePageListener);

        ScheduleView v1 = getScheduleView(true);
        ScheduleView v2 = getScheduleView(false);
        WeekHeader h1 = getWeekHeader(true);
        WeekHeader h2 = getWeekHeader(false);
        v1.setTodayARGB(tileArgb);
        v2.setTodayARGB(tileArgb);

        // Both headers get the subclass's column count so either page can be the one shown.
        h1.setNumCols(getDaysPerPage());
        h2.setNumCols(getDaysPerPage());

        h1.setTileClickListener(schedulePageListener);
        h2.setTileClickListener(schedulePageListener);

        // A short event tile layout is handed to setupViews; the day fragment passes the long one.
        View eventTileView = inflater.inflate(R.layout.new_event_tile_short, null);
        setupViews(activity, eventTileView, savedInstance);
        return rootView;
    }

    @Override
    public void onResume() {
        // Read on every resume so a lunar setting changed while paused shows up; both pages get it
        // because either may be switched in next.
        final boolean showLunarCalendar = LunarCalendar.isLunarEnabled(getActivity());
        ((ScheduleLayout2) pager.getCurrentView()).setShowLunarCalendar(showLunarCalendar);
        ((ScheduleLayout2) pager.getNextView()).setShowLunarCalendar(showLunarCalendar);

        // Registered before super.onResume and removed in onPause before super.onPause, so each
        // resume is paired with one pause.
        registerDateChangeReceiver();
        super.onResume();
    }

    @Override
    public void onPause() {
        unregisterDateChangeReceiver();
        super.onPause();
    }

    @Override
    public ScheduleView getScheduleView(boolean current) {
        if (pager != null) {
            // true selects the page on screen, false the off-screen page that the next switch
            // brings in.
            return (current ? (ScheduleLayout2) pager.getCurrentView() : (ScheduleLayout2) pager
                    .getNextView()).getSchedule();
        }
        return null;
    }

    @Override
    public WeekHeader getWeekHeader(boolean current) {
        if (pager != null) {
            return (current ? (ScheduleLayout2) pager.getCurrentView() : (ScheduleLayout2) pager
                    .getNextView()).getHeader();
        }

        return null;
    }

    @Override
    protected void applyPosition(long utcMillis, int detailLevel) {
        // The millisecond position becomes a Time in the device's default zone and goes through
        // onScheduleChanged; detailLevel is only logged.
        LogUtils.debug("BaseScheduleFragment", "onNewPosition UTCMillis=%d detailLevel=%d", utcMillis, detailLevel);
        Time t = new Time();
        t.set(utcMillis);
        onScheduleChanged(getActivity(), t, false, true);
    }

    @Override
    protected void applyTime(Time t, boolean scrollToTime, boolean animate, boolean forceReset) {
        // current schedule view
        Time newDateTime = new Time(t);
        // Julian day of the page now shown, compared below with the week-aligned target.
        int currentJulianDay = getScheduleView(true).getFirstJulianDay();

        // create our own version of the event date; aligned to the week start
        ScheduleUtils.alignToWeekStart(newDateTime, firstDayOfWeek);
        long newDate = newDateTime.normalize(false);
        // currentDate takes the aligned week start, which loadInstances later uses as the query
        // start.
        currentDate.setTimeInMillis(newDate);

        // keep the hour information here; the date stays aligned
        // to the first day of the week
        newDateTime.hour = t.hour;
        // obtain a julian day based on this date
        int newDateJulianDay = Time.getJulianDay(newDate, newDateTime.gmtoff);

        // When the aligned week equals the shown one, the current page is picked and refilled only
        // on forceReset; otherwise the off-screen page is filled and slid in.
        boolean currentMatch = newDateJulianDay == currentJulianDay;

        if (forceReset || !currentMatch) {
            ScheduleView v = getScheduleView(currentMatch);
            WeekHeader h = getWeekHeader(currentMatch);

            // reset, set, and load events into the schedule
            resetView(v);
            v.setDateTarget(newDate);

            // reset, set, and load events into the week header
            resetHeader(h);
            h.setDateTarget(newDate);
            h.updateTiles();

            loadEvents(v, newDate);
            loadHeaderEvents(h, newDate);

            // animate the scroll if we were on another page
            if (!currentMatch) {
                // Slides forward when the target week is later: target day 2460007 over shown day
                // 2460000 animates forward, the reverse animates back.
                pager.animateForward(newDateJulianDay > currentJulianDay);
                syncViews(getScheduleView(true), v);
            }
        }

        if (!scrollToTime) {
            // this is the current view
            ScheduleView v = getScheduleView(true);
            // Offset is the hour times the cell height: hour 9 with 60-pixel cells gives y=540. It
            // runs only when scrollToTime is false.
            int newY = t.hour * v.getCellHeight();

            postScroll(v, newY, !animate);
        }

        // The superclass runs last, after both page content and scroll position are updated.
        super.applyTime(t, scrollToTime, animate, forceReset);
    }

    @Override
    protected void loadInstances(CalendarController controller) {
        // Queries from the aligned start in the user's time zone to the start of the page's last
        // day plus one minute: a 7-day page from Monday 00:00 ends at Sunday 00:01.
        long newDate = currentDate.getTimeInMillis();
        TimeZone tz = UserTimezone.getCurrentOrCreate(getActivity()).getTimeZone();

        Calendar c1 = new GregorianCalendar(tz);
        Calendar c2 = new GregorianCalendar(tz);

        c1.setTimeInMillis(newDate);
        c2.setTimeInMillis(newDate);

        c2.add(Calendar.DAY_OF_MONTH, getDaysPerPage() - 1);
        c2.add(Calendar.MINUTE, 1);

        long flags = 20L;

        // the page spans two months, so the query needs the extra month flag
        final int month1 = c1.get(Calendar.MONTH);
        final int month2 = c2.get(Calendar.MONTH);
        // Example: a week from 29 January to 4 February gives months 0 and 1, so the extra bit is
        // set.
        if (month1 != month2) {
            flags |= 0x10000L;
        }

        controller.postEventWithComponent(this, 1024L, -1L, -1L, c1, c2, 0,
                flags, null, null);
    }

    @Override
    protected void bindEventTile(AbstractInstance instance, EventTileView tile) {
        // Plain and detailed tiles bind the same way here, both with 0 as the last argument.
        ScheduleUtils.bindEntityTile(instance, tile, tileAlpha, 0);
    }

    @Override
    protected void bindEventTileDetailed(AbstractInstance instance, EventTileView tile) {
        ScheduleUtils.bindEntityTile(instance, tile, tileAlpha, 0);
    }

    /**
     * Registers the dateChangeReceiver; called from onResume.
     */
    private void registerDateChangeReceiver() {
        // Removing any earlier receiver first keeps a repeated onResume from registering a second
        // one.
        unregisterDateChangeReceiver();
        // With no root view nothing is registered, so onPause has nothing to remove.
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
            // The field is cleared after unregistering, so a second pause does not unregister
            // again.
            activity.unregisterReceiver(dateChangeReceiver);
            dateChangeReceiver = null;
        }
    }
}
