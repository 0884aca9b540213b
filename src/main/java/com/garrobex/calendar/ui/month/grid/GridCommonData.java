package com.garrobex.calendar.ui.month.grid;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.Gravity;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.month.MonthViewData;
import com.garrobex.calendar.ui.month.decoration.DateDecorationView;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.theme.ThemeManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * GridCommonData holds the data common to the month grid views.
 */
public class GridCommonData extends MonthViewData {
    // region Keys
    protected static final String PREFIX = "GridCommonData";
    protected static final String KEY_WEEK_COUNT_PORTRAIT_PICKER_CLOSED = PREFIX + "_week_count_portrait_picker_closed";
    protected static final String KEY_WEEK_COUNT_PORTRAIT_PICKER_OPEN = PREFIX + "_week_count_portrait_picker_open";
    protected static final String KEY_WEEK_COUNT_LANDSCAPE = PREFIX + "_week_count_landscape";
    protected static final String KEY_INSTANCE_TILE_HEIGHT = PREFIX + "_instance_tile_height";
    protected static final String KEY_INSTANCE_TILE_HORIZONTAL_PADDING = PREFIX + "_instance_tile_horizontal_padding";
    protected static final String KEY_INSTANCE_TILE_VERTICAL_PADDING = PREFIX + "_instance_tile_vertical_padding";
    protected static final String KEY_INSTANCE_TILE_CORNER_RADIUS = PREFIX + "_instance_tile_corner_radius";
    protected static final String KEY_INSTANCE_TILE_OUTER_ALPHA = PREFIX + "_instance_tile_outer_alpha";
    // endregion Keys

    //a mapping of day constants to column locations on the screen
    //key type: day constant ex. Calendar.SUNDAY
    //value type: column ex. 5
    private final SparseIntArray dayPositions = new SparseIntArray();

    /**
     * Null until setDayRange is called; the first and last day getters return 0 while it is null.
     */
    private Pair<Integer, Integer> dayRange;
    private int rowCount;
    /**
     * Set only by assignDayPositions, so it stays 0 until the visible days are first assigned.
     */
    private int shownDayCount;

    /**
     * Constructs a new <code>GridCommonData</code>.
     *
     * @param extraKeys      a list of keys handled by this data
     * @param context        the <code>Context</code> this <code>GridCommonData</code> is associated with
     * @param attrs          the <code>AttributeSet</code>
     * @param savedInstState the saved instance state <code>Bundle</code>
     */
    public GridCommonData(@NotNull final Context context,
                          @Nullable final AttributeSet attrs,
                          @NotNull final List<String> extraKeys,
                          @Nullable final Bundle savedInstState) {
        super(context,
                attrs,
                extraKeys,
                savedInstState,
                false);
        refresh();
    }

    /**
     * Constructs a new <code>GridCommonData</code>.
     *
     * @param savedInstState the saved instance state <code>Bundle</code>
     */
    public GridCommonData(@NotNull final Context context,
                          @Nullable final Bundle savedInstState) {
        this(context,
                null,
                savedInstState);
    }

    /**
     * Constructs a new <code>GridCommonData</code>.
     *
     * @param attrs          the <code>AttributeSet</code>
     * @param savedInstState the saved instance state <code>Bundle</code>
     */
    public GridCommonData(@NotNull final Context context,
                          @Nullable final AttributeSet attrs,
                          @Nullable final Bundle savedInstState) {
        // This overload appends this class's eight keys to getAllKeys(). The four-argument
        // constructor passes extraKeys through unchanged, so a caller using it directly must
        // include these keys itself.
        this(context,
                attrs,
                concat(new List[] {getAllKeys(),
                        Arrays.asList(KEY_WEEK_COUNT_PORTRAIT_PICKER_CLOSED,
                                KEY_WEEK_COUNT_PORTRAIT_PICKER_OPEN,
                                KEY_WEEK_COUNT_LANDSCAPE,
                                KEY_INSTANCE_TILE_HEIGHT,
                                KEY_INSTANCE_TILE_HORIZONTAL_PADDING,
                                KEY_INSTANCE_TILE_VERTICAL_PADDING,
                                KEY_INSTANCE_TILE_CORNER_RADIUS,
                                KEY_INSTANCE_TILE_OUTER_ALPHA)}),
                savedInstState);
    }

    /**
     * @see MonthViewData#setWeekLastDateLabelTextOrigin(int[])
     */
    @Override
    public void setWeekLastDateLabelTextOrigin(final int[] origin) {
        super.setWeekLastDateLabelTextOrigin(origin);
        // The row count uses the second element of the label origin, so it is recomputed whenever
        // the origin changes.
        updateRowCount();
    }

    /**
     * Sets the height of instance tiles.
     *
     * @param height the height of the instance tiles
     */
    public void setInstanceTileHeight(@IntRange(from = 0) final int height) {
        setInt(KEY_INSTANCE_TILE_HEIGHT, height);
    }

    /**
     * Sets the amount of horizontal padding on the sides of pills in the month
     * grid events view.
     *
     * @param horizontalPadding the amount of horizontal padding on the sides of pills (in pixels)
     */
    public void setInstanceTileHorizontalPadding(@IntRange(from = 0) final int horizontalPadding) {
        setInt(KEY_INSTANCE_TILE_HORIZONTAL_PADDING, horizontalPadding);
    }

    /**
     * Sets the amount of vertical padding above and below pills in the month
     * grid events view.
     *
     * @param verticalPadding the amount of vertical padding above and below pills (in pixels)
     */
    public void setInstanceTileVerticalPadding(@IntRange(from = 0) final int verticalPadding) {
        setInt(KEY_INSTANCE_TILE_VERTICAL_PADDING, verticalPadding);
    }

    /**
     * Sets the range of days (defined as a <code>Pair</code> of integers corresponding with the
     * constants in <code>Calendar</code>) e.g. in the
     * case of a 7-day week it would be <code>[Calendar.SUNDAY, Calendar.SATURDAY]</code>
     * @param dayRange      a <code>Pair</code> containing two integers corresponding to the day
     *                      constants in <code>Calendar</code>, the first indicates the first column
     *                      displayed and the last indicates the last column displayed
     */
    public void setDayRange(@NotNull final Pair<Integer, Integer> dayRange) {
        // Rejects null; after this call getFirstDay and getLastDay no longer return their 0
        // fallback.
        Preconditions.checkNotNull(dayRange);
        this.dayRange = dayRange;
        // The row count reads getLastDay, which comes from this range, so it is recomputed here.
        updateRowCount();
    }

    /**
     * @return the number of weeks shown when the week picker is closed in Portrait mode
     */
    @IntRange(from = 0)
    public int getWeekCountPortraitPickerClosed() {
        return getInt(KEY_WEEK_COUNT_PORTRAIT_PICKER_CLOSED);
    }

    /**
     * @return the number of weeks shown when the week picker is open in Portrait mode
     */
    @IntRange(from = 0)
    public int getWeekCountPortraitPickerOpen() {
        return getInt(KEY_WEEK_COUNT_PORTRAIT_PICKER_OPEN);
    }

    /**
     * @return the number of weeks shown in Landscape mode
     */
    @IntRange(from = 0)
    public int getWeekCountLandscape() {
        return getInt(KEY_WEEK_COUNT_LANDSCAPE);
    }

    /**
     * @return the height (in pixels) of tiles displaying instances
     */
    @IntRange(from = 0)
    public int getInstanceTileHeight() {
        return getInt(KEY_INSTANCE_TILE_HEIGHT);
    }

    /**
     * @return the horizontal padding on the sides of instance tiles
     */
    @IntRange(from = 0)
    public int getInstanceTileHorizontalPadding() {
        return getInt(KEY_INSTANCE_TILE_HORIZONTAL_PADDING);
    }

    /**
     * @return the vertical padding above and below instance tiles
     */
    @IntRange(from = 0)
    public int getInstanceTileVerticalPadding() {
        return getInt(KEY_INSTANCE_TILE_VERTICAL_PADDING);
    }

    /**
     * @return the radius in pixels of the rounded corners of instance tiles
     */
    @IntRange(from = 0)
    public int getInstanceTileCornerRadius() {
        return getInt(KEY_INSTANCE_TILE_CORNER_RADIUS);
    }

    /**
     * @return the outer alpha of instance tiles
     */
    @IntRange(from = 0)
    public int getInstanceTileOuterAlpha() {
        return getInt(KEY_INSTANCE_TILE_OUTER_ALPHA);
    }

    /**
     * @return the {@link Calendar} constant for the first column shown
     * (e.g. in a 7-day week starting on Sunday it would be
     * <code>Calendar.SUNDAY</code>) or zero if no range has been set
     */
    @IntRange(from = 0)
    public int getFirstDay() {
        // Returns 0 when no range is set, which is outside the Calendar day constants 1..7 and so
        // can be told apart from a real day.
        return dayRange != null ? dayRange.first : 0;
    }

    /**
     * Gets the full columns mapping array from <code>Calendar.SUNDAY</code> to <code>Calendar.SATURDAY</code>
     * i.e. every set of columns for every weekday.
     *
     * @return the column mapping array
     */
    @NotNull
    public SparseIntArray getDayPositions() {
        // Returns the live map rather than a copy. It is cleared and refilled whenever the first
        // day or the visible days change. A value of 0 means the day is not shown, and shown days
        // start at column 1.
        return dayPositions;
    }

    /**
     * @return the {@link Calendar} constant for the last column shown
     * (e.g. in a 7-day week starting on Sunday it would be
     * <code>Calendar.SATURDAY</code>) or zero if no range has been set
     */
    @IntRange(from = 0)
    public int getLastDay() {
        // Same 0 fallback as getFirstDay when no range has been set.
        return dayRange != null ? dayRange.second : 0;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getShownDayCount() {
        return shownDayCount;
    }

    /**
     * @see MonthViewData#createState(Context)
     */
    @NotNull
    @Override
    protected Bundle createState(@NotNull final Context context) {
        final Bundle state = super.createState(context);

        // Seeds every key with its default so that each getter here has a value to read. The tile
        // dimensions come from resources in pixels for the given context.
        state.putInt(KEY_WEEK_COUNT_PORTRAIT_PICKER_CLOSED, getDefaultWeekCountPortraitPickerClosed());
        state.putInt(KEY_WEEK_COUNT_PORTRAIT_PICKER_OPEN, getDefaultWeekCountPortraitPickerOpen());
        state.putInt(KEY_WEEK_COUNT_LANDSCAPE, getDefaultWeekCountLandscape());
        state.putInt(KEY_INSTANCE_TILE_HEIGHT, getDefaultInstanceTileHeight(context));
        state.putInt(KEY_INSTANCE_TILE_HORIZONTAL_PADDING, getDefaultInstanceTileHorizontalPadding(context));
        state.putInt(KEY_INSTANCE_TILE_VERTICAL_PADDING, getDefaultInstanceTileVerticalPadding(context));
        state.putInt(KEY_INSTANCE_TILE_CORNER_RADIUS, getDefaultInstanceTileCornerRadius(context));
        state.putInt(KEY_INSTANCE_TILE_OUTER_ALPHA, getDefaultInstanceTileOuterAlpha());

        return state;
    }

    /**
     * @see MonthViewData#onDataReady(Set)
     */
    @Override
    protected void onDataReady(@NotNull final Set<String> updatedKeys) {
        super.onDataReady(updatedKeys);

        // If the first day of week or the visible days have changed
        if (updatedKeys.contains("MonthCommonData_logical_first_day_of_week")
                || updatedKeys.contains("MonthCommonData_show_sunday")
                || updatedKeys.contains("MonthCommonData_show_monday")
                || updatedKeys.contains("MonthCommonData_show_tuesday")
                || updatedKeys.contains("MonthCommonData_show_wednesday")
                || updatedKeys.contains("MonthCommonData_show_thursday")
                || updatedKeys.contains("MonthCommonData_show_friday")
                || updatedKeys.contains("MonthCommonData_show_saturday")) {
            assignDayPositions(getLogicalFirstDayOfWeek(), getVisibleDaysOfWeek());
        }

        // The row count depends on the tile height and the vertical padding, so it is recomputed
        // only when one of those two keys changes.
        if (updatedKeys.contains(KEY_INSTANCE_TILE_HEIGHT) || updatedKeys.contains(KEY_INSTANCE_TILE_VERTICAL_PADDING)) {
            updateRowCount();
        }
    }

    /**
     * @see MonthViewData#onFontScaleChanged(float)
     */
    @Override
    protected void onFontScaleChanged(@FloatRange(from = 0) final float scale) {
        super.onFontScaleChanged(scale);
    }

    /**
     * @see MonthViewData#onDisplayDensityChanged(int)
     */
    @Override
    protected void onDisplayDensityChanged(@IntRange(from = 0) final int density) {
        super.onDisplayDensityChanged(density);

        // Pixel sizes depend on density, so the tile height and paddings are reloaded from
        // resources. Each setter stores into the same keys that createState seeds.
        final Context context = getContext();
        setInstanceTileHeight(getDefaultInstanceTileHeight(context));
        setInstanceTileHorizontalPadding(getDefaultInstanceTileHorizontalPadding(context));
        setInstanceTileVerticalPadding(getDefaultInstanceTileVerticalPadding(context));
    }

    /**
     * @see MonthViewData#getDefaultHeaderLabelFormat()
     */
    @Override
    protected int getDefaultHeaderLabelFormat() {
        return 0;
    }

    /**
     * @see MonthViewData#getDefaultShowOuterDays()
     */
    @Override
    protected boolean getDefaultShowOuterDays() {
        return true;
    }

    /**
     * @see MonthViewData#getDefaultDateLabelTextSize(Context)
     */
    @Override
    protected float getDefaultDateLabelTextSize(@NotNull final Context context) {
        // The context must be non-null because the size is read from its resources.
        Preconditions.checkNotNull(context);
        return context.getResources().getDimension(R.dimen.grid_view_date_label_text_size);
    }

    /**
     * @see MonthViewData#getDefaultDateDecorationConfiguration()
     */
    @Override
    protected DateDecorationView.Configuration getDefaultDateDecorationConfiguration() {
        return new DateDecorationView.Configuration(
                Collections.singletonList("GridLunarDateLabel"),
                Collections.singletonList("GridScheduleBackground"),
                "SimpleDateLabel",
                "SimpleDateOutline");
    }

    /**
     * @see MonthViewData#getDefaultDateLabelTextGravity()
     */
    @Override
    protected int getDefaultDateLabelTextGravity() {
        return Gravity.LEFT;
    }

    /**
     * Six weeks are shown when the picker is closed in portrait, and three when it is open or in
     * landscape.
     */
    protected int getDefaultWeekCountPortraitPickerClosed() {
        return 6;
    }

    protected int getDefaultWeekCountPortraitPickerOpen() {
        return 3;
    }

    protected int getDefaultWeekCountLandscape() {
        return 3;
    }

    protected int getDefaultInstanceTileHeight(@NotNull final Context context) {
        // getDimension returns pixels as a float, and the cast truncates it. For example, 20.7
        // becomes 20.
        final int instanceTileHeight = (int) context.getResources().getDimension(R.dimen.grid_view_instance_tile_height);
        // Tablets get 1.5 times the height, truncated. For example, 20 becomes 30 and 21 becomes
        // 31 (31.5 truncated).
        return com.garrobex.calendar.ui.ViewUtils.isTablet(context) ? (int) (instanceTileHeight * 1.5) : instanceTileHeight;
    }

    protected int getDefaultInstanceTileHorizontalPadding(@NotNull final Context context) {
        return (int) context.getResources().getDimension(R.dimen.grid_view_instance_tile_default_horizontal_padding);
    }

    protected int getDefaultInstanceTileVerticalPadding(@NotNull final Context context) {
        return (int) context.getResources().getDimension(R.dimen.grid_view_instance_tile_default_vertical_padding);
    }

    protected int getDefaultInstanceTileCornerRadius(@NotNull final Context context) {
        return (int) context.getResources().getDimension(R.dimen.grid_view_instance_tile_default_corner_radius);
    }

    protected int getDefaultInstanceTileOuterAlpha() {
        return 85;
    }

    /**
     * @see MonthViewData#getDefaultWeekNumberLabelWidth(Context)
     */
    @Override
    protected int getDefaultWeekNumberLabelWidth(@NotNull final Context context) {
        // Returns 0 after the null check, so no width is reserved for week number labels by
        // default.
        Preconditions.checkNotNull(context);
        return 0;
    }

    /**
     * @see MonthViewData#getDefaultHorizontalOutlineColour(Context)
     */
    @Override
    protected int getDefaultHorizontalOutlineColour(@NotNull final Context context) {
        // The horizontal and vertical outline colours both resolve the same theme attribute, and
        // both fall back to the same light colour resource.
        Preconditions.checkNotNull(context);
        return ThemeManager.getInstance(context).getThemeColor(context,
                R.attr.commonui_drawableTintColourSecondary,
                R.color.commonui_light_drawableTintColourSecondary);
    }

    /**
     * @see MonthViewData#getDefaultVerticalOutlineColour(Context)
     */
    @Override
    protected int getDefaultVerticalOutlineColour(@NotNull final Context context) {
        Preconditions.checkNotNull(context);
        return ThemeManager.getInstance(context).getThemeColor(context,
                R.attr.commonui_drawableTintColourSecondary,
                R.color.commonui_light_drawableTintColourSecondary);
    }

    /**
     * @see MonthViewData#getDefaultHorizontalOutlineMode()
     */
    @Override
    protected int getDefaultHorizontalOutlineMode() {
        return 1;
    }

    /**
     * Assigns a column to a day for usage in decorator view classes
     *
     * @param firstDayOfWeek the <code>Calendar</code> constant indicating the first day of the week
     * @param visibleDays    the visible weekdays, where a weekday is indicated by a <code>Calendar</code> constant
     *                       (e.g. <code>Calendar.MONDAY)</code>
     */
    private void assignDayPositions(final int firstDayOfWeek,
                                    @NotNull final Set<Integer> visibleDays) {
        Preconditions.checkNotNull(visibleDays);

        // Cleared first so that a day hidden since the last call cannot keep its old column.
        dayPositions.clear();
        int column = 1;
        int dayOfWeek = firstDayOfWeek;
        // Walks seven consecutive Calendar constants starting at firstDayOfWeek, so firstDayOfWeek
        // is expected to be in 1..7. Visible days get 1-based columns in walk order and hidden
        // days map to 0. For example, first day Calendar.MONDAY (2) with Monday to Friday visible
        // gives Mon→1, Tue→2, Wed→3, Thu→4, Fri→5, Sat→0, Sun→0.
        for (int i = 0; i < 7; i++) {
            if (visibleDays.contains(dayOfWeek)) {
                dayPositions.put(dayOfWeek, column++);
            } else {
                dayPositions.put(dayOfWeek, 0);
            }

            // wrap around from Calendar.SATURDAY to Calendar.SUNDAY
            dayOfWeek++;
            // Calendar.SATURDAY is 7, so the next step wraps to Calendar.SUNDAY (1).
            if (dayOfWeek > 7) {
                dayOfWeek = 1;
            }
        }
        // Taken from the size of the set rather than from the number of columns assigned in the
        // loop.
        shownDayCount = visibleDays.size();
    }

    private void updateRowCount() {
        rowCount = (getLastDay() - getWeekLastDateLabelTextOrigin()[1] - getDateDecorationTopPadding() * 2
                - getDateDecorationBottomPadding()) / (getInstanceTileHeight() + getInstanceTileVerticalPadding());
    }
}
