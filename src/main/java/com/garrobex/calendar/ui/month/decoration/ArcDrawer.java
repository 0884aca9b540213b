package com.garrobex.calendar.ui.month.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.garrobex.common.ui.util.Preconditions;

/**
 * A utility class to allow drawing of generic arcs.
 */
public final class ArcDrawer {
    /**
     * Shared by every call and rewritten in full before each use, so drawing needs no allocation.
     * Calls must not overlap.
     */
    private static final RectF arcBounds = new RectF();
    /**
     * Only drawFilledArc uses this paint, and it sets the colour and style on every call.
     */
    private static final android.graphics.Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Draw a circular ring arc, inked with the given paint.
     *
     * @param canvas       where to draw
     * @param width        the width of the bounding box
     * @param height       the height of the bounding box
     * @param paint        the paint with which to draw
     * @param startAngle   the angle to begin at
     * @param sweepAngle   the angle to sweep to around
     * @param paddingLeft  inset the left by this many pixels
     * @param paddingTop   inset the top by this many pixels
     * @param paddingRight inset the right by this many pixels
     * @param paddingBot   inset the bottom by this many pixels
     */
    public static void drawRingArc(@NonNull Canvas canvas, @NonNull Paint paint, int width, int height,
            int startAngle, int sweepAngle, int paddingLeft, int paddingTop, int paddingRight, int paddingBot) {
        Preconditions.checkNotNull(canvas);
        Preconditions.checkNotNull(paint);
        // treat the arc as if it were drawn by an infinitely thin line, so that the thickness of the ring is accounted
        // for in this calculation
        paint.setStyle(Paint.Style.STROKE);
        // Half the stroke, rounded up, keeps the whole ring inside the padded box. A 5px stroke
        // insets each side by 3px. The caller's paint is left in STROKE style.
        final int offset = (int) Math.ceil(paint.getStrokeWidth() / 2F);
        arcBounds.left = paddingLeft + offset;
        arcBounds.top = paddingTop + offset;
        arcBounds.right = width - paddingRight - offset;
        arcBounds.bottom = height - paddingBot - offset;
        drawArc(canvas, arcBounds, paint, startAngle, sweepAngle);
    }

    /**
     * Draw an arc within a rectangle, rotated for the canvas's X and Y axes. The start angle is rotated 90 degrees
     * 'left' of its normal orientation so that 0 points up, like a clock.
     *
     * @param canvas     where to draw
     * @param rect       the bounding rectangle for the arc / ring
     * @param paint      the paint to use when inking a ring
     * @param startAngle the angle where the arc should start, rotated for clock
     * @param sweepAngle the number of degrees to sweep
     */
    public static void drawArc(@NonNull Canvas canvas, RectF rect, @NonNull Paint paint, int startAngle, int
            sweepAngle) {
        // Android measures 0 degrees at three o'clock. Subtracting 90 puts 0 at twelve, so a
        // startAngle of 90 lands at three o'clock. Passing false draws an open arc with no lines
        // to the centre.
        canvas.drawArc(rect, startAngle - 90, sweepAngle, false, paint);
    }

    /**
     * Draw a filled arc.
     *
     * @param canvas       where to draw
     * @param width        the maximum x value draw to
     * @param height       the maximum y value to draw to
     * @param fillColour   the colour of the inside of the circular ring
     * @param startAngle   the start angle, where 0 is 'up'
     * @param sweepAngle   the number of degrees to draw, the arc will end at startAngle + sweepAngle
     * @param paddingLeft  inset the left by this many pixels
     * @param paddingTop   inset the top by this many pixels
     * @param paddingRight inset the right by this many pixels
     * @param paddingBot   inset the bottom by this many pixels
     */
    public static void drawFilledArc(@NonNull Canvas canvas, int width, int height, int fillColour, int startAngle,
            int sweepAngle, int paddingLeft, int paddingTop, int paddingRight, int paddingBot) {
        Preconditions.checkNotNull(canvas);
        // No stroke offset here, because a filled shape has no stroke that could spill outside the
        // box.
        arcBounds.left = paddingLeft;
        arcBounds.top = paddingTop;
        arcBounds.right = width - paddingRight;
        arcBounds.bottom = height - paddingBot;

        // set fill color, then draw a filled arc
        fillPaint.setColor(fillColour);
        fillPaint.setStyle(Paint.Style.FILL);
        // useCenter true closes the arc through the centre as a wedge, and a 360 sweep gives a
        // full disc. Width and height act as right and bottom edges, not sizes.
        canvas.drawArc(arcBounds, startAngle - 90, sweepAngle, true, fillPaint);
    }
}
