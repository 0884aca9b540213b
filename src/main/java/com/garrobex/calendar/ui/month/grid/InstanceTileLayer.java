package com.garrobex.calendar.ui.month.grid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.View;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.dataloader.cache.instances.DailyInstances;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.entity.instance.InstanceKey;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.calendar.ui.month.AbstractMonthWeekView;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * This class lays out instances in the grid.
 * <p>
 * The instances are represented in {@link InstanceTile} objects. Those objects
 * can be used to make placement decisions.
 * </p>
 * <p>
 * This class is designed to contain an array of {@link InstanceTile} objects.
 * </p>
 */
public class InstanceTileLayer extends View {

    private static final String INSTANCE_TILE_STATE_KEY_SUPER_STATE = "InstanceTileLayer_state_key_super_state";
    private static final String INSTANCE_TILE_STATE_KEY_INSTANCE_TILES = "InstanceTileLayer_state_key_instance_tiles";
    private static final String TAG = "InstanceTileLayer";

    private static final String INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_DAYS_OF_WEEK = "InstanceTileLayer_state_key_instance_tile_days_of_week";
    private static final String INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_ALL_DAY = "InstanceTileLayer_state_key_instance_tile_all_day";
    private static final String INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_TYPE = "InstanceTileLayer_state_key_instance_tile_type";
    private static final String INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_TITLE = "InstanceTileLayer_state_key_instance_tile_title";
    private static final String INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_DISPLAY_COLOUR = "InstanceTileLayer_state_key_instance_tile_display_colour";
    private static final String INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_START_MILLIS = "InstanceTileLayer_state_key_instance_tile_start_millis";
    private static final String INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_VISIBLE_DAY_COUNT = "InstanceTileLayer_state_key_instance_tile_visible_day_count";
    private static final String INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_FIRST_VISIBLE_DAY = "InstanceTileLayer_state_key_instance_tile_first_visible_day";

    private int tileCapacity;
    private Map<InstanceTile, Integer> visibleDayCounts;

    private final Paint tilePaint;
    private final TextPaint textPaint;
    private final Rect textBounds = new Rect();
    private InstanceTile[][] tiles;

    private final Set<InstanceKey> addedInstanceKeys = new HashSet<>();
    private final List<InstanceTile> instanceTiles = new ArrayList<>();
    private final Set<InstanceTile> drawnTiles = new HashSet<>();
    private final SparseIntArray dayTileCounts = new SparseIntArray();

    // The range of instances that lie within the current month to add highlight fade effect when transiting to
    // day mode
    private Pair<Integer, Integer> highlightRange;

    // The offset ratio on how much should the alpha of the border tiles to be, between 0 to 1
    private float outerTileOffsetRatio;

    private final Comparator<InstanceTile> tileComparator = new Comparator<InstanceTile>() {
        @Override
        public int compare(final InstanceTile a, final InstanceTile b) {
            int result = 0;

            if (visibleDayCounts == null) {
                // TODO - handle failed initialization gracefully
                LogUtils.error(TAG, "mLocalVisibleDayCounts null in instance tile comparator");
            } else {
                // Sort by the number of days that are displayed in the current view first,
                // then by all-day, type and start time.
                final SparseIntArray dayPositions = ((GridCommonData) getWeekView().getCommonData()).getDayPositions();

                // Get the amount of visible days for tile a
                int visibleDaysA;
                // Counts are cached per tile so computeVisibleDays, which sorts daysOfWeek and
                // resets firstVisibleDay, runs once per tile during a sort. The cache is replaced
                // at each layoutTiles.
                if (visibleDayCounts.containsKey(a)) {
                    visibleDaysA = visibleDayCounts.get(a);
                } else {
                    visibleDaysA = a.computeVisibleDays(dayPositions);
                    visibleDayCounts.put(a, visibleDaysA);
                }

                // Get the amount of visible days for tile b
                int visibleDaysB;
                if (visibleDayCounts.containsKey(b)) {
                    visibleDaysB = visibleDayCounts.get(b);
                } else {
                    visibleDaysB = b.computeVisibleDays(dayPositions);
                    visibleDayCounts.put(b, visibleDaysB);
                }

                // Sort by the number of days that are displayed in the current view first
                if (visibleDaysA > visibleDaysB) {
                    result = -1;
                } else if (visibleDaysA < visibleDaysB) {
                    result = 1;
                } else if (a.allDay && !b.allDay) {
                    // Sort all days first, then non-all days
                    result = -1;
                } else if (!a.allDay && b.allDay) {
                    result = 1;
                } else if (a.type != 0 && b.type == 0) {
                    // Then sort by the type, then by start time
                    result = -1;
                } else if (a.type == 0 && b.type != 0) {
                    result = 1;
                } else {
                    result = Long.valueOf(a.startMillis).compareTo(b.startMillis);
                }
            }

            return result;
        }
    };
    private final Comparator<Integer> dayOfWeekComparator = new Comparator<Integer>() {
        @Override
        public int compare(final Integer a, final Integer b) {
            int result = 0;

            final int logicalDayCount = getWeekView().getCommonData().getLogicalFirstDayOfWeek();
            // Days are ranked by position in the logical week, so with a Monday start, Sunday
            // sorts last.
            Integer aDayNumber = AbstractMonthWeekView.adjustDayOfWeek(a, logicalDayCount);
            Integer bDayNumber = AbstractMonthWeekView.adjustDayOfWeek(b, logicalDayCount);
            if (aDayNumber > bDayNumber) {
                result = 1;
            } else if (aDayNumber < bDayNumber) {
                result = -1;
            } else {
                result = 0;
            }

            return result;
        }
    };

    private class InstanceTile {
        public int firstVisibleDay;
        public int visibleDayCount;
        public final ArrayList<Integer> daysOfWeek;
        public final boolean allDay;
        public final int type;
        public final String title;
        public final int colour;
        public final long startMillis;

        public InstanceTile(final AbstractInstance instance, final long rangeStartMillis, final long rangeEndMillis) {
            // Verify so I don't have to worry about null later.
            Preconditions.checkNotNull(instance);
            final Context context = getContext();
            final TimeZone localTimeZone = UserTimezone.getCurrentOrCreate(context).getTimeZone();
            daysOfWeek = new ArrayList<>();
            allDay = instance.isAllDay();

            long tempStartMillis = instance.getStartMillis();
            if (allDay) {
                // Convert the all-day time to local tile
                // Right now, all-day time is UTC justified, and the calendar time is local time
                // However, we need to operate the all-day tiles in local time zone, since that is the timezone
                // for instances.
                tempStartMillis -= localTimeZone.getOffset(tempStartMillis);
                startMillis = tempStartMillis;
                tempStartMillis = Math.max(startMillis, rangeStartMillis);
            } else {
                startMillis = tempStartMillis;
                tempStartMillis = Math.max(tempStartMillis, rangeStartMillis);
            }

            long tempEndMillis = instance.getEndMillis();
            if (allDay) {
                // The end is shifted by the zone offset and one more millisecond so an exclusive
                // midnight end does not count the next day. A one-day event ending at Tue 00:00
                // UTC becomes Mon 23:59:59.999 local, so only Monday is added below.
                tempEndMillis -= localTimeZone.getOffset(tempEndMillis) + 1; // Subtracting one ms during pre-processing
                tempEndMillis = Math.min(tempEndMillis, rangeEndMillis);
            } else {
                tempEndMillis = Math.min(tempEndMillis, rangeEndMillis);
            }

            // Calculate all unique week days that this instance tile will lie over
            // Calendar.SUNDAY = 1, Monday = 2, ... Saturday = 7,
            // Need to convert before adjusting for the first day of the week
            // The days of week will be sorted according to the first day of week later in comparator
            final Calendar calendar = UserTimezone.newCalendar(context);
            calendar.setTimeInMillis(tempStartMillis);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // One day is added per step from the start of the clamped start's day while before the clamped end;
            // the first day always counts, so an end at midnight does not add the next day.
            // Each day is recorded in daysOfWeek and increments dayTileCounts, so the per-day
            // counts depend on setInstances clearing them first.
            while (calendar.getTimeInMillis() < tempEndMillis || daysOfWeek.isEmpty()) {
                int day = calendar.get(Calendar.DAY_OF_WEEK);
                daysOfWeek.add(day);
                dayTileCounts.put(day, dayTileCounts.get(day, 0) + 1);
                // We don't want to deal with end date time
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }

            type = instance.getType();
            title = instance.getTitle();
            colour = instance.getEffectiveColour();
        }

        /**
         * Restored tiles do not update dayTileCounts and keep firstVisibleDay from the bundle
         * until computeVisibleDays runs.
         */
        public InstanceTile(final Bundle state) {
            Preconditions.checkNotNull(state);

            daysOfWeek = state.getIntegerArrayList(INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_DAYS_OF_WEEK);
            allDay = state.getBoolean(INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_ALL_DAY);
            type = state.getInt(INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_TYPE);
            title = state.getString(INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_TITLE);
            colour = state.getInt(INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_DISPLAY_COLOUR);

            startMillis = state.getLong(INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_START_MILLIS);

            firstVisibleDay = state.getInt(INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_FIRST_VISIBLE_DAY);
            visibleDayCount = state.getInt(INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_VISIBLE_DAY_COUNT);
        }

        /**
         * This also sets firstVisibleDay, which placeTile uses as the start column, so it must run
         * before a tile is placed. Days are first put in logical week order, so the first shown
         * day is the leftmost. Positions are 1-based and 0 means hidden. For Fri, Sat, Sun with
         * Sat hidden, the result is 2.
         */
        public int computeVisibleDays(final SparseIntArray dayPositions) {
            // Verify so I don't have to worry about null later.
            Preconditions.checkNotNull(dayPositions);
            firstVisibleDay = 0;

            // Sort the days of week according to the comparator
            Collections.sort(daysOfWeek, dayOfWeekComparator);

            int visibleDays = 0;
            for (final Integer day : daysOfWeek) {
                final int position = dayPositions.get(day);
                // A position of 0 means the day is not shown
                if (position != 0) {
                    if (firstVisibleDay == 0) {
                        firstVisibleDay = position;
                    }

                    visibleDays++;
                }
            }

            visibleDayCount = visibleDays;
            return visibleDayCount;
        }

        public Bundle toBundle() {
            final Bundle tileState = new Bundle();

            tileState.putIntegerArrayList(INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_DAYS_OF_WEEK, daysOfWeek);
            tileState.putBoolean(INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_ALL_DAY, allDay);
            tileState.putInt(INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_TYPE, type);
            tileState.putString(INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_TITLE, title);
            tileState.putInt(INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_DISPLAY_COLOUR, colour);

            tileState.putLong(INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_START_MILLIS, startMillis);

            tileState.putInt(INSTANCE_TILE_STATE_KEY_INSTANCE_TILE_VISIBLE_DAY_COUNT, visibleDayCount);

            return tileState;
        }
    }

    public InstanceTileLayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);

        tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        // Temporarily use white text
        textPaint.setColor(Color.WHITE);

        final Resources resources = context.getResources();
        textPaint.setTextSize(resources.getDimension(R.dimen.grid_view_instance_tile_default_text_size));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    }

    public void setInstances(final AbstractInstanceCache instanceCache) {
        addedInstanceKeys.clear();
        instanceTiles.clear();

        if (tiles != null) {
            final int rowCount = tiles.length;
            if (rowCount > 0) {
                final int COLS = 0;

                // Reset the tiles based on cached day values and row count
                tiles = new InstanceTile[rowCount][tiles[COLS].length];
            }
        }

        dayTileCounts.clear();

        final Context context = getContext();
        final GridMonthWeekView weekView = getWeekView();
        final Calendar firstDay = UserTimezone.calendarForDateKey(context, weekView.getFirstLogicalDate());
        final Calendar lastDay = UserTimezone.calendarForDateKey(context, weekView.getLastLogicalDate());
        UserTimezone.setToEndOf(lastDay, Calendar.DATE);

        long rangeStartMillis = firstDay.getTimeInMillis();
        long rangeEndMillis = lastDay.getTimeInMillis();

        // Start and end dates are inclusive (all-day events may have
        // start/end derivation from different adjacent date)
        while (firstDay.compareTo(lastDay) <= 0) {
            final DateKey dateKey = new DateKey(firstDay);
            final DailyInstances instances = instanceCache.getDailyInstances(dateKey);

            if (instances != null) {
                for (final AbstractInstance instance : instances.getInstances(true)) {
                    final InstanceKey instanceKey = instance.getInstanceKey();

                    // A multi-day instance appears in several days' caches. The key set keeps it
                    // to one tile.
                    if (addedInstanceKeys.add(instanceKey)) {
                        instanceTiles.add(new InstanceTile(instance, rangeStartMillis, rangeEndMillis));
                    }
                }
            }

            // Move ahead one day at a time
            firstDay.add(Calendar.DAY_OF_YEAR, 1);
        }

        invalidate();
    }

    public void setOuterTileOffsetRatio(float ratio) {
        this.outerTileOffsetRatio = ratio;
    }

    public void setHighlightRange(final int highlightMarkerStart, final int highlightMarkerEnd) {
        // Set the highlight range, there is no need to verify the arguments right now
        // if they are not within the range, it's fine
        highlightRange = Pair.create(highlightMarkerStart, highlightMarkerEnd);
    }

    public boolean hasHighlightRange() {
        // A range of (0, 0) counts as no highlight.
        return (highlightRange != null && (highlightRange.first != 0 || highlightRange.second != 0));
    }

    public int getDayTileCount(int dayOfWeek) {
        return dayTileCounts.get(dayOfWeek, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // This is necessary in case the view hasn't been initialized yet.
        if (tiles != null) {
            final GridCommonData commonData = (GridCommonData) getWeekView().getCommonData();
            drawnTiles.clear();

            final int textOriginOffsetY = commonData.getWeekLastDateLabelTextOrigin()[1] + commonData.getDateDecorationTopPadding();
            final int cellWidth = (commonData.getFirstDay());
            final int tileHeight = commonData.getInstanceTileHeight() + commonData.getInstanceTileVerticalPadding();
            final int tileVerticalPadding = commonData.getInstanceTileVerticalPadding();
            final int rowCount = tiles.length;

            int tileHorizontalMargin = commonData.getInstanceTileHorizontalPadding();
            // In outline mode 0 the margin also covers the vertical outline width so pills do not
            // overlap it.
            if (commonData.getVerticalOutlineMode() == 0) {
                // Account for the border (Safeguard implementation)
                tileHorizontalMargin += commonData.getVerticalOutlineWidth();
            }

            // Update the colors in the paint according to the tile
            for (int row = 0; row < rowCount; row++) {
                final int columnCount = tiles[row].length;

                for (int column = 0; column < columnCount; column++) {
                    final InstanceTile tile = tiles[row][column];

                    // A tile replaced by the pill is not added to drawnTiles, so it can still be
                    // drawn from a later column it occupies.
                    if (tile == null || drawnTiles.contains(tile)) {
                        continue;
                    }

                    tilePaint.setColor(tile.colour);

                    // Calculate the tile position
                    int left = cellWidth * column;
                    // Row offset adds both tileHeight, which already includes padding, and the
                    // padding again per row. For row 2, height 20 and padding 4 give offset + 48 +
                    // 8.
                    int top = textOriginOffsetY + tileHeight * row;

                    // Add the padding for the second and subsequent tiles
                    if (row > 0) {
                        top += tileVerticalPadding * row;
                    }

                    final ThemeManager themeManager = ThemeManager.getInstance(getContext());
                    final Context context = getContext();

                    // If this is the last row and there are more tiles than can be shown,
                    // draw a "+N" pill in place of the tile.
                    final int columnTileCount = getColumnTileCount(commonData, column);
                    if (row == rowCount - 1 && columnTileCount > rowCount) {
                        String title = "+" + String.valueOf(columnTileCount - rowCount + 1);
                        final int backgroundColor = (themeManager.getThemeColor(context, R.attr.morePillBackgroundColour, R.color.light_gridMorePillBackgroundColour));
                        final int foregroundColor = (themeManager.getThemeColor(context, R.attr.morePillForegroundColour, R.color.light_gridMorePillForegroundColour));
                        drawPill(canvas, title, backgroundColor, foregroundColor, left, top, cellWidth, 1, tileHeight, tileHorizontalMargin);
                    } else {
                        // A tile spanning several columns is drawn once, from its first cell in
                        // the row, as visibleDayCount cells wide. drawnTiles skips its other
                        // cells.
                        drawPill(canvas, tile.title, tile.colour, Color.WHITE, left, top, cellWidth, tile.visibleDayCount, tileHeight, tileHorizontalMargin);
                        drawnTiles.add(tile);
                    }

                }
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        LogUtils.debug(TAG, "onSaveInstanceState");
        final Bundle layerState = new Bundle();
        Parcelable superState = super.onSaveInstanceState();

        // Super state is nested under its own key so onRestoreInstanceState can hand it back.
        layerState.putParcelable(INSTANCE_TILE_STATE_KEY_SUPER_STATE, superState);

        final ArrayList<Bundle> instanceTilesState = new ArrayList<>();
        for (InstanceTile instanceTile : instanceTiles) {
            instanceTilesState.add(instanceTile.toBundle());
        }

        layerState.putParcelableArrayList(INSTANCE_TILE_STATE_KEY_INSTANCE_TILES, instanceTilesState);
        return layerState;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        LogUtils.debug(TAG, "onRestoreInstanceState");
        // Only the Bundle built by onSaveInstanceState is accepted.
        com.garrobex.common.ui.util.Preconditions.checkArgument(state instanceof Bundle);
        final Bundle layerState = (Bundle) state;

        Parcelable superState = layerState.getParcelable(INSTANCE_TILE_STATE_KEY_SUPER_STATE);
        if (superState != null) {
            super.onRestoreInstanceState(superState);
        }

        final ArrayList<Bundle> instanceTilesState = layerState.getParcelableArrayList(INSTANCE_TILE_STATE_KEY_INSTANCE_TILES);
        // The current tiles are kept when the saved state has no tile list.
        if (instanceTilesState != null) {
            instanceTiles.clear();
            for (final Bundle instanceTileState : instanceTilesState) {
                instanceTiles.add(new InstanceTile(instanceTileState));
            }
        }
    }

    /**
     * Lays out the tiles to determine which tiles show and where.
     */
    protected void layoutTiles() {
        final GridCommonData commonData = (GridCommonData) getWeekView().getCommonData();

        final int rowCount = commonData.getRowCount();
        final int dayCount = commonData.getShownDayCount();
        // With no rows, the previous tiles array and cache are left unchanged.
        if (rowCount > 0) {
            // Placement stops once every cell could be filled. For example, 3 rows by 7 days gives
            // 21.
            tileCapacity = rowCount * dayCount;

            // Construct the tile array
            tiles = new InstanceTile[rowCount][dayCount];

            // Reset the diff map
            visibleDayCounts = new HashMap<>();

            final SparseIntArray dayPositions = ((GridCommonData) getWeekView().getCommonData()).getDayPositions();

            // Sort instance tiles using custom comparator
            Collections.sort(instanceTiles, tileComparator);

            // The number of instance tiles in this grid view
            int instanceTileCount = 0;

            // Add tiles to the tile array that will fit
            // Tiles are already sorted correctly, go over them in order and place them
            // in the array.
            for (final InstanceTile instanceTile : instanceTiles) {
                int visibleDays;
                if (visibleDayCounts.containsKey(instanceTile)) {
                    visibleDays = visibleDayCounts.get(instanceTile);
                } else {
                    // Same lookup as the comparator, so the counts used for placement match the
                    // sort order.
                    visibleDays = instanceTile.computeVisibleDays(dayPositions);
                }

                // Attempt to place the tile
                if (placeTile(tiles, instanceTile, visibleDays)) {
                    instanceTileCount++;
                }

                // If the tileCount is over the size of the grid, we can stop.
                if (instanceTileCount >= tileCapacity) {
                    break;
                }
            }

            invalidate();
        }
    }

    protected boolean placeTile(final InstanceTile[][] tiles, final InstanceTile tile, final int visibleDays) {
        Preconditions.checkNotNull(tiles);
        Preconditions.checkNotNull(tile);

        final int rowCount = tiles.length;
        final int shownDayCount = ((GridCommonData) (GridCommonData) getWeekView().getCommonData()).getShownDayCount();
        int column /* day */;
        final boolean isViewRtl = ViewUtils.isViewRtl(this);

        // Look for the first row without any tiles in it where we can see enough space
        // to fit the current tile
        boolean placed = false;
        for (int row = 0; row < rowCount; row++) {
            InstanceTile[] targetRow = tiles[row];

            // Assume the next tile row can be placed
            placed = true;

            // Check if the tile fits in this row
            // i.e. Check if there is enough space to place the tile, and no tile in this row
            // occupies any space we want to use
            column = isViewRtl ? shownDayCount - tile.firstVisibleDay : tile.firstVisibleDay - 1;
            int cellsToCheck = visibleDays;

            // Every cell is checked before any is written, so a tile is placed whole in one row or
            // not at all.
            while (cellsToCheck > 0) {
                if (isViewRtl) {
                    if (targetRow[column] != null) {
                        placed = false;
                        break;
                    } else {
                        column--;
                    }
                } else {
                    if (targetRow[column] != null) {
                        placed = false;
                        break;
                    } else {
                        column++;
                    }
                }
                cellsToCheck--;
            }

            // First fit: the tile goes into the lowest row with free cells. If no row fits, false
            // is returned and the tile is not shown.
            if (placed) {
                // Fill in all the blank spaces prior to the number of visible days with the tile
                column = isViewRtl ? shownDayCount - tile.firstVisibleDay : tile.firstVisibleDay - 1;
                int fillingCells = 0;

                while (fillingCells < visibleDays) {
                    if (isViewRtl) {
                        targetRow[column--] = tile;
                    } else {
                        targetRow[column++] = tile;
                    }

                    fillingCells++;
                }

                break;
            }
        }

        return placed;
    }

    protected void drawPill(final Canvas canvas, final String title, final int backgroundColor, final int textColor, final int left, final int top, final int cellWidth, final int dayCount, final int height, final int tileHorizontalMargin) {
        Preconditions.checkNotNull(canvas);
        // An empty title throws here, so every tile or pill needs a non-empty title.
        Preconditions.checkNotEmptyString(title);

        final GridCommonData commonData = (GridCommonData) getWeekView().getCommonData();
        final int tileWidth = cellWidth * dayCount - (tileHorizontalMargin);
        // 20 px of horizontal text padding inside the pill
        String text = String.valueOf(TextUtils.ellipsize(title, textPaint, tileWidth - 20, TextUtils.TruncateAt.END));

        int textLeft = left + tileHorizontalMargin + 10;

        // Center the text when it was not truncated
        if (text.length() == title.length()) {
            // Leftover width is split evenly to center untruncated text. With a space of 100 and
            // text 60 wide, the text moves right by 20, less 1.
            final int tileHorizontalSpace = tileWidth - tileHorizontalMargin - 20;
            final float width = textPaint.measureText(text);
            final float margin = (tileHorizontalSpace - width) / 2;
            textLeft = (int) (textLeft + (margin - 1));
        }

        tilePaint.setColor(backgroundColor);
        textPaint.setColor(textColor);

        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        final int tileTextHeight = textBounds.height();

        final int outerAlpha = commonData.getInstanceTileOuterAlpha();
        final int innerAlpha = 255;
        final int right = left + tileWidth;

        // While a highlight range is set in month mode, fade the tile contents
        if (hasHighlightRange() && getWeekView().isMonthMode()) {
            // Tiles inside the highlighted range and tiles outside it fade in opposite directions
            if (left >= highlightRange.first && right <= highlightRange.second) {
                // Inside the highlight range, alpha rises from outer to 255 as the ratio goes from
                // 0 to 1. Outside the range it falls. With outer 100 and ratio 0.5, both give 177.
                tilePaint.setAlpha((int) (outerAlpha + (innerAlpha - outerAlpha) * outerTileOffsetRatio));
            } else {
                tilePaint.setAlpha((int) (outerAlpha + (innerAlpha - outerAlpha) * (1 - outerTileOffsetRatio)));
            }
        } else {
            // Otherwise, set it back to opaque
            tilePaint.setAlpha(innerAlpha);
        }

        canvas.drawRoundRect(left + tileHorizontalMargin, // left
                top,                                                // top
                right,                                              // right
                top + height,                                       // bottom
                commonData.getInstanceTileCornerRadius(),           // rx
                commonData.getInstanceTileCornerRadius(),           // ry
                tilePaint);

        // Baseline placed so the text bounds sit vertically centered in the pill.
        int textTop = top + (height / 2) + (tileTextHeight / 2) - 1;
        canvas.drawText(text, textLeft, textTop, textPaint);
    }

    private int getColumnTileCount(final GridCommonData commonData, final int column) {
        final SparseIntArray dayPositions = commonData.getDayPositions();
        final int position = ViewUtils.isViewRtl(this) ? commonData.getShownDayCount() - column : column + 1;
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            if (dayPositions.get(day) == position) {
                return dayTileCounts.get(day, 0);
            }
        }
        return 0;
    }

    protected GridMonthWeekView getWeekView() {
        // The parent must be a GridMonthWeekView. Any other parent fails the cast, and a detached
        // view fails the null check.
        GridMonthWeekView gridMonthWeekView = (GridMonthWeekView) getParent();
        Preconditions.checkNotNull(gridMonthWeekView);
        return gridMonthWeekView;
    }
}
