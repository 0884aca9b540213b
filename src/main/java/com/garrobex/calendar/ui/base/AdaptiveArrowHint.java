package com.garrobex.calendar.ui.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.dataloader.observers.DampeningHandler;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Provides utilities for the adaptive arrow hint we use to remind users that they can scroll
 * through time.
 */
public final class AdaptiveArrowHint {

  /** Tag for logging. */
  private static final String TAG = "AdaptiveArrowHint";
  /** Key for the preference that stores the hint state. */
  private static final String HINT_STATE_KEY = "preferences_key_adaptive_arrow_hint_state";
  /** Key for the preference that stores the successful session count. */
  private static final String SUCCESS_COUNT_KEY =
          "preferences_key_adaptive_arrow_successful_session_count";
  /** Hint state before all scroll directions have been seen. */
  private static final int HINT_STATE_NONE = 0;
  /** Hint state while counting successful sessions. */
  private static final int HINT_STATE_REMIND = 1;
  /** Hint state once the hint is considered understood. */
  private static final int HINT_STATE_COMPLETE = 2;
  /** How long to wait before resetting the state machine used to detect scrolls. */
  private static final long GESTURE_RESET_DELAY_MILLIS = 1000;
  /** How long to wait between scrolls to count different sessions. */
  private static final long SESSION_DELAY_MILLIS = TimeUnit.HOURS.toMillis(6);

  /** Holds the hint state after it has been read from preferences. */
  private static Integer hintState;
  /** Schedules the reset of the state machine that counts out certain gestures. */
  private static final DampeningHandler resetScheduler = new DampeningHandler(new Runnable() {
    @Override
    public void run() {
      LogUtils.debug(TAG, "reset");
      downX = null;
      upY = null;
    }
  });

  /** Count of horizontal scrolls forward in time. */
  private static int forwardCount;
  /** Count of horizontal scrolls backward through time. */
  private static int backwardCount;
  /** Count of vertical scrolls downward. */
  private static int downwardCount;
  /** Count of vertical scrolls upward. */
  private static int upwardCount;
  /** Starting X coordinates of a sequence of scrolls. */
  private static Float downX;
  /** Starting Y coordinates of a sequence of scrolls. */
  private static Float downY;
  /** Ending X coordinates of a sequence of scrolls. */
  private static Float upX;
  /** Ending Y coordinates of a sequence of scrolls. */
  private static Float upY;

  /** The last timestamp at which a qualifying scroll was seen in the remind state. */
  private static long lastSuccessMillis;

  /**
   * Gets the hint's state.
   *
   * @param context The context to read settings with.
   * @return the state we currently think the reminder is in, or NONE if no state has been stored.
   */
  public static int getHintState(Context context) {
    Preconditions.checkNotNull(context);

    if (hintState == null) {
      // The state is read once and cached statically; the writes below update the cache alongside
      // preferences. An unset key reads as 0, HINT_STATE_NONE.
      hintState = Preferences.getSharedPreferences(context).getInt(HINT_STATE_KEY, 0);
    }
    return hintState;
  }

  /**
   * Records events to evaluate a user's understanding of the reminder. Neither {@code recyclerView}
   * nor {@code event} can be null.
   *
   * @param recyclerView The view the motion event took place in.
   * @param event The motion event fired on the view.
   */
  public static void recordTouch(RecyclerView recyclerView, MotionEvent event) {
    Preconditions.checkNotNull(recyclerView);
    Preconditions.checkNotNull(event);

    // This local shadows the static cache of the same name.
    int hintState = getHintState(recyclerView.getContext());

    if (hintState == HINT_STATE_COMPLETE) {
      return;
    }

    float currentX = event.getX();
    float currentY = event.getY();

    // The first touch of a sequence records its start; later touches record its end and
    // schedule a reset.
    if (downX == null || downY == null) {
      // A sequence starts only when no start point is held. Every later touch overwrites the end
      // point, so the delta spans from the first touch to the latest one until the reset runs.
      downX = currentX;
      downY = currentY;
      return;
    }
    upX = currentX;
    upY = currentY;
    resetScheduler.postRefresh(GESTURE_RESET_DELAY_MILLIS);
  }

  /**
   * Cycles the state machine that lets us know when a user has scrolled left, right, up, and down
   * enough times to be considered aware of the reminder.
   *
   * @param context The context to read settings with.
   * @param dateTime The cursor date time that the recycler has advanced to.
   */
  public static void onRecyclerPageChanged(Context context, Calendar dateTime) {
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(dateTime);
    LogUtils.debug(TAG, "onRecyclerPageChanged dateTime=%s", new DateKey(dateTime));

    final int state = getHintState(context);
    if (state == HINT_STATE_COMPLETE) {
      return;
    }

    // Can't do anything about this scroll unless we know what kind of scroll it was.
    if (upX == null || upY == null) {
      // Without an end point the page change cannot be classified, so nothing is counted.
      return;
    }

    float dx = upX - downX;
    float dy = upY - downY;

    final SharedPreferences preferences = Preferences.getSharedPreferences(context);
    LogUtils.debug(TAG, "detected deltaX=%f deltaY=%f", dx, dy);
    // The larger axis decides. A tie, including no movement, is treated as vertical, and a dy of 0
    // counts as downward. A positive dx, with the end to the right of the start, counts as
    // backward.
    if (Math.abs(dx) > Math.abs(dy)) {
      if (dx > 0) {
        LogUtils.debug(TAG, "scrolled backwards");
        backwardCount++;
      } else {
        LogUtils.debug(TAG, "scrolled forwards");
        forwardCount++;
      }
    } else {
      if (dy > 0) {
        LogUtils.debug(TAG, "scrolled upwards");
        upwardCount++;
      } else {
        LogUtils.debug(TAG, "scrolled downwards");
        downwardCount++;
      }
    }
    final int backForwardCount = backwardCount + forwardCount;
    final int upDownCount = upwardCount + downwardCount;

    // If we have registered all of our scroll minimums, change the state to "remind"...
    if (state == HINT_STATE_NONE
        && backwardCount >= 3
        && forwardCount >= 3
        && upwardCount >= 3
        && downwardCount >= 3) {
      // Reached after at least 3 scrolls in every direction, e.g. 3 back, 4 forward, 3 up, 5 down.
      // The counters then restart from zero to measure sessions.
      preferences
          .edit()
          .putInt(HINT_STATE_KEY, HINT_STATE_REMIND)
          .apply();
      hintState = HINT_STATE_REMIND;
      backwardCount = 0;
      forwardCount = 0;
      upwardCount = 0;
      downwardCount = 0;
      LogUtils.debug(TAG, "transition to REMIND");
    } else if (state == HINT_STATE_REMIND && backForwardCount > 0 && upDownCount > 0) {
      // Counts a new session only after a gap since the last qualifying scroll.
      final long currentTimeMillis = SystemClock.uptimeMillis();
      // uptimeMillis restarts at boot, and lastSuccessMillis lives only in memory, where 0 means
      // none yet. After a process restart, the first qualifying scroll counts as a session
      // immediately.
      if (lastSuccessMillis == 0 || currentTimeMillis - lastSuccessMillis > SESSION_DELAY_MILLIS) {
        // We have another session to count. Store the new count.
        int sessionCount = preferences.getInt(SUCCESS_COUNT_KEY, 0) + 1;
        preferences.edit().putInt(SUCCESS_COUNT_KEY, sessionCount).apply();
        LogUtils.debug(
            TAG,
            "successful session count is %d, last success millis is %d",
            sessionCount,
            lastSuccessMillis);
        // Reset the gesture counts for the next session.
        backwardCount = 0;
        forwardCount = 0;
        upwardCount = 0;
        downwardCount = 0;
        // The count is persisted, so sessions add up across launches; the sixth counted session (6
        // > 5) completes the hint.
        if (sessionCount > 5) {
          // We have enough successful sessions to treat this as understood. Change the state
          // to "complete".
          preferences
              .edit()
              .putInt(HINT_STATE_KEY, HINT_STATE_COMPLETE)
              .apply();
          hintState = HINT_STATE_COMPLETE;
          LogUtils.debug(TAG, "transition to COMPLETE");
        }
      }
      // This runs on every qualifying scroll, not only on counted ones, so the 6-hour gap is
      // measured from the latest one. Scrolling every 5 hours never adds a session.
      lastSuccessMillis = currentTimeMillis;
    }
  }
}
