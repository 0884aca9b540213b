/*
 * Draws a day cell as two concentric circles, with a 24-hour dial of coloured arcs for timed
 * events and up to three short coloured bars for all-day events. updateInstances turns the day's
 * instances into TimeOfDayArc and AllDaySquare lists through populateArcs. bind then runs
 * applyStyle, which picks paints and alpha from the palette, temporal status and selection, and
 * computes circle radii, the arc oval and the bar positions. draw reads only these precomputed
 * fields. Bar positions are set only in applyStyle, so a new instance list needs another bind
 * before its bars have coordinates, and both lists are Parcelable so they survive state save and
 * restore.
 */
package com.garrobex.calendar.ui.oldmonth.dayofmonth;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.calendar.dataloader.cache.instances.DailyInstances;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class CircularDecorator extends DayDecorator {
    private final Context mContext;
    /**
     * Oval for the event arcs: it is inset by the content margin from the view width and from the
     * content height, so it need not be a square.
     */
    private RectF arcBounds = new RectF();
    private ArrayList<TimeOfDayArc> timeOfDayArcs = new ArrayList<TimeOfDayArc>();
    private ArrayList<AllDaySquare> allDaySquares = new ArrayList<AllDaySquare>();
    private Paint innerPaint;
    private Paint outerPaint;
    private int size;
    private int centerX;
    private int centerY;
    private int innerRadius;
    private int outerRadius;
    /**
     * Vertical position shared by every all-day bar; layoutSquares sets both top and bottom to it,
     * so each bar is a horizontal line.
     */
    private float squareY;
    /**
     * Alpha for arcs outside the in-progress case and for every bar; applyStyle sets it from
     * temporal status and selection.
     */
    private int alpha;
    /**
     * Copy of the bound temporal status; 0, 1 and 2 pick the future, today and past styles, and
     * only 1 makes drawArcs fade arcs by the current time.
     */
    private int temporalStatus;

    public CircularDecorator(Context context) {
        super();
        mContext = context;
    }

    @Override
    public void updateInstances(DailyInstances instances) {
        // Clearing first means a null instance list leaves the day with no arcs or bars; otherwise
        // populateArcs replaces both lists outright.
        timeOfDayArcs.clear();
        allDaySquares.clear();
        if (instances != null) {
            // The day of month and the user's time zone decide which part of a multi-day event
            // falls on this day.
            populateArcs(
                    this,
                    instances.getInstances(true),
                    getDateKey().getDay(),
                    UserTimezone.getCurrentOrCreate(mContext).getTimeZone());
        }
        // size is reset to -1 and gets the view size back only when applyStyle runs again, which
        // is also when the new bars are laid out.
        size = -1;
    }

    /**
     * Enum names are the Bundle keys, so renaming a constant makes restore fall back to empty
     * lists for state saved under the old name.
     */
    private enum BundleKey {
        ALL_DAY_SQUARES,
        TIME_OF_DAY_ARCS
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelableArrayList(String.valueOf(BundleKey.TIME_OF_DAY_ARCS), timeOfDayArcs);
        state.putParcelableArrayList(String.valueOf(BundleKey.ALL_DAY_SQUARES), allDaySquares);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {

        // A missing key empties the list; a present key replaces the list object with the restored
        // one, including the saved bar coordinates and arc alphas.
        if (savedState.containsKey(String.valueOf(BundleKey.TIME_OF_DAY_ARCS))) {
            timeOfDayArcs = savedState.getParcelableArrayList(String.valueOf(BundleKey.TIME_OF_DAY_ARCS));
        } else {
            timeOfDayArcs.clear();
        }
        if (savedState.containsKey(String.valueOf(BundleKey.ALL_DAY_SQUARES))) {
            allDaySquares = savedState.getParcelableArrayList(String.valueOf(BundleKey.ALL_DAY_SQUARES));
        } else {
            allDaySquares.clear();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Draw circles
        canvas.drawCircle(centerX, centerY, outerRadius, outerPaint);
        // The inner circle is painted over the outer one, and arcs and then bars are drawn last so
        // they lie on top of both circles.
        canvas.drawCircle(centerX, centerY, innerRadius, innerPaint);

        drawArcs(canvas);
        drawSquares(canvas);
    }

    @Override
    protected boolean isClipped() {
        return false;
    }

    /**
     * Runs from bind after the base class has copied the view's state; it must run before draw,
     * since every field draw reads is set here.
     */
    @Override
    protected void applyStyle(Context context) {
        float contentMargin;
        int eventCircleHeight;
        DayOfMonthPalette style = getStyle();
        final boolean selected = isSelected();
        // Pick the outer circle paint
        if (selected) {
            outerPaint = style.eventFillPaint;
        } else {
            // setColor writes into the palette's shared Paint, so this colour stays on
            // todayBusyFillPaint for anything else that uses it.
            outerPaint = style.todayBusyFillPaint;
            outerPaint.setColor(style.unselectedBackgroundColor);
        }
        // Pick the inner circle paint and event alpha by temporal status
        boolean today = false;
        // A past day uses pastEventAlpha only when not selected; an unknown status leaves
        // innerPaint and alpha as the previous bind left them.
        temporalStatus = getTemporalStatus();
        switch (temporalStatus) {
            case 0:
                innerPaint = style.futureCirclePaint;
                alpha = style.currentEventAlpha;
                if (selected) {
                    outerPaint.setColor(style.futureColor);
                }
                break;
            case 1:
                innerPaint = style.todayCirclePaint;
                alpha = style.currentEventAlpha;
                today = true;
                if (selected) {
                    outerPaint.setColor(style.todayColor);
                }
                break;
            case 2:
                innerPaint = style.pastCirclePaint;
                if (selected) {
                    outerPaint.setColor(style.pastColor);
                    alpha = style.currentEventAlpha;
                } else {
                    alpha = style.pastEventAlpha;
                }
                break;
            default:
                break;
        }
        float eventRingThicknessOuter;
        float outerMarginHeight;
        // Today uses its own border widths and content margin; every other status, including an
        // unknown one, uses the general and busy values.
        if (today) {
            eventRingThicknessOuter = style.todayCircleOutlineBorder;
            outerMarginHeight = style.todayCircleFilledBorder;
            contentMargin = style.todayContentMargin;
        } else {
            eventRingThicknessOuter = style.circleOutlineBorder;
            outerMarginHeight = style.circleFilledBorder;
            contentMargin = style.busyContentMargin;
        }
        size = getViewSize();
        eventCircleHeight = getContentHeight();
        // Both centre coordinates and both radii come from half the view width, while arcBounds
        // uses the content height; size 100 with outline border 6 and filled border 2 gives centre
        // (50, 50), innerRadius 44 and outerRadius 48.
        float widthAdvance = (float) size / 2.0f;
        float heightAdvance = (float) size / 2.0f;
        centerX = (int) heightAdvance;
        centerY = (int) widthAdvance;
        innerRadius = (int) (heightAdvance - eventRingThicknessOuter);
        outerRadius = (int) (heightAdvance - outerMarginHeight);
        // With size 100, content height 90 and margin 5 the oval is (5, 5, 95, 85).
        arcBounds.set(contentMargin, contentMargin, (float)size - contentMargin, ((float) eventCircleHeight - contentMargin));
        // Bars sit at 70% of the content height, 63 for a height of 90; layoutSquares needs
        // squareY and size set first.
        squareY = (float) eventCircleHeight * 0.7f;
        layoutSquares();
    }

    /**
     * Centres the bars on size / 2 with busySquareSpacing between neighbours. With size 100, bar
     * size 10 and spacing 4, one bar spans 45 to 55; two start at 38, giving 38 to 48 and 52 to
     * 62; three start at 31, giving 31 to 41, 45 to 55 and 59 to 69.
     */
    private void layoutSquares() {
        int allDaySquareCount = allDaySquares.size();
        if (allDaySquareCount > 0) {
            DayOfMonthPalette style = getStyle();
            int todaySquareSize = style.busySquareSize;
            int todaySquareSpacing = style.busySquareSpacing;
            float start;
            if (allDaySquareCount == 1) {
                AllDaySquare square = allDaySquares.get(0);
                square.left = (size / 2.f) - ((float)todaySquareSize / 2.f);
                square.top = squareY;
                square.right = square.left + (float)todaySquareSize;
                square.bottom = squareY;
            } else {
                if (allDaySquareCount == 2) {
                    start = (float)size / 2.f - (float)todaySquareSpacing / 2.f - (float)todaySquareSize;
                } else {
                    start = ((float)size / 2.f) - ((float)todaySquareSize * 1.5f) - (float)todaySquareSpacing;
                }
                for (AllDaySquare square : allDaySquares) {
                    square.left = start;
                    square.top = squareY;
                    square.right = square.left + (float)todaySquareSize;
                    square.bottom = squareY;
                    // The next bar starts one spacing after this bar's right edge.
                    start = square.right + (float)todaySquareSpacing;
                }
            }
        }
    }

    /**
     * Uses the palette's shared thermometerArcPaint and changes only its colour and alpha, so
     * stroke width, cap and style are whatever the palette or another decorator last set.
     */
    private void drawArcs(Canvas canvas) {
        DayOfMonthPalette style = getStyle();
        int currentAlpha = style.currentEventAlpha;
        int pastAlpha = style.pastEventAlpha;
        Paint arcPaint = style.thermometerArcPaint;
        // On the in-progress day each arc's alpha depends on the current time; on other days all
        // arcs share the alpha from applyStyle.
        if (isInProgress()) {
            GregorianCalendar now = new GregorianCalendar();
            // Minute of day from a calendar in the JVM default time zone; at 14:30 it is 870, so
            // an arc ending at minute 840 gets pastAlpha and one ending at 900 gets currentAlpha.
            int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            for (TimeOfDayArc arc : timeOfDayArcs) {
                // The paint takes the arc's colour, then arc.alpha, which depends on whether the
                // event ended before now.
                arcPaint.setColor(arc.color);
                if (m >= arc.endMinute) {
                    // The chosen alpha is stored on the arc itself, so onSaveInstanceState saves
                    // it too.
                    arc.alpha = pastAlpha;
                } else {
                    arc.alpha = currentAlpha;
                }
                arcPaint.setAlpha(arc.alpha);
                canvas.drawArc(arcBounds, arc.startAngle, arc.sweepAngle, false, arcPaint);
            }
        } else {
            for (TimeOfDayArc arc : timeOfDayArcs) {
                // setARGB replaces the whole colour, dropping any alpha in arc.color in favour of
                // the decorator's alpha.
                arcPaint.setARGB(alpha, Color.red(arc.color), Color.green(arc.color), Color.blue(arc.color));
                canvas.drawArc(arcBounds, arc.startAngle, arc.sweepAngle, false, arcPaint);
            }
        }
    }

    private boolean isInProgress() {
        return temporalStatus == 1;
    }

    /**
     * Each bar is a line from left to right at squareY, so its thickness comes from
     * busySquarePaint's stroke width. A selected day draws all bars in selectedColor, otherwise
     * each bar keeps its event colour; both use the alpha from applyStyle.
     */
    private void drawSquares(Canvas canvas) {
        DayOfMonthPalette style = getStyle();
        Paint squarePaint = style.busySquarePaint;
        if (isSelected()) {
            squarePaint.setARGB(alpha, Color.red(style.selectedColor), Color.green(style.selectedColor), Color.blue(style.selectedColor));
            for (AllDaySquare square : allDaySquares) {
                canvas.drawLine(square.left, square.top, square.right, square.bottom, squarePaint);
            }
        } else {
            for (AllDaySquare square : allDaySquares) {
                squarePaint.setARGB(alpha, Color.red(square.color), Color.green(square.color), Color.blue(square.color));
                canvas.drawLine(square.left, square.top, square.right, square.bottom, squarePaint);
            }
        }
    }

    /**
     * Builds the arcs and bars for one day and replaces both lists on the decorator. Instances are
     * map keys, so one equal to an instance already seen is skipped. Results come from
     * HashMap.values(), so their order, and so which overlapping arc is painted last, need not
     * follow the input order.
     */
    public static void populateArcs(CircularDecorator decorator, List<AbstractInstance> instances, int dayOfMonth, TimeZone targetTimezone) {
        final GregorianCalendar cal = new GregorianCalendar();
        Map<AbstractInstance, TimeOfDayArc> arcs = new HashMap<>();
        Map<AbstractInstance, AllDaySquare> squares = new HashMap<>();
        Set<Integer> squareColours = new HashSet<>();    // Unique colours of square per day
        for (AbstractInstance instance : instances) {
            if (!arcs.containsKey(instance) && !squares.containsKey(instance)) {
                if (instance.isAllDay()) {
                    // At most three bars, one per distinct effective colour; a later all-day event
                    // whose colour is already shown, or that comes after three colours, adds
                    // nothing.
                    if (!squareColours.contains(instance.getEffectiveColour()) && squareColours.size() < 3) {
                        AllDaySquare square = new AllDaySquare();
                        square.color = instance.getEffectiveColour();
                        squareColours.add(instance.getEffectiveColour());
                        squares.put(instance, square);
                    }
                } else {
                    int startMinute = -1, endMinute = -1;
                    // setTimeZone after setTimeInMillis keeps the instant and recomputes the day
                    // of month in the target zone; the reused cal gets a new time on each pass.
                    cal.setTimeInMillis(instance.getStartMillis());
                    cal.setTimeZone(targetTimezone);
                    int startDay = cal.get(Calendar.DAY_OF_MONTH);
                    GregorianCalendar endCal = new GregorianCalendar();
                    endCal.setTimeInMillis(instance.getEndMillis());
                    endCal.setTimeZone(targetTimezone);
                    int endDay = endCal.get(Calendar.DAY_OF_MONTH);
                    // Same day uses the instance's own minutes; starting on this day runs to
                    // minute 1440; ending on this day runs from minute 0; any other span covers
                    // the whole day.
                    if (startDay == endDay) {
                        startMinute = instance.getStartMinute();
                        endMinute = instance.getEndMinute();
                        int minLength = 15; // Minimum length of a visual time arc
                        int length = endMinute - startMinute;
                        // Short events are stretched to 15 minutes so the arc stays visible: 600
                        // to 605 becomes 600 to 615, a 3.75 degree sweep.
                        if (length < minLength) {
                            endMinute = startMinute + minLength;
                        }
                    } else {
                        if (startDay == dayOfMonth) {
                            startMinute = instance.getStartMinute();
                            endMinute = 1440;
                        } else {
                            if (endDay == dayOfMonth) {
                                // An event ending on this day exactly at minute 1440 gives no arc
                                // here, leaving startMinute at -1.
                                if (instance.getEndMinute() != 1440) {
                                    startMinute = 0;
                                    endMinute = instance.getEndMinute();
                                }
                            } else {
                                startMinute = 0;
                                endMinute = 1440;
                            }
                        }
                    }
                    // -1 marks the case above that yields no arc.
                    if (startMinute != -1) {
                        TimeOfDayArc arc = new TimeOfDayArc();
                        arc.endMinute = endMinute;
                        // 1440 minutes map to 360 degrees, and the -90 offset puts minute 0 at the
                        // top, since Canvas angles run clockwise from 3 o'clock; minute 360 gives
                        // 0 degrees and a whole day sweeps 360.
                        arc.startAngle = ((float) startMinute / 1440f) * 360f - 90f;
                        arc.sweepAngle = ((endMinute - startMinute) / 1440f) * 360f;
                        arc.color = instance.getEffectiveColour();
                        arcs.put(instance, arc);
                    }
                }
            }
        }
        // Bar positions stay zero until layoutSquares runs in applyStyle.
        decorator.timeOfDayArcs = new ArrayList<>(arcs.values());
        decorator.allDaySquares = new ArrayList<>(squares.values());
    }

    /**
     * One all-day bar: its event colour plus the line ends set by layoutSquares; writeToParcel and
     * the Parcel constructor use the same field order, which the format depends on.
     */
    public static class AllDaySquare implements Parcelable {
        public int color;
        public float left;
        public float top;
        public float right;
        public float bottom;

        AllDaySquare() {
            super();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(color);
            dest.writeFloat(left);
            dest.writeFloat(top);
            dest.writeFloat(right);
            dest.writeFloat(bottom);
        }

        private AllDaySquare(Parcel source) {
            super();
            color = source.readInt();
            left = source.readFloat();
            top = source.readFloat();
            right = source.readFloat();
            bottom = source.readFloat();
        }

        /**
         * Rebuilds bars for getParcelableArrayList in onRestoreInstanceState.
         */
        public static final Parcelable.Creator<AllDaySquare> CREATOR
                = new Parcelable.Creator() {
            public AllDaySquare createFromParcel(Parcel in) {
                return new AllDaySquare(in);
            }

            public AllDaySquare[] newArray(int size) {
                return new AllDaySquare[size];
            }
        };
    }

    /**
     * One timed-event arc in Canvas degrees, keeping its end minute for the past check in
     * drawArcs; alpha is set only while drawing the in-progress day. Fields are written and read
     * in the same order.
     */
    public static class TimeOfDayArc implements Parcelable {
        public int alpha;
        public int color;
        public long endMinute;
        public float startAngle;
        public float sweepAngle;

        TimeOfDayArc() {
            super();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(alpha);
            dest.writeInt(color);
            dest.writeLong(endMinute);
            dest.writeFloat(startAngle);
            dest.writeFloat(sweepAngle);
        }

        private TimeOfDayArc(Parcel source) {
            super();
            alpha = source.readInt();
            color = source.readInt();
            endMinute = source.readLong();
            startAngle = source.readFloat();
            sweepAngle = source.readFloat();
        }

        public static final Parcelable.Creator<TimeOfDayArc> CREATOR
                = new Parcelable.Creator() {
            public TimeOfDayArc createFromParcel(Parcel in) {
                return new TimeOfDayArc(in);
            }

            public TimeOfDayArc[] newArray(int size) {
                return new TimeOfDayArc[size];
            }
        };
    }
}
