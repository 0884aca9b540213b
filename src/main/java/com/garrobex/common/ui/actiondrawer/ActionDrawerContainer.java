package com.garrobex.common.ui.actiondrawer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garrobex.widget.actiondrawer.DrawerLayout;

/**
 * Layout container for the action drawer that animates its translation back to zero when the
 * parent's height changes.
 */
public class ActionDrawerContainer extends LinearLayout implements View.OnLayoutChangeListener {

  private ValueAnimator translationAnimator;
  private DrawerLayout drawerLayout;
  /**
   * Visibility state change listener for the action drawer.
   */
  public interface VisibilityStateChangeListener {
  }

  private VisibilityStateChangeListener visibilityListener;
  private boolean animateOnLayout = true;

  private ValueAnimator.AnimatorUpdateListener translationUpdateListener =
          new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
              // The value is an Integer because the animator is built with ofInt.
              setTranslationY((Integer) animation.getAnimatedValue());
            }
          };

  public ActionDrawerContainer(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ActionDrawerContainer(Context context, AttributeSet attrs, int defStyle) {
    this(context, attrs, defStyle, 0);
  }

  public ActionDrawerContainer(Context context, AttributeSet attrs, int defStyle, int defStylRes) {
    super(context, attrs, defStyle, defStylRes);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Listening on the parent lets a change in the parent's height trigger the slide back. The
    // listener is removed again in onDetachedFromWindow.
    View parent = (View) getParent();
    if (parent != null) {
      parent.addOnLayoutChangeListener(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Unregistering here stops the parent from holding and calling back a detached view.
    View parent = (View) getParent();
    if (parent != null) {
      parent.removeOnLayoutChangeListener(this);
    }
  }

  @Override
  public void onLayoutChange(
          View view,
          int l,
          int t,
          int r,
          int b,
          int oldLeft,
          int oldTop,
          int oldRight,
          int oldBottom) {
    // Only a height change counts; a layout pass that changes width alone leaves the translation
    // as it is.
    if (animateOnLayout && (b - t) != (oldBottom - oldTop)) {
      // The parent's height has changed: animate the translation back to zero.

      if (translationAnimator != null && translationAnimator.isStarted()) {
        // Cancelling first stops two animators from setting translationY at once. The new one
        // starts from wherever the old one left the view.
        translationAnimator.cancel();
      }

      // The start is rounded to a whole pixel, e.g. 37.6 starts at 38 and reaches 0 in 200 ms.
      translationAnimator = ValueAnimator.ofInt(Math.round(getTranslationY()), 0);
      translationAnimator.setDuration(200);
      translationAnimator.addUpdateListener(translationUpdateListener);
      translationAnimator.start();
    }
  }

  @Override
  public void onViewAdded(View child) {
    super.onViewAdded(child);
    if (child instanceof DrawerLayout) {
      // If several DrawerLayout children are added, the last one added is kept.
      drawerLayout = (DrawerLayout) child;
    }
  }

  /**
   * Sets the object that will receive visibility state change notifications.
   *
   * @param listener The {VisibilityStateChangeListener} that will receive these state change
   *     notifications.
   */
  public void setVisibilityStateChangeListener(VisibilityStateChangeListener listener) {
    visibilityListener = listener;
  }

}
