/*
 * One week row of the compact grid, where createDayView supplies CompactDateView cells and
 * createWeekNumberView a plain CompoundLabelView. setInstances fans an instance cache out to the
 * cells, giving each one the DailyInstances stored for its own date. Constructors without a week
 * index use 0, and those without MonthViewData pass null.
 */
package com.garrobex.calendar.ui.month.compact;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.dataloader.cache.instances.DailyInstances;
import com.garrobex.calendar.ui.CompoundLabelView;
import com.garrobex.calendar.ui.month.AbstractDateView;
import com.garrobex.calendar.ui.month.AbstractMonthWeekView;
import com.garrobex.calendar.ui.month.MonthViewData;
import com.garrobex.common.ui.util.Preconditions;

public class CompactMonthWeekView extends AbstractMonthWeekView {
  public CompactMonthWeekView(Context context) {
    this(context, null);
  }

  public CompactMonthWeekView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CompactMonthWeekView(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public CompactMonthWeekView(Context context, AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
    this(context, null, attrs, defStyleAttr, defStyleRes);
  }

  public CompactMonthWeekView(Context context, MonthViewData data, AttributeSet attrs,
                              int defStyleAttr, int defStyleRes) {
    this(context, data, 0, attrs, defStyleAttr, defStyleRes);
  }

  public CompactMonthWeekView(Context context, MonthViewData data, int weekIndex,
                              AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, data, weekIndex, attrs, defStyleAttr, defStyleRes);
  }

  public void setInstances(AbstractInstanceCache instances) {
    Preconditions.checkNotNull(instances);

    // Each cell's date comes from its own data, so one cache covering several weeks can be shared
    // by all rows; the cast holds when dayViews contains only cells from createDayView below.
    for (final AbstractDateView dateView : dayViews) {
      final CompactDateView compactDateView = (CompactDateView)dateView;

      // The looked-up result is forwarded to the cell without a null check.
      final DailyInstances dailyInstances =
              instances.getDailyInstances(compactDateView.getData().getDate());
      compactDateView.setInstances(dailyInstances);
    }
  }

  @Override
  protected MonthViewData createCommonData(Context context, AttributeSet attrs) {
    return new CompactCommonData(context, attrs, null);
  }

  @Override
  protected AbstractDateView createDayView(Context context, MonthViewData data, int rowIndex,
                                           int columnIndex, AttributeSet attrs,
                                           int defStyleAttr, int defStyleRes) {
    return new CompactDateView(context, data, rowIndex, columnIndex, attrs, defStyleAttr,
                               defStyleRes);
  }

  @Override
  protected CompoundLabelView createWeekNumberView(Context context, MonthViewData data,
                                                   AttributeSet attrs, int defStyleAttr,
                                                   int defStyleRes) {
    // The week-number label is returned without the layout reset to 0 that CompactMonthHeaderView
    // applies to its header labels.
    return new CompoundLabelView(context, data, attrs, defStyleAttr, defStyleRes);
  }
}
