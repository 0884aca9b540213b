/*
 * Week row of the quick picker that builds each day cell as a QuickPickerDateView and its shared
 * data as a QuickPickerCommonData with no saved state; layout and the rest of its behaviour come
 * from the compact week view.
 */
package com.garrobex.calendar.ui.month.quickpicker;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.calendar.ui.month.AbstractDateView;
import com.garrobex.calendar.ui.month.MonthViewData;
import com.garrobex.calendar.ui.month.compact.CompactMonthWeekView;

/**
 * View class for a single row of dates in the quick picker.
 */
public class QuickPickerWeekView extends CompactMonthWeekView {
    public QuickPickerWeekView(final Context context, final MonthViewData commonData, final int weekIndex, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, commonData, weekIndex, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected AbstractDateView createDayView(final Context context, final MonthViewData commonData, final int dayIndex, final int weekIndex, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        // Each day cell is a QuickPickerDateView, which sets dates before today to 63% opacity
        // whenever its content description is updated.
        return new QuickPickerDateView(context, commonData, dayIndex, weekIndex, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected MonthViewData createCommonData(final Context context, final AttributeSet attrs) {
        // A null saved state goes to the three-argument constructor, so this shared data carries
        // the full quick-picker key list.
        return new QuickPickerCommonData(context, attrs, null);
    }
}
