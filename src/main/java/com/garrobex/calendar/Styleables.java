/*
 * Re-exports the generated R.styleable arrays and attribute indexes under Styleables.Styleable, so
 * views can read their custom XML attributes without referring to R directly.
 */
package com.garrobex.calendar;

/**
 * Holds the styleable arrays that views read by index; each field equals the R.styleable field of
 * the same name.
 */
public final class Styleables {

    private Styleables() {}

    /**
     * Nested holder with a private constructor; its fields are assigned from R.styleable when the
     * class loads, so they always carry the generated values.
     */
    public static final class Styleable {

        private Styleable() {}

        public static final int[] ScheduleLayout = R.styleable.ScheduleLayout;
        public static final int[] EventTileView = R.styleable.EventTileView;
        public static final int[] LabelView = R.styleable.LabelView;
        public static final int[] ExpandableScrollView = R.styleable.ExpandableScrollView;
        public static final int[] RoundUpFrameLayout = R.styleable.RoundUpFrameLayout;
        public static final int[] MonthView = R.styleable.MonthView;
        /**
         * Attribute indexes into the MonthView array, used with the TypedArray obtained for that
         * array.
         */
        public static final int MonthView_monthViewDate = R.styleable.MonthView_monthViewDate;
        public static final int MonthView_monthViewPivotDate = R.styleable.MonthView_monthViewPivotDate;
        public static final int MonthView_monthViewRowIndex = R.styleable.MonthView_monthViewRowIndex;
        public static final int MonthView_monthViewColumnIndex = R.styleable.MonthView_monthViewColumnIndex;
        public static final int[] MonthLayoutDeprecated = R.styleable.MonthLayoutDeprecated;
        public static final int[] DayOfMonthViewDeprecated = R.styleable.DayOfMonthViewDeprecated;
    }
}
