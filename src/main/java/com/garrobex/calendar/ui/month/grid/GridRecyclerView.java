/*
 * While its GridWeekLayoutManager reports a latched scroll, it feeds touches to a gesture
 * detector. On the first mostly horizontal scroll step it asks the layout manager to settle using
 * that step's horizontal distance. Every event still reaches RecyclerView's own touch handling.
 * The scrollHandled flag blocks further settles until a posted task clears it.
 */
package com.garrobex.calendar.ui.month.grid;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * {@link RecyclerView} subclass that attempts to intercept any horizontal scrolling.
 */
public class GridRecyclerView extends RecyclerView {



  private final GestureDetectorCompat gestureDetector;
  /**
   * Distance of the most recent scroll step, cut to whole pixels, such as 25.7 becoming 25.
   */
  private Pair<Integer, Integer> scrollDelta;
  private boolean scrollHandled;



  public GridRecyclerView(final Context context) {
    this(context, null);
  }



  public GridRecyclerView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }



  public GridRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    gestureDetector = new GestureDetectorCompat(
        context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float deltaX, float deltaY) {
        // Stored even when the step is rejected below, so the value always comes from the latest
        // scroll step.
        scrollDelta = Pair.create((int) deltaX, (int) deltaY);
        // We only trigger the fling if the movement is primarily horizontal.
        final float dX = Math.abs(deltaX);
        // For example, deltaX 30 with deltaY 12 passes, while deltaX 8 or deltaX 150 fails.
        return dX > 10 &&                   // Sensitivity test.
               dX < 100 &&                  // Nonsense test.
               dX > Math.abs(deltaY);       // Horizontal domination test.
      }
    });
  }



  @Override
  public boolean onTouchEvent(final MotionEvent e) {
    // A null layout manager or one of another type makes this line throw.
    final GridWeekLayoutManager layoutManager = (GridWeekLayoutManager) getLayoutManager();
    if (layoutManager.isScrollLatched() && !scrollHandled) {
      // A lift event never starts a settle.
      if (gestureDetector.onTouchEvent(e) && scrollDelta != null && e.getAction() != MotionEvent.ACTION_UP) {
        scrollHandled = true;
        layoutManager.startSettle(scrollDelta.first);
        // The flag is cleared only when the queued task runs, which stops a second settle from
        // starting during the same stream of events.
        post(new Runnable() {
          @Override
          public void run() {
            scrollHandled = false;
          }
        });
      }
    }
    // The event goes to the base class whether or not a settle was started.
    return super.onTouchEvent(e);
  }
}
