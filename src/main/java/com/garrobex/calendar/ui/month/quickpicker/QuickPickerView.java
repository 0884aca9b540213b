/*
 * Month view for the quick picker that plugs quick-picker parts into the compact month view: its
 * own header, week rows and shared data, plus primary data whose onDataReady turns the arrow icon
 * size and horizontal padding into the view's padding. The arrow icon size becomes the top and
 * bottom padding, and the horizontal padding becomes the left and right padding. The static
 * generateRecyclerMeasurement sizes the paging container from the same shared data and the screen,
 * capping the height needed for six date rows at the space the screen leaves.
 */
package com.garrobex.calendar.ui.month.quickpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;

import com.garrobex.calendar.AbstractDataManager;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.calendar.ui.month.AbstractMonthHeaderView;
import com.garrobex.calendar.ui.month.AbstractMonthView.PrimaryData;
import com.garrobex.calendar.ui.month.AbstractMonthWeekView;
import com.garrobex.calendar.ui.month.MonthViewData;
import com.garrobex.calendar.ui.month.compact.CompactMonthView;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Collections;
import java.util.Set;

/**
 * Implementation class for a QuickPicker view.
 */
public class QuickPickerView extends CompactMonthView {

    public QuickPickerView(final Context context) {
        this(context, null);
    }

    public QuickPickerView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickPickerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public QuickPickerView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        this(context, null, attrs, defStyleAttr, defStyleRes);
    }

    public QuickPickerView(final Context context, final MonthViewData commonData, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, commonData, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PrimaryData createPrimaryData(final Context context, final AbstractDataManager dataManager, final AttributeSet attrs) {
        // An inner class is used so that onDataReady can reach this view's common data and call
        // setPadding on it.
        return new QuickPickerAttributes(context, dataManager, attrs);
    }

    @Override
    protected AbstractMonthHeaderView createHeaderView(final Context context, final MonthViewData commonData, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        return new QuickPickerHeaderView(context, commonData, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected AbstractMonthWeekView createWeekView(final Context context, final MonthViewData commonData, final int weekIndex, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        return new QuickPickerWeekView(context, commonData, weekIndex, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected MonthViewData createCommonData(final Context context, final AttributeSet attrs) {
        return new QuickPickerCommonData(context, attrs, null);
    }

    /**
     * Registers an empty key list of its own; its only added behaviour is reacting in onDataReady
     * when a changed set names either padding key.
     */
    private class QuickPickerAttributes extends PrimaryData {
        public QuickPickerAttributes(final Context context, final AbstractDataManager dataManager, final AttributeSet attrs) {
            super(context, dataManager, attrs, Collections.<String>emptyList());
        }

        @Override
        protected void onDataReady(final Set<String> changedItems) {
            super.onDataReady(changedItems);

            // The cast requires the common data to be a QuickPickerCommonData; a different
            // MonthViewData passed to the five-argument constructor would throw ClassCastException
            // here.
            final QuickPickerCommonData commonData = (QuickPickerCommonData) QuickPickerView.this.getCommonData();

            // Other changes skip setPadding; when either key changes, both values are re-read.
            if (changedItems.contains(QuickPickerCommonData.KEY_ARROW_ICON_SQUARE_DIMENSION) ||
                    changedItems.contains(QuickPickerCommonData.KEY_MONTH_HORIZONTAL_PADDING)) {
                final int headerHeight = commonData.getArrowIconSquareDimension();
                final int horizontalPadding = commonData.getMonthHorizontalPadding();

                // With an arrow icon size of 48 and a horizontal padding of 48, the padding
                // becomes 48 on all four sides.
                QuickPickerView.this.setPadding(horizontalPadding, headerHeight, horizontalPadding, headerHeight);
            }
        }
    }

    /**
     * Computes the width and height to use for the quick picker.
     * <p>
     * The needed height covers six rows of date views with the minimum inner padding between them,
     * plus the two arrow icons. The available height depends on multi window mode and orientation,
     * leaving out the status bar, action bar, header label and arrow icons as applicable.
     * If the needed height is larger than the available height, the available height is used.
     *
     * @param context          the Android context.
     * @param commonData       the {@link QuickPickerCommonData} providing the override values
     *                         for this view.
     * @return the width and height that can be used to size the view.
     */
    public static Pair<Integer, Integer> generateRecyclerMeasurement(final Context context, final QuickPickerCommonData commonData) {
        // Both arguments are required; a null fails here before any measurement is read.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(commonData);

        final int dateViewSize = commonData.getDateViewSquareDimension();
        final int arrowIconSize =  commonData.getArrowIconSquareDimension();

        // With date views of 40, inner padding 4 and arrow icons 48, this gives 40*6 + 4*5 + 48*2
        // = 356: six rows, five gaps between them and two arrows.
        final int neededHeight = dateViewSize * 6
                + (commonData.getMinimumInnerDatePadding() * 5)
                + (arrowIconSize * 2);
        final int statusBarHeight = ViewUtils.getStatusBarHeight(context);
        final int actionBarHeight = ViewUtils.getActionBarHeight(context);
        final int headerHeight = commonData.getHeaderLabelPreferredHeight();

        // The zeros are placeholders; every branch below assigns both values.
        int availableWidth = 0;
        int availableHeight = 0;

        // In multi-window mode the display size is used, and only the action bar and header label
        // are subtracted.
        if (ViewUtils.isInMultiWindowMode(context)) {
            availableWidth = ViewUtils.getDisplayWidth(context);
            availableHeight = ViewUtils.getDisplayHeight(context) - actionBarHeight - headerHeight;
        } else {
            // In landscape the portrait dimensions are swapped, e.g. a portrait width of 1080 with
            // a status bar of 63, an action bar of 147, a header of 100 and arrows of 48 leaves
            // 1080 - 63 - 147 - 100 - 96 = 674.
            if (ViewUtils.isLandscape(context)) {
                availableWidth = ViewUtils.getPortraitHeight(context);
                availableHeight = ViewUtils.getPortraitWidth(context) - statusBarHeight - actionBarHeight - headerHeight - (arrowIconSize * 2);
            } else {
                availableWidth = ViewUtils.getPortraitWidth(context);
                availableHeight = ViewUtils.getPortraitHeight(context) - statusBarHeight - actionBarHeight - headerHeight - (arrowIconSize * 2);
            }
        }

        // The needed height is logged under the label generatedHeight.
        LogUtils.debug("QuickPickerView", "generateRecyclerMeasurement generatedWidth=%d generatedHeight=%d availableHeight=%d",
                availableWidth, neededHeight, availableHeight);

        // The width is always the available width; the height is the smaller of the two, so 356
        // needed against 674 available gives 356, while against 300 available it gives 300.
        if (neededHeight > availableHeight) {
            return Pair.create(availableWidth, availableHeight);

        } else {
            return Pair.create(availableWidth, neededHeight);
        }
    }
}
