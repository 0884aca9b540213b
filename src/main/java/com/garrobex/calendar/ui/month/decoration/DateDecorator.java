package com.garrobex.calendar.ui.month.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.ViewParent;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.settings.holiday.LunarDateInfo;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.month.AbstractDateView;
import com.garrobex.calendar.ui.month.AbstractMonthWeekView;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Calendar;
import java.util.List;

/**
 * Base for one drawing layer of a date cell. Its state is only usable after attachAndDraw has
 * bound it to a view.
 */
public abstract class DateDecorator {
  /**
   * Fits the largest centered square into a rectangular area of the given dimension.
   *
   * @param result the output rectangle
   * @param width  the width of the original rectangular area
   * @param height the height of the original rectangular area
   */
  public static void fitSquare(Rect result, int width, int height) {
    fitSquareWithInset(result, width, height, 0);
  }

  /**
   * Centers a square of the supplied size within a rectangular area of the given dimension. A
   * size of zero fits the largest square into the area.
   *
   * @param result the output rectangle
   * @param width  the width of the original rectangular area
   * @param height the height of the original rectangular area
   * @param inset  the side length of the square, or 0 for the largest fitting square
   */
  public static void fitSquareWithInset(Rect result, int width, int height, int inset) {
    Preconditions.checkNotNull(result);

    if (inset != 0) {
      // For example, a 100x80 area with inset 50 gives offsets 25 and 15, so the rect is
      // (25,15)-(75,65). An odd leftover widens the rect by 1 toward right or bottom, and an inset
      // larger than the area gives negative offsets.
      final int xOffset = (width - inset) / 2;
      final int yOffset = (height - inset) / 2;

      result.left = xOffset;
      result.top = yOffset;
      result.right = width - xOffset;
      result.bottom = height - yOffset;
    } else {
      // For example, 80x120 gives yOffset 20, so the rect is (0,20)-(80,100). A square area gives
      // offset 0 in either branch.
      if (height > width) {
        final int yOffset = (height - width) / 2;

        result.left = 0;
        result.top = yOffset;
        result.right = width;
        result.bottom = height - yOffset;
      } else {
        final int xOffset = (width - height) / 2;

        result.left = xOffset;
        result.top = 0;
        result.right = width - xOffset;
        result.bottom = height;
      }
    }
  }

  private final Calendar calendar;
  DateDecorationView decorationView;

  public DateDecorator(Context context) {
    Preconditions.checkNotNull(context);
    calendar = UserTimezone.newCalendar(context, true);
  }

  public void attachAndDraw(DateDecorationView decorationView, Canvas canvas, int width,
                            int height) {
    Preconditions.checkNotNull(decorationView);
    Preconditions.checkNotNull(canvas);

    // The view reference persists after drawing. Getters called before the first attachAndDraw
    // fail the null check.
    this.decorationView = decorationView;
    draw(canvas, width, height);
  }

  protected DateDecorationView getDateDecorationView() {
    Preconditions.checkNotNull(decorationView);
    return decorationView;
  }

  protected AbstractDateView getDateView() {
    return getDateDecorationView().getDateView();
  }

  protected Context getContext() {
    return getDateDecorationView().getContext();
  }

  protected boolean isSelected() {
    return getDateDecorationView().isSelected();
  }

  protected DateKey getDate() {
    return getDateView().getData().getDate();
  }

  protected int getRowIndex() {
    return getDateView().getData().getRowIndex();
  }

  protected int getColumnIndex() {
    return getDateView().getData().getColumnIndex();
  }

  protected List<AbstractInstance> getInstances() {
    return getDateDecorationView().getInstances();
  }

  protected int getPaddingStart() {
    return getDateDecorationView().getPaddingStart();
  }

  protected int getPaddingTop() {
    return getDateDecorationView().getPaddingTop();
  }

  protected int getPaddingEnd() {
    return getDateDecorationView().getPaddingEnd();
  }

  protected int getPaddingBottom() {
    return getDateDecorationView().getPaddingBottom();
  }

  protected int getDayOfWeek() {
    return getDateView().getDayOfWeek();
  }

  protected boolean isToday() {
    final Calendar today = UserTimezone.newCalendar(getContext());
    final DateKey key = getDate();

    // The month comparison only matches if DateKey uses Calendar's zero-based month numbering.
    return today.get(Calendar.YEAR) == key.getYear() &&
           today.get(Calendar.MONTH) == key.getMonth() &&
           today.get(Calendar.DATE) == key.getDay();
  }

  protected int getVisibleLinearIndex() {
    final int dayOfWeek = getDayOfWeek();
    final int column =
        getDateView().getCommonData().getVisibleColumnForDayOfWeek(dayOfWeek);
    final int linearIndex;

    // -1 means the day of week has no visible column. The fallback of 0 keeps drawing going, and
    // the error is logged.
    if (column == -1) {
      linearIndex = 0;

      LogUtils.error("AbstractDateDecorator", "getVisibleLinearIndex()" +
                                              ": no visible column index found for %d" +
                                              ", this date probably shouldn't be drawing right now",
                     dayOfWeek);
    } else {
      linearIndex = column;
    }

    return linearIndex;
  }

  /**
   * Returns the linear index of this date within the month grid.
   *
   * @return the linear index to use for this date
   */
  protected int getLinearIndex() {
    final int linearIndex;

    final AbstractDateView dateView = getDateView();
    final ViewParent parent = dateView.getParent();

    // Inside a week view, hidden weekdays are skipped. For example, row 2 with 5 visible days and
    // visible column 3 gives 13. Elsewhere a full 7-column grid is assumed, so row 2, column 3
    // gives 17.
    if (parent instanceof AbstractMonthWeekView) {
      final int row = getRowIndex();
      final int days = dateView.getCommonData().getVisibleDaysOfWeek().size();
      linearIndex = (row * days) + getVisibleLinearIndex();
    } else {
      final int row = getRowIndex();
      final int days = getColumnIndex();
      linearIndex = (row * 7) + days;
    }

    return linearIndex;
  }

  protected boolean isRowVisible() {
    return getDateView().getCommonData().isSettingsEnabled();
  }

  protected LunarDateInfo getDateColors() {
    return getDateView().getCommonData().getDaySettings(getDate());
  }

  protected abstract void draw(Canvas canvas, int width, int height);
}
