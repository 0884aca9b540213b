/*
 * Keeps a calendar in the user's chosen time zone, loads four slide animations when created, and
 * turns calendar controller events into subclass callbacks. getEventMask reports 160, and
 * handleEvent acts on event type 32 by building a Time in the user's zone and calling
 * onScheduleChanged, and on type 128 by calling onDeregistered.
 */
package com.garrobex.calendar.ui.schedule;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.R;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.base.AbstractHomeFragment;

import java.util.GregorianCalendar;

public abstract class BaseScheduleFragment extends AbstractHomeFragment implements
    CalendarController.EventHandler {

  protected GregorianCalendar calendar = new GregorianCalendar();
  protected Time time = new Time();
  /**
   * Refreshes the zone only while the fragment is added, because getActivity() returns null once
   * it is detached. The runnable hands itself to the zone lookup, and normalize(true) recomputes
   * the fields for the new zone while ignoring the DST flag.
   */
  protected final Runnable timezoneUpdater = new Runnable() {
    @Override
    public void run() {
      if (isAdded()) {
        time.timezone = CalendarUtils2.getTimeZone(getActivity(), timezoneUpdater);
        time.normalize(true);
      }
    }
  };

  protected Animation slideLeftIn;
  protected Animation slideLeftOut;
  protected Animation slideRightIn;
  protected Animation slideRightOut;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Activity act = getActivity();
    calendar.setTimeZone(UserTimezone.getCurrentOrCreate(act).getTimeZone());
    slideLeftIn = AnimationUtils.loadAnimation(act, R.anim.slide_left_in);
    slideLeftOut = AnimationUtils.loadAnimation(act, R.anim.slide_left_out);
    slideRightIn = AnimationUtils.loadAnimation(act, R.anim.slide_right_in);
    slideRightOut = AnimationUtils.loadAnimation(act, R.anim.slide_right_out);
  }

  @Override
  public long getEventMask() {
    // 160 equals 32 | 128, the two eventType values that handleEvent tests.
    return 160L;
  }

  @Override
  public void handleEvent(Context activity, CalendarController.EventInfo firedEventInfo) {
    // Any other event type falls through both branches and is ignored.
    if (firedEventInfo.eventType == 32L) {
      Time eventTime = new Time(UserTimezone.getCurrentOrCreate(activity).getId());
      eventTime.set(firedEventInfo.selectedTime.getTimeInMillis());
      // Bit 1 of attendeeStatus becomes the selected flag and bit 8 the allDay flag. For example,
      // status 9 gives both true, and status 8 gives selected false and allDay true.
      onScheduleChanged(activity, eventTime, (firedEventInfo.attendeeStatus & 1L) != 0L,
          (firedEventInfo.attendeeStatus & 8L) != 0L);
    } else if (firedEventInfo.eventType == 128L) {
      onDeregistered();
    }
  }

  protected abstract void onScheduleChanged(Context context, Time eventTime, boolean selected, boolean allDay);

}
