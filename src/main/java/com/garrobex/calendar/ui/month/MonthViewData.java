package com.garrobex.calendar.ui.month;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.garrobex.calendar.AbstractDataManager;
import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.Styleables;
import com.garrobex.calendar.settings.holiday.LunarCalendar;
import com.garrobex.calendar.settings.holiday.LunarDateInfo;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.ViewDataManager;
import com.garrobex.calendar.ui.month.decoration.DateDecorationView;
import com.garrobex.calendar.ui.month.decoration.DateDecorator;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.theme.ThemeManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Holds the month view's display settings as keyed values, with defaults, XML attribute overrides
 * and week column maps derived from them.
 */
public class MonthViewData extends ViewDataManager {

    private static final String TAG = "MonthCommonData";

    //
    // General
    //

    /** Common. Value: {@link Calendar#DAY_OF_WEEK} values (int) */
    public static final String KEY_LOGICAL_FIRST_DAY_OF_WEEK = "MonthCommonData_logical_first_day_of_week";

    /**
     * These strings are also the keys of the Bundle built by createState, so a renamed string no
     * longer matches values stored under the old name.
     */
    public static final String KEY_SHOW_SUNDAY    = "MonthCommonData_show_sunday";
    public static final String KEY_SHOW_MONDAY    = "MonthCommonData_show_monday";
    public static final String KEY_SHOW_TUESDAY   = "MonthCommonData_show_tuesday";
    public static final String KEY_SHOW_WEDNESDAY = "MonthCommonData_show_wednesday";
    public static final String KEY_SHOW_THURSDAY  = "MonthCommonData_show_thursday";
    public static final String KEY_SHOW_FRIDAY    = "MonthCommonData_show_friday";
    public static final String KEY_SHOW_SATURDAY  = "MonthCommonData_show_saturday";

    public static final String KEY_TOUCH_SELECTABLE   = "MonthCommonData_touch_selectable";
    public static final String KEY_TOUCH_UNSELECTABLE = "MonthCommonData_touch_unselectable";

    /** Common. Value: int; a colour value in ARGB format. */
    public static final String KEY_SELECTED_BACKGROUND_COLOUR = "MonthCommonData_selected_background_colour";

    /** Common. Value: int; a colour value in ARGB format. */
    public static final String KEY_SELECTED_TEXT_COLOUR = "MonthCommonData_selected_text_colour";

    //
    // Week configuration
    //

    /** Rows. Value: int. */
    public static final String KEY_WEEK_COUNT = "MonthCommonData_week_count";

    //
    // Header
    //

    //
    // Header - Label Properties
    //

    /** Header. Value: int; the layout ID of the background item view used to
     *  present the header label. */
    public static final String KEY_HEADER_LABEL_BACKGROUND_LAYOUT = "MonthCommonData_header_label_background_layout";

    /** Header. Value: int; the layout ID of the foreground item view used to
     *  present the header label. */
    public static final String KEY_HEADER_LABEL_FOREGROUND_LAYOUT = "MonthCommonData_header_label_foreground_layout";

    /** Header. Value: int; the date format used to present the header label. */
    public static final String KEY_HEADER_LABEL_FORMAT = "MonthCommonData_header_label_format";

    /** Header. Value: float; the size of the header label's text. */
    public static final String KEY_HEADER_LABEL_TEXT_SIZE = "MonthCommonData_header_label_text_size";

    /** Header. Value: int; a colour value in ARGB format. */
    public static final String KEY_HEADER_LABEL_TEXT_COLOUR = "MonthCommonData_header_label_text_colour";

    /** Header. Value: int; the text style. */
    public static final String KEY_HEADER_LABEL_TEXT_STYLE = "MonthCommonData_header_label_text_style";

    /** Header. Value: int; the text gravity. */
    public static final String KEY_HEADER_LABEL_TEXT_GRAVITY = "MonthCommonData_header_label_text_gravity";

    /** Header. Value: int; the preferred height of the header label view. */
    public static final String KEY_HEADER_LABEL_PREFERRED_HEIGHT = "MonthCommonData_header_label_preferred_height";

    /** Header. Value: int; the start padding of the header label view's content. */
    public static final String KEY_HEADER_LABEL_START_PADDING = "MonthCommonData_header_label_start_padding";

    /** Header. Value: int; the top padding of the header label view's content. */
    public static final String KEY_HEADER_LABEL_TOP_PADDING = "MonthCommonData_header_label_top_padding";

    /** Header. Value: int; the end padding of the header label view's content. */
    public static final String KEY_HEADER_LABEL_END_PADDING = "MonthCommonData_header_label_end_padding";

    /** Header. Value: int; the bottom padding of the header label view's content. */
    public static final String KEY_HEADER_LABEL_BOTTOM_PADDING = "MonthCommonData_header_label_bottom_padding";

    //
    // Week Numbers
    //

    /** WN. Value: int; the width of the week number view's label. */
    public static final String KEY_WEEK_NUMBER_LABEL_WIDTH = "MonthCommonData_week_number_label_width";

    /** WN. Value: int; the layout ID of the background item view used to
     *  present the week number label. */
    public static final String KEY_WEEK_NUMBER_BACKGROUND_LAYOUT = "MonthCommonData_week_number_background_layout";

    /** WN. Value: int; the layout ID of the foreground item view used to
     *  present the week number label. */
    public static final String KEY_WEEK_NUMBER_FOREGROUND_LAYOUT = "MonthCommonData_week_number_foreground_layout";

    /** WN. Value: float; the size of the week number label's text. */
    public static final String KEY_WEEK_NUMBER_LABEL_TEXT_SIZE = "MonthCommonData_week_number_label_text_size";

    /** WN. Value: int; a colour value in ARGB format. */
    public static final String KEY_WEEK_NUMBER_LABEL_TEXT_COLOUR = "MonthCommonData_week_number_label_text_colour";

    /** WN. Value: int; the text style. */
    public static final String KEY_WEEK_NUMBER_LABEL_TEXT_STYLE = "MonthCommonData_week_number_label_text_style";

    /** WN. Value: int; the text gravity. */
    public static final String KEY_WEEK_NUMBER_LABEL_TEXT_GRAVITY = "MonthCommonData_week_number_label_text_gravity";

    /** WN. Value: int; the start padding of the week number label view's content. */
    public static final String KEY_WEEK_NUMBER_LABEL_START_PADDING = "MonthCommonData_week_number_label_start_padding";

    /** WN. Value: int; the top padding of the week number label view's content. */
    public static final String KEY_WEEK_NUMBER_LABEL_TOP_PADDING = "MonthCommonData_week_number_label_top_padding";

    /** WN. Value: int; the end padding of the week number label view's content. */
    public static final String KEY_WEEK_NUMBER_LABEL_END_PADDING = "MonthCommonData_week_number_label_end_padding";

    /** WN. Value: int; the bottom padding of the week number label view's content. */
    public static final String KEY_WEEK_NUMBER_LABEL_BOTTOM_PADDING = "MonthCommonData_week_number_label_bottom_padding";

    /** Week. Value: int[]; the text origin for the last date of a week. */
    public static final String KEY_WEEK_LAST_DATE_LABEL_TEXT_ORIGIN = "MonthCommonData_week_last_date_label_text_origin";

    //
    // Date
    //

    //
    // Date - General Properties
    //

    /** Date. Value: boolean; if true, the date of surrounding months will be
     *  presented. Otherwise they will be hidden. */
    public static final String KEY_SHOW_OUTER_DAYS = "MonthCommonData_show_outer_days";

    //
    // Date - Label Properties
    //

    /** Date. Value: int; the layout ID of the background item view used to
     *  present each date label. */
    public static final String KEY_DATE_BACKGROUND_LAYOUT = "MonthCommonData_date_background_layout";

    /** Date. Value: int; the layout ID of the foreground item view used to
     *  present each date label. */
    public static final String KEY_DATE_FOREGROUND_LAYOUT = "MonthCommonData_date_foreground_layout";

    /** Date. Value: {@link DateDecorationView.Configuration}; the configuration
     *  describing how each date is decorated. */
    public static final String KEY_DATE_DECORATION_CONFIGURATION = "MonthCommonData_date_decoration_configuration";

    /** Date. Value: float; the size of the date label's text. */
    public static final String KEY_DATE_LABEL_TEXT_SIZE = "MonthCommonData_date_label_text_size";

    /** Date. Value: int; the text gravity. */
    public static final String KEY_DATE_LABEL_TEXT_GRAVITY = "MonthCommonData_date_label_text_gravity";

    //
    // Date - Outline Properties
    //

    /** Date. Value: float; the width of the horizontal outlines drawn around
     *  each date. */
    public static final String KEY_HORIZONTAL_OUTLINE_WIDTH = "MonthCommonData_horizontal_outline_width";

    /** Date. Value: float; the width of the vertical outlines drawn around
     *  each date. */
    public static final String KEY_VERTICAL_OUTLINE_WIDTH = "MonthCommonData_vertical_outline_width";

    /** Date. Value: int; a colour value in ARGB format. */
    public static final String KEY_HORIZONTAL_OUTLINE_COLOUR = "MonthCommonData_horizontal_outline_colour";

    /** Date. Value: int; a colour value in ARGB format. */
    public static final String KEY_VERTICAL_OUTLINE_COLOUR = "MonthCommonData_vertical_outline_colour";

    /** Date. Value: int; the outline mode. */
    public static final String KEY_HORIZONTAL_OUTLINE_MODE = "MonthCommonData_horizontal_outline_mode";

    /** Date. Value: int; the outline mode. */
    public static final String KEY_VERTICAL_OUTLINE_MODE = "MonthCommonData_vertical_outline_mode";

    //
    // Date - Decoration Properties
    //

    /** Date decoration. Value: int; The start padding of the date decoration
     *  area. */
    public static final String KEY_DATE_DECORATION_START_PADDING = "MonthCommonData_date_decoration_start_padding";

    /** Date decoration. Value: int; The top padding of the date decoration
     *  area. */
    public static final String KEY_DATE_DECORATION_TOP_PADDING = "MonthCommonData_date_decoration_top_padding";

    /** Date decoration. Value: int; The end padding of the date decoration
    *  area. */
    public static final String KEY_DATE_DECORATION_END_PADDING = "MonthCommonData_date_decoration_end_padding";

    /** Date decoration. Value: int; The bottom padding of the date decoration
     *  area. */
    public static final String KEY_DATE_DECORATION_BOTTOM_PADDING = "MonthCommonData_date_decoration_bottom_padding";

    //
    // Lunar Date - Label Properties
    //

    /** Date. Value: float; the size of the lunar date label's text. */
    public static final String KEY_LUNAR_DATE_LABEL_TEXT_SIZE = "MonthCommonData_lunar_date_label_text_size";

    /** Returns a list of all keys used by this data manager. */
    public static List<String> getAllKeys() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove keys from it. A
        // new key constant belongs here and in createState.
        return Arrays.asList(
                KEY_LOGICAL_FIRST_DAY_OF_WEEK,
                KEY_SHOW_SUNDAY,
                KEY_SHOW_MONDAY,
                KEY_SHOW_TUESDAY,
                KEY_SHOW_WEDNESDAY,
                KEY_SHOW_THURSDAY,
                KEY_SHOW_FRIDAY,
                KEY_SHOW_SATURDAY,
                KEY_TOUCH_SELECTABLE,
                KEY_TOUCH_UNSELECTABLE,
                KEY_SELECTED_BACKGROUND_COLOUR,
                KEY_SELECTED_TEXT_COLOUR,
                KEY_WEEK_COUNT,
                KEY_HEADER_LABEL_BACKGROUND_LAYOUT,
                KEY_HEADER_LABEL_FOREGROUND_LAYOUT,
                KEY_HEADER_LABEL_FORMAT,
                KEY_HEADER_LABEL_TEXT_SIZE,
                KEY_HEADER_LABEL_TEXT_COLOUR,
                KEY_HEADER_LABEL_TEXT_STYLE,
                KEY_HEADER_LABEL_TEXT_GRAVITY,
                KEY_HEADER_LABEL_PREFERRED_HEIGHT,
                KEY_HEADER_LABEL_START_PADDING,
                KEY_HEADER_LABEL_TOP_PADDING,
                KEY_HEADER_LABEL_END_PADDING,
                KEY_HEADER_LABEL_BOTTOM_PADDING,
                KEY_WEEK_NUMBER_LABEL_WIDTH,
                KEY_WEEK_NUMBER_BACKGROUND_LAYOUT,
                KEY_WEEK_NUMBER_FOREGROUND_LAYOUT,
                KEY_WEEK_NUMBER_LABEL_TEXT_SIZE,
                KEY_WEEK_NUMBER_LABEL_TEXT_COLOUR,
                KEY_WEEK_NUMBER_LABEL_TEXT_STYLE,
                KEY_WEEK_NUMBER_LABEL_TEXT_GRAVITY,
                KEY_WEEK_NUMBER_LABEL_START_PADDING,
                KEY_WEEK_NUMBER_LABEL_TOP_PADDING,
                KEY_WEEK_NUMBER_LABEL_END_PADDING,
                KEY_WEEK_NUMBER_LABEL_BOTTOM_PADDING,
                KEY_WEEK_LAST_DATE_LABEL_TEXT_ORIGIN,
                KEY_SHOW_OUTER_DAYS,
                KEY_DATE_BACKGROUND_LAYOUT,
                KEY_DATE_FOREGROUND_LAYOUT,
                KEY_DATE_DECORATION_CONFIGURATION,
                KEY_DATE_LABEL_TEXT_SIZE,
                KEY_DATE_LABEL_TEXT_GRAVITY,
                KEY_HORIZONTAL_OUTLINE_WIDTH,
                KEY_VERTICAL_OUTLINE_WIDTH,
                KEY_HORIZONTAL_OUTLINE_COLOUR,
                KEY_VERTICAL_OUTLINE_COLOUR,
                KEY_HORIZONTAL_OUTLINE_MODE,
                KEY_VERTICAL_OUTLINE_MODE,
                KEY_DATE_DECORATION_START_PADDING,
                KEY_DATE_DECORATION_TOP_PADDING,
                KEY_DATE_DECORATION_END_PADDING,
                KEY_DATE_DECORATION_BOTTOM_PADDING,
                KEY_LUNAR_DATE_LABEL_TEXT_SIZE
        );
    }

    /**
     * The enabled flag, character set and holiday set read by isSettingsEnabled and getDaySettings
     * come from this listener.
     */
    private final LunarCalendar.LunarPrefsListener settingsListener = new LunarCalendar.LunarPrefsListener() {

        @Override
        public void onLunarChanged(boolean enable, String characterSet, String holidaySet) {
        }

    };

    private final String dateFormat;
    private final String currentYearDateFormat;
    private final String headerFormat;

    /**
     * The four structures below are derived in onDataReady. Each SparseIntArray is sized 7,
     * because each holds at most one entry per weekday.
     */
    private final Set<Integer> visibleDaysOfWeek = new HashSet<>();
    private final SparseIntArray dayOfWeekByIndex = new SparseIntArray(7);
    private final SparseIntArray visibleColumnByDayOfWeek = new SparseIntArray(7);
    private final SparseIntArray dayIndexByVisibleColumn = new SparseIntArray(7);

    private List<DateDecorator> decorations;

    /** Constructor.
     *
     * @param context The context.
     * @param attributeSet The attribute set from which fixed properties may be
     * loaded. May be null.
     * @param keys The custom keys.
     * @param savedState The previously saved state.
     * @param refreshOnCreate If true a call to {@link #refresh()} is invoked
     * final thing in this constructor. */
    public MonthViewData(final Context context, final AttributeSet attributeSet, final List<String> keys,
            final Bundle savedState, boolean refreshOnCreate) {
        // The base state exists before the attribute reads below, which pass current values as
        // fallbacks and then overwrite them.
        super(context, keys, null, savedState);

        if (attributeSet != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attributeSet, Styleables.Styleable.MonthView);

            // Indices below are positions in the MonthView styleable.
            if (typedArray.hasValue(2)) {
                // Each value is written only when its attribute is present, so absent attributes
                // keep the existing value. The getter passed as the fallback is still evaluated on
                // every read.
                setLogicalFirstDayOfWeek(typedArray.getInteger(2, getLogicalFirstDayOfWeek()));
            }

            if (typedArray.hasValue(3)) {
                setShowSunday(typedArray.getBoolean(3, getShowSunday()));
            }

            if (typedArray.hasValue(4)) {
                setShowMonday(typedArray.getBoolean(4, getShowMonday()));
            }

            if (typedArray.hasValue(5)) {
                setShowTuesday(typedArray.getBoolean(5, getShowTuesday()));
            }

            if (typedArray.hasValue(6)) {
                setShowWednesday(typedArray.getBoolean(6, getShowWednesday()));
            }

            if (typedArray.hasValue(7)) {
                setShowThursday(typedArray.getBoolean(7, getShowThursday()));
            }

            if (typedArray.hasValue(8)) {
                setShowFriday(typedArray.getBoolean(8, getShowFriday()));
            }

            if (typedArray.hasValue(9)) {
                setShowSaturday(typedArray.getBoolean(9, getShowSaturday()));
            }

            if (typedArray.hasValue(10)) {
                setTouchSelectable(typedArray.getBoolean(10, getTouchSelectable()));
            }

            if (typedArray.hasValue(11)) {
                setTouchUnselectable(typedArray.getBoolean(11, getTouchUnselectable()));
            }

            if (typedArray.hasValue(0)) {
                setSelectedBackgroundColour(typedArray.getColor(0, getSelectedBackgroundColour()));
            }

            if (typedArray.hasValue(1)) {
                setSelectedTextColour(typedArray.getColor(1, getSelectedTextColour()));
            }

            if (typedArray.hasValue(13)) {
                setWeekCount(typedArray.getInteger(13, getWeekCount()));
            }

            if (typedArray.hasValue(14)) {
                setHeaderLabelBackgroundLayout(typedArray.getResourceId(14, getHeaderLabelBackgroundLayout()));
            }

            if (typedArray.hasValue(15)) {
                setHeaderLabelForegroundLayout(typedArray.getResourceId(15, getHeaderLabelForegroundLayout()));
            }

            if (typedArray.hasValue(16)) {
                setHeaderLabelFormat(typedArray.getInteger(16, getHeaderLabelFormat()));
            }

            if (typedArray.hasValue(17)) {
                setHeaderLabelTextSize(typedArray.getDimension(17, getHeaderLabelTextSize()));
            }

            if (typedArray.hasValue(18)) {
                setHeaderLabelTextColour(typedArray.getColor(18, getHeaderLabelTextColour()));
            }

            if (typedArray.hasValue(19)) {
                setHeaderLabelTextStyle(typedArray.getInteger(19, getHeaderLabelTextStyle()));
            }

            if (typedArray.hasValue(20)) {
                setHeaderLabelTextGravity(typedArray.getInteger(20, getHeaderLabelTextGravity()));
            }

            if (typedArray.hasValue(21)) {
                // The cast truncates the pixel dimension rather than rounding it, so 12.9 px is
                // stored as 12. The same holds for every (int) getDimension read in this block.
                setHeaderLabelPreferredHeight((int) typedArray.getDimension(21, getHeaderLabelPreferredHeight()));
            }

            if (typedArray.hasValue(22)) {
                setHeaderLabelStartPadding((int) typedArray.getDimension(22, getHeaderLabelStartPadding()));
            }

            if (typedArray.hasValue(23)) {
                setHeaderLabelTopPadding((int) typedArray.getDimension(23, getHeaderLabelTopPadding()));
            }

            if (typedArray.hasValue(24)) {
                setHeaderLabelEndPadding((int) typedArray.getDimension(24, getHeaderLabelEndPadding()));
            }

            if (typedArray.hasValue(25)) {
                setHeaderLabelBottomPadding((int) typedArray.getDimension(25, getHeaderLabelBottomPadding()));
            }

            if (typedArray.hasValue(28)) {
                setWeekNumberLabelWidth((int) typedArray.getDimension(28, getWeekNumberLabelWidth()));
            }

            if (typedArray.hasValue(29)) {
                setWeekNumberBackgroundLayout(typedArray.getResourceId(29, getWeekNumberBackgroundLayout()));
            }

            if (typedArray.hasValue(30)) {
                setWeekNumberForegroundLayout(typedArray.getResourceId(30, getWeekNumberForegroundLayout()));
            }

            if (typedArray.hasValue(31)) {
                setWeekNumberLabelTextSize(typedArray.getDimension(31, getWeekNumberLabelTextSize()));
            }

            if (typedArray.hasValue(32)) {
                setWeekNumberLabelTextColour(typedArray.getColor(32, getWeekNumberLabelTextColour()));
            }

            if (typedArray.hasValue(33)) {
                setWeekNumberLabelTextStyle(typedArray.getInteger(33, getWeekNumberLabelTextStyle()));
            }

            if (typedArray.hasValue(34)) {
                setWeekNumberLabelTextGravity(typedArray.getInteger(34, getWeekNumberLabelTextGravity()));
            }

            if (typedArray.hasValue(35)) {
                setWeekNumberLabelStartPadding((int) typedArray.getDimension(35, getWeekNumberLabelStartPadding()));
            }

            if (typedArray.hasValue(36)) {
                setWeekNumberLabelTopPadding((int) typedArray.getDimension(36, getWeekNumberLabelTopPadding()));
            }

            if (typedArray.hasValue(37)) {
                setWeekNumberLabelEndPadding((int) typedArray.getDimension(37, getWeekNumberLabelEndPadding()));
            }

            if (typedArray.hasValue(38)) {
                setWeekNumberLabelBottomPadding((int) typedArray.getDimension(38, getWeekNumberLabelBottomPadding()));
            }

            if (typedArray.hasValue(42)) {
                setShowOuterDays(typedArray.getBoolean(42, getShowOuterDays()));
            }

            if (typedArray.hasValue(43)) {
                setDateBackgroundLayout(typedArray.getResourceId(43, getDateBackgroundLayout()));
            }

            if (typedArray.hasValue(44)) {
                setDateForegroundLayout(typedArray.getResourceId(44, getDateForegroundLayout()));
            }

            if (typedArray.hasValue(45)) {
                setDateLabelTextSize(typedArray.getDimension(45, getDateLabelTextSize()));
            }

            if (typedArray.hasValue(46)) {
                setDateLabelTextGravity(typedArray.getInteger(46, getDateLabelTextGravity()));
            }

            if (typedArray.hasValue(47)) {
                setHorizontalOutlineWidth(typedArray.getDimension(47, getHorizontalOutlineWidth()));
            }

            if (typedArray.hasValue(48)) {
                setVerticalOutlineWidth(typedArray.getDimension(48, getVerticalOutlineWidth()));
            }

            if (typedArray.hasValue(49)) {
                setHorizontalOutlineColour(typedArray.getColor(49, getHorizontalOutlineColour()));
            }

            if (typedArray.hasValue(50)) {
                setVerticalOutlineColour(typedArray.getColor(50, getVerticalOutlineColour()));
            }

            if (typedArray.hasValue(51)) {
                setHorizontalOutlineMode(typedArray.getInteger(51, getHorizontalOutlineMode()));
            }

            if (typedArray.hasValue(52)) {
                setVerticalOutlineMode(typedArray.getInteger(52, getVerticalOutlineMode()));
            }

            if (typedArray.hasValue(53)) {
                setDateDecorationStartPadding((int) typedArray.getDimension(53, getDateDecorationStartPadding()));
            }

            if (typedArray.hasValue(54)) {
                setDateDecorationTopPadding((int) typedArray.getDimension(54, getDateDecorationTopPadding()));
            }

            if (typedArray.hasValue(55)) {
                setDateDecorationEndPadding((int) typedArray.getDimension(55, getDateDecorationEndPadding()));
            }

            if (typedArray.hasValue(56)) {
                setDateDecorationBottomPadding((int) typedArray.getDimension(56, getDateDecorationBottomPadding()));
            }

            if (typedArray.hasValue(57)) {
                setLunarDateLabelTextSize(typedArray.getDimension(57, getLunarDateLabelTextSize()));
            }

            // Recycled only after the last read; the TypedArray must not be used after this.
            typedArray.recycle();
        }

        // The locale is read once. The three description formats below keep this locale for the
        // lifetime of the instance.
        final Locale locale = Locale.getDefault();

        // The patterns come from string skeletons, so field order and separators follow the locale
        // rather than the skeleton text.
        dateFormat = DateFormat.getBestDateTimePattern(locale, context.getString(R.string.date_view_content_description_format_skeleton));
        currentYearDateFormat = DateFormat.getBestDateTimePattern(locale, context.getString(R.string.date_view_content_description_format_skeleton_current_year));
        headerFormat = DateFormat.getBestDateTimePattern(locale, context.getString(R.string.month_header_view_content_description_format_skeleton));

        // Registered on every construction. isSettingsEnabled and getDaySettings take their
        // enabled flag, character set and holiday set from this listener.
        LunarCalendar.LunarPrefsListener.register(context, settingsListener);

        // Runs last so that every final field, including the formats and the registered listener,
        // is assigned before refresh() reaches any of them. When refreshOnCreate is false, nothing
        // here calls refresh().
        if (refreshOnCreate)
            refresh();
    }

    /** Constructor. Equivalent to:
     * <pre>    <code>MonthViewData(context, attributeSet, keys, savedState, true);</code></pre>
     * @see #MonthViewData(Context,AttributeSet,List,Bundle,boolean) */
    public MonthViewData(final Context context, final AttributeSet attributeSet, final List<String> keys, final Bundle savedState) {
        // Passes refreshOnCreate as true, so refresh() has run by the time this constructor
        // returns.
        this(context, attributeSet, keys, savedState, true);
    }

    /** Sets {@link #KEY_LOGICAL_FIRST_DAY_OF_WEEK}. */
    public void setLogicalFirstDayOfWeek(final int logicalFirstDayOfWeek) {
        setInt(KEY_LOGICAL_FIRST_DAY_OF_WEEK, logicalFirstDayOfWeek);
    }

    /** Sets {@link #KEY_SHOW_SUNDAY}. */
    public void setShowSunday(final boolean showSunday) {
        setBoolean(KEY_SHOW_SUNDAY, showSunday);
    }

    /** Sets {@link #KEY_SHOW_MONDAY}. */
    public void setShowMonday(final boolean showMonday) {
        setBoolean(KEY_SHOW_MONDAY, showMonday);
    }

    /** Sets {@link #KEY_SHOW_TUESDAY}. */
    public void setShowTuesday(final boolean showTuesday) {
        setBoolean(KEY_SHOW_TUESDAY, showTuesday);
    }

    /** Sets {@link #KEY_SHOW_WEDNESDAY}. */
    public void setShowWednesday(final boolean showWednesday) {
        setBoolean(KEY_SHOW_WEDNESDAY, showWednesday);
    }

    /** Sets {@link #KEY_SHOW_THURSDAY}. */
    public void setShowThursday(final boolean showThursday) {
        setBoolean(KEY_SHOW_THURSDAY, showThursday);
    }

    /** Sets {@link #KEY_SHOW_FRIDAY}. */
    public void setShowFriday(final boolean showFriday) {
        setBoolean(KEY_SHOW_FRIDAY, showFriday);
    }

    /** Sets {@link #KEY_SHOW_SATURDAY}. */
    public void setShowSaturday(final boolean showSatuday) {
        setBoolean(KEY_SHOW_SATURDAY, showSatuday);
    }

    /** Sets {@link #KEY_TOUCH_SELECTABLE}. */
    public void setTouchSelectable(final boolean touchSelectable) {
        setBoolean(KEY_TOUCH_SELECTABLE, touchSelectable);
    }

    /** Sets {@link #KEY_TOUCH_UNSELECTABLE}. */
    public void setTouchUnselectable(final boolean touchUnselectable) {
        setBoolean(KEY_TOUCH_UNSELECTABLE, touchUnselectable);
    }

    /** Sets {@link #KEY_SELECTED_BACKGROUND_COLOUR}. */
    public void setSelectedBackgroundColour(final int selectedBackgroundColour) {
        setInt(KEY_SELECTED_BACKGROUND_COLOUR, selectedBackgroundColour);
    }

    /** Sets {@link #KEY_SELECTED_TEXT_COLOUR}. */
    public void setSelectedTextColour(final int selectedTextColour) {
        setInt(KEY_SELECTED_TEXT_COLOUR, selectedTextColour);
    }

    /** Sets {@link #KEY_WEEK_COUNT}. */
    public void setWeekCount(final int weeksDisplayed) {
        setInt(KEY_WEEK_COUNT, weeksDisplayed);
    }

    /** Sets {@link #KEY_HEADER_LABEL_BACKGROUND_LAYOUT}. */
    public void setHeaderLabelBackgroundLayout(final int headerLabelBackgroundLayout) {
        setInt(KEY_HEADER_LABEL_BACKGROUND_LAYOUT, headerLabelBackgroundLayout);
    }

    /** Sets {@link #KEY_HEADER_LABEL_FOREGROUND_LAYOUT} */
    public void setHeaderLabelForegroundLayout(final int headerLabelForegroundLayout) {
        setInt(KEY_HEADER_LABEL_FOREGROUND_LAYOUT, headerLabelForegroundLayout);
    }

    /** Sets {@link #KEY_HEADER_LABEL_FORMAT}. */
    public void setHeaderLabelFormat(final int headerLabelFormat) {
        setInt(KEY_HEADER_LABEL_FORMAT, headerLabelFormat);
    }

    /** Sets {@link #KEY_HEADER_LABEL_TEXT_SIZE}. */
    public void setHeaderLabelTextSize(final float headerLabelTextSize) {
        setFloat(KEY_HEADER_LABEL_TEXT_SIZE, headerLabelTextSize);
    }

    /** Sets {@link #KEY_HEADER_LABEL_TEXT_COLOUR}. */
    public void setHeaderLabelTextColour(final int headerLabelTextColour) {
        setInt(KEY_HEADER_LABEL_TEXT_COLOUR, headerLabelTextColour);
    }

    /** Sets {@link #KEY_HEADER_LABEL_TEXT_STYLE}. */
    public void setHeaderLabelTextStyle(final int headerLabelTextStyle) {
        setInt(KEY_HEADER_LABEL_TEXT_STYLE, headerLabelTextStyle);
    }

    /** Sets {@link #KEY_HEADER_LABEL_TEXT_GRAVITY}. */
    public void setHeaderLabelTextGravity(final int headerLabelTextGravity) {
        setInt(KEY_HEADER_LABEL_TEXT_GRAVITY, headerLabelTextGravity);
    }

    /** Sets {@link #KEY_HEADER_LABEL_PREFERRED_HEIGHT}. */
    public void setHeaderLabelPreferredHeight(final int headerLabelPreferredHeight) {
        setInt(KEY_HEADER_LABEL_PREFERRED_HEIGHT, headerLabelPreferredHeight);
    }

    /** Sets {@link #KEY_HEADER_LABEL_START_PADDING}. */
    public void setHeaderLabelStartPadding(final int headerLabelStartPadding) {
        setInt(KEY_HEADER_LABEL_START_PADDING, headerLabelStartPadding);
    }

    /** Sets {@link #KEY_HEADER_LABEL_TOP_PADDING}. */
    public void setHeaderLabelTopPadding(final int headerLabelTopPadding) {
        setInt(KEY_HEADER_LABEL_TOP_PADDING, headerLabelTopPadding);
    }

    /** Sets {@link #KEY_HEADER_LABEL_END_PADDING}. */
    public void setHeaderLabelEndPadding(final int headerLabelEndPadding) {
        setInt(KEY_HEADER_LABEL_END_PADDING, headerLabelEndPadding);
    }

    /** Sets {@link #KEY_HEADER_LABEL_BOTTOM_PADDING}. */
    public void setHeaderLabelBottomPadding(final int headerLabelBottomPadding) {
        setInt(KEY_HEADER_LABEL_BOTTOM_PADDING, headerLabelBottomPadding);
    }

    /** Sets {@link #KEY_WEEK_NUMBER_LABEL_WIDTH}. */
    public void setWeekNumberLabelWidth(final int weekNumberLabelWidth) {
        setInt(KEY_WEEK_NUMBER_LABEL_WIDTH, weekNumberLabelWidth);
    }

    /** Sets {@link #KEY_WEEK_NUMBER_BACKGROUND_LAYOUT}. */
    public void setWeekNumberBackgroundLayout(final int weekNumberBackgroundLayout) {
        setInt(KEY_WEEK_NUMBER_BACKGROUND_LAYOUT, weekNumberBackgroundLayout);
    }

    /** Sets {@link #KEY_WEEK_NUMBER_FOREGROUND_LAYOUT} */
    public void setWeekNumberForegroundLayout(final int weekNumberForegroundLayout) {
        setInt(KEY_WEEK_NUMBER_FOREGROUND_LAYOUT, weekNumberForegroundLayout);
    }

    /** Sets {@link #KEY_WEEK_NUMBER_LABEL_TEXT_SIZE}. */
    public void setWeekNumberLabelTextSize(final float weekNumberLabelTextSize) {
        setFloat(KEY_WEEK_NUMBER_LABEL_TEXT_SIZE, weekNumberLabelTextSize);
    }

    /** Sets {@link #KEY_WEEK_NUMBER_LABEL_TEXT_COLOUR}. */
    public void setWeekNumberLabelTextColour(final int weekNumberLabelTextColour) {
        setInt(KEY_WEEK_NUMBER_LABEL_TEXT_COLOUR, weekNumberLabelTextColour);
    }

    /** Sets {@link #KEY_WEEK_NUMBER_LABEL_TEXT_STYLE}. */
    public void setWeekNumberLabelTextStyle(final int weekNumberLabelTextStyle) {
        setInt(KEY_WEEK_NUMBER_LABEL_TEXT_STYLE, weekNumberLabelTextStyle);
    }

    /** Sets {@link #KEY_WEEK_NUMBER_LABEL_TEXT_GRAVITY}. */
    public void setWeekNumberLabelTextGravity(final int weekNumberLabelTextGravity) {
        setInt(KEY_WEEK_NUMBER_LABEL_TEXT_GRAVITY, weekNumberLabelTextGravity);
    }

    /** Sets {@link #KEY_WEEK_NUMBER_LABEL_START_PADDING}. */
    public void setWeekNumberLabelStartPadding(final int weekNumberLabelStartPadding) {
        setInt(KEY_WEEK_NUMBER_LABEL_START_PADDING, weekNumberLabelStartPadding);
    }

    /** Sets {@link #KEY_WEEK_NUMBER_LABEL_TOP_PADDING}. */
    public void setWeekNumberLabelTopPadding(final int weekNumberLabelTopPadding) {
        setInt(KEY_WEEK_NUMBER_LABEL_TOP_PADDING, weekNumberLabelTopPadding);
    }

    /** Sets {@link #KEY_WEEK_NUMBER_LABEL_END_PADDING}. */
    public void setWeekNumberLabelEndPadding(final int weekNumberLabelEndPadding) {
        setInt(KEY_WEEK_NUMBER_LABEL_END_PADDING, weekNumberLabelEndPadding);
    }

    /** Sets {@link #KEY_WEEK_NUMBER_LABEL_BOTTOM_PADDING}. */
    public void setWeekNumberLabelBottomPadding(final int weekBottomPadding) {
        setInt(KEY_WEEK_NUMBER_LABEL_BOTTOM_PADDING, weekBottomPadding);
    }

    /** Sets {@link #KEY_WEEK_LAST_DATE_LABEL_TEXT_ORIGIN}. */
    public void setWeekLastDateLabelTextOrigin(final int[] weekLastDateLabelTextOrigin) {
        setIntArray(KEY_WEEK_LAST_DATE_LABEL_TEXT_ORIGIN, weekLastDateLabelTextOrigin);
    }

    /** Sets {@link #KEY_SHOW_OUTER_DAYS}. */
    public void setShowOuterDays(final boolean showOuterDays) {
        setBoolean(KEY_SHOW_OUTER_DAYS, showOuterDays);
    }

    /** Sets {@link #KEY_DATE_BACKGROUND_LAYOUT}. */
    public void setDateBackgroundLayout(final int dateBackgroundLayout) {
        setInt(KEY_DATE_BACKGROUND_LAYOUT, dateBackgroundLayout);
    }

    /** Sets {@link #KEY_DATE_FOREGROUND_LAYOUT}. */
    public void setDateForegroundLayout(final int dateForegroundLayout) {
        setInt(KEY_DATE_FOREGROUND_LAYOUT, dateForegroundLayout);
    }

    /** Sets {@link #KEY_DATE_DECORATION_CONFIGURATION}. */
    public void setDateDecorationConfiguration(final DateDecorationView.Configuration dateDecorationConfiguration) {
        setParcelable(KEY_DATE_DECORATION_CONFIGURATION, dateDecorationConfiguration);
    }

    /** Sets {@link #KEY_DATE_LABEL_TEXT_SIZE}. */
    public void setDateLabelTextSize(final float dateLabelTextSize) {
        setFloat(KEY_DATE_LABEL_TEXT_SIZE, dateLabelTextSize);
    }

    /** Sets {@link #KEY_DATE_LABEL_TEXT_GRAVITY}. */
    public void setDateLabelTextGravity(final int dateLabelTextGravity) {
        setInt(KEY_DATE_LABEL_TEXT_GRAVITY, dateLabelTextGravity);
    }

    /** Sets {@link #KEY_HORIZONTAL_OUTLINE_WIDTH}. */
    public void setHorizontalOutlineWidth(final float horizontalOutlineWidth) {
        setFloat(KEY_HORIZONTAL_OUTLINE_WIDTH, horizontalOutlineWidth);
    }

    /** Sets {@link #KEY_VERTICAL_OUTLINE_WIDTH}. */
    public void setVerticalOutlineWidth(final float verticalOutlineWidth) {
        setFloat(KEY_VERTICAL_OUTLINE_WIDTH, verticalOutlineWidth);
    }

    /** Sets {@link #KEY_HORIZONTAL_OUTLINE_COLOUR}. */
    public void setHorizontalOutlineColour(final int horizontalOutlineColour) {
        setInt(KEY_HORIZONTAL_OUTLINE_COLOUR, horizontalOutlineColour);
    }

    /** Sets {@link #KEY_VERTICAL_OUTLINE_COLOUR}. */
    public void setVerticalOutlineColour(final int verticalOutlineColour) {
        setInt(KEY_VERTICAL_OUTLINE_COLOUR, verticalOutlineColour);
    }

    /** Sets {@link #KEY_HORIZONTAL_OUTLINE_MODE}. */
    public void setHorizontalOutlineMode(final int horizontalOutlineMode) {
        setInt(KEY_HORIZONTAL_OUTLINE_MODE, horizontalOutlineMode);
    }

    /** Sets {@link #KEY_VERTICAL_OUTLINE_MODE}. */
    public void setVerticalOutlineMode(final int verticalOutlineMode) {
        setInt(KEY_VERTICAL_OUTLINE_MODE, verticalOutlineMode);
    }

    /** Sets {@link #KEY_DATE_DECORATION_START_PADDING}. */
    public void setDateDecorationStartPadding(final int dateDecorationStartPadding) {
        setInt(KEY_DATE_DECORATION_START_PADDING, dateDecorationStartPadding);
    }

    /** Sets {@link #KEY_DATE_DECORATION_TOP_PADDING}. */
    public void setDateDecorationTopPadding(final int dateDecorationTopPadding) {
        setInt(KEY_DATE_DECORATION_TOP_PADDING, dateDecorationTopPadding);
    }

    /** Sets {@link #KEY_DATE_DECORATION_END_PADDING}. */
    public void setDateDecorationEndPadding(final int dateDecorationEndPadding) {
        setInt(KEY_DATE_DECORATION_END_PADDING, dateDecorationEndPadding);
    }

    /** Sets {@link #KEY_DATE_DECORATION_BOTTOM_PADDING}. */
    public void setDateDecorationBottomPadding(final int dateDecorationBottomPadding) {
        setInt(KEY_DATE_DECORATION_BOTTOM_PADDING, dateDecorationBottomPadding);
    }

    /** Sets {@link #KEY_LUNAR_DATE_LABEL_TEXT_SIZE}. */
    public void setLunarDateLabelTextSize(final float lunarDateLabelTextSize) {
        setFloat(KEY_LUNAR_DATE_LABEL_TEXT_SIZE, lunarDateLabelTextSize);
    }

    /** Gets {@link #KEY_LOGICAL_FIRST_DAY_OF_WEEK}. */
    public int getLogicalFirstDayOfWeek() {
        return getInt(KEY_LOGICAL_FIRST_DAY_OF_WEEK);
    }

    /** Gets {@link #KEY_SHOW_SUNDAY}. */
    public boolean getShowSunday() {
        return getBoolean(KEY_SHOW_SUNDAY);
    }

    /** Gets {@link #KEY_SHOW_MONDAY}. */
    public boolean getShowMonday() {
        return getBoolean(KEY_SHOW_MONDAY);
    }

    /** Gets {@link #KEY_SHOW_TUESDAY}. */
    public boolean getShowTuesday() {
        return getBoolean(KEY_SHOW_TUESDAY);
    }

    /** Gets {@link #KEY_SHOW_WEDNESDAY}. */
    public boolean getShowWednesday() {
        return getBoolean(KEY_SHOW_WEDNESDAY);
    }

    /** Gets {@link #KEY_SHOW_THURSDAY}. */
    public boolean getShowThursday() {
        return getBoolean(KEY_SHOW_THURSDAY);
    }

    /** Gets {@link #KEY_SHOW_FRIDAY}. */
    public boolean getShowFriday() {
        return getBoolean(KEY_SHOW_FRIDAY);
    }

    /** Gets {@link #KEY_SHOW_SATURDAY}. */
    public boolean getShowSaturday() {
        return getBoolean(KEY_SHOW_SATURDAY);
    }

    /** Gets {@link #KEY_TOUCH_SELECTABLE}. */
    public boolean getTouchSelectable() {
        return getBoolean(KEY_TOUCH_SELECTABLE);
    }

    /** Gets {@link #KEY_TOUCH_UNSELECTABLE}. */
    public boolean getTouchUnselectable() {
        return getBoolean(KEY_TOUCH_UNSELECTABLE);
    }

    /** Gets {@link #KEY_SELECTED_BACKGROUND_COLOUR}. */
    public int getSelectedBackgroundColour() {
        return getInt(KEY_SELECTED_BACKGROUND_COLOUR);
    }

    /** Gets {@link #KEY_SELECTED_TEXT_COLOUR}. */
    public int getSelectedTextColour() {
        return getInt(KEY_SELECTED_TEXT_COLOUR);
    }

    /** Gets {@link #KEY_WEEK_COUNT}. */
    public int getWeekCount() {
        return getInt(KEY_WEEK_COUNT);
    }

    /** Gets {@link #KEY_HEADER_LABEL_BACKGROUND_LAYOUT}. */
    public int getHeaderLabelBackgroundLayout() {
        return getInt(KEY_HEADER_LABEL_BACKGROUND_LAYOUT);
    }

    /** Gets {@link #KEY_HEADER_LABEL_FOREGROUND_LAYOUT}. */
    public int getHeaderLabelForegroundLayout() {
        return getInt(KEY_HEADER_LABEL_FOREGROUND_LAYOUT);
    }

    /** Gets {@link #KEY_HEADER_LABEL_FORMAT}. */
    public int getHeaderLabelFormat() {
        return getInt(KEY_HEADER_LABEL_FORMAT);
    }

    /** Gets {@link #KEY_HEADER_LABEL_TEXT_SIZE}. */
    public float getHeaderLabelTextSize() {
        return getFloat(KEY_HEADER_LABEL_TEXT_SIZE);
    }

    /** Gets {@link #KEY_HEADER_LABEL_TEXT_COLOUR}. */
    public int getHeaderLabelTextColour() {
        return getInt(KEY_HEADER_LABEL_TEXT_COLOUR);
    }

    /** Gets {@link #KEY_HEADER_LABEL_TEXT_STYLE}. */
    public int getHeaderLabelTextStyle() {
        return getInt(KEY_HEADER_LABEL_TEXT_STYLE);
    }

    /** Gets {@link #KEY_HEADER_LABEL_TEXT_GRAVITY}. */
    public int getHeaderLabelTextGravity() {
        return getInt(KEY_HEADER_LABEL_TEXT_GRAVITY);
    }

    /** Gets {@link #KEY_HEADER_LABEL_PREFERRED_HEIGHT}. */
    public int getHeaderLabelPreferredHeight() {
        return getInt(KEY_HEADER_LABEL_PREFERRED_HEIGHT);
    }

    /** Gets {@link #KEY_HEADER_LABEL_START_PADDING}. */
    public int getHeaderLabelStartPadding() {
        return getInt(KEY_HEADER_LABEL_START_PADDING);
    }

    /** Gets {@link #KEY_HEADER_LABEL_TOP_PADDING}. */
    public int getHeaderLabelTopPadding() {
        return getInt(KEY_HEADER_LABEL_TOP_PADDING);
    }

    /** Gets {@link #KEY_HEADER_LABEL_END_PADDING}. */
    public int getHeaderLabelEndPadding() {
        return getInt(KEY_HEADER_LABEL_END_PADDING);
    }

    /** Gets {@link #KEY_HEADER_LABEL_BOTTOM_PADDING}. */
    public int getHeaderLabelBottomPadding() {
        return getInt(KEY_HEADER_LABEL_BOTTOM_PADDING);
    }

    /** Gets {@link #KEY_WEEK_NUMBER_LABEL_WIDTH}. */
    public int getWeekNumberLabelWidth() {
        return getInt(KEY_WEEK_NUMBER_LABEL_WIDTH);
    }

    /** Gets {@link #KEY_WEEK_NUMBER_BACKGROUND_LAYOUT}. */
    public int getWeekNumberBackgroundLayout() {
        return getInt(KEY_WEEK_NUMBER_BACKGROUND_LAYOUT);
    }

    /** Gets {@link #KEY_WEEK_NUMBER_FOREGROUND_LAYOUT}. */
    public int getWeekNumberForegroundLayout() {
        return getInt(KEY_WEEK_NUMBER_FOREGROUND_LAYOUT);
    }

    /** Gets {@link #KEY_WEEK_NUMBER_LABEL_TEXT_SIZE}. */
    public float getWeekNumberLabelTextSize() {
        return getFloat(KEY_WEEK_NUMBER_LABEL_TEXT_SIZE);
    }

    /** Gets {@link #KEY_WEEK_NUMBER_LABEL_TEXT_COLOUR}. */
    public int getWeekNumberLabelTextColour() {
        return getInt(KEY_WEEK_NUMBER_LABEL_TEXT_COLOUR);
    }

    /** Gets {@link #KEY_WEEK_NUMBER_LABEL_TEXT_STYLE}. */
    public int getWeekNumberLabelTextStyle() {
        return getInt(KEY_WEEK_NUMBER_LABEL_TEXT_STYLE);
    }

    /** Gets {@link #KEY_WEEK_NUMBER_LABEL_TEXT_GRAVITY}. */
    public int getWeekNumberLabelTextGravity() {
        return getInt(KEY_WEEK_NUMBER_LABEL_TEXT_GRAVITY);
    }

    /** Gets {@link #KEY_WEEK_NUMBER_LABEL_START_PADDING}. */
    public int getWeekNumberLabelStartPadding() {
        return getInt(KEY_WEEK_NUMBER_LABEL_START_PADDING);
    }

    /** Gets {@link #KEY_WEEK_NUMBER_LABEL_TOP_PADDING}. */
    public int getWeekNumberLabelTopPadding() {
        return getInt(KEY_WEEK_NUMBER_LABEL_TOP_PADDING);
    }

    /** Gets {@link #KEY_WEEK_NUMBER_LABEL_END_PADDING}. */
    public int getWeekNumberLabelEndPadding() {
        return getInt(KEY_WEEK_NUMBER_LABEL_END_PADDING);
    }

    /** Gets {@link #KEY_WEEK_NUMBER_LABEL_BOTTOM_PADDING}. */
    public int getWeekNumberLabelBottomPadding() {
        return getInt(KEY_WEEK_NUMBER_LABEL_BOTTOM_PADDING);
    }

    /** Gets {@link #KEY_WEEK_LAST_DATE_LABEL_TEXT_ORIGIN}. */
    public int[] getWeekLastDateLabelTextOrigin() {
        return getIntArray(KEY_WEEK_LAST_DATE_LABEL_TEXT_ORIGIN);
    }

    /** Gets {@link #KEY_SHOW_OUTER_DAYS}. */
    public boolean getShowOuterDays() {
        return getBoolean(KEY_SHOW_OUTER_DAYS);
    }

    /** Gets {@link #KEY_DATE_BACKGROUND_LAYOUT}. */
    public int getDateBackgroundLayout() {
        return getInt(KEY_DATE_BACKGROUND_LAYOUT);
    }

    /** Gets {@link #KEY_DATE_FOREGROUND_LAYOUT}. */
    public int getDateForegroundLayout() {
        return getInt(KEY_DATE_FOREGROUND_LAYOUT);
    }

    /** Gets {@link #KEY_DATE_DECORATION_CONFIGURATION}. */
    public DateDecorationView.Configuration getDateDecorationConfiguration() {
        return (DateDecorationView.Configuration) getParcelable(KEY_DATE_DECORATION_CONFIGURATION);
    }

    /** Gets {@link #KEY_DATE_LABEL_TEXT_SIZE}. */
    public float getDateLabelTextSize() {
        return getFloat(KEY_DATE_LABEL_TEXT_SIZE);
    }

    /** Gets {@link #KEY_DATE_LABEL_TEXT_GRAVITY}. */
    public int getDateLabelTextGravity() {
        return getInt(KEY_DATE_LABEL_TEXT_GRAVITY);
    }

    /** Gets {@link #KEY_HORIZONTAL_OUTLINE_WIDTH}. */
    public float getHorizontalOutlineWidth() {
        return getFloat(KEY_HORIZONTAL_OUTLINE_WIDTH);
    }

    /** Gets {@link #KEY_VERTICAL_OUTLINE_WIDTH}. */
    public float getVerticalOutlineWidth() {
        return getFloat(KEY_VERTICAL_OUTLINE_WIDTH);
    }

    /** Gets {@link #KEY_HORIZONTAL_OUTLINE_COLOUR}. */
    public int getHorizontalOutlineColour() {
        return getInt(KEY_HORIZONTAL_OUTLINE_COLOUR);
    }

    /** Gets {@link #KEY_VERTICAL_OUTLINE_COLOUR}. */
    public int getVerticalOutlineColour() {
        return getInt(KEY_VERTICAL_OUTLINE_COLOUR);
    }

    /** Gets {@link #KEY_HORIZONTAL_OUTLINE_MODE}. */
    public int getHorizontalOutlineMode() {
        return getInt(KEY_HORIZONTAL_OUTLINE_MODE);
    }

    /** Gets {@link #KEY_VERTICAL_OUTLINE_MODE}. */
    public int getVerticalOutlineMode() {
        return getInt(KEY_VERTICAL_OUTLINE_MODE);
    }

    /** Gets {@link #KEY_DATE_DECORATION_START_PADDING}. */
    public int getDateDecorationStartPadding() {
        return getInt(KEY_DATE_DECORATION_START_PADDING);
    }

    /** Gets {@link #KEY_DATE_DECORATION_TOP_PADDING}. */
    public int getDateDecorationTopPadding() {
        return getInt(KEY_DATE_DECORATION_TOP_PADDING);
    }

    /** Gets {@link #KEY_DATE_DECORATION_END_PADDING}. */
    public int getDateDecorationEndPadding() {
        return getInt(KEY_DATE_DECORATION_END_PADDING);
    }

    /** Gets {@link #KEY_DATE_DECORATION_BOTTOM_PADDING}. */
    public int getDateDecorationBottomPadding() {
        return getInt(KEY_DATE_DECORATION_BOTTOM_PADDING);
    }

    /** Gets {@link #KEY_LUNAR_DATE_LABEL_TEXT_SIZE}. */
    public float getLunarDateLabelTextSize() {
        return getFloat(KEY_LUNAR_DATE_LABEL_TEXT_SIZE);
    }

    /**
     * Returns null until onDataReady has seen KEY_DATE_DECORATION_CONFIGURATION among the changed
     * keys.
     */
    public List<DateDecorator> getDecorations() {
        return decorations;
    }

    /** Returns the {@link Calendar#DAY_OF_WEEK DAY_OF_WEEK} values which are
     *  currently visible (i.e. those unhidden by their respective {@link #KEY_SHOW_SUNDAY}).
     *  The returned set is updated in {@link #onDataReady} and reused; callers
     *  should make no attempt to modify it. */
    public Set<Integer> getVisibleDaysOfWeek() {
        return visibleDaysOfWeek;
    }

    /** Returns the {@link Calendar#DAY_OF_WEEK DAY_OF_WEEK} value for the index
     *  specified. If there is no DAY_OF_WEEK value for the index then -1 is
     *  returned. */
    public int getDayOfWeekForIndex(int index) {
        // The index is a position counted from the logical first day of the week, 0 to 6. Hidden
        // days still have an index.
        return dayOfWeekByIndex.get(index, -1);
    }

    /** Returns the visible column in which the date with the given
     *  {@link Calendar#DAY_OF_WEEK DAY_OF_WEEK} will be shown. If
     *  {@code dayOfWeek} does not correspond to a visible column then -1 is
     *  returned. */
    public int getVisibleColumnForDayOfWeek(int dayOfWeek) {
        // Columns count only shown days, so a day's column can be lower than its index. Example:
        // with Sunday first and Sunday hidden, Monday is at index 1 but in column 0.
        return visibleColumnByDayOfWeek.get(dayOfWeek, -1);
    }

    /** Returns the date description format. */
    public String getDateDescriptionFormat(final boolean currentYear) {
        // currentYear selects the pattern built from the current-year skeleton. Both patterns were
        // fixed at construction.
        return currentYear ? currentYearDateFormat : dateFormat;
    }

    /** Returns the header description format. */
    public String getHeaderDescriptionFormat() {
        return headerFormat;
    }

    public boolean isSettingsEnabled() {
        return settingsListener.isEnabled();
    }

    public LunarDateInfo getDaySettings(DateKey date) {
        // A null date fails here, before any lunar lookup is made.
        Preconditions.checkNotNull(date);
        return LunarCalendar.getDateInfo(getContext(), date, settingsListener.getCharacterSet(), settingsListener.getHolidaySet());
    }

    @Override
    protected List<AbstractDataManager.CompoundRule> createCompoundRules() {
        // Returns null; no compound rules are declared here.
        return null;
    }

    @Override
    protected Bundle createState(final Context context) {
        // Every key listed by getAllKeys gets a default here. The values come from the overridable
        // getDefault methods, so a subclass changes a default by overriding the method.
        final Bundle state = new Bundle();

        // General
        state.putInt(KEY_LOGICAL_FIRST_DAY_OF_WEEK, getDefaultFirstDayOfWeek(context));
        state.putBoolean(KEY_SHOW_SUNDAY, getDefaultShowSunday());
        state.putBoolean(KEY_SHOW_MONDAY, getDefaultShowMonday());
        state.putBoolean(KEY_SHOW_TUESDAY, getDefaultShowTuesday());
        state.putBoolean(KEY_SHOW_WEDNESDAY, getDefaultShowWednesday());
        state.putBoolean(KEY_SHOW_THURSDAY, getDefaultShowThursday());
        state.putBoolean(KEY_SHOW_FRIDAY, getDefaultShowFriday());
        state.putBoolean(KEY_SHOW_SATURDAY, getDefaultShowSaturday());
        state.putBoolean(KEY_TOUCH_SELECTABLE, getDefaultTouchSelectable());
        state.putBoolean(KEY_TOUCH_UNSELECTABLE, getDefaultTouchUnselectable());
        state.putInt(KEY_SELECTED_BACKGROUND_COLOUR, getDefaultSelectedBackgroundColour(context));
        state.putInt(KEY_SELECTED_TEXT_COLOUR, getDefaultSelectedTextColour(context));
        state.putInt(KEY_WEEK_COUNT, getDefaultWeekCount());

        // Header
        state.putInt(KEY_HEADER_LABEL_BACKGROUND_LAYOUT, getDefaultBackgroundLayout());
        state.putInt(KEY_HEADER_LABEL_FOREGROUND_LAYOUT, getDefaultHeaderLabelForegroundLayout());
        state.putInt(KEY_HEADER_LABEL_FORMAT, getDefaultHeaderLabelFormat());
        state.putFloat(KEY_HEADER_LABEL_TEXT_SIZE, getDefaultHeaderLabelTextSize(context));
        state.putInt(KEY_HEADER_LABEL_TEXT_COLOUR, getDefaultHeaderLabelTextColour(context));
        state.putInt(KEY_HEADER_LABEL_TEXT_STYLE, getDefaultHeaderLabelTextStyle());
        state.putInt(KEY_HEADER_LABEL_TEXT_GRAVITY, getDefaultHeaderLabelTextGravity());
        state.putInt(KEY_HEADER_LABEL_PREFERRED_HEIGHT, getDefaultHeaderLabelPreferredHeight(context));
        state.putInt(KEY_HEADER_LABEL_START_PADDING, getDefaultHeaderLabelStartPadding(context));
        state.putInt(KEY_HEADER_LABEL_TOP_PADDING, getDefaultHeaderLabelTopPadding(context));
        state.putInt(KEY_HEADER_LABEL_END_PADDING, getDefaultHeaderLabelEndPadding(context));
        state.putInt(KEY_HEADER_LABEL_BOTTOM_PADDING, getDefaultHeaderLabelBottomPadding(context));

        // Week numbers
        state.putInt(KEY_WEEK_NUMBER_LABEL_WIDTH, getDefaultWeekNumberLabelWidth(context));
        state.putInt(KEY_WEEK_NUMBER_BACKGROUND_LAYOUT, getDefaultWeekNumberBackgroundLayout());
        state.putInt(KEY_WEEK_NUMBER_FOREGROUND_LAYOUT, getDefaultWeekNumberForegroundLayout());
        state.putFloat(KEY_WEEK_NUMBER_LABEL_TEXT_SIZE, getDefaultWeekNumberLabelTextSize(context));
        state.putInt(KEY_WEEK_NUMBER_LABEL_TEXT_COLOUR, getDefaultWeekNumberLabelTextColour(context));
        state.putInt(KEY_WEEK_NUMBER_LABEL_TEXT_STYLE, getDefaultWeekNumberLabelTextStyle());
        state.putInt(KEY_WEEK_NUMBER_LABEL_TEXT_GRAVITY, getDefaultWeekNumberLabelTextGravity());
        state.putInt(KEY_WEEK_NUMBER_LABEL_START_PADDING, getDefaultWeekNumberLabelStartPadding(context));
        state.putInt(KEY_WEEK_NUMBER_LABEL_TOP_PADDING, getDefaultWeekNumberLabelTopPadding(context));
        state.putInt(KEY_WEEK_NUMBER_LABEL_END_PADDING, getDefaultWeekNumberLabelEndPadding(context));
        state.putInt(KEY_WEEK_NUMBER_LABEL_BOTTOM_PADDING, getDefaultWeekNumberLabelBottomPadding(context));

        // The default origin is {0, 0}, and a new array is created for each state.
        state.putIntArray(KEY_WEEK_LAST_DATE_LABEL_TEXT_ORIGIN, new int[2]);

        // Date
        state.putBoolean(KEY_SHOW_OUTER_DAYS, getDefaultShowOuterDays());
        // The date background shares getDefaultBackgroundLayout with the header label background,
        // so overriding that method changes both.
        state.putInt(KEY_DATE_BACKGROUND_LAYOUT, getDefaultBackgroundLayout());
        state.putInt(KEY_DATE_FOREGROUND_LAYOUT, getDefaultDateForegroundLayout());
        // A new configuration object is built for each state. In onDataReady,
        // DateDecorationView.createDecorators turns it into decorators.
        state.putParcelable(KEY_DATE_DECORATION_CONFIGURATION, getDefaultDateDecorationConfiguration());
        state.putFloat(KEY_DATE_LABEL_TEXT_SIZE, getDefaultDateLabelTextSize(context));
        state.putInt(KEY_DATE_LABEL_TEXT_GRAVITY, getDefaultDateLabelTextGravity());
        state.putFloat(KEY_HORIZONTAL_OUTLINE_WIDTH, getDefaultHorizontalOutlineWidth(context));
        state.putFloat(KEY_VERTICAL_OUTLINE_WIDTH, getDefaultVerticalOutlineWidth(context));
        state.putInt(KEY_HORIZONTAL_OUTLINE_COLOUR, getDefaultHorizontalOutlineColour(context));
        state.putInt(KEY_VERTICAL_OUTLINE_COLOUR, getDefaultVerticalOutlineColour(context));
        state.putInt(KEY_HORIZONTAL_OUTLINE_MODE, getDefaultHorizontalOutlineMode());
        state.putInt(KEY_VERTICAL_OUTLINE_MODE, getDefaultVerticalOutlineMode());
        state.putInt(KEY_DATE_DECORATION_START_PADDING, getDefaultDateDecorationStartPadding(context));
        state.putInt(KEY_DATE_DECORATION_TOP_PADDING, getDefaultDateDecorationTopPadding(context));
        state.putInt(KEY_DATE_DECORATION_END_PADDING, getDefaultDateDecorationEndPadding(context));
        state.putInt(KEY_DATE_DECORATION_BOTTOM_PADDING, getDefaultDateDecorationBottomPadding(context));

        // Lunar date
        state.putFloat(KEY_LUNAR_DATE_LABEL_TEXT_SIZE, getDefaultLunarDateLabelTextSize(context));

        return state;
    }

    @Override
    protected void onDataReady(final Set<String> changedKeys) {
        // changedKeys must not be null; its size is read before anything else.
        LogUtils.debug(TAG, "onDataReady with %d changed keys", changedKeys.size());

        boolean logicalFirstDayOfWeekChanged = changedKeys.contains(KEY_LOGICAL_FIRST_DAY_OF_WEEK);
        boolean showSundayChanged = changedKeys.contains(KEY_SHOW_SUNDAY);
        boolean showMondayChanged = changedKeys.contains(KEY_SHOW_MONDAY);
        boolean showTuesdayChanged = changedKeys.contains(KEY_SHOW_TUESDAY);
        boolean showWednesdayChanged = changedKeys.contains(KEY_SHOW_WEDNESDAY);
        boolean showThursdayChanged = changedKeys.contains(KEY_SHOW_THURSDAY);
        boolean showFridayChanged = changedKeys.contains(KEY_SHOW_FRIDAY);
        boolean showSaturdayChanged = changedKeys.contains(KEY_SHOW_SATURDAY);

        // visibleDaysOfWeek is updated incrementally. A day is added or removed only when its own
        // show key is in changedKeys, so the set reflects a day only once that key has been
        // reported as changed.
        if (showSundayChanged) {
            if (getShowSunday())
                visibleDaysOfWeek.add(Calendar.SUNDAY);
            else
                visibleDaysOfWeek.remove(Calendar.SUNDAY);
        }

        if (showMondayChanged) {
            if (getShowMonday())
                visibleDaysOfWeek.add(Calendar.MONDAY);
            else
                visibleDaysOfWeek.remove(Calendar.MONDAY);
        }

        if (showTuesdayChanged) {
            if (getShowTuesday())
                visibleDaysOfWeek.add(Calendar.TUESDAY);
            else
                visibleDaysOfWeek.remove(Calendar.TUESDAY);
        }

        if (showWednesdayChanged) {
            if (getShowWednesday())
                visibleDaysOfWeek.add(Calendar.WEDNESDAY);
            else
                visibleDaysOfWeek.remove(Calendar.WEDNESDAY);
        }

        if (showThursdayChanged) {
            if (getShowThursday())
                visibleDaysOfWeek.add(Calendar.THURSDAY);
            else
                visibleDaysOfWeek.remove(Calendar.THURSDAY);
        }

        if (showFridayChanged) {
            if (getShowFriday())
                visibleDaysOfWeek.add(Calendar.FRIDAY);
            else
                visibleDaysOfWeek.remove(Calendar.FRIDAY);
        }

        if (showSaturdayChanged) {
            if (getShowSaturday())
                visibleDaysOfWeek.add(Calendar.SATURDAY);
            else
                visibleDaysOfWeek.remove(Calendar.SATURDAY);
        }

        // The maps depend on the first day and on all seven show flags, so a change to any one of
        // them triggers a full rebuild.
        if (logicalFirstDayOfWeekChanged
                || showSundayChanged
                || showMondayChanged
                || showTuesdayChanged
                || showWednesdayChanged
                || showThursdayChanged
                || showFridayChanged
                || showSaturdayChanged) {
            LogUtils.debug(TAG, "recalculate visible column indices");

            // All three maps are rebuilt from scratch. Clearing first stops a day that has just
            // been hidden from keeping its old column.
            visibleColumnByDayOfWeek.clear();
            dayOfWeekByIndex.clear();
            dayIndexByVisibleColumn.clear();

            final Calendar calendar = UserTimezone.newCalendar(getContext());

            // Only the sequence of weekdays is taken from this calendar, so its date and time zone
            // do not change the resulting maps.
            calendar.set(Calendar.DAY_OF_WEEK, getLogicalFirstDayOfWeek());

            int visibleColumn = 0;

            // Walks seven consecutive days starting at the logical first day. add(DAY_OF_WEEK, 1)
            // steps one day, so Saturday (7) is followed by Sunday (1). Example: first day Monday
            // with Sunday hidden gives indices 0..6 mapped to days 2,3,4,5,6,7,1, Monday..Saturday
            // in columns 0..5, and no column for Sunday.
            for (int dayIndex = 0; dayIndex < 7; ++dayIndex) {
                final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

                // Every index gets a day, shown or hidden, so getDayOfWeekForIndex returns -1 only
                // for indices outside 0..6.
                dayOfWeekByIndex.put(dayIndex, dayOfWeek);

                if ((dayOfWeek == Calendar.SUNDAY    && getShowSunday())
                 || (dayOfWeek == Calendar.MONDAY    && getShowMonday())
                 || (dayOfWeek == Calendar.TUESDAY   && getShowTuesday())
                 || (dayOfWeek == Calendar.WEDNESDAY && getShowWednesday())
                 || (dayOfWeek == Calendar.THURSDAY  && getShowThursday())
                 || (dayOfWeek == Calendar.FRIDAY    && getShowFriday())
                 || (dayOfWeek == Calendar.SATURDAY  && getShowSaturday())) {

                    LogUtils.debug(TAG, "set dayOfWeek %d to have visible column index %d", dayOfWeek, visibleColumn);

                    // Only shown days get a column, so columns run contiguously from 0 and their
                    // count equals the number of shown days. A hidden day gets no entry, and
                    // getVisibleColumnForDayOfWeek returns -1 for it.
                    visibleColumnByDayOfWeek.put(dayOfWeek, visibleColumn);
                    dayIndexByVisibleColumn.put(visibleColumn, dayIndex);

                    ++visibleColumn;
                }

                calendar.add(Calendar.DAY_OF_WEEK, 1);
            }
        }

        // The decorators are rebuilt only when the configuration key changes. Until that happens,
        // decorations stays null.
        if (changedKeys.contains(KEY_DATE_DECORATION_CONFIGURATION)) {
            LogUtils.debug(TAG, "new date decoration configuration");

            decorations = DateDecorationView.createDecorators(getContext(), getDateDecorationConfiguration());
        }
    }

    @Override
    protected void onFontScaleChanged(float fontScale) {
        // After the base handling, the four text sizes are reset to their dimension defaults,
        // which are re-read under the new scale. Sizes that came from XML attributes or setters
        // are replaced.
        super.onFontScaleChanged(fontScale);

        final Context context = getContext();

        setHeaderLabelTextSize(getDefaultHeaderLabelTextSize(context));
        setWeekNumberLabelTextSize(getDefaultWeekNumberLabelTextSize(context));
        setDateLabelTextSize(getDefaultDateLabelTextSize(context));
        setLunarDateLabelTextSize(getDefaultLunarDateLabelTextSize(context));
    }

    @Override
    protected void onDisplayDensityChanged(int dpi) {
        // Sizes, paddings and outline widths return to their dimension defaults, re-read at the
        // new density. Colours, layouts, modes and text sizes are left unchanged.
        super.onDisplayDensityChanged(dpi);

        final Context context = getContext();

        setHeaderLabelPreferredHeight(getDefaultHeaderLabelPreferredHeight(context));
        setHeaderLabelStartPadding(getDefaultHeaderLabelStartPadding(context));
        setHeaderLabelTopPadding(getDefaultHeaderLabelTopPadding(context));
        setHeaderLabelEndPadding(getDefaultHeaderLabelEndPadding(context));
        setHeaderLabelBottomPadding(getDefaultHeaderLabelBottomPadding(context));
        setWeekNumberLabelWidth(getDefaultWeekNumberLabelWidth(context));
        setWeekNumberLabelStartPadding(getDefaultWeekNumberLabelStartPadding(context));
        setWeekNumberLabelTopPadding(getDefaultWeekNumberLabelTopPadding(context));
        setWeekNumberLabelEndPadding(getDefaultWeekNumberLabelEndPadding(context));
        setWeekNumberLabelBottomPadding(getDefaultWeekNumberLabelBottomPadding(context));
        setHorizontalOutlineWidth(getDefaultHorizontalOutlineWidth(context));
        setVerticalOutlineWidth(getDefaultVerticalOutlineWidth(context));
        setDateDecorationStartPadding(getDefaultDateDecorationStartPadding(context));
        setDateDecorationTopPadding(getDefaultDateDecorationTopPadding(context));
        setDateDecorationEndPadding(getDefaultDateDecorationEndPadding(context));
        setDateDecorationBottomPadding(getDefaultDateDecorationBottomPadding(context));
    }

    /** Returns the default value for {@link #KEY_LOGICAL_FIRST_DAY_OF_WEEK}. */
    protected int getDefaultFirstDayOfWeek(final Context context) {
        Preconditions.checkNotNull(context);

        // The default first day comes from the stored preference for this context.
        return Preferences.getFirstDayOfWeek(context);
    }

    /** Returns the default value for {@link #KEY_SHOW_SUNDAY}. */
    protected boolean getDefaultShowSunday() {
        return true;
    }

    /** Returns the default value for {@link #KEY_SHOW_MONDAY}. */
    protected boolean getDefaultShowMonday() {
        return true;
    }

    /** Returns the default value for {@link #KEY_SHOW_TUESDAY}. */
    protected boolean getDefaultShowTuesday() {
        return true;
    }

    /** Returns the default value for {@link #KEY_SHOW_WEDNESDAY}. */
    protected boolean getDefaultShowWednesday() {
        return true;
    }

    /** Returns the default value for {@link #KEY_SHOW_THURSDAY}. */
    protected boolean getDefaultShowThursday() {
        return true;
    }

    /** Returns the default value for {@link #KEY_SHOW_FRIDAY}. */
    protected boolean getDefaultShowFriday() {
        return true;
    }

    /** Returns the default value for {@link #KEY_SHOW_SATURDAY}. */
    protected boolean getDefaultShowSaturday() {
        return true;
    }

    /** Returns the default value for {@link #KEY_TOUCH_SELECTABLE}. */
    protected boolean getDefaultTouchSelectable() {
        return true;
    }

    /** Returns the default value for {@link #KEY_TOUCH_UNSELECTABLE}. */
    protected boolean getDefaultTouchUnselectable() {
        return true;
    }

    /** Gets the default value for {@link #KEY_SELECTED_BACKGROUND_COLOUR}. */
    protected int getDefaultSelectedBackgroundColour(final Context context) {
        return ThemeManager.getInstance(context).getThemeColor(context,
                R.attr.commonui_backgroundInverseColourPrimary,
                R.color.commonui_light_backgroundInverseColourPrimary);
    }

    /** Gets the default value for {@link #KEY_SELECTED_TEXT_COLOUR}. */
    protected int getDefaultSelectedTextColour(final Context context) {
        return ThemeManager.getInstance(context).getThemeColor(context,
                R.attr.commonui_textInverseColourPrimary,
                R.color.commonui_light_textInverseColourPrimary);
    }

    /** Returns the default value for {@link #KEY_WEEK_COUNT}. */
    protected int getDefaultWeekCount() {
        return 0;
    }

    /** Returns the default value for {@link #KEY_HEADER_LABEL_FOREGROUND_LAYOUT}.
     *  The default implementation returns {@code 0} indicating that by default
     *  each header label does not explicitly require a foreground item view. */
    protected int getDefaultHeaderLabelForegroundLayout() {
        return 0;
    }

    /** Returns the default value for {@link #KEY_HEADER_LABEL_FORMAT}. */
    protected int getDefaultHeaderLabelFormat() {
        return 1;
    }

    /** Returns the default value for {@link #KEY_HEADER_LABEL_TEXT_SIZE}.
     *  @see R.dimen#month_view_default_header_label_text_size */
    protected float getDefaultHeaderLabelTextSize(final Context context) {
        Preconditions.checkNotNull(context);
        // getDimension returns pixels for the current density and font scale. onFontScaleChanged
        // calls this again to pick up a new scale.
        return context.getResources().getDimension(R.dimen.month_view_default_header_label_text_size);
    }

    /** Returns the default value for {@link #KEY_HEADER_LABEL_TEXT_COLOUR}. */
    protected int getDefaultHeaderLabelTextColour(final Context context) {
        return ThemeManager.getInstance(context).getThemeColor(context,
                R.attr.commonui_textColourPrimary,
                R.color.commonui_light_textColourPrimary);
    }

    /** Returns the default value for {@link #KEY_HEADER_LABEL_TEXT_STYLE}. */
    protected int getDefaultHeaderLabelTextStyle() {
        return 0;
    }

    /** Returns the default value for {@link #KEY_HEADER_LABEL_TEXT_GRAVITY}. */
    protected int getDefaultHeaderLabelTextGravity() {
        return 0;
    }

    /** Returns the default value for {@link #KEY_HEADER_LABEL_PREFERRED_HEIGHT}.
     *  @see R.dimen#month_view_default_header_label_preferred_height */
    protected int getDefaultHeaderLabelPreferredHeight(final Context context) {
        Preconditions.checkNotNull(context);
        // The cast truncates the value to whole pixels.
        return (int) context.getResources().getDimension(R.dimen.month_view_default_header_label_preferred_height);
    }

    /** Returns the default value for {@link #KEY_HEADER_LABEL_START_PADDING}. */
    protected int getDefaultHeaderLabelStartPadding(final Context context) {
        Preconditions.checkNotNull(context);
        return (int) context.getResources().getDimension(R.dimen.month_view_default_header_label_start_padding);
    }

    /** Returns the default value for {@link #KEY_HEADER_LABEL_TOP_PADDING}. */
    protected int getDefaultHeaderLabelTopPadding(final Context context) {
        Preconditions.checkNotNull(context);
        return (int) context.getResources().getDimension(R.dimen.month_view_default_header_label_top_padding);
    }

    /** Returns the default value for {@link #KEY_HEADER_LABEL_END_PADDING}. */
    protected int getDefaultHeaderLabelEndPadding(final Context context) {
        Preconditions.checkNotNull(context);
        return (int) context.getResources().getDimension(R.dimen.month_view_default_header_label_end_padding);
    }

    /** Returns the default value for {@link #KEY_HEADER_LABEL_BOTTOM_PADDING}. */
    protected int getDefaultHeaderLabelBottomPadding(final Context context) {
        Preconditions.checkNotNull(context);
        return (int) context.getResources().getDimension(R.dimen.month_view_default_header_label_bottom_padding);
    }

    /** Returns the default value for {@link #KEY_WEEK_NUMBER_LABEL_WIDTH}.
     *  @see R.dimen#month_view_default_week_number_width */
    protected int getDefaultWeekNumberLabelWidth(final Context context) {
        Preconditions.checkNotNull(context);
        return (int) context.getResources().getDimension(R.dimen.month_view_default_week_number_width);
    }

    /** Returns the default value for {@link #KEY_WEEK_NUMBER_BACKGROUND_LAYOUT}.
     *  The default implementation returns {@code 0} indicating that by default
     *  each week number label does not explicitly require a background item view. */
    protected int getDefaultWeekNumberBackgroundLayout() {
        return 0;
    }

    /** Returns the default value for {@link #KEY_WEEK_NUMBER_FOREGROUND_LAYOUT}.
     *  The default implementation returns {@code 0} indicating that by default
     *  each week number label does not explicitly require a foreground item view. */
    protected int getDefaultWeekNumberForegroundLayout() {
        return 0;
    }

    /** Returns the default value for {@link #KEY_WEEK_NUMBER_LABEL_TEXT_SIZE}.
     *  @see R.dimen#month_view_default_week_number_label_text_size */
    protected float getDefaultWeekNumberLabelTextSize(final Context context) {
        Preconditions.checkNotNull(context);
        return context.getResources().getDimension(R.dimen.month_view_default_week_number_label_text_size);
    }

    /** Returns the default value for {@link #KEY_WEEK_NUMBER_LABEL_TEXT_COLOUR}. */
    protected int getDefaultWeekNumberLabelTextColour(final Context context) {
        Preconditions.checkNotNull(context);
        return ThemeManager.getInstance(context).getThemeColor(context, R.attr.commonui_textColourPrimary, R.color.commonui_light_textColourPrimary);
    }

    /** Returns the default value for {@link #KEY_WEEK_NUMBER_LABEL_TEXT_STYLE}. */
    protected int getDefaultWeekNumberLabelTextStyle() {
        return 0;
    }

    /** Returns the default value for {@link #KEY_WEEK_NUMBER_LABEL_TEXT_GRAVITY}. */
    protected int getDefaultWeekNumberLabelTextGravity() {
        return 0;
    }

    /** Returns the default value for {@link #KEY_WEEK_NUMBER_LABEL_START_PADDING}. */
    protected int getDefaultWeekNumberLabelStartPadding(final Context context) {
        Preconditions.checkNotNull(context);
        return (int) context.getResources().getDimension(R.dimen.month_view_default_week_number_label_start_padding);
    }

    /** Returns the default value for {@link #KEY_WEEK_NUMBER_LABEL_TOP_PADDING}. */
    protected int getDefaultWeekNumberLabelTopPadding(final Context context) {
        Preconditions.checkNotNull(context);
        return (int) context.getResources().getDimension(R.dimen.month_view_default_week_number_label_top_padding);
    }

    /** Returns the default value for {@link #KEY_WEEK_NUMBER_LABEL_END_PADDING}. */
    protected int getDefaultWeekNumberLabelEndPadding(final Context context) {
        Preconditions.checkNotNull(context);
        return (int) context.getResources().getDimension(R.dimen.month_view_default_week_number_label_end_padding);
    }

    /** Returns the default value for {@link #KEY_WEEK_NUMBER_LABEL_BOTTOM_PADDING}. */
    protected int getDefaultWeekNumberLabelBottomPadding(final Context context) {
        Preconditions.checkNotNull(context);
        return (int) context.getResources().getDimension(R.dimen.month_view_default_week_number_label_bottom_padding);
    }

    /** Returns the default value for {@link #KEY_SHOW_OUTER_DAYS}. */
    protected boolean getDefaultShowOuterDays() {
        return false;
    }

    /** Returns the default value for {@link #KEY_DATE_FOREGROUND_LAYOUT}.
     *  The default implementation returns {@code 0} indicating that by default
     *  each date label does not explicitly require a foreground item view. */
    protected int getDefaultDateForegroundLayout() {
        return 0;
    }

    /** Returns the default value for both {@link #KEY_HEADER_LABEL_BACKGROUND_LAYOUT}
     *  and {@link #KEY_DATE_BACKGROUND_LAYOUT}.
     *  The default implementation returns {@code 0} indicating that by default
     *  no label explicitly requires a background item view. */
    protected int getDefaultBackgroundLayout() {
        return 0;
    }

    /** Returns the default value for {@link #KEY_DATE_DECORATION_CONFIGURATION}. */
    protected DateDecorationView.Configuration getDefaultDateDecorationConfiguration() {
        // The lists passed here are immutable, and a new configuration object is returned on each
        // call.
        return new DateDecorationView.Configuration(
            Collections.<String>emptyList(),
            Collections.singletonList("ChessBoardBackground"),
            "SimpleDateLabel",
            "SimpleDateOutline"
        );
    }

    /** Returns the default value for {@link #KEY_DATE_LABEL_TEXT_SIZE}.
     *  @see R.dimen#month_view_default_date_label_text_size */
    protected float getDefaultDateLabelTextSize(final Context context) {
        Preconditions.checkNotNull(context);
        return context.getResources().getDimension(R.dimen.month_view_default_date_label_text_size);
    }

    /** Returns the default value for {@link #KEY_DATE_LABEL_TEXT_GRAVITY}.
     *  The default implementation returns {@code 0}. */
    protected int getDefaultDateLabelTextGravity() {
        return 0;
    }

    /** Returns the default value for {@link #KEY_HORIZONTAL_OUTLINE_WIDTH}.
     *  @see R.dimen#month_view_default_horizontal_outline_width */
    protected float getDefaultHorizontalOutlineWidth(final Context context) {
        Preconditions.checkNotNull(context);
        return context.getResources().getDimension(R.dimen.month_view_default_horizontal_outline_width);
    }

    /** Returns the default value for {@link #KEY_VERTICAL_OUTLINE_WIDTH}.
     *  @see R.dimen#month_view_default_vertical_outline_width */
    protected float getDefaultVerticalOutlineWidth(final Context context) {
        Preconditions.checkNotNull(context);
        return context.getResources().getDimension(R.dimen.month_view_default_vertical_outline_width);
    }

    /** Returns the default value for {@link #KEY_HORIZONTAL_OUTLINE_COLOUR}. */
    protected int getDefaultHorizontalOutlineColour(final Context context) {
        Preconditions.checkNotNull(context);
        return ThemeManager.getInstance(context).getThemeColor(context, R.attr.commonui_textColourPrimary, R.color.commonui_light_textColourPrimary);
    }

    /** Returns the default value for {@link #KEY_VERTICAL_OUTLINE_COLOUR}. */
    protected int getDefaultVerticalOutlineColour(final Context context) {
        Preconditions.checkNotNull(context);
        return ThemeManager.getInstance(context).getThemeColor(context, R.attr.commonui_textColourPrimary, R.color.commonui_light_textColourPrimary);
    }

    /** Returns the default value for {@link #KEY_HORIZONTAL_OUTLINE_MODE}. */
    protected int getDefaultHorizontalOutlineMode() {
        return 0;
    }

    /** Returns the default value for {@link #KEY_VERTICAL_OUTLINE_MODE}. */
    protected int getDefaultVerticalOutlineMode() {
        return 0;
    }

    /** Returns the default value for {@link #KEY_DATE_DECORATION_START_PADDING}.
     *  @see R.dimen#month_view_default_date_decoration_start_padding */
    protected int getDefaultDateDecorationStartPadding(final Context context) {
        Preconditions.checkNotNull(context);
        return (int) context.getResources().getDimension(R.dimen.month_view_default_date_decoration_start_padding);
    }

    /** Returns the default value for {@link #KEY_DATE_DECORATION_TOP_PADDING}.
     *  @see R.dimen#month_view_default_date_decoration_top_padding */
    protected int getDefaultDateDecorationTopPadding(final Context context) {
        Preconditions.checkNotNull(context);
        return (int) context.getResources().getDimension(R.dimen.month_view_default_date_decoration_top_padding);
    }

    /** Returns the default value for {@link #KEY_DATE_DECORATION_END_PADDING}.
     *  @see R.dimen#month_view_default_date_decoration_end_padding */
    protected int getDefaultDateDecorationEndPadding(final Context context) {
        Preconditions.checkNotNull(context);
        return (int) context.getResources().getDimension(R.dimen.month_view_default_date_decoration_end_padding);
    }

    /** Returns the default value for {@link #KEY_DATE_DECORATION_BOTTOM_PADDING}.
     *  @see R.dimen#month_view_default_date_decoration_bottom_padding */
    protected int getDefaultDateDecorationBottomPadding(final Context context) {
        Preconditions.checkNotNull(context);
        return (int) context.getResources().getDimension(R.dimen.month_view_default_date_decoration_bottom_padding);
    }

    /** Returns the default value for {@link #KEY_LUNAR_DATE_LABEL_TEXT_SIZE}
     *  @see R.dimen#month_view_default_lunar_date_text_size */
    protected float getDefaultLunarDateLabelTextSize(final Context context) {
        Preconditions.checkNotNull(context);
        return context.getResources().getDimension(R.dimen.month_view_default_lunar_date_text_size);
    }
}
