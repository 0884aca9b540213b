/*
 * Loads three events into the store, hosts an AgendaFragmentDeprecated in a bare activity, and
 * sends it a search for "Dentist" through CalendarController. shownTitles then idles every looper
 * and lays the list out until event rows appear. This lets the test check that only the matching
 * events are listed, earliest first.
 */
package com.garrobex.calendar.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.R;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.month.MonthTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The search results of the home screen: the matching events, day by day. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {

    private Activity activity;
    private AgendaFragmentDeprecated results;
    private Calendar today;

    @Before
    public void setUp() {
        // Sets the system clock the app reads to the current wall-clock time, so events placed
        // relative to today fall where the fragment expects them.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        long calendar = MonthTestSupport.setUpStore();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        today = UserTimezone.newCalendar(activity);
        // Two titles contain "Dentist" and lie 40 days apart; "Lunch" on the next day must not
        // match.
        MonthTestSupport.addEvent(calendar, "Dentist", at(0, 9), at(0, 10), false);
        MonthTestSupport.addEvent(calendar, "Lunch", at(1, 12), at(1, 13), false);
        MonthTestSupport.addEvent(calendar, "Dentist again", at(40, 9), at(40, 10), false);
        FrameLayout content = new FrameLayout(activity);
        content.setId(R.id.agenda_events_list + 1);
        activity.setContentView(content);
        results = new AgendaFragmentDeprecated(today.getTimeInMillis());
        activity.getFragmentManager().beginTransaction().add(content.getId(), results).commit();
        activity.getFragmentManager().executePendingTransactions();
    }

    private long at(int days, int hour) {
        // Works on a clone so the shared today field stays unchanged; for example, at(40, 9) is
        // exactly 9:00, forty days after today.
        Calendar c = (Calendar) today.clone();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private List<String> shownTitles() throws Exception {
        AgendaListView list = (AgendaListView) results.getView();
        List<String> titles = new ArrayList<>();
        // Each pass idles every looper so work posted to any of them runs, then lays the list out
        // at 1080 x 1920 so its rows exist as children.
        MonthTestSupport.waitFor(() -> {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                Shadows.shadowOf(looper).idle();
            }
            MonthTestSupport.layout(list, 1080, 1920);
            // Cleared on every pass so titles from earlier layouts are not counted twice.
            titles.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                Object tag = list.getChildAt(i).getTag();
                // Only rows tagged with an event view holder are counted; other rows are skipped.
                if (tag instanceof AgendaEventAdapter.EventViewHolder) {
                    titles.add(((AgendaEventAdapter.EventViewHolder) tag).titleView.getText().toString());
                }
            }
            return titles.size() >= 2;
        });
        return titles;
    }

    @Test
    public void aSearchListsTheMatchingEventsInDateOrder() throws Exception {
        CalendarController controller = CalendarController.getInstance(activity);
        controller.registerHandler(R.id.agenda_events_list, results);
        CalendarController.EventInfo search = new CalendarController.EventInfo();
        search.eventType = 256L;
        search.extraData = "Dentist";
        search.eventViewType = 1;
        search.startTime = today;
        controller.sendEvent(activity, search);

        List<String> titles = shownTitles();
        assertEquals(2, titles.size());
        assertEquals("Dentist", titles.get(0));
        assertEquals("Dentist again", titles.get(1));
        // The adapter holds more rows than the two event rows counted above.
        assertTrue(((AgendaListView) results.getView()).getWindowAdapter().getCount() > 2);
    }
}
