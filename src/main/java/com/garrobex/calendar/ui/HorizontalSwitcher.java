package com.garrobex.calendar.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ViewSwitcher;

import com.garrobex.common.logging.Logger;

/**
 * Subclass of ViewSwitcher that supports a horizontal swipe-to-switch
 * gesture with seamless transitioning to animation.
 *
 * The switcher contains two subviews, which represent the
 * old view and the new view.
 *
 */
public class HorizontalSwitcher extends ViewSwitcher
{
	/*
	 * Multiplier on the duration of the switch animation that finishes a fling.
	 *
	 */
	private static final float TRANSITION_DURATION_MULTIPLIER = 3.0f;

	/*
	 * Minimum fling distance, in density-independent pixels, to count as a switch.
	 *
	 */
	private static final float MIN_SWITCH_DISTANCE = 40.0f;

	/**
	 * Only the outgoing view's animator carries animatorListener; see animateSwitch.
	 */
	private TimeInterpolator interpolator;
	private SwipeGestureListener gestureListener;
	private GestureDetector gestureDetector;
	private Animator.AnimatorListener animatorListener;

	/*
	 * Guard against handling the same event twice.
	 *
	 */
	private int lastAction;
	/**
	 * Starts at -1 (set in the constructor), so the first event is never mistaken for a repeat,
	 * since event times are never negative.
	 */
	private long lastEventTime;

	/**
	 * While true, onLayout keeps each child where it already is, so a layout pass during a drag
	 * does not snap the views back. Set once a scroll passes swipeThreshold and cleared in
	 * finishGesture.
	 */
	private boolean animatingSwipe;
	/**
	 * Stays null unless setFactory is given a ViewSwitchListener; while null, the before/after
	 * notifications are skipped.
	 */
	private ViewSwitchListener callbacks;
	private OnSwitchFinishListener finishListener;


	public HorizontalSwitcher(Context context)
	{
		this(context, null);
	}

	public HorizontalSwitcher(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Set up a default interpolator for the transitions.
		lastEventTime = -1;
		interpolator = new android.support.v4.view.animation.FastOutSlowInInterpolator();

		gestureListener = new SwipeGestureListener(context);
		gestureDetector = new GestureDetector(gestureListener);

		animatorListener = new SwitchAnimatorListener();
	}

	/*
	 * Notify callbacks that a swipe towards the next view is being prepared.
	 *
	 */
	private void notifyBeforeSwitch()
	{
		if (callbacks != null)
		{
			callbacks.onSwitchNext(HorizontalSwitcher.this, getCurrentView(), getNextView());
		}
	}

	/*
	 * Notify callbacks that a swipe towards the previous view is being prepared.
	 *
	 */
	private void notifyAfterSwitch()
	{
		if (callbacks != null)
		{
			callbacks.onSwitchPrevious(HorizontalSwitcher.this, getCurrentView(), getNextView());
		}
	}

	/**
	 * This listener will be called when the displayed child changes.
	 * To listen for the preparation of swipes use ViewSwitchListener.
	 *
	 */
	public interface OnSwitchFinishListener
	{
		void onSwitchFinished(HorizontalSwitcher switcher, View fromView, View toView, boolean animated);
	}

	public void setOnSwitchFinishListener(OnSwitchFinishListener listener)
	{
		finishListener = listener;
	}

	/**
	 * Callbacks for monitoring view switch events.
	 *
	 */
	public interface ViewSwitchListener extends ViewFactory
	{
		/*
		 * Called when a swipe towards the next view is prepared.
		 *
		 */
		void onSwitchNext(HorizontalSwitcher switcher, View fromView, View toView);

		/*
		 * Called when a swipe towards the previous view is prepared.
		 *
		 */
		void onSwitchPrevious(HorizontalSwitcher switcher, View fromView, View toView);
	}

	@Override
	public void setFactory(ViewFactory factory)
	{
		super.setFactory(factory);
		// A factory that is not a ViewSwitchListener leaves any earlier callbacks in place.
		if (factory instanceof ViewSwitchListener)
		{
			callbacks = (ViewSwitchListener)factory;
		}
	}

	/*
	 * Position the current view and the view moving to a specific horizontal offset.
	 *
	 * This is used for both manual swipe events and automatic ones.
	 *
	 * Note: gesture events are relative to the starting position while animation uses
	 * absolute coordinates.
	 *
	 */
	private void positionViews(boolean swipeLeft, int xPosition)
	{
		// Figure out which is the current view and which is the next view.
		int screenWidth = getWidth();
		View currentView = getCurrentView();
		View nextView = getNextView();

		currentView.getHeight();
		currentView.getWidth();

		int measuredWidth = nextView.getMeasuredWidth();

		// The next view waits just off the edge it enters from: right of the screen for a left
		// swipe, left of it (minus its own width) otherwise. It then gets the same drag offset as
		// the current view. E.g. width 1080, drag -200: current at -200, next at 880.
		int nextPosition = swipeLeft ? screenWidth : -measuredWidth;
		nextPosition += xPosition;

		// Position both views according to the desired left position.
		ViewPropertyAnimator animator = currentView.animate();
		// Clearing the listener keeps this instant move from firing SwitchAnimatorListener, which
		// would hide the next view.
		animator.setListener(null);
		animator.translationX(xPosition).setDuration(0).start();

		animator = nextView.animate();
		animator.setListener(null);
		animator.translationX(nextPosition).setDuration(0).start();
	}

	private void cancelAnimations()
	{
		View currentView = getCurrentView();
		View nextView = getNextView();
		// Stops in-flight slides so the finishing animation starts from where the views actually
		// are.
		currentView.animate().cancel();
		nextView.animate().cancel();
	}

	/**
	 * Switch views in the specified direction.
	 *
	 * @param swipeLeft
	 *            true to show next view, false to show previous view
	 */
	public void animateForward(boolean swipeLeft)
	{
		int screenWidth = getWidth();
		int xPosition = 0;
		// Offset 0 puts the next view exactly one width off-screen, so the switch runs for close
		// to the full 300 ms.
		positionViews(swipeLeft, xPosition);

		final boolean shouldAnimate = true;
		// Reports false to the finish listener; only a finished touch gesture reports true.
		animateFromPosition(shouldAnimate, swipeLeft ? -screenWidth : screenWidth, false);
	}

	/*
	 * Animate the chosen view to position 0 and the other view to xFinal,
	 * then display the chosen view.
	 *
	 */
	private void animateSwitch(int duration, boolean positionIsNextViewLeft, int xFinal, boolean automatic)
	{
		// Figure out which is the current view and which is the next view.
		View nextView = positionIsNextViewLeft ? getNextView() : getCurrentView();
		// When positionIsNextViewLeft is false the roles swap: the current view returns to 0 and
		// the next view slides out to xFinal, which cancels the switch.
		View currentView = positionIsNextViewLeft ? getCurrentView() : getNextView();

		// Animate both views, replacing any existing animation on them.
		ViewPropertyAnimator nextAnimator = nextView.animate();
		nextAnimator.setListener(null);
		nextAnimator.setInterpolator(interpolator);
		nextAnimator.translationX(0).setDuration(duration).start();

		ViewPropertyAnimator currentAnimator = currentView.animate();
		currentAnimator.setListener(animatorListener);
		currentAnimator.setInterpolator(interpolator);
		currentAnimator.translationX(xFinal).setDuration(duration).start();

		Logger.debug("HorizontalSwitcher", "animateSwitch: duration=%d", duration);

		// Set the final displaying view.
		setDisplayedChildInternal(indexOfChild(nextView), automatic);

		// and make sure the other one is displaying.
		currentView.setVisibility(View.VISIBLE);
	}

	private void animateFromPosition(boolean animateNextToLeft, int xFinal, boolean automatic)
	{
		int width = getWidth();
		View positionView = animateNextToLeft ? getNextView() : getCurrentView();
		// Absolute value, so the remaining distance is the same whichever side the view comes
		// from.
		float xCurrent = Math.abs(positionView.getX());

		// Convert the distance to progress to animate on the remaining progress.
		int fullDuration = 300;
		// Duration scales with the distance left. E.g. width 1080 with the view at x=540 gives 150
		// ms. With a zero width the float division is not finite: the cast yields 0 for 0/0 and
		// Integer.MAX_VALUE otherwise.
		int duration = (int)((xCurrent * fullDuration) / (float)width);

		animateSwitch(duration, animateNextToLeft, xFinal, automatic);
	}

	private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Returns to SWIPE_NORMAL only in finishGesture. A click-sized fling leaves SWIPE_CANCEL,
		 * which finishGesture clears without animating.
		 */
		private int swipeState;

		private boolean movingForward;
		private float lastVelocity;
		private View fromView;
		private View toView;

		private float touchSlop;
		private int swipeThreshold;

		private static final int SWIPE_NORMAL					= 0;
		private static final int SWIPE_NORMAL_PREPARE			= 1;
		private static final int SWIPE_NORMAL_POSITION			= 2;
		private static final int SWIPE_CANCEL					= 4;

		public SwipeGestureListener(Context context)
		{
			Resources resources = context.getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();

			swipeState = SWIPE_NORMAL;
			// Holds the pixel size of one dp; distances divided by it are in dp. At density 3.0 it
			// is 3 px, and swipeThreshold is 90 px.
			touchSlop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
			swipeThreshold = (int)(30 * touchSlop);
		}

		// Prepare for a switch in the specified 'swipeLeft' direction
		// from the specified 'fromView' to the 'toView'.
		private void prepareSwipe(boolean pMovingForward, View pFromView, View pToView)
		{
			movingForward = pMovingForward;
			fromView = pFromView;
			toView = pToView;

			if (callbacks != null)
			{
				if (movingForward)
				{
					notifyBeforeSwitch();
				}
				else
				{
					notifyAfterSwitch();
				}
			}
		}

		/**
		 * Tells whether events may pass on to the children.
		 *
		 * @return true if no swipe is being tracked
		 */
		public boolean canIntercept()
		{
			return swipeState == SWIPE_NORMAL || swipeState == 3;
		}

		/**
		 * Tells whether no gesture is being tracked.
		 *
		 * @return true if the switcher is currently idle
		 */
		public boolean isIdle()
		{
			return swipeState == SWIPE_NORMAL;
		}

		/*
		 * Called in a fling gesture. This sets the positioning state for the swipe
		 * if a horizontal swipe is detected while idle.
		 *
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if (e1 == null || e2 == null)
			{
				return false;
			}

			// Drag distance in dp. E.g. 150 px at density 3.0 is 50 dp, which is not below
			// MIN_SWITCH_DISTANCE.
			float swipeDistance = Math.abs(e2.getX() - e1.getX()) / touchSlop;

			// Recorded even for ignored flings; only SWIPE_NORMAL_POSITION uses it, to time the
			// finish.
			lastVelocity = velocityX;

			boolean preparing = swipeState == SWIPE_NORMAL;
			// True for mostly vertical flings, which leave the state unchanged.
			boolean moving = Math.abs(velocityY) > Math.abs(velocityX);
			boolean tooShortGesture = swipeDistance < MIN_SWITCH_DISTANCE;

			// Ignore the event if the swipe isn't horizontal enough
			if (preparing && !moving)
			{
				if (tooShortGesture)
				{
					// If it's a small distance it's not a swipe, it's a click.
					swipeState = SWIPE_CANCEL;
				}
				else
				{
					View currentView = getCurrentView();
					View nextView = getNextView();
					if (currentView != null && nextView != null)
					{
						boolean eventIsLeft = e2.getX() < e1.getX();
						prepareSwipe(eventIsLeft, currentView, nextView);
						final int x = (int)(e2.getX() - e1.getX());
						positionViews(eventIsLeft, x);
						// The switcher keeps the non-displayed child GONE, so it must be shown
						// before it can slide in.
						toView.setVisibility(View.VISIBLE);
						// The up event that follows completes this switch in finishGesture, timed
						// by lastVelocity.
						swipeState = SWIPE_NORMAL_POSITION;
					}
				}
			}

			return false;
		}

		// Called in a move gesture where the switcher is in the
		// SWIPE_NORMAL_PREPARE state.
		// Move is relative to the given start position.
		//
		private void moveSwipe(MotionEvent e1, MotionEvent e2)
		{
			boolean eventIsLeft = e2.getX() < e1.getX();
			// Reversing direction mid-drag notifies the callbacks again for the new direction,
			// keeping the same two views.
			if (movingForward != eventIsLeft)
			{
				prepareSwipe(eventIsLeft, fromView, toView);
			}

			final int x = (int)(e2.getX() - e1.getX());
			// Offset from the down event, so the views track the total drag and not the last step.
			positionViews(eventIsLeft, x);
		}

		/**
		 * Called in a scroll gesture. Once the scroll distance passes
		 * swipeThreshold the views start following the finger.
		 *
		 * Always returns false.
		 *
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			if (e1 == null || e2 == null)
			{
				return false;
			}

			final int x = (int)(e2.getX() - e1.getX());

			switch (swipeState)
			{
				case SWIPE_NORMAL:
				{
					// Confirm the swipe distance is greater than the threshold
					// to begin moving the views.
					if (Math.abs(x) > swipeThreshold)
					{
						View currentView = getCurrentView();
						View nextView = getNextView();
						if (currentView != null && nextView != null)
						{
							swipeState = SWIPE_NORMAL_PREPARE;
							// Set before the views move so that onLayout does not reset their
							// positions.
							animatingSwipe = true;

							boolean prepareLeft = e2.getX() < e1.getX();
							prepareSwipe(prepareLeft, currentView, nextView);
							moveSwipe(e1, e2);
							toView.setVisibility(View.VISIBLE);
						}
					}
					break;
				}

				case SWIPE_NORMAL_PREPARE:
				{
					moveSwipe(e1, e2);
					break;
				}
			}

			return false;
		}

		// Finish a prepared gesture from the specified event.
		// This is called on an up or cancel event.
		private void finishGesture(MotionEvent event)
		{
			switch (swipeState)
			{
				case SWIPE_NORMAL_PREPARE:
				{
					int toViewStart = (int)toView.getX();
					int toViewEnd = toViewStart + toView.getWidth();

					int viewWidth = getWidth();

					// E.g. width 1080, threshold 90: a forward swipe completes if the incoming
					// left edge is in [0, 990), so 900 completes and 1000 snaps back. A backward
					// swipe needs the incoming right edge in [90, 1080).
					float screenLeft = swipeThreshold;
					float screenRight = viewWidth - swipeThreshold;

					boolean forward = false;
					if (movingForward)
					{
						// Complete the swipe if there's enough overlap.
						forward = toViewStart >= 0 && toViewStart < screenRight;
					}
					else
					{
						// Complete the swipe if there's enough space visible.
						forward = toViewEnd >= screenLeft && toViewEnd < viewWidth;
					}

					// Must precede animateFromPosition, which reads the views' current x.
					cancelAnimations();

					final int fullScreenWidth = viewWidth;
					final int finalPosition = (movingForward == forward) ? -fullScreenWidth : fullScreenWidth;
					animateFromPosition(forward, finalPosition, true);
					break;
				}

				case SWIPE_NORMAL_POSITION:
				{
					// Use the remaining distance and the fling velocity
					// to determine how fast to finish the gesture.
					final int width = getWidth();
					// A switch started by a fling always completes; there is no snap-back here.
					final boolean forward = true;
					float progress = (float)toView.getX();
					float pixelsPerMs = lastVelocity / 1000.f;
					float speedPixelsPerMs = 0.5f * touchSlop;
					// Speed is at least 0.5 dp/ms. E.g. density 3.0, x=600, 3000 px/s: 3 px/ms
					// gives 200 ms, times 3 is 600 ms. At 1000 px/s the floor of 1.5 px/ms
					// applies: 400 ms, times 3 is 1200 ms.
					float actualSpeedPixelsPerMs = Math.max(speedPixelsPerMs, Math.abs(pixelsPerMs));
					float duration = Math.abs(progress / actualSpeedPixelsPerMs);
					duration *= TRANSITION_DURATION_MULTIPLIER;
					int finalPosition = movingForward ? -width : width;
					animateSwitch((int)duration, forward, finalPosition, true);
					break;
				}
			}

			// Reset on every up or cancel, whatever the state was.
			animatingSwipe = false;
			swipeState = SWIPE_NORMAL;
		}
	}

	private boolean handleTouch(MotionEvent event)
	{
		boolean handled = false;

		int action = event.getAction();
		long eventTime = event.getEventTime();
		// The same event can reach both onInterceptTouchEvent and onTouchEvent. Matching action
		// and time lets only the first call feed the detector.
		if (lastAction != action || lastEventTime != eventTime)
		{
			lastAction = action;
			lastEventTime = eventTime;
			gestureDetector.onTouchEvent(event);
			switch (action)
			{
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				{
					// Idle taps return false, so children can handle them.
					if (!gestureListener.isIdle())
					{
						gestureListener.finishGesture(event);

						handled = true;
					}
					break;
				}
			}
		}

		return handled;
	}

	/*
	 * We need to make sure swipe gestures are interpreted even within
	 * scrollable views.
	 *
	 * Make sure we consume appropriate touch events to ensure swipe
	 * events are handled.
	 *
	 * While a swipe is being tracked by the SwipeGestureListener the
	 * events are intercepted by this view.
	 *
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Once a swipe is tracked, canIntercept is false and events are taken from the children.
		return handleTouch(event) || !gestureListener.canIntercept();
	}

	/*
	 * We also need to make sure we interpret touch gestures from this view,
	 * otherwise they will be passed onto the parent/lower elements.
	 *
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);

		handleTouch(event);

		// Always consuming keeps the later events of the gesture coming to this view.
		return true;
	}

	// Generic motion events go through the same gesture handling
	// as intercepted touch events.
	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		super.onGenericMotionEvent(event);
		return handleTouch(event) || !gestureListener.canIntercept();
	}

	// Custom layout to keep the children in place while swiping.
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// While swiping keep each child at its current position
		if (animatingSwipe)
		{
			int count = getChildCount();
			for (int i = 0; i < count; i++)
			{
				View child = getChildAt(i);
				int left = child.getLeft();
				int top = child.getTop();
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			}
		}
		else
		{
			super.onLayout(changed, l, t, r, b);
		}
	}

	private void setDisplayedChildInternal(int position, boolean automatic)
	{
		View fromView = getCurrentView();
		// Captured before switching so the listener gets both the old and the new view.
		super.setDisplayedChild(position);

		if (finishListener != null)
		{
			finishListener.onSwitchFinished(HorizontalSwitcher.this, fromView, getCurrentView(), automatic);
		}
	}

	@Override
	public void setDisplayedChild(int position)
	{
		setDisplayedChildInternal(position, false);
	}

	private class SwitchAnimatorListener extends AnimatorListenerAdapter
	{
		@Override
		public void onAnimationEnd(Animator animation)
		{
			View nextView = getNextView();
			// By now the displayed child has changed, so getNextView is the view that just slid
			// out.
			nextView.setVisibility(View.GONE);
		}
	}
}
