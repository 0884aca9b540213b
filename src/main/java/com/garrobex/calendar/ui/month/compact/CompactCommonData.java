/*
 * Supplies the compact month grid's defaults on top of MonthViewData: touch neither selects nor
 * unselects a date, the week-number label width and both outline widths are zero, header labels,
 * week numbers and dates all use the selectable_view foreground layout, and the date label text
 * gravity is the raw value 2. The shorter constructors narrow to the four-argument one, passing a
 * null AttributeSet, and the full key list from getAllKeys() when no keys are given.
 */
package com.garrobex.calendar.ui.month.compact;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.month.MonthViewData;
import com.garrobex.common.ui.util.Preconditions;

import java.util.List;

public class CompactCommonData extends MonthViewData {
  public CompactCommonData(Context context, Bundle dateVisibility) {
    this(context, null, dateVisibility);
  }

  public CompactCommonData(Context context, AttributeSet attrs, Bundle dateVisibility) {
    this(context, attrs, getAllKeys(), dateVisibility);
  }

  public CompactCommonData(Context context, AttributeSet attrs, List<String> keys,
                           Bundle dateVisibility) {
    super(context, attrs, keys, dateVisibility);
  }

  @Override
  protected boolean getDefaultTouchSelectable() {
    return false;
  }

  @Override
  protected boolean getDefaultTouchUnselectable() {
    return false;
  }

  @Override
  protected int getDefaultWeekNumberLabelWidth(Context context) {
    return 0;
  }

  @Override
  protected int getDefaultHeaderLabelForegroundLayout() {
    return R.layout.selectable_view;
  }

  @Override
  protected int getDefaultWeekNumberForegroundLayout() {
    return R.layout.selectable_view;
  }

  @Override
  protected int getDefaultDateForegroundLayout() {
    return R.layout.selectable_view;
  }

  @Override
  protected int getDefaultDateLabelTextGravity() {
    return 2;
  }

  @Override
  protected float getDefaultHorizontalOutlineWidth(Context context) {
    // The context must still be non-null even though the width returned is always 0; the vertical
    // override below does the same.
    Preconditions.checkNotNull(context);
    return 0;
  }

  @Override
  protected float getDefaultVerticalOutlineWidth(Context context) {
    Preconditions.checkNotNull(context);
    return 0;
  }
}
