package com.garrobex.calendar.ui.month.grid;

import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bottom sheet behaviour that collapses the sheet when its content is pulled down at the top.
 */
public class GridBottomSheetBehaviour<V extends View> extends BottomSheetBehavior<V> {



  @Override
  public void onNestedPreScroll(final CoordinatorLayout coordinatorLayout, final V child, final View target, final int dx, final int dy, final int[] consumed, final int type) {
    super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
    // Collapses only when dy is negative, super.onNestedPreScroll consumed no vertical distance, and target cannot
    // scroll up any further with its top at 0.
    if (dy < 0 && consumed[1] == 0 && !target.canScrollVertically(-1) && target.getTop() == 0) {
      setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
  }



  @Override
  public boolean onInterceptTouchEvent(final CoordinatorLayout parent, final V child, final MotionEvent event) {
    boolean result = false;

    try {
      // result stays false when this call throws a NullPointerException.
      result = super.onInterceptTouchEvent(parent, child, event);
    } catch (NullPointerException ex) {
      // Null pointer exceptions from the base behaviour are ignored.
    }

    return result;
  }
}
