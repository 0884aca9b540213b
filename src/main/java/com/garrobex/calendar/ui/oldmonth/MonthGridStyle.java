/*
 * Gathers the month grid's header and cell styling: colours and paddings come from resources, cell
 * width comes from measuring a throwaway day cell, and the header date patterns come from the
 * default locale. MonthGridLayout reads these package-private fields in onMeasure, refreshDays and
 * updateHeader, and onSizeModeChanged switches the header start padding between its small and
 * normal values.
 */
package com.garrobex.calendar.ui.oldmonth;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.View;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.oldmonth.dayofmonth.DayOfMonthView;
import com.garrobex.calendar.ui.palette.ViewPalette;

import java.util.Locale;

public class MonthGridStyle extends ViewPalette {
  /**
   * Measures a fresh cell with UNSPECIFIED specs to get its natural width; the grid falls back to
   * seven times this width when its own width spec is neither EXACTLY nor AT_MOST.
   */
  public static int measureCellWidth(final Context context) {
    final DayOfMonthView measurer = new DayOfMonthView(context);
    measurer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    return measurer.getMeasuredWidth();
  }

  /**
   * Not final because onSizeModeChanged reassigns it with each size mode.
   */
  int startPadding;
  final int defaultHeaderColour;
  final int todayHeaderColour;
  final int headerTopPadding;
  final int headerEndPadding;
  final int headerBottomPadding;
  final int cellWidth;
  String monthOnlyPattern;
  String monthAndYearPattern;
  private final int normalStartPadding;
  private final int smallStartPadding;

  public MonthGridStyle(final Context context) {
    super();
    final Resources res = context.getResources();
    defaultHeaderColour = ContextCompat.getColor(context, R.color.month_layout_header_default_colour);
    todayHeaderColour = ContextCompat.getColor(context,
        R.color.month_layout_header_today_month_colour);
    headerTopPadding = (int) res.getDimension(R.dimen.month_layout_header_default_top_padding);
    headerEndPadding = (int) res.getDimension(R.dimen.month_layout_header_default_end_padding);
    headerBottomPadding = (int) res
        .getDimension(R.dimen.month_layout_header_default_bottom_padding);
    cellWidth = measureCellWidth(context);
    normalStartPadding = (int) res.getDimension(R.dimen.month_layout_header_normal_start_padding);
    smallStartPadding = (int) res.getDimension(R.dimen.month_layout_header_small_start_padding);
    setSizeMode(SizeMode.NORMAL);
  }

  @Override
  public void initResources(final Context context) {
    // getBestDateTimePattern turns each skeleton string into the default locale's field order;
    // refreshDays formats the header text with these patterns.
    monthOnlyPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(),
        context.getString(R.string.month_layout_month_only_pattern));
    monthAndYearPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(),
        context.getString(R.string.month_layout_month_and_year_pattern));
  }

  @Override
  protected void initDrawables(final Context context) {
  }

  @Override
  protected int getWidth(final SizeMode mode) {
    int width = 0;
    // SMALL keeps width 0, while NORMAL and LARGE both report 800.
    switch (mode) {
    case SMALL:
      break;
    case NORMAL:
    case LARGE:
      width = 800;
      break;
    }
    return width;
  }

  @Override
  protected int getHeight(final SizeMode mode) {
    return 0; // we don't care about height
  }

  @Override
  protected void onSizeModeChanged(final SizeMode mode) {
    // update padding
    if (mode == SizeMode.SMALL) {
      startPadding = smallStartPadding;
    } else {
      startPadding = normalStartPadding;
    }
  }
}
