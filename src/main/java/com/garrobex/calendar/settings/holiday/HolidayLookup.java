/*
 * Maps one day, given as both a Gregorian calendar and an ICU Chinese lunar calendar at the same
 * instant, to holiday names in simplified and traditional script for four label sets, then picks
 * one name by region and language. findHolidays asks each of four fixed providers for a lunar
 * match first, and for a Gregorian match only when the lunar lookup returns null, and packs the
 * four pairs into a HolidayLabels. HolidayLabels.localize then chooses a pair by comparing the
 * region with values from LunarCalendar, and chooses a script by comparing the language. Every
 * provider writes into one static HolidayText and returns it, so each result has to be read before
 * the next lookup runs.
 */
package com.garrobex.calendar.settings.holiday;

import android.content.Context;

import com.garrobex.common.ui.util.Preconditions;
import com.ibm.icu.util.ChineseCalendar;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Holds only static members; callers get a HolidayLabels from findHolidays and then resolve a
 * single string with localize.
 */
final class HolidayLookup
{
    // Shared instance used for all holiday responses.
    // NB: This means any previously returned instance is invalidated when you
    //     call into this library after the fact. Consider yourself warned...
    private static final HolidayText sharedEntry = new HolidayText();

    // Set up a bunch of reusable providers
    private static final HolidayProvider lunarProvider = new LunarFestivals();
    /**
     * Providers keep no state of their own beyond writing to sharedEntry, so one instance of each
     * serves every call. findHolidays queries lunarProvider, mainlandProvider, taiwanProvider and
     * regionalProvider in that order, filling the fallback, first, second and third label pairs
     * respectively.
     */
    private static final HolidayProvider mainlandProvider = new MainlandHolidays();
    private static final HolidayProvider taiwanProvider = new TaiwanHolidays();
    private static final HolidayProvider regionalProvider = new RegionalHolidays();

    // Looks up a holiday by Gregorian (solar) or lunar date; null when there is none.
    private interface HolidayProvider
    {
        /**
         * Reads month and day of month from the Gregorian date; implementations return either
         * sharedEntry filled with a match or null.
         */
        public HolidayText findSolar(final GregorianCalendar date);

        /**
         * Reads the lunar month through lunarMonth and the lunar day of month; implementations
         * return either sharedEntry filled with a match or null.
         */
        public HolidayText findLunar(final ChineseCalendar date);
    }

    // The lunar month that the holiday tables compare; a day in a leap month gives -1, which matches none.
    private static int lunarMonth(final ChineseCalendar date)
    {
        return (date.get(ChineseCalendar.IS_LEAP_MONTH) == 1) ? -1 : date.get(Calendar.MONTH);
    }

    // Simplified and traditional Chinese name of a holiday.
    private static class HolidayText
    {
        /**
         * Overwritten on each match; a lookup that finds nothing returns null and leaves the
         * previous match's strings here, so callers must go by the returned reference and not by
         * this object's contents.
         */
        public String simplified;
        public String traditional;
    }

    static class HolidayLabels
    {
        /**
         * The fallback pair comes from LunarFestivals, which answers lunar dates only; localize
         * returns it when the region equals none of the three region values.
         */
        private final String fallbackLabel;
        private final String fallbackAltLabel;
        /**
         * The first pair comes from MainlandHolidays and is chosen when the region equals
         * getChinaHolidayValue; each plain label holds the simplified text and each Alt label the
         * traditional text.
         */
        private final String firstLabel;
        private final String firstAltLabel;
        /**
         * The second pair comes from TaiwanHolidays and is chosen when the region equals
         * getTaiwanHolidayValue.
         */
        private final String secondLabel;
        private final String secondAltLabel;
        /**
         * The third pair comes from RegionalHolidays and is chosen when the region equals
         * getHongKongHolidayValue.
         */
        private final String thirdLabel;
        private final String thirdAltLabel;

        // Any of the simplified or traditional labels may be null when no
        // holiday was found for that region.
        public HolidayLabels(final String fallbackLabel, final String fallbackAltLabel,
                         final String firstLabel, final String firstAltLabel,
                         final String secondLabel, final String secondAltLabel,
                         final String thirdLabel, final String thirdAltLabel)
        {
            this.fallbackLabel = fallbackLabel;
            this.fallbackAltLabel = fallbackAltLabel;
            this.firstLabel = firstLabel;
            this.firstAltLabel = firstAltLabel;
            this.secondLabel = secondLabel;
            this.secondAltLabel = secondAltLabel;
            this.thirdLabel = thirdLabel;
            this.thirdAltLabel = thirdAltLabel;
        }

        /**
         * Returns one of the eight stored strings, or null when the chosen provider found nothing
         * for the day. The region selects the pair and the language selects simplified or
         * traditional within it; both comparisons ignore case.
         */
        public String localize(final Context context, final String lang, final String region) {
            // Validate inputs
            Preconditions.checkNotNull(context);
            // The context and both strings are checked before any comparison, since the comparison
            // values are read from the context.
            Preconditions.checkNotEmptyString(lang);
            Preconditions.checkNotEmptyString(region);

            // Pick the holiday label based off region and language
            String resolvedLabel = null;
            // Regions are tried in the order China, Taiwan, Hong Kong; if two of these values were
            // equal, the earlier branch would win.
            if (region.equalsIgnoreCase(LunarCalendar.getChinaHolidayValue(context))) {
                // Only a language equal to the traditional value picks the Alt label; any other
                // non-empty language gets the simplified label.
                if (lang.equalsIgnoreCase(LunarCalendar.getTraditionalValue(context))) {
                    resolvedLabel = firstAltLabel;
                } else {
                    resolvedLabel = firstLabel;
                }
            } else if (region.equalsIgnoreCase(LunarCalendar.getTaiwanHolidayValue(context))) {
                if (lang.equalsIgnoreCase(LunarCalendar.getTraditionalValue(context))) {
                    resolvedLabel = secondAltLabel;
                } else {
                    resolvedLabel = secondLabel;
                }
            } else if (region.equalsIgnoreCase(LunarCalendar.getHongKongHolidayValue(context))) {
                if (lang.equalsIgnoreCase(LunarCalendar.getTraditionalValue(context))) {
                    resolvedLabel = thirdAltLabel;
                } else {
                    resolvedLabel = thirdLabel;
                }
            } else {
                // Reached for any region that equals none of the three values, so unknown regions
                // still get the lunar festival name, if the day has one.
                if (lang.equalsIgnoreCase(LunarCalendar.getTraditionalValue(context))) {
                    resolvedLabel = fallbackAltLabel;
                } else {
                    resolvedLabel = fallbackLabel;
                }
            }

            // May be null, for example on a Gregorian-only holiday when the region matches
            // nothing, because the fallback pair is filled from lunar dates alone.
            return resolvedLabel;
        }
    }

    // Look up the holiday of each provider for the given day.
    // A lunar holiday takes precedence; the Gregorian date is only
    // consulted when the lunar date has none.
    public static HolidayLabels findHolidays(final GregorianCalendar gCalendar, final ChineseCalendar lCalendar)
    {
        // Validate inputs
        Preconditions.checkNotNull(gCalendar);
        // Besides the null checks, the next line requires equal epoch millis; each calendar still
        // reads its month and day in its own time zone.
        Preconditions.checkNotNull(lCalendar);
        // Both calendars must represent the same instant
        com.google.common.base.Preconditions.checkArgument(gCalendar.getTimeInMillis() == lCalendar.getTimeInMillis());

        // Find the match of each provider in turn.
        HolidayText entry = lunarProvider.findLunar(lCalendar);
        // The fallback pair stays null unless a provider returns an entry below.
        String fallbackLabel = null;
        String fallbackAltLabel = null;
        if (entry != null) {
            // The strings are copied out at once because the next provider call writes its own
            // text into the same shared object.
            fallbackLabel = entry.simplified;
            fallbackAltLabel = entry.traditional;
        } else {
            // LunarFestivals.findSolar always returns null, so on a day without a lunar festival
            // the fallback pair stays null.
            entry = lunarProvider.findSolar(gCalendar);
            if (entry != null) {
                fallbackLabel = entry.simplified;
                fallbackAltLabel = entry.traditional;
            }
        }

        String firstLabel = null;
        String firstAltLabel = null;
        // For the mainland the lunar table wins: on a day that is lunar month index 7 (AUGUST) day
        // 15 and also Gregorian October 1, this pair becomes 中秋节/中秋節 and the Gregorian October 1
        // entry is never looked up.
        entry = mainlandProvider.findLunar(lCalendar);
        if (entry != null) {
            firstLabel = entry.simplified;
            firstAltLabel = entry.traditional;
        } else {
            // Only consulted when the lunar lookup returned null; entry is reused, and its earlier
            // value is no longer needed after the copies above.
            entry = mainlandProvider.findSolar(gCalendar);
            if (entry != null) {
                firstLabel = entry.simplified;
                firstAltLabel = entry.traditional;
            }
        }

        String secondLabel = null;
        String secondAltLabel = null;
        // The Taiwan lunar table is short, so most lunar festival days fall through to the Taiwan
        // Gregorian table here.
        entry = taiwanProvider.findLunar(lCalendar);
        if (entry != null) {
            secondLabel = entry.simplified;
            secondAltLabel = entry.traditional;
        } else {
            entry = taiwanProvider.findSolar(gCalendar);
            if (entry != null) {
                secondLabel = entry.simplified;
                secondAltLabel = entry.traditional;
            }
        }

        String thirdLabel = null;
        String thirdAltLabel = null;
        // The regional lunar table lacks the two October entries, so lunar month index 9 day 1 or
        // 15 is looked up by Gregorian date instead.
        entry = regionalProvider.findLunar(lCalendar);
        if (entry != null) {
            thirdLabel = entry.simplified;
            thirdAltLabel = entry.traditional;
        } else {
            entry = regionalProvider.findSolar(gCalendar);
            if (entry != null) {
                thirdLabel = entry.simplified;
                thirdAltLabel = entry.traditional;
            }
        }

        // Any of the eight strings may be null; the order here must match the constructor's
        // fallback, first, second, third parameter order.
        return new HolidayLabels(fallbackLabel, fallbackAltLabel, firstLabel, firstAltLabel,
                secondLabel, secondAltLabel, thirdLabel, thirdAltLabel);
    }

    /**
     * Answers lunar dates only; its table is the one whose result ends up in the fallback pair.
     */
    private static final class LunarFestivals implements HolidayProvider {
        @Override
        public HolidayText findSolar(final GregorianCalendar date) {
            // Always null, so findHolidays never takes a Gregorian holiday into the fallback pair.
            return null;
        }

        @Override
        public HolidayText findLunar(final ChineseCalendar date) {
            // Checked before any field is read, as in every provider.
            Preconditions.checkNotNull(date);

            HolidayText result = null;
            // A day in a leap month yields -1 here, so, for example, day 15 of a leap eighth month
            // matches no entry.
            final int month = lunarMonth(date);
            // DAY_OF_MONTH is one-based, so the numbers below are the lunar day as written.
            final int day = date.get(Calendar.DAY_OF_MONTH);

            // The else-if chain stops at the first matching month and day. Only month and day are
            // compared, and a day in a leap month matches nothing, so each entry matches once in
            // every year. Months are compared against the named
            // Calendar constants, which are zero-based (JANUARY is 0), not against 1 to 12.
            if ((month == Calendar.JANUARY) && (day == 1)) {
                sharedEntry.simplified = "春节";
                sharedEntry.traditional = "春節";
                result = sharedEntry;
            } else if ((month == Calendar.JANUARY) && (day == 15)) {
                sharedEntry.simplified = "元宵节";
                sharedEntry.traditional = "元宵節";
                result = sharedEntry;
            } else if ((month == Calendar.MAY) && (day == 5)) {
                sharedEntry.simplified = "端午节";
                sharedEntry.traditional = "端午節";
                result = sharedEntry;
            } else if ((month == Calendar.JULY) && (day == 7)) {
                sharedEntry.simplified = "七夕节";
                sharedEntry.traditional = "七夕節";
                result = sharedEntry;
            } else if ((month == Calendar.JULY) && (day == 15)) {
                sharedEntry.simplified = "中元节";
                sharedEntry.traditional = "中元節";
                result = sharedEntry;
            } else if ((month == Calendar.AUGUST) && (day == 15)) {
                sharedEntry.simplified = "中秋节";
                sharedEntry.traditional = "中秋節";
                result = sharedEntry;
            } else if ((month == Calendar.SEPTEMBER) && (day == 9)) {
                sharedEntry.simplified = "重阳节";
                sharedEntry.traditional = "重陽節";
                result = sharedEntry;
            } else if ((month == Calendar.OCTOBER) && (day == 1)) {
                sharedEntry.simplified = "寒衣节";
                sharedEntry.traditional = "寒衣節";
                result = sharedEntry;
            } else if ((month == Calendar.OCTOBER) && (day == 15)) {
                sharedEntry.simplified = "下元节";
                sharedEntry.traditional = "下元節";
                result = sharedEntry;
            } else if ((month == Calendar.DECEMBER) && (day == 8)) {
                sharedEntry.simplified = "腊八节";
                sharedEntry.traditional = "臘八節";
                result = sharedEntry;
            } else if ((month == Calendar.DECEMBER) && (day == 23)) {
                sharedEntry.simplified = "小年";
                sharedEntry.traditional = "小年";
                result = sharedEntry;
            } else if ((month == Calendar.DECEMBER) && (day == date.getActualMaximum(Calendar.DAY_OF_MONTH))) {
                sharedEntry.simplified = "除夕";
                sharedEntry.traditional = "除夕";
                result = sharedEntry;
            }

            return result;
        }
    }

    /**
     * Gregorian table for the first pair plus a lunar table with the same twelve entries as
     * LunarFestivals, so on any lunar festival day the first pair and the fallback pair hold the
     * same strings.
     */
    private static final class MainlandHolidays implements HolidayProvider
    {
        @Override
        public HolidayText findSolar(final GregorianCalendar date)
        {
            Preconditions.checkNotNull(date);
            HolidayText result = null;
            // GregorianCalendar.MONTH is zero-based like the lunar month, and it is compared
            // against the named constants, so February is 1 here.
            final int month = date.get(GregorianCalendar.MONTH);
            final int day = date.get(GregorianCalendar.DAY_OF_MONTH);

            // Each month-day pair appears once in this chain, so the order of branches does not
            // change the result.
            if ((month == GregorianCalendar.JANUARY) && (day == 1)) {
                sharedEntry.simplified = "元旦";
                sharedEntry.traditional = "元旦";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.FEBRUARY) && (day == 7)) {
                sharedEntry.simplified = "二七纪念";
                sharedEntry.traditional = "二七紀念";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.FEBRUARY) && (day == 14)) {
                sharedEntry.simplified = "情人节";
                sharedEntry.traditional = "情人節";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.MARCH) && (day == 8)) {
                sharedEntry.simplified = "妇女节";
                sharedEntry.traditional = "婦女節";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.MARCH) && (day == 12)) {
                sharedEntry.simplified = "植树节";
                sharedEntry.traditional = "植樹節";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.MAY) && (day == 1)) {
                sharedEntry.simplified = "劳动节";
                sharedEntry.traditional = "勞動節";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.MAY) && (day == 4)) {
                sharedEntry.simplified = "青年节";
                sharedEntry.traditional = "青年節";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.MAY) && (day == 12)) {
                sharedEntry.simplified = "护士节";
                sharedEntry.traditional = "護士節";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.MAY) && (day == 30)) {
                sharedEntry.simplified = "五卅纪念";
                sharedEntry.traditional = "五卅紀念";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.JUNE) && (day == 1)) {
                sharedEntry.simplified = "儿童节";
                sharedEntry.traditional = "兒童節";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.JULY) && (day == 7)) {
                sharedEntry.simplified = "七七";
                sharedEntry.traditional = "七七";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.AUGUST) && (day == 1)) {
                sharedEntry.simplified = "建军节";
                sharedEntry.traditional = "建軍節";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.SEPTEMBER) && (day == 3)) {
                sharedEntry.simplified = "抗战胜利";
                sharedEntry.traditional = "抗戰勝利";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.SEPTEMBER) && (day == 10)) {
                sharedEntry.simplified = "教师节";
                sharedEntry.traditional = "教師節";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.SEPTEMBER) && (day == 18)) {
                sharedEntry.simplified = "九一八";
                sharedEntry.traditional = "九壹八";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.OCTOBER) && (day == 1)) {
                sharedEntry.simplified = "国庆节";
                sharedEntry.traditional = "國慶節";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.NOVEMBER) && (day == 8)) {
                sharedEntry.simplified = "记者节";
                sharedEntry.traditional = "記者節";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.DECEMBER) && (day == 25)) {
                sharedEntry.simplified = "圣诞节";
                sharedEntry.traditional = "聖誕節";
                result = sharedEntry;
            }

            // Null when no branch matched; sharedEntry is then left as the previous match set it.
            return result;
        }

        @Override
        public HolidayText findLunar(final ChineseCalendar date)
        {
            Preconditions.checkNotNull(date);
            HolidayText result = null;
            final int month = lunarMonth(date);
            final int day = date.get(Calendar.DAY_OF_MONTH);

            // Identical to LunarFestivals.findLunar, including the leap-month rule, since both
            // read the month through lunarMonth.
            if ((month == Calendar.JANUARY) && (day == 1)) {
                sharedEntry.simplified = "春节";
                sharedEntry.traditional = "春節";
                result = sharedEntry;
            } else if ((month == Calendar.JANUARY) && (day == 15)) {
                sharedEntry.simplified = "元宵节";
                sharedEntry.traditional = "元宵節";
                result = sharedEntry;
            } else if ((month == Calendar.MAY) && (day == 5)) {
                sharedEntry.simplified = "端午节";
                sharedEntry.traditional = "端午節";
                result = sharedEntry;
            } else if ((month == Calendar.JULY) && (day == 7)) {
                sharedEntry.simplified = "七夕节";
                sharedEntry.traditional = "七夕節";
                result = sharedEntry;
            } else if ((month == Calendar.JULY) && (day == 15)) {
                sharedEntry.simplified = "中元节";
                sharedEntry.traditional = "中元節";
                result = sharedEntry;
            } else if ((month == Calendar.AUGUST) && (day == 15)) {
                sharedEntry.simplified = "中秋节";
                sharedEntry.traditional = "中秋節";
                result = sharedEntry;
            } else if ((month == Calendar.SEPTEMBER) && (day == 9)) {
                sharedEntry.simplified = "重阳节";
                sharedEntry.traditional = "重陽節";
                result = sharedEntry;
            } else if ((month == Calendar.OCTOBER) && (day == 1)) {
                sharedEntry.simplified = "寒衣节";
                sharedEntry.traditional = "寒衣節";
                result = sharedEntry;
            } else if ((month == Calendar.OCTOBER) && (day == 15)) {
                sharedEntry.simplified = "下元节";
                sharedEntry.traditional = "下元節";
                result = sharedEntry;
            } else if ((month == Calendar.DECEMBER) && (day == 8)) {
                sharedEntry.simplified = "腊八节";
                sharedEntry.traditional = "臘八節";
                result = sharedEntry;
            } else if ((month == Calendar.DECEMBER) && (day == 23)) {
                sharedEntry.simplified = "小年";
                sharedEntry.traditional = "小年";
                result = sharedEntry;
            } else if ((month == Calendar.DECEMBER) && (day == date.getActualMaximum(Calendar.DAY_OF_MONTH))) {
                sharedEntry.simplified = "除夕";
                sharedEntry.traditional = "除夕";
                result = sharedEntry;
            }

            return result;
        }
    }

    /**
     * Tables for the second pair; the lunar side has only four entries, so the Gregorian side
     * decides most days.
     */
    private static final class TaiwanHolidays implements HolidayProvider
    {
        @Override
        public HolidayText findSolar(final GregorianCalendar date)
        {
            Preconditions.checkNotNull(date);
            HolidayText result = null;
            // Month and day are read in this calendar's own time zone, the same fields the other
            // Gregorian tables use.
            final int month = date.get(GregorianCalendar.MONTH);
            final int day = date.get(GregorianCalendar.DAY_OF_MONTH);

            if ((month == GregorianCalendar.JANUARY) && (day == 1)) {
                sharedEntry.simplified = "元旦";
                sharedEntry.traditional = "元旦";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.FEBRUARY) && (day == 28)) {
                sharedEntry.simplified = "和平纪念日";
                sharedEntry.traditional = "和平纪念日";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.MARCH) && (day == 14)) {
                sharedEntry.simplified = "反侵略日";
                sharedEntry.traditional = "反侵略日";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.MARCH) && (day == 29)) {
                sharedEntry.simplified = "先烈日";
                sharedEntry.traditional = "先烈日";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.APRIL) && (day == 4)) {
                sharedEntry.simplified = "儿童节";
                sharedEntry.traditional = "兒童節";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.JULY) && (day == 15)) {
                sharedEntry.simplified = "解严纪念日";
                sharedEntry.traditional = "解嚴紀念日";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.SEPTEMBER) && (day == 3)) {
                sharedEntry.simplified = "军人节";
                sharedEntry.traditional = "軍人節";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.SEPTEMBER) && (day == 28)) {
                sharedEntry.simplified = "孔子诞辰日";
                sharedEntry.traditional = "孔子誕辰日";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.OCTOBER) && (day == 10)) {
                sharedEntry.simplified = "国庆日";
                sharedEntry.traditional = "國慶日";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.OCTOBER) && (day == 24)) {
                sharedEntry.simplified = "台湾联合国日";
                sharedEntry.traditional = "台灣聯合國日";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.NOVEMBER) && (day == 12)) {
                sharedEntry.simplified = "国父诞辰";
                sharedEntry.traditional = "國父誕辰";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.DECEMBER) && (day == 25)) {
                sharedEntry.simplified = "行宪纪念日";
                sharedEntry.traditional = "行憲紀念日";
                result = sharedEntry;
            }

            return result;
        }

        @Override
        public HolidayText findLunar(final ChineseCalendar date)
        {
            Preconditions.checkNotNull(date);
            HolidayText result = null;
            final int month = lunarMonth(date);
            final int day = date.get(Calendar.DAY_OF_MONTH);

            // Only the first day of the year, the fifth of the fifth month, the fifteenth of the
            // eighth month and the last day of the twelfth month match; for example month index 0
            // day 15 returns null, and findHolidays then asks findSolar.
            if ((month == Calendar.JANUARY) && (day == 1)) {
                sharedEntry.simplified = "春节";
                sharedEntry.traditional = "春節";
                result = sharedEntry;
            } else if ((month == Calendar.MAY) && (day == 5)) {
                sharedEntry.simplified = "端午节";
                sharedEntry.traditional = "端午節";
                result = sharedEntry;
            } else if ((month == Calendar.AUGUST) && (day == 15)) {
                sharedEntry.simplified = "中秋节";
                sharedEntry.traditional = "中秋節";
                result = sharedEntry;
            } else if ((month == Calendar.DECEMBER) && (day == date.getActualMaximum(Calendar.DAY_OF_MONTH))) {
                sharedEntry.simplified = "除夕";
                sharedEntry.traditional = "除夕";
                result = sharedEntry;
            }

            return result;
        }
    }

    /**
     * Tables for the third pair, which localize returns for the Hong Kong region value.
     */
    private static final class RegionalHolidays implements HolidayProvider
    {
        @Override
        public HolidayText findSolar(final GregorianCalendar date)
        {
            Preconditions.checkNotNull(date);
            HolidayText result = null;
            // Read from the Gregorian date with zero-based months, like the other Gregorian
            // tables.
            final int month = date.get(GregorianCalendar.MONTH);
            final int day = date.get(GregorianCalendar.DAY_OF_MONTH);

            // The January 1 entry stores the date text itself in both scripts rather than a
            // holiday name.
            if ((month == GregorianCalendar.JANUARY) && (day == 1)) {
                sharedEntry.simplified = "1月1日";
                sharedEntry.traditional = "1月1日";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.MAY) && (day == 1)) {
                sharedEntry.simplified = "劳动节";
                sharedEntry.traditional = "勞動節";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.JULY) && (day == 1)) {
                sharedEntry.simplified = "特区成立日";
                sharedEntry.traditional = "特區成立日";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.OCTOBER) && (day == 1)) {
                sharedEntry.simplified = "国庆节";
                sharedEntry.traditional = "國慶節";
                result = sharedEntry;
            } else if ((month == GregorianCalendar.DECEMBER) && (day == 25)) {
                sharedEntry.simplified = "圣诞节";
                sharedEntry.traditional = "聖誕節";
                result = sharedEntry;
            }

            // Null on any date outside these five month-day pairs.
            return result;
        }

        @Override
        public HolidayText findLunar(final ChineseCalendar date)
        {
            Preconditions.checkNotNull(date);
            HolidayText result = null;
            final int month = lunarMonth(date);
            final int day = date.get(Calendar.DAY_OF_MONTH);

            // The LunarFestivals table without its two October entries; every other entry uses the
            // same strings.
            if ((month == Calendar.JANUARY) && (day == 1)) {
                sharedEntry.simplified = "春节";
                sharedEntry.traditional = "春節";
                result = sharedEntry;
            } else if ((month == Calendar.JANUARY) && (day == 15)) {
                sharedEntry.simplified = "元宵节";
                sharedEntry.traditional = "元宵節";
                result = sharedEntry;
            } else if ((month == Calendar.MAY) && (day == 5)) {
                sharedEntry.simplified = "端午节";
                sharedEntry.traditional = "端午節";
                result = sharedEntry;
            } else if ((month == Calendar.JULY) && (day == 7)) {
                sharedEntry.simplified = "七夕节";
                sharedEntry.traditional = "七夕節";
                result = sharedEntry;
            } else if ((month == Calendar.JULY) && (day == 15)) {
                sharedEntry.simplified = "中元节";
                sharedEntry.traditional = "中元節";
                result = sharedEntry;
            } else if ((month == Calendar.AUGUST) && (day == 15)) {
                sharedEntry.simplified = "中秋节";
                sharedEntry.traditional = "中秋節";
                result = sharedEntry;
            } else if ((month == Calendar.SEPTEMBER) && (day == 9)) {
                sharedEntry.simplified = "重阳节";
                sharedEntry.traditional = "重陽節";
                result = sharedEntry;
            } else if ((month == Calendar.DECEMBER) && (day == 8)) {
                sharedEntry.simplified = "腊八节";
                sharedEntry.traditional = "臘八節";
                result = sharedEntry;
            } else if ((month == Calendar.DECEMBER) && (day == 23)) {
                sharedEntry.simplified = "小年";
                sharedEntry.traditional = "小年";
                result = sharedEntry;
            } else if ((month == Calendar.DECEMBER) && (day == date.getActualMaximum(Calendar.DAY_OF_MONTH))) {
                sharedEntry.simplified = "除夕";
                sharedEntry.traditional = "除夕";
                result = sharedEntry;
            }

            return result;
        }
    }
}
