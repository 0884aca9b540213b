/*
 * Robolectric tests for the month quick picker. `setUp` puts a horizontal `RecyclerView` with a
 * `QuickPickerPagerAdapter` into a plain activity, lays it out, and records today's `DateKey` in
 * the user time zone. Each test takes the first attached child as the shown page and finds day
 * views by `DateKey`. It then checks what a day's `decorationView` draws: either the calls
 * recorded by the legacy shadow canvas (text, arcs, lines) or, in native graphics mode, real
 * pixels. Busy marks only appear after events are added through `MonthTestSupport` and the adapter
 * is then given a data loader connection, so the tests poll with `waitFor` until the marks show
 * up.
 */
package com.garrobex.calendar.ui.month;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.R;
import com.garrobex.calendar.dataloader.DataLoaderConnection;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerPagerAdapter;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerView;
import com.garrobex.theme.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.Calendar;
import java.util.Date;

/** The quick picker (the month strip of the home app bar) and the busy indicators of its days. */
@RunWith(RobolectricTestRunner.class)
public class QuickPickerTest {

    /**
     * Milliseconds per hour; event times are built as offsets from a day's start in milliseconds.
     */
    private static final long HOUR = 3600000L;

    private Activity activity;
    private RecyclerView pager;
    private QuickPickerPagerAdapter adapter;
    private long calendarId;
    private DateKey today;

    @Before
    public void setUp() {
        // The returned calendar id is the one later `addEvent` calls write events into.
        calendarId = MonthTestSupport.setUpStore();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pager = new RecyclerView(activity);
        pager.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        adapter = new QuickPickerPagerAdapter(pager, null);
        pager.setAdapter(adapter);
        activity.setContentView(pager);
        // Laying out at 1080 by 1400 px attaches a page as child 0, which `shownPage` depends on.
        MonthTestSupport.layout(pager, 1080, 1400);
        // Built from the user time zone calendar so that it names the same day the picker treats
        // as today.
        today = new DateKey(UserTimezone.newCalendar(activity));
    }

    private QuickPickerView shownPage() {
        // Child 0 is the visible page only while the pager has not been scrolled.
        return (QuickPickerView) pager.getChildAt(0);
    }

    private static ShadowLegacyCanvas draw(AbstractDateView dateView) {
        // The bitmap only gives the canvas a backing; the shadow records draw calls, so 100 by 100
        // px is enough.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        dateView.decorationView.draw(canvas);
        return Shadow.extract(canvas);
    }

    /**
     * Arc sweeps are floats, so they are matched within 0.01 degrees rather than with exact
     * equality.
     */
    private static int arcsOf(ShadowLegacyCanvas canvas, float sweep) {
        int count = 0;
        for (int i = 0; i < canvas.getArcPaintHistoryCount(); i++) {
            if (Math.abs(canvas.getDrawnArc(i).sweepAngle - sweep) < 0.01f) {
                count++;
            }
        }
        return count;
    }

    private static int labelColour(AbstractDateView dateView, String text) {
        final ShadowLegacyCanvas canvas = draw(dateView);
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            if (text.equals(canvas.getDrawnTextEvent(i).text)) {
                return canvas.getDrawnTextEvent(i).paint.getColor();
            }
        }
        // Reaching here means no text call drew the label, so the test fails instead of comparing
        // against a default colour.
        throw new AssertionError("no label " + text);
    }

    @Test
    public void opensOnTodaysMonthWithTodayMarkedAndATapPicksTheDay() {
        final QuickPickerView page = shownPage();
        assertEquals(today.getYear(), page.getData().getPivotDate().getYear());
        assertEquals(today.getMonth(), page.getData().getPivotDate().getMonth());

        final AbstractDateView todayView = page.findDateView(today);
        assertNotNull(todayView);
        // The theme's bright primary colour, with the light colour resource as its fallback, is
        // the colour today's label must use.
        final int highlight = ThemeManager.getInstance(activity).getThemeColor(activity,
                R.attr.commonui_colourPrimaryBright, R.color.light_colourPrimaryBright);
        assertEquals(highlight, labelColour(todayView, String.valueOf(today.getDay())));

        // Another day of the month is drawn in the plain text colour, and tapping it selects it.
        final DateKey other = new DateKey(today.getYear(), today.getMonth(), today.getDay() == 15 ? 16 : 15);
        // `other` is the 15th, or the 16th when today is the 15th, so it is never today.
        final AbstractDateView otherView = page.findDateView(other);
        assertNotEquals(highlight, labelColour(otherView, String.valueOf(other.getDay())));
        // A click must move the selection: the tapped day becomes selected and today loses it.
        otherView.performClick();
        assertTrue(otherView.isSelected());
        assertFalse(todayView.isSelected());
    }

    @Test
    public void busyDaysShowASquareForAnAllDayEventAndAnArcForATimedOne() throws Exception {
        final Calendar day = UserTimezone.calendarForDateKey(activity, today, true);
        // The event runs from 14 to 16 hours after the start of today's calendar value.
        MonthTestSupport.addEvent(calendarId, "Review", day.getTimeInMillis() + 14 * HOUR,
                day.getTimeInMillis() + 16 * HOUR, false);
        // An all-day event on another day of this month.
        final DateKey other = new DateKey(today.getYear(), today.getMonth(), today.getDay() == 15 ? 16 : 15);
        // `Date.UTC` takes years since 1900 and a zero-based month, so 2025 is passed as 125;
        // all-day events are stored from UTC midnight for 24 hours.
        final long utcDay = Date.UTC(other.getYear() - 1900, other.getMonth(), other.getDay(), 0, 0, 0);
        MonthTestSupport.addEvent(calendarId, "Holiday", utcDay, utcDay + 24 * HOUR, true);

        final DataLoaderConnection connection = MonthTestSupport.connectDataLoader(activity, "QuickPickerTest");
        // The loader is connected only after both events exist in the store.
        adapter.initDataLoaderInstances(connection);
        final AbstractDateView todayView = shownPage().findDateView(today);
        // 14:00 to 16:00 is a 30 degree arc of the day's dial.
        assertTrue(MonthTestSupport.waitFor(() -> arcsOf(draw(todayView), 30f) == 1));
        assertEquals(0, draw(todayView).getLinePaintHistoryCount());

        final ShadowLegacyCanvas holiday = draw(shownPage().findDateView(other));
        // The all-day square shows up as exactly one recorded line call and no 30 degree arc.
        assertEquals(1, holiday.getLinePaintHistoryCount());
        assertEquals(0, arcsOf(holiday, 30f));
        // A day without events draws no marks.
        final ShadowLegacyCanvas free = draw(shownPage().findDateView(
                new DateKey(today.getYear(), today.getMonth(), today.getDay() == 20 ? 21 : 20)));
        // The free day is the 20th, or the 21st when today is the 20th; the sum is zero only if it
        // has neither an arc nor a line.
        assertEquals(0, arcsOf(free, 30f) + free.getLinePaintHistoryCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anArcOnASelectedPastDayIsFaded() throws Exception {
        // A fixed date in January 2024 (months are zero-based), so the day is in the past whatever
        // today is.
        final DateKey past = new DateKey(2024, 0, 15);
        // This replaces the `setUp` adapter with one bounded from 1 Jan 1970 to 31 Dec 2060 and
        // pivoted on the past date.
        adapter = new QuickPickerPagerAdapter(pager, new DateKey(1970, 0, 1), new DateKey(2060, 11, 31),
                past, true, null);
        pager.setAdapter(adapter);
        // A second layout is needed so the shown page comes from the new adapter.
        MonthTestSupport.layout(pager, 1080, 1400);
        final Calendar day = UserTimezone.calendarForDateKey(activity, past, true);
        MonthTestSupport.addEvent(calendarId, "Review", day.getTimeInMillis() + 14 * HOUR,
                day.getTimeInMillis() + 16 * HOUR, false);

        adapter.initDataLoaderInstances(MonthTestSupport.connectDataLoader(activity, "QuickPickerTest"));
        final AbstractDateView pastView = shownPage().findDateView(past);
        pastView.performClick();
        assertTrue(pastView.isSelected());
        // Zero from `arcAlpha` means no blue pixels yet, so this waits until the loaded arc has
        // been drawn.
        assertTrue(MonthTestSupport.waitFor(() -> arcAlpha(pastView) > 0));
        assertEquals(activity.getResources().getInteger(R.integer.past_event_alpha_level), arcAlpha(pastView));
    }

    /** The alpha that most of the arc's pixels have: it is the only thing of the day drawn in blue. */
    private static int arcAlpha(AbstractDateView dateView) {
        // The view is drawn at its real size into a real bitmap, which needs the native graphics
        // mode set on the test.
        final Bitmap bitmap = Bitmap.createBitmap(dateView.decorationView.getWidth(),
                dateView.decorationView.getHeight(), Bitmap.Config.ARGB_8888);
        dateView.decorationView.draw(new Canvas(bitmap));
        final int[] counts = new int[256];
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                final int pixel = bitmap.getPixel(x, y);
                // A pixel counts as arc when blue exceeds red by more than 80, so a pixel with red
                // 30 and blue 200 counts.
                if (Color.blue(pixel) > Color.red(pixel) + 80) {
                    counts[Color.alpha(pixel)]++;
                }
            }
        }
        // This picks the alpha value held by the most arc pixels. Index 0 is only the starting
        // point and ties keep the lower alpha; with no arc pixels the result stays 0.
        int alpha = 0;
        for (int a = 1; a < 256; a++) {
            if (counts[a] > counts[alpha]) {
                alpha = a;
            }
        }
        return alpha;
    }
}
