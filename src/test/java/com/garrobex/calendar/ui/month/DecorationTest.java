/*
 * Checks two things about month-view date decorations. First, each configuration name maps to the
 * decoration class the factory builds, and an unknown name maps to nothing. Second, a grid week
 * row draws a second text under the day number only while the lunar calendar preference is on. The
 * labels helper writes that preference and builds a new activity and week row on each call, so its
 * two calls share no view. It then draws one day's decoration view onto a bitmap canvas and
 * returns every string the shadow canvas recorded, so the test compares plain lists of drawn
 * texts.
 */
package com.garrobex.calendar.ui.month;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.ui.month.decoration.DateDecorationView;
import com.garrobex.calendar.ui.month.decoration.background.CircleBackgroundDecoration;
import com.garrobex.calendar.ui.month.decoration.background.SelectionBarDecoration;
import com.garrobex.calendar.ui.month.decoration.busyness.BusynessDecoration;
import com.garrobex.calendar.ui.month.decoration.busyness.CircularThermometerDecoration;
import com.garrobex.calendar.ui.month.decoration.label.LunarDateDecoration;
import com.garrobex.calendar.ui.month.decoration.label.ThemedLabelDecoration;
import com.garrobex.calendar.ui.month.decoration.outline.SimpleDateOutline;
import com.garrobex.calendar.ui.month.grid.GridCommonData;
import com.garrobex.calendar.ui.month.grid.GridMonthWeekView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.List;

/** Date decorations: the names a month view's configuration uses, and the lunar date labels. */
@RunWith(RobolectricTestRunner.class)
public class DecorationTest {

    @Test
    public void configurationNamesBuildTheirDecorators() {
        // Each name is checked against its expected class with instanceof. An unrecognised name
        // such as Sparkles is expected to give null rather than some default decoration.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(DateDecorationView.createDecorator(activity, "LegacyBusyIndicator") instanceof BusynessDecoration);
        assertTrue(DateDecorationView.createDecorator(activity, "circularthermometer") instanceof CircularThermometerDecoration);
        assertTrue(DateDecorationView.createDecorator(activity, "GridScheduleBackground") instanceof SelectionBarDecoration);
        assertTrue(DateDecorationView.createDecorator(activity, "SimpleCircleBackground") instanceof CircleBackgroundDecoration);
        assertTrue(DateDecorationView.createDecorator(activity, "SimpleDateOutline") instanceof SimpleDateOutline);
        assertTrue(DateDecorationView.createDecorator(activity, "GridLunarDateLabel") instanceof ThemedLabelDecoration);
        assertTrue(DateDecorationView.createDecorator(activity, "LunarDateLabel") instanceof LunarDateDecoration);
        assertNull(DateDecorationView.createDecorator(activity, "Sparkles"));
    }

    /**
     * Returns the texts drawn by the decoration view of one day cell, in the order the shadow
     * canvas recorded them.
     */
    private static List<String> labels(boolean lunar) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit() writes synchronously, so the switch value is stored before the week row below
        // is built.
        Preferences.getSharedPreferences(activity).edit()
                .putBoolean("preferences_lunar_calendar_switch", lunar).commit();
        // Month and week pivots both point at the same day, so the row laid out is the week that
        // contains it.
        final GridMonthWeekView week =
                new GridMonthWeekView(activity, new GridCommonData(activity, (Bundle) null), null, 0, 0);
        week.getData().setMonthPivotDate(new DateKey(2024, 1, 10));
        week.getData().setWeekPivotDate(new DateKey(2024, 1, 10));
        activity.setContentView(week);
        // A width of 1050 gives 150 px per column for seven days, which matches the 150 by 150
        // canvas the single day is drawn into.
        MonthTestSupport.layout(week, 1050, 300);
        final AbstractDateView newYear = week.getDayView(new DateKey(2024, 1, 10));
        final Canvas canvas = new Canvas(Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888));
        newYear.decorationView.draw(canvas);
        // The legacy canvas shadow keeps a history of text draws, which the loop below reads back
        // one event at a time.
        final ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    @Test
    public void theLunarDateIsDrawnUnderTheDayOnlyWhileTheSettingIsOn() {
        // With the switch off, only the day number "10" is drawn. With it on, exactly two texts
        // appear: the number and a lunar label that must not be empty.
        final List<String> off = labels(false);
        assertEquals(1, off.size());
        assertEquals("10", off.get(0));

        final List<String> on = labels(true);
        assertEquals(2, on.size());
        assertTrue(on.contains("10"));
        for (String text : on) {
            if (!"10".equals(text)) {
                // 10 February 2024 is the first day of the first lunar month.
                assertNotEquals("", text);
            }
        }
    }
}
