package com.garrobex.calendar.ui.month.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.calendar.ui.month.AbstractDateView;
import com.garrobex.calendar.ui.month.MonthViewData;
import com.garrobex.calendar.ui.month.decoration.DateDecorationView;

/**
 * A view for displaying a the contents of a single date.
 */
public class GridDateView extends AbstractDateView {



  /**
   * While this is true, setSelected calls are dropped and the current selection stays as it is.
   */
  protected boolean selectLocked;
  private float offsetRatio;



  /**
   * Creates a view with default style.
   *
   * @param context The context in which the view is to be used.
   */
  public GridDateView(final Context context) {
    this(context, null);
  }



  /**
   * Creates a view with default style and specific attributes.
   *
   * @param context The context in which the view is to be used.
   * @param attrs The attributes which define the appearance of the view.
   */
  public GridDateView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }



  /**
   * Creates a view with a specific style and attributes.
   *
   * @param context The context in which the view is to be used.
   * @param attrs The attributes which define the appearance of the view.
   * @param defStyleAttr The style.
   */
  public GridDateView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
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
  public GridDateView(final Context context,
                      final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
    this(context, null, 0, 0, attrs, defStyleAttr, defStyleRes);
  }



  /**
   * For the use of subclasses.
   *
   * @param context The context in which the view is to be used.
   * @param commonData The common data to be used by the view.
   * @param dayOfWeek The day of the week the view will represent.
   * @param weekNum The week number the view relates to.
   * @param attrs The attributes which define the appearance of the view.
   * @param defStyleAttr The style.
   * @param defStyleRes A style resource specifying the default style.
   */
  public GridDateView(final Context context,
                      final MonthViewData commonData, final int dayOfWeek, final int weekNum,
                      final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
    super(context, commonData, dayOfWeek, weekNum, attrs, defStyleAttr, defStyleRes);
  }



  @Override
  public void setSelected(final boolean selected) {
    if (!selectLocked) {
      super.setSelected(selected);
    }
  }



  public void setSelectLocked(final boolean selectLocked) {
    this.selectLocked = selectLocked;
  }



  /**
   * Set by GridMonthWeekView as its row moves vertically. The value stays within -1 to 1.
   */
  public void setOffsetRatio(final float offsetRatio) {
    this.offsetRatio = offsetRatio;
  }



  public float getOffsetRatio() {
    return offsetRatio;
  }



  @Override
  protected MonthViewData createCommonData(final Context context, final AttributeSet attrs) {
    return new GridCommonData(context, attrs, null);
  }



  /**
   * Without an exact spec, width is a seventh of a screen dimension for 7 columns, and height is a
   * sixth for 6 rows. Landscape swaps which portrait dimension is used. Integer division
   * truncates: 1080 / 7 = 154. An AT_MOST size of 0 is treated as no limit.
   */
  @Override
  protected Pair<Integer, Integer> computeMeasuredSize(int widthMeasureSpec,
                                                       int heightMeasureSpec) {
    final Context context = getContext();

    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int finalWidth;
    if (widthMode == MeasureSpec.EXACTLY) {
      finalWidth = widthSize;
    } else {
      if (ViewUtils.isLandscape(context)) {
        finalWidth = ViewUtils.getPortraitHeight(context) / 7;
      } else {
        finalWidth = ViewUtils.getPortraitWidth(context) / 7;
      }
      if (widthMode == MeasureSpec.AT_MOST && widthSize > 0) {
        finalWidth = Math.min(widthSize, finalWidth);
      }
    }

    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int finalHeight;
    if (heightMode == MeasureSpec.EXACTLY) {
      finalHeight = heightSize;
    } else {
      if (ViewUtils.isLandscape(context)) {
        finalHeight = ViewUtils.getPortraitWidth(context) / 6;
      } else {
        finalHeight = ViewUtils.getPortraitHeight(context) / 6;
      }
      if (heightMode == MeasureSpec.AT_MOST && heightSize > 0) {
        finalHeight = Math.min(heightSize, finalHeight);
      }
    }
    // The chosen size is stored in the shared GridCommonData, so it holds the most recent measure
    // of any date view using that data.
    final Pair<Integer, Integer> range = Pair.create(finalWidth, finalHeight);
    ((GridCommonData) getCommonData()).setDayRange(range);
    LogUtils.debug("GridDateView", "performMeasure chosenWidth=%d chosenHeight=%d",
                   finalWidth, finalHeight);
    return range;
  }



  /**
   * A newly described date always starts with a zero offset ratio, so the value set for the
   * previous date is not carried over.
   */
  @Override
  protected void updateContentDescription(final DateKey date) {
    super.updateContentDescription(date);
    offsetRatio = 0f;
  }



  protected DateDecorationView getDateDecorationView() {
    return decorationView;
  }
}
