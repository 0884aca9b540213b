package com.garrobex.calendar.ui.base;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.HomeActivityDeprecated;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.DataLoaderConnection;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Calendar;

/**
 * Base class for fragments that can be placed in the body of the home activity.
 */
public abstract class AbstractHomeFragment extends Fragment implements UserNavigator.Listener {
  private static final String TAG = "AbstractHomeFragment";

  /** Timestamp of the currently-selected position. */
  private long currentMillis;
  /** Detail level of the currently-selected position. */
  private int currentDetail;

  /**
   * Called when the position changes, so that subclasses can refresh their representation of the
   * calendar to the given position.
   *
   * @param positionMillis UTC timestamp corresponding to the new position.
   * @param detailLevel int corresponding to the new detail level.
   */
  protected abstract void applyPosition(long positionMillis, int detailLevel);

  /**
   * Retrieves the view representing the today affordance.
   *
   * @return The view representing the today affordance.
   */
  public abstract View getTodayView();

  /** Default implementation is no-op. */
  public void onDataRefresh() {}

  /** Default implementation is no-op. */
  public void onViewReady() {}

  /** Default implementation is no-op. */
  public void onViewRecycled() {}

  /**
   * Hook for touch events dispatched to the fragment. Returns false by default.
   *
   * @param event The touch event that should be handled.
   * @return True if the event was handled, or false otherwise.
   */
  public boolean dispatchTouchEvent(MotionEvent event) {
    Preconditions.checkNotNull(event);
    return false;
  }

  /** Default implementation is no-op. */
  public void onPageShown() {}

  /** Default implementation is no-op. */
  public void onPageHidden() {}

  /** Default implementation is no-op. */
  public void onPageSelected() {}

  /** Default implementation is no-op. */
  public void onPageDeselected() {}

  /** Default implementation is no-op. */
  public void onSelectionCleared() {}

  /** Default implementation is no-op. */
  public void onBottomSheetOpening() {}

  /** Default implementation is no-op. */
  public void onBottomSheetClosing() {}

  /** Default implementation is no-op. */
  public void onBottomSheetExpanded() {}

  /** Default implementation is no-op. */
  public void onBottomSheetCollapsed() {}

  /** Default implementation is no-op. */
  public void onContentShown() {}

  /** Default implementation is no-op. */
  public void onContentHidden() {}

  /** Default implementation is no-op. */
  public void onDrawerExpanded() {}

  /** Default implementation is no-op. */
  public void onDrawerCollapsed() {}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment assumes its host is HomeActivityDeprecated; getHomeActivity casts to that type
    // without checking.
    com.google.common.base.Preconditions.checkArgument(getActivity() instanceof HomeActivityDeprecated);
  }

  @Override
  public void onResume() {
    super.onResume();
    HomeActivityDeprecated activity = getHomeActivity();
    if (activity == null) {
      LogUtils.warn(TAG, "onResume got null home activity");
      return;
    }
    // When the fragment wakes up, we start listening to navigator changes and assume
    // its position is in sync with the navigator.
    final UserNavigator navigator = activity.getQuickPicker();
    if (navigator != null) {
      // Taking the navigator's current position here means onPositionChanged calls applyPosition
      // only for later moves, not for the one already on screen.
      Pair<Calendar, Integer> position = navigator.getPrimaryPosition();
      navigator.addListener(this);
      currentMillis = position.first.getTimeInMillis();
      currentDetail = position.second;
      LogUtils.debug(TAG, "onResume instance=%s currentPositionMillis=%d currentPositionDetail=%d",
              getClass().getSimpleName(), currentMillis, currentDetail);
    }
  }

  @Override
  public void onDestroyView() {
    // The listener added in onResume is removed before super, while the activity can still be
    // reached.
    HomeActivityDeprecated activity = getHomeActivity();
    if (activity == null) {
      LogUtils.warn(TAG, "onDestroyView got null home activity");
    } else {
      final UserNavigator navigator = activity.getQuickPicker();
      if (navigator != null) {
        navigator.removeListener(this);
      }
    }
    super.onDestroyView();
  }

  @Override
  public void onPositionChanged(Pair<Calendar, Integer> position) {
    Preconditions.checkNotNull(position);
    Calendar newTime = position.first;
    long newMillis = newTime.getTimeInMillis();
    final int newDetail = position.second;
    LogUtils.debug(TAG, "onPositionChanged date=%s (%d) detail=%d", new DateKey(newTime), newMillis,
            newDetail);
    // applyPosition runs only when the time or the detail differs from the recorded position. The
    // fields are updated after it returns, so if it throws, the next equal update tries again.
    if (newMillis != currentMillis || newDetail != currentDetail) {
      applyPosition(newMillis, newDetail);
      currentMillis = newMillis;
      currentDetail = newDetail;
    }
  }

  /**
   * Hook for touch events. Returns false by default.
   *
   * @param event The touch event.
   * @return Whether the event was handled.
   */
  public boolean handleTouchEvent(MotionEvent event) {
    Preconditions.checkNotNull(event);
    return false;
  }

  /**
   * Asks the navigator to move to midnight of the given date in the user's time zone, and records
   * that as the current position.
   *
   * @param requestedDate DateKey of requested date.
   * @param detailLevel int specifying requested detail level.
   */
  protected void changePositionToDate(DateKey requestedDate, int detailLevel) {
    Preconditions.checkNotNull(requestedDate);
    LogUtils.debug(TAG, "changePosition date=%s detailLevel=%d", requestedDate, detailLevel);
    // When the fragment is detached or has no navigator, this only logs. The recorded position and
    // the navigator stay unchanged.
    HomeActivityDeprecated activity = getHomeActivity();
    if (activity == null) {
      LogUtils.warn(TAG, "changePosition(DateKey, int) got null home activity");
      return;
    }
    final UserNavigator navigator = activity.getQuickPicker();
    if (navigator == null) {
      LogUtils.warn(TAG, "changePosition(DateKey, int) got null UserNavigator");
      return;
    }
    // Record the expected new position now; onPositionChanged compares later updates against it.
    Calendar newTime = Calendar.getInstance(UserTimezone.getCurrentOrCreate(
            getActivity()).getTimeZone());
    // getInstance starts at the current moment, so every field down to milliseconds is
    // overwritten; otherwise the result would carry the time of day. Midnight is taken in the
    // user's chosen zone, so it differs from device-local midnight whenever the two zones differ.
    newTime.set(Calendar.YEAR, requestedDate.getYear());
    newTime.set(Calendar.MONTH, requestedDate.getMonth());
    newTime.set(Calendar.DAY_OF_MONTH, requestedDate.getDay());
    newTime.set(Calendar.HOUR_OF_DAY, 0);
    newTime.set(Calendar.MINUTE, 0);
    newTime.set(Calendar.SECOND, 0);
    newTime.set(Calendar.MILLISECOND, 0);
    currentMillis = newTime.getTimeInMillis();
    currentDetail = detailLevel;
    // The fields are set before this call, so a position the navigator reports back compares equal
    // and does not trigger applyPosition.
    navigator.setPrimaryPosition(currentMillis, detailLevel);
  }

  /**
   * Asks the navigator to move to the given timestamp, and records that as the current position.
   *
   * @param requestedMillis long representing requested timestamp in UTC.
   * @param detailLevel int specifying requested detail level.
   */
  protected void changePositionToMillis(long requestedMillis, int detailLevel) {
    LogUtils.debug(TAG, "changePosition UTCMillis=%d detailLevel=%d", requestedMillis, detailLevel);
    HomeActivityDeprecated activity = getHomeActivity();
    if (activity == null) {
      LogUtils.warn(TAG, "changePosition(long, int) got null home activity");
      return;
    }
    final UserNavigator navigator = activity.getQuickPicker();
    if (navigator == null) {
      LogUtils.warn(TAG, "changePosition(long, int) got null UserNavigator");
      return;
    }
    // Record the expected new position now, as in changePositionToDate.
    currentMillis = requestedMillis;
    currentDetail = detailLevel;
    // Same ordering as changePositionToDate: record first, then notify the navigator.
    navigator.setPrimaryPosition(requestedMillis, detailLevel);
  }

  protected HomeActivityDeprecated getHomeActivity() {
    // Returns null while the fragment is detached, and the cast throws for any other host type.
    return (HomeActivityDeprecated) getActivity();
  }

  protected UserNavigator getUserNavigator() {
    // Returns null when detached, so callers must handle null.
    HomeActivityDeprecated rootActivity = getHomeActivity();
    if (rootActivity != null) {
      return rootActivity.getQuickPicker();
    }
    return null;
  }

  protected DataLoaderConnection getDataLoaderConnection() {
    // Callers must handle a null connection while the fragment is detached.
    HomeActivityDeprecated rootActivity = getHomeActivity();
    if (rootActivity == null) {
      LogUtils.warn(TAG, "getDataLoaderConnection got null home activity");
      return null;
    }

    return rootActivity.getDataLoader();
  }
}
