/*
 * Renders the start-date phrase, the time or day range with a bracketed length, and a past-event
 * marker for the event being viewed. Each public setter stores its value in the inner
 * DurationState and marks one pending id. DurationState.onComplete then picks the all-day or timed
 * path. Both paths fill the start-date view through updateStartDate, fill the duration view
 * through updateAllDayDuration or updateTimedDuration, and show the past marker when the end lies
 * before the current time. All calendar arithmetic uses the zone from the user timezone value,
 * which is one of the four pending inputs.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.ui.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes to the three views looked up once from the root view; it only sets their text or makes
 * the past marker visible, and never hides any of them.
 */
public class DurationPresenter {
  private final View rootView;
  private final TextView startDateView;
  private final TextView durationView;
  private final View pastTextView;

  private final DurationState state = new DurationState();

  /**
   * Constructs a new DurationPresenter.
   *
   * @param rootView The root view of the activity.
   */
  public DurationPresenter(View rootView) {
    // The root must contain all three views below, so a missing one fails here in the constructor
    // rather than later when text is set.
    Preconditions.checkNotNull(rootView, "DurationPresenter: root view is null");
    this.rootView = rootView;

    startDateView = (TextView) this.rootView.findViewById(R.id.view_event_fragment_start_date);
    durationView = (TextView) this.rootView.findViewById(R.id.view_event_fragment_duration);
    pastTextView = this.rootView.findViewById(R.id.view_event_fragment_past_text);

    Preconditions.checkNotNull(startDateView, "DurationPresenter: start date view is null");
    Preconditions.checkNotNull(durationView, "DurationPresenter: duration view is null");
    Preconditions.checkNotNull(pastTextView, "DurationPresenter: in past view is null");
  }

  public void setBeginTime(long beginTime) {
    state.setBeginTime(beginTime);
  }

  public void setEndTime(long endTime) {
    state.setEndTime(endTime);
  }

  public void setAllDay(boolean allDay) {
    state.setAllDay(allDay);
  }

  /**
   * Null is rejected here because every render path calls getTimeZone or getId on this value.
   */
  public void setUserTimezone(UserTimezone userTimezone) {
    Preconditions.checkNotNull(userTimezone, "DurationPresenter: userTimezone is null");
    state.setUserTimezone(userTimezone);
  }

  /**
   * All-day path: it receives times already shifted by DurationState.onComplete. The past check
   * compares instants, so the calendar's zone does not affect the result, and an event ending
   * exactly now is not past.
   */
  private void updateAllDayView(long beginTime, long endTime) {
    updateStartDate(beginTime, endTime);
    updateAllDayDuration(beginTime, endTime);

    GregorianCalendar now = new GregorianCalendar(state.userTimezone.getTimeZone());
    if (endTime < now.getTimeInMillis()) {
      pastTextView.setVisibility(View.VISIBLE);
    }
  }

  private void updateTimedView(long beginTime, long endTime) {
    // An end of 0 is treated as a zero-length event at the begin time, so the range, the length
    // and the past check all use the begin time. For example, begin 1,000 and end 0 give an empty
    // length suffix.
    if (endTime == 0) {
      endTime = beginTime; // for zero duration event
    }
    updateStartDate(beginTime, endTime);
    updateTimedDuration(beginTime, endTime);

    // The UTC calendar only supplies the current instant; the marker is set when the end is
    // strictly earlier.
    GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    if (endTime < now.getTimeInMillis()) {
      pastTextView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Updates the start date string based on the current timezone state.
   */
  private void updateStartDate(long beginTime, long endTime) {
    // Chooses one phrase in this order: now, in one hour, in N minutes, today, tomorrow,
    // yesterday, and otherwise a formatted weekday and date. Day matches compare YEAR plus
    // DAY_OF_YEAR in the user zone.
    final TimeZone userTz = state.userTimezone.getTimeZone();
    final GregorianCalendar now = new GregorianCalendar(userTz);
    final int nowYear = now.get(GregorianCalendar.YEAR);
    // Seconds and milliseconds are cleared so the delta below is whole minutes when the start is
    // on a minute boundary. For example, now 10:00:42 becomes 10:00:00, and a start at 11:00:00
    // then gives exactly one hour.
    now.set(GregorianCalendar.SECOND, 0);
    now.set(GregorianCalendar.MILLISECOND, 0);
    final GregorianCalendar startDate = new GregorianCalendar(userTz);
    startDate.setTimeInMillis(beginTime);
    final Resources resources = rootView.getContext().getResources();

    if (nowYear == startDate.get(GregorianCalendar.YEAR)
        && now.get(GregorianCalendar.DAY_OF_YEAR) == startDate.get(GregorianCalendar.DAY_OF_YEAR)) {
      final GregorianCalendar endDate = new GregorianCalendar(userTz);
      endDate.setTimeInMillis(endTime);
      // In progress today means now is at or after the start and before the end; an event whose
      // end equals its start can never pass this test.
      if ((now.compareTo(startDate) >= 0) && (now.compareTo(endDate) < 0)) {
        startDateView
            .setText(resources.getString(R.string.view_event_fragment_begin_now));
      } else {
        final long deltaTime = startDate.getTimeInMillis() - now.getTimeInMillis();
        // A positive delta means a later start today. Exactly one hour has its own string, and a
        // delta above one hour falls through to the today phrase.
        if (deltaTime == DateUtils.HOUR_IN_MILLIS) {
          startDateView
              .setText(resources.getString(R.string.view_event_fragment_begin_one_hour));
        } else if ((deltaTime > 0) && (deltaTime < DateUtils.HOUR_IN_MILLIS)) {
          // Minutes are truncated: a start at 10:45:30 against a cleared now of 10:00 gives 45,
          // and the plural form follows that count.
          int minutes = (int) (deltaTime / DateUtils.SECOND_IN_MILLIS / 60);
          startDateView.setText(resources.getQuantityString(
              R.plurals.view_event_fragment_begin_minutes, minutes, minutes));
        } else {
          // Reached for a start more than one hour ahead, or for a start at or before now when the
          // event is not in progress.
          startDateView
              .setText(resources.getString(R.string.view_event_fragment_begin_today));
        }
      }
    } else {
      // Moving by a day also rolls the year, so a start on 1 January is found as tomorrow from 31
      // December.
      now.add(GregorianCalendar.DAY_OF_YEAR, 1);
      if (now.get(GregorianCalendar.YEAR) == startDate.get(GregorianCalendar.YEAR)
          && now.get(GregorianCalendar.DAY_OF_YEAR) == startDate.get(GregorianCalendar.DAY_OF_YEAR)) {
        startDateView
            .setText(resources.getString(R.string.view_event_fragment_begin_tomorrow));
      } else {
        // Minus two undoes the earlier plus one and steps to yesterday.
        now.add(GregorianCalendar.DAY_OF_YEAR, -2);
        if (now.get(GregorianCalendar.YEAR) == startDate.get(GregorianCalendar.YEAR)
            && now.get(GregorianCalendar.DAY_OF_YEAR) == startDate.get(GregorianCalendar.DAY_OF_YEAR)) {
          startDateView
              .setText(resources.getString(R.string.view_event_fragment_begin_yesterday));
        } else {
          // Any other date shows the weekday and date of the begin time alone, formatted in the
          // user zone id with the default locale.
          final Formatter f = new Formatter(new StringBuilder(50), Locale.getDefault());
          startDateView.setText(DateUtils
              .formatDateRange(rootView.getContext(), f, beginTime,
                  beginTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY,
                  state.userTimezone.getId())
              .toString());
        }
      }
    }
  }

  /**
   * Updates the all day 'duration' string based on the current state.
   */
  private void updateAllDayDuration(long beginTime, long endTime) {
    // The duration line is the day phrase followed by the bracketed length from formatDuration.
    final Context context = rootView.getContext();
    SpannableStringBuilder builder = new SpannableStringBuilder();

    // 'All day' or range of days
    final List<GregorianCalendar> allDays = getAllDayDays(beginTime, endTime);
    String allDayString;
    // Zero or one day gives the plain all-day string; only the count of entries from getAllDayDays
    // is used here.
    if (allDays.size() < 2) {
      allDayString = context.getString(R.string.view_event_fragment_duration_all_day);
    } else {
      // Format as date range
      final StringBuilder sb = new StringBuilder();
      // Two or more days put the formatted begin-to-end date range into the range string.
      allDayString = context.getString(R.string.view_event_fragment_duration_all_day_range,
          DateUtils.formatDateRange(context, new Formatter(sb), beginTime, endTime,
              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY,
              state.userTimezone.getId()));
    }
    builder.append(allDayString);
    builder.append(formatDuration(beginTime, endTime));

    durationView.setText(builder);
  }

  /**
   * Updates the timed 'duration' string based on the current state.
   *
   * @param beginTime An epoch time.
   * @param endTime   An epoch time.
   */
  private void updateTimedDuration(long beginTime, long endTime) {
    // Timed events show the time range followed by the same bracketed length that all-day events
    // use.
    SpannableStringBuilder builder = new SpannableStringBuilder();
    builder.append(formatTimedRange(beginTime, endTime));
    builder.append(formatDuration(beginTime, endTime));

    durationView.setText(builder);
  }

  /**
   * Returns a calendar for each day from the begin time up to the end time. An end time at
   * midnight does not add the following day to the returned list.
   */
  private List<GregorianCalendar> getAllDayDays(long beginTime, long endTime) {
    // Steps one day at a time from the begin until it reaches or passes the end. For example, 3
    // March 00:00 to 5 March 00:00 yields 3 and 4 March, and a begin equal to the end yields an
    // empty list.
    TimeZone tz = state.userTimezone.getTimeZone();

    final GregorianCalendar cBeginTime = new GregorianCalendar(tz);
    cBeginTime.setTimeInMillis(beginTime);
    final GregorianCalendar cEndTime = new GregorianCalendar(tz);
    cEndTime.setTimeInMillis(endTime);

    List<GregorianCalendar> allDayDates = new ArrayList<GregorianCalendar>();
    while (cBeginTime.compareTo(cEndTime) < 0) {
      // Only year, month and day are copied; the new calendar's other fields keep the time at
      // which it was created.
      GregorianCalendar day = new GregorianCalendar(tz);
      day.set(GregorianCalendar.YEAR, cBeginTime.get(GregorianCalendar.YEAR));
      day.set(GregorianCalendar.MONTH, cBeginTime.get(GregorianCalendar.MONTH));
      day.set(GregorianCalendar.DAY_OF_MONTH, cBeginTime.get(GregorianCalendar.DAY_OF_MONTH));
      allDayDates.add(day);

      cBeginTime.add(GregorianCalendar.DAY_OF_YEAR, 1);
    }

    return allDayDates;
  }

  /**
   * Formats the time range of a timed event.
   */
  private String formatTimedRange(long beginTime, long endTime) {
    final Context context = rootView.getContext();
    StringBuilder sb = new StringBuilder();
    // Same zero-end rule as updateTimedView, so equal begin and end format as a single time.
    if (endTime == 0) {
      endTime = beginTime; // for zero duration event
    }
    return DateUtils.formatDateRange(context, new Formatter(sb), beginTime, endTime,
        DateUtils.FORMAT_SHOW_TIME, state.userTimezone.getId()).toString();
  }

  /**
   * Formats the duration for inclusion in the duration string.
   */
  private String formatDuration(long beginTime, long endTime) {
    final Resources resources = rootView.getContext().getResources();

    // Splits the span into whole days, hours and minutes and drops seconds. For example,
    // 95,400,000 ms gives 1 day, 2 hours and 30 minutes. Zero parts are left out, and a span under
    // one minute returns an empty string, so nothing is appended.
    long duration = endTime - beginTime;
    int days = (int) (duration / DateUtils.DAY_IN_MILLIS);
    duration -= days * DateUtils.DAY_IN_MILLIS;
    int hours = (int) (duration / DateUtils.HOUR_IN_MILLIS);
    duration -= hours * DateUtils.HOUR_IN_MILLIS;
    int minutes = (int) (duration / DateUtils.MINUTE_IN_MILLIS);
    StringBuilder sb = new StringBuilder();
    if (days != 0) {
      sb.append(resources.getQuantityString(R.plurals.days, days, days)).append(' ');
    }
    if (hours != 0) {
      sb.append(resources.getQuantityString(R.plurals.hours, hours, hours)).append(' ');
    }
    if (minutes != 0) {
      sb.append(resources.getQuantityString(R.plurals.minutes, minutes, minutes)).append(' ');
    }

    // The trailing space after the last part is trimmed before the brackets are added; the leading
    // space separates the suffix from the preceding text.
    return sb.length() > 0 ? " (" + sb.toString().trim() + ")" : "";
  }

  /**
   * Holds the rendering inputs set by the outer presenter. Each setter stores its value and passes
   * its own id, one of those listed in createPendingIds, to markDone.
   */
  private class DurationState extends PendingIdTracker {
    public long beginTime;
    public long endTime;
    public boolean allDay;
    public UserTimezone userTimezone;

    @Override
    protected List<Integer> createPendingIds() {
      return Arrays.asList(2, 3, 6, 43);
    }

    @Override
    protected void onComplete() {
      if (allDay) {
        // Shift all day times by the user's timezone offset.
        final TimeZone tz = userTimezone.getTimeZone();
        // Each time is moved back by the zone offset at that instant, so an instant at UTC
        // midnight becomes local midnight of the same date. For example, with an offset of +2
        // hours, 00:00 UTC becomes 22:00 UTC of the previous day, which is 00:00 local.
        final long adjustedBeginTime = beginTime - tz.getOffset(beginTime);
        final long adjustedEndTime = endTime - tz.getOffset(endTime);
        updateAllDayView(adjustedBeginTime, adjustedEndTime);
      } else {
        // Timed values are passed through unchanged and formatted directly in the user zone.
        updateTimedView(beginTime, endTime);
      }
    }

    public void setBeginTime(long beginTime) {
      this.beginTime = beginTime;
      markDone(2);
    }

    public void setEndTime(long endTime) {
      this.endTime = endTime;
      markDone(3);
    }

    public void setAllDay(boolean allDay) {
      this.allDay = allDay;
      markDone(6);
    }

    public void setUserTimezone(UserTimezone userTimezone) {
      this.userTimezone = userTimezone;
      markDone(43);
    }
  }
}
