/*
 * Extends FlowLayout with an expanded flag and a count of children reported as hidden. Each
 * onLayout resets the counter, runs the FlowLayout pass, and then notifies the listener. As a
 * result, getHiddenChildCount inside the callback reflects only the countHiddenChild calls made
 * during that pass.
 */
package com.garrobex.common.ui.categories;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.common.ui.participanttags.FlowLayout;

import java.util.concurrent.atomic.AtomicInteger;

public class CollapsibleFlowLayout extends FlowLayout {
  public interface OnLayoutCompleteListener {
    void onLayoutComplete();
  }

  private OnLayoutCompleteListener layoutCompleteListener;
  private final AtomicInteger hiddenChildCounter = new AtomicInteger(0);

  private boolean expanded;

  public CollapsibleFlowLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CollapsibleFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public CollapsibleFlowLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  protected void countHiddenChild() {
    hiddenChildCounter.getAndIncrement();
  }

  @Override
  protected boolean isExpanded() {
    return this.expanded;
  }

  public int getHiddenChildCount() {
    return hiddenChildCounter.get();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Resetting before super keeps passes from adding up. Without it, 3 hidden children per pass
    // would read 3, then 6, then 9.
    hiddenChildCounter.set(0);
    super.onLayout(changed, l, t, r, b);

    if (layoutCompleteListener != null) {
      layoutCompleteListener.onLayoutComplete();
    }
  }

  @Override
  public void removeAllViews() {
    super.removeAllViews();
    // Clearing here keeps the count at 0 until the next layout pass, once no children are left.
    hiddenChildCounter.set(0);
  }

  public void setExpanded(boolean expanded) {
    // This only stores the flag and does not request a layout, so callers must cause one.
    // CategoriesView does this by rebuilding its tags.
    if (this.expanded != expanded) {
      this.expanded = expanded;
    }
  }

  public void setOnLayoutCompleteListener(OnLayoutCompleteListener listener) {
    this.layoutCompleteListener = listener;
  }
}
