/*
 * Shows a vertically scrolling list of months in a RecyclerView, with a row of weekday labels
 * above it; landscape uses a two-column grid with a second set of labels, and other orientations
 * use a single column. MonthSettings keeps a snapshot of the settings that affect drawing: current
 * day, locale, first weekday, time zone, font scale, lunar options and busy indicator. onResume
 * refreshes that snapshot, and when anything changed it clears the static cell caches, rebuilds
 * the header, replaces the adapter and scrolls back to the current month. Controller events of
 * type 32 scroll the list to the selected date. The snapshot and the adapter's window state
 * survive recreation through a Bundle, and the time-zone banner receiver lives only between
 * onResume and onPause.
 */
package com.garrobex.calendar.ui.oldmonth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.CalendarUtils;
import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.settings.holiday.LunarCalendar;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.base.AbstractHomeFragment;
import com.garrobex.calendar.ui.oldmonth.dayofmonth.DayOfMonthCell;
import com.garrobex.calendar.ui.oldmonth.dayofmonth.DayOfMonthView;
import com.garrobex.calendar.ui.settings.BusyIndicatorActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class MonthFragment extends AbstractHomeFragment implements View.OnTouchListener,
        CalendarController.EventHandler {

    /**
     * Bundle keys are these constant names turned into text by String.valueOf, e.g. "FONT_SCALE",
     * so renaming a constant stops state saved under the old name from being read back.
     */
    public enum BundleKey {
        ADAPTER_STATE,
        CURRENT_DAY,
        LOCALE_COUNTRY,
        LOCALE_LANGUAGE,
        LOCALE_VARIANT,
        FIRST_DAY_OF_WEEK,
        TIMEZONE_ID,
        FONT_SCALE,
        SHOW_LUNAR_CALENDAR,
        LUNAR_CALENDAR_CHARACTER_SET,
        LUNAR_CALENDAR_HOLIDAY_SET,
        BUSY_INDICATOR,
    }

    /**
     * Chosen from screen orientation by updateLayoutManager; the grid variant also shows the
     * second row of seven weekday labels.
     */
    public enum LayoutType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    /**
     * Each setter stores a new value only when it differs from the held one and then raises
     * changed. isChanged reads and clears that flag, so one refresh round needs exactly one
     * isChanged call.
     */
    private class MonthSettings {
        private SharedPreferences preferences;
        /**
         * Starts at the default locale so the first updateLocale on a fresh instance compares
         * against a real value instead of null.
         */
        private Locale locale = Locale.getDefault();
        private boolean changed = false;

        private DateKey currentDay;
        private int firstDayOfWeek;
        private String timeZoneId;
        private float fontScale;
        private boolean showLunarCalendar;
        private String lunarCharacterSet;
        private String lunarHolidaySet;
        private int busyIndicator;

        /**
         * A non-null bundle restores every field as saved and leaves changed false; otherwise each
         * field is read live and the flag is cleared afterwards.
         */
        public MonthSettings(Context context, Bundle savedInstanceState) {
            preferences = Preferences.getSharedPreferences(context);
            if (savedInstanceState != null) {
                String language = savedInstanceState.getString(String.valueOf(BundleKey
                        .LOCALE_LANGUAGE));
                // Missing locale parts become empty strings because the Locale constructor does
                // not accept null arguments.
                if (language == null) {
                    language = "";
                }

                String country = savedInstanceState.getString(String.valueOf(BundleKey
                        .LOCALE_COUNTRY));
                if (country == null) {
                    country = "";
                }

                String variant = savedInstanceState.getString(String.valueOf(BundleKey
                        .LOCALE_VARIANT));

                if (variant == null) {
                    variant = "";
                }

                // Reads back the text that onSaveInstanceState wrote with
                // String.valueOf(currentDay).
                currentDay = new DateKey(savedInstanceState.getString(String.valueOf(BundleKey
                        .CURRENT_DAY)));
                locale = new Locale(language, country, variant);
                firstDayOfWeek = savedInstanceState.getInt(String.valueOf(BundleKey
                        .FIRST_DAY_OF_WEEK));
                timeZoneId = savedInstanceState.getString(String.valueOf(BundleKey.TIMEZONE_ID));
                // With no saved zone, falls back to the zone of a new GregorianCalendar, which is
                // the device default zone.
                if (timeZoneId == null) {
                    timeZoneId = new GregorianCalendar(locale).getTimeZone().getID();
                }
                // Absent keys yield Bundle defaults (0, 0f, null), so a missing font scale of 0f
                // differs from any live scale such as 1.0f and makes the next onResume report a
                // change.
                fontScale = savedInstanceState.getFloat(String.valueOf(BundleKey.FONT_SCALE));
                showLunarCalendar = savedInstanceState.getBoolean(String.valueOf(BundleKey
                        .SHOW_LUNAR_CALENDAR), false);
                lunarCharacterSet = savedInstanceState.getString(String.valueOf(BundleKey
                        .LUNAR_CALENDAR_CHARACTER_SET));
                lunarHolidaySet = savedInstanceState.getString(String.valueOf(BundleKey
                        .LUNAR_CALENDAR_HOLIDAY_SET));
                busyIndicator = savedInstanceState.getInt(String.valueOf(BundleKey
                        .BUSY_INDICATOR));

            } else {

                // On a fresh instance every setter fires, because the fields still hold their
                // initial defaults, which is why changed is reset just below.
                updateCurrentDay(context);
                updateLocale();
                updateFirstDayOfWeek();
                updateTimeZone();
                updateFontScale(context);
                updateShowLunarCalendar(context);
                updateLunarCharacterSet(context);
                updateLunarHolidaySet(context);
                updateBusyIndicator();
                changed = false;
            }
        }

        /**
         * Read-and-clear: a second call in a row returns false even if the first returned true.
         */
        public boolean isChanged() {
            boolean tmp = changed;
            changed = false;
            return tmp;
        }

        public int getFirstDayOfWeek() {
            return firstDayOfWeek;
        }

        /**
         * Takes the date in the user's chosen time zone, so passing midnight between two resumes
         * makes setCurrentDay see a new key and triggers a rebuild.
         */
        public void updateCurrentDay(Context context) {
            setCurrentDay(new DateKey(new GregorianCalendar(UserTimezone.getCurrentOrCreate(context)
                    .getTimeZone())));
        }

        public void updateLocale() {
            setLocale(Locale.getDefault());
        }

        public void updateFirstDayOfWeek() {
            setFirstDayOfWeek(Preferences.getFirstDayOfWeek(getActivity()));
        }

        /**
         * When the device-zone preference is on (the default), the device zone is used; otherwise
         * the stored custom id is used, and it falls back to the device zone if nothing is stored.
         */
        public void updateTimeZone() {
            boolean isDeviceTZEnabled = preferences.getBoolean("preferences_device_tz_enabled",
                    true);

            String defaultTimeZoneId = new GregorianCalendar(locale).getTimeZone().getID();
            String customTimeZoneId = preferences.getString("preferences_custom_tz",
                    defaultTimeZoneId);

            if (isDeviceTZEnabled) {
                setTimeZoneId(defaultTimeZoneId);
            } else {
                setTimeZoneId(customTimeZoneId);
            }
        }

        public void updateFontScale(Context context) {
            setFontScale(context.getResources().getConfiguration().fontScale);
        }

        public void updateShowLunarCalendar(Context context) {
            setShowLunarCalendar(LunarCalendar.isLunarEnabled(context));
        }

        public void updateLunarCharacterSet(Context context) {
            setLunarCharacterSet(LunarCalendar.getCharacterSet(context));
        }

        public void updateLunarHolidaySet(Context context) {
            setLunarHolidaySet(LunarCalendar.getHolidaySet(context));
        }

        public void updateBusyIndicator() {
            setBusyIndicator(BusyIndicatorActivity.getStoredChoice(preferences));
        }

        /**
         * this.currentDay starts null, so the first call always stores the new key and raises the
         * flag.
         */
        private void setCurrentDay(DateKey currentDay) {
            if (!currentDay.equals(this.currentDay)) {
                changed = true;
                this.currentDay = currentDay;
            }
        }

        private void setLocale(Locale locale) {
            if (!locale.equals(this.locale)) {
                changed = true;
                this.locale = locale;
            }
        }

        private void setFirstDayOfWeek(int day) {
            if (day != firstDayOfWeek) {
                changed = true;
                this.firstDayOfWeek = day;
            }
        }

        /**
         * TextUtils.equals treats two nulls as equal, so a null id that stays null is not reported
         * as a change.
         */
        private void setTimeZoneId(String timeZoneId) {
            if (!TextUtils.equals(timeZoneId, this.timeZoneId)) {
                changed = true;
                this.timeZoneId = timeZoneId;
            }
        }

        /**
         * Exact float comparison: any difference in scale, however small, counts as a change.
         */
        private void setFontScale(float fontScale) {
            if (fontScale != this.fontScale) {
                changed = true;
                this.fontScale = fontScale;
            }
        }

        private void setShowLunarCalendar(boolean showLunarCalendar) {
            if (showLunarCalendar != this.showLunarCalendar) {
                changed = true;
                this.showLunarCalendar = showLunarCalendar;
            }
        }

        /**
         * Lunar set strings may be null; TextUtils.equals compares them without throwing.
         */
        private void setLunarCharacterSet(String lunarCharacterSet) {
            if (!TextUtils.equals(lunarCharacterSet, this.lunarCharacterSet)) {
                changed = true;
                this.lunarCharacterSet = lunarCharacterSet;
            }
        }

        private void setLunarHolidaySet(String lunarHolidaySet) {
            if (!TextUtils.equals(lunarHolidaySet, this.lunarHolidaySet)) {
                changed = true;
                this.lunarHolidaySet = lunarHolidaySet;
            }
        }

        private void setBusyIndicator(int busyIndicator) {
            if (busyIndicator != this.busyIndicator) {
                changed = true;
                this.busyIndicator = busyIndicator;
            }
        }
    }

    private static final String TAG = "MonthFragmentDeprecated";
    private View rootView;
    private MonthAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LayoutType layoutType;

    private MonthSettings settings;
    private ViewGroup weekdayHeaderContainer;
    /**
     * Holds the second set of seven weekday labels, which are attached to the header only while
     * the grid layout is active.
     */
    private List<TextView> weekdayHeaderViews = new ArrayList<>(7);
    private BroadcastReceiver timeChangeReceiver;

    /**
     * Mask and the check in handleEvent use the same value, so only events of that single type are
     * handled.
     */
    @Override
    public long getEventMask() {
        return 32L;
    }

    @Override
    public void handleEvent(Context context, CalendarController.EventInfo eventInfo) {
        // Events arriving before the adapter exists are ignored rather than queued.
        if (eventInfo.eventType == 32L) {
            if (adapter == null) {
                return;
            }
            GregorianCalendar selectedDate = new GregorianCalendar();
            selectedDate.setTimeInMillis(eventInfo.selectedTime.getTimeInMillis());
            // When attendeeStatus has bit 2 set and bit 8 clear, the day-of-month field is cleared
            // before the date is handed to the adapter, as scrollToToday does.
            if ((eventInfo.attendeeStatus & 2L) != 0L && (eventInfo.attendeeStatus & 8L) == 0L) {
                selectedDate.clear(Calendar.DAY_OF_MONTH);
            }
            adapter.scrollToDate(recyclerView, selectedDate);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Set to null in order to force creating them again
        DayOfMonthView.lunarEnabled = null;
        // These caches are static fields, so they are shared by every cell view and must be
        // cleared before new cells are bound.
        DayOfMonthCell.settingsGroup = null;
        DayOfMonthCell.settingsKey = null;
        DayOfMonthView.decoratorStyle = null;

        Context context = inflater.getContext();
        // Settings must exist before createWeekdayHeader, which reads the first weekday from them,
        // and rootView must be inflated before the header container is looked up.
        settings = new MonthSettings(context, savedInstanceState);
        rootView = inflater.inflate(R.layout.month_fragment_deprecated, container, false);
        rootView.setOnTouchListener(this);
        recyclerView = (RecyclerView) rootView.findViewById(R.id
                .month_fragment_recycler_view);

        createWeekdayHeader(inflater);

        // Passing the saved bundle lets the adapter restore its window state from the
        // ADAPTER_STATE entry.
        initAdapter(context, savedInstanceState);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        // Runs after onCreateView, so the adapter exists when setLayoutType calls
        // attachLayoutManager.
        updateLayoutManager(activity);
        recyclerView.setOnTouchListener(this);
        scrollToToday(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        // Each update runs even after an earlier one has changed a value; any of them sets the
        // shared flag that isChanged reads below.
        settings.updateCurrentDay(activity);
        settings.updateLocale();
        settings.updateFirstDayOfWeek();
        settings.updateTimeZone();
        settings.updateFontScale(activity);
        settings.updateShowLunarCalendar(activity);
        settings.updateLunarCharacterSet(activity);
        settings.updateLunarHolidaySet(activity);
        settings.updateBusyIndicator();

        if (settings.isChanged()) {
            LogUtils.debug(TAG, "update");
            // Set to null in order to force creating them again after changing preferences
            DayOfMonthView.lunarEnabled = null;
            DayOfMonthCell.settingsGroup = null;
            DayOfMonthCell.settingsKey = null;
            DayOfMonthView.decoratorStyle = null;

            // Rebuilding the header resets layoutType to null, which makes updateLayoutManager
            // below create a fresh layout manager for the new adapter.
            createWeekdayHeader(activity.getLayoutInflater());
            // The old adapter's listeners are removed before initAdapter adds the new adapter's
            // listeners, so the RecyclerView does not keep delivering scroll and touch events to
            // the replaced adapter.
            adapter.stopWatching();
            recyclerView.removeOnScrollListener(adapter.getScrollListener());
            recyclerView.removeOnItemTouchListener(adapter.getTouchListener());
            // A null bundle makes the new adapter start without the saved window state, since that
            // state belongs to the old settings.
            initAdapter(activity, null);
            updateLayoutManager(activity);
            scrollToToday(activity);
        }
        // Registered on every resume and paired with the unregister in onPause.
        registerTimeReceiver();
    }

    @Override
    public void onPause() {
        unregisterTimeReceiver();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Stops the adapter's watching when the view hierarchy goes away; onResume does the same
        // for an adapter it replaces.
        adapter.stopWatching();
        super.onDestroyView();
    }


    @Override
    public void onDeregistered() {
        // Nothing to do
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        return recyclerView.onTouchEvent(ev);
    }


    /**
     * Does nothing if a layout manager exists and the type is unchanged. The grid uses two columns
     * and appends the seven extra labels, so the header holds 14 labels, one week per column; the
     * linear layout removes them again. Either way the new manager is handed to the adapter.
     */
    public void setLayoutType(LayoutType layoutType) {
        if (layoutManager == null || layoutType != this.layoutType) {
            switch (layoutType) {
                case GRID_LAYOUT_MANAGER:
                    layoutManager = new GridLayoutManager(getActivity(), 2);
                    this.layoutType = LayoutType.GRID_LAYOUT_MANAGER;
                    for (TextView view : weekdayHeaderViews) {
                        weekdayHeaderContainer.addView(view);
                    }
                    break;
                default:
                    layoutManager = new LinearLayoutManager(getActivity());
                    this.layoutType = LayoutType.LINEAR_LAYOUT_MANAGER;
                    for (TextView view : weekdayHeaderViews) {
                        weekdayHeaderContainer.removeView(view);
                    }
                    break;
            }
            adapter.attachLayoutManager(layoutManager);
        }
    }

    @Override
    protected void applyPosition(long utcMillis, int detailLevel) {
        // Only logs the requested position; the list is not moved here.
        LogUtils.debug(TAG, "onNewPosition UTCMillis=%d detailLevel=%d", utcMillis, detailLevel);
    }

    /**
     * Saves the adapter's window state plus every MonthSettings field, under the keys
     * MonthSettings reads back on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBundle(String.valueOf(BundleKey.ADAPTER_STATE), adapter.saveWindowState());
        outState.putString(String.valueOf(BundleKey.CURRENT_DAY), String.valueOf(settings
                .currentDay));
        outState.putString(String.valueOf(BundleKey.LOCALE_LANGUAGE), settings.locale
                .getLanguage());
        outState.putString(String.valueOf(BundleKey.LOCALE_COUNTRY), settings.locale.getCountry());
        outState.putString(String.valueOf(BundleKey.LOCALE_VARIANT), settings.locale.getVariant());
        outState.putInt(String.valueOf(BundleKey.FIRST_DAY_OF_WEEK), settings.getFirstDayOfWeek());
        outState.putString(String.valueOf(BundleKey.TIMEZONE_ID), settings.timeZoneId);
        outState.putFloat(String.valueOf(BundleKey.FONT_SCALE), settings.fontScale);
        outState.putBoolean(String.valueOf(BundleKey.SHOW_LUNAR_CALENDAR), settings
                .showLunarCalendar);
        outState.putString(String.valueOf(BundleKey.LUNAR_CALENDAR_CHARACTER_SET), settings
                .lunarCharacterSet);
        outState.putString(String.valueOf(BundleKey.LUNAR_CALENDAR_HOLIDAY_SET), settings
                .lunarHolidaySet);
        outState.putInt(String.valueOf(BundleKey.BUSY_INDICATOR), settings.busyIndicator);
    }

    @Override
    public View getTodayView() {
        return adapter.getTodayView();
    }

    /**
     * Builds 14 labels starting at the configured first weekday: the first seven go straight into
     * the header, and the remaining seven are kept for the grid layout. It returns early when the
     * inflated layout has no header container.
     */
    private void createWeekdayHeader(LayoutInflater inflater) {
        weekdayHeaderContainer = (ViewGroup) rootView.findViewById(R.id
                .month_fragment_weekday_header_container);
        if (weekdayHeaderContainer == null) {
            return;
        }
        weekdayHeaderContainer.removeAllViews();

        // Forced left-to-right so the labels keep the order in which they are generated, even in
        // right-to-left locales.
        weekdayHeaderContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        Context context = getActivity();
        Resources resources = context.getResources();

        int normalColor = resources.getColor(R.color.month_day_names_color);
        int weekendColor = resources.getColor(R.color.month_weekend);
        Typeface commonTypeface = Typeface.create(resources.getString(R.string
                .week_header_font), Typeface.NORMAL);

        String weekDayLabelPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), context
                .getString(R.string.month_fragment_week_day_label_pattern));
        String weekDayDescriptionPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(),
                context.getString(R.string.month_fragment_week_day_description_pattern));

        GregorianCalendar date = new GregorianCalendar();
        // Only the weekday changes; which week the date falls in does not matter, because only
        // weekday names are formatted.
        date.set(GregorianCalendar.DAY_OF_WEEK, settings.getFirstDayOfWeek());
        weekdayHeaderViews.clear();
        for (int i = 0; i < 7 * 2; i += 1) {
            TextView textView = (TextView) inflater.inflate(R.layout
                    .month_fragment_weekday_header_template, weekdayHeaderContainer, false);
            textView.setTypeface(commonTypeface);
            textView.setText(DateFormat.format(weekDayLabelPattern, date).toString());
            textView.setContentDescription(DateFormat.format(weekDayDescriptionPattern, date));
            int dayOfWeek = date.get(GregorianCalendar.DAY_OF_WEEK);
            // Saturday and Sunday get the weekend colour whatever the locale's own weekend is.
            if (dayOfWeek == GregorianCalendar.SATURDAY || dayOfWeek == GregorianCalendar.SUNDAY) {
                textView.setTextColor(weekendColor);
            } else {
                textView.setTextColor(normalColor);
            }
            if(i >= 7) {
                weekdayHeaderViews.add(textView);
            } else {
                weekdayHeaderContainer.addView(textView);
            }

            // roll wraps within the week instead of carrying into the next field, e.g. with Monday
            // first: Mon, Tue, …, Sat, then Sun (7 rolls to 1), then Monday again for the second
            // set.
            date.roll(GregorianCalendar.DAY_OF_WEEK, 1);
        }
        // Forces the next setLayoutType call to rebuild even for an unchanged type, so the new
        // label views are attached or left out to match the layout.
        layoutType = null;
    }

    /**
     * Each call creates a new adapter and adds its scroll and touch listeners; callers replacing
     * an adapter must remove the previous listeners first, as onResume does.
     */
    private void initAdapter(Context context, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            adapter = new MonthAdapter(context, savedInstanceState.getBundle(String.valueOf
                    (BundleKey.ADAPTER_STATE)));
        } else {
            adapter = new MonthAdapter(context, null);
        }
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(adapter.getScrollListener());
        recyclerView.addOnItemTouchListener(adapter.getTouchListener());
    }

    /**
     * Landscape selects the two-column grid; portrait and any other orientation select the single
     * column.
     */
    private void updateLayoutManager(Context context) {
        if (context.getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_LANDSCAPE) {
            setLayoutType(LayoutType.GRID_LAYOUT_MANAGER);
        } else {
            setLayoutType(LayoutType.LINEAR_LAYOUT_MANAGER);
        }
    }

    /**
     * Uses the controller's current time rather than the system clock, and clears the day-of-month
     * field before scrolling, as handleEvent does for some events.
     */
    private void scrollToToday(Context context) {
        GregorianCalendar today = new GregorianCalendar();
        today.setTimeInMillis(CalendarController.getInstance(context).getCurrentTime()
                .getTimeInMillis());
        today.clear(Calendar.DAY_OF_MONTH);
        adapter.scrollToDate(recyclerView, today);
    }

    /**
     * Unregisters any existing receiver first, so repeated calls leave at most one registered.
     */
    private void registerTimeReceiver() {
        unregisterTimeReceiver();
        if (rootView != null) {
            timeChangeReceiver = CalendarUtils.setupTimeZoneBanner(rootView);
        }
    }

    /**
     * Clears the field after unregistering, so a second call does nothing instead of unregistering
     * twice.
     */
    private void unregisterTimeReceiver() {
        if (timeChangeReceiver != null) {
            getActivity().unregisterReceiver(timeChangeReceiver);
            timeChangeReceiver = null;
        }
    }
}
