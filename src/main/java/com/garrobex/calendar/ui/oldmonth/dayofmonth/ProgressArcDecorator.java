/*
 * Draws a day cell as a filled circle with a progress ring whose filled sweep comes from
 * CircularThermometerDecoration.computeSweepAngle over the day's instances, plus a full extra ring
 * when that result flags an all-day event. applyStyle, run from bind, sets the circle geometry and
 * the start and end times of the day. updateInstances passes those times and the instances to
 * computeSweepAngle and keeps the result for draw. updateInstances must follow a bind, and draw
 * needs updateInstances first because progress starts out null.
 */
package com.garrobex.calendar.ui.oldmonth.dayofmonth;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Pair;

import com.garrobex.calendar.dataloader.cache.instances.DailyInstances;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.month.decoration.ArcDrawer;
import com.garrobex.calendar.ui.month.decoration.busyness.CircularThermometerDecoration;

import java.util.Calendar;

public class ProgressArcDecorator extends DayDecorator {
    private Paint innerPaint;
    private Paint outerPaint;
    private int size;
    private int centerX;
    private int centerY;
    private int innerRadius;
    private int outerRadius;
    private int temporalStatus;
    private int contentHeight;
    /**
     * Filled sweep in degrees and whether an all-day event is present; a sweep of 360 or more
     * draws the ring fully filled.
     */
    private Pair<Integer, Boolean> progress;
    /**
     * Window of this day passed to computeSweepAngle; zero until applyStyle has run.
     */
    private long startMillis;
    private long endMillis;

    public ProgressArcDecorator() {

    }

    @Override
    public void updateInstances(DailyInstances instances) {
        if (instances == null) {
            // Null instances give an empty ring and no all-day ring.
            progress = Pair.create(0, false);
        } else {
            progress = CircularThermometerDecoration.computeSweepAngle(
                    instances.getInstances(true), startMillis, endMillis);
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Nothing is saved; progress is rebuilt by the next updateInstances.
        return null;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {

    }

    @Override
    public void draw(Canvas canvas) {
        DayOfMonthPalette style = getStyle();

        // Draw circle
        canvas.drawCircle(centerX, centerY, outerRadius - 1, outerPaint);

        // Ring geometry from innerRadius and the view width: size 100 with innerRadius 40 gives
        // outerRadiusCentre 80, innerRadiusCentre 10 and arcRadius 90, which go to
        // ArcDrawer.drawRingArc as given.
        int outerRadiusCentre = innerRadius * 2;
        int innerRadiusCentre = (size - outerRadiusCentre) / 2;
        int arcRadius = outerRadiusCentre + innerRadiusCentre;

        int greyArc = progress.first.intValue();
        boolean hasAllDayEvent = progress.second.booleanValue();
        float ringThicknessBW = style.thermometerTimeStrokeWidth;

        // The unfilled remainder is skipped once the sweep reaches 360; for a sweep of 90 it is
        // passed 90 and the remaining 270.
        boolean isArcCompleted = greyArc >= 360;

        final Paint arcPaint = style.thermometerArcPaint;
        // Cap, width and colour are set on the palette's shared thermometerArcPaint and stay set
        // after draw, which also reaches CircularDecorator.drawArcs since that changes only colour
        // and alpha.
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(ringThicknessBW);
        if (!isArcCompleted) {
            arcPaint.setColor(style.thermometerEmptyColor);
            ArcDrawer.drawRingArc(canvas, arcPaint, arcRadius, arcRadius, greyArc, 360 - greyArc, innerRadiusCentre,
                    innerRadiusCentre, 0, 0);
        }
        // The filled part is drawn after the remainder so it lies on top.
        arcPaint.setColor(style.thermometerFillColor);
        // draw the filled arc
        ArcDrawer.drawRingArc(canvas, arcPaint, arcRadius, arcRadius, 0, greyArc, innerRadiusCentre,
                innerRadiusCentre, 0, 0);
        // The all-day ring spans 360 with its position arguments shifted by the progress stroke
        // width.
        if (hasAllDayEvent) {
            float ringThicknessAllDay = style.thermometerAllDayStrokeWidth;
            arcPaint.setStrokeWidth(style.thermometerAllDayStrokeWidth);
            arcPaint.setColor(style.thermometerAllDayColor);
            // draw the all day arc
            ArcDrawer.drawRingArc(canvas, arcPaint, arcRadius, arcRadius, 0, 360, innerRadiusCentre
                    + (int) ringThicknessBW, innerRadiusCentre + (int) ringThicknessBW,
                    (int) ringThicknessBW, (int) ringThicknessBW);
        }
    }

    @Override
    protected boolean isClipped() {
        return false;
    }

    @Override
    protected void applyStyle(Context context) {
        DayOfMonthPalette style = getStyle();
        final boolean selected = isSelected();
        // Pick the outer circle paint
        if (selected) {
            // As in CircularDecorator, the chosen palette Paint is recoloured in place.
            outerPaint = style.eventFillPaint;
        } else {
            outerPaint = style.todayBusyFillPaint;
            outerPaint.setColor(style.unselectedBackgroundColor);
        }
        // Pick the inner circle paint by temporal status
        boolean today = false;
        temporalStatus = getTemporalStatus();
        switch (temporalStatus) {
            case 0:
                innerPaint = style.futureCirclePaint;
                if (selected) {
                    outerPaint.setColor(style.futureColor);
                }
                break;
            case 1:
                innerPaint = style.todayCirclePaint;
                today = true;
                if (selected) {
                    outerPaint.setColor(style.todayColor);
                }
                break;
            case 2:
                innerPaint = style.pastCirclePaint;
                if (selected) {
                    outerPaint.setColor(style.pastColor);
                }
                break;
            default:
                break;
        }
        // Today uses its own border widths; any other status uses the general ones.
        float eventRingThicknessOuter;
        float outerMarginHeight;
        if (today) {
            eventRingThicknessOuter = style.todayCircleOutlineBorder;
            outerMarginHeight = style.todayCircleFilledBorder;
        } else {
            eventRingThicknessOuter = style.circleOutlineBorder;
            outerMarginHeight = style.circleFilledBorder;
        }
        size = getViewSize();
        contentHeight = getContentHeight();
        float widthAdvance = (float) size / 2.0f;
        float heightAdvance = (float) contentHeight / 2.0f;

        // The x centre comes from half the width and the y centre from half the content height.
        // Size 100 with height 90 gives (50, 45).
        centerX = (int) widthAdvance;
        centerY = (int) heightAdvance;
        // Radii come from half the content height: height 90 with outline border 5 gives
        // innerRadius 40.
        innerRadius = (int) (heightAdvance - eventRingThicknessOuter);
        outerRadius = (int) (heightAdvance - outerMarginHeight);

        // startMillis is the time of the calendar built for this date key and endMillis the same
        // calendar after setToEndOf for the day of month; updateInstances uses this window.
        final Calendar cal = UserTimezone.calendarForDateKey(context, getDateKey());
        startMillis = cal.getTimeInMillis();
        UserTimezone.setToEndOf(cal, Calendar.DAY_OF_MONTH);
        endMillis = cal.getTimeInMillis();

    }
}
