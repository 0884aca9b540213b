/*
 * Declares the grid settings for the month configuration screen and writes them back into month
 * view data. The constructor builds eight options and registers them as one group: three
 * week-count list options that draw on the shared label and value tables in
 * MonthConfigureActivity, and five integer dimension options. Every option is built from the same
 * initial bundle. applyValue later receives a key and a bundle. For the eight grid keys it copies
 * the bundle's int into the view data, and any other key goes to the superclass.
 */
package com.garrobex.calendar.ui.month.sandbox;

import android.os.Bundle;

import com.garrobex.calendar.ui.month.MonthViewData;

import java.util.Arrays;

/**
 * Each anonymous option's getKey string must match a case label in applyValue exactly. A key that
 * appears in only one of the two places falls through to the superclass instead of being written
 * here.
 */
@SuppressWarnings("UnusedDeclaration")
public class GridConfig extends MonthConfiguration {
    /**
     * Options are only created and grouped here; nothing reaches view data until applyValue is
     * called with a key.
     */
    public GridConfig(final Bundle initialData) {
        super(initialData);

        // The week-count lists share the activity's tables, where label index 0 "Wrap" pairs with
        // value "0" and labels "1" to "6" pair with the same digits. The stored number is
        // therefore the week count itself, except that 0 means Wrap.
        final ListOption weekCountPortraitPickerClosedOption = new ListOption(initialData) {
            @Override
            public CharSequence[] getEntries() {
                return MonthConfigureActivity.weekCountLabels;
            }

            @Override
            public CharSequence[] getEntryValues() {
                return MonthConfigureActivity.weekCountValues;
            }

            @Override
            public String getTitle() {
                return "Week count (Portrait, QuickPicker closed)";
            }

            @Override
            public String getKey() {
                return "GridCommonData_week_count_portrait_picker_closed";
            }
        };

        // Offers the same choices as the closed-picker option; only the key and title differ, so
        // portrait keeps separate counts for the picker open and closed.
        final ListOption weekCountPortraitPickerOpenOption = new ListOption(initialData) {
            @Override
            public CharSequence[] getEntries() {
                return MonthConfigureActivity.weekCountLabels;
            }

            @Override
            public CharSequence[] getEntryValues() {
                return MonthConfigureActivity.weekCountValues;
            }

            @Override
            public String getTitle() {
                return "Week count (Portrait, QuickPicker open)";
            }

            @Override
            public String getKey() {
                return "GridCommonData_week_count_portrait_picker_open";
            }
        };

        // Landscape has a single count, with no open and closed split like the portrait pair.
        final ListOption weekCountLandscapeOption = new ListOption(initialData) {
            @Override
            public CharSequence[] getEntries() {
                return MonthConfigureActivity.weekCountLabels;
            }

            @Override
            public CharSequence[] getEntryValues() {
                return MonthConfigureActivity.weekCountValues;
            }

            @Override
            public String getTitle() {
                return "Week count (Landscape)";
            }

            @Override
            public String getKey() {
                return "GridCommonData_week_count_landscape";
            }
        };

        // Each dimension option supplies only a title and a key; how it is edited comes from the
        // IntegerDimensionOption base.
        final IntegerDimensionOption instanceTileHeightOption = new IntegerDimensionOption(initialData) {
            @Override
            public String getTitle() {
                return "Instance Tile height";
            }

            @Override
            public String getKey() {
                return "GridCommonData_instance_tile_height";
            }
        };

        final IntegerDimensionOption instanceTileHorizontalPaddingOption = new IntegerDimensionOption(initialData) {
            @Override
            public String getTitle() {
                return "Instance Tile horizontal padding";
            }

            @Override
            public String getKey() {
                return "GridCommonData_instance_tile_horizontal_padding";
            }
        };

        final IntegerDimensionOption instanceTileVerticalPaddingOption = new IntegerDimensionOption(initialData) {
            @Override
            public String getTitle() {
                return "Instance Tile vertical spacing";
            }

            @Override
            public String getKey() {
                return "GridCommonData_instance_tile_vertical_padding";
            }
        };

        final IntegerDimensionOption instanceTileCornerRadiusOption = new IntegerDimensionOption(initialData) {
            @Override
            public String getTitle() {
                return "Instance Tile corner radius";
            }

            @Override
            public String getKey() {
                return "GridCommonData_instance_tile_corner_radius";
            }
        };

        // The alpha uses the same integer dimension option type as the sizes, so it is read and
        // written as a plain int like them.
        final IntegerDimensionOption instanceTileOuterAlphaOption = new IntegerDimensionOption(initialData) {
            @Override
            public String getTitle() {
                return "Instance Tile outer alpha";
            }

            @Override
            public String getKey() {
                return "GridCommonData_instance_tile_outer_alpha";
            }
        };

        // The list order is the order in which the options are passed to the group.
        addGroup(new OptionGroup("Grid Options",
                Arrays.asList(
                        weekCountPortraitPickerClosedOption,
                        weekCountPortraitPickerOpenOption,
                        weekCountLandscapeOption,
                        instanceTileHeightOption,
                        instanceTileHorizontalPaddingOption,
                        instanceTileVerticalPaddingOption,
                        instanceTileCornerRadiusOption,
                        instanceTileOuterAlphaOption)), true);
    }

    @Override
    protected void applyValue(final String key, final Bundle bundle, final MonthViewData monthViewData) {
        // A string switch compares with equals, so a null key throws NullPointerException rather
        // than reaching the default branch.
        switch (key) {
            case "GridCommonData_week_count_portrait_picker_closed":
            case "GridCommonData_week_count_portrait_picker_open":
            case "GridCommonData_week_count_landscape":
            case "GridCommonData_instance_tile_height":
            case "GridCommonData_instance_tile_horizontal_padding":
            case "GridCommonData_instance_tile_vertical_padding":
            case "GridCommonData_instance_tile_corner_radius":
            case "GridCommonData_instance_tile_outer_alpha":
                // Bundle.getInt returns 0 when the key is absent or holds a non-int value. A
                // missing week count is therefore written as 0, which pairs with "Wrap", and a
                // missing dimension is also written as 0.
                monthViewData.setInt(key, bundle.getInt(key));
                break;

            // Unknown keys are delegated so the base configuration can apply its own.
            default:
                super.applyValue(key, bundle, monthViewData);
        }
    }
}
