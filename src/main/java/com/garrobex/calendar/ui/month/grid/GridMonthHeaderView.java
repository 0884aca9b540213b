package com.garrobex.calendar.ui.month.grid;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.calendar.ui.CompoundLabelView;
import com.garrobex.calendar.ui.month.AbstractMonthHeaderView;
import com.garrobex.calendar.ui.month.MonthViewData;

/**
 * Month header used by the grid.
 */
public class GridMonthHeaderView extends AbstractMonthHeaderView {



  /**
   * Creates a view with default style.
   *
   * @param context The context in which the view is to be used.
   */
  public GridMonthHeaderView(final Context context) {
    this(context, null);
  }



  /**
   * Creates a view with default style and specific attributes.
   *
   * @param context The context in which the view is to be used.
   * @param attrs The attributes which define the appearance of the view.
   */
  public GridMonthHeaderView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }



  /**
   * Creates a view with a specific style and attributes.
   *
   * @param context The context in which the view is to be used.
   * @param attrs The attributes which define the appearance of the view.
   * @param defStyleAttr The style.
   */
  public GridMonthHeaderView(final Context context, final AttributeSet attrs,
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
  public GridMonthHeaderView(final Context context, final AttributeSet attrs,
                             final int defStyleAttr, final int defStyleRes) {
    this(context, null, attrs, defStyleAttr, defStyleRes);
  }



  /**
   * For the use of subclasses.
   *
   * @param context The context in which the view is to be used.
   * @param commonData The common data to be used by the view.
   * @param attrs The attributes which define the appearance of the view.
   * @param defStyleAttr The style.
   * @param defStyleRes A style resource specifying the default style.
   */
  public GridMonthHeaderView(final Context context, final MonthViewData commonData,
                             final AttributeSet attrs, final int defStyleAttr,
                             final int defStyleRes) {
    super(context, commonData, attrs, defStyleAttr, defStyleRes);
  }



  /**
   * GridDateView casts its common data to GridCommonData, so the data created here must be of that
   * type.
   */
  @Override
  protected MonthViewData createCommonData(final Context context, final AttributeSet attrs) {
    return new GridCommonData(context, attrs, null);
  }



  /**
   * Built the same way as the week number label in GridMonthWeekView.
   */
  @Override
  protected CompoundLabelView createLabelView(final Context context,
                                              final MonthViewData commonData,
                                              final AttributeSet attrs, final int defStyleAttr,
                                              final int defStyleRes) {
    final CompoundLabelView labelView =
        new CompoundLabelView(context, commonData, attrs, defStyleAttr, defStyleRes);
    final CompoundLabelView.CompoundLabelData labelData = labelView.getData();
    // No background or foreground layout for the label.
    labelData.setBackgroundLayout(0);
    labelData.setForegroundLayout(0);
    return labelView;
  }
}
