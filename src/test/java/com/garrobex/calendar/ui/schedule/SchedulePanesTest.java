/*
 * Runs the real home activity, switches it between its day, week and work-week panes and inspects
 * the ScheduleView each pane shows. show posts a view change through the CalendarController
 * instance and lets the main looper run. It then looks the pane up in the body container and lays
 * the whole window out at 1080 by 1920, so the schedule has real sizes. The tests add events to
 * the store prepared before the activity starts and check where they land. They also check how a
 * release on empty space becomes a quick-event cell and then the edit screen, and how the quick
 * picker moves the day pane.
 */
package com.garrobex.calendar.ui.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.HomeActivityDeprecated;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.event.EditEventActivity;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.ViewSwitcherShadow;
import com.garrobex.calendar.ui.month.MonthTestSupport;
import com.garrobex.calendar.ui.schedule.tiles.ScheduleUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;

/** The day, week and work-week panes of the home screen, on the stand-in calendar store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewSwitcherShadow.class)
public class SchedulePanesTest {

    private HomeActivityDeprecated home;
    private Calendar today;
    private long calendarId;

    @Before
    public void setUp() throws Exception {
        calendarId = MonthTestSupport.setUpHomeStore();
        // The start intent carries the current time as the begin time, so the panes open on today.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HomeActivityDeprecated.class)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, System.currentTimeMillis());
        ActivityController<HomeActivityDeprecated> controller =
                Robolectric.buildActivity(HomeActivityDeprecated.class, start);
        // The home screen draws its own toolbar.
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        home = controller.setup().get();
        // today is in the user's timezone and is used as both the start and the selected day of
        // every view change.
        today = UserTimezone.newCalendar(home);
    }

    private Fragment show(int viewType) throws Exception {
        CalendarController.getInstance(home).postEventForCalendars(home, 32L, -1, -1, today, today, viewType);
        MonthTestSupport.idle();
        Fragment pane = home.getFragmentManager().findFragmentById(R.id.home_activity_body_content);
        View root = home.getWindow().getDecorView();
        // The pane is found before layout, and the second idle runs whatever the layout pass
        // posts.
        MonthTestSupport.layout(root, 1080, 1920);
        MonthTestSupport.idle();
        return pane;
    }

    @Test
    public void theDayWeekAndWorkWeekPanesOpenInTheHomeScreenOnToday() throws Exception {
        AbstractScheduleFragment day = (AbstractScheduleFragment) show(2);
        assertTrue(day instanceof DayScheduleFragment);
        ScheduleView page = day.getScheduleView(true);
        // The day pane shows one column, and its current Julian day is visible.
        assertEquals(1, page.getNumCols());
        assertTrue(page.isJulianDayVisible(page.getCurrentJulianDay()));

        AbstractScheduleFragment week = (AbstractScheduleFragment) show(3);
        assertTrue(week instanceof FullWeekFragment);
        assertEquals(7, week.getScheduleView(true).getNumCols());
        // The week pane contains the day the day pane showed.
        assertTrue(week.getScheduleView(true).isJulianDayVisible(page.getCurrentJulianDay()));

        AbstractScheduleFragment workWeek = (AbstractScheduleFragment) show(4);
        assertTrue(workWeek instanceof WorkWeekFragment);
        // The work week's column count comes from the stored preference.
        assertEquals(Preferences.getWorkWeekDayCount(home), workWeek.getScheduleView(true).getNumCols());
    }

    @Test
    public void aOneDayAllDayEventTakesOneColumnOfTheWeek() throws Exception {
        int first = ((AbstractScheduleFragment) show(3)).getScheduleView(true).getFirstJulianDay();
        long start = (first - 2440588L) * 86400000L; // UTC midnight of the week's first day
        MonthTestSupport.addEvent(calendarId, "Holiday", start, start + 86400000L, true);
        // The loader reads the store asynchronously. Advancing the main looper by 10 seconds lets
        // it pick up the new event before the week is fetched again.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        ScheduleView week = ((AbstractScheduleFragment) show(3)).getScheduleView(true);
        ViewGroup strip = (ViewGroup) week.findViewById(R.id.allDayLayout);
        assertEquals(1, strip.getChildCount());
        AllDayLayout.ColumnParams lp = (AllDayLayout.ColumnParams) strip.getChildAt(0).getLayoutParams();
        // Start and end columns are both 0. The exclusive end at the next UTC midnight adds no
        // second column.
        assertEquals(0, lp.startColumn);
        assertEquals(0, lp.endColumn);
    }

    @Test
    public void tappingAnEmptySlotPlacesTheQuickEventCellAndTappingItCreatesAnEvent() throws Exception {
        AbstractScheduleFragment pane = (AbstractScheduleFragment) show(2);
        ScheduleView day = pane.getScheduleView(true);
        TimeOfDayLayout grid = (TimeOfDayLayout) day.findViewById(R.id.schedLayout);
        long now = SystemClock.uptimeMillis();
        // Half-way down row 15, that is 15.5 cell heights from the top of the grid.
        float y = 15 * day.getCellHeight() + day.getCellHeight() / 2f;
        // Only an ACTION_UP is sent. The grid acts on the release alone.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0);
        grid.onTouchEvent(up);
        up.recycle();
        GridLayout overlay = (GridLayout) day.findViewById(R.id.schedLayoutOverlay);
        // The release adds one quick-event cell to the overlay, in row 15.
        assertEquals(1, overlay.getChildCount());
        View quickEvent = overlay.getChildAt(0);
        assertEquals(15, ((GridLayout.CellParams) quickEvent.getLayoutParams()).row);

        quickEvent.performClick();
        MonthTestSupport.idle();

        // Clicking the cell starts EditEventActivity and removes the cell from the overlay.
        Intent create = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(EditEventActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(0, overlay.getChildCount());
    }

    @Test
    public void movingTheNavigatorMovesTheDayPane() throws Exception {
        AbstractScheduleFragment day = (AbstractScheduleFragment) show(2);
        Calendar nextWeek = (Calendar) today.clone();
        nextWeek.add(Calendar.DATE, 7);

        // Moves the picker to one week after today. After idling and a new layout, the day pane's
        // first Julian day and the picker's position both match that date.
        home.getQuickPicker().setPrimaryPosition(nextWeek.getTimeInMillis(), 4);
        MonthTestSupport.idle();
        MonthTestSupport.layout(home.getWindow().getDecorView(), 1080, 1920);

        assertEquals(ScheduleUtils.toJulianDay(nextWeek), day.getScheduleView(true).getFirstJulianDay());
        assertEquals(nextWeek.getTimeInMillis(), home.getQuickPicker().getPrimaryPosition().first.getTimeInMillis());
    }
}
