package com.garrobex.calendar.ui.agenda;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.dataloader.cache.instances.DailyInstances;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.event.EditEventActivity;
import com.garrobex.calendar.settings.holiday.LunarCalendar;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.telemetry.TelemetryUtils;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.theme.ThemeManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * View for a single day, created and bound by {@link AgendaAdapter}.
 */
public class DailyAgendaView extends LinearLayoutCompat {

    /**
     * Rows are reused by AgendaAdapter, so every setter below overwrites all the state it touches
     * rather than relying on defaults.
     */
    private static final String LOG_TAG = "DailyAgendaView";

    /**
     * Defines the mode to use when no instances were found for the date set on this that will determine
     * whether the empty view will be visible or not.
     */
    public enum EmptyViewMode {

        /**
         * This mode will always show the empty view, independently from whether this
         * view is set to a past date, today or a future one.
         */
        SHOW_ALWAYS,

        /**
         * This mode will never show the empty view.
         */
        SHOW_NEVER,

        /**
         * Will show the empty view only if the date of this view is today.
         */
        SHOW_EMPTY_TODAY
    }

    /**
     * Read by rebuildInstanceViews to decide whether an empty day shows emptyBody with its date or
     * collapses; it is set only in the constructor.
     */
    private EmptyViewMode emptyViewMode;

    /**
     * Main view that will be visible if no events were found for this date.
     */
    private final View emptyBody;

    /**
     * Container holding the date; offset while scrolling so the date stays in view.
     */
    private final View dateContainer;

    /**
     * Container for the day's date.
     */
    private final View dayContainer;

    /**
     * View used to display the date's number.
     */
    private final TextView dateNumberText;

    /**
     * View used to display the date's day of week.
     */
    private final TextView dayOfWeekText;

    /**
     * View used to display the date's lunar calendar date.
     */
    private final TextView lunarText;

    /**
     * Marker shown on the row that represents the current day.
     */
    private final View todayMarker;

    /**
     * Container for the date's month and the date's year.
     */
    private final View monthHeader;

    /**
     * View used to display the date's month.
     */
    private final TextView monthText;

    /**
     * View used to display the date's year.
     */
    private final TextView yearText;

    /**
     * Header used to show the week that starts on this date.
     */
    private final View weekHeader;

    /**
     * View used to show the week number.
     */
    private final TextView weekNumText;

    /**
     * View used to show the week's date range.
     */
    private final TextView weekRangeText;

    /**
     * Contains all the {@link AgendaInstanceTile} used to render the {@link AbstractInstance} set on this view,
     * followed by the {@link #addEventItem} when neither header is shown.
     *
     * <p>
     *     This container is hidden when no instances are set. Its views are removed and rebuilt
     *     whenever the instances change.
     * </p>
     */
    private final ViewGroup instancesContainer;

    /**
     * Item to add a new event; appended after the instances when neither header is shown.
     */
    private final View addEventItem;

    /**
     * Supplied by the caller, or when null derived from the locale's best pattern for the resource
     * skeletons.
     */
    private final String dateNumberFormat;
    private final String dayOfWeekFormat;

    /**
     * The current-year pattern is used when the date's year equals the current year in the user
     * time zone, the other one otherwise.
     */
    private final String contentDescriptionFormat;
    private final String currentYearContentDescriptionFormat;

    /**
     * Contains all {@link AbstractInstance} this was configured with.
     */
    private final List<AbstractInstance> instances;

    /**
     * Pixel size used as the today marker's top offset and as extra bottom padding on a tile so
     * the marker is not cropped.
     */
    private final int separatorCircleDiameter;

    /**
     * Never null after construction, because the constructor sets today's date and setDate rejects
     * null.
     */
    private DateKey currentDate;

    /**
     * When either flag is set, addEventItem is not appended and the today marker sits at y 0
     * instead of below the separator circle.
     */
    private boolean showMonthHeader;
    private boolean showWeekHeader;

    public DailyAgendaView(Context context) {
        this(context, null);
    }

    public DailyAgendaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DailyAgendaView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, 0, null, null);
    }

    /**
     * Headers default to shown and the empty view to today only.
     */
    public DailyAgendaView(Context context, AttributeSet attrs, int defStyleAttr, String dateNumberFormat, String dayOfWeekFormat) {
        this(context, attrs, defStyleAttr, dateNumberFormat, dayOfWeekFormat, true, true, EmptyViewMode.SHOW_EMPTY_TODAY);
    }

    public DailyAgendaView(Context context, AttributeSet attrs, int defStyleAttr, String dateNumberFormat, String dayOfWeekFormat, boolean showMonthHeader, boolean showWeekHeader, EmptyViewMode emptyViewMode) {
        super(context, attrs, defStyleAttr);

        instances = new ArrayList<>();

        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Attached to this view, so the lookups below find the children inside it.
        View contentView = layoutInflater.inflate(R.layout.daily_agenda_view, this, true);

        emptyBody = contentView.findViewById(R.id.daily_agenda_view_empty_body);
        dateContainer = contentView.findViewById(R.id.daily_agenda_view_date_container);
        dayContainer = contentView.findViewById(R.id.daily_agenda_view_day_container);
        dateNumberText = (TextView) contentView.findViewById(R.id.daily_agenda_view_date_number_text);
        dayOfWeekText = (TextView) contentView.findViewById(R.id.daily_agenda_view_day_of_week_text);
        lunarText = (TextView) contentView.findViewById(R.id.daily_agenda_view_lunar_text);
        instancesContainer = (ViewGroup) contentView.findViewById(R.id.daily_agenda_view_instances);
        todayMarker = findViewById(R.id.daily_agenda_view_today_marker);

        weekHeader = findViewById(R.id.daily_agenda_view_week_header);
        weekNumText = (TextView) findViewById(R.id.daily_agenda_view_week_num);
        weekRangeText = (TextView) findViewById(R.id.daily_agenda_view_week_range);

        monthHeader = findViewById(R.id.daily_agenda_view_month_header);
        monthText = (TextView) findViewById(R.id.daily_agenda_view_month);
        yearText = (TextView) findViewById(R.id.daily_agenda_view_year);

        // Inflated without attaching, because rebuildInstanceViews adds it to instancesContainer
        // only when neither header is shown.
        addEventItem = layoutInflater.inflate(R.layout.daily_agenda_view_add_event_item, this, false);
        addEventItem.setOnClickListener(newEventClickListener);

        final Locale defaultLocale = Locale.getDefault();
        contentDescriptionFormat = DateFormat.getBestDateTimePattern(defaultLocale, context.getString(R.string.date_view_content_description_format_skeleton));
        currentYearContentDescriptionFormat = DateFormat.getBestDateTimePattern(defaultLocale, context.getString(R.string.date_view_content_description_format_skeleton_current_year));

        separatorCircleDiameter = (int) context.getResources().getDimension(R.dimen.daily_agenda_view_separator_circle_diameter);

        this.emptyViewMode = emptyViewMode;

        this.showWeekHeader = showWeekHeader;
        this.showMonthHeader = showMonthHeader;

        // Null means the caller gave no pattern, so the locale's best pattern for the resource
        // skeleton is used.
        if (dateNumberFormat == null) {
            this.dateNumberFormat = DateFormat.getBestDateTimePattern(defaultLocale, context.getString(R.string.daily_agenda_view_date_number_format_skeleton));
        } else {
            this.dateNumberFormat = dateNumberFormat;
        }

        if (dayOfWeekFormat == null) {
            this.dayOfWeekFormat = DateFormat.getBestDateTimePattern(defaultLocale, context.getString(R.string.daily_agenda_view_day_of_week_format_skeleton));
        } else {
            this.dayOfWeekFormat = dayOfWeekFormat;
        }

        // The listener fields are already set here, because Java runs field initialisers right
        // after super(). Both setDate and the click listener above rely on that.
        final Calendar currentDate = UserTimezone.newCalendar(context);
        setDate(new DateKey(currentDate));

        final ThemeManager themeManager = ThemeManager.getInstance(context);
        final int colour = themeManager.getThemeColor(context, R.attr.commonui_backgroundColourPrimary, R.color.commonui_light_backgroundColourPrimary);
        setBackgroundColor(colour);

        // After this, a change to the lunar preferences refreshes lunarText through lunarListener.
        LunarCalendar.LunarPrefsListener.register(context, lunarListener);
    }

    /**
     * Listener that will take care of formatting a Lunar Calendar date and updating the {@link #lunarText}
     * view if the lunar date preferences changes.
     */
    private final LunarCalendar.LunarPrefsListener lunarListener = new LunarCalendar.LunarPrefsListener() {
        // Hides lunarText when lunar dates are disabled or either set is null. Otherwise it shows
        // the lunar text for currentDate.
        @Override
        public void onLunarChanged(boolean enabled, String character, String holiday) {
            LogUtils.verbose(LOG_TAG, "LunarListener refresh: %b, %s, %s", enabled, character, holiday);

            // Inside this anonymous class, super refers to LunarPrefsListener, so this checks the
            // listener's enabled state, not this view's.
            if (!super.isEnabled() || character == null || holiday == null) {
                lunarText.setVisibility(GONE);
            } else {
                lunarText.setText(LunarCalendar.getDateInfo(getContext(), currentDate, character, holiday).getBestLabel(4));
                lunarText.setVisibility(VISIBLE);
            }
        }
    };

    /**
     * Updates the date of this view. This method will only update UI artifacts like the text views showing the {@link DateKey} for this view,
     * no data will be loaded or reloaded.
     *
     * @param date Date this view should be set to; cannot be null.
     */
    public void setDate(DateKey date) {
        // currentDate is dereferenced by every other method, so null is rejected here.
        Preconditions.checkNotNull(date);
        currentDate = date;
        Context context = getContext();

        // Negative means a past date, zero today and positive a future date, all in the user time
        // zone.
        final int compareDate = currentDate.compareDate(new DateKey(UserTimezone.newCalendar(context)));
        final ThemeManager themeManager = ThemeManager.getInstance(context);
        // Forced visible because rebuildInstanceViews may have hidden it for an empty day.
        // setInstances hides it again when needed.
        dayContainer.setVisibility(View.VISIBLE);
        if (compareDate == 0) {
            // The date set on this is today.
            // The date number should be showed on primary bright.
            final int todayColour = themeManager.getThemeColor(context, R.attr.commonui_colourPrimaryBright, R.color.light_colourPrimaryBright);
            dateNumberText.setTextColor(todayColour);
            dayOfWeekText.setTextColor(todayColour);
            lunarText.setTextColor(todayColour);
            // The date number should be showed in bold.
            dateNumberText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            // The date shouldn't be faded.
            dayContainer.setAlpha(1.0f);
        } else {
            // The date set on this isn't today.
            final int dateColour = themeManager.getThemeColor(context, R.attr.commonui_textColourPrimary, R.color.commonui_light_textColourPrimary);
            dateNumberText.setTextColor(dateColour);
            dayOfWeekText.setTextColor(dateColour);
            lunarText.setTextColor(dateColour);
            // The date number shouldn't be showed in bold.
            dateNumberText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            // Past days are faded to 35% opacity, while today and future days stay fully opaque.
            if (compareDate < 0) {
                // The date is in the past.
                // It should be faded.
                dayContainer.setAlpha(0.35f);
            } else {
                // The date is in the future.
                // It shouldn't be faded.
                dayContainer.setAlpha(1.0f);
            }
        }

        final Calendar calendar = UserTimezone.calendarForDateKey(getContext(), currentDate);
        dateNumberText.setText(String.valueOf(DateFormat.format(dateNumberFormat, calendar)));
        dayOfWeekText.setText(String.valueOf(DateFormat.format(dayOfWeekFormat, calendar)));

        // Reapplies the current lunar settings so lunarText follows the new date.
        lunarListener.onLunarChanged(lunarListener.isEnabled(), lunarListener.getCharacterSet(), lunarListener.getHolidaySet());

        final Calendar cal = UserTimezone.calendarForDateKey(context, currentDate);
        boolean isToday = currentDate.equals(new DateKey(UserTimezone.newCalendar(context)));
        boolean isFirstDayOfMonth = cal.get(Calendar.DAY_OF_MONTH) == 1;
        // Weeks are taken to start on Sunday regardless of locale. This matches
        // AgendaAdapter.shouldInclude, which keeps every Sunday in the list so its header can
        // appear.
        boolean isFirstDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        boolean isCurrentYear = UserTimezone.newCalendar(context).get(Calendar.YEAR) == currentDate.getYear();

        // Show the week header
        if (isFirstDayOfWeek) {
            // Header texts are refreshed only on the days they can be shown. On other days the
            // views are hidden, so stale text never appears.
            weekNumText.setText(context.getString(R.string.week_number, cal.get(Calendar.WEEK_OF_YEAR)));
            weekRangeText.setText(CalendarUtils2.formatWeekRange(cal.get(Calendar.WEEK_OF_YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR),
                    UserTimezone.getCurrentOrCreate(context).getTimeZone().getID(), context));
        }
        weekHeader.setVisibility(isFirstDayOfWeek && showWeekHeader ? VISIBLE : GONE);

        // Show the month header
        if (isFirstDayOfMonth) {
            final String skeleton = DateFormat.getBestDateTimePattern(Locale.getDefault(), context.getString(R.string.daily_agenda_view_month_format_skeleton));
            monthText.setText(DateFormat.format(skeleton, cal));
        }
        // monthText follows only the first-of-month flag, but its header is also hidden unless
        // showMonthHeader is set.
        monthText.setVisibility(isFirstDayOfMonth ? VISIBLE : GONE);

        // Show the year if it is not the current year
        if (!isCurrentYear) {
            yearText.setText(String.valueOf(currentDate.getYear()));
        }
        // The year shows only for dates outside the current year, for example the first of a month
        // in a later year.
        yearText.setVisibility(isCurrentYear ? GONE : VISIBLE);

        // Show the combined month, year header
        monthHeader.setVisibility(isFirstDayOfMonth && showMonthHeader ? VISIBLE : GONE);

        // Show the today indicator marker
        todayMarker.setVisibility(isToday ? VISIBLE : GONE);
    }

    /**
     * Sorts the given instances and creates an {@link AgendaInstanceTile} for each.
     *
     * @param dailyInstances to set as events for this view's date; <code>null</code> allowed to clear them.
     */
    public void setInstances(DailyInstances dailyInstances) {
        LogUtils.debug(LOG_TAG, "setInstances");
        // Cleared first so a null argument leaves the view empty instead of keeping the previous
        // day's instances.
        instances.clear();

        if (dailyInstances != null) {
            instances.addAll(dailyInstances.getInstances(true));
        }

        final Context context = getContext();

        final Resources res = context.getResources();
        final DateKey date = getDate();
        final Calendar calendar = UserTimezone.calendarForDateKey(context, date);
        final int eventCount = instances.size();
        // eventCount is passed twice, once to pick the plural form and once as a format argument.
        // The description omits the year only for dates in the current year.
        if (date.getYear() == new DateKey(UserTimezone.newCalendar(context)).getYear()) {
            setContentDescription(res.getQuantityString(R.plurals.day_of_month_view_content_description, eventCount, eventCount, String.valueOf(DateFormat.format(currentYearContentDescriptionFormat, calendar))));
        } else {
            setContentDescription(res.getQuantityString(R.plurals.day_of_month_view_content_description, eventCount, eventCount, String.valueOf(DateFormat.format(contentDescriptionFormat, calendar))));
        }

        // rebuildInstanceViews keeps the last instance in list order that has started, so it
        // relies on this sort.
        Collections.sort(instances);
        rebuildInstanceViews();
    }

    /**
     * Opens the event editor for this view's date with the start adjusted by CalendarUtils2, and
     * reports the press to telemetry before starting the activity.
     */
    private final View.OnClickListener newEventClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // currentDate is read at click time, so a recycled row opens the date it currently
            // shows.
            final Calendar dayStartCalendar = UserTimezone.calendarForDateKey(getContext(), currentDate, true); // Calendar for the date set on this view.
            CalendarUtils2.adjustNewEventTime(dayStartCalendar, getContext());

            Intent eventIntent = new Intent(Intent.ACTION_EDIT);
            eventIntent.setClass(getContext(), EditEventActivity.class);
            // Epoch milliseconds.
            eventIntent.putExtra("beginTime", dayStartCalendar.getTimeInMillis());
            final Map<String, Object> fields = new HashMap<>(1);
            // The telemetry field holds the start in the default locale's date-time format.
            fields.put("startDatetime", SimpleDateFormat.getDateTimeInstance().format(new Date(dayStartCalendar.getTimeInMillis())));
            TelemetryUtils.reportEventWithFieldsAndTarget(TelemetryUtils.TelemetryCategory.BUTTON, TelemetryUtils.TelemetryAction.CLICKED, fields, "newEventPressed", TelemetryUtils.TelemetryView.AGENDA);
            getContext().startActivity(eventIntent);
        }
    };

    /**
     * Moves the floating view that contains the date so it can stay fixed while scrolling.
     * <p>
     *     Once the top of the {@link #dayContainer} has scrolled past the top of the list, the
     *     {@link #dateContainer} is offset by that distance, as long as it stays within this view.
     * </p>
     */
    public void pinDateContainer() {
        // Does nothing while the day container is hidden or once the date container reaches this
        // view's bottom.
        if (dayContainer.getVisibility() != View.GONE
                && dateContainer.getBottom() < getBottom()) {
            // This is the day container's top relative to the list. For example, a row at top -120
            // with the day container at 40 gives -80, so the date container moves to y 80.
            final int dateDistance = dayContainer.getTop() + getTop();
            if (dateDistance <= 0) {
                // A zero duration makes the move immediate. A positive distance leaves any earlier
                // offset, which bindDayView clears through resetDateContainerOffset.
                dateContainer.animate().y(0 - dateDistance).setDuration(0).start();
            }
        }
    }

    /**
     * Forces this view's {@link #dateContainer}'s y position to be zero.
     */
    public void resetDateContainerOffset() {
        dateContainer.animate().y(0).setDuration(0).start();
    }

    /**
     * @return the current date configured for this {@link DailyAgendaView}
     */
    public DateKey getDate() {
        return currentDate;
    }

    /**
     * @return the top position of the {@link #dayContainer} view in relation to this view's parent.
     */
    public int getDayContainerTop() {
        return this.getTop() + dayContainer.getTop();
    }

    /**
     * @return the {@link #todayMarker} view.
     */
    public View getTodayMarker() {
        return todayMarker;
    }

    /**
     * @return whether this view has {@link #instances} added or not.
     */
    public boolean hasInstances() {
        return !instances.isEmpty();
    }

    /**
     * Rebuilds one tile per instance, chooses between the empty body and the tiles, and places the
     * today marker relative to the last instance that has started.
     */
    private void rebuildInstanceViews() {
        final Calendar now = UserTimezone.newCalendar(getContext());

        // Reset the instances container
        instancesContainer.removeAllViews();
        // All child views were just removed, so addEventItem is detached here as well.
        if (instances.isEmpty()) {
            // No instances
            instancesContainer.setVisibility(GONE);

            // With SHOW_NEVER, or SHOW_EMPTY_TODAY on a day other than today, the date is hidden
            // too and the row collapses.
            if (emptyViewMode == EmptyViewMode.SHOW_ALWAYS ||
                    (emptyViewMode == EmptyViewMode.SHOW_EMPTY_TODAY && currentDate.compareDate(new DateKey(now)) == 0)) {
                // This configuration requires that the empty body should be visible
                emptyBody.setOnClickListener(this.newEventClickListener);
                dayContainer.setVisibility(VISIBLE);
                emptyBody.setVisibility(VISIBLE);
            } else {
                emptyBody.setVisibility(GONE);
                dayContainer.setVisibility(GONE);
            }
        } else {
            dayContainer.setVisibility(VISIBLE);
            emptyBody.setVisibility(GONE);

            // Build and add the instances
            instancesContainer.setVisibility(VISIBLE);

            // Set up views and check conflicts between instances
            AgendaInstanceTile currentInstanceTile = null;
            // currEnd stays 0 while no instance has started, and it is only read when
            // currentInstanceTile is set.
            long nowMillis = now.getTimeInMillis();
            long currEnd = 0;
            for (AbstractInstance currentInstance : instances) {
                final AgendaInstanceTile instanceView = new AgendaInstanceTile(getContext());

                // Set up the view and check if it conflicts with other instances
                instanceView.setInstance(currentInstance, instances.size() > 1 ? currentInstance.conflictsWithAny(instances) : false);
                instancesContainer.addView(instanceView);

                // Because the list is sorted, after the loop this holds the last instance that
                // started at or before now. That instance may already have ended.
                if (currentInstance.getStartMillis() <= nowMillis) {
                    currentInstanceTile = instanceView;
                    // An all-day instance ends at UTC midnight, but on today's row it lasts all day.
                    currEnd = currentInstance.isAllDay() ? Long.MAX_VALUE : currentInstance.getEndMillis();
                }
            }

            // If the weekHeader nor monthHeader are not visible, we will display the add new event button below the last instance
            if (!showMonthHeader && !showWeekHeader) {
                instancesContainer.addView(addEventItem, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
            }

            instancesContainer.setVisibility(VISIBLE);
            dayContainer.setVisibility(VISIBLE);

            // The marker's visibility comes from setDate, so this relies on setDate having run for
            // the current date before instances are set.
            if (todayMarker.getVisibility() == VISIBLE) {
                // No instance has started yet, so the marker goes above the first tile.
                if (currentInstanceTile == null) {
                    // If no current event is present but all of the other events are in the future, Display the marker on top
                    if (showMonthHeader || showWeekHeader) {
                        todayMarker.setY(0);
                    } else {
                        // Offset by the separator circle
                        todayMarker.setY(separatorCircleDiameter);
                    }
                } else {
                    // Check if current instance is in between events and we need to show the today marker between them
                    if (nowMillis >= currEnd) {
                        // If the current view tile is the last tile in the list, add padding to it so we dont' crop the today marker
                        final AgendaInstanceTile anchorTile = currentInstanceTile;
                        // Posted because tile bounds are known only after the next layout pass.
                        // currentInstanceTile is reassigned, so it is copied into a final local
                        // for the runnable.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Read before any padding change, so the marker sits at the tile's
                                // laid-out bottom.
                                int currentInstanceTileBottom = anchorTile.getBottom();
                                    // If the weekHeader nor monthHeader are not visible, we will display the add new event button
                                    if (!showMonthHeader && !showWeekHeader && anchorTile == instancesContainer.getChildAt(instancesContainer.getChildCount() - 1)) {
                                        anchorTile.setPadding(anchorTile.getPaddingLeft(),
                                                anchorTile.getPaddingTop(),
                                                anchorTile.getPaddingRight(),
                                                anchorTile.getPaddingBottom() + separatorCircleDiameter);
                                    }
                                todayMarker.setY(currentInstanceTileBottom);
                            }
                        });
                    } else {
                        // The current instance is still ongoing; keep the marker near the top
                        post(new Runnable() {
                            @Override
                            public void run() {
                                todayMarker.setY(separatorCircleDiameter);
                            }
                        });
                    }
                }
            }
        }
    }
}
