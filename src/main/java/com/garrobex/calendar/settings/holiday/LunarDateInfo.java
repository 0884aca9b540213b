/*
 * Holds one lunar date's numbers and fixed names plus two sources of localized text, and builds
 * display labels from them. resolve must run first to fill the name from nameSource and the
 * festival name for a given character set and holiday set. getBestLabel then picks what to show
 * for the year, month and day parts.
 */
package com.garrobex.calendar.settings.holiday;

import android.content.Context;

import static com.garrobex.common.ui.util.Preconditions.checkNotEmptyString;
import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

public class LunarDateInfo {

    private final int year;
    private final int month;
    private final int day;
    private final boolean leap;
    private final String yearName;
    private final String monthName;
    private final String dayName;
    private final SolarTerms.SolarTermLabel nameSource;
    private final HolidayLookup.HolidayLabels festivalSource;

    /**
     * Null until resolve runs and replaced by each later resolve call; getBestLabel treats null as
     * absent.
     */
    private String localName;
    private String festivalName;

    public LunarDateInfo(int year, int month, int day, boolean leap, String yearName, String monthName,
                  String dayName, SolarTerms.SolarTermLabel nameSource, HolidayLookup.HolidayLabels festivalSource) {
        checkNotEmptyString(yearName);
        checkNotEmptyString(monthName);
        checkNotEmptyString(dayName);
        checkNotNull(nameSource);
        checkNotNull(festivalSource);
        this.year = year;
        this.month = month;
        this.day = day;
        this.leap = leap;
        this.yearName = yearName;
        this.monthName = monthName;
        this.dayName = dayName;
        this.nameSource = nameSource;
        this.festivalSource = festivalSource;
    }

    public void resolve(Context context, String characterSet, String holidaySet) {
        checkNotNull(context);
        checkNotNull(characterSet);
        checkNotNull(holidaySet);
        localName = nameSource.getLocalizedName(context, characterSet);
        festivalName = festivalSource.localize(context, characterSet, holidaySet);
    }

    public int getMonth() {
        return month;
    }

    public String getYearName() {
        return yearName;
    }

    public String getMonthName() { return monthName; }

    public String getDayName() { return dayName; }

    /**
     * Builds a label from the parts selected by the flags: 1 = year, 2 = month, 4 = day.
     */
    public String getBestLabel(int lunarCalendarLabelFlag) {
        // Flags of zero or less throw IllegalArgumentException.
        com.google.common.base.Preconditions.checkArgument(lunarCalendarLabelFlag > 0, "getBestLabel called with empty flags");
        // Flag 2 appends the month name and also stops a day-1 date from repeating it in the day
        // part.
        boolean showLeap = (lunarCalendarLabelFlag & 2) != 0;
        StringBuilder builder = new StringBuilder();
        if ((lunarCalendarLabelFlag & 1) != 0) {
            builder.append(getYearName());
        }
        if (showLeap) {
            builder.append(getMonthName());
        }
        // Day part priority is the localized name, then the festival, then the month name on day 1
        // when it was not already shown, and otherwise the day name. On day 1 with neither name,
        // flags 7 give the year, month and day names, while flags 4 give only the month name.
        if ((lunarCalendarLabelFlag & 4) != 0) {
            if (localName != null) {
                builder.append(localName);
            } else if (festivalName != null) {
                builder.append(festivalName);
            } else if (day == 1 && !showLeap) {
                builder.append(monthName);
            } else {
                builder.append(dayName);
            }
        }
        return builder.toString();
    }

}
