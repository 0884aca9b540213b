package com.garrobex.calendar.ui.month.decoration.outline;

import android.content.Context;

import com.garrobex.calendar.ui.month.AbstractDateView;
import com.garrobex.calendar.ui.month.AbstractMonthWeekView;
import com.garrobex.calendar.ui.month.decoration.DateDecorator;

/**
 * Provides common logic for outline decorations.
 */
public abstract class OutlineDecoration extends DateDecorator {


  public OutlineDecoration(Context context) {
    super(context);
  }



  protected float getHorizontalLineWidth() {
    final AbstractDateView dateView = getDateView();
    return dateView.getCommonData().getHorizontalOutlineWidth();
  }



  protected float getVerticalLineWidth() {
    final AbstractDateView dateView = getDateView();
    return dateView.getCommonData().getVerticalOutlineWidth();
  }



  protected int getHorizontalLineColor() {
    final AbstractDateView dateView = getDateView();
    return dateView.getCommonData().getHorizontalOutlineColour();
  }



  protected int getVerticalLineColor() {
    final AbstractDateView dateView = getDateView();
    return dateView.getCommonData().getVerticalOutlineColour();
  }



  protected int getHorizontalMode() {
    return getDateView().getCommonData().getHorizontalOutlineMode();
  }



  protected int getVerticalMode() {
    return getDateView().getCommonData().getVerticalOutlineMode();
  }



  /**
   * Column 0 gets a left line only when a week number label takes up width to its left.
   */
  protected boolean hasLeftLine() {
    final AbstractDateView labelView = getDateView();
    return getColumnIndex() != 0 || labelView.getCommonData().getWeekNumberLabelWidth() > 0;
  }



  /**
   * Row 0 gets a top line only when a header label format is set, that is, non-zero.
   */
  protected boolean hasTopLine() {
    final AbstractDateView dateView = getDateView();
    return getRowIndex() != 0 || dateView.getCommonData().getHeaderLabelFormat() != 0;
  }



  /**
   * Columns run from 0 to 6 and rows from 0 to 5, so the last column and the last row have no
   * inner line on that side.
   */
  protected boolean hasRightLine() {
    return getColumnIndex() != 6;
  }



  protected boolean hasBottomLine() {
    return getRowIndex() != 5;
  }



  /**
   * Inside a week row, the edge is judged by position among the visible days rather than by
   * column, because some days of the week may be hidden.
   */
  protected boolean isLeftEdge() {
    final boolean leftEdge;
    final AbstractDateView dateView = getDateView();
    if (dateView.getParent() instanceof AbstractMonthWeekView) {
      leftEdge = getVisibleLinearIndex() == 0;
    } else {
      leftEdge = getColumnIndex() == 0;
    }
    return leftEdge;
  }



  protected boolean isTopEdge() {
    // We only draw the top line for the days in the week row if they are part of the month
    // row. So always say that the week is not at the top in the week row.
    return !(getDateView().getParent() instanceof AbstractMonthWeekView) && getRowIndex() == 0;
  }



  /**
   * With five visible days, the day at visible index 4 is the right edge. Outside a week row, only
   * column 6 is.
   */
  protected boolean isRightEdge() {
    final boolean rightEdge;
    final AbstractDateView dateView = getDateView();
    if (dateView.getParent() instanceof AbstractMonthWeekView) {
      rightEdge = getVisibleLinearIndex() == dateView.getCommonData().getVisibleDaysOfWeek().size() - 1;
    } else {
      rightEdge = getColumnIndex() == 6;
    }
    return rightEdge;
  }



  protected boolean isBottomEdge() {
    // We do not draw a bottom line in the week row. So always say that the week is not at the
    // bottom in the week row.
    return !(getDateView().getParent() instanceof AbstractMonthWeekView)&&
           getRowIndex() == 5;
  }
}
