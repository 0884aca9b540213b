/*
 * Extends the compact month's shared view data with five quick-picker sizes (arrow icon size, date
 * view size, minimum inner date padding, minimum main body height and horizontal month padding)
 * plus an arrow mode, all kept as ints under this class's own keys next to the inherited ones.
 * createState seeds those keys from dimension resources and the default arrow mode.
 * onDisplayDensityChanged re-reads the resources and writes them back through the setters, so the
 * sizes follow a new density. The constructor reads the stored busy-indicator choice and, through
 * setIndicatorStyle, rebuilds the date decoration configuration, which picks one of two busy
 * indicator views.
 */
package com.garrobex.calendar.ui.month.quickpicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.AttributeSet;

import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.month.compact.CompactCommonData;
import com.garrobex.calendar.ui.month.decoration.DateDecorationView;
import com.garrobex.calendar.ui.settings.BusyIndicatorActivity;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Data used to describe the background features of the quick picker view.
 */
public class QuickPickerCommonData extends CompactCommonData {
    /**
     * Each key carries the class-name prefix, which keeps it distinct from the inherited keys it
     * is merged with in the key list.
     */
    private static final String KEY_ARROW_MODE = "QuickPickerCommonData_arrow_mode";
    /**
     * Package-private rather than private because QuickPickerView's attributes test changed item
     * sets against this key and the horizontal padding key.
     */
    static final String KEY_ARROW_ICON_SQUARE_DIMENSION = "QuickPickerCommonData_arrow_icon_square_dimension";
    private static final String KEY_DATE_VIEW_SQUARE_DIMENSION = "QuickPickerCommonData_date_view_square_dimension";
    private static final String KEY_MINIMUM_INNER_DATE_PADDING = "QuickPickerCommonData_minimum_inner_date_padding";
    private static final String KEY_MINIMUM_MAIN_BODY_HEIGHT = "QuickPickerCommonData_minimum_main_body_height";
    static final String KEY_MONTH_HORIZONTAL_PADDING = "QuickPickerCommonData_month_horizontal_padding";

    /**
     * Starts at the Java default of 0; the value 2 selects the legacy busy indicator and every
     * other value selects the circular thermometer.
     */
    private int indicatorStyle;

    /**
     * Passes null attrs, so the three-argument constructor builds the full key list.
     */
    public QuickPickerCommonData(final Context context, final Bundle savedState) {
        this(context, null, savedState);
    }

    public QuickPickerCommonData(final Context context, final AttributeSet attrs, final Bundle savedState) {
        // Merges the inherited list from getAllKeys with this class's six keys, so the base
        // constructor receives every key this class reads or writes.
        this(context, attrs,
                concat(new List[] {getAllKeys(),
                        Arrays.asList(KEY_ARROW_MODE,
                                KEY_ARROW_ICON_SQUARE_DIMENSION,
                                KEY_DATE_VIEW_SQUARE_DIMENSION,
                                KEY_MINIMUM_INNER_DATE_PADDING,
                                KEY_MINIMUM_MAIN_BODY_HEIGHT,
                                KEY_MONTH_HORIZONTAL_PADDING)}),
                savedState);
    }

    /**
     * Lets subclasses pass an extended key list; the superclass constructor runs first, and only
     * afterwards is the indicator style taken from the stored preference.
     */
    public QuickPickerCommonData(final Context context, final AttributeSet attrs, final List<String> allKeys, final Bundle savedState) {
        super(context, attrs, allKeys, savedState);

        final SharedPreferences preferences = Preferences.getSharedPreferences(context);
        final int choice = BusyIndicatorActivity.getStoredChoice(preferences);
        // A stored choice of 0 equals the field's initial value, so setIndicatorStyle returns
        // false and the configuration is not rebuilt here.
        setIndicatorStyle(choice);
    }

    /**
     * Each setter writes one int under its key through setInt; onDisplayDensityChanged uses all
     * five to push re-read resource values.
     */
    public void setArrowIconSquareDimension(final int dimension) {
        setInt(KEY_ARROW_ICON_SQUARE_DIMENSION, dimension);
    }

    public void setDateViewSquareDimension(final int dimension) {
        setInt(KEY_DATE_VIEW_SQUARE_DIMENSION, dimension);
    }

    public void setMinimumInnerDatePadding(final int padding) {
        setInt(KEY_MINIMUM_INNER_DATE_PADDING, padding);
    }

    public void setMinimumMainBodyHeight(final int height) {
        setInt(KEY_MINIMUM_MAIN_BODY_HEIGHT, height);
    }

    public void setMonthHorizontalPadding(final int padding) {
        setInt(KEY_MONTH_HORIZONTAL_PADDING, padding);
    }

    /**
     * Returns true only when the style actually changes, so repeated calls with the same value
     * leave the decoration configuration alone.
     */
    public boolean setIndicatorStyle(final int indicatorStyle) {
        if (this.indicatorStyle != indicatorStyle) {
            // The field must be assigned before the rebuild, because
            // getDefaultDateDecorationConfiguration reads it to choose the busy indicator.
            this.indicatorStyle = indicatorStyle;
            setDateDecorationConfiguration(getDefaultDateDecorationConfiguration());
            return true;
        } else {
            return false;
        }
    }

    /**
     * The arrow mode has no setter here; its value is the one createState stored from
     * getDefaultArrowMode.
     */
    public int getArrowMode() {
        return getInt(KEY_ARROW_MODE);
    }

    public int getArrowIconSquareDimension() {
        return getInt(KEY_ARROW_ICON_SQUARE_DIMENSION);
    }

    public int getDateViewSquareDimension() {
        return getInt(KEY_DATE_VIEW_SQUARE_DIMENSION);
    }

    public int getMinimumInnerDatePadding() {
        return getInt(KEY_MINIMUM_INNER_DATE_PADDING);
    }

    public int getMinimumMainBodyHeight() {
        return getInt(KEY_MINIMUM_MAIN_BODY_HEIGHT);
    }

    public int getMonthHorizontalPadding() {
        return getInt(KEY_MONTH_HORIZONTAL_PADDING);
    }

    /**
     * Return the default date decoration configuration of this class
     *
     * @return The configuration values for the {@link DateDecorationView}
     */
    @Override
    protected DateDecorationView.Configuration getDefaultDateDecorationConfiguration() {
        // Style 2 gives "LegacyBusyIndicator"; 0, 1 or any other value gives
        // "CircularThermometer", which then follows "LunarDateLabel" in the first list.
        final String busyIndicatorView = indicatorStyle == 2 ? "LegacyBusyIndicator" : "CircularThermometer";

        return new DateDecorationView.Configuration(
                Arrays.asList("LunarDateLabel", busyIndicatorView),
                Collections.singletonList("SimpleCircleBackground"),
                "SimpleDateLabel",
                "SimpleDateOutline");
    }

    @Override
    protected float getDefaultDateLabelTextSize(final Context context) {
        // Fails early on a null context; the text size stays a float, whereas the int sizes below
        // are cast.
        Preconditions.checkNotNull(context);
        return context.getResources().getDimension(R.dimen.quick_picker_default_date_label_text_size);
    }

    @Override
    protected int getDefaultDateLabelTextGravity() {
        return 0;
    }

    @Override
    protected int getDefaultHeaderLabelFormat() {
        return 0;
    }

    /**
     * Returns the default mode for whether touch input is used to select views.
     *
     * @return true or false, depending on whether sub views can be selected with touch.
     */
    @Override
    protected boolean getDefaultTouchSelectable() {
        return true;
    }

    protected int getDefaultArrowMode() {
        return 2;
    }

    protected int readArrowIconSquareDimension(final Context context) {
        // The cast truncates the pixel dimension toward zero, so a resource that resolves to
        // 40.75px is stored as 40.
        return (int) context.getResources().getDimension(R.dimen.quick_picker_navigate_icon_square_dimension);
    }

    protected int readDateViewSquareDimension(final Context context) {
        return (int) context.getResources().getDimension(R.dimen.quick_picker_date_view_square_dimension);
    }

    protected int readMinimumInnerDatePadding(final Context context) {
        return (int) context.getResources().getDimension(R.dimen.quick_picker_minimum_inner_date_padding);
    }

    protected int readMinimumMainBodyHeight(final Context context) {
        return (int) context.getResources().getDimension(R.dimen.quick_picker_minimum_main_body_height);
    }

    protected int readMonthHorizontalPadding(final Context context) {
        // The horizontal padding equals the arrow icon dimension
        return readArrowIconSquareDimension(context);
    }

    @Override
    protected Bundle createState(final Context context) {
        // Adds the quick-picker keys on top of the inherited state; at creation the horizontal
        // padding equals the arrow icon size, because readMonthHorizontalPadding delegates to
        // readArrowIconSquareDimension.
        final Bundle state = super.createState(context);
        state.putInt(KEY_ARROW_MODE, getDefaultArrowMode());
        state.putInt(KEY_ARROW_ICON_SQUARE_DIMENSION, readArrowIconSquareDimension(context));
        state.putInt(KEY_DATE_VIEW_SQUARE_DIMENSION, readDateViewSquareDimension(context));
        state.putInt(KEY_MINIMUM_INNER_DATE_PADDING, readMinimumInnerDatePadding(context));
        state.putInt(KEY_MINIMUM_MAIN_BODY_HEIGHT, readMinimumMainBodyHeight(context));
        state.putInt(KEY_MONTH_HORIZONTAL_PADDING, readMonthHorizontalPadding(context));
        return state;
    }

    @Override
    protected void onDataReady(final Set<String> changedItems) {
        super.onDataReady(changedItems);
    }

    @Override
    protected void onFontScaleChanged(final float fontScale) {
        super.onFontScaleChanged(fontScale);
    }

    @Override
    protected void onDisplayDensityChanged(final int displayDensity) {
        // Runs the superclass handling first, then refreshes the five resource-derived sizes; the
        // arrow mode is not re-read because it comes from no resource.
        super.onDisplayDensityChanged(displayDensity);

        final Context context = getContext();

        setArrowIconSquareDimension(readArrowIconSquareDimension(context));
        setDateViewSquareDimension(readDateViewSquareDimension(context));
        setMinimumInnerDatePadding(readMinimumInnerDatePadding(context));
        setMinimumMainBodyHeight(readMinimumMainBodyHeight(context));
        // Re-reading the padding through readMonthHorizontalPadding resets it to the new arrow
        // icon size and overwrites any value set earlier with setMonthHorizontalPadding.
        setMonthHorizontalPadding(readMonthHorizontalPadding(context));
    }
}
