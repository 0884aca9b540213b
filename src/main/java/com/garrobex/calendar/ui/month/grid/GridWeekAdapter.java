/*
 * Supplies week rows for the month grid by extending AbstractDateAdapter over a date range,
 * MIN_DATE to MAX_DATE unless other bounds are given. Each row is a GridMonthWeekView, and all
 * rows share one GridCommonData, which is saved with the adapter state and restored in the
 * constructor. Scrolling to a date either snaps within that date's month, or sets weeks per page
 * from the device layout and scrolls to the plain position. The snapToMonth flag set by
 * setDateCentered picks between the two.
 */
package com.garrobex.calendar.ui.month.grid;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.ViewGroup;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.HomeActivityDeprecated;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.ui.ViewDataManager;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.calendar.ui.list.AbstractDateAdapter;
import com.garrobex.calendar.ui.month.AbstractMonthWeekView;

import java.util.Calendar;

/**
 * Adapter that supplies week rows to the month grid.
 */
public class GridWeekAdapter extends AbstractDateAdapter {

    private static final String TAG = "GridWeekAdapter";

    private static final String KEY_STATE_COMMON_DATA = "GridWeekAdapter_state_key_common_data";

    /**
     * Default first date of the adapter's range.
     */
    private static final DateKey MIN_DATE = new DateKey(2000, 0, 1);

    /**
     * Default last date of the adapter's range.
     */
    private static final DateKey MAX_DATE = new DateKey(2060, 11, 31);

    /**
     * Shared by every row view created in newViewHolder, so a change to it, such as the week
     * count, reaches all rows.
     */
    private final GridCommonData commonData;

    /**
     * Read by scrollToPosition; written only in setDateCentered, just before the scroll.
     */
    private boolean snapToMonth;


    public GridWeekAdapter(RecyclerView recyclerView, Bundle initialState) {
        this(recyclerView, true, initialState);
    }

    public GridWeekAdapter(RecyclerView recyclerView, boolean allowEmptyFirst, Bundle initialState) {
        this(recyclerView, MIN_DATE, MAX_DATE, allowEmptyFirst, initialState);
    }

    public GridWeekAdapter(RecyclerView recyclerView,
                           DateKey min, DateKey max,
                           boolean allowEmptyFirst, Bundle initialState) {
        // Today's date comes from Calendar.getInstance, in the device's default time zone, and
        // becomes the initially selected date.
        this(recyclerView, min, max,
                new DateKey(Calendar.getInstance().get(Calendar.YEAR),
                        Calendar.getInstance().get(Calendar.MONTH),
                        Calendar.getInstance().get(Calendar.DATE)),
                allowEmptyFirst, initialState);
    }

    public GridWeekAdapter(RecyclerView recyclerView,
                           DateKey min, DateKey max, DateKey selected,
                           boolean allowEmptyFirst, Bundle initialState) {
        super(recyclerView, min, max, selected, 3, allowEmptyFirst, initialState);

        Bundle commonDataBundle = initialState != null
                ? initialState.getBundle(KEY_STATE_COMMON_DATA)
                : null;

        commonData = new GridCommonData(recyclerView.getContext(), commonDataBundle);

        // childStates is cleared when font size or display density changed, so no saved per-row
        // state is restored under the new configuration.
        if (commonData.isFontSizeChanged() ||
                commonData.isDisplayDensityChanged()) {
            childStates.clear();
        }
    }

    @Override
    public void scrollTo(DateKey key) {
        // A plain scrollTo always snaps within the month.
        setDateCentered(key, true);
    }

    /**
     * The flag is set before super.scrollTo because scrollToPosition reads it.
     */
    public void setDateCentered(DateKey date, boolean snapToMonth) {
        this.snapToMonth = snapToMonth;
        super.scrollTo(date);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();

        // The device configuration is added to the common-data bundle that the constructor later
        // hands to GridCommonData on restore.
        Bundle commonDataBundle = commonData.getData();
        ViewDataManager.putDeviceConfig(recyclerView.getContext(), commonDataBundle);

        bundle.putBundle(KEY_STATE_COMMON_DATA, commonDataBundle);

        return bundle;
    }

    public GridCommonData getCommonData() {
        return commonData;
    }

    @Override
    protected AbstractDateViewHolder newViewHolder(Context context, ViewGroup parent, int viewType) {
        LogUtils.debug(TAG, "createViewHolder");

        GridMonthWeekView itemView = new GridMonthWeekView(context, commonData, null, 0, 0);
        return new GridWeekViewHolder(itemView);
    }

    @Override
    protected void bindViewHolderToDate(Context context, AbstractDateViewHolder holder, DateKey key) {
        LogUtils.debug(TAG, "bindViewHolder date=%s total=%d",
                key, Integer.valueOf(viewHolders.size()));

        AbstractMonthWeekView.WeekData data = ((GridWeekViewHolder) holder).weekView.getData();

        // Both pivots are set to the bound date, so a row's month follows its own date until
        // GridFragment re-pivots the rows after a page selection.
        data.setMonthPivotDate(key);
        data.setWeekPivotDate(key);
    }

    @Override
    protected void restoreViewHolder(Context context, AbstractDateViewHolder holder, Bundle state) {
        LogUtils.debug(TAG, "restoreViewHolder");
        ((GridWeekViewHolder) holder).weekView.restoreState(state);
    }

    @Override
    protected void scrollToPosition(DateKey key, int pos) {
        GridWeekLayoutManager weekLayoutManager =
                (GridWeekLayoutManager) recyclerView.getLayoutManager();

        // Snap mode scrolls inside the key's month. Otherwise weeks per page follow the same
        // three-way choice as GridFragment.applyDetailLevel before a plain scroll.
        if (snapToMonth) {
            weekLayoutManager.scrollToPositionInMonth(pos, key.getMonth());
        } else {
            // The RecyclerView's context is cast to the home activity here.
            HomeActivityDeprecated homeActivity = (HomeActivityDeprecated) recyclerView.getContext();
            if (homeActivity != null) {
                boolean expandPickerByDefault = ViewUtils.isTablet(homeActivity)
                        || (ViewUtils.isPortrait(homeActivity)
                        && !ViewUtils.isInMultiWindowMode(homeActivity));

                if (expandPickerByDefault && homeActivity.isNavigatorOpen()) {
                    weekLayoutManager.setWeeksPerPage(commonData.getWeekCountPortraitPickerOpen());
                } else if (!expandPickerByDefault) {
                    weekLayoutManager.setWeeksPerPage(commonData.getWeekCountLandscape());
                } else {
                    weekLayoutManager.setWeeksPerPage(commonData.getWeekCountPortraitPickerClosed());
                }
            }

            weekLayoutManager.scrollToPosition(pos);
        }
    }

    /**
     * View holder wrapping a single week row.
     */
    public static class GridWeekViewHolder extends AbstractDateViewHolder {
        public final GridMonthWeekView weekView;
        /**
         * Off by default, so onSaveInstanceState returns null for the row until this is set.
         */
        public boolean saveStateEnabled;
        public GridWeekViewHolder(GridMonthWeekView weekView) {
            super(weekView);
            this.weekView = weekView;
        }

        @Override
        public String getTagPrefix() {
            return TAG;
        }

        @Override
        public Pair<DateKey, DateKey> getDateRange() {
            // The range runs from the row's first to its last logical date.
            return Pair.create(weekView.getFirstLogicalDate(), weekView.getLastLogicalDate());
        }

        @Override
        public void setInstances(AbstractInstanceCache cache) {
            weekView.setInstances(cache);
        }

        @Override
        public Bundle onSaveInstanceState() {
            return saveStateEnabled
                    ? weekView.saveInstanceState()
                    : null;
        }
    }

}
