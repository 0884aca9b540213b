package com.garrobex.calendar.ui.month.decoration.busyness;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.garrobex.calendar.R;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.month.decoration.indicator.IndicatorDecoration;
import com.garrobex.theme.ThemeManager;

import java.util.Calendar;

/**
 * The alternate Indicator decoration for the Month Grid view. In addition to displaying the noon marker at the bottom
 * of the month grid block, it also renders colour-coded bars to indicate when events occur on that day.
 */
public class GridBarIndicatorDecoration extends IndicatorDecoration {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int noonBarWidth;
    private final int noonBarHeight;
    private final int instanceBarHeight;

    public GridBarIndicatorDecoration(@NonNull final Context context) {
        super(context);
        final Resources resources = context.getResources();
        noonBarWidth = (int) resources.getDimension(R.dimen.grid_bar_indicator_noon_bar_width);
        noonBarHeight = (int) resources.getDimension(R.dimen.grid_bar_indicator_noon_bar_height);
        instanceBarHeight = (int) resources.getDimension(R.dimen.grid_bar_indicator_instance_bar_height);
    }

    @Override
    protected void draw(@NonNull final Canvas canvas, final int width, final int height) {

        final Context context = getContext();

        final int halfWidth = width / 2;
        final int indicatorBarHalfWidth = noonBarWidth / 2;
        // Instance bars fill the bottom instanceBarHeight pixels, and the noon marker fills the
        // bottom noonBarHeight pixels.
        final int indicatorBarTop = height - instanceBarHeight;

        final Calendar calendar = UserTimezone.newCalendar(context);
        final int maxHour = calendar.getActualMaximum(Calendar.HOUR_OF_DAY);
        final int hourWidth = width / (maxHour + 1);

        // Reset to the theme colour on each draw, because the instance bars below leave their own
        // colour in this paint.
        barPaint.setColor(ThemeManager.getInstance(context).getThemeColor(context, R.attr.commonui_textColourPrimary, R.color
                .commonui_light_textColourPrimary));
        // Centred on halfWidth. Integer halving drops odd pixels, so a 5px noon width draws 4px.
        canvas.drawRect(halfWidth - indicatorBarHalfWidth, height - noonBarHeight, halfWidth + indicatorBarHalfWidth, height, barPaint);

        // draw instances
        for (AbstractInstance instanceEntry : getInstances()) {
            // One Calendar serves both start and end, so each field must be read before the next
            // setTimeInMillis.
            calendar.setTimeInMillis(instanceEntry.getStartMillis());
            final int startHour = calendar.get(Calendar.HOUR_OF_DAY);
            final int startDay = calendar.get(Calendar.DAY_OF_YEAR);

            calendar.setTimeInMillis(instanceEntry.getEndMillis());
            final int endHour = calendar.get(Calendar.HOUR_OF_DAY);
            final int endDay = calendar.get(Calendar.DAY_OF_YEAR);

            // don't try to draw a bar if the instance spans 2 days or both start and end in the same hour
            if (startDay != endDay || startHour == endHour) {
                continue;
            }
            barPaint.setColor(instanceEntry.getEffectiveColour());
            canvas.drawRect(startHour * hourWidth, indicatorBarTop, endHour * hourWidth, height, barPaint);
        }
    }
}
