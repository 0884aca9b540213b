/*
 * Month header row for the compact grid, made from CompoundLabelView labels. Its constructors
 * narrow to the one taking MonthViewData, passing null data when called with only an AttributeSet,
 * and createCommonData builds a CompactCommonData with a null date-visibility bundle. Each label
 * created here has its background and foreground layouts set to 0 once it is built.
 */
package com.garrobex.calendar.ui.month.compact;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.calendar.ui.CompoundLabelView;
import com.garrobex.calendar.ui.month.AbstractMonthHeaderView;
import com.garrobex.calendar.ui.month.MonthViewData;

public class CompactMonthHeaderView extends AbstractMonthHeaderView {
  public CompactMonthHeaderView(Context context) {
    this(context, null);
  }

  public CompactMonthHeaderView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CompactMonthHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public CompactMonthHeaderView(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
    this(context, null, attrs, defStyleAttr, defStyleRes);
  }

  public CompactMonthHeaderView(Context context, MonthViewData data, AttributeSet attrs,
                                int defStyleAttr, int defStyleRes) {
    super(context, data, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  protected MonthViewData createCommonData(Context context, AttributeSet attrs) {
    return new CompactCommonData(context, attrs, null);
  }

  @Override
  protected CompoundLabelView createLabelView(Context context, MonthViewData data,
                                              AttributeSet attrs, int defStyleAttr,
                                              int defStyleRes) {
    final CompoundLabelView view = new CompoundLabelView(context, data, attrs, defStyleAttr,
                                                         defStyleRes);

    final CompoundLabelView.CompoundLabelData labelData = view.getData();
    // Both layouts are set after construction, replacing any layouts the CompoundLabelView
    // constructor assigned.
    labelData.setBackgroundLayout(0);
    labelData.setForegroundLayout(0);

    return view;
  }
}
