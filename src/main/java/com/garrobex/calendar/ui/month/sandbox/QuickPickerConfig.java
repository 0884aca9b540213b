/*
 * Declares the quick picker settings for the month configuration screen and writes them into quick
 * picker common data. The constructor builds an arrow-mode list backed by this class's own mode
 * tables and four integer dimension options, all from the same initial bundle, and adds them as
 * one group. applyValue acts only when the target data is a QuickPickerCommonData. In that case
 * its five keys copy the bundle's int through setInt, and other keys go to the superclass.
 */
package com.garrobex.calendar.ui.month.sandbox;

import android.os.Bundle;

import com.garrobex.calendar.ui.month.MonthViewData;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerCommonData;

import java.util.Arrays;

/**
 * Each getKey string below must match a case label in applyValue exactly, or the value is passed
 * on to the superclass instead.
 */
@SuppressWarnings("UnusedDeclaration")
public class QuickPickerConfig extends MonthConfiguration {
    /**
     * Mode labels and values pair by index, so Off, Static and Dynamic store 0, 1 and 2. These
     * tables live here rather than with the shared ones in MonthConfigureActivity.
     */
    static final CharSequence[] modeLabels = new CharSequence[3];
    static final CharSequence[] modeValues = new CharSequence[3];

    static {
        modeLabels[0] = "Off";
        modeLabels[1] = "Static";
        modeLabels[2] = "Dynamic";

        modeValues[0] = String.valueOf(0);
        modeValues[1] = String.valueOf(1);
        modeValues[2] = String.valueOf(2);
    }

    /**
     * This only creates and groups the options; nothing is written to view data until applyValue
     * runs.
     */
    public QuickPickerConfig(final Bundle initialData) {
        super(initialData);

        // This is the only list option, and unlike the grid week counts it uses this class's mode
        // tables.
        final ListOption arrowModeOption = new ListOption(initialData) {
            @Override
            public CharSequence[] getEntries() {
                return modeLabels;
            }

            @Override
            public CharSequence[] getEntryValues() {
                return modeValues;
            }

            @Override
            public String getTitle() {
                return "Arrow mode";
            }

            @Override
            public String getKey() {
                return "QuickPickerCommonData_arrow_mode";
            }
        };

        // The remaining four options are integer dimensions and supply only a title and a key.
        final IntegerDimensionOption arrowIconSquareDimensionOption = new IntegerDimensionOption(initialData) {
            @Override
            public String getTitle() {
                return "Arrow icon square dimension";
            }

            @Override
            public String getKey() {
                return "QuickPickerCommonData_arrow_icon_square_dimension";
            }
        };

        final IntegerDimensionOption dateViewSquareDimensionOption = new IntegerDimensionOption(initialData) {
            @Override
            public String getTitle() {
                return "Date view square dimension";
            }

            @Override
            public String getKey() {
                return "QuickPickerCommonData_date_view_square_dimension";
            }
        };

        final IntegerDimensionOption minimumInnerDatePaddingOption = new IntegerDimensionOption(initialData) {
            @Override
            public String getTitle() {
                return "Minimum inner date padding";
            }

            @Override
            public String getKey() {
                return "QuickPickerCommonData_minimum_inner_date_padding";
            }
        };

        final IntegerDimensionOption minimumMainBodyHeightOption = new IntegerDimensionOption(initialData) {
            @Override
            public String getTitle() {
                return "Minimum main body height";
            }

            @Override
            public String getKey() {
                return "QuickPickerCommonData_minimum_main_body_height";
            }
        };

        // The list order is the order in which the options are passed to the group, with arrow
        // mode first.
        addGroup(new OptionGroup("Quick picker Options",
                Arrays.asList(arrowModeOption, arrowIconSquareDimensionOption, dateViewSquareDimensionOption,
                        minimumInnerDatePaddingOption, minimumMainBodyHeightOption)), true);
    }

    @Override
    protected void applyValue(final String key, final Bundle bundle, final MonthViewData monthViewData) {
        // When the data is not a QuickPickerCommonData, every key is dropped and the superclass is
        // not called either, since super is reached only inside this branch.
        if (monthViewData instanceof QuickPickerCommonData) {
            final QuickPickerCommonData commonData = (QuickPickerCommonData) monthViewData;
            switch (key) {
                case "QuickPickerCommonData_arrow_mode":
                case "QuickPickerCommonData_arrow_icon_square_dimension":
                case "QuickPickerCommonData_date_view_square_dimension":
                case "QuickPickerCommonData_minimum_inner_date_padding":
                case "QuickPickerCommonData_minimum_main_body_height":
                    // Bundle.getInt yields 0 for a missing key, which for arrow mode is the value
                    // paired with "Off".
                    commonData.setInt(key, bundle.getInt(key));
                    break;

                // Keys outside these five are delegated to MonthConfiguration with the original,
                // uncast data.
                default:
                    super.applyValue(key, bundle, monthViewData);
            }
        }
    }
}
