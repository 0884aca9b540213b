/*
 * Draws a day's busyness onto a quick-picker date cell: a ring whose colours depend on selection
 * and on whether the day is past, today or future, short bars for all-day events, and arcs outside
 * the ring for timed events, where the minutes of the day map onto a full circle. Each draw works
 * out the day state, picks shared paints from Styles, fits the ring square into the cell (cached
 * by size), then builds one Mark per event and draws them in order. The paints in Styles are
 * shared by every mark, so each Mark sets colour and then alpha on its paint right before drawing.
 */
package com.garrobex.calendar.ui.month.decoration.busyness;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.R;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.month.AbstractDateView;
import com.garrobex.calendar.ui.month.decoration.ArcDrawer;
import com.garrobex.calendar.ui.month.decoration.indicator.IndicatorDecoration;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerCommonData;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerDateView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A date view decoration that adds busyness indicators to a quick picker date view:
 *
 * <ul>
 *     <li>A ring around the date, coloured by whether the day is past, today or in the future.</li>
 *     <li>Up to 3 coloured squares for the day's all-day events.</li>
 *     <li>A coloured arc around the ring for each timed event, covering the part of the day
 *     that the event takes.</li>
 * </ul>
 */
public class BusynessDecoration extends IndicatorDecoration {
    /**
     * Paints, colours and sizes are read once from resources; the paints are recoloured during
     * drawing, so their current colour is whatever the last user set.
     */
    private final Styles styles;

    /**
     * Square the ring is drawn in. It is reused across draws and recomputed only when the cached
     * width, height or size below change.
     */
    private final Rect bounds = new Rect();

    /**
     * Inputs of the last bounds computation. They start at 0, so the first draw at any non-zero
     * size computes bounds.
     */
    private int cachedWidth;
    private int cachedHeight;
    private int cachedSize;

    /**
     * Ring bounds grown by the arc spacing. Every ArcMark holds this same instance rather than a
     * copy, so it is set in draw before the marks are built and drawn.
     */
    private RectF arcBounds;

    public BusynessDecoration(Context context) {
        super(context);

        styles = new Styles(context);

        arcBounds = new RectF();
    }

    /**
     * Only quick-picker date views are decorated; other date views draw nothing. The
     * selection-dependent fill goes down first, the day-state ring on top of it, then the event
     * marks over both.
     */
    @Override
    protected void draw(Canvas canvas, int width, int height) {
        DayState dayState = getDayState();

        boolean isSelected = isSelected();
        Paint selectedPaint = getDayPaint(isSelected, dayState);
        Paint indicatorPaint = getIndicatorPaint(dayState);
        // Alpha for all-day bars and the starting alpha for arcs; arcs on the current date replace
        // it in createArc.
        int markAlpha = getMarkAlpha(isSelected, dayState);

        AbstractDateView dateView = getDateView();
        if (dateView instanceof QuickPickerDateView) {
            QuickPickerCommonData quickPickerCommonData = (QuickPickerCommonData) dateView
                    .getCommonData();
            // The ring leaves arcSpacing on every side so the arcs drawn outside it stay within
            // the cell's square dimension; e.g. a square dimension of 48 with arcSpacing 4 gives a
            // 40 ring.
            int squareDimension = quickPickerCommonData.getDateViewSquareDimension() -
                styles.arcSpacing * 2;

            // Only recalculate square bounds if necessary.
            if (width != cachedWidth || height != cachedHeight || squareDimension != cachedSize) {
                // Writes the fitted square into bounds; skipping this when nothing changed avoids
                // recomputing it on every frame.
                fitSquareWithInset(bounds, width, height, squareDimension);

                cachedWidth = width;
                cachedHeight = height;
                cachedSize = squareDimension;
            }

            // Both calls draw a full 360 degree ring over the same bounds: first with the fill
            // paint from getDayPaint, then with the stroke paint coloured by day state.
            ArcDrawer.drawRingArc(canvas, selectedPaint, bounds.right, bounds.bottom, 0, 360,
                    bounds.left, bounds.top, 0, 0);
            ArcDrawer.drawRingArc(canvas, indicatorPaint, bounds.right, bounds.bottom, 0, 360,
                    bounds.left, bounds.top, 0, 0);

            // Grows the ring bounds outward by arcSpacing on each side, so the arcs form a
            // concentric ring outside the date circle.
            arcBounds.set(
                    bounds.left - styles.arcSpacing,
                    bounds.top - styles.arcSpacing,
                    bounds.right + 0 + styles.arcSpacing,
                    bounds.bottom + 0 + styles.arcSpacing
            );

            // Marks are rebuilt on every draw from the current instances; bars come first in the
            // list, so arcs are drawn over them.
            List<Mark> marks = buildMarks(width, height, isSelected, markAlpha);
            for (Mark mark : marks) {
                mark.draw(canvas);
            }
        }
    }

    /**
     * Collects one bar per distinct all-day colour (at most 3) and one arc per distinct timed
     * instance. With no instances it returns an empty list, so draw paints only the ring.
     */
    private List<Mark> buildMarks(int width, int height, boolean isSelected, int markAlpha) {
        List<AbstractInstance> instances = getInstances();
        List<Mark> marks;
        if (instances.size() == 0) {
            marks = new ArrayList<>();
        } else {
            DateKey date = getDateView().getData().getDate();
            // Day of month of this cell; createArc compares it with the day of month of each
            // instance's start and end to choose which part of the day to cover.
            int day = date.getDay();

            Context context = getContext();
            UserTimezone currentOrCreate = UserTimezone.getCurrentOrCreate(context);
            // Event times are read as days of the month in the user's chosen time zone.
            TimeZone tz = currentOrCreate.getTimeZone();

            Map<AbstractInstance, Mark> arcMarks = new HashMap<>();
            // Keyed by effective colour, so several all-day events of the same colour share one
            // bar.
            Map<Integer, Mark> squareMarks = new HashMap<>();

            for (AbstractInstance instance : instances) {
                if (instance.isAllDay()) {
                    // A colour gets a bar only while fewer than 3 exist, and later new colours are
                    // dropped; e.g. colours red, red, blue, green, yellow give bars for red, blue
                    // and green.
                    if (!squareMarks.containsKey(instance.getEffectiveColour()) &&
                            squareMarks.size() < 3) {
                        SquareMark mark = new SquareMark();
                        // On a selected day every bar uses the selected colour, though bars are
                        // still counted per distinct event colour.
                        mark.colour = isSelected ? styles.selectedColour :
                                instance.getEffectiveColour();
                        mark.alpha = markAlpha;
                        squareMarks.put(instance.getEffectiveColour(), mark);
                    }
                } else {
                    // The lookup relies on AbstractInstance's equals and hashCode, so an instance
                    // equal to one already seen adds no second arc.
                    if (!arcMarks.containsKey(instance)) {
                        ArcMark mark = createArc(instance, tz, day, markAlpha);
                        // createArc returns null when an event that began on another day has an
                        // end minute of 1440; such an event adds no arc.
                        if (mark != null) {
                            arcMarks.put(instance, mark);
                        }
                    }
                }
            }

            marks = new ArrayList<>();

            if (squareMarks.size() > 0) {
                // The double cast only retypes the map's values view; the maps were filled with
                // SquareMark and ArcMark alone, so the elements match.
                Collection<SquareMark> squareCollection =
                        (Collection<SquareMark>) (Collection<?>) squareMarks.values();
                // Bars must be positioned before they are drawn; their left-to-right order follows
                // HashMap iteration, not instance order.
                layoutMarks(squareCollection, width, height);
                marks.addAll(squareCollection);
            }

            if (arcMarks.size() > 0) {
                Collection<ArcMark> arcCollection =
                        (Collection<ArcMark>) (Collection<?>) arcMarks.values();
                marks.addAll(arcCollection);
            }
        }
        return marks;
    }

    /**
     * Centres 1 to 3 bars horizontally at 70% of the cell height. Example with width 100,
     * squareSize 6 and squareSpacing 4: one bar spans 47 to 53; two span 42 to 48 and 52 to 58;
     * three span 37 to 43, 47 to 53 and 57 to 63, all centred on 50.
     */
    private void layoutMarks(Collection<SquareMark> squareMarks, int width, int height) {
        int count = squareMarks.size();
        float y = height * 0.7f;
        if (count > 0) {
            int squareSize = this.styles.squareSize;
            int squareSpacing = this.styles.squareSpacing;
            if (count == 1) {
                SquareMark mark = squareMarks.iterator()
                        .next();
                mark.startX = width / 2f - squareSize / 2f;
                mark.startY = y;
                mark.stopX = mark.startX + squareSize;
                mark.stopY = y;
            } else {
                float left;
                if (count == 2) {
                    left = width / 2f - squareSpacing / 2f - squareSize;
                } else {
                    // buildMarks caps the bars at 3, so this branch is the three-bar layout.
                    left = width / 2f - squareSize * 1.5f - squareSpacing;
                }

                for (SquareMark mark : squareMarks) {
                    mark.startX = left;
                    mark.startY = y;
                    mark.stopX = mark.startX + squareSize;
                    mark.stopY = y;

                    // The next bar starts one spacing after this bar ends.
                    left = mark.stopX + squareSpacing;
                }
            }
        }
    }

    /**
     * Returns one of two shared fill paints and sets its colour on every call: selected days take
     * the past, today or future colour, and unselected days take the unselected background colour.
     */
    private Paint getDayPaint(boolean isSelected, DayState today) {
        Paint paint;
        if (isSelected) {
            paint = styles.selectedSquarePaint;
            switch (today) {
                case PAST:
                    paint.setColor(styles.pastColour);
                    break;
                case TODAY:
                    paint.setColor(this.styles.todayColour);
                    break;
                default:
                    paint.setColor(this.styles.futureColour);
                    break;
            }
        } else {
            paint = styles.unselectedSquarePaint;
            paint.setColor(styles.unselectedColour);
        }
        return paint;
    }

    /**
     * Picks a ring paint whose colour and stroke width were fixed in Styles; only today's ring has
     * its own stroke width.
     */
    private Paint getIndicatorPaint(DayState today) {
        Paint paint;
        switch (today) {
            case PAST:
                paint = styles.pastRingPaint;
                break;
            case TODAY:
                paint = styles.todayRingPaint;
                break;
            default:
                paint = styles.futureRingPaint;
                break;
        }
        return paint;
    }

    /**
     * Only a selected past day dims its bars to pastAlpha; every other case uses futureAlpha.
     */
    private int getMarkAlpha(boolean isSelected, DayState today) {
        int markAlpha;
        if (today == DayState.PAST && isSelected) {
            markAlpha = styles.pastAlpha;
        } else {
            markAlpha = styles.futureAlpha;
        }
        return markAlpha;
    }

    /**
     * True when this cell's date equals today's date in the user time zone, the same test that
     * gives TODAY in getDayState.
     */
    private boolean isCurrentDate() {
        DateKey currentDate = new DateKey(UserTimezone.newCalendar(getContext()));
        DateKey myDate = getDate();
        return myDate.compareDate(currentDate) == 0;
    }

    /**
     * Treats mins as minutes since midnight on this cell's day: past days have always ended,
     * future days never have, and today is compared with the current clock. Example: at 10:30 now
     * is 630, so an end of 600 has ended and an end of 660 has not.
     */
    private boolean hasEndedBy(int mins) {
        boolean hasEnded = true;

        DayState today = getDayState();
        switch (today) {
            case PAST:
                break;
            case TODAY:
                GregorianCalendar currentTime = new GregorianCalendar();
                int hour = currentTime.get(Calendar.HOUR_OF_DAY);
                int min = currentTime.get(Calendar.MINUTE);
                int nowInMins = (hour * 60) + min;
                // An end minute equal to the current minute counts as ended.
                if (nowInMins < mins) {
                    // now is before the end, so it hasn't ended yet
                    hasEnded = false;
                }
                break;
            default:
                hasEnded = false;
                break;
        }
        return hasEnded;
    }

    /**
     * Compares the cell's date with today's date from a calendar in the user time zone: earlier is
     * PAST, later is FUTURE, equal is TODAY. It is recomputed on each call, so a cell drawn again
     * after midnight changes state.
     */
    private DayState getDayState() {
        DateKey currentDate = new DateKey(UserTimezone.newCalendar(getContext()));
        DateKey myDate = getDate();
        int compare;
        compare = myDate.compareDate(currentDate);
        DayState today;
        if (compare < 0) {
            today = DayState.PAST;
        } else if (compare > 0) {
            today = DayState.FUTURE;
        } else {
            today = DayState.TODAY;
        }
        return today;
    }

    /**
     * Works out which minutes of this cell's day a timed instance covers by comparing the day of
     * month of its start and end in tz with day, then turns those minutes into arc angles. Returns
     * null when there is nothing to draw for this day.
     */
    private ArcMark createArc(AbstractInstance instance, TimeZone tz, int day,
                              int alpha) {
        int defaultStartMin = 0;
        // 1440 minutes make a full day and map to 360 degrees.
        int defaultEndMin = 1440;

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(instance.getStartMillis());
        // Setting the zone after the millis keeps the same instant and changes only how fields are
        // read, so DAY_OF_MONTH is the day in the user's zone.
        cal.setTimeZone(tz);
        int startDay = cal.get(Calendar.DAY_OF_MONTH);

        GregorianCalendar calEnd = new GregorianCalendar();
        calEnd.setTimeInMillis(instance.getEndMillis());
        calEnd.setTimeZone(tz);
        int endDay = calEnd.get(Calendar.DAY_OF_MONTH);

        int startMin;
        int endMin;
        if (startDay == endDay) {
            // Simplest case: starts and ends on the same date
            startMin = instance.getStartMinute();

            // If the end minute is the same as the start, make sure its different by making sure
            // theres a difference of at least 15 minutes between the start and the end
            endMin = Math.max(instance.getEndMinute(), startMin + 15);
        } else if (startDay == day) {
            // Starts today, but ends some other day
            startMin = instance.getStartMinute();
            // Runs to midnight, so the arc goes from the start minute round to the top of the
            // ring.
            endMin = defaultEndMin;
        } else if (endDay == day) {
            // Doesn't start today, but does end today. We can only do this if it ends before 24:00
            if (instance.getEndMinute() == defaultEndMin) {
                return null;
            }
            startMin = defaultStartMin;
            endMin = instance.getEndMinute();
        } else {
            // Middle case: we know the day is somewhere between the instance's start and end days,
            // so just fill the whole day
            startMin = defaultStartMin;
            endMin = defaultEndMin;
        }

        // Minutes of the day map onto a full circle, starting at the top
        ArcMark mark = new ArcMark();
        // Example: an event from 09:00 to 10:00 gives startMin 540 and endMin 600, so startAngle
        // is 540/1440*360-90 = 45 and the sweep is 15 degrees. Android angles run clockwise from 3
        // o'clock, so midnight sits at -90 (top) and noon at 90 (bottom).
        mark.startAngle = startMin / 1440f * 360f - 90f;
        mark.sweepAngle = (endMin - startMin) / 1440f * 360f;
        mark.colour = instance.getEffectiveColour();
        // On the current date each arc is dimmed separately according to whether its end minute
        // has passed, overriding the alpha passed in.
        if (isCurrentDate()) {
            if (hasEndedBy(endMin)) {
                alpha = styles.pastAlpha;
            } else {
                alpha = styles.futureAlpha;
            }
        }
        mark.alpha = alpha;
        // Shares the decoration's arcBounds object, so arcs use the bounds set in the latest draw.
        mark.arcBounds = arcBounds;
        return mark;
    }

    /**
     * Common drawing interface, so draw can render bars and arcs from one list.
     */
    private abstract class Mark {
        public abstract void draw(Canvas canvas);
    }

    /**
     * One all-day bar: a line from (startX, startY) to (stopX, stopY), positioned by layoutMarks
     * and drawn with linePaint.
     */
    private class SquareMark extends Mark {
        public float startX;
        public float startY;
        public float stopX;
        public float stopY;
        public int colour;
        public int alpha;

        @Override
        public void draw(Canvas canvas) {
            // linePaint is shared by all bars. Alpha is set after colour because setColor also
            // replaces the paint's alpha.
            Paint paint = styles.linePaint;
            paint.setColor(colour);
            paint.setAlpha(alpha);
            canvas.drawLine(startX, startY, stopX, stopY, paint);
        }
    }

    /**
     * One timed-event arc in degrees, drawn as a stroke along arcBounds without lines to the
     * centre.
     */
    private class ArcMark extends Mark {
        public RectF arcBounds;
        public float startAngle;
        public float sweepAngle;
        public int colour;
        public int alpha;

        @Override
        public void draw(Canvas canvas) {
            // As with SquareMark, colour is set before alpha on the shared arcPaint.
            Paint paint = styles.arcPaint;
            paint.setColor(colour);
            paint.setAlpha(alpha);
            canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
        }
    }

    /**
     * Where the cell's date falls relative to today in the user time zone.
     */
    private enum DayState {
        PAST, TODAY, FUTURE
    }

    /**
     * Resources read once per decoration; the int casts truncate dimensions to whole pixels.
     */
    private class Styles {
        public final Paint selectedSquarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint unselectedSquarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint futureRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint todayRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint pastRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public final int futureColour;
        public final int todayColour;
        public final int pastColour;
        public final int selectedColour;
        public final int unselectedColour;
        public final int squareSize;
        public final int squareSpacing;
        public final int arcSpacing;
        public final int futureAlpha;
        public final int pastAlpha;

        Styles(Context context) {
            Resources resources = context.getResources();
            futureColour = ContextCompat.getColor(context,
                    R.color.day_of_month_view_future_day_colour);

            todayColour = ContextCompat.getColor(context,
                    R.color.day_of_month_view_today_day_colour);

            pastColour = ContextCompat.getColor(context,
                    R.color.day_of_month_view_past_day_colour);

            selectedColour = ContextCompat.getColor(context,
                    R.color.day_of_month_view_selected_day_colour);

            unselectedColour = ContextCompat.getColor(context,
                    R.color.day_of_month_view_unselected_day_bg_colour);

            squareSize =
                    (int) resources.getDimension(R.dimen.busyness_indicator_square_dimension);
            squareSpacing =
                    (int) resources.getDimension(R.dimen.busyness_indicator_square_spacing);
            arcSpacing =
                    (int) resources.getDimension(R.dimen.busyness_indicator_arc_spacing);

            futureAlpha =
                    resources.getInteger(R.integer.current_and_future_event_alpha_level);

            pastAlpha =
                    resources.getInteger(R.integer.past_event_alpha_level);

            selectedSquarePaint.setStrokeCap(Paint.Cap.BUTT);
            selectedSquarePaint.setStyle(Paint.Style.FILL);

            unselectedSquarePaint.setStrokeCap(Paint.Cap.BUTT);
            unselectedSquarePaint.setStyle(Paint.Style.FILL);

            futureRingPaint.setStrokeCap(Paint.Cap.BUTT);
            futureRingPaint.setStyle(Paint.Style.STROKE);
            futureRingPaint.setColor(futureColour);

            todayRingPaint.setStrokeCap(Paint.Cap.BUTT);
            todayRingPaint.setStyle(Paint.Style.STROKE);
            todayRingPaint.setColor(todayColour);

            pastRingPaint.setStrokeCap(Paint.Cap.BUTT);
            pastRingPaint.setStyle(Paint.Style.STROKE);
            pastRingPaint.setColor(pastColour);

            // The arc stroke is centred on the arcBounds oval, so arcSpacing sets how far outside
            // the ring the arc's centre line runs.
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(resources.getDimension(
                        R.dimen.busyness_indicator_arc_stroke_width));
            arcPaint.setStrokeCap(Paint.Cap.BUTT);

            // Bar thickness equals bar length, so each bar draws as a square, because the default
            // cap adds no length at the ends.
            linePaint.setStrokeWidth(squareSize);

            int circleStrokeWidth =
                (int) resources.getDimension(R.dimen.day_of_month_view_circle_stroke_width);
            int strokeDimensionToday = (int) resources.getDimension(
                R.dimen.day_of_month_view_today_circle_stroke_width);

            int alphaLevel = resources.getInteger(
                    R.integer.busyness_indicator_today_unselected_alpha_level);

            unselectedSquarePaint.setAlpha(alphaLevel);
            selectedSquarePaint.setAlpha(futureAlpha);

            // Past and future rings share the ordinary circle stroke width, while today's ring
            // uses its own width.
            futureRingPaint.setStrokeWidth(circleStrokeWidth);
            todayRingPaint.setStrokeWidth(strokeDimensionToday);
            pastRingPaint.setStrokeWidth(circleStrokeWidth);
        }
    }
}
