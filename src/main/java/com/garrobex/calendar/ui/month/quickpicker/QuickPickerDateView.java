package com.garrobex.calendar.ui.month.quickpicker;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.month.MonthViewData;
import com.garrobex.calendar.ui.month.compact.CompactDateView;

import java.util.Calendar;

/**
 * Class for the view used to represent a single day of the month.
 */
public class QuickPickerDateView extends CompactDateView {

    /**
     * Creates a new view to represent a single day of the month.
     *
     * @param context A reference to the view context. Used for retrieving the UI elements of
     *                the view.
     * @param commonData Data object holding the view properties that can be used across all the
     *                   views. Provides a single point for changing multiple day view parameters.
     * @param dayIndex The index of the day within the week.
     * @param weekIndex The week that this day appears on, 0 being the first week, 1 being the
     *                  second row, etc.
     * @param attrs See {@link View#View(Context, AttributeSet, int)} and {@link View#View(Context,
     *              AttributeSet)}.
     * @param defStyleAttr See {@link View#View(Context, AttributeSet, int)} and {@link
     *                     View#View(Context, AttributeSet)}.
     * @param defStyleRes See {@link View#View(Context, AttributeSet, int)} and {@link
     *                    View#View(Context, AttributeSet)}.
     */
    public QuickPickerDateView(final Context context, final MonthViewData commonData, final int dayIndex, final int weekIndex, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, commonData, dayIndex, weekIndex, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void updateContentDescription(final DateKey currentDate) {
        super.updateContentDescription(currentDate);

        // Start of today in the user's time zone. Any date compared against it that falls on today
        // therefore counts as today, not the past.
        final Calendar todayDate = UserTimezone.getStartOfField(getContext(), Calendar.DAY_OF_MONTH);
        // Dates before today are shown at 63% opacity
        if (!(todayDate.compareTo(UserTimezone.calendarForDateKey(getContext(), currentDate)) > 0)) {
            // Today and later dates are fully opaque. Alpha is set on both branches so a reused
            // view does not keep an earlier value.
            setAlpha(1);
        } else {
            setAlpha(0.63f);
        }
    }
}
