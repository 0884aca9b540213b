package com.garrobex.widget.peeklayout;

import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

/**
 * PeekAnimator is a utility class that animates the peek offset either automatically with a
 * scroll animation or in pixel steps that directly affect the direct manipulation of peek.
 */
class PeekAnimator implements Runnable {
    /**
     * Created on the first flingWithVelocity, so it is null until then; reset and isAnimating
     * check for that.
     */
    private FlingRunnable mFlinger;
    private ScrollRunnable mScrollRunnable;

    private View mView;
    private int mFrameCount = 0;
    /**
     * Offset seen by the last run() tick. setOffsetInternal acts only when the offset differs from
     * it.
     */
    private int mLastOffset = 0;
    private int mOffset = 0;
    private PeekCallbacks mCallbacks;
    private PeekListenerManager mListeners;


    /**
     * Callbacks for this PeekAnimator
     */
    interface PeekCallbacks {
        int getMaxFlingOverscroll();

        int getMaxRevealSize();

        int getPeekContentSize();

        int getMinFlingVelocity();
    }

    /**
     * This class scrolls the peek to a target offset with a fixed duration.
     */
    private class ScrollRunnable implements Runnable {
        boolean mAnimating = false;
        int mStartOffset;
        int mTargetOffset;
        int mFrameCount;
        private OverScroller mScroller;

        public ScrollRunnable() {
            // startScroll follows the interpolator over a fixed 400 ms.
            mScroller = new OverScroller(mView.getContext(), new DecelerateInterpolator(5));
            mScroller.setFriction(3 * ViewConfiguration.getScrollFriction());
        }

        /**
         * Starts a scroll animation from startOffset to peekoffset.
         *
         * @param velocity The velocity of the fling in px/sec (not used)
         */
        public void startScrollTo(int peekoffset, int startOffset, int velocity) {
            mFrameCount = 0;
            mStartOffset = startOffset;
            mTargetOffset = peekoffset;
            // Equal offsets start nothing and post no frame.
            if (mStartOffset != mTargetOffset) {
                startScrollAnimation(startOffset, peekoffset);
                mView.postOnAnimation(this);
            }


        }

        /**
         * Returns whether the scroller has finished scrolling.
         *
         * @return True if the scroller has finished scrolling, false otherwise.
         */
        public boolean isFinished() {
            return mScroller.isFinished();
        }

        public void forceFinished(boolean finished) {
            mScroller.forceFinished(finished);
        }

        private void startScrollAnimation(int startOffset, int peekoffset) {
            int duration = 400;
            mScroller.startScroll(0, startOffset, 0, (peekoffset - startOffset), duration);
        }

        @Override
        public void run() {
            // After 100 frames the scroll jumps to its target. Aborting before getCurrY makes that
            // last frame apply the target, and no further frame is posted.
            boolean clamped = ++mFrameCount > 100;
            if (mScroller.computeScrollOffset()) {
                if (clamped) {
                    mScroller.abortAnimation();
                }
                int currY = mScroller.getCurrY();
                float currVelocity = mScroller.getCurrVelocity();
                applyScrollOffset(currY);
                if (!clamped) {
                    mView.postOnAnimation(this);
                }
            }
        }
    }


    /**
     * This class handles the fling of the peek when the user flings across the peek.
     */
    private class FlingRunnable implements Runnable {
        private FlingScroller mScroller;
        private int mMaxFling;
        private int mFrameCount;

        public FlingRunnable() {
            // Read once here; later changes in the callbacks are not seen by this runnable.
            mMaxFling = mCallbacks.getMaxFlingOverscroll();
            // Using elastic bounce interpolator
            mScroller = new FlingScroller(mView.getContext(), null, false);
        }

        /**
         * Starts the fling with the scroller.  Bails if the velocity is below the
         * minimum fling velocity of the callbacks.
         *
         * @param velocity The velocity of the fling in px/sec.
         */
        public void fling(float velocity) {
            // The velocity is negated to match the offset direction
            if (Math.abs((int) velocity) >= mCallbacks.getMinFlingVelocity()) {
                // The Y range is only 0, so every fling is clamped at once. It plays out as an
                // overscroll of at most mMaxFling pixels either side of 0, then snaps back to 0.
                mFrameCount = 0;
                mScroller.fling(0, 0, 0, (int) -velocity,
                        0, 0,
                        0, 0,
                        0, mMaxFling);
                mView.postOnAnimation(this);
            }
        }


        /**
         * Returns whether the scroller has finished scrolling.
         *
         * @return True if the scroller has finished scrolling, false otherwise.
         */
        public boolean isFinished() {
            return mScroller.isFinished();
        }

        public void forceFinished(boolean finished) {
            mScroller.forceFinished(finished);
        }

        @Override
        public void run() {
            // Same 100-frame cap as the scroll: jump to the end and stop posting.
            boolean clamped = ++mFrameCount > 100;
            if (mScroller.computeScrollOffset()) {
                if (clamped) {
                    mScroller.abortAnimation();
                }
                int newOffset = mScroller.getCurrY();
                applyFlingOffset(newOffset);
                if (!clamped) {
                    mView.postOnAnimation(this);
                }
            }
        }
    }


    public PeekAnimator(View view, PeekCallbacks callbacks) {
        this.mView = view;
        this.mCallbacks = callbacks;
        // Must follow the mView assignment, since ScrollRunnable reads the view's context.
        this.mScrollRunnable = new ScrollRunnable();
        this.mListeners = new PeekListenerManager();
    }

    public void addListener(PeekLayout.PeekListener listener) {
        mListeners.addListener(listener);
    }

    public int getOffset() {
        return mOffset;
    }

    /**
     * Sets the offset of the peek changing the location immediately
     */
    public void setOffset(int offset) {
        // Only the upper end is clamped. The call is ignored while a scroll or fling runs.
        offset = clampToContentSize(offset);
        if (mOffset != offset && !isAnimating()) {
            setOffsetInternal(offset, false);
            notifyListeners();
        }
    }

    private int clampToContentSize(int offset) {
        return Math.min(offset, mCallbacks.getPeekContentSize());
    }

    /**
     * Compute the reveal fraction of the max reveal distance, where the max reveal distance is
     * limited to the peek content size.
     *
     * @return the fraction (from 0f to 1f) of the max reveal size we have revealed.
     */
    public float getMaxRevealFraction() {
        float contentSize = mCallbacks.getPeekContentSize();
        float maxReveal = mCallbacks.getMaxRevealSize();
        maxReveal = Math.min(maxReveal, contentSize);
        float offset = mOffset;
        float remaining = maxReveal;
        float result;
        // A non-positive limit gives 0 instead of dividing by it. Example: max reveal 200, content
        // 150 and offset 75 give 75 / 150 = 0.5.
        if (remaining > 0) {
            result = Math.min(offset, remaining) / remaining;
        } else {
            result = 0f;
        }
        return result;
    }

    /**
     * Compute the portion of the peek content size we have revealed.
     *
     * @return the fraction (from 0f to 1f) of the content size we have revealed.
     */
    public float getRevealFraction() {
        float contentSize = mCallbacks.getPeekContentSize();
        float offset = mOffset;
        float result;
        float remaining = contentSize;
        if (remaining > 0) {
            result = Math.min(offset, remaining) / remaining;
        } else {
            result = 0f;
        }
        return result;
    }

    public boolean isRevealed() {
        return mOffset != 0;
    }

    /**
     * Sets the peek offset and notifies listeners. A running scroll animation is cancelled if the
     * new offset is beyond the last applied offset.
     *
     * @param peekoffset The current peek offset
     */
    public void settleTo(int peekoffset) {
        // A running scroll is cancelled only when the new offset is beyond the last ticked one;
        // smaller offsets leave it running.
        if (!mScrollRunnable.isFinished() && peekoffset > mLastOffset) {
            mScrollRunnable.forceFinished(true);
        }
        setOffsetInternal(peekoffset, true);
    }

    void applyFlingOffset(int peekoffset) {
        // Same rule as settleTo, but fling frames are not dispatched to listeners.
        if (!mScrollRunnable.isFinished() && peekoffset > mLastOffset) {
            mScrollRunnable.forceFinished(true);
        }
        setOffsetInternal(peekoffset, false);
    }

    /**
     * Stops a running fling and settles the peek at its current offset.
     */
    void reset() {
        // Does nothing unless a fling is running.
        if (mFlinger != null && !mFlinger.isFinished()) {
            mFlinger.forceFinished(true);
            // Zeroing mLastOffset makes the following settle see a change for any non-zero offset,
            // so listeners get the current offset.
            resetLastOffset();
            settleTo(mOffset);
        }
    }

    private void resetLastOffset() {
        mLastOffset = 0;
    }

    private void setOffsetInternal(int peekoffset, boolean sync) {
        mOffset = peekoffset;

        // An unchanged offset causes no dispatch and no layout, though mOffset is still stored.
        if (mLastOffset != peekoffset) {

            // Notify listeners of the new reveal
            if (sync) {
                float revealFraction = getRevealFraction();
                float maxRevealFraction = getMaxRevealFraction();
                mListeners.dispatchReveal(
                        peekoffset,
                        revealFraction,
                        maxRevealFraction);
            }

            // Kick off a layout and draw
            mView.requestLayout();
            mView.invalidate();
            // Posts run() so mLastOffset catches up on the next frame.
            mView.postOnAnimation(this);
        }
    }


    /**
     * Animates the peek to the top of the view.
     *
     * @param velocity The velocity of the fling.
     */
    public void flingToTop(float velocity) {
        // Ignored while any scroll or fling is running.
        if (!isAnimating()) {
            mScrollRunnable.startScrollTo(0, mOffset, (int) velocity);
        }
    }

    /**
     * Animates the peek to the bottom of the layout fully exposing the content.
     *
     * @param velocity The velocity of the fling.
     */
    public void flingToBottom(float velocity) {
        if (!isAnimating()) {
            mScrollRunnable.startScrollTo(mCallbacks.getPeekContentSize(), mOffset,
                    (int) velocity);
        }
    }

    /**
     * Applies an offset from the scroll animation and notifies listeners.
     *
     * @param peekoffset
     */
    public void applyScrollOffset(int peekoffset) {
        setOffsetInternal(peekoffset, true);
    }

    /**
     * Starts a fling gesture for the peek.
     *
     * @param velocity The flinging velocity.
     */
    public void flingWithVelocity(float velocity) {
        if (mFlinger == null) {
            mFlinger = new FlingRunnable();
        }
        mFlinger.fling(velocity);
    }

    /**
     * Check if there is a settle animation in progress
     *
     * @return true if one is in progress
     */
    private boolean isAnimating() {
        // mFlinger may still be null here.
        return (mScrollRunnable != null && !mScrollRunnable.isFinished())
                || (mFlinger != null && !mFlinger.isFinished());
    }

    private void notifyListeners() {
        mListeners.dispatchReveal(
                getOffset(),
                getRevealFraction(),
                getMaxRevealFraction());
    }

    @Override
    public void run() {
        // Records the applied offset. It reposts only while the offset is positive and changing,
        // so ticking stops one frame after the offset settles.
        if (mLastOffset != mOffset) {
            if (mOffset > 0) {
                mFrameCount++;
                mView.postOnAnimation(this);
            }
            mLastOffset = mOffset;
        }
    }

}
