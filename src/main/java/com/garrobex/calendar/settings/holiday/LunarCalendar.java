/*
 * Converts Gregorian dates to Chinese lunar dates, builds LunarDateInfo labels for them, and
 * manages the lunar preferences (enabled switch, character set, holiday set) with locale-based
 * defaults. getDateInfo checks a static cache and otherwise calls buildLunarInfo, which runs
 * toLunarDate to position two shared UTC calendars on the date. adjustLunarDate then applies
 * corrections for fixed Gregorian date ranges and sets the leapMonth flag, which isLeapMonth
 * combines with the ICU leap field. Because the calendars, the flag and the cache are static and
 * reused, each result depends on the most recent conversion. LunarPrefsListener tracks preference
 * changes and reports the full current state to subclasses.
 */
package com.garrobex.calendar.settings.holiday;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.ibm.icu.util.ChineseCalendar;
import com.ibm.icu.util.ULocale;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

/**
 * Utility class that builds Chinese Lunar Calendar strings for use in DateKeys.
 */
public final class LunarCalendar {

    /**
     * ICU locale keyword that selects the Chinese calendar type for chineseCalendar.
     */
    private static final ULocale CHINESE_CALENDAR_TYPE = new ULocale("@calendar=chinese");

    // Tables for the heavenly stem, the earthly branch, and the zodiac.
    private static final String[] HEAVENLY_STEMS = {"\u7532", "\u4e59", "\u4e19", "\u4e01", "\u620a", "\u5df1", "\u5e9a",
            "\u8f9b", "\u58ec", "\u7678"};
    private static final String[] EARTHLY_BRANCHES = {"\u5b50", "\u4e11", "\u5bc5", "\u536f", "\u8fb0", "\u5df3", "\u5348",
            "\u672a", "\u7533", "\u9149", "\u620c", "\u4ea5"};
    private static final String[] ZODIAC_ANIMALS = {"\u9f20", "\u725b", "\u864e", "\u5154", "\u9f99", "\u86c7", "\u9a6c",
            "\u7f8a", "\u7334", "\u9e21", "\u72d7", "\u732a"};

    // Lazily loaded preference values for the character and holiday sets.
    private static String traditionalCharacterSetValue;
    private static String simplifiedCharacterSetValue;
    private static String commonHolidaySetValue;
    private static String chinaHolidaySetValue;
    private static String taiwanHolidaySetValue;
    private static String hongKongHolidaySetValue;

    // Whether the last converted date lies in a range whose leap month flag is inverted
    private static boolean leapMonth = false;

    // UTC Gregorian calendar used for the conversion
    private static final GregorianCalendar utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

    // Chinese Lunar Calendar
    private static final ChineseCalendar chineseCalendar = new ChineseCalendar(com.ibm.icu.util.TimeZone.getTimeZone("UTC"), CHINESE_CALENDAR_TYPE);

    /**
     * Stores LunarDateInfo for dates that have been requested, for Gregorian years between 1901 and 2099.
     */
    private static final Map<DateKey, LunarDateInfo> cache = new HashMap<>();

    /**
     * Returns the cached instance for a date seen before, so every caller for that date shares one
     * object; resolve then overwrites its localized names with this call's character and holiday
     * sets. Dates outside 1901 to 2099 are rebuilt on each call and never stored.
     */
    public static LunarDateInfo getDateInfo(Context context, DateKey gregorianDate,
                                            String characterSet, String holidaySet) {
        checkNotNull(context);
        checkNotNull(gregorianDate);
        checkNotNull(characterSet);
        checkNotNull(holidaySet);
        LunarDateInfo lunarDateInfo;
        if (cache.containsKey(gregorianDate)) {
            lunarDateInfo = cache.get(gregorianDate);
        } else {
            lunarDateInfo = buildLunarInfo(gregorianDate);
            int gregorianYear = gregorianDate.getYear();
            if (gregorianYear > 1900 && gregorianYear < 2100) {
                cache.put(gregorianDate, lunarDateInfo);
            }
        }
        // Runs on cache hits too, because the cached object still holds the names resolved for the
        // previous caller's sets.
        lunarDateInfo.resolve(context, characterSet, holidaySet);
        return lunarDateInfo;
    }

    /**
     * Writes a default only for keys that are absent, so stored user choices survive. apply
     * changes the in-memory preferences at once and writes to disk in the background.
     */
    public static void initPreferences(Context context) {
        checkNotNull(context);
        SharedPreferences preferences = Preferences.getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains("preferences_lunar_calendar_switch")) {
            editor.putBoolean("preferences_lunar_calendar_switch", isChineseLocale());
        }
        if (!preferences.contains("preferences_lunar_calendar_character_set")) {
            editor.putString("preferences_lunar_calendar_character_set", getDefaultCharacterSet(context));
        }
        if (!preferences.contains("preferences_lunar_calendar_holiday_set")) {
            editor.putString("preferences_lunar_calendar_holiday_set", getDefaultHolidaySet(context));
        }
        editor.apply();
    }

    /**
     * Falls back to isChineseLocale when initPreferences has not stored the switch yet.
     */
    public static boolean isLunarEnabled(Context context) {
        checkNotNull(context);
        SharedPreferences sharedPreferences = Preferences.getSharedPreferences(context);
        return sharedPreferences.getBoolean("preferences_lunar_calendar_switch", isChineseLocale());
    }

    public static String getCharacterSet(Context context) {
        checkNotNull(context);
        SharedPreferences sharedPreferences = Preferences.getSharedPreferences(context);
        return sharedPreferences.getString("preferences_lunar_calendar_character_set", getDefaultCharacterSet(context));
    }

    public static String getHolidaySet(Context context) {
        checkNotNull(context);
        SharedPreferences sharedPreferences = Preferences.getSharedPreferences(context);
        return sharedPreferences.getString("preferences_lunar_calendar_holiday_set", getDefaultHolidaySet(context));
    }

    public static boolean isChineseLocale() {
        return Locale.getDefault().getLanguage().equalsIgnoreCase("zh");
    }

    /**
     * The country code picks the default: cn gives simplified, tw and hk give traditional, and any
     * other country gives simplified.
     */
    public static String getDefaultCharacterSet(Context context) {
        String country = Locale.getDefault().getCountry();
        return country.equalsIgnoreCase("cn") ? getSimplifiedValue(context)
                : country.equalsIgnoreCase("tw") ? getTraditionalValue(context)
                : country.equalsIgnoreCase("hk") ? getTraditionalValue(context)
                : getSimplifiedValue(context);
    }

    /**
     * Uses the same country mapping as getDefaultCharacterSet: cn, tw and hk each get their own
     * holiday set, and every other country gets the common set.
     */
    public static String getDefaultHolidaySet(Context context) {
        String country = Locale.getDefault().getCountry();
        return country.equalsIgnoreCase("cn") ? getChinaHolidayValue(context)
                : country.equalsIgnoreCase("tw") ? getTaiwanHolidayValue(context)
                : country.equalsIgnoreCase("hk") ? getHongKongHolidayValue(context)
                : getCommonHolidayValue(context);
    }

    /**
     * Labels are read from resources on every call, unlike the value getters, which keep their
     * first result.
     */
    public static String getSimplifiedLabel(Context context) {
        checkNotNull(context);
        return context.getString(R.string.preferences_lunar_calendar_character_set_simplified_label);
    }

    public static String getSimplifiedValue(Context context) {
        checkNotNull(context);
        // Read once into the static field and kept for the life of the process, so later calls
        // skip the resource lookup and a later resource change is not seen.
        if (simplifiedCharacterSetValue == null) {
            simplifiedCharacterSetValue = context.getString(R.string.preferences_lunar_calendar_character_set_simplified_value);
        }
        return simplifiedCharacterSetValue;
    }

    public static String getTraditionalLabel(Context context) {
        checkNotNull(context);
        return context.getString(R.string.preferences_lunar_calendar_character_set_traditional_label);
    }

    public static String getTraditionalValue(Context context) {
        checkNotNull(context);
        // Same lazy caching as getSimplifiedValue.
        if (traditionalCharacterSetValue == null) {
            traditionalCharacterSetValue = context.getString(R.string.preferences_lunar_calendar_character_set_traditional_value);
        }
        return traditionalCharacterSetValue;
    }

    public static String getCommonHolidayLabel(Context context) {
        checkNotNull(context);
        return context.getString(R.string.preferences_lunar_calendar_holiday_set_common_label);
    }

    public static String getCommonHolidayValue(Context context) {
        checkNotNull(context);
        // Same lazy caching as getSimplifiedValue.
        if (commonHolidaySetValue == null) {
            commonHolidaySetValue = context.getString(R.string.preferences_lunar_calendar_holiday_set_common_value);
        }
        return commonHolidaySetValue;
    }

    public static String getChinaHolidayLabel(Context context) {
        checkNotNull(context);
        return context.getString(R.string.preferences_lunar_calendar_holiday_set_china_label);
    }

    public static String getChinaHolidayValue(Context context) {
        checkNotNull(context);
        // Same lazy caching as getSimplifiedValue.
        if (chinaHolidaySetValue == null) {
            chinaHolidaySetValue = context.getString(R.string.preferences_lunar_calendar_holiday_set_china_value);
        }
        return chinaHolidaySetValue;
    }

    public static String getTaiwanHolidayLabel(Context context) {
        checkNotNull(context);
        return context.getString(R.string.preferences_lunar_calendar_holiday_set_taiwan_label);
    }

    public static String getTaiwanHolidayValue(Context context) {
        checkNotNull(context);
        // Same lazy caching as getSimplifiedValue.
        if (taiwanHolidaySetValue == null) {
            taiwanHolidaySetValue = context.getString(R.string.preferences_lunar_calendar_holiday_set_taiwan_value);
        }
        return taiwanHolidaySetValue;
    }

    public static String getHongKongHolidayLabel(Context context) {
        checkNotNull(context);
        return context.getString(R.string.preferences_lunar_calendar_holiday_set_hongkong_label);
    }

    public static String getHongKongHolidayValue(Context context) {
        checkNotNull(context);
        // Same lazy caching as getSimplifiedValue.
        if (hongKongHolidaySetValue == null) {
            hongKongHolidaySetValue = context.getString(R.string.preferences_lunar_calendar_holiday_set_hongkong_value);
        }
        return hongKongHolidaySetValue;
    }

    /**
     * Builds a LunarDateInfo for a specified gregorian date.
     */
    private static LunarDateInfo buildLunarInfo(DateKey gregorianDate) {
        checkNotNull(gregorianDate);
        // Also positions utcCalendar and chineseCalendar on this date
        DateKey lunarDate = toLunarDate(gregorianDate);

        // month is zero-based here (0 to 11) because adjustLunarDate stores it minus one; day runs
        // 1 to 30.
        int year = lunarDate.getYear();
        int month = lunarDate.getMonth();
        int day = lunarDate.getDay();
        // Must be read right after toLunarDate, because isLeapMonth reads chineseCalendar and the
        // leapMonth flag as this conversion left them.
        boolean leap = isLeapMonth();

        // Translate output to Chinese format with leap checking
        String monthName;
        // Maps months 0 to 11 to fixed name strings; any other value falls through to the case-0
        // name.
        switch (month) {
            default:
            case 0:
                monthName = "\u6b63\u6708";
                break;
            case 1:
                monthName = "\u4e8c\u6708";
                break;
            case 2:
                monthName = "\u4e09\u6708";
                break;
            case 3:
                monthName = "\u56db\u6708";
                break;
            case 4:
                monthName = "\u4e94\u6708";
                break;
            case 5:
                monthName = "\u516d\u6708";
                break;
            case 6:
                monthName = "\u4e03\u6708";
                break;
            case 7:
                monthName = "\u516b\u6708";
                break;
            case 8:
                monthName = "\u4e5d\u6708";
                break;
            case 9:
                monthName = "\u5341\u6708";
                break;
            case 10:
                monthName = "\u5341\u4e00\u6708";
                break;
            case 11:
                monthName = "\u814a\u6708";
                break;
        }
        // A leap month gets a fixed prefix string in front of the month name.
        if (leap) {
            monthName = "\u95f0" + monthName;
        }

        String dayName;
        // Maps days 1 to 30 to fixed names; any other value, such as 0, takes the day-1 name.
        switch (day) {
            default:
            case 1:
                dayName = "\u521d\u4e00";
                break;
            case 2:
                dayName = "\u521d\u4e8c";
                break;
            case 3:
                dayName = "\u521d\u4e09";
                break;
            case 4:
                dayName = "\u521d\u56db";
                break;
            case 5:
                dayName = "\u521d\u4e94";
                break;
            case 6:
                dayName = "\u521d\u516d";
                break;
            case 7:
                dayName = "\u521d\u4e03";
                break;
            case 8:
                dayName = "\u521d\u516b";
                break;
            case 9:
                dayName = "\u521d\u4e5d";
                break;
            case 10:
                dayName = "\u521d\u5341";
                break;
            case 11:
                dayName = "\u5341\u4e00";
                break;
            case 12:
                dayName = "\u5341\u4e8c";
                break;
            case 13:
                dayName = "\u5341\u4e09";
                break;
            case 14:
                dayName = "\u5341\u56db";
                break;
            case 15:
                dayName = "\u5341\u4e94";
                break;
            case 16:
                dayName = "\u5341\u516d";
                break;
            case 17:
                dayName = "\u5341\u4e03";
                break;
            case 18:
                dayName = "\u5341\u516b";
                break;
            case 19:
                dayName = "\u5341\u4e5d";
                break;
            case 20:
                dayName = "\u4e8c\u5341";
                break;
            case 21:
                dayName = "\u5eff\u4e00";
                break;
            case 22:
                dayName = "\u5eff\u4e8c";
                break;
            case 23:
                dayName = "\u5eff\u4e09";
                break;
            case 24:
                dayName = "\u5eff\u56db";
                break;
            case 25:
                dayName = "\u5eff\u4e94";
                break;
            case 26:
                dayName = "\u5eff\u516d";
                break;
            case 27:
                dayName = "\u5eff\u4e03";
                break;
            case 28:
                dayName = "\u5eff\u516b";
                break;
            case 29:
                dayName = "\u5eff\u4e5d";
                break;
            case 30:
                dayName = "\u4e09\u5341";
                break;
        }

        // The year used for the stem and branch tables starts from the Gregorian year and drops by
        // one when the Gregorian month index is below the lunar month index. For example,
        // Gregorian January (0) falling in lunar month 11 counts toward the previous year.
        int yearIndex = gregorianDate.getYear();
        if (gregorianDate.getMonth() < month) {
            --yearIndex;
        }
        // For a year index of 2024 this gives 220, so the stem index is 220 % 10 = 0 and the
        // branch and animal index is 220 % 12 = 4.
        yearIndex -= 1804;
        // Index 0 of the stem and branch tables falls on the offset year
        String yearName = HEAVENLY_STEMS[yearIndex % 10] + EARTHLY_BRANCHES[yearIndex % 12] +
                ZODIAC_ANIMALS[yearIndex % 12] + "\u5e74";

        // SolarTerms and HolidayLookup receive the shared calendars while they are still
        // positioned on this date, so no other conversion may run in between.
        return new LunarDateInfo(year, month, day, leap, yearName, monthName, dayName,
                SolarTerms.getSolarTerm(utcCalendar), HolidayLookup.findHolidays(utcCalendar, chineseCalendar));
    }

    /**
     * Get the lunar calendar date associated with the provided Gregorian date.
     */
    public static DateKey toLunarDate(DateKey gregorianDate) {
        // Every field down to milliseconds is set so the instant is exactly midnight UTC of the
        // date; the DateKey month is zero-based, as GregorianCalendar.MONTH expects.
        utcCalendar.set(GregorianCalendar.YEAR, gregorianDate.getYear());
        utcCalendar.set(GregorianCalendar.MONTH, gregorianDate.getMonth());
        utcCalendar.set(GregorianCalendar.DATE, gregorianDate.getDay());
        utcCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        utcCalendar.set(GregorianCalendar.MINUTE, 0);
        utcCalendar.set(GregorianCalendar.SECOND, 0);
        utcCalendar.set(GregorianCalendar.MILLISECOND, 0);

        // The same instant goes to the ICU calendar, and its MONTH is read plus one so that
        // adjustLunarDate works with months 1 to 12.
        chineseCalendar.setTimeInMillis(utcCalendar.getTimeInMillis());
        DateKey lunarDate = new DateKey(chineseCalendar.get(ChineseCalendar.YEAR), chineseCalendar.get(ChineseCalendar.MONTH) + 1, chineseCalendar.get(ChineseCalendar.DAY_OF_MONTH));
        // Rewrites lunarDate in place, including turning the month back to zero-based, and resets
        // then possibly sets the leapMonth flag.
        adjustLunarDate(gregorianDate, lunarDate);
        return lunarDate;
    }

    /**
     * Adjust lunar calendar data for an increased accuracy of the calendar and calendar leap.
     */
    private static void adjustLunarDate(DateKey gregorianDate, DateKey lunarDate) {
        // Default leap field
        leapMonth = false;

        int gregorianYear = gregorianDate.getYear();
        int gregorianMonth = gregorianDate.getMonth();
        int gregorianDay = gregorianDate.getDay();
        int lunarYear = lunarDate.getYear();
        int lunarMonth = lunarDate.getMonth();
        int lunarDay = lunarDate.getDay();

        // Packs the date as yyyymmdd for the range checks; for example, 15 March 2027 (month index
        // 2) becomes 20270315, which falls inside a forward-shift range.
        int gregorianDateNumber = toDateNumber(gregorianYear, gregorianMonth, gregorianDay);

        // Known date ranges in which the computed lunar date is shifted.
        if (isForwardShift(gregorianDateNumber)) {
            // Forward lunar calendar date.
            if (lunarDay == 30) {
                lunarDay = 1;
            } else {
                ++lunarDay;
            }

            // Reaching day 1 here comes from the wrap of day 30 above, so the month advances only
            // then; month 12 rolls to 1 and the year goes up.
            if (lunarDay == 1) {
                ++lunarMonth;
                if (lunarMonth > 12) {
                    lunarMonth = 1;
                    ++lunarYear;
                }
            }

        } else if (isBackwardShift(gregorianDateNumber)) {
            // Backward lunar calendar date.
            if (lunarDay == 1) {
                lunarDay = 30;
            } else {
                --lunarDay;
            }

            // Mirrors the forward case: day 30 here comes from the wrap of day 1, so the month
            // drops, and month 1 rolls back to 12 of the previous year.
            if (lunarDay == 30) {
                --lunarMonth;
                if (lunarMonth < 1) {
                    lunarMonth = 12;
                    --lunarYear;
                }
            }

        } else if (isMonthBackShift(gregorianDateNumber)) {
            // Back one month for lunar month.
            --lunarMonth;
        }

        // Convert to the traditional year count, shifted by one 60-year cycle outside 19840202 to 20440129.
        if (gregorianDateNumber > 20440129) {
            // For period later than 20440129, lunar year should add 60.
            lunarYear += 60;
            // In this branch the total added is 60 + 4680 = 4740; the earlier-date branch adds
            // 4680 - 60 = 4620, and the middle range adds 4680 alone.
            lunarYear += 4680;

        } else if (gregorianDateNumber < 19840202) {
            // For period before 19840202, lunar year should minus 60.
            lunarYear -= 60;
            lunarYear += 4680;

        } else {
            lunarYear += 4680;
        }

        // For period containing leap month
        if (isLeapShift(gregorianDateNumber)) {
            // Set only inside the listed ranges; for those dates isLeapMonth then inverts the ICU
            // leap field.
            leapMonth = true;
        }

        // Set the final data to lunar date.
        lunarDate.setYear(lunarYear);
        // Stores the month zero-based again after the 1-to-12 arithmetic above.
        lunarDate.setMonth(lunarMonth - 1);
        lunarDate.setDay(lunarDay);
    }

    /**
     * All bounds are inclusive yyyymmdd numbers from toDateNumber; dates in these ranges get their
     * lunar day moved one later.
     */
    private static boolean isForwardShift(int gregorianDate) {
        return (gregorianDate >= 19540203 && gregorianDate <= 19540304)
                || (gregorianDate >= 19550222 && gregorianDate <= 19550323)
                || (gregorianDate >= 19990117 && gregorianDate <= 19990215)
                || (gregorianDate >= 20120817 && gregorianDate <= 20120915)
                || (gregorianDate >= 20270206 && gregorianDate <= 20270307)
                || (gregorianDate >= 20700312 && gregorianDate <= 20700410)
                || (gregorianDate >= 20570928 && gregorianDate <= 20571027);
    }

    /**
     * Inclusive ranges whose lunar day is moved one earlier.
     */
    private static boolean isBackwardShift(int gregorianDate) {
        return (gregorianDate >= 20181107 && gregorianDate <= 20181206)
                || (gregorianDate >= 20300202 && gregorianDate <= 20300303);
    }

    /**
     * Inclusive ranges whose lunar month is moved one earlier while the day is kept; each starts
     * on the same day as one of the leap ranges below.
     */
    private static boolean isMonthBackShift(int gregorianDate) {
        return (gregorianDate >= 19170323 && gregorianDate <= 19170420)
                || (gregorianDate >= 19220625 && gregorianDate <= 19220723)
                || (gregorianDate >= 19870726 && gregorianDate <= 19870823);
    }

    /**
     * Inclusive ranges in which the leap flag is inverted. The first three run past the matching
     * month-back range, so, for example, 19170421 to 19170520 is leap-flipped but not
     * month-shifted.
     */
    private static boolean isLeapShift(int gregorianDate) {
        return (gregorianDate >= 19170323 && gregorianDate <= 19170520)
                || (gregorianDate >= 19220625 && gregorianDate <= 19220822)
                || (gregorianDate >= 19870726 && gregorianDate <= 19870922)
                || (gregorianDate >= 20340101 && gregorianDate <= 20340119);
    }

    /**
     * The zero-based month is increased by one, so (2012, 7, 17) gives 20120817; the numbers
     * compare in date order because month and day each take two digits.
     */
    private static int toDateNumber(int year, int month, int day) {
        return year * 10000 + (month + 1) * 100 + day;
    }

    /**
     * Check if the lunar calendar is a leap month.
     */
    public static boolean isLeapMonth() {
        // Reads the leap field of whatever date chineseCalendar was last set to, so it only
        // describes a date after toLunarDate has run for it.
        boolean isCalendarLeap = chineseCalendar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
        // The inequality acts as an exclusive or: inside a leap range an ICU leap month reads as
        // not leap, and a normal month reads as leap.
        return leapMonth != isCalendarLeap;
    }

    /**
     * Keeps its own copy of the three lunar preferences and passes all three to onLunarChanged on
     * each relevant change, so subclasses get the full state rather than a single key.
     */
    public static abstract class LunarPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        private boolean enabled;
        private String characterSet;
        private String holidaySet;

        /**
         * Registers the listener.
         * {@link #onLunarChanged(boolean, String, String)} will be called immediately
         * with the state when this method was called.
         *
         * @param listener listener to register
         */
        public static void register(Context context, LunarPrefsListener listener) {
            checkNotNull(context);
            checkNotNull(listener);
            // Registered before the fields are seeded. SharedPreferences holds listeners weakly,
            // so the caller must keep a strong reference for callbacks to continue.
            Preferences.getSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
            listener.enabled = LunarCalendar.isLunarEnabled(context);
            listener.characterSet = LunarCalendar.getCharacterSet(context);
            listener.holidaySet = LunarCalendar.getHolidaySet(context);
            listener.onLunarChanged(listener.enabled, listener.characterSet, listener.holidaySet);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getCharacterSet() {
            return characterSet;
        }

        public String getHolidaySet() {
            return holidaySet;
        }

        /**
         * Do not override this method!  Will call {@link #onLunarChanged(boolean, String, String)} method
         * with updated values so that listeners do not have to perform their own state management.
         */
        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            checkNotNull(sharedPreferences);
            // A null key is only logged, and the stored values and callback are left untouched.
            if (key == null) {
                LogUtils.warn("LunarInfoProvider", "onSharedPreferenceChanged with null key!");
            } else {
                switch (key) {
                    case "preferences_lunar_calendar_switch":
                        enabled = sharedPreferences.getBoolean("preferences_lunar_calendar_switch", isChineseLocale());
                        break;
                    case "preferences_lunar_calendar_character_set":
                        // The character and holiday sets fall back to null, not the locale
                        // default, when their key has been removed.
                        characterSet = sharedPreferences.getString("preferences_lunar_calendar_character_set", null);
                        break;
                    case "preferences_lunar_calendar_holiday_set":
                        holidaySet = sharedPreferences.getString("preferences_lunar_calendar_holiday_set", null);
                        break;
                    default:
                        // Unrelated keys return before the callback, so onLunarChanged fires only
                        // for the three lunar keys.
                        return;
                }
                onLunarChanged(enabled, characterSet, holidaySet);
            }
        }

        /**
         * This method will be called whenever the lunar calendar preferences change.
         */
        public abstract void onLunarChanged(boolean enabled, String characterSet, String holidaySet);
    }
}
