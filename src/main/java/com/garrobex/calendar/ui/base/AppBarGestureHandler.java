package com.garrobex.calendar.ui.base;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garrobex.calendar.LogUtils;
import com.garrobex.common.ui.util.Preconditions;

/**
 * Touch listener shared by the toolbar, the secondary label container and the outer content. A
 * downward toolbar swipe opens the drawer. A tap or an upward swipe on the label closes it, and so
 * does a long upward swipe on the outer content while it is open.
 */
public class AppBarGestureHandler implements View.OnTouchListener {
  private static final String TAG = "AppBarGestureHandler";

  /**
   * Compared with a single scroll event's distanceY in pixels, not with the total travel of the
   * gesture.
   */
  private final static float OUTER_SWIPE_THRESHOLD = 175f;
  private final LinearLayout appBarLayout;
  private final View secondaryLabel;
  private final View secondaryLabelContainer;
  private final Toolbar toolbar;
  private final View outerContent;
  private final DrawerCallback callback;
  private final GestureDetectorCompat toolbarDetector;
  private final GestureDetectorCompat labelDetector;
  private final GestureDetectorCompat outerDetector;
  private int expandedHeight;
  private final int collapsedHeight;
  private int currentBottom;
  private boolean drawerAnimating = false;
  private boolean outerSwipeEnabled = true;

  /**
   * Constructs an {@link AppBarGestureHandler} with references to the gesture-handling portions of
   * the home UI.
   *
   * <p>Registers the gesture handler on the toolbar, the secondary label container and the outer
   * content.
   *
   * @param theAppBarLayout The app bar's top-level layout.
   * @param theToolbar The top portion of the app bar.
   * @param theSecondaryLabel The secondary label view that lies below the
   *     toolbar.
   */
  public AppBarGestureHandler(
      LinearLayout theAppBarLayout,
      Toolbar theToolbar,
      View theSecondaryLabel,
      View theSecondaryLabelContainer,
      View theOuterContent,
      DrawerCallback theCallback) {
    Preconditions.checkNotNull(theAppBarLayout);
    Preconditions.checkNotNull(theToolbar);
    Preconditions.checkNotNull(theSecondaryLabel);
    Preconditions.checkNotNull(theSecondaryLabelContainer);
    Preconditions.checkNotNull(theOuterContent);
    // The toolbar and the secondary label must be direct children of the app bar layout, because
    // both heights come from the one measure pass on it.
    com.google.common.base.Preconditions.checkArgument(theToolbar.getParent() == theAppBarLayout);
    com.google.common.base.Preconditions.checkArgument(theSecondaryLabel.getParent() == theAppBarLayout);
    Preconditions.checkNotNull(theCallback);

    Context context = theAppBarLayout.getContext();

    // Assign fields.
    this.appBarLayout = theAppBarLayout;
    this.toolbar = theToolbar;
    this.secondaryLabel = theSecondaryLabel;
    this.secondaryLabelContainer = theSecondaryLabelContainer;
    this.outerContent = theOuterContent;
    this.callback = theCallback;

    // Create the touch detection system.
    toolbarDetector = new GestureDetectorCompat(context, toolbarGestureListener);
    labelDetector = new GestureDetectorCompat(context, labelGestureListener);
    outerDetector = new GestureDetectorCompat(context, outerGestureListener);

    // Measure the heights of the components.
    int auxSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    // The UNSPECIFIED measure yields natural heights before any layout. For example, a 56 px
    // toolbar and a 40 px label give a collapsed height of 56 and an expanded height of 96.
    appBarLayout.measure(auxSpec, auxSpec);
    collapsedHeight = toolbar.getMeasuredHeight();
    expandedHeight = collapsedHeight + secondaryLabel.getMeasuredHeight();

    // Initially collapse the drawer.
    ViewGroup.LayoutParams appBarParams = appBarLayout.getLayoutParams();
    // Sizing the layout to the toolbar alone hides the label; currentBottom below is set to match.
    appBarParams.height = collapsedHeight;
    appBarLayout.setLayoutParams(appBarParams);

    // We finish initing by registering for touch events.
    toolbar.setOnTouchListener(this);
    secondaryLabelContainer.setOnTouchListener(this);
    theOuterContent.setOnTouchListener(this);

    currentBottom = collapsedHeight;

    LogUtils.debug(
        TAG,
        "create collapsedHeight=%d expandedHeight=%d",
        collapsedHeight,
        expandedHeight);
  }

  /**
   * Listens for touches on the registered views.
   *
   * @param v The component receiving the touch.
   * @param event The touch event.
   * @return True if the label or outer content detector handled the event, false otherwise.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    boolean result = false;

    if (v == this.toolbar) {
      LogUtils.debug(TAG, "onTouch toolbar");
      // The toolbar's detector result is ignored, so onTouch returns false and the toolbar still
      // handles its own touches.
      toolbarDetector.onTouchEvent(event);
    } else if (v == this.secondaryLabelContainer) {
      LogUtils.debug(TAG, "onTouch secondary label container");
      result = labelDetector.onTouchEvent(event);
    } else if (v == this.outerContent) {
      LogUtils.debug(TAG, "onTouch outer content");
      result = outerDetector.onTouchEvent(event);
    } else {
      LogUtils.debug(TAG, "onTouch unknown content");
    }

    return result;
  }

  /**
   * Forwards a touch below the open drawer to the outer gesture detector.
   *
   * @param event MotionEvent supplied to the activity.
   * @return True if it has sent the motion event to the detector for processing and the listener
   *     has returned true, else false.
   */
  public boolean handleOuterTouch(MotionEvent event) {
    float motionY = event.getY();
    boolean shouldDispatch =
        isDrawerExpanded() && (motionY > currentBottom + collapsedHeight);
    if (shouldDispatch) {
      return outerDetector.onTouchEvent(event);
    }
    return false;
  }

  /**
   * Should be called in any situation in which the layout in the secondary label needs to be
   * re-measured.
   */
  public void refreshExpandedHeight() {
    secondaryLabel.requestLayout();
    // The post runs after the requested layout, so the new measured height is read rather than the
    // stale one.
    secondaryLabel.post(
        new Runnable() {
          @Override
          public void run() {
            expandedHeight =
                collapsedHeight + secondaryLabel.getMeasuredHeight();
            if (isDrawerExpanded()) {
              // An open drawer snaps to the new height without animation.
              setDrawerBottom(expandedHeight, false);
            }
          }
        });
  }

  /**
   * Enables or disables outer swipe gestures for the app bar.
   *
   * @param enabled True to allow swiping out to close the app bar, false to disable.
   */
  public void setOuterSwipeEnabled(boolean enabled) {
    this.outerSwipeEnabled = enabled;
  }

  /**
   * Opens the app bar.
   */
  public void openDrawer() {
    openDrawer(true);
  }

  /**
   * Opens the app bar.
   *
   * @param animated If true, the app bar will expand in an animated manner. Otherwise, it will
   *     simply appear in its open position.
   */
  public void openDrawer(boolean animated) {
    LogUtils.debug(TAG, "openDrawer animate=%b", animated);
    setDrawerBottom(expandedHeight, animated);
  }

  /**
   * Closes the app bar.
   */
  public void closeDrawer() {
    closeDrawer(true);
  }

  /**
   * Closes the app bar.
   *
   * @param animated If true, the app bar will retract in an animated manner. Otherwise, it will
   *     simply hide itself.
   */
  public void closeDrawer(boolean animated) {
    LogUtils.debug(TAG, "closeDrawer animate=%b", animated);
    setDrawerBottom(collapsedHeight, animated);
  }

  /**
   * Returns whether the app bar is currently open.
   *
   * @return True if the app bar is open, false otherwise.
   */
  public boolean isDrawerExpanded() {
    int bottom = this.appBarLayout.getBottom();
    // A bottom of 0 means the layout has not been laid out yet. Any other value besides the
    // collapsed height, including mid-animation values, counts as expanded.
    return bottom != 0 && bottom != collapsedHeight;
  }

  /**
   * Moves the drawer's bottom edge to the given position, clamped between the collapsed and
   * expanded heights.
   */
  private void setDrawerBottom(final int desiredBottom, boolean animate) {
    LogUtils.debug(
        TAG,
        "setDrawerBottom bottom=%d animate=%b currentBottom=%d",
        desiredBottom,
        animate,
        currentBottom);
    // Requests are ignored while an animation runs or when the target equals currentBottom. Only
    // animated moves set the flag.
    if (desiredBottom != currentBottom && !drawerAnimating) {

      // Set the drawer animating flag immediately so that repeated swipes do not restart the
      // animation.
      drawerAnimating = animate;
      int bottom = desiredBottom;

      // Clamp the desired bottom to the collapsed and expanded heights.
      if (bottom < collapsedHeight) {
          bottom = collapsedHeight;
      } else if (bottom > expandedHeight) {
        bottom = expandedHeight;
      }

      // The callback fires with the clamped target before any movement.
      if (bottom == expandedHeight) {
        callback.onDrawerExpanded();
      } else {
        callback.onDrawerCollapsed();
      }

      final int startBottom = appBarLayout.getBottom();
      // The view's bottom is moved directly each frame. Layout params are written only at the end,
      // so a layout pass during the animation still uses the old height.
      ObjectAnimator animator = ObjectAnimator.ofInt(appBarLayout, "bottom", bottom);
      final int finalBottom = bottom;
      animator.addUpdateListener(
          new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
              currentBottom = (Integer) animation.getAnimatedValue();
              // The outer content follows the drawer. For example, a bottom of 96 with a collapsed
              // height of 56 puts its top at 40.
              outerContent.setTop(currentBottom - collapsedHeight);
              callback.onDrawerDragged(startBottom, finalBottom, currentBottom);
            }
          });
      animator.addListener(
          new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
              ViewGroup.LayoutParams params = appBarLayout.getLayoutParams();
              // Writing the height keeps the final position across later layout passes.
              params.height = currentBottom;
              appBarLayout.setLayoutParams(params);
              callback.onDrawerSettled();
              drawerAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
          });
      if (animate) {
        animator.setDuration(100).start();
      } else {
        // A zero-length animation still runs the end listener, so the layout params,
        // onDrawerSettled and the flag reset still happen.
        animator.setDuration(0).start();
      }
    }
  }

  /** Gesture listener for the toolbar. */
  private final GestureDetector.SimpleOnGestureListener toolbarGestureListener =
      new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
          LogUtils.debug(TAG, "toolbar tap");
          callback.onToolbarTapped();
          return true;
        }

        @Override
        public boolean onScroll(
            MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
          LogUtils.debug(TAG, "toolbar scroll y=%f", e2.getY());
          // distanceY is the previous Y minus the current Y, so a negative value means the finger
          // moved down.
          if (distanceY < 0) {
            // The user swiped down.
            if (!isDrawerExpanded() && !drawerAnimating) {
              openDrawer();
            }
          }
          return true;
        }
      };

  /** Gesture listener for secondary label. */
  private final GestureDetector.SimpleOnGestureListener labelGestureListener =
      new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
          LogUtils.debug(TAG, "secondary label tap");
          // Tapping the secondary label closes the drawer.
          closeDrawer();
          return true;
        }

        @Override
        public boolean onScroll(
            MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
          LogUtils.debug(TAG, "secondary label scroll y=%f", e2.getY());
          // A positive distanceY means the finger moved up since the last scroll event.
          if (distanceY > 0) {
            // The user swiped up.
            if (!drawerAnimating) {
              closeDrawer();
            }
          }
          return true;
        }
      };

  /** Gesture listener for outer content. */
  private final GestureDetector.SimpleOnGestureListener outerGestureListener =
      new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(
            MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
          final boolean scrolled;

          // Returning false here leaves the event unconsumed.
          if (!outerSwipeEnabled) {
            LogUtils.debug(TAG, "close on outer swipe is disabled.");
            scrolled = false;
          } else {
            LogUtils.debug(
                TAG,
                "outer content scroll mCurrentDrawerBottom=%d currentY=%f deltaY=%f",
                currentBottom,
                e2.getY(),
                distanceY);

            // Only respond if the drawer has been opened and there is enough vertical movement to
            // be above the threshold. Otherwise ignore.
            if (isDrawerExpanded() && distanceY > OUTER_SWIPE_THRESHOLD) {
              // The user swiped up far enough since the last scroll event. Close the drawer.
              closeDrawer();
              scrolled = true;
            } else {
              scrolled = false;
            }
          }
          return scrolled;
        }
      };

  /** Describes callbacks used to respond to changes in the app bar's state. */
  public interface DrawerCallback {

    /**
     * Called when the toolbar has been tapped.
     */
    void onToolbarTapped();

    /**
     * Called when the drawer starts moving to its expanded position.
     */
    void onDrawerExpanded();

    /**
     * Called when the drawer starts moving to a position other than its expanded one.
     */
    void onDrawerCollapsed();

    /** Called when the drawer animation has ended. */
    void onDrawerSettled();

    /**
     * Called on each animation frame as the app bar's bottom value changes.
     *
     * @param originalBottom Y coordinate of the starting location of the drawer.
     * @param desiredBottom Y coordinate of the ending location of the drawer.
     * @param currentBottom Y coordinate of the current location of the drawer's bottom edge.
     */
    void onDrawerDragged(int originalBottom, int desiredBottom, int currentBottom);
  }
}
