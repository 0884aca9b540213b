/*
 * Compact month grid whose factory overrides supply a CompactMonthHeaderView for the header and a
 * CompactMonthWeekView for each week, passing on the data, attributes and styles they receive.
 * setInstances hands one instance cache to every week row, and each row then looks up its own
 * dates. Without MonthViewData the constructors pass null data, and createCommonData yields a
 * CompactCommonData with a null date-visibility bundle.
 */
package com.garrobex.calendar.ui.month.compact;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.ui.month.AbstractMonthHeaderView;
import com.garrobex.calendar.ui.month.AbstractMonthView;
import com.garrobex.calendar.ui.month.AbstractMonthWeekView;
import com.garrobex.calendar.ui.month.MonthViewData;
import com.garrobex.common.ui.util.Preconditions;

public class CompactMonthView extends AbstractMonthView {
  public CompactMonthView(Context context) {
    this(context, null);
  }

  public CompactMonthView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CompactMonthView(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public CompactMonthView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    this(context, null, attrs, defStyleAttr, defStyleRes);
  }

  public CompactMonthView(Context context, MonthViewData data, AttributeSet attrs,
                          int defStyleAttr, int defStyleRes) {
    super(context, data, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public void setInstances(AbstractInstanceCache instances) {
    // A null cache is rejected here instead of being passed on to each row.
    Preconditions.checkNotNull(instances);

    // The cast holds as long as weekViews contains only views from createWeekView, which returns
    // CompactMonthWeekView.
    for (final AbstractMonthWeekView weekView : weekViews) {
      ((CompactMonthWeekView)weekView).setInstances(instances);
    }
  }

  @Override
  protected MonthViewData createCommonData(Context context, AttributeSet attrs) {
    return new CompactCommonData(context, attrs, null);
  }

  @Override
  protected AbstractMonthHeaderView createHeaderView(Context context, MonthViewData data,
                                                     AttributeSet attrs,
                                                     int defStyleAttr, int defStyleRes) {
    return new CompactMonthHeaderView(context, data, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  protected AbstractMonthWeekView createWeekView(Context context, MonthViewData data,
                                                 int weekIndex, AttributeSet attrs,
                                                 int defStyleAttr, int defStyleRes) {
    return new CompactMonthWeekView(context, data, weekIndex, attrs, defStyleAttr, defStyleRes);
  }
}
