package com.garrobex.widget.listview;

import com.garrobex.calendar.R;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import junit.framework.Assert;

/**
 * Draws a copy of the current section header over the top of a vertical list while rows scroll
 * under it. It hides the real header while that header is partly scrolled off.
 */
class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

  /**
   * Class for storing sticky header pair
   */
  private class HeaderPair {
    public BBListView.ItemViewHolder topHeader;
    public BBListView.ItemViewHolder nextHeader;

    /**
     * Creates a new pair
     * @param top
     * @param next
     */
    HeaderPair(final BBListView.ItemViewHolder top, final BBListView.ItemViewHolder next) {
      this.topHeader = top;
      this.nextHeader = next;
    }
  }

  /**
   * The current sticky header view
   */
  private BBListView.ItemViewHolder currentHeader = null;

  /**
   * The current pinned header
   */
  private BBListView.ItemViewHolder pinnedHeader = null;

  /**
   * The maximum height of the header
   */
  private float maxHeaderHeight;

  /** Whether dividers are enabled */
  private boolean dividersEnabled;

  /** Paint to draw the dividers */
  private Paint dividerPaint = new Paint();

  /** The OLD (unpinned) header visibility */
  private int headerVisibility;

  /**
   * A sticky header item decoration class
   *
   * @param resources
   * @param dividersEnabled
   */
  public StickyHeaderDecoration(final Resources resources, final boolean dividersEnabled) {
    // Pixel height passed as the override height when binding a header.
    maxHeaderHeight = resources.getDimensionPixelSize(R.dimen.sticky_header_max_height);
    // Matches the thick divider in DividerDecoration: twice the thin stroke, in the thick color.
    dividerPaint.setStrokeWidth(2 * resources.getDimensionPixelSize(R.dimen.divider_stroke_width));
    dividerPaint.setColor(resources.getColor(R.color.thick_divider_color));
    this.dividersEnabled = dividersEnabled;
  }

  /**
   * Binds a header
   *
   * @param parent
   *          recycler view
   * @param currentTop
   *          top element
   * @param overrideHeight
   *          height to override
   * @return the header that was bound
   */
  private BBListView.ItemViewHolder bindHeader(final RecyclerView parent,
                                               final BBListView.ItemViewHolder currentTop,
                                               final int overrideHeight) {
    // Retrieve list adapter and find previous header position
    BBListView.ListAdapter2 adapter = (BBListView.ListAdapter2) parent.getAdapter();
    int prevHeaderPosition = adapter.findPreviousHeaderPosition(currentTop.getPosition());
    Assert.assertTrue(prevHeaderPosition >= 0);
    if (prevHeaderPosition < 0) {
      Log.e("StickyHeaderItemDecor", "No header position for item " + currentTop);
      return null;
    }

    // Get previous header ID
    long prevHeaderId = parent.getAdapter().getItemId(prevHeaderPosition);
    Assert.assertTrue(prevHeaderId != RecyclerView.NO_ID);
    if (prevHeaderId == RecyclerView.NO_ID) {
      Log.e("StickyHeaderItemDecor", "No header ID for item " + currentTop);
      return null;
    }

    // If current header ID is the same as previous header ID
    if (currentHeader != null && currentHeader.getItemId() == prevHeaderId) {
      // Layout header again if height has changed
      if (overrideHeight != currentHeader.itemView.getHeight()) {
        // Layout is redone only when the height changes, so reusing the same header costs little
        // on each frame.
        layoutHeaderView(parent, currentHeader.itemView, overrideHeight);
      }
      return currentHeader;
    }

    // New header ID found, replace current header
    if (currentHeader != null) {
      // The old copy goes back to the pool, so a later bind can reuse a holder of the same view
      // type.
      parent.getRecycledViewPool().putRecycledView(currentHeader);
      currentHeader = null;
    }

    int viewType = adapter.getItemViewType(prevHeaderPosition);
    BBListView.ItemViewHolder newHeader =
            (BBListView.ItemViewHolder) parent.getRecycledViewPool().getRecycledView(viewType);
    // A pooled holder of the header's view type is reused when there is one. Otherwise the adapter
    // creates one.
    if (newHeader == null) {
      newHeader = (BBListView.ItemViewHolder) parent.getAdapter().createViewHolder(parent, viewType);
    }

    // Bind new header
    parent.getAdapter().bindViewHolder(newHeader, prevHeaderPosition);
    // Laid out after binding, so the measurement sees the bound content.
    layoutHeaderView(parent, newHeader.itemView, overrideHeight);
    // Only one header copy is kept. It stays current until a header with a different id replaces
    // it.
    currentHeader = newHeader;

    return newHeader;
  }

  /**
   * Layout the header view
   *
   * @param parent
   *          recycler view
   * @param view
   *          header view
   * @param overrideHeight
   *          height to override
   */
  private void layoutHeaderView(final RecyclerView parent,
                                final View view,
                                final int overrideHeight) {
    // Make sure we are using a vertical linear layout manager
    Assert.assertTrue(((LinearLayoutManager) parent.getLayoutManager()).getOrientation() == LinearLayoutManager.VERTICAL);

    // getChildMeasureSpec subtracts the parent padding again, so padding is added here. For
    // example, an override of 48 with 8+8 padding gives an AT_MOST 64 spec and at most 48 for the
    // header.
    int verticalPadding = parent.getPaddingTop() + parent.getPaddingBottom();

    // Specs for parent (RecyclerView)
    int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
    int heightSpec;
    // A negative override means no limit, and the header is measured unspecified.
    if (overrideHeight >= 0) {
      heightSpec = View.MeasureSpec.makeMeasureSpec(overrideHeight + verticalPadding, View.MeasureSpec.AT_MOST);
    } else {
      heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
    }

    // Specs for children (e.g. header)
    int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
            parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
    int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
            verticalPadding, view.getLayoutParams().height);

    // With an overridden height the header may not grow beyond the parent's height spec
    if (overrideHeight >= 0
            && View.MeasureSpec.getSize(childHeightSpec) > View.MeasureSpec.getSize(heightSpec)) {
      // An exact layout height can exceed the parent spec, so the child is limited to the parent
      // spec here.
      childHeightSpec = heightSpec;
    }

    // Do measurements
    view.measure(childWidthSpec, childHeightSpec);
    // Laid out at y = 0. b draws it at the top of the canvas and translates the canvas when it has
    // to move.
    view.layout(parent.getPaddingLeft(), 0, parent.getPaddingLeft() + view.getMeasuredWidth(), view.getMeasuredHeight());
  }

  /**
   * Finds the current and next sticky headers
   *
   * @param parent
   *          view parent item
   * @return The pair
   */
  private HeaderPair findStickyHeaders(final RecyclerView parent) {
    // Only the first visible position and the one after it decide pinning and drawing.
    int firstVisiblePosition = ((LinearLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition();

    View topHeader = null;
    View nextHeader = null;
    for (int i = 0; i < parent.getChildCount(); i++) {
      View curView = parent.getChildAt(i);
      if (parent.getChildLayoutPosition(curView) == firstVisiblePosition) {
        topHeader = curView;
      } else if (parent.getChildLayoutPosition(curView) == firstVisiblePosition + 1) {
        nextHeader = curView;
        break;
      }
    }

    BBListView.ItemViewHolder top = (topHeader != null) ?
            (BBListView.ItemViewHolder) parent.getChildViewHolder(topHeader) : null;
    BBListView.ItemViewHolder next = (nextHeader != null) ?
            (BBListView.ItemViewHolder) parent.getChildViewHolder(nextHeader) : null;

    return new HeaderPair(top, next);
  }

  /**
   * Pins or unpins the top header
   *
   * @param canvas
   *          drawing canvas
   * @param parent
   *          view parent item
   * @param state
   *          the RecyclerView state
   */
  @Override
  public void onDraw(final Canvas canvas,
                final RecyclerView parent,
                final RecyclerView.State state) {
    HeaderPair pair = findStickyHeaders(parent);
    BBListView.ItemViewHolder top = pair.topHeader;
    BBListView.ItemViewHolder next = pair.nextHeader;

    if (top != null) {
      // Any pinned header is released unless this frame confirms the top row as the one to pin.
      boolean unpinHeader = (pinnedHeader != null);
      if (isStickyHeader(parent, top)) {
        // Pin only while the top row is a header that has started to scroll off and the row below
        // it is not a header.
        if (next != null && !isStickyHeader(parent, next) && top.itemView.getY() < 0) {
          // Pinning the same holder again is skipped, so its saved visibility is not replaced with
          // INVISIBLE.
          if (pinnedHeader != top) {
            unpinHeader();
            pinHeader(top);
          }
          unpinHeader = false;
        }
      }
      if (unpinHeader) {
        unpinHeader();
      }
    }
  }

  /**
   * Draws the sticky header
   *
   * @param canvas
   *          drawing canvas
   * @param parent
   *          view parent item
   * @param state
   */
  @Override
  public void onDrawOver(final Canvas canvas,
                final RecyclerView parent,
                final RecyclerView.State state) {
    HeaderPair pair = findStickyHeaders(parent);
    BBListView.ItemViewHolder top = pair.topHeader;
    BBListView.ItemViewHolder next = pair.nextHeader;

    if (top != null) {
      BBListView.ItemViewHolder header = null;
      float newTop = 0.0f;
      if (isStickyHeader(parent, top)) {
        if (next != null && !isStickyHeader(parent, next) && top.itemView.getY() < 0) {
          // Top item is a header scrolling out of view
          int heightOverride = (int) Math.max(maxHeaderHeight, top.itemView.getHeight() - (0.0f - top.itemView.getY()));
          // Binding from the next row finds the header above it, which is the top row itself.
          header = bindHeader(parent, next, heightOverride);
        }
      } else {
        // Skip items without a position
        int invalidId = top.getPosition();
        // A holder with no position reports -1, which equals NO_ID, and nothing is drawn this
        // frame.
        if (invalidId == RecyclerView.NO_ID) {
          return;
        }

        BBListView.ListAdapter2 adapter = (BBListView.ListAdapter2) parent.getAdapter();
        int topHeaderPos = adapter.findPreviousHeaderPosition(top.getPosition());
        // Rows above the first header belong to no section, so no copy is drawn.
        if (topHeaderPos >= 0) {
          int heightOverride = (int) maxHeaderHeight;
          if (next != null && isStickyHeader(parent, next)) {
            header = bindHeader(parent, top, heightOverride);
            if (header != null) {
              // The copy is pushed up as the next header reaches it. For example, the next header
              // at y = 30 with a 48px copy gives newTop = -18. The value is clamped so the copy
              // never moves down.
              newTop = Math.min(next.itemView.getY() - header.itemView.getHeight(), 0);
            }
          } else {
            header = bindHeader(parent, top, heightOverride);
          }
        }
      }

      if (header != null) {
        // Without an offset, the copy is drawn in place with no save, translate or restore.
        if (newTop != 0) {
          canvas.save();
          canvas.translate(0, newTop);
          header.itemView.draw(canvas);
          // The divider is drawn inside the translated canvas, so it moves with the header.
          drawDividerBelow(canvas, header.itemView);
          canvas.restore();
        } else {
          header.itemView.draw(canvas);
          drawDividerBelow(canvas, header.itemView);
        }
      }
    }
  }

  /**
   * Helper method to draw divider below view
   *
   * @param canvas
   * @param view
   */
  private void drawDividerBelow(final Canvas canvas, final View view) {
    if (dividersEnabled) {
      int left = (int) view.getX();
      int right = (int) view.getX() + view.getWidth();
      // Uses the header's own bounds. Because the header is laid out at y = 0, the line sits just
      // under it.
      int y = (int) view.getY() + view.getHeight();
      canvas.drawLine(left, y, right, y, dividerPaint);
    }
  }

  /**
   * Pins the header (keeps it at the top of the list view)
   *
   * @param header
   */
  private void pinHeader(final BBListView.ItemViewHolder header) {
    // Only a visible header needs to be pinned
    int headerVisibility = header.itemView.getVisibility();
    // A hidden or gone header is not pinned, and pinnedHeader stays as it was.
    if (headerVisibility == View.VISIBLE) {
      pinnedHeader = header;
      // Saved so that unpinHeader can restore it.
      this.headerVisibility = headerVisibility;
      pinnedHeader.setIsRecyclable(false);
      // The real header is hidden while the drawn copy stands in for it, so it is not seen twice.
      header.itemView.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Un"pins" the header (will no longer overlap list view)
   */
  private void unpinHeader() {
    if (pinnedHeader != null) {
      // Restore visibility before calling au(true)
      if (pinnedHeader.itemView.getVisibility() == View.INVISIBLE) {
        // Visibility is restored only if it is still INVISIBLE, so a visibility set elsewhere in
        // the meantime is kept.
        pinnedHeader.itemView.setVisibility(this.headerVisibility);
      }
      pinnedHeader.setIsRecyclable(true);
      pinnedHeader = null;
    }
  }

  /**
   * @param parent
   *          the parent view
   * @param item
   *          the view holder
   * @return whether the view holder is a sticky header
   */
  private boolean isStickyHeader(final RecyclerView parent, final BBListView.ItemViewHolder item) {
    BBListView.ListAdapter2 adapter = (BBListView.ListAdapter2) parent.getAdapter();
    return adapter.isHeaderViewType(item.getItemViewType());
  }

  public View getCurrentHeaderView() {
    // Null until a header has been bound.
    return currentHeader != null ? currentHeader.itemView : null;
  }

  public boolean getDividersEnabled() {
    return dividersEnabled;
  }

}
