/*
 * Adapts a RecyclerView date range to month views on top of AbstractDateAdapter, with one shared
 * MonthViewData for all rows. That common data is rebuilt from the saved bundle, and saved again
 * together with the device configuration so a font-size or density change can be detected. Binding
 * a holder sets the month view's pivot to today's day number within the bound month, then hands
 * off to the subclass. Restoring a holder passes its saved bundle to the month view.
 */
package com.garrobex.calendar.ui.month;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.ViewGroup;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.ViewDataManager;
import com.garrobex.calendar.ui.list.AbstractDateAdapter;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;

import java.util.Calendar;

public abstract class AbstractMonthAdapter extends AbstractDateAdapter {
    public AbstractMonthAdapter(final RecyclerView recyclerView,
                                final DateKey leastDate,
                                final DateKey pivot,
                                final DateKey mostDate,
                                final boolean isTwoPanel,
                                final Bundle commonData) {
        super(recyclerView, leastDate, pivot, mostDate, 2, isTwoPanel, commonData);
        this.commonData = createCommonData(recyclerView.getContext(),
                (commonData != null) ? commonData.getBundle(STATE_KEY_COMMON_DATA) : null);
        // Saved per-month states are dropped after a font-size or display-density change, so views
        // are not restored with stale settings.
        if (this.commonData.isFontSizeChanged() || this.commonData.isDisplayDensityChanged()) {
            // clear child states on display config change
            childStates.clear();
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        final Bundle state = super.onSaveInstanceState();
        // save device configuration (for change check) and common data
        final Bundle commonDataState = commonData.getData();
        // The device configuration is stored beside the common data so that the next construction
        // can compare it and clear stale child states.
        ViewDataManager.putDeviceConfig(recyclerView.getContext(), commonDataState);
        state.putBundle(STATE_KEY_COMMON_DATA, commonDataState);
        return state;
    }

    protected abstract void bindMonthView(final Context context, final MonthViewHolder holder,
                                          final DateKey date);

    protected abstract MonthViewHolder createMonthViewHolder(final Context context,
                                                             final ViewGroup parent,
                                                             final int viewType);

    protected abstract MonthViewData createCommonData(final Context context,
                                                      final Bundle commonDataState);

    public MonthViewData getCommonData() {
        return commonData;
    }

    @Override
    protected AbstractDateViewHolder newViewHolder(Context context, ViewGroup parent, int viewType) {
        return createMonthViewHolder(context, parent, viewType);
    }

    @Override
    protected void bindViewHolderToDate(Context context, AbstractDateViewHolder holder, DateKey date) {
        final MonthViewHolder month = (MonthViewHolder) holder;
        LogUtils.debug(LOG_TAG, "bindViewHolder date=%s", date);
        // reset pivot date to this day of month
        final Calendar calendar = UserTimezone.newCalendar(context);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        DateKey.setCalendarDate(calendar, date);
        final int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        month.monthView.getData().setPivotDate(
                new DateKey(date.getYear(), date.getMonth(), Math.min(day, max)));
        bindMonthView(context, month, date);
    }

    @Override
    protected void restoreViewHolder(Context context, AbstractDateViewHolder holder, Bundle state) {
        final MonthViewHolder month = (MonthViewHolder) holder;
        LogUtils.debug(LOG_TAG, "restoreViewHolder");
        // The bundle is the one produced by the holder's onSaveInstanceState, that is, the month
        // view's saveInstanceState.
        month.monthView.restoreState(state);
    }

    private static final String LOG_TAG = "AbstractMonthAdapter";

    private static final String STATE_KEY_COMMON_DATA = "AbstractMonthAdapter_state_key_common_data";

    private final MonthViewData commonData;

    /**
     * Wraps one month view and forwards saved state, event instances and its visible date range to
     * it.
     */
    public static abstract class MonthViewHolder<T extends AbstractMonthView> extends AbstractDateViewHolder {
        public MonthViewHolder(final T monthView) {
            super(monthView);
            this.monthView = monthView;
        }

        @Override
        public Bundle onSaveInstanceState() {
            return monthView.saveInstanceState();
        }

        @Override
        public void setInstances(final AbstractInstanceCache instanceCache) {
            monthView.setInstances(instanceCache);
        }

        @Override
        public Pair<DateKey, DateKey> getDateRange() {
            // The range runs from the month view's first to its last logical date, which the base
            // adapter can use to decide which instances to load.
            return Pair.create(monthView.getFirstLogicalDate(), monthView.getLastLogicalDate());
        }

        public final T monthView;
    }
}
