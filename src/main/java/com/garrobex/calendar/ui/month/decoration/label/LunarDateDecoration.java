package com.garrobex.calendar.ui.month.decoration.label;

import android.content.Context;
import android.graphics.Canvas;

import com.garrobex.calendar.LogUtils;

/**
 * Draws the lunar date in a position paired with the date label's gravity. Nothing is drawn
 * when that position is the centre.
 */
public class LunarDateDecoration extends TextLabelDecoration {
    public LunarDateDecoration(Context context) {
        super(context);
    }

    @Override
    protected void draw(Canvas canvas, int width, int height) {
        // This is the mapped gravity, so a date label gravity with no pair also lands here and
        // nothing is drawn.
        if (getGravity() == 0) {
            // Centre gravity: the lunar date would be drawn over the date label.
            LogUtils.warn("LunarDateLabel", "Can't fit lunar date label when the actual date " +
                    "label has GRAVITY_CENTRE");
        } else if (isRowVisible()) {
            super.draw(canvas, width, height);
        }
    }

    /**
     * Uses the lunar label size instead of the date label size.
     */
    @Override
    protected float getTextSize() {
        return getDateView().getCommonData().getLunarDateLabelTextSize();
    }

    /**
     * Maps the date label's gravity to the paired position for the lunar date label; anything
     * else falls back to the centre (0).
     */
    @Override
    protected int getGravity() {
        // Gravities map in pairs both ways, e.g. 1 and 6, 2 and 3. The lunar label therefore never
        // gets the same non-zero gravity as the date label.
        int superGravity = super.getGravity();
        switch(superGravity) {
            case 1:
                return 6;
            case 2:
                return 3;
            case 3:
                return 2;
            case 4:
                return 5;
            case 5:
                return 4;
            case 6:
                return 1;
            case 7:
                return 8;
            case 8:
                return 7;
        }

        return 0;
    }

    @Override
    protected String getText() {
        return getDateColors().getBestLabel(4);
    }
}
