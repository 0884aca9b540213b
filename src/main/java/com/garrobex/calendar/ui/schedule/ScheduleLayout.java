/*
 * Abstract grid ViewGroup that stores a column count and a cell size, and leaves placing the
 * children to a subclass's layoutCells. A dirty flag is set, and a layout requested, when the
 * column count changes or a child is added or removed. Cell size changes only request a layout.
 * layoutIfNeeded runs layoutCells once per dirty period and then clears the flag.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.common.log.Logger;

public abstract class ScheduleLayout extends ViewGroup {
  private int numCols;
  private int cellWidth;
  private int cellHeight;
  private boolean needsLayout;
  private ViewGroup.OnHierarchyChangeListener hierarchyChangeListener;

  public ScheduleLayout(Context context) {
    this(context, null);
  }

  public ScheduleLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ScheduleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public ScheduleLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    Logger.debug("AbstractScheduleLayout", "creating AbstractScheduleLayout");

    setNumCols(1);
    setCellWidth(1);
    setCellHeight(1);
    invalidateLayout();
    // This goes through super because the overriding setter below only stores the caller's
    // listener, so the internal listener stays installed.
    super.setOnHierarchyChangeListener(new ChildChangeListener());
  }

  @Override
  public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
    // A new listener replaces the forwarded one; null stops forwarding, while child changes still
    // dirty the layout.
    hierarchyChangeListener = listener;
  }

  public void setNumCols(int numCols) {
    this.numCols = numCols;
    invalidateLayout();
  }

  public int getNumCols() {
    return numCols;
  }

  /**
   * This requests a pass without setting needsLayout, so layoutIfNeeded does not rerun layoutCells
   * for a size change alone.
   */
  public void setCellWidth(int w) {
    cellWidth = w;
    requestLayout();
  }

  public int getCellWidth() {
    return cellWidth;
  }

  public void setCellHeight(int h) {
    cellHeight = h;
    requestLayout();
  }

  public int getCellHeight() {
    return cellHeight;
  }

  public void invalidateLayout() {
    needsLayout = true;
    requestLayout();
  }

  public void layoutIfNeeded() {
    if (needsLayout) {
      layoutCells();
      // The flag is cleared only after layoutCells returns, so an exception there leaves it set
      // for the next call.
      needsLayout = false;
    }
  }

  /**
   * The left edge is cellWidth * itemColumn and the right limit is cellWidth + first. For example,
   * cellWidth 100, itemColumn 2, first 250 and last 300 give limits 200 and 350, so the result is
   * true; first 150 fails the left test.
   */
  public boolean isInSpan(int first, int last, int itemColumn) {
    float gridItemLeft = cellWidth * itemColumn;
    float gridItemRight = cellWidth + first;
    return first >= gridItemLeft && last <= gridItemRight && first <= last;
  }

  protected abstract void layoutCells();

  private class ChildChangeListener implements ViewGroup.OnHierarchyChangeListener {
    @Override
    public void onChildViewAdded(View parent, View child) {
      invalidateLayout();
      if (hierarchyChangeListener != null) {
        hierarchyChangeListener.onChildViewAdded(parent, child);
      }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
      invalidateLayout();
      if (hierarchyChangeListener != null) {
        hierarchyChangeListener.onChildViewRemoved(parent, child);
      }
    }
  }
}
