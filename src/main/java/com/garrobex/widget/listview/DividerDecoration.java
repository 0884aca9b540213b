package com.garrobex.widget.listview;

import com.garrobex.calendar.R;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Decoration that draws dividers at the bottom of list items
 */
class DividerDecoration extends RecyclerView.ItemDecoration {

  /** Paint to draw the dividers */
  private Paint dividerPaint = new Paint();

  /** Width of a thin divider */
  private float strokeWidth;

  /** The displacement of the dividers relative to the item */
  private int dividerInset;

  /** The thin divider color */
  private int thinDividerColor;

  /** The thick divider color */
  private int thickDividerColor;

  /**
   * Class for storing information about a divider target
   */
  private class DividerTarget {
    /** The item */
    BBListView.ItemViewHolder item;

    /** The index */
    int index;

    /**
     * @param item
     *          the BBListView item holder
     * @param index
     *          the index of the item
     */
    public DividerTarget(final BBListView.ItemViewHolder item, final int index) {
      this.item = item;
      this.index = index;
    }
  }

  /**
   * Creates a decoration used for drawing dividers in between list items
   *
   * @param resources
   * @param dividerInset
   * @param thinDividerColor
   * @param thickDividerColor
   */
  public DividerDecoration(final Resources resources,
                           final int dividerInset,
                           final int thinDividerColor,
                           final int thickDividerColor) {
    // This is the thin divider width in pixels. Thick dividers use twice this value.
    strokeWidth = resources.getDimensionPixelSize(R.dimen.divider_stroke_width);
    dividerPaint.setStrokeWidth(strokeWidth);

    this.thinDividerColor = thinDividerColor;
    this.thickDividerColor = thickDividerColor;
    // The paint rests in the thin state. Each thick divider drawn in b puts it back afterwards.
    dividerPaint.setColor(this.thinDividerColor);
    this.dividerInset = dividerInset;
  }

  /**
   * @return the divider inset
   */
  public int getDividerInset() {
    return this.dividerInset;
  }

  /**
   * @return the divider's thin color
   */
  public int getThinDividerColor() {
    return this.thinDividerColor;
  }

  /**
   * @return the divider's thick color
   */
  public int getThickDividerColor() {
    return this.thickDividerColor;
  }

  /**
   * Finds a divider target
   *
   * @param parent
   *          the RecyclerView parent
   * @param startIndex
   *          index to start searching from
   * @param result
   *          the DividerTarget to populate if a divider target is found
   * @return true if a divider target was found
   */
  private boolean findDividerTarget(final RecyclerView parent,
                                    final int startIndex,
                                    final DividerTarget result) {
    // Only attached children are scanned, so off-screen items are never targets. Returns the first
    // child at or after startIndex whose holder's isRecyclable() is true.
    for (int i = startIndex; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      BBListView.ItemViewHolder holder = (BBListView.ItemViewHolder) parent.getChildViewHolder(child);
      if (holder.isRecyclable()) {
        result.item = holder;
        result.index = i;
        return true;
      }
    }
    return false;
  }

  /**
   * Draws the dividers
   *
   * @param canvas
   *          drawing canvas
   * @param parent
   *          the RecyclerView parent
   * @param state
   */
  @Override
  public void onDrawOver(final Canvas canvas, final RecyclerView parent, final RecyclerView.State state) {
    // Two targets are reused for the whole pass instead of being allocated per child.
    DividerTarget curDivider = new DividerTarget(null, 0);
    DividerTarget nextDivider = new DividerTarget(null, 0);

    if (findDividerTarget(parent, 0, curDivider)) {
      boolean foundDivider;
      do {
        // Look ahead before drawing, because whether the current divider is inset depends on the
        // target below it.
        foundDivider = findDividerTarget(parent, curDivider.index + 1, nextDivider);

        // Get current divider item and dimensions
        View child = curDivider.item.itemView;
        // The bounds come from getX, which includes translation, so dividers follow items while
        // they animate.
        int left = (int) child.getX();
        int right = (int) child.getX() + child.getWidth();

        // The divider is inset only if neither the current nor the next item needs a thick divider
        boolean inset = shouldDrawDivider(parent, curDivider.item) ||
                nextDivider.item == null ||
                shouldDrawDivider(parent, nextDivider.item);

        // Determine if the current item needs a thick divider drawn
        boolean drawDivider = shouldDrawDivider(parent, curDivider.item);

        // Inset the divider
        if (!inset) {
          // If RTL switch right value
          if (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // In RTL the inset is taken off the right end, so the gap stays on the leading edge.
            right = right - dividerInset;
          } else {
            left = left + dividerInset;
          }
        } else if (drawDivider) {
          // Thick dividers use double width and the thick color. For example, a 1px stroke becomes
          // 2px.
          dividerPaint.setStrokeWidth(2 * strokeWidth);
          dividerPaint.setColor(thickDividerColor);
        }

        // Set y pixel value for divider
        int y = (int) child.getY() + child.getHeight();

        // Draw current divider and reset paint
        canvas.drawLine(left, y, right, y, dividerPaint);
        if (drawDivider) {
          dividerPaint.setStrokeWidth(strokeWidth);
          dividerPaint.setColor(thinDividerColor);
        }
        // Advance the walk. When no further target was found, the loop ends after this draw.
        curDivider.item = nextDivider.item;
        curDivider.index = nextDivider.index;
        nextDivider.item = null;
      } while (foundDivider);
    }
  }

  /**
   * Determines if an item should have a thick divider drawn below it
   *
   * @param item
   *          the item
   * @return true if a thick divider should be drawn below the item
   */
  private boolean shouldDrawDivider(final RecyclerView parent, final BBListView.ItemViewHolder item) {
    BBListView.ListAdapter2 adapter = (BBListView.ListAdapter2) parent.getAdapter();
    // A thick divider is wanted exactly when the adapter reports the item's type as
    // non-selectable.
    return adapter.isNonSelectableType(item.getItemViewType());
  }

}
