/*
 * Draws a date's outline as filled rectangles, taking line widths, colours and modes from the date
 * view's common data through the OutlineDecoration helpers. Vertical lines are drawn first and
 * horizontal lines second. A side is drawn when the date sits on an outer edge of its row or grid,
 * or when the mode picks that side and the neighbour rule allows a line there. In right-to-left
 * layouts the start and end lines swap physical sides.
 */
package com.garrobex.calendar.ui.month.decoration.outline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.ui.ViewUtils;

/**
 * Draws plain outline lines along the edges of a date.
 */
public class SimpleDateOutline extends OutlineDecoration {



  /**
   * One paint serves every line, so its colour is set again before each group of lines is drawn.
   */
  private final Paint linePaint;



  public SimpleDateOutline(Context context) {
    super(context);
    linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  }



  @Override
  protected void draw(Canvas canvas, int width, int height) {
    final DateKey date = getDate();
    final int verticalMode = getVerticalMode();
    final int horizontalMode = getHorizontalMode();
    LogUtils.debug("SimpleDateOutline", "onDraw date=%s verticalMode=%d horizontalMode=%d",
                   date, verticalMode, horizontalMode);
    // Decides whether the start line is painted on the left or on the right.
    final boolean rtl = ViewUtils.isViewRtl(getDateView());
    final float verticalWidth = getVerticalLineWidth();
    // A width of zero or less skips both vertical lines.
    if (verticalWidth > 0) {
      linePaint.setColor(getVerticalLineColor());
      // In mode 0 each inner date draws only its start line, so two neighbouring dates share a
      // single line instead of doubling it.
      if (isLeftEdge() || (verticalMode == 0 &&
                           hasLeftLine())) {
        LogUtils.debug("SimpleDateOutline", "onDraw vertical start line date=%s", date);
        if (rtl) {
          drawRightLine(canvas, verticalWidth, width, height);
        } else {
          drawLeftLine(canvas, verticalWidth, height);
        }
      }
      // Mode 1 mirrors mode 0 on the end side, and an outer right edge always gets its line.
      if (isRightEdge() || (verticalMode == 1 &&
                            hasRightLine())) {
        LogUtils.debug("SimpleDateOutline", "onDraw vertical end line date=%s", date);
        if (rtl) {
          drawLeftLine(canvas, verticalWidth, height);
        } else {
          drawRightLine(canvas, verticalWidth, width, height);
        }
      }
    }
    final float horizontalWidth = getHorizontalLineWidth();
    if (horizontalWidth > 0) {
      linePaint.setColor(getHorizontalLineColor());
      // Top edges are never reported in a week row, so there only mode 0 with hasTopLine can draw
      // this line.
      if (isTopEdge() || (horizontalMode == 0 &&
                          hasTopLine())) {
        LogUtils.debug("SimpleDateOutline", "onDraw horizontal top line date=%s", date);
        drawTopLine(canvas, horizontalWidth, width);
      }
      if (isBottomEdge() || (horizontalMode == 1 &&
                             hasBottomLine())) {
        LogUtils.debug("SimpleDateOutline", "onDraw horizontal bottom line date=%s", date);
        drawBottomLine(canvas, horizontalWidth, width, height);
      }
    }
  }



  protected void drawLeftLine(final Canvas canvas, final float width, final int height) {
    // With a width of 2 the rectangle covers x from 0 to 2 over the full height.
    canvas.drawRect(0, 0, width, height, linePaint);
  }



  protected void drawTopLine(final Canvas canvas, final float height, final int width) {
    canvas.drawRect(0, 0, width, height, linePaint);
  }



  protected void drawRightLine(final Canvas canvas, final float width, final int totalWidth,
                               final int height) {
    // For a total width of 100 and a line width of 2, the rectangle covers x from 98 to 100.
    canvas.drawRect(totalWidth - width, 0, totalWidth, height, linePaint);
  }



  protected void drawBottomLine(final Canvas canvas, final float height, final int width,
                                final int totalHeight) {
    // The line sits inside the bottom of the cell, from totalHeight minus height down to
    // totalHeight.
    canvas.drawRect(0, totalHeight - height, width, totalHeight, linePaint);
  }
}
