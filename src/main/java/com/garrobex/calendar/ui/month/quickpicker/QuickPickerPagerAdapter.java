package com.garrobex.calendar.ui.month.quickpicker;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.ui.month.AbstractMonthAdapter.MonthViewHolder;
import com.garrobex.calendar.ui.month.MonthViewData;
import com.garrobex.calendar.ui.month.compact.CompactMonthAdapter;
import com.garrobex.calendar.ui.month.compact.CompactMonthAdapter.CompactMonthViewHolder;

import java.util.Calendar;

/**
 * Pager adapter implementation for pages which are each an individual QuickPicker view.
 *
 * @see QuickPickerView
 */
public class QuickPickerPagerAdapter extends CompactMonthAdapter {
    /**
     * Month fields are zero-based, the same convention as the Calendar.MONTH value used below, so
     * 11 is the last month of the year.
     */
    private static final DateKey MIN_DATE = new DateKey(1970, 0, 1);
    private static final DateKey MAX_DATE = new DateKey(2060, 11, 31);

    public QuickPickerPagerAdapter(final RecyclerView compatRecyclerView, final Bundle savedState) {
        this(compatRecyclerView, true, savedState);

    }

    public QuickPickerPagerAdapter(final RecyclerView compatRecyclerView, final boolean autoScrollOnUpdate, final Bundle savedState) {
        this(compatRecyclerView, MIN_DATE, MAX_DATE, autoScrollOnUpdate, savedState);
    }

    public QuickPickerPagerAdapter(final RecyclerView compatRecyclerView, final DateKey minimumVisibleDate, final DateKey maximumVisibleDate, final boolean autoScrollOnUpdate, final Bundle savedState) {
        // The selected date defaults to today's fields from Calendar.getInstance(), meaning the
        // device's default time zone and locale.
        this(compatRecyclerView, minimumVisibleDate, maximumVisibleDate, new DateKey(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), autoScrollOnUpdate, savedState);
    }

    /**
     * Create an adapter to control the pages of a {@link QuickPickerView}.
     *
     * @param compatRecyclerView Reference to the recycler view that is paged through.
     * @param minimumVisibleDate The earliest date that needs to be displayed.
     * @param maximumVisibleDate The latest date that needs to be displayed.
     * @param selectedDate       The initial selected date
     * @param autoScrollOnUpdate Whether the adapter scrolls automatically after updates.
     * @param savedState         The saved state of this adapter, or null.
     */
    public QuickPickerPagerAdapter(final RecyclerView compatRecyclerView, final DateKey minimumVisibleDate, final DateKey maximumVisibleDate,
                                   final DateKey selectedDate,
                                   final boolean autoScrollOnUpdate, final Bundle savedState) {
        super(compatRecyclerView, minimumVisibleDate, maximumVisibleDate, selectedDate, autoScrollOnUpdate, savedState);
    }

    @Override
    protected MonthViewHolder createMonthViewHolder(final Context context, final ViewGroup parent, final int viewType) {
        // Every page shares the adapter's common data, so a change made through it reaches all
        // pages. No attributes or style are applied.
        return new QuickPickerViewHolder(new QuickPickerView(context, getCommonData(), null, 0, 0));
    }

    @Override
    protected MonthViewData createCommonData(final Context context, final Bundle savedState) {
        return new QuickPickerCommonData(context, savedState);
    }

    /**
     * Maintains the UI elements for a particular pager view.
     */
    public static class QuickPickerViewHolder extends CompactMonthViewHolder<QuickPickerView> {
        public QuickPickerViewHolder(final QuickPickerView month) {
            super(month);
        }

        /**
         * Prefix used to tag views of this holder type.
         */
        @Override
        public String getTagPrefix() {
            return "QuickPickerAdapter";
        }
    }
}
