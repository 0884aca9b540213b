/*
 * Decides whether a Gregorian date is one of the 24 solar term days and returns its Simplified and
 * Traditional Chinese names. getSolarTerm tests the date against 24 angle values in turn, and
 * stops at the first match. For each angle, isSolarTermDay asks ICU's CalendarAstronomer when the
 * sun next reaches it, shifts that instant by the Asia/Shanghai offset plus a correction, and
 * checks whether it lands within 24 hours after the calendar's instant. Per-year corrections come
 * from two static sets that the static initializer fills once. The result is a SolarTermLabel,
 * whose getLocalizedName picks one of the two names by display language.
 */
package com.garrobex.calendar.settings.holiday;

import static com.garrobex.common.ui.util.Preconditions.checkNotEmptyString;
import static com.garrobex.common.ui.util.Preconditions.checkNotNull;
import static java.util.Calendar.YEAR;

import android.content.Context;
import android.util.Pair;

import com.ibm.icu.impl.CalendarAstronomer;

import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * This class calculates solar terms(节气).
 * The method getSolarTerm() is the entrance, which gives a SolarTermLabel according to input date, whose names are null if it's not a special solar term day.
 */
final class SolarTerms {
    /**
     * Keys are (year, angle) pairs; a date whose key is here has its shifted term time moved 30
     * minutes earlier (−1,800,000 ms) instead of the default 30 minutes later.
     */
    private static final Set<Pair<Integer, Double>> earlyEntries = new HashSet<>();
    /**
     * Keys are (year, angle) pairs that get a +3,600,000 ms (one hour) shift instead of the
     * default; this set is consulted only when the key is not in earlyEntries.
     */
    private static final Set<Pair<Integer, Double>> lateEntries = new HashSet<>();

    // Use ICU4J to do astronomical calculation
    private static final CalendarAstronomer astronomer = new CalendarAstronomer();
    /**
     * The zone's offset is taken at the term's own instant, so any daylight-saving rule in the
     * zone's history for that moment is applied.
     */
    private static final TimeZone shanghaiZone = TimeZone.getTimeZone("Asia/Shanghai");

    // Years and solar terms whose day differs from the default calculation
    static {
        // early
        earlyEntries.add(Pair.create(2049,2.6179938779914944));
        earlyEntries.add(Pair.create(2048,1.5707963267948966));
        earlyEntries.add(Pair.create(2046,2.0943951023931953));
        earlyEntries.add(Pair.create(2045,0.5235987755982988));
        earlyEntries.add(Pair.create(2041,1.0471975511965976));
        earlyEntries.add(Pair.create(2035,2.356194490192345));
        earlyEntries.add(Pair.create(2026,1.3089969389957472));
        earlyEntries.add(Pair.create(2022,2.8797932657906435));
        earlyEntries.add(Pair.create(2020,2.6179938779914944));
        earlyEntries.add(Pair.create(2019,1.5707963267948966));
        earlyEntries.add(Pair.create(2013,2.0943951023931953));
        earlyEntries.add(Pair.create(2009,0.2617993877991494));
        earlyEntries.add(Pair.create(2008,3.141592653589793));
        earlyEntries.add(Pair.create(2006,2.356194490192345));
        // A year may appear several times with different angles; each is a distinct Pair, so the
        // correction applies only to that one term in that year.
        earlyEntries.add(Pair.create(2006,0.7853981633974483));
        earlyEntries.add(Pair.create(1994,3.665191429188092));
        earlyEntries.add(Pair.create(1994,3.9269908169872414));
        earlyEntries.add(Pair.create(1991,1.832595714594046));
        earlyEntries.add(Pair.create(1991,2.6179938779914944));
        earlyEntries.add(Pair.create(1990,1.5707963267948966));
        earlyEntries.add(Pair.create(1989,2.8797932657906435));
        earlyEntries.add(Pair.create(1988,2.0943951023931953));
        earlyEntries.add(Pair.create(1987,0.5235987755982988));
        earlyEntries.add(Pair.create(1987,1.832595714594046));
        earlyEntries.add(Pair.create(1987,4.4505895925855405));
        earlyEntries.add(Pair.create(1984,2.0943951023931953));
        earlyEntries.add(Pair.create(1983,0.5235987755982988));
        earlyEntries.add(Pair.create(1979,1.0471975511965976));
        earlyEntries.add(Pair.create(1976,0.2617993877991494));
        earlyEntries.add(Pair.create(1975,3.141592653589793));
        earlyEntries.add(Pair.create(1973,0.7853981633974483));
        earlyEntries.add(Pair.create(1961,3.9269908169872414));
        earlyEntries.add(Pair.create(1961,3.665191429188092));
        earlyEntries.add(Pair.create(1960,5.759586531581287));
        // Lookups compare Doubles exactly, so each angle here must be the very same literal that
        // getSolarTerm passes to isSolarTermDay, or the correction is silently skipped.
        earlyEntries.add(Pair.create(1956,0.0));
        earlyEntries.add(Pair.create(1955,4.71238898038469));
        earlyEntries.add(Pair.create(1954,4.4505895925855405));
        earlyEntries.add(Pair.create(1950,0.5235987755982988));
        earlyEntries.add(Pair.create(1949,4.974188368183839));
        earlyEntries.add(Pair.create(1947,5.497787143782138));
        earlyEntries.add(Pair.create(1946,5.235987755982989));
        earlyEntries.add(Pair.create(1945,4.1887902047863905));
        earlyEntries.add(Pair.create(1945,3.4033920413889427));
        earlyEntries.add(Pair.create(1928,3.665191429188092));
        earlyEntries.add(Pair.create(1927,5.759586531581287));
        earlyEntries.add(Pair.create(1923,0.0));
        earlyEntries.add(Pair.create(1922,4.71238898038469));
        earlyEntries.add(Pair.create(1921,4.4505895925855405));
        earlyEntries.add(Pair.create(1920,4.974188368183839));
        earlyEntries.add(Pair.create(1919,6.021385919380436));
        earlyEntries.add(Pair.create(1918,4.71238898038469));
        earlyEntries.add(Pair.create(1918,5.497787143782138));
        earlyEntries.add(Pair.create(1917,5.235987755982989));
        earlyEntries.add(Pair.create(1916,4.1887902047863905));
        earlyEntries.add(Pair.create(1916,4.974188368183839));
        earlyEntries.add(Pair.create(1914,5.497787143782138));
        earlyEntries.add(Pair.create(1913,5.235987755982989));
        // later
        lateEntries.add(Pair.create(2020,4.4505895925855405));
        lateEntries.add(Pair.create(1944,2.356194490192345));
        lateEntries.add(Pair.create(1925,1.832595714594046));
        lateEntries.add(Pair.create(1922,2.0943951023931953));
        lateEntries.add(Pair.create(1913,3.141592653589793));
        lateEntries.add(Pair.create(1911,0.7853981633974483));
        lateEntries.add(Pair.create(1902,1.3089969389957472));
    }

    /**
     * Return the SolarTermLabel corresponding to the given calendar date
     *
     * @param calendar the calendar to lookup the label for
     * @return the SolarTermLabel corresponding to the day, with null names if there is no solar term
     */
    public static SolarTermLabel getSolarTerm(GregorianCalendar calendar) {
        checkNotNull(calendar);
        // Both names stay null unless a branch below matches, which yields the "no solar term"
        // label.
        String solarTerm = null;
        String traditionalSolarTerm = null;

        // The accepted range is 1901 to 2050 inclusive, and every correction entry falls inside
        // it; for example, 1900 or 2051 returns null names without running any astronomy.
        if (calendar.get(YEAR) < 1901 || calendar.get(YEAR) > 2050) {
            return new SolarTermLabel(null, null);
        }

        // Branches are tried in order and only the first match is reported; a day with no term
        // costs all 24 astronomy searches.
        if (isSolarTermDay(0.0, calendar)) {
            solarTerm = "春分";
            traditionalSolarTerm = "春分";
        } else if (isSolarTermDay(0.2617993877991494, calendar)) {
            solarTerm = "清明";
            traditionalSolarTerm = "清明";
        } else if (isSolarTermDay(0.5235987755982988, calendar)) {
            solarTerm = "谷雨";
            traditionalSolarTerm = "穀雨";
        } else if (isSolarTermDay(0.7853981633974483, calendar)) {
            solarTerm = "立夏";
            traditionalSolarTerm = "立夏";
        } else if (isSolarTermDay(1.0471975511965976, calendar)) {
            solarTerm = "小满";
            traditionalSolarTerm = "小滿";
        } else if (isSolarTermDay(1.3089969389957472, calendar)) {
            solarTerm = "芒种";
            traditionalSolarTerm = "芒種";
        } else if (isSolarTermDay(1.5707963267948966, calendar)) {
            solarTerm = "夏至";
            traditionalSolarTerm = "夏至";
        } else if (isSolarTermDay(1.832595714594046, calendar)) {
            solarTerm = "小暑";
            traditionalSolarTerm = "小暑";
        } else if (isSolarTermDay(2.0943951023931953, calendar)) {
            solarTerm = "大暑";
            traditionalSolarTerm = "大暑";
        } else if (isSolarTermDay(2.356194490192345, calendar)) {
            solarTerm = "立秋";
            traditionalSolarTerm = "立秋";
        } else if (isSolarTermDay(2.6179938779914944, calendar)) {
            solarTerm = "处暑";
            traditionalSolarTerm = "處暑";
        } else if (isSolarTermDay(2.8797932657906435, calendar)) {
            solarTerm = "白露";
            traditionalSolarTerm = "白露";
        } else if (isSolarTermDay(3.141592653589793, calendar)) {
            solarTerm = "秋分";
            traditionalSolarTerm = "秋分";
        } else if (isSolarTermDay(3.4033920413889427, calendar)) {
            solarTerm = "寒露";
            traditionalSolarTerm = "寒露";
        } else if (isSolarTermDay(3.665191429188092, calendar)) {
            solarTerm = "霜降";
            traditionalSolarTerm = "霜降";
        } else if (isSolarTermDay(3.9269908169872414, calendar)) {
            solarTerm = "立冬";
            traditionalSolarTerm = "立冬";
        } else if (isSolarTermDay(4.1887902047863905, calendar)) {
            solarTerm = "小雪";
            traditionalSolarTerm = "小雪";
        } else if (isSolarTermDay(4.4505895925855405, calendar)) {
            solarTerm = "大雪";
            traditionalSolarTerm = "大雪";
        } else if (isSolarTermDay(4.71238898038469, calendar)) {
            solarTerm = "冬至";
            traditionalSolarTerm = "冬至";
        } else if (isSolarTermDay(4.974188368183839, calendar)) {
            solarTerm = "小寒";
            traditionalSolarTerm = "小寒";
        } else if (isSolarTermDay(5.235987755982989, calendar)) {
            solarTerm = "大寒";
            traditionalSolarTerm = "大寒";
        } else if (isSolarTermDay(5.497787143782138, calendar)) {
            solarTerm = "立春";
            traditionalSolarTerm = "立春";
        } else if (isSolarTermDay(5.759586531581287, calendar)) {
            solarTerm = "雨水";
            traditionalSolarTerm = "雨水";
        } else if (isSolarTermDay(6.021385919380436, calendar)) {
            solarTerm = "惊蛰";
            traditionalSolarTerm = "驚蟄";
        }

        // Both fields are null when nothing matched, so callers get null back from
        // getLocalizedName.
        return new SolarTermLabel(solarTerm, traditionalSolarTerm);
    }

    // Return true if a given calendar is the input solar term date
    private static boolean isSolarTermDay(double solarTerm, GregorianCalendar calendar) {
        checkNotNull(calendar);
        // Epoch milliseconds, independent of the calendar's own time zone; the comparison below
        // treats this value as the start of the day being tested.
        long now = calendar.getTimeInMillis();

        // Search for the next time the sun reaches the solar term, starting 24 hours before the given time
        astronomer.setTime(now - 1440 * 60 * 1000);
        // With the true flag, ICU returns the next time after the time set above that the sun
        // reaches the given angle, so any term after now minus 24 hours can be found.
        long solarTermTimeInMillis = astronomer.getSunTime(solarTerm, true);
        // The year comes from the calendar, not from the found term instant. Example with the
        // default shift: a term at instant S plus the 28,800,000 ms Shanghai offset plus 1,800,000
        // gives S+30,600,000; if now = S−20,000,000, delta is 50,600,000, which lies inside the
        // open range (0, 86,400,000), so the day matches. A delta of exactly 0 or 86,400,000 does
        // not match.
        Pair<Integer, Double> key = Pair.create(calendar.get(YEAR), solarTerm);

        // Default shift is +1800000; listed early and late cases use their own shifts
        long delta = (earlyEntries.contains(key)
                ? solarTermTimeInMillis + shanghaiZone.getOffset(solarTermTimeInMillis) - 1800000
                : lateEntries.contains(key) ?
                solarTermTimeInMillis + shanghaiZone.getOffset(solarTermTimeInMillis) + 3600000
                : solarTermTimeInMillis + shanghaiZone.getOffset(solarTermTimeInMillis) + 1800000) - now;

        // Calculate if it's the new date
        return delta > 0 && delta < 1440 * 60 * 1000;
    }

    /**
     * Holds the Simplified and Traditional names of a SolarTerm.
     */
    static class SolarTermLabel {
        /**
         * May be null when the date has no solar term.
         */
        private final String simplifiedName;
        private final String traditionalName;

        /**
         * Names are stored as given; null is accepted for both.
         */
        public SolarTermLabel(String simplifiedName, String traditionalName) {
            this.simplifiedName = simplifiedName;
            this.traditionalName = traditionalName;
        }

        public String getLocalizedName(Context context, String displayLanguage) {
            checkNotNull(context);
            checkNotEmptyString(displayLanguage);
            // The comparison ignores case; any other language, including an unrecognized one,
            // falls back to the Simplified name.
            if (displayLanguage.equalsIgnoreCase(LunarCalendar.getTraditionalValue(context))) {
                return traditionalName;
            } else {
                return simplifiedName;
            }
        }
    }
}
