package com.garrobex.calendar.ui.month.decoration.background;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;

import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.calendar.ui.month.grid.GridDateView;

/**
 * A decorator that draws a block of colour on a date to indicate the Selection of that date, but in a visually neutral
 * colour, distinct from the Today highlight colour. The painted colour will depend on the value of the View's
 * getOffsetRatio().
 */

public class SelectionBarDecoration extends SolidBackgroundDecoration {

    public SelectionBarDecoration(@NonNull final Context context) {
        super(context);
    }

    @Override
    protected void draw(@NonNull Canvas canvas, int width, int height) {
        GridDateView dateView = (GridDateView) getDateView();
        // The sign is dropped, so offsets in either direction fade alike.
        float offsetRatio = Math.abs(dateView.getOffsetRatio());
        // set color to theme neutral
        paint.setColor(offHoursColour);

        // apply different alpha value according to whether the date belongs to the 'current' month, and the offset
        // ratio
        if (dateView.isDifferentMonth()) {
            // setAlpha must follow setColor, which replaces the alpha. With a ratio of 0.25,
            // other-month days get 191 and current-month days get 63.
            paint.setAlpha((int) ((1 - offsetRatio) * 255));
        } else {
            paint.setAlpha((int) (offsetRatio * 255));
        }

        // draw block of color to fill entire square
        canvas.drawRect(0, 0, width, height, paint);

        // draw a smaller selection rectangle when the giving Date View is selected or today
        if (isSelected() || isToday()) {
            float textSize = dateView.getCommonData().getDateLabelTextSize();
            int gravity = dateView.getCommonData().getDateLabelTextGravity();
            boolean rtl = ViewUtils.isViewRtl(dateView);
            // Under RTL the codes for the left and right edges swap roles. With neither edge, the
            // balloon is centred.
            boolean top = gravity == 2 || gravity == 1 || gravity == 3;
            boolean left = (!rtl && (gravity == 2 || gravity == 7))
                    || (rtl && (gravity == 3 || gravity == 8));
            boolean right = (!rtl && (gravity == 3 || gravity == 8))
                    || (rtl && (gravity == 2 || gravity == 7));

            int height_offset = top ? getPaddingTop() : getPaddingBottom();

            // A text size of 20 and a padding of 6 give a 40 by 26 balloon.
            float balloon_width = textSize * 2;
            float balloon_height = textSize + height_offset;

            float low_x = left ? 0 : right ? (width - balloon_width) : (width - balloon_width) / 2;
            float low_y = top ? 0 : (height - balloon_height);

            float high_x = low_x + balloon_width;
            float high_y = low_y + balloon_height;

            // change the mark color to Brightest color when the giving Date View is Today
            if (isToday()) {
                // setColor also resets alpha, so this smaller rectangle is drawn without the fade
                // applied above.
                paint.setColor(primaryBrightColour);
            } else {
                paint.setColor(getSelectedColour());
            }

            canvas.drawRect(low_x, low_y, high_x, high_y, paint);
        }
    }
}
