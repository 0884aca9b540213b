package com.garrobex.calendar2;

import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.model.WeekDayList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.TzOffsetFrom;
import net.fortuna.ical4j.model.property.TzOffsetTo;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;

import android.util.SparseArray;

import com.garrobex.common.util.Logger;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.GregorianCalendar;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Static helpers that map VTIMEZONE components onto Olson zone IDs. The tables below are filled
 * once in static blocks but stay public and mutable, so any change made by a caller affects every
 * later lookup.
 */
public class TimeZoneUtils {
    private static final String LOG_TAG = "TimeZoneUtils";

    /**
     * Entries are matched exactly and case-sensitively by isUtcAlias. Lower-case "utc" is not
     * listed, so it is not treated as an alias.
     */
    public static final ArrayList<String> utcZoneIds =
            new ArrayList<>();

    /**
     * Keys are raw offsets in milliseconds, with one typical city per offset. A lookup hits only
     * on an exact key. For example, 19800000 is 5.5 hours and 34200000 is 9.5 hours. An unlisted
     * offset such as 5.75 hours (20700000) returns null, and the caller falls through to the full
     * offset scan.
     */
    public static final SparseArray<String> zoneIdByOffset =
            new SparseArray<>();

    /**
     * Keys must equal the VTIMEZONE ID value exactly. A hit is used only if its zone also passes
     * matchesTransitions.
     */
    public static final HashMap<String, String> windowsZoneIds =
            new HashMap<>();

    /**
     * loadZone rebuilds these IDs on first use and caches the result in reparsedZones.
     */
    public static final List<String> reparseZoneIds = new ArrayList<>();

    /**
     * Filled lazily by loadZone. An entry is added only when the rebuild succeeds.
     */
    public static final HashMap<String, com.ibm.icu.util.VTimeZone> reparsedZones = new HashMap<>();

    static {
        // Initialize our utc zones list
        utcZoneIds.add("Etc/GMT");
        utcZoneIds.add("Etc/GMT+0");
        utcZoneIds.add("Etc/GMT-0");
        utcZoneIds.add("Etc/GMT0");
        utcZoneIds.add("Etc/Greenwich");
        utcZoneIds.add("Etc/UTC");
        utcZoneIds.add("Etc/UCT");
        utcZoneIds.add("Etc/Universal");
        utcZoneIds.add("Etc/Zulu");
        utcZoneIds.add("Factory");
        utcZoneIds.add("GMT");
        utcZoneIds.add("GMT+0");
        utcZoneIds.add("GMT-0");
        utcZoneIds.add("GMT0");
        utcZoneIds.add("Greenwich");
        utcZoneIds.add("Greenwich Standard Time");
        utcZoneIds.add("UTC");
        utcZoneIds.add("UCT");
        utcZoneIds.add("Universal");
        utcZoneIds.add("Zulu");
    }

    static {
        // This map associates a list of cities by time zone offset
        zoneIdByOffset.put(0, "Europe/London");             // The United Kingdom

        // 3600000 ms is 1 hour east of UTC. The negative keys further down are west of UTC, so
        // -18000000 is 5 hours west.
        zoneIdByOffset.put(3600000, "Europe/Paris");        // France
        zoneIdByOffset.put(7200000, "Africa/Johannesburg"); // South Africa

        zoneIdByOffset.put(10800000, "Europe/Moscow");      // Moscow
        zoneIdByOffset.put(12600000, "Asia/Tehran");        // Iran
        zoneIdByOffset.put(14400000, "Asia/Dubai");         // United Arab Emirates
        zoneIdByOffset.put(16200000, "Asia/Kabul");         // Afghanistan
        zoneIdByOffset.put(18000000, "Asia/Karachi");       // Pakistan
        zoneIdByOffset.put(19800000, "Asia/Kolkata");       // India
        zoneIdByOffset.put(21600000, "Asia/Dhaka");         // Bangladesh
        zoneIdByOffset.put(23400000, "Asia/Rangoon");       // Burma (Myanmar)
        zoneIdByOffset.put(25200000, "Asia/Jakarta");       // Indonesia
        zoneIdByOffset.put(28800000, "Asia/Shanghai");      // China
        zoneIdByOffset.put(32400000, "Asia/Tokyo");         // Japan
        zoneIdByOffset.put(34200000, "Australia/Adelaide"); // Australia (SA)
        zoneIdByOffset.put(36000000, "Australia/Sydney");   // Australia (NSW/Victoria)
        zoneIdByOffset.put(39600000, "Pacific/Guadalcanal"); // Solomon Islands

        zoneIdByOffset.put(43200000, "Pacific/Auckland");   // New Zealand

        zoneIdByOffset.put(46800000, "Pacific/Enderbury");  // Kiribati

        zoneIdByOffset.put(-3600000, "Atlantic/Azores");    // Azores

        zoneIdByOffset.put(-7200000, "America/Noronha");    // Brazil

        zoneIdByOffset.put(-10800000, "America/Sao_Paulo"); // East South America

        // -12600000 is -3.5 hours. Half-hour offsets need their own exact keys.
        zoneIdByOffset.put(-12600000, "America/St_Johns");  // Newfoundland

        zoneIdByOffset.put(-14400000, "America/Halifax");   // Atlantic (Halifax)

        zoneIdByOffset.put(-18000000, "America/New_York");  // US Eastern
        zoneIdByOffset.put(-21600000, "America/Chicago");   // US Central
        zoneIdByOffset.put(-25200000, "America/Denver");    // Mountain (Denver, Salt Lake City)
        zoneIdByOffset.put(-28800000, "America/Los_Angeles");  // US Pacific (Los Angeles, San Francisco)
        zoneIdByOffset.put(-32400000, "America/Anchorage"); // Alaska
        zoneIdByOffset.put(-36000000, "Pacific/Honolulu");  // Hawaii

        zoneIdByOffset.put(-39600000, "Pacific/Pago_Pago"); // Samoa
    }

    static {
        // This map associates a list of windows zones with an Olson zone
        windowsZoneIds.put("Dateline", "Etc/GMT-12");
        windowsZoneIds.put("Samoa", "Pacific/Apia");
        windowsZoneIds.put("Hawaiian", "Pacific/Honolulu");
        windowsZoneIds.put("Alaskan", "America/Anchorage");
        windowsZoneIds.put("Pacific", "America/Los_Angeles");
        windowsZoneIds.put("Mountain", "America/Denver");
        windowsZoneIds.put("Mexico 2", "America/Chihuahua");
        windowsZoneIds.put("US Mountain", "America/Phoenix");
        windowsZoneIds.put("Central", "America/Winnipeg");
        windowsZoneIds.put("Mexico", "America/Mexico_City");
        windowsZoneIds.put("Central America/Canada Central", "America/Regina");
        windowsZoneIds.put("Eastern", "America/New_York");
        windowsZoneIds.put("US Eastern/SA Pacific", "America/Indiana/Marengo");
        windowsZoneIds.put("Atlantic", "America/Halifax");
        windowsZoneIds.put("Pacific SA", "America/Bogota");
        windowsZoneIds.put("SA Western", "America/La_Paz");
        windowsZoneIds.put("Newfoundland", "America/St_Johns");
        windowsZoneIds.put("E. South America", "America/Sao_Paulo");
        windowsZoneIds.put("Greenland", "America/Godthab");
        windowsZoneIds.put("SA Eastern", "America/Fortaleza");
        windowsZoneIds.put("Mid-Atlantic", "Atlantic/South_Georgia");
        windowsZoneIds.put("Azores", "Atlantic/Azores");
        windowsZoneIds.put("Cape Verde", "Atlantic/Cape_Verde");
        windowsZoneIds.put("GMT", "Europe/London");
        windowsZoneIds.put("Greenwich", "Atlantic/Reykjavik");
        windowsZoneIds.put("Western/Central Europe", "Europe/Belgrade");
        windowsZoneIds.put("W. Central Africa", "Africa/Luanda");
        windowsZoneIds.put("GMT+1", "Europe/Brussels");
        windowsZoneIds.put("Eastern Europe", "Asia/Nicosia");
        windowsZoneIds.put("Egypt", "Africa/Cairo");
        windowsZoneIds.put("Israel/South Africa", "Africa/Harare");
        windowsZoneIds.put("Russian", "Europe/Moscow");
        windowsZoneIds.put("Arabic", "Asia/Baghdad");
        windowsZoneIds.put("Arab/E. Africa", "Africa/Nairobi");
        windowsZoneIds.put("Iran", "Asia/Tehran");
        windowsZoneIds.put("Caucasus", "Asia/Tbilisi");
        windowsZoneIds.put("Arabian", "Asia/Dubai");
        windowsZoneIds.put("Afghanistan", "Asia/Kabul");
        windowsZoneIds.put("Ekaterinburg", "Asia/Yekaterinburg");
        windowsZoneIds.put("West Asia", "Asia/Karachi");
        windowsZoneIds.put("India", "Asia/Calcutta");
        windowsZoneIds.put("Nepal", "Asia/Katmandu");
        windowsZoneIds.put("N. Central Asia", "Asia/Omsk");
        windowsZoneIds.put("Central Asia/Sri Lanka", "Asia/Almaty");
        windowsZoneIds.put("Myanmar", "Asia/Rangoon");
        windowsZoneIds.put("SE Asia", "Asia/Bangkok");
        windowsZoneIds.put("North Asia", "Asia/Krasnoyarsk");
        windowsZoneIds.put("China/Singapore/Taiwan/W. Australia", "Asia/Kuala_Lumpur");
        windowsZoneIds.put("North Asia East", "Asia/Irkutsk");
        windowsZoneIds.put("Japan/Korea", "Asia/Tokyo");
        windowsZoneIds.put("Yakutsk", "Asia/Yakutsk");
        windowsZoneIds.put("Cen. Australia", "Australia/Adelaide");
        windowsZoneIds.put("AUS Central", "Australia/Darwin");
        windowsZoneIds.put("AUS Eastern", "Australia/Sydney");
        // Several keys may share one target. A repeated key would silently replace the earlier
        // value.
        windowsZoneIds.put("AUS Eastern/Tasmania", "Australia/Sydney");
        windowsZoneIds.put("Vladivostok", "Asia/Vladivostok");
        windowsZoneIds.put("Tasmania", "Australia/Hobart");
        windowsZoneIds.put("E. Australia/West Pacific", "Pacific/Guam");
        windowsZoneIds.put("Central Pacific", "Pacific/Guadalcanal");
        windowsZoneIds.put("New Zealand", "Pacific/Auckland");
        windowsZoneIds.put("Fiji", "Asia/Kamchatka");
        windowsZoneIds.put("Tonga", "Pacific/Tongatapu");
    }

    static {
        // List of time zones that should be forced to be reparsed on load
        reparseZoneIds.add("Asia/Gaza");
        reparseZoneIds.add("Asia/Hebron");
        reparseZoneIds.add("Asia/Amman");
    }

    /**
     * Map the ID of every VTIMEZONE in the parsed calendar to a matching Olson ID.
     *
     * @param result The parsed calendar
     * @return A map from the VTIMEZONE IDs to the matching Olson IDs
     */
    public static HashMap<String, String> findOlsonMatches(Calendar result) {
        // Keyed by each VTIMEZONE's ID value. A zone with no usable match gets no entry, and a
        // later VTIMEZONE with the same ID replaces an earlier one.
        HashMap<String, String> matches = new HashMap<>();
        ComponentList zones = result.getComponents("VTIMEZONE");
        // With no VTIMEZONE the map comes back empty and the event range is never computed.
        if (zones.size() == 0) {
            Logger.i(LOG_TAG, "No VTIMEZONES found");
        } else {
            // computeTransitionRange fills both slots, with -1 meaning an unknown bound. The
            // length check only guards against a shorter array.
            long[] computed = computeTransitionRange(result);
            long[] range = computed.length < 2 ? new long[]{-1L, -1L} : computed;

            // Without a start time, start from now
            if (range[0] == -1L) {
                GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("Etc/GMT"));
                calendar.setTimeInMillis(System.currentTimeMillis());
                range[0] = calendar.getTimeInMillis();
            }

            // The range covers at least 52 weeks
            if (range[1] == -1L) {
                // 1000 * 60 * 60 * 24 * 364 = 31,449,600,000 ms, which is 52 weeks. An open end
                // becomes start plus 52 weeks; this includes the -1 set for an infinite
                // recurrence.
                range[1] = range[0] + 1000L * 60L * 60L * 24L * 364L;
            }
            // A shorter known range is widened as well. For events from 1 March to 1 April, the
            // end becomes 1 March plus 364 days.
            if (range[1] - range[0] < 1000L * 60L * 60L * 24L * 364L) {
                range[1] = range[0] + 1000L * 60L * 60L * 24L * 364L;
            }

            // Every zone is compared over the same window. That window is built from all VEVENTs,
            // not just the events that use this zone.
            for (VTimeZone zone : (Iterable<VTimeZone>) zones) {
                String id = findOlsonMatch(zone, range[0], range[1]);
                if (id != null && id.length() > 0) {
                    matches.put(zone.getTimeZoneId().getValue(), id);
                    continue;
                }
                Logger.w(LOG_TAG, "Could not find an Olson match for: %s", zone.getTimeZoneId());
            }
        }
        return matches;
    }

    /**
     * Return the first ID that matches the given raw offset and the transitions that occur
     * between the start and end times passed in.
     *
     * @param record The VTIMEZONE component that should be matched against
     * @param startTime the start time of our first range in millis
     * @param endTime the end time of our first range in millis
     * @return The matching ID or the system default ID if nothing else can be found
     */
    public static String findOlsonMatch(VTimeZone record, long startTime, long endTime) {
        // Attempt to get a time zone instance from the component
        com.ibm.icu.util.VTimeZone vzone = com.ibm.icu.util.VTimeZone.create(new StringReader(
                record.toString()));

        // If we have no match, try again with fifth week rules changed to last week rules
        if (vzone == null) {
            // withoutLastWeekRules returns null when no rule had an offset of 5. A component that
            // failed for any other reason therefore stays null here.
            vzone = withoutLastWeekRules(record);
        }

        // If it's still null, bail out with the system default time zone
        if (vzone == null) {
            Logger.w(LOG_TAG, "Could not parse VTIMEZONE: %s", record);
            // The system default is returned without any transition check.
            return TimeZone.getDefault().getID();
        }

        // Candidates are tried in a fixed order: the ID itself, its Windows mapping, the static
        // Windows table, the system default, the typical city for the raw offset, then every zone
        // with that raw offset. Each of these steps returns only a zone that passes
        // matchesTransitions over [startTime, endTime]. Only the final fallbacks can return a zone
        // whose transitions did not match.
        String value = record.getTimeZoneId().getValue();

        // First try to use a standard time zone lookup
        TimeZone timeZone = TimeZone.getTimeZone(value);

        // "Etc/Unknown" marks a failed lookup. Checking it first means loadZone is never called
        // for an unknown ID.
        if (!timeZone.getID().equals("Etc/Unknown")) {
            // If the values match, use this ID
            com.ibm.icu.util.VTimeZone zone = loadZone(timeZone.getID());
            // A matching name is not enough. The named zone must also agree with the component on
            // raw offset, DST use and transitions.
            if (matchesTransitions(vzone, zone, startTime, endTime, new StringBuilder())) {
                Logger.i(LOG_TAG, "We found a match: %s", zone);
                return zone.getID();
            }
        }

        // Next, let's try a windows time zone lookup
        String winID = TimeZone.getIDForWindowsID(value, null);
        // A null or empty result means the value is not a known Windows zone name, so this step is
        // skipped.
        if (winID != null && winID.length() > 0) {
            TimeZone winTimeZone = TimeZone.getTimeZone(winID);

            // If we found a match, try to find the ID
            if (!winTimeZone.getID().equals("Etc/Unknown")) {
                com.ibm.icu.util.VTimeZone zone = loadZone(winTimeZone.getID());
                StringBuilder reason = new StringBuilder();
                if (matchesTransitions(vzone, zone, startTime, endTime, reason)) {
                    Logger.i(LOG_TAG, "We found a match: %s", zone);
                    return zone.getID();
                } else {
                    // Try to remove redundant DST definitions and try again
                    VTimeZone cleaned = removeRedundantDst(record);
                    // Only this retry uses the cleaned component. Later steps keep comparing
                    // against the vzone built at the top.
                    if (matchesTransitions(com.ibm.icu.util.VTimeZone.create(new StringReader(cleaned.toString())), zone, startTime, endTime, reason)) {
                        Logger.i(LOG_TAG, "We found a match after removing redundant DST: %s", zone);
                        return zone.getID();
                    }
                }
            }
        }

        // Next, let's try a static windows zone id lookup
        String id = null;
        // Consulted only after both dynamic lookups failed. A hit still has to pass
        // matchesTransitions.
        if (windowsZoneIds.containsKey(value)) {
            id = windowsZoneIds.get(value);
            if (id != null && id.length() > 0) {
                com.ibm.icu.util.VTimeZone zone = loadZone(id);
                if (matchesTransitions(vzone, zone, startTime, endTime, null)) {
                    return id;
                }
            }
        }

        // Next, if the system default has a matching raw offset, transition ranges and daylight
        // saving time flag, then use it - in this case we give preference to the ID that we were
        // already using
        TimeZone sysTimeZone = TimeZone.getDefault();
        // Checked before the offset-based guesses, so the system default wins over any other zone
        // that would match equally.
        if (matchesTransitions(vzone, loadZone(sysTimeZone.getID()), startTime, endTime, null)) {
            Logger.i(LOG_TAG, "We found a match: %s", sysTimeZone);
            return sysTimeZone.getID();
        }

        // Next, we attempt to grab a known good time zone that is typical for the current raw
        // offset (i.e. what city do we expect to be in for this time zone)
        id = zoneIdByOffset.get(vzone.getRawOffset(), null);
        // Null when the raw offset has no exact entry in zoneIdByOffset.
        if (id != null && id.length() > 0) {
            com.ibm.icu.util.VTimeZone zone = loadZone(id);
            if (matchesTransitions(vzone, zone, startTime, endTime, null)) {
                return id;
            }
        }

        // Next, use a list of all zones that match the given raw offset and check if the
        // transition ranges match
        String[] ids = com.ibm.icu.util.VTimeZone.getAvailableIDs(vzone.getRawOffset());

        List<com.ibm.icu.util.VTimeZone> matched = new ArrayList<>();
        List<String> matchedIds = new ArrayList<>();
        // Every available ID is loaded and compared. This is the most expensive step, and it runs
        // only when all cheaper checks above have failed.
        for (String iid : ids) {
            com.ibm.icu.util.VTimeZone zoneAvailable = loadZone(iid);
            if (matchesTransitions(vzone, zoneAvailable, startTime, endTime, null)) {
                matched.add(zoneAvailable);
                matchedIds.add(iid);
            }
        }

        // If we only have one match, just use it
        if (matchedIds.size() == 1) {
            Logger.i(LOG_TAG, "We found a match: %s", matchedIds.get(0));
            id = matchedIds.get(0);
        } else if (matchedIds.size() > 1) {
            // This means that actually, a bunch of zones have roughly the same transition ranges -
            // here, we use our list of binned time zones and attempt to get a match based on that
            // - we've got a better chance of fetching an appropriate time zone match, and if not,
            // we can always fall back to the first in the list
            id = pickZoneId(matchedIds, vzone.getRawOffset());

            // If the ID is empty, fall back to the first in the list
            if (id.length() <= 0) {
                id = matchedIds.get(0);
            }
        } else if (ids.length == 1) {
            // Otherwise, if we have only one offset match, just use that one
            id = ids[0];
        } else if (ids.length > 1) {
            // Otherwise, we're out of options, try to match against a known location, and fall
            // back to the first if that isn't found
            id = pickZoneId(Arrays.asList(ids), vzone.getRawOffset());

            // Fall back to the first id if we can't figure anything else out
            if (id.length() <= 0) {
                // In this branch and the one above, no candidate passed matchesTransitions. The
                // returned ID therefore shares only the raw offset with the component.
                id = ids[0];
            }
        } else {
            // Our nuclear bailout option - this should really never happen
            Logger.w(LOG_TAG, "Could not find any timezone match for: %s", record.getTimeZoneId());
            // Reached only when no zone has the component's raw offset. The default is returned
            // without any check.
            id = sysTimeZone.getID();
        }

        return id;
    }

    /**
     * Remove redundant daylight saving definitions that are redundant, but confuse the parsing
     * lib. Redundant definitions have the same start times and date/time occurrence.
     *
     * @param record The VTIMEZONE component to check
     * @return The initial component with redundant definitions removed
     */
    public static VTimeZone removeRedundantDst(VTimeZone record) {
        // A null list or a single observance is returned untouched, since nothing can be
        // redundant.
        ComponentList list = record.getObservances();
        if (list == null || list.size() <= 1) {
            return record;
        }

        // Loop through the list and identify any redundant events
        ComponentList dst = new ComponentList();
        // Every observance not named DAYLIGHT (compared case-insensitively) goes to std, whatever
        // its name.
        ComponentList std = new ComponentList();
        for (int x = 0; x < list.size(); x++) {
            Object prop = list.get(x);
            // Entries of other types are ignored and never removed.
            if (prop instanceof net.fortuna.ical4j.model.component.Observance) {
                net.fortuna.ical4j.model.component.Observance observance = (net.fortuna.ical4j.model.component.Observance) prop;
                if ("DAYLIGHT".equalsIgnoreCase(observance.getName())) {
                    dst.add(observance);
                } else {
                    std.add(observance);
                }
            }
        }

        // Now run through the arrays, looking for matches
        ComponentList redundant = new ComponentList();
        // Only entries from dst are added to redundant. A DAYLIGHT observance equal to some other
        // observance is dropped, and its counterpart is kept.
        for (int x = 0; x < dst.size(); x++) {
            Object prop = dst.get(x);
            if (prop instanceof net.fortuna.ical4j.model.component.Observance) {
                net.fortuna.ical4j.model.component.Observance dstObservance = (net.fortuna.ical4j.model.component.Observance) prop;
                for (int y = 0; y < std.size(); y++) {
                    Object prop2 = std.get(y);
                    if (prop2 instanceof net.fortuna.ical4j.model.component.Observance) {
                        net.fortuna.ical4j.model.component.Observance stdObservance = (net.fortuna.ical4j.model.component.Observance) prop2;
                        if (sameObservance(stdObservance, dstObservance)) {
                            redundant.add(dstObservance);
                            // Stopping at the first equal partner means each DAYLIGHT entry is
                            // queued at most once.
                            break;
                        }
                    }
                }
            }
        }

        // And finally remove any observance that is redundant from the list
        for (int x = 0; x < redundant.size(); x++) {
            // Removal waits until both loops are done, so list is not changed while it is being
            // indexed.
            list.remove(redundant.get(x));
        }
        // The same record object is returned, not a new one.
        return record;
    }

    /**
     * Check if two observance rules are effectively the same.
     *
     * @param r1 An observance rule
     * @param r2 Another observance rule
     * @return 'true' if the rules have all of the same defining properties
     */
    public static boolean sameObservance(net.fortuna.ical4j.model.component.Observance r1, net.fortuna.ical4j.model.component.Observance r2) {
        // If they're both null, they're the same
        if (r1 == null && r2 == null) {
            return true;
        }

        // If either is null, they don't match
        if (r1 == null || r2 == null) {
            // A single null is never equal. For two non-null rules, each of the five compared
            // parts may be absent on both sides and still count as equal.
            return false;
        }

        // Otherwise, they only match if all properties match
        return nullSafeEqualsValue(r1.getStartDate(), r2.getStartDate()) &&
                nullSafeEqualsProperty(r1.getOffsetFrom(), r2.getOffsetFrom()) &&
                nullSafeEqualsParam(r1.getOffsetTo(), r2.getOffsetTo()) &&
                nullSafeEqualsRecurrence((RRule) r1.getProperty("RRULE"),
                        (RRule) r2.getProperty("RRULE")) &&
                nullSafeEqualsDates((RDate) r1.getProperty("RDATE"),
                        (RDate) r2.getProperty("RDATE"));
    }

    /**
     * Compare two values on a non-null basis - if they're both null, they're considered to be
     * equal.
     *
     * @param val1 The first value to check
     * @param val2 The second value to check
     * @return True if they're both null or if they're equal according to their equals method
     */
    public static boolean nullSafeEqualsValue(net.fortuna.ical4j.model.property.DtStart val1, net.fortuna.ical4j.model.property.DtStart val2) {
        // If either is null, they're only the same if they're both null
        if (val1 == null || val2 == null) {
            // One test covers both cases: both null gives true, one null gives false. equals is
            // therefore never called with a null argument.
            return val1 == null && val2 == null;
        }

        // Otherwise, compare the two objects for equality
        return val1.equals(val2);
    }

    /**
     * Compare two properties on a non-null basis - if they're both null, they're considered to be
     * equal.
     *
     * @param prop1 The first property to check
     * @param prop2 The second property to check
     * @return True if they're both null or if they're equal according to their equals method
     */
    public static boolean nullSafeEqualsProperty(TzOffsetFrom prop1, TzOffsetFrom prop2) {
        // If either is null, they're only the same if they're both null
        if (prop1 == null || prop2 == null) {
            return prop1 == null && prop2 == null;
        }

        // Otherwise, compare the two objects for equality
        return prop1.equals(prop2);
    }

    /**
     * Compare two properties on a non-null basis - if they're both null, they're considered to be
     * equal.
     *
     * @param param1 The first property to check
     * @param param2 The second property to check
     * @return True if they're both null or if they're equal according to their equals method
     */
    public static boolean nullSafeEqualsParam(TzOffsetTo param1, TzOffsetTo param2) {
        // If either is null, they're only the same if they're both null
        if (param1 == null || param2 == null) {
            return param1 == null && param2 == null;
        }

        // Otherwise, compare the two objects for equality
        return param1.equals(param2);
    }

    /**
     * Compare two recurrence values on a non-null basis - if they're both null, they're
     * considered to be equal.
     *
     * @param rec1 The first recurrence to check
     * @param rec2 The second recurrence to check
     * @return True if they're both null or if they're equal according to their equals method
     */
    public static boolean nullSafeEqualsRecurrence(RRule rec1, RRule rec2) {
        // If either is null, they're only the same if they're both null
        if (rec1 == null || rec2 == null) {
            return rec1 == null && rec2 == null;
        }

        // Otherwise, compare the two objects for equality
        return rec1.equals(rec2);
    }

    /**
     * Compare two dates on a non-null basis - if they're both null, they're considered to be
     * equal.
     *
     * @param dates1 The first set of dates to check
     * @param dates2 The second set of dates to check
     * @return True if they're both null or if they're equal according to their equals method
     */
    public static boolean nullSafeEqualsDates(RDate dates1, RDate dates2) {
        // If either is null, they're only the same if they're both null
        if (dates1 == null || dates2 == null) {
            return dates1 == null && dates2 == null;
        }

        // Otherwise, compare the two objects for equality
        return dates1.equals(dates2);
    }

    /**
     * Attempt to pick the most probable most common matching time zone from a list of ids.
     *
     * @param matches The list of time zone ids that can be matched
     * @param offset The current zone offset
     * @return The location that is most likely the best match among the list of possible matches
     */
    public static String pickZoneId(List<String> matches, int offset) {
        // An empty list returns "". Callers in this class treat that as no choice and use their
        // first candidate instead.
        if (matches.size() == 0) {
            return "";
        }

        // If the given offset matches our most typical choice, go with that
        String id = zoneIdByOffset.get(offset, null);
        // The typical city wins only if it is among the candidates. Otherwise list order decides,
        // so callers should pass their preferred candidate first.
        if (id != null && matches.contains(id)) {
            return id;
        }

        // Otherwise, go with the first match in the list
        return matches.get(0);
    }

    /**
     * Check if the transitions match between two time zones within a given range of dates.
     *
     * Both time zones must have the same raw offset, the same daylight saving time flag and
     * equivalent transitions within the range given, otherwise false will be returned.
     *
     * @param z1 The first time zone to compare
     * @param z2 The second time zone to compare
     * @param start The start time in millis
     * @param end The end time in millis
     * @param reason An optional string builder into which the reason is added
     * @return True if they two time zones have the same transitions within the given range
     */
    public static boolean matchesTransitions(com.ibm.icu.util.VTimeZone z1,
                                                      TimeZone z2,
                                                      long start,
                                                      long end,
                                                      StringBuilder reason) {
        // If either is null, we've got no match
        if (z1 == null || z2 == null) {
            // A null zone never matches, so a failed load or parse fails the check instead of
            // throwing.
            return false;
        }

        // If the base raw offset doesn't match, we've got no match
        if (z1.getRawOffset() != z2.getRawOffset()) {
            // The cheap offset and DST tests run before the range comparison. reason is written
            // only when a builder was passed, and texts from repeated calls are appended without a
            // separator.
            if (reason != null) {
                reason.append("does not have same raw offset");
            }
            return false;
        }

        // If the daylight saving time flag doesn't match, we've got no match
        if (z1.observesDaylightTime() != z2.observesDaylightTime()) {
            if (reason != null) {
                reason.append("useDaylightTime does not match");
            }
            return false;
        }

        // Otherwise, we have a match if the transitions are equivalent
        if (z1.hasEquivalentTransitions(z2, start, end)) {
            // start and end matter only here; the earlier tests ignore the range.
            return true;
        } else if (reason != null) {
            reason.append("does not have equivalent transitions");
        }
        return false;
    }

    /**
     * Compute a time range from an ical parse result. All VEVENT records are parsed for their
     * start and end times. Start times are taken to be the absolute minimum value of all times
     * returned, and the end time is taken to be the absolute maximum value of the times returned.
     * In addition, if any of the records contain an absolutely infinite recurring event, we
     * force the end time to be -1.
     *
     * @param result The parsed calendar
     * @return The time minimum and maximum values from the parsed data - will be -1 if the
     *         records represent a universally recurring event
     */
    public static long[] computeTransitionRange(Calendar result) {
        // Compute a first range that lasts until either the end of our records, or the first
        // known infinite event (i.e. one that has a recurrence rule and no end date passed in)
        long start = Long.MAX_VALUE;
        // start stays at MAX_VALUE and end at MIN_VALUE until a value is seen. Both are mapped to
        // -1 below if never set.
        long end = Long.MIN_VALUE;
        long[] range = { -1L, -1L };
        boolean recurringInfinite = false;

        // Retrieve all the VEVENT events
        ComponentList events =
                result.getComponents().getComponents("VEVENT");
        // With no events the result is {-1, -1}, and the caller then starts from now with a 52
        // week window.
        if (events.size() == 0) {
            Logger.i(LOG_TAG, "No events found");
            return range;
        }

        // Loop through the events and compute the minimum and maximum times
        for (VEvent prop : (Iterable<VEvent>) events) {
            // Check the computed start time
            String startValue = ComponentProperties.getPropertyValue(prop, "DTSTART");
            // The DTSTART of every event counts, even after an infinite recurrence was found.
            if (startValue != null && startValue.length() > 0) {
                long computed = DateParser.parseToMillis(startValue, "UTC");
                if (computed < start) {
                    start = computed;
                }
            }

            // Check the end time only until an infinitely recurring event was found
            if (!recurringInfinite) {
                // Otherwise, check the given end time
                String endValue = ComponentProperties.getPropertyValue(prop, "DTEND");
                // Skipped once recurringInfinite is set, because the end becomes -1 regardless.
                if (endValue != null && endValue.length() > 0) {
                    long computed = DateParser.parseToMillis(endValue, "UTC");
                    if (computed > end) {
                        end = computed;
                    }
                }

                // If we have a recurring event with no end, we have an infinitely recurring range,
                // so stop adding to the range
                Property rruleProp = prop.getProperty("RRULE");
                // Only a property of type RRule counts as a recurrence. Anything else leaves the end
                // taken from DTEND.
                if (rruleProp instanceof RRule) {
                    RRule rrule = (RRule) rruleProp;
                    net.fortuna.ical4j.model.Date until = rrule.getRecur().getUntil();

                    // We either have an until date, in which case we use this to compute the next
                    // range, or we have an infinite recurrence, in which case there is no ending
                    if (until == null) {
                        int count = rrule.getRecur().getCount();
                        // No UNTIL and a count of -1 is treated as an unbounded series.
                        if (count == -1) {
                            recurringInfinite = true;
                        } else {
                            // Here, we have a count value, so just use the count and difference
                            // between events to compute the end of the next range
                            String freq = rrule.getRecur().getFrequency();
                            long diff = 0L;
                            if (freq.equalsIgnoreCase("SECONDLY")) {
                                diff = 1000L;
                            } else if (freq.equalsIgnoreCase("MINUTELY")) {
                                diff = 1000L * 60L;
                            } else if (freq.equalsIgnoreCase("HOURLY")) {
                                diff = 1000L * 60L * 60L;
                            } else if (freq.equalsIgnoreCase("DAILY")) {
                                diff = 1000L * 60L * 60L * 24L;
                            } else if (freq.equalsIgnoreCase("WEEKLY")) {
                                diff = 1000L * 60L * 60L * 24L * 7L;
                            } else if (freq.equalsIgnoreCase("MONTHLY")) {
                                // MONTHLY is taken as 31 days and YEARLY as 364 days, which is 52
                                // weeks.
                                diff = 1000L * 60L * 60L * 24L * 31L;
                            } else if (freq.equalsIgnoreCase("YEARLY")) {
                                diff = 1000L * 60L * 60L * 24L * 364L;
                            }

                            // If we managed to compute a time difference, calculate the probable
                            // end date - assume a 52 week end range if we can't figure anything out
                            long diffMillis = diff * count;
                            // Zero comes from an unrecognised FREQ or a count of 0, and both fall
                            // back to 364 days. For example, WEEKLY with count 10 gives 10 ×
                            // 604,800,000 = 6,048,000,000 ms, about 70 days.
                            if (diffMillis == 0L) {
                                diffMillis = 1000L * 60L * 60L * 24L * 364L;
                            }

                            // Get the diff and see if we need to update our end time
                            net.fortuna.ical4j.model.Date start1 = new net.fortuna.ical4j.model.Date(System.currentTimeMillis());
                            Property startProp = prop.getProperty("DTSTART");
                            if (startProp != null) {
                                DateProperty valueProp =
                                        (DateProperty) startProp;
                                start1 = valueProp.getDate();
                            }

                            // Compute the end value by adding the computed offset to the start
                            long computedEnd = DateParser.parseToMillis(start1.toString(), "UTC") +
                                    diffMillis;
                            // This only raises end. An estimate below another event's end is
                            // ignored.
                            if (computedEnd > end) {
                                end = computedEnd;
                            }
                        }
                    } else {
                        // Check against the end time
                        long computed = DateParser.parseToMillis(until.toString(), "UTC");
                        // UNTIL is used directly as the series end, with nothing added.
                        if (computed > end) {
                            end = computed;
                        }
                    }
                }
            }
        }

        // Build our ranges
        if (start != Long.MAX_VALUE) {
            range[0] = start;
        }
        if (end != Long.MIN_VALUE) {
            range[1] = end;
        } else {
            // With no end found, the range collapses to the start, or to -1 when there is no start
            // either. The caller then widens it to 52 weeks.
            range[1] = range[0];
        }

        // If we have an infinite recurring event, we have no end point
        if (recurringInfinite) {
            // This overrides ends found from other events, so one unbounded series makes the whole
            // range open.
            range[1] = -1L;
        }

        return range;
    }

    /**
     * Returns a time zone instance with all fifth week rules changed to last week rules.
     *
     * @param record The VTIMEZONE component to process
     * @return A time zone instance that has had all fifth week rules changed to last week rules,
     *         or null if no rule needed to be changed
     */
    public static com.ibm.icu.util.VTimeZone withoutLastWeekRules(VTimeZone record) {
        // Only observances with an RRULE whose day list has entries of offset exactly 5 are
        // changed. Each such entry is swapped for one built with offset -1, so in iCalendar terms
        // 5SU becomes -1SU.
        boolean modified = false;
        for (net.fortuna.ical4j.model.component.Observance def : (Iterable<net.fortuna.ical4j.model.component.Observance>) record.getObservances()) {
            // Skip observances without a recurrence rule
            Property prop = def.getProperty("RRULE");
            // Observances without an RRULE are left alone.
            if (prop == null) {
                continue;
            }

            // Obtain the recurrence rule
            RRule rule =
                    (RRule) prop;

            // Check the by day rule for fifth week rules
            WeekDayList days = rule.getRecur().getDayList();
            if (days == null) {
                continue;
            }

            // Change all days that have fifth week rules to last week rules
            List<WeekDay> revert = new ArrayList<>();
            // Changes are collected first and applied after the loop, so days is not modified
            // while it is being iterated.
            List<WeekDay> remove = new ArrayList<>();
            for (WeekDay day : (Iterable<WeekDay>) days) {
                // Only an offset of exactly 5 is swapped; -5 and all other offsets are kept.
                if (day.getOffset() == 5) {
                    revert.add(new WeekDay(day, -1));
                    remove.add(day);
                }
            }

            // Swap out the values if we have anything to swap out
            if (revert.size() > 0) {
                // modified is set only when some rule changed. Otherwise null is returned and the
                // caller gives up on the component.
                modified = true;
                days.removeAll(remove);
                days.addAll(revert);
            }
        }

        // If we don't have any rules that needed to be modified, it's safe to return null
        // and have this method ignored, otherwise, we return the new time zone with the changed
        // rules
        return modified
                ? com.ibm.icu.util.VTimeZone.create(new StringReader(
                        record.toString()))
                : null;
    }

    /**
     * Load the given zone ID and check if we need to force a reparse of the zone definition.
     *
     * @param id The ID of the zone to load
     * @return A valid instance of the zone
     */
    public static com.ibm.icu.util.VTimeZone loadZone(String id) {
        // Only IDs in reparseZoneIds take the round trip. Every other ID goes to com.ibm.icu.util.VTimeZone.create on every
        // call.
        if (reparseZoneIds.contains(id)) {
            if (reparsedZones.containsKey(id)) {
                // The cached instance is shared by all callers.
                return reparsedZones.get(id);
            } else {
                com.ibm.icu.util.VTimeZone zone = com.ibm.icu.util.VTimeZone.create(id);
                StringWriter writer = new StringWriter();
                try {
                    zone.write(writer);
                    zone = com.ibm.icu.util.VTimeZone.create(new StringReader(writer.toString()));
                    reparsedZones.put(id, zone);
                    return zone;
                } catch (IOException e) {
                    // On IOException nothing is cached and the plain zone from com.ibm.icu.util.VTimeZone.create is returned,
                    // so the next call tries the round trip again.
                    Logger.d(LOG_TAG, e, "Could not reparse vtimezone: %s", id);
                }
            }
        }
        return com.ibm.icu.util.VTimeZone.create(id);
    }

    /**
     * Attempt to clean up and validate a time zone before it's passed back.
     *
     * @param id A time zone id from the API
     * @return The same id if it's validated or null if we can't use it
     */
    public static String toValidZoneIdOrNull(String id) {
        // First check to see if it's valid
        TimeZone tz = TimeZone.getTimeZone(id);

        // Returns the ID the lookup reports, which may differ from the string passed in. Only
        // "Etc/Unknown" is rejected.
        return !tz.getID().equals("Etc/Unknown")
                ? tz.getID()
                : null;
    }

    /**
     * Determine if a specific zone ID is an alias of the GMT / UTC zone.
     *
     * @param zoneId The ID to be examined.
     * @return True if the provided ID is one of the many aliases for the GMT / UTC time zone.
     */
    public static boolean isUtcAlias(String zoneId) {
        // Null or empty gives false. Otherwise the ID must match an entry in utcZoneIds exactly.
        return zoneId != null && zoneId.length() != 0 && utcZoneIds.contains(zoneId);
    }
}
