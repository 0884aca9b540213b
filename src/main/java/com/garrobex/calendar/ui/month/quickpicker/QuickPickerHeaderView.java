/*
 * Header view for a quick picker month that keeps the compact header's behaviour and chooses only
 * the parts it builds: the plain HeaderDataManager, and QuickPickerCommonData as its shared data.
 * The shorter constructors chain down to the five-argument one, filling in null attrs, zero style
 * values and null common data.
 */
package com.garrobex.calendar.ui.month.quickpicker;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.calendar.AbstractDataManager;
import com.garrobex.calendar.ui.month.AbstractMonthHeaderView.HeaderDataManager;
import com.garrobex.calendar.ui.month.MonthViewData;
import com.garrobex.calendar.ui.month.compact.CompactMonthHeaderView;

/**
 * Implementation for the header view used in the quick picker.
 */
public class QuickPickerHeaderView extends CompactMonthHeaderView {
    public QuickPickerHeaderView(final Context context) {
        this(context, null);
    }

    public QuickPickerHeaderView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickPickerHeaderView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public QuickPickerHeaderView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        this(context, null, attrs, defStyleAttr, defStyleRes);
    }

    public QuickPickerHeaderView(final Context context, final MonthViewData commonData, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, commonData, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected HeaderDataManager createHeaderData(final Context context, final AbstractDataManager dateManager) {
        // Uses the base HeaderDataManager unchanged, with no quick-picker-specific header data.
        return new HeaderDataManager(context, dateManager);
    }

    @Override
    protected MonthViewData createCommonData(final Context context, final AttributeSet attrs) {
        // A null saved state goes to the three-argument constructor, so this instance carries the
        // full quick-picker key list.
        return new QuickPickerCommonData(context, attrs, null);
    }
}
