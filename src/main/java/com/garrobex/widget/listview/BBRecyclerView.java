package com.garrobex.widget.listview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * RecyclerView that forwards touch events, child focus requests and added children to its callbacks.
 */
@SuppressLint("Instantiatable")
class BBRecyclerView extends RecyclerView {

  /**
   * Callback methods for bb touch events
   */
  public interface Callbacks {
    /**
     * Intercepts the touch events
     * 
     * @param event
     * @return true if touch to intercepted, false if touch should continue to list
     */
    boolean onInterceptTouchEvent(MotionEvent event);

    /**
     * Called when a child view requests focus
     * 
     * @param child
     * @param focused
     */
    void onChildFocusRequested(View child, View focused);

    /**
     * View added callback
     */
    void onChildAdded();

    /**
     * Delegates touch event
     * 
     * @param event
     * @return When true, the BBRecyclerView will not allow the event to be used elsewhere. Otherwise, the
     *         BBRecyclerView will continue forwarding the event to other components since nothing has consumed it.
     */
    boolean onTouchEvent(MotionEvent event);
  }

  /**
   * Set this before the view gets touches or children. requestChildFocus is the only call site
   * here that checks for null.
   */
  private Callbacks callbacks;

  public BBRecyclerView(final Context context) {
    super(context);
  }

  public BBRecyclerView(final Context context, final AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public BBRecyclerView(final Context context, final Callbacks callbacks) {
    super(context);
    this.callbacks = callbacks;
  }

  public void setCallbacks(final Callbacks callbacks) {
    this.callbacks = callbacks;
  }

  /**
   * Handles touch events.
   * 
   * @param event
   */
  @Override
  public boolean onInterceptTouchEvent(final MotionEvent event) {
    // Note if either statement evaluates to true the statement overall evaluates to true
    return super.onInterceptTouchEvent(event) || callbacks.onInterceptTouchEvent(event);
  }

  /**
   * Touchpad events skip the callbacks and go straight to RecyclerView handling. For other
   * sources, a callback that returns true stops the default handling.
   */
  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    // check event source. If it's from the touchpad we let the list view handle it directly.
    return event.getSource() != InputDevice.SOURCE_TOUCHPAD && callbacks.onTouchEvent(event)
        ? true : super.onTouchEvent(event);
  }

  @Override
  public void requestChildFocus(final View child, final View focused) {
    // Super runs first, so the focus change is already applied when the callback sees it.
    super.requestChildFocus(child, focused);
    if (callbacks != null) {
      callbacks.onChildFocusRequested(child, focused);
    }
  }

  @Override
  public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
    // Every addView and addViewInLayout variant notifies after the child is attached. The callback
    // gets no argument, so listeners must look at the children themselves.
    super.addView(child, index, params);
    callbacks.onChildAdded();
  }

  @Override
  public void addView(final View child, final ViewGroup.LayoutParams params) {
    super.addView(child, params);
    callbacks.onChildAdded();
  }

  @Override
  public void addView(final View child, final int index) {
    super.addView(child, index);
    callbacks.onChildAdded();
  }

  @Override
  public void addView(final View child) {
    super.addView(child);
    callbacks.onChildAdded();
  }

  @Override
  public void addView(final View child, final int width, final int height) {
    super.addView(child, width, height);
    callbacks.onChildAdded();
  }

  @Override
  protected boolean addViewInLayout(final View child, final int index, final ViewGroup.LayoutParams params,
      final boolean preventRequestLayout) {
    // The result from super is passed through unchanged, and the callback fires whatever that
    // result is.
    boolean isAdded = super.addViewInLayout(child, index, params, preventRequestLayout);
    callbacks.onChildAdded();
    return isAdded;
  }

  @Override
  protected boolean addViewInLayout(final View child, final int index, final ViewGroup.LayoutParams params) {
    boolean isAdded = super.addViewInLayout(child, index, params);
    callbacks.onChildAdded();
    return isAdded;
  }

  /**
   * Determine if scrollable view is scrolled to top of list
   */
  boolean isAtTop() {
    // An offset of 0 means nothing is scrolled above the viewport. This is also true for an empty
    // list or one that does not scroll.
    return computeVerticalScrollOffset() == 0;
  }

  /**
   * Determine if scrollable view is scrolled to bottom of list
   */
  boolean isAtBottom() {
    // The last content is in view once the offset plus the visible extent reaches the range. For
    // example, 700 + 300 >= 1000. This is also true when all content fits.
    return computeVerticalScrollOffset() + computeVerticalScrollExtent() >= computeVerticalScrollRange();
  }
}
