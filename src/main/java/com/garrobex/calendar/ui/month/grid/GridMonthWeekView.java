package com.garrobex.calendar.ui.month.grid;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.ViewGroup;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.AbstractDataManager;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.ui.CompoundLabelView;
import com.garrobex.calendar.ui.ViewDataManager;
import com.garrobex.calendar.ui.month.AbstractDateView;
import com.garrobex.calendar.ui.month.AbstractMonthWeekView;
import com.garrobex.calendar.ui.month.MonthViewData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Displays a labelled row of dates in a month or grid.
 */
public class GridMonthWeekView extends AbstractMonthWeekView {



  private static final String SAVED_STATE_SUPER_STATE = "GridMonthWeekView_state_key_super_state";
  private static final String SAVED_STATE_GRID_TILE_STATE =
      "GridMonthWeekView_state_key_instance_tile_state";

  /**
   * Grid of instance tile grids.
   */
  private final InstanceTileLayer tileGrid;

  /**
   * Only in month mode do the day views receive the row's offset ratio.
   */
  private boolean monthMode;
  /**
   * True from setInstances until the week pivot date changes.
   */
  private boolean instancesSet;
  /**
   * Starts as null, so the first structure change always clears instancesSet.
   */
  private DateKey lastPivotDate;
  /**
   * Top at the last layout. Movement away from it drives the offset ratio.
   */
  private float lastTop;



  /**
   * Creates a view with default style.
   *
   * @param context The context in which the view is to be used.
   */
  public GridMonthWeekView(final Context context) {
    this(context, null);
  }



  /**
   * Creates a view with default style and specific attributes.
   *
   * @param context The context in which the view is to be used.
   * @param attrs The attributes which define the appearance of the view.
   */
  public GridMonthWeekView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }



  /**
   * Creates a view with a specific style and attributes.
   *
   * @param context The context in which the view is to be used.
   * @param attrs The attributes which define the appearance of the view.
   * @param defStyleAttr The style.
   */
  public GridMonthWeekView(final Context context, final AttributeSet attrs,
                           final int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }



  /**
   * Creates a view with a specific style and attributes.
   *
   * @param context The context in which the view is to be used.
   * @param attrs The attributes which define the appearance of the view.
   * @param defStyleAttr The style.
   * @param defStyleRes A style resource specifying the default style.
   */
  public GridMonthWeekView(final Context context, final AttributeSet attrs,
                           final int defStyleAttr, final int defStyleRes) {
    this(context, null, attrs, defStyleAttr, defStyleRes);
  }



  /**
   * Creates a view for the first week with the given common data.
   *
   * @param context The context in which the view is to be used.
   * @param commonData The common data to be used by the view.
   * @param attrs The attributes which define the appearance of the view.
   * @param defStyleAttr The style.
   * @param defStyleRes A style resource specifying the default style.
   */
  public GridMonthWeekView(final Context context, final MonthViewData commonData,
                           final AttributeSet attrs, final int defStyleAttr,
                           final int defStyleRes) {
    this(context, commonData, 0, attrs, defStyleAttr, defStyleRes);
  }



  /**
   * For the use of subclasses.
   *
   * @param context The context in which the view is to be used.
   * @param commonData The common data to be used by the view.
   * @param weekNum The index of the week this row represents relative to the other weeks in the
   *                month (0-5).
   * @param attrs The attributes which define the appearance of the view.
   * @param defStyleAttr The style.
   * @param defStyleRes A style resource specifying the default style.
   */
  public GridMonthWeekView(final Context context, final MonthViewData commonData, int weekNum,
                           final AttributeSet attrs, final int defStyleAttr, int defStyleRes) {
    super(context, commonData, weekNum, attrs, defStyleAttr, defStyleRes);
    // The tile layer fills the row. measureContent and onLayout give it the row's exact size and
    // position.
    tileGrid = new InstanceTileLayer(context, attrs, defStyleAttr, defStyleRes);
    addView(tileGrid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                 ViewGroup.LayoutParams.MATCH_PARENT));
  }



  @Override
  public void setSelected(final boolean selected) {
    // Only deselection is passed on.
    if (!selected) {
      super.setSelected(false);
    }
  }



  @Override
  public void setContentDescription(final CharSequence contentDescription) {
    // The row itself never has a content description.
    super.setContentDescription(null);
  }



  /**
   * Only a row whose left is 0 passes on a non-zero ratio, and the day views also need month mode.
   * Day views get the signed ratio, while the tile layer gets its absolute value. Every decoration
   * view is invalidated so it redraws with the new ratio.
   */
  @Override
  public void offsetTopAndBottom(final int offset) {
    super.offsetTopAndBottom(offset);
    int left = getLeft();
    final float offsetRatio = getOffsetRatio();
    for (final AbstractDateView dateView : dayViews) {
      final GridDateView gridDateView = (GridDateView) dateView;
      if (left == 0 && monthMode) {
        gridDateView.setOffsetRatio(offsetRatio);
      } else {
        gridDateView.setOffsetRatio(0);
      }
      gridDateView.getDateDecorationView().invalidate();
    }
    if (left == 0) {
      tileGrid.setOuterTileOffsetRatio(Math.abs(offsetRatio));
    } else {
      tileGrid.setOuterTileOffsetRatio(0);
    }
    // The tile layer is redrawn here only when a highlight range is set.
    if (left == 0 && tileGrid.hasHighlightRange()) {
      tileGrid.invalidate();
    }
  }



  public void setInstances(final AbstractInstanceCache instances) {
    tileGrid.setInstances(instances);
    this.instancesSet = true;

    // Now that we know how many instance tiles are layed out on each day, we can update their
    // content descriptions.
    final Resources res = getContext().getResources();
    for (AbstractDateView dateView : dayViews) {
      // The tile count is both the plural quantity and the first format argument, with the base
      // description as the second.
      final int numberInstancesInDay = tileGrid.getDayTileCount(dateView.getDayOfWeek());
      dateView.setContentDescription(
          res.getQuantityString(R.plurals.day_of_month_view_content_description,
                                numberInstancesInDay, numberInstancesInDay,
                                dateView.getBaseContentDescription()));
    }
    // Tiles are laid out only after every day's description is set.
    tileGrid.layoutTiles();
  }



  public void setSelectLocked(boolean locked) {
    for (AbstractDateView dateView : dayViews) {
      ((GridDateView) dateView).setSelectLocked(locked);
    }
  }



  public void setMonthMode(final boolean flag) {
    monthMode = flag;
  }



  public void resetTiles() {
    // A range of 0 to 0 clears the highlight.
    tileGrid.setHighlightRange(0, 0);
  }



  public boolean hasInstances() {
    return this.instancesSet;
  }



  public boolean isMonthMode() {
    return monthMode;
  }



  @Override
  protected MonthViewData createCommonData(final Context context, final AttributeSet attrs) {
    return new GridCommonData(context, attrs, null);
  }



  @Override
  protected AbstractDateView createDayView(final Context context, final MonthViewData commonData,
                                           final int dayOfWeek, final int weekNum,
                                           final AttributeSet attrs, final int defStyleAttr,
                                           final int defStyleRes) {
    return new GridDateView(context, commonData, dayOfWeek, weekNum, attrs, defStyleAttr,
                            defStyleRes);
  }



  @Override
  protected WeekData createData(final Context context, final ViewDataManager dataManager,
                                final AttributeSet attrs) {
    return createGridData(context, dataManager, attrs);
  }



  protected GridWeekData createGridData(final Context context, final ViewDataManager dataManager,
                                        final AttributeSet attrs) {
    return new GridWeekData(context, dataManager, attrs);
  }



  @Override
  protected CompoundLabelView createWeekNumberView(final Context context,
                                                   final MonthViewData commonData,
                                                   final AttributeSet attrs,
                                                   final int defStyleAttr,
                                                   final int defStyleRes) {
    final CompoundLabelView labelView =
        new CompoundLabelView(context, commonData, attrs, defStyleAttr, defStyleRes);
    final CompoundLabelView.CompoundLabelData labelData = labelView.getData();
    // No background or foreground layout for the label.
    labelData.setBackgroundLayout(0);
    labelData.setForegroundLayout(0);
    return labelView;
  }



  /**
   * The tile layer always gets the row's exact size. Tiles are laid out again only when that size
   * differs from the previous measure.
   */
  @Override
  protected Pair<Integer, Integer> measureContent(final int widthMeasureSpec,
                                                  final int heightMeasureSpec) {
    final int oldWidth = getMeasuredWidth();
    final int oldHeight = getMeasuredHeight();
    final Pair<Integer, Integer> size = super.measureContent(widthMeasureSpec, heightMeasureSpec);
    final int width = size.first;
    final int height = size.second;
    final int gridWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
    final int gridHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
    tileGrid.measure(gridWidthMeasureSpec, gridHeightMeasureSpec);
    if (oldWidth != width || oldHeight != height) {
      tileGrid.layoutTiles();
    }
    return size;
  }



  @Override
  protected void onLayout(final boolean changed, final int l, int t, final int r, final int b) {
    super.onLayout(changed, l, t, r, b);
    // The highlight starts at the left of the first day from a different month and ends at the
    // left of the next day from this month. If days 0 to 2 are in the previous month, the range
    // runs from day 0's left to day 3's left. If only days 5 and 6 differ, it runs to the row's
    // right. If no day differs, it is 0 to 0.
    int highlightStart = -1;
    int highlightEnd = -1;
    for (final AbstractDateView dateView : dayViews) {
      final GridDateView gridDateView = (GridDateView) dateView;
      if (highlightStart == -1 && gridDateView.isDifferentMonth()) {
        highlightStart = gridDateView.getLeft();
      }
      if (highlightStart != -1 && highlightEnd == -1 && !gridDateView.isDifferentMonth()) {
        highlightEnd = gridDateView.getLeft();
      }
      gridDateView.getDateDecorationView().invalidate();
    }
    if (highlightEnd == -1) {
      if (highlightStart != -1) {
        highlightEnd = getRight();
      } else {
        highlightEnd = 0;
      }
    }
    if (highlightStart == -1) {
      highlightStart = 0;
    }
    tileGrid.setHighlightRange(highlightStart, highlightEnd);
    tileGrid.invalidate();
    tileGrid.layout(0, 0, getWidth(), getHeight());
    // lastTop is recorded before the ratio is read, so with a non-zero divisor the outer tile
    // offset resets to 0 on each layout.
    lastTop = getTop();
    tileGrid.setOuterTileOffsetRatio(getOffsetRatio());
  }



  @Override
  protected Parcelable onSaveInstanceState() {
    LogUtils.debug("GridMonthWeekView", "onSaveInstanceState");
    // Both states go into one Bundle under fixed keys, and onRestoreInstanceState expects that
    // same Bundle.
    final Bundle state = new Bundle();
    state.putParcelable(SAVED_STATE_SUPER_STATE, super.onSaveInstanceState());
    state.putParcelable(SAVED_STATE_GRID_TILE_STATE, tileGrid.onSaveInstanceState());
    return state;
  }



  @Override
  protected void onRestoreInstanceState(final Parcelable savedState) {
    LogUtils.debug("GridMonthWeekView", "onRestoreInstanceState");
    com.google.common.base.Preconditions.checkArgument(savedState instanceof Bundle);
    final Bundle state = (Bundle) savedState;
    final Parcelable superState = state.getParcelable(SAVED_STATE_SUPER_STATE);
    // The super state is restored only when present. The tile state is passed on even if it is
    // null.
    if (superState != null) {
      super.onRestoreInstanceState(superState);
    }
    tileGrid.onRestoreInstanceState(state.getParcelable(SAVED_STATE_GRID_TILE_STATE));
  }



  @Override
  protected void onWeekStructureChanged() {
    // Keep the selection of the day views unchanged while the structure is updated.
    final boolean isLocked = ((GridDateView) dayViews.get(0)).selectLocked;
    setSelectLocked(true);
    super.onWeekStructureChanged();
    final DateKey newPivotDate = getData().getWeekPivotDate();
    // The pivot date must not be null here. Instances are cleared only when it differs from the
    // last pivot date seen.
    if (!newPivotDate.equals(this.lastPivotDate)) {
      // Clear existing data.
      this.instancesSet = false;
      this.lastPivotDate = newPivotDate;
    }
    setSelectLocked(isLocked);
  }



  // Calculate the position ratio of the week view within its parent
  private float getOffsetRatio() {
    // The ratio is (lastTop - top) / (parent height - 2 × row height), clamped to -1..1. Moving
    // from 300 to 200 in a parent 1000 tall with rows 150 tall gives 100 / 700 ≈ 0.14. A zero
    // divisor with non-zero movement gives infinity, which is clamped to ±1. The parent must be a
    // ViewGroup.
    final float ratio = ((float) lastTop - getTop());
    final float pos =
        ratio / (((ViewGroup) getParent()).getHeight() - 2 * getHeight());
    float offset;
    if (pos < 0) {
      offset = Math.max(pos, -1f);
    } else {
      offset = Math.min(pos, 1f);
    }

    return offset;
  }



  /**
   * The data object of {@link GridMonthWeekView}. This object monitors {@link MonthViewData} and
   * adjust the layout and the drawing of the month depend on the {@link MonthViewData}.
   */
  public class GridWeekData extends WeekData {



    public GridWeekData(final Context context, final AbstractDataManager manager,
                        final AttributeSet attrs) {
      super(context, manager, attrs);
    }



    @Override
    protected List<AbstractDataManager.CompoundRule> createCompoundRules() {
      List<AbstractDataManager.CompoundRule> rules = new ArrayList<>(super.createCompoundRules());
      // Changes to the month pivot date are ignored while the week pivot date is still null.
      rules.add(new AbstractDataManager.CompoundRule(
                                 Collections.singletonList("AbstractMonthWeekView_month_pivot_date"),
                                 new AbstractDataManager.RuleListener() {
                                   @Override
                                   public void onRuleSatisfied() {
                                     if (GridWeekData.this.getWeekPivotDate() != null) {
                                       // Rebuild the view when the month pivot date is
                                       // changed.
                                       GridWeekData.this.updateWeekStructure();
                                     }
                                   }
                                 }));
      return rules;
    }



    @Override
    protected void onDataReady(final Set<String> keys) {
      super.onDataReady(keys);
      // The first day of the week, the visible days, and the tile height and padding all change
      // tile placement. The null check covers calls made before the constructor has assigned
      // tileGrid.
      if ((keys.contains("MonthCommonData_logical_first_day_of_week") ||
           keys.contains("MonthCommonData_show_sunday") ||
           keys.contains("MonthCommonData_show_monday") ||
           keys.contains("MonthCommonData_show_tuesday") ||
           keys.contains("MonthCommonData_show_wednesday") ||
           keys.contains("MonthCommonData_show_thursday") ||
           keys.contains("MonthCommonData_show_friday") ||
           keys.contains("MonthCommonData_show_saturday") ||
           keys.contains("GridCommonData_instance_tile_height") ||
           keys.contains("GridCommonData_instance_tile_vertical_padding")) && tileGrid != null) {
        tileGrid.layoutTiles();
      }
    }
  }
}
