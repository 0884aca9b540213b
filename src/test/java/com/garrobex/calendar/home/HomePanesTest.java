/*
 * Drives the home activity under Robolectric with one hour-long event stored today at 10:00,
 * switching its body fragment through the controller and checking what each pane renders and which
 * activity a tap starts. setUp builds the store, the event and the activity, then runs the host
 * services. Every test calls show, which posts a view change and lays out the decor view at 1080
 * by 1920 so child views get real positions. Started activities are read through nextStarted,
 * month-grid tests reach today's cell through todaysCellInTheMonthGrid, and week tests compute
 * expected days with UserNavigator.computeDateRange.
 */
package com.garrobex.calendar.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.HomeActivityDeprecated;
import com.garrobex.calendar.R;
import com.garrobex.calendar.event.EditEventActivity;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.ViewSwitcherShadow;
import com.garrobex.calendar.ui.base.UserNavigator;
import com.garrobex.calendar.ui.month.AbstractDateView;
import com.garrobex.calendar.ui.month.MonthTestSupport;
import com.garrobex.calendar.ui.month.grid.GridMonthWeekView;
import com.garrobex.calendar.ui.schedule.AbstractScheduleFragment;
import com.garrobex.calendar.ui.schedule.GridLayout;
import com.garrobex.calendar.ui.schedule.ScheduleView;
import com.garrobex.calendar.ui.schedule.TimeOfDayLayout;
import com.garrobex.calendar.ui.schedule.tiles.ScheduleUtils;
import com.garrobex.calendar.ui.viewevent.ViewEventActivity;
import com.garrobex.stubs.Hosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** The panes and the navigator as the home screen shows them, with an event today at 10:00. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewSwitcherShadow.class)
public class HomePanesTest {

    /**
     * Built fresh by setUp for each test; fragments and views are looked up from it.
     */
    private HomeActivityDeprecated home;
    /**
     * Today at exactly 10:00:00.000 local time, the start of the stored event and the date every
     * pane is asked to show; the month test clones it rather than changing it.
     */
    private Calendar today;
    /**
     * Row id of the stored event, compared with the id parsed from the data URI of each started
     * view intent.
     */
    private long eventId;

    @Before
    public void setUp() {
        // The store is created first so the event has a calendar id to belong to.
        final long calendarId = MonthTestSupport.setUpHomeStore();
        today = Calendar.getInstance();
        // Clearing every field below the hour puts the event exactly on the 10:00 boundary, so the
        // week tile's top is a whole number of cell heights.
        today.set(Calendar.HOUR_OF_DAY, 10);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // One hour long (3600000 ms), from 10:00 to 11:00; the final false is passed as it stands.
        eventId = MonthTestSupport.addEvent(calendarId, "Review", today.getTimeInMillis(),
                today.getTimeInMillis() + 3600000L, false);
        // setup() takes the activity through create, start and resume, so its fragments are
        // attached before any test step.
        home = Robolectric.buildActivity(HomeActivityDeprecated.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivityDeprecated.class)).setup().get();
        // Runs the pending host services once the activity is up.
        Hosts.runServices();
    }

    /**
     * Returns whatever fragment now fills the body container; callers cast it to the type they
     * expect for viewType.
     */
    private Fragment show(int viewType) {
        // today is passed as both the start and the selected time, so the pane opens on the day of
        // the event.
        CalendarController.getInstance(home).postEventForCalendars(home, 32L, -1, -1, today, today, viewType);
        // Idle and lay out twice: the first pass lets the new fragment attach and inflate, and the
        // second lays out views that appeared after the first.
        MonthTestSupport.idle();
        MonthTestSupport.layout(home.getWindow().getDecorView(), 1080, 1920);
        MonthTestSupport.idle();
        MonthTestSupport.layout(home.getWindow().getDecorView(), 1080, 1920);
        return home.getFragmentManager().findFragmentById(R.id.home_activity_body_content);
    }

    /** Shows the month grid and finds today's cell in the week row that is on screen. */
    private AbstractDateView todaysCellInTheMonthGrid() {
        // The recycler's children are GridMonthWeekView rows, one per week.
        final ViewGroup grid = (ViewGroup) show(5).getView().findViewById(R.id.grid_fragment_recycler_view);
        final DateKey day = new DateKey(today);
        AbstractDateView cell = null;
        // The cell check in the loop condition stops at the first match, so later rows are not
        // queried.
        for (int i = 0; i < grid.getChildCount() && cell == null; i++) {
            final GridMonthWeekView week = (GridMonthWeekView) grid.getChildAt(i);
            // A row is taken only when its left edge is 0, so a row laid out off to the side is
            // skipped even if it holds today's date key.
            if (week.getLeft() == 0) {
                cell = week.getDayView(day);
            }
        }
        // Null when no on-screen row holds today; the callers click on it or assert it is present.
        return cell;
    }

    /**
     * An activity may be started from the activity or through the application context, so the
     * activity's queue is read first and the application's only when that is empty.
     */
    private Intent nextStarted() {
        final Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        return next != null ? next : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theWeekPaneShowsTheNavigatorsWeekWithTodaysEventAndATapOnItOpensTheEvent() {
        // getScheduleView(true) gives the page the assertions read, and it must be visible.
        final ScheduleView page = ((AbstractScheduleFragment) show(3)).getScheduleView(true);
        assertTrue(page.isShown());
        // first is the first day of the range computeDateRange returns for today with 2; the page
        // must start on that Julian day.
        final Calendar firstDay = UserNavigator.computeDateRange(home, today, 2).first;
        assertEquals(ScheduleUtils.toJulianDay(firstDay), page.getFirstJulianDay());

        final ViewGroup grid = (ViewGroup) page.findViewById(R.id.schedLayout);
        // Exactly one child: the tile of the single stored event.
        assertEquals(1, grid.getChildCount());
        final View tile = grid.getChildAt(0);
        // The event starts at 10:00, so its tile sits 10 cell heights down; a 60 px cell height
        // would give a top of 600.
        assertEquals(10 * page.getCellHeight(), tile.getTop());
        tile.performClick();

        final Intent opened = nextStarted();
        assertEquals(ViewEventActivity.class.getName(), opened.getComponent().getClassName());
        // The view intent carries the event as a content URI whose last segment is its id.
        assertEquals(eventId, ContentUris.parseId(opened.getData()));
    }

    @Test
    public void aTapOnAnEmptySlotOfTheWeekThenOnTheNewCellCreatesAnEventAtThatDayAndHour() {
        final ScheduleView page = ((AbstractScheduleFragment) show(3)).getScheduleView(true);
        final TimeOfDayLayout grid = (TimeOfDayLayout) page.findViewById(R.id.schedLayout);
        // Down time and event time are both now; only an ACTION_UP is sent, and it is handed to
        // the layout as a tap on an empty slot.
        final long now = SystemClock.uptimeMillis();
        // x = 3.5 of 7 columns is the middle of the fourth day (index 3); y = 15.5 cells is the
        // middle of the 15:00 hour, matching the slot built below.
        final MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                3.5f * grid.getWidth() / 7, 15.5f * page.getCellHeight(), 0);
        grid.onTouchEvent(up);
        up.recycle();
        ((GridLayout) page.findViewById(R.id.schedLayoutOverlay)).getChildAt(0).performClick();
        // Idles after the click on the overlay's new cell so the create intent is posted before it
        // is read.
        MonthTestSupport.idle();

        final Intent create = nextStarted();
        assertEquals(EditEventActivity.class.getName(), create.getComponent().getClassName());
        // Expected begin: first day of the range plus 3 days with the hour set to 15; the other
        // fields stay as computeDateRange returned them.
        final Calendar slot = UserNavigator.computeDateRange(home, today, 2).first;
        slot.add(Calendar.DATE, 3);
        slot.set(Calendar.HOUR_OF_DAY, 15);
        // Compared in milliseconds, so any difference in day, hour or smaller field fails it.
        assertEquals(slot.getTimeInMillis(), create.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void inTheMonthGridATappedDayListsItsEventAndATapOnTheEventOpensIt() {
        // Null here would mean no on-screen week row held today.
        final AbstractDateView cell = todaysCellInTheMonthGrid();
        assertNotNull(cell);
        // Tapping the day opens the bottom sheet with that day's agenda.
        cell.performClick();
        MonthTestSupport.idle();
        MonthTestSupport.layout(home.getWindow().getDecorView(), 1080, 1920);

        // The agenda sits in the bottom content container; its first instance row is the single
        // stored event.
        final ViewGroup instances = (ViewGroup) home.findViewById(R.id.home_activity_bottom_content)
                .findViewById(R.id.daily_agenda_view_instances);
        instances.getChildAt(0).performClick();
        final Intent opened = nextStarted();
        assertEquals(ViewEventActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(eventId, ContentUris.parseId(opened.getData()));
    }

    @Test
    public void inTheMonthGridADayListClosedByASecondTapStaysClosedWhenTheDaysEventChanges() throws Exception {
        final AbstractDateView cell = todaysCellInTheMonthGrid();
        cell.performClick();
        MonthTestSupport.idle();
        assertTrue(home.isBottomSheetShown());
        // A second tap on the same cell closes the sheet it opened.
        cell.performClick();
        MonthTestSupport.idle();
        assertFalse(home.isBottomSheetShown());

        final ContentValues renamed = new ContentValues();
        // Renaming the listed event triggers a change that reaches the loader feeding the closed
        // sheet.
        renamed.put(CalendarContract.Events.TITLE, "Review moved");
        home.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                renamed, null, null);
        // The data loader passes a change on at once, or 20 s later when it follows an earlier one.
        MonthTestSupport.idle();
        // Advancing the main looper by 25 s also covers the delayed 20 s case described above.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(25));
        // Gives the sheet time to reopen before the assertion checks that it stayed closed.
        MonthTestSupport.waitFor(() -> home.isBottomSheetShown());
        assertFalse(home.isBottomSheetShown());
    }

    @Test
    public void theNavigatorsArrowsStepItAMonthForwardAndBack() {
        // The navigator is opened over the week pane.
        show(3);
        home.onGotoDatePressed();
        MonthTestSupport.idle();
        MonthTestSupport.layout(home.getWindow().getDecorView(), 1080, 1920);
        final TextView title = (TextView) home.findViewById(R.id.home_activity_title);
        // Title before any step, compared at the end to show that one step forward and one back
        // cancel out.
        final String thisMonth = title.getText().toString();
        final Calendar next = (Calendar) today.clone();
        // One month after today, for the title expected after one forward step.
        next.add(Calendar.MONTH, 1);

        // The end container steps forward and the start container steps back, as the assertions
        // after each show.
        home.findViewById(R.id.home_activity_quick_picker_end_container).performClick();
        MonthTestSupport.idle();
        MonthTestSupport.layout(home.getWindow().getDecorView(), 1080, 1920);
        MonthTestSupport.idle();
        // The expected text comes from the quick picker itself for next with 1, so the test does
        // not depend on the title's format.
        assertEquals(home.getQuickPicker().getPositionTitleText(home, Pair.create(next, 1)),
                title.getText().toString());

        home.findViewById(R.id.home_activity_quick_picker_start_container).performClick();
        MonthTestSupport.idle();
        MonthTestSupport.layout(home.getWindow().getDecorView(), 1080, 1920);
        MonthTestSupport.idle();
        assertEquals(thisMonth, title.getText().toString());
    }
}
