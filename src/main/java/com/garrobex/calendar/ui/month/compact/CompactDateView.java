/*
 * A single day cell of the compact month grid that measures itself as a square unless both
 * dimensions are exact, and passes its day's instances to the decoration view it inherits. The
 * constructors without MonthViewData pass null data and row and column 0 to the full constructor.
 * The full constructor sets a 1 by 1 pixel minimum size, which computeMeasuredSize uses when
 * neither dimension is exact.
 */
package com.garrobex.calendar.ui.month.compact;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;

import com.garrobex.calendar.dataloader.cache.instances.DailyInstances;
import com.garrobex.calendar.ui.month.AbstractDateView;
import com.garrobex.calendar.ui.month.MonthViewData;

public class CompactDateView extends AbstractDateView {
  public CompactDateView(Context context) {
    this(context, null);
  }

  public CompactDateView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CompactDateView(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public CompactDateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    this(context, null, 0, 0, attrs, defStyleAttr, defStyleRes);
  }

  public CompactDateView(Context context, MonthViewData data, int rowIndex, int columnIndex,
                         AttributeSet attrs,
                         int defStyleAttr, int defStyleRes) {
    super(context, data, rowIndex, columnIndex, attrs, defStyleAttr, defStyleRes);

    // With zero padding this minimum makes the wrap size in computeMeasuredSize at least 100,
    // since a sum of 1 rounds up to 100.
    setMinimumWidth(1);
    setMinimumHeight(1);
  }

  public void setInstances(DailyInstances instances) {
    decorationView.setInstances(instances);
  }

  @Override
  protected MonthViewData createCommonData(Context context, AttributeSet attrs) {
    return new CompactCommonData(context, attrs, null);
  }

  @Override
  protected Pair<Integer, Integer> computeMeasuredSize(int widthMeasureSpec,
                                                       int heightMeasureSpec) {
    Pair<Integer, Integer> result;

    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    final boolean widthIsExactly = widthMode == MeasureSpec.EXACTLY;
    final boolean heightIsExactly = heightMode == MeasureSpec.EXACTLY;
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // Only when both dimensions are exact may the cell be non-square; this is also the only branch
    // that calls setMeasuredDimension itself, while the others just return the pair.
    if (widthIsExactly && heightIsExactly) {
      setMeasuredDimension(widthSize, heightSize);
      result = Pair.create(widthSize, heightSize);
    } else {
      int size;

      // One exact dimension fixes both sides, so an exact width of 48 yields a 48 by 48 cell
      // whatever the height spec says.
      if (widthIsExactly) {
        size = widthSize;
      } else if (heightIsExactly) {
        size = heightSize;
      } else {
        int wrapSize;
        final boolean widthIsAtMost = widthMode == MeasureSpec.AT_MOST;
        final boolean heightIsAtMost = heightMode == MeasureSpec.AT_MOST;

        final int maxPadding =
                Math.max(getPaddingStart() + getPaddingEnd() + getSuggestedMinimumWidth(),
                         getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight());
        // round up to the next multiple of 100
        wrapSize = ((maxPadding + 100 - 1) / 100) * 100;

        // When both are AT_MOST the smaller bound wins: width 300 and height 250 with a wrap size
        // of 200 gives min(250, 200) = 200. On a tie the width bound is used.
        if (widthIsAtMost && heightIsAtMost) {
          if (widthSize > heightSize) {
            size = Math.min(heightSize, wrapSize);
          } else {
            size = Math.min(widthSize, wrapSize);
          }
        } else if (widthIsAtMost) {
          size = Math.min(widthSize, wrapSize);
        } else if (heightIsAtMost) {
          size = Math.min(heightSize, wrapSize);
        } else {
          size = wrapSize;
        }
      }

      result = Pair.create(size, size);
    }

    return result;
  }
}
