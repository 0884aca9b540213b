package com.garrobex.widget.peeklayout;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;

/**
 * FlingScroller computes scroll and fling positions for two axes, using a configurable
 * interpolator for plain scrolls. It can optionally preserve velocity across successive flings.
 */
public class FlingScroller {

    /**
     * Interpolator used only by mode 0 (plain scroll); flings follow the spline and deceleration
     * physics in AxisScroller.
     */
    private Interpolator mInterpolator;

    /**
     * 0 drives both axes from one interpolated fraction, 1 runs each axis's fling physics. Only
     * fling() sets it, so it starts at 0.
     */
    private int mMode;

    private final AxisScroller mScrollerX;
    private final AxisScroller mScrollerY;

    private final boolean mPreserveVelocity;

    /**
     * Create a Scroller with the specified interpolator. If the interpolator is
     * null, a {@link BounceInterpolator} will be used.
     *
     * @param context the application context
     * @param interpolator the interpolator
     * @param preserveVelocity True to enable subsequent flings to increase the velocity while the
     *                         prior fling animation is still running
     */
    public FlingScroller(Context context, Interpolator interpolator, boolean preserveVelocity) {
        if (interpolator == null) {
            mInterpolator = new BounceInterpolator();
        } else {
            mInterpolator = interpolator;
        }
        mPreserveVelocity = preserveVelocity;
        mScrollerX = new AxisScroller(context);
        mScrollerY = new AxisScroller(context);
    }

    /**
     * Returns whether the scroller has finished scrolling.
     *
     * @return True if the scroller has finished scrolling, false otherwise.
     */
    public final boolean isFinished() {
        // Each axis starts with mFinished true, so an axis that was never started does not hold
        // this at false.
        return mScrollerX.mFinished && mScrollerY.mFinished;
    }

    /**
     * Force the finished field to a particular value. Contrary to
     * {@link #abortAnimation()}, forcing the animation to finished does NOT
     * cause the scroller to move to the final x and y position.
     *
     * @param finished The new finished value.
     */
    public final void forceFinished(boolean finished) {
        // Unlike finish(), this leaves mCurrPosition wherever the last update put it.
        mScrollerX.mFinished = mScrollerY.mFinished = finished;
    }

    /**
     * Returns the current Y.
     *
     * @return The new Y offset as an absolute distance from the origin.
     */
    public final int getCurrY() {
        return mScrollerY.mCurrPosition;
    }

    /**
     * Returns the magnitude of the current velocity over both axes.
     *
     * @return The current speed. Never negative.
     */
    public float getCurrVelocity() {
        // Euclidean norm of the two axis velocities, e.g. 300 and 400 px/s give 500.
        return (float) Math.sqrt(mScrollerX.mCurrVelocity * mScrollerX.mCurrVelocity
                + mScrollerY.mCurrVelocity * mScrollerY.mCurrVelocity);
    }

    /**
     * Returns the start Y.
     *
     * @return The start Y offset as an absolute distance from the origin.
     */
    public final int getStartY() {
        return mScrollerY.mStart;
    }

    /**
     * Returns where the scroll will end. Valid only for "fling" scrolls.
     *
     * @return The final Y
     */
    public final int getFinalY() {
        return mScrollerY.mFinal;
    }

    /**
     * Call this when you want to know the new location. If it returns true,
     * the animation is not yet finished.
     */
    public boolean computeScrollOffset() {
        // Returns false only once both axes are finished. The frame that moves an axis to its
        // final position still returns true, so the caller reads that last position.
        if (isFinished()) {
            return false;
        }

        switch (mMode) {
            case 0:
                // Mode 0 times both axes from the X axis's start time and duration, so they move
                // in step on one fraction.
                long timePassed = AnimationUtils.currentAnimationTimeMillis()
                        - mScrollerX.mStartTime;

                // When no time has passed yet, positions are left unchanged but the call still
                // reports running.
                if (timePassed > 0) {
                    if (timePassed < mScrollerX.mDuration) {
                        // Linear fraction before the interpolator, e.g. 100 ms into 400 ms gives
                        // 0.25.
                        float sc = mInterpolator.getInterpolation(timePassed * 1.0f
                                / mScrollerX.mDuration);
                        mScrollerX.applyInterpolation(sc);
                        mScrollerY.applyInterpolation(sc);
                    } else {
                        abortAnimation();
                    }
                }
                break;

            case 1:
                // Each axis advances on its own. When the current segment's time runs out,
                // advanceState chains to the next segment, and the axis finishes only when there
                // is none.
                if (!mScrollerX.mFinished) {
                    if (!mScrollerX.updatePosition()) {
                        if (!mScrollerX.advanceState()) {
                            mScrollerX.finish();
                        }
                    }
                }

                if (!mScrollerY.mFinished) {
                    if (!mScrollerY.updatePosition()) {
                        if (!mScrollerY.advanceState()) {
                            mScrollerY.finish();
                        }
                    }
                }

                break;
        }

        return true;
    }

    /**
     * Start scrolling based on a fling gesture. The distance travelled will
     * depend on the initial velocity of the fling.
     *
     * @param startX Starting point of the scroll (X)
     * @param startY Starting point of the scroll (Y)
     * @param velocityX Initial velocity of the fling (X) measured in pixels per
     *            second.
     * @param velocityY Initial velocity of the fling (Y) measured in pixels per
     *            second
     * @param minX Minimum X value. The scroller will not scroll past this
     *            point.
     * @param maxX Maximum X value. The scroller will not scroll past this
     *            point.
     * @param minY Minimum Y value. The scroller will not scroll past this
     *            point.
     * @param maxY Maximum Y value. The scroller will not scroll past this
     *            point.
     * @param overX Overfling range. If > 0, horizontal overfling in either
     *            direction will be possible.
     * @param overY Overfling range. If > 0, vertical overfling in either
     *            direction will be possible.
     */
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
                      int minY, int maxY, int overX, int overY) {
        // Velocity is carried over only while a previous fling is still running.
        if (mPreserveVelocity && !isFinished()) {
            float currVelocityX = mScrollerX.mCurrVelocity;
            float currVelocityY = mScrollerY.mCurrVelocity;
            // Add to the current velocity if it's moving in the same direction
            if (Math.signum(velocityX) == Math.signum(currVelocityX)
                    && Math.signum(velocityY) == Math.signum(currVelocityY)) {
                // Both axes must match in sign, and a zero matches only zero. Example: a current
                // -1200 plus a new -800 gives -2000.
                velocityX += currVelocityX;
                velocityY += currVelocityY;
            }
        }
        // Fling mode
        mMode = 1;

        // Each axis resets its own start time here.
        mScrollerX.startFling(startX, velocityX, minX, maxX, overX);
        mScrollerY.startFling(startY, velocityY, minY, maxY, overY);
    }

    /**
     * Check if the scroller is currently in the Overscrolled state.
     *
     * @return True if the scroller is in the Overscrolled state.
     */
    public boolean isOverScrolled() {
        // Overscrolled means some running axis is past its range, in SCROLL_MODE or SNAP_MODE.
        return ((!mScrollerX.mFinished &&
                mScrollerX.mState !=
                        AxisScroller.FLING_MODE) ||
                (!mScrollerY.mFinished &&
                        mScrollerY.mState !=
                                AxisScroller.FLING_MODE));
    }

    /**
     * Stops the animation. Contrary to {@link #forceFinished(boolean)},
     * aborting the animating cause the scroller to move to the final x and y
     * position
     *
     * @see #forceFinished(boolean)
     */
    public void abortAnimation() {
        // Jumps both axes to their final positions; mMode is left unchanged.
        mScrollerX.finish();
        mScrollerY.finish();
    }

    /**
     * One axis of motion as a chain of segments: FLING_MODE (spline), then SCROLL_MODE (constant
     * deceleration past an edge), then SNAP_MODE (cubic return to the edge).
     */
    static class AxisScroller {
        private int mStart;

        /**
         * Final position
         */
        private int mFinal;

        /**
         * Current position
         */
        private int mCurrPosition;

        /**
         * Current velocity
         */
        private float mCurrVelocity;

        /**
         * Maximum absolute distance to travel
         */
        private int mMaxDistance;

        /**
         * Starting time of the fling
         */
        private long mStartTime;

        /**
         * Duration of the fling in milliseconds
         */
        private int mDuration;

        /**
         * Deceleration of the fling
         */
        private float mDeceleration;

        /**
         * Spline based fling animation
         */
        private static final int FLING_MODE = 0;

        /**
         * Cubic snap motion back to an edge
         */
        private static final int SNAP_MODE = 1;

        /**
         * Motion with constant deceleration
         */
        private static final int SCROLL_MODE = 2;

        /**
         * Initial velocity of the current motion
         */
        private int mVelocity;

        /**
         * Current animation mode
         */
        private int mState = FLING_MODE;

        /**
         * Starts finished so that an axis which is never flung does not keep the scroller running.
         */
        private boolean mFinished = true;

        private float mFriction = ViewConfiguration.getScrollFriction();

        private float mPhysicalCoeff;

        private int mSplineDuration;

        private int mSplineDistance;

        /**
         * About 2.358. getSplineDistance raises by rate/(rate-1), about 1.736, and
         * getSplineDuration by 1/(rate-1), about 0.736.
         */
        private static float DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.9));

        private static final float INFLEXION = 0.35f;

        private static final float START_TENSION = 0.5f;

        private static final float END_TENSION = 1.0f;

        /**
         * Inner Bezier control points of the time curve: P1 = 0.175, P2 = 0.35.
         */
        private static final float P1 = START_TENSION * INFLEXION;

        private static final float P2 = 1.0f - END_TENSION * (1.0f - INFLEXION);

        /**
         * Both tables hold NB_SAMPLES + 1 entries, so a lookup of index + 1 stays in range
         * whenever index < NB_SAMPLES.
         */
        private static final int NB_SAMPLES = 100;

        private static final float[] sSplinePosition;

        private static final float[] sSplineTime;

        static {
            sSplinePosition = new float[NB_SAMPLES + 1];
            sSplineTime = new float[NB_SAMPLES + 1];

            // x_min and y_min carry over between samples. alpha only grows and both curves are
            // monotonic, so each new root lies above the previous one and the bisection can start
            // there.
            float x_min = 0.0f;
            float y_min = 0.0f;
            for (int i = 0; i < NB_SAMPLES; i++) {
                final float alpha = (float) i / NB_SAMPLES;

                float x_max = 1.0f;
                float x, tx, coef;
                // Bisect the Bezier parameter until the time coordinate is within 1e-5 of alpha.
                // sSplinePosition[i] is then the distance fraction at time fraction alpha.
                while (true) {
                    x = x_min + (x_max - x_min) / 2.0f;
                    coef = 3.0f * x * (1.0f - x);
                    tx = coef * ((1.0f - x) * P1 + x * P2) + x * x * x;
                    if (Math.abs(tx - alpha) < 1E-5) {
                        break;
                    }
                    if (tx > alpha) {
                        x_max = x;
                    } else {
                        x_min = x;
                    }
                }
                sSplinePosition[i] = coef * ((1.0f - x) * START_TENSION + x) + x * x * x;

                float y_max = 1.0f;
                float y, dy;
                // Inverse table: finds the parameter whose distance coordinate equals alpha, so
                // sSplineTime[i] is the time fraction at distance fraction alpha.
                while (true) {
                    y = y_min + (y_max - y_min) / 2.0f;
                    coef = 3.0f * y * (1.0f - y);
                    dy = coef * ((1.0f - y) * START_TENSION + y) + y * y * y;
                    if (Math.abs(dy - alpha) < 1E-5) {
                        break;
                    }
                    if (dy > alpha) {
                        y_max = y;
                    } else {
                        y_min = y;
                    }
                }
                sSplineTime[i] = coef * ((1.0f - y) * P1 + y * P2) + y * y * y;
            }
            // Both curves end exactly at (1, 1).
            sSplinePosition[NB_SAMPLES] = sSplineTime[NB_SAMPLES] = 1.0f;
        }

        AxisScroller(Context context) {
            // A context-specific coefficient adjusted to physical values:
            // pixels per inch (160 dpi scaled by density) * gravity in inch/s^2 * tuning factor
            mPhysicalCoeff = context.getResources().getDisplayMetrics().density * 160.0f
                    * 386.0878f
                    * 0.84f;
        }

        /**
         * Linear blend between start and final, e.g. start 0, final 200, sc 0.5 gives 100. An
         * interpolator outside [0, 1] overshoots accordingly.
         */
        void applyInterpolation(float sc) {
            mCurrPosition = mStart + Math.round(sc * (mFinal - mStart));
        }

        /*
         * Get a signed deceleration that will reduce the velocity.
         */
        private static float getDeceleration(int velocity) {
            // Sign is always opposite the velocity. A zero velocity gets +8000.
            return velocity > 0 ? -8000.0f : 8000.0f;
        }

        /**
         * A velocity of 0 gives log(0) = -infinity and so a distance of 0.
         */
        private double getSplineDistance(int velocity) {
            final double l = getLogVelocity(velocity);
            final double decelMinusOne = DECELERATION_RATE - 1.0;
            return mFriction * mPhysicalCoeff
                    * Math.exp(DECELERATION_RATE / decelMinusOne * l);
        }

        private double getLogVelocity(int velocity) {
            return Math.log(INFLEXION * Math.abs(velocity) / (mFriction * mPhysicalCoeff));
        }

        /**
         * Shortens mDuration to the time the spline takes to cover only the clamped distance.
         * Example: old 1000 px, new 500 px gives x 0.5 and index 50, so mDuration becomes
         * mDuration * sSplineTime[50]. x >= 1 leaves it unchanged. mSplineDuration is not touched,
         * which lets advanceState see that the fling was cut short.
         */
        private void adjustDuration(int start, int oldFinal, int newFinal) {
            final int oldDistance = oldFinal - start;
            final int newDistance = newFinal - start;
            final float x = Math.abs((float) newDistance / oldDistance);
            final int index = (int) (NB_SAMPLES * x);
            if (index < NB_SAMPLES) {
                final float x_inf = (float) index / NB_SAMPLES;
                final float x_sup = (float) (index + 1) / NB_SAMPLES;
                final float t_inf = sSplineTime[index];
                final float t_sup = sSplineTime[index + 1];
                final float timeEstimate = mDuration * (t_inf + (x - x_inf) / (x_sup - x_inf)
                        * (t_sup - t_inf));
                mDuration = (int) timeEstimate;
            }
        }

        void finish() {
            mCurrPosition = mFinal;
            mFinished = true;
        }

        /**
         * Snap segment: a cubic ease from start to end over a fixed 250 ms. mVelocity carries only
         * the direction, and mStartTime is left to the caller.
         */
        private void startBounce(int start, int end, int initialVelocity) {
            mFinished = false;

            mState = SNAP_MODE;
            mStart = start;
            mFinal = end;

            // Example: start 120, end 100 gives delta 20, deceleration -8000, mVelocity -20 and
            // mMaxDistance 20.
            int delta = start - end;
            mDeceleration = getDeceleration(delta);
            // Duration are expressed in milliseconds
            mVelocity = -delta;
            mMaxDistance = Math.abs(delta);
            mDuration = 250;
        }

        void startFling(int start, int initialVelocity, int min, int max,
                        int maxOverDistance) {
            // Set first because startClampedFling may call startFling again, passing mMaxDistance
            // through.
            mMaxDistance = maxOverDistance;
            mFinished = false;

            mVelocity = initialVelocity;
            mCurrVelocity = initialVelocity;
            mSplineDuration = mDuration = 0;

            // The only place the clock is reset. Later segments add to mStartTime, so elapsed time
            // carries across segments.
            mStartTime = AnimationUtils.currentAnimationTimeMillis();
            mStart = start;
            mCurrPosition = start;

            // Start position out of bounds: move back towards the range.
            if (mCurrPosition > max || mCurrPosition < min) {
                startClampedFling(mCurrPosition, min, max, initialVelocity);
                return;
            }

            mState = FLING_MODE;
            double totalDistance = 0.0;

            // A zero velocity leaves duration 0 and mFinal at mStart, so the axis finishes on its
            // first update after any time passes.
            if (initialVelocity != 0) {
                mSplineDuration = mDuration = getSplineDuration(initialVelocity);
                totalDistance = getSplineDistance(initialVelocity);
            }
            // Signed and truncated toward zero.
            mSplineDistance = (int) (totalDistance * Math.signum(initialVelocity));
            mFinal = mStart + mSplineDistance;

            // Adjust the durations here
            if (mFinal < min) {
                // The end is clamped to the range, and the duration is cut to when the spline
                // reaches that edge.
                adjustDuration(mStart, mFinal, min);
                mFinal = min;
            }

            if (mFinal > max) {
                adjustDuration(mStart, mFinal, max);
                mFinal = max;
            }
        }

        /**
         * In milliseconds; a velocity of 0 gives 0.
         */
        private int getSplineDuration(int velocity) {
            final double l = getLogVelocity(velocity);
            final double decelMinusOne = DECELERATION_RATE - 1.0;
            return (int) (1000.0 * Math.exp(l / decelMinusOne));
        }

        /**
         * Places the current moment inside a simulated decelerating motion that began at the edge.
         * Example: velocity 0, deceleration -8000, 20 px past the edge gives a total time of
         * sqrt(20 * 2 / 8000), about 71 ms. mStartTime moves back 70 ms, and the edge velocity is
         * about 565 px/s.
         */
        private void computeBounceTime(int start, int end, int initialVelocity) {
            final float timeTillBounceStart = -initialVelocity / mDeceleration;
            final float totalTime = (float) Math.sqrt(
                    (initialVelocity * initialVelocity / 2.0f / Math.abs(mDeceleration)
                            + Math.abs(end - start)) * 2.0 / Math.abs(mDeceleration));
            mStartTime -= (int) ((totalTime - timeTillBounceStart) * 1000.0f);
            mStart = end;
            mVelocity = (int) (-mDeceleration * totalTime);
        }

        private void startAfterEdge(int start, int end, int initialVelocity) {
            // With no velocity, the offset direction sets only the deceleration sign.
            int velocity = initialVelocity == 0 ? (start - end) : initialVelocity;
            // Simulate a bounce that started from edge
            mDeceleration = getDeceleration(velocity);
            // Simulate the time for this bounce
            computeBounceTime(start, end, initialVelocity);
            startDecelerating();
        }

        private void startClampedFling(int start, int min, int max, int initialVelocity) {
            // If insane arguments, just cancel and return
            if (start > min && start < max) {
                mFinished = true;
                return;
            }

            boolean positive = start > max;
            int edge = positive ? max : min;
            int overDistance = start - edge;
            // A zero velocity, or one pointing further out, keeps moving outward and then snaps
            // back.
            boolean keepIncreasing = overDistance * initialVelocity >= 0;
            if (keepIncreasing) {
                startAfterEdge(start, edge, initialVelocity);
            } else {
                // Heading back toward the range: if the spline would travel past the overshoot,
                // refling with the range widened to include start so the start is in range.
                // Otherwise snap to the edge.
                final double totalDistance = getSplineDistance(initialVelocity);
                if (totalDistance > Math.abs(overDistance)) {
                    startFling(start, initialVelocity,
                            positive ? min : start,
                            positive ? start : max,
                            mMaxDistance);
                } else {
                    startBounce(start, edge, initialVelocity);
                }
            }
        }

        /**
         * The stopping distance is v^2 / (2|a|). If that exceeds mMaxDistance, the deceleration is
         * raised so the motion stops exactly there. Example: v 2000 and a 8000 give 250 px; with a
         * 100 px cap, a becomes 20000.
         */
        private void startDecelerating() {
            // Simulate deceleration until the initial simulation point.
            float velocitySquared = (float) mVelocity * mVelocity;
            float distance = velocitySquared / (2 * Math.abs(mDeceleration));
            float sign = Math.signum(mVelocity);

            if (distance > mMaxDistance) {
                mDeceleration = -sign * mVelocity * mVelocity / (mMaxDistance * 2.0f);
                distance = mMaxDistance;
            }

            mMaxDistance = (int) distance;
            mState = SCROLL_MODE;

            mFinal = mStart + (int) (mVelocity <= 0 ? -distance : distance);
            // Time to stop, capped at 250 ms. Example: v 2000, a -8000 gives exactly 250.
            mDuration = -(int) (1000.0f * mVelocity / mDeceleration);
            if (mDuration > 250) {
                mDuration = 250;
            }
        }

        /**
         * Starts the next segment and returns true, or returns false when the chain ends: a fling
         * that ran its full spline duration, or a finished snap.
         */
        boolean advanceState() {
            switch (mState) {
                case FLING_MODE:
                    if (mDuration < mSplineDuration) {
                        // The clamped edge becomes the new origin. The velocity at the cutoff
                        // carries into the deceleration, and the clock continues from the end of
                        // the fling segment.
                        mStart = mFinal;
                        mVelocity = (int) mCurrVelocity;
                        mDeceleration = getDeceleration(mVelocity);
                        mStartTime += mDuration;
                        startDecelerating();
                    } else {
                        return false;
                    }
                    break;
                case SNAP_MODE:
                    return false;
                case SCROLL_MODE:
                    mStartTime += mDuration;
                    // Snap back from the farthest overscroll to where the deceleration began.
                    startBounce(mFinal, mStart, 0);
                    break;
            }

            // Gives the new segment a position for the current time immediately.
            updatePosition();

            return true;
        }

        /*
         * Update the current position and velocity for current time. Returns
         * true if update has been done and false if animation duration has been
         * reached.
         */
        boolean updatePosition() {
            final long time = AnimationUtils.currentAnimationTimeMillis();
            final long currentTime = time - mStartTime;

            // Only time strictly past mDuration ends the segment; reaching it exactly still
            // updates.
            if (currentTime > mDuration) {
                return false;
            }

            double distance = 0.0;
            switch (mState) {
                case SNAP_MODE:
                    {
                        final float t  = (float) currentTime / mDuration;
                        final float t2 = t * t;
                        final float sign = Math.signum(mVelocity);
                        // 3t^2 - 2t^3 runs from 0 at t = 0 to 1 at t = 1; half time gives half the
                        // distance.
                        distance = sign * mMaxDistance * (3.0f * t2 - 2.0f * t * t2);
                        mCurrVelocity = sign * mMaxDistance * 6.0f * (-t + t2);
                    }
                    break;

                case FLING_MODE:
                    // Measured against the full spline duration, not mDuration, so a clamped fling
                    // stops partway along the curve. Past the last sample, the distance is the
                    // whole spline and the velocity is 0.
                    final float t = (float) currentTime / mSplineDuration;
                    final int index = (int) (NB_SAMPLES * t);
                    float distanceCoef = 1.f;
                    float velocityCoef = 0.f;
                    if (index < NB_SAMPLES) {
                        final float t_inf = (float) index / NB_SAMPLES;
                        final float t_sup = (float) (index + 1) / NB_SAMPLES;
                        final float d_inf = sSplinePosition[index];
                        final float d_sup = sSplinePosition[index + 1];
                        velocityCoef = (d_sup - d_inf) / (t_sup - t_inf);
                        distanceCoef = d_inf + (t - t_inf) * velocityCoef;
                    }
                    distance = distanceCoef * mSplineDistance;
                    // Slope in distance fraction per time fraction, converted to px/s. Example:
                    // slope 1.5, 600 px and 400 ms give 2250.
                    mCurrVelocity = velocityCoef * mSplineDistance / mSplineDuration * 1000.0f;
                    break;
                case SCROLL_MODE:
                    // Motion with constant deceleration
                    final float timeSeconds = currentTime / 1000.f;
                    mCurrVelocity = mVelocity + mDeceleration * timeSeconds;
                    // Integral of the above velocity
                    distance = mVelocity * timeSeconds + mDeceleration * timeSeconds * timeSeconds / 2;
                    break;

            }

            // Rounded to the nearest pixel.
            mCurrPosition = mStart + (int) Math.round(distance);

            return true;
        }
    }
}
