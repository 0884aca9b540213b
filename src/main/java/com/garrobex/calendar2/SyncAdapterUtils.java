package com.garrobex.calendar2;

import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Rsvp;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Transp;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.XProperty;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Parameter;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Pair;

import com.garrobex.common.log.Logger;
import com.garrobex.invite.Attendee;
import com.garrobex.invite.EventResponse;

import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class SyncAdapterUtils {
    /**
     * Indices 0–20 match INSTANCE_PROJECTION, so getEventFromCursor can read rows from either
     * query by the same positions. Index 21 differs: DIRTY here, BEGIN there.
     */
    private static final String[] EVENT_PROJECTION = { CalendarContract.Events.TITLE,                                  //0
            CalendarContract.Events.DESCRIPTION,                            //1
            CalendarContract.Events.DTSTART,                                //2
            CalendarContract.Events.DTEND,                                  //3
            CalendarContract.Events.EVENT_TIMEZONE,                         //4
            CalendarContract.Events.DURATION,                               //5
            CalendarContract.Events.EVENT_LOCATION,                         //6
            CalendarContract.Events.ORGANIZER,                              //7
            CalendarContract.Events._ID,                                    //8
            CalendarContract.Events.RRULE,                                  //9
            CalendarContract.Events.ORIGINAL_INSTANCE_TIME,                 //10
            CalendarContract.Events.EXDATE,                                 //11
            CalendarContract.Events.AVAILABILITY,                           //12
            CalendarContract.Events.IS_ORGANIZER,                           //13
            CalendarContract.Events.ACCOUNT_NAME,                           //14
            CalendarContract.Events.STATUS,                                 //15
            CalendarContract.Events.ALL_DAY,                                //16
            CalendarContract.Events.ORIGINAL_ALL_DAY,                       //17
            CalendarContract.Events.DELETED,                                //18
            CalendarContract.Events.HAS_ALARM,                              //19
            CalendarContract.Events.UID_2445,                               //20
            CalendarContract.Events.DIRTY                                   //21
    };

    /**
     * Index 8 is Instances.EVENT_ID so that it lines up with Events._ID in EVENT_PROJECTION. There
     * is no DIRTY column, and 21/22 hold the instance bounds.
     */
    private static final String[] INSTANCE_PROJECTION = { CalendarContract.Events.TITLE,                                  //0
            CalendarContract.Events.DESCRIPTION,                            //1
            CalendarContract.Events.DTSTART,                                //2
            CalendarContract.Events.DTEND,                                  //3
            CalendarContract.Events.EVENT_TIMEZONE,                         //4
            CalendarContract.Events.DURATION,                               //5
            CalendarContract.Events.EVENT_LOCATION,                         //6
            CalendarContract.Events.ORGANIZER,                              //7
            CalendarContract.Instances.EVENT_ID,                            //8
            CalendarContract.Events.RRULE,                                  //9
            CalendarContract.Events.ORIGINAL_INSTANCE_TIME,                 //10
            CalendarContract.Events.EXDATE,                                 //11
            CalendarContract.Events.AVAILABILITY,                           //12
            CalendarContract.Events.IS_ORGANIZER,                           //13
            CalendarContract.Events.ACCOUNT_NAME,                           //14
            CalendarContract.Events.STATUS,                                 //15
            CalendarContract.Events.ALL_DAY,                                //16
            CalendarContract.Events.ORIGINAL_ALL_DAY,                       //17
            CalendarContract.Events.DELETED,                                //18
            CalendarContract.Events.HAS_ALARM,                              //19
            CalendarContract.Events.UID_2445,                               //20
            CalendarContract.Instances.BEGIN,                               //21
            CalendarContract.Instances.END                                  //22
    };

    private static final String[] ATTENDEE_PROJECTION = { CalendarContract.Attendees.ATTENDEE_EMAIL,       //0
            CalendarContract.Attendees.ATTENDEE_NAME,        //1
            CalendarContract.Attendees.ATTENDEE_STATUS,      //2
            CalendarContract.Attendees.ATTENDEE_TYPE         //3
    };

    private static final String[] CALENDAR_PROJECTION = {CalendarContract.Calendars._ID, //0
            CalendarContract.Calendars.OWNER_ACCOUNT,   //1
            CalendarContract.Calendars.ACCOUNT_NAME     //2
    };

    /**
     * Utility method that will return the master VEvent (the one with a recurrence rule or
     * dates) on the first index followed by all VEvents that have a 'RECURRENCE-ID' property.
     *
     * @param icalendarModel Model to process.
     * @param origStartTime Receives the recurrence ids of the overrides.
     * @return Array with contents granularized and organized.
     */
    public static VEvent[] getVEvents(Calendar icalendarModel, ArrayList<String> origStartTime) {
        // Get a list and count of events in the component.
        ComponentList component = icalendarModel.getComponents();
        ComponentList components = component.getComponents("VEVENT");

        // Build up the results.
        int count = components.size();
        VEvent[] results = new VEvent[count];
        // A lone component is returned as is, even if it has a RECURRENCE-ID, and origStartTime is
        // then left untouched.
        if(components.size() == 1) {
            results[0] = (VEvent) components.get(0);

        } else {
            // Search through all items to pick out the master event and the overrides
            List<VEvent> list = new ArrayList<VEvent>(count);
            for(VEvent item : (Iterable<VEvent>) components) {
                String recurrenceId = ComponentProperties.getPropertyValue(item, "RECURRENCE-ID");
                // Every component with a RECURRENCE-ID is an override and its value is recorded in
                // origStartTime, in document order.
                if(recurrenceId != null && !recurrenceId.isEmpty()) {
                    //add the original time to the array we will pass back for deletes
                    origStartTime.add(recurrenceId);

                    // This is an override *if* part of the recurrence rule and not removed.
                    list.add(item);

                } else {
                    String rrule = ComponentProperties.getPropertyValue(item, "RRULE");
                    String rdate = ComponentProperties.getPropertyValue(item, "RDATE");

                    // master if it contains a recurrence rule or dates.
                    if (!TextUtils.isEmpty(rrule) || !TextUtils.isEmpty(rdate)) {
                        // This is the master event.
                        list.add(0, item);

                    }
                }
            } // for all suitable vevent items

            // Components that are neither overrides nor recurring are not collected, so trailing
            // slots of results stay null.
            list.toArray(results);
        }

        return results;
    }

    /**
     * Attempts to resolve the Olson timezone id that is associated with the given tzid.
     */
    protected static String resolveOlsonTzid(HashMap<String, String> tzIdsMap, String tzid,
                                                    boolean warnOnFail) {
        String olsonTzid;
        // A VTIMEZONE mapping wins. Otherwise the id is validated, and if that fails,
        // warnOnFail=true keeps the raw tzid while false substitutes the device's current zone.
        if (tzIdsMap.containsKey(tzid)) {
            olsonTzid = tzIdsMap.get(tzid);
        } else {
            olsonTzid = TimeZoneUtils.toValidZoneIdOrNull(tzid);
            if (olsonTzid != null) {
                Logger.debug("SyncAdapterUtils", "Olson tzid used without VTIMEZONE definition");
            } else if (warnOnFail) {
                Logger.info("SyncAdapterUtils", "Could not find Olson Timezone: %s", tzid);
                olsonTzid = tzid;
            } else {
                Logger.info("SyncAdapterUtils",
                        "Could not find Olson Timezone: %s using current timezone instead", tzid);
                olsonTzid = Time.getCurrentTimezone();
            }
        }
        return olsonTzid;
    }

    /**
     * Resolves the Olson timezone id for the given calendar event, using
     * information contained in the icsEvent and the current tzIdsMap.
     */
    protected static String resolveEventTzid(VEvent icsEvent, HashMap<String, String> tzIdsMap,String propId, String propName) {
        // propId is the fallback, and a TZID parameter on the named property replaces it.
        String eventTzid = propId;

        Property tzidProperty = icsEvent.getProperty(propName);
        if(tzidProperty != null){
            Parameter tzid = tzidProperty.getParameter("TZID");
            if(tzid != null){
                eventTzid =  tzid.getValue();
            }
        }

        // Check for valid olson tzid before doing anything else.
        if (!TextUtils.isEmpty(eventTzid)) {
            // A case-insensitive match against Java's zone ids returns the id in the spelling
            // received, bypassing tzIdsMap.
            String[] ids = TimeZone.getAvailableIDs();
            for (String tzId : ids) {
                if (eventTzid.equalsIgnoreCase(tzId)) {
                    return eventTzid;
                }
            }
        }

        // "Customized Time Zone" is treated like a missing id and replaced by the device zone
        // rather than looked up.
        if (eventTzid == null || eventTzid.isEmpty()
                || eventTzid.equalsIgnoreCase("Customized Time Zone") ) { // Use current timezone if null, empty, or invalid.
            eventTzid = Time.getCurrentTimezone();
            Logger.debug("SyncAdapterUtils", "Could not find %s tzid, using current timezone: %s", propName, eventTzid);
        } else {
            eventTzid = resolveOlsonTzid(tzIdsMap, eventTzid, false /* warn on fail */);
        }

        return eventTzid;
    }

    /**
     * Returns this event's exception dates as a comma delimited string
     * of "yyyyMMddTHHmmssZ" strings, where "Z" is "UTC".
     */
    protected static String getExdates(VEvent icsEvent, HashMap<String, String> tzIdsMap) {
        String exDateStr = null;
        List<Property> exdateProps = icsEvent.getProperties("EXDATE");
        if (exdateProps == null || exdateProps.isEmpty()) { // There are no exdates for this event.
            return exDateStr;
        }
        String eventTzid = null;
        // One TZID, taken from getProperty("EXDATE"), is applied to the values of every EXDATE property.
        Parameter tzid = icsEvent.getProperty("EXDATE").getParameter("TZID");
        if (tzid != null) {
            eventTzid = tzid.getValue();
            eventTzid = resolveOlsonTzid(tzIdsMap, eventTzid, true);
        }

        String[] allDates;
        // Several EXDATE properties are each taken as one value. A single property may hold a
        // comma list, which is split.
        if (exdateProps.size() > 1) {
            allDates = new String[exdateProps.size()];
            int count = 0;
            for (Property prop : exdateProps) {
                allDates[count++] = prop.getValue();
            }
        } else {
            String exdateStr = exdateProps.get(0).getValue();
            allDates = exdateStr.split(",");
        }

        String finalExdateStr = "";
        for(String str : allDates) {
            // Only values without a trailing "Z" are converted, and only when the EXDATE TZID
            // resolved. All other values are passed through as written.
            if (!str.endsWith("Z") && eventTzid != null) {
                finalExdateStr += DateParser.convertTimezone(str, eventTzid, "UTC") + ",";
            } else {
                finalExdateStr += str + ",";
            }
        }
        // This drops the trailing comma: "A,B," becomes "A,B". split always yields at least one
        // element, so the string is never empty here.
        exDateStr = finalExdateStr.substring(0, finalExdateStr.length() - 1);

        return exDateStr;
    }

    /**
     * Returns the given dates of a recurring event as a comma delimited string of
     * "yyyyMMddTHHmmssZ" strings, where "Z" is "UTC", or null if the event does not recur
     * or there are no dates.
     */
    protected static String formatDateList(List<String> dates, boolean isRecurring, String tzid) {
        String formattedDateStr = null;
        if (isRecurring && !dates.isEmpty()) {

            String datesStr = "";
            for(String str : dates) {
                if (str.endsWith("Z")) {
                    datesStr += str + ",";
                } else {
                    datesStr += DateParser.convertTimezone(str, tzid, "UTC") + ",";
                }
            }
            // Same trailing-comma trim as in getExdates. Returns null when not recurring or when
            // dates is empty.
            formattedDateStr = datesStr.substring(0, datesStr.length() - 1);
        }
        return formattedDateStr;
    }

    /**
     * Returns the end time in millis, read in "UTC" for all day events
     * and in endTzid otherwise.
     */
    protected static long computeDtend(boolean allDay, String endTzid, long dtStart,  String dtEndStr) {
        long dtend;
        if (allDay) {
            // The end is read as a UTC date to match an all-day start. endTzid is only logged
            // here, never used.
            dtend = DateParser.parseToMillis(dtEndStr.substring(0, 8), "UTC");
            if (endTzid != null && !endTzid.equals("UTC")) {
                Logger.debug("SyncAdapterUtils", "Changing endTzid to UTC because allDay is true");
            }
            // An all-day event whose DTEND date equals its DTSTART date is stretched to one day.
            // For example, dtStart 0 gives dtend 86,400,000.
            if (dtend == dtStart) {
                dtend += DateUtils.DAY_IN_MILLIS;
                Logger.debug("SyncAdapterUtils", "dtend == dtstart for allDay, adjusting it");
            }
        } else {
            dtend = DateParser.parseToMillis(dtEndStr, endTzid);
        }
        return dtend;
    }

    /**
     * Store duration and dtend values in the given contentValues
     */
    protected static void putDurationAndDtend(VEvent icsEvent, boolean isRecurring,
                                                     boolean allDay, String endTzid, long dtStart, ContentValues vals) {

        String durStr = ComponentProperties.getPropertyValue(icsEvent, "DURATION");
        // The provider wants DURATION, not DTEND, on recurring events, so a given DURATION is
        // stored only when isRecurring is true.
        if (durStr != null && isRecurring) {
            Logger.debug("SyncAdapterUtils", "getIcsEventAsContentValue(): putting duration from ICalUtils Property Value: %s",durStr);
            vals.put(CalendarContract.Events.DURATION, durStr);
        }

        String dtEndStr = ComponentProperties.getPropertyValue(icsEvent, "DTEND");
        if (dtEndStr != null) {
            // Setup dtend.
            long dtend = computeDtend(allDay, endTzid, dtStart, dtEndStr);
            // Single events get DTEND only. Recurring events get a DURATION derived from the same
            // two times instead.
            if (!isRecurring) {
                // This event is a single event, put dtend.
                vals.put(CalendarContract.Events.DTEND, dtend);
            }

            // Put a duration based on start and end time if a recurring event has none
            if ((durStr == null || durStr.isEmpty()) && isRecurring) {
                Dur diff = new Dur(new java.util.Date(dtStart), new java.util.Date(dtend));
                Logger.debug("SyncAdapterUtils", "getIcsEventAsContentValue(): putting duration based on dtstart and dtend: %s dtstart: %d dtend: %d", diff, dtStart, dtend);
                vals.put(CalendarContract.Events.DURATION, diff.toString());
            }
        } else if (!isRecurring && durStr != null) {
            com.android.calendarcommon2.Duration dur = new com.android.calendarcommon2.Duration();
            long dtend;
            try {
                dur.parse(durStr);
                dtend = dtStart + dur.getMillis();
                vals.put(CalendarContract.Events.DTEND, dtend);
            } catch (com.android.calendarcommon2.DateException e) {
                Logger.exception("SyncAdapterUtils", e, "Failed to parse duration: %s", durStr);
                vals.put(CalendarContract.Events.DTEND, dtStart);
            }
            Logger.debug("SyncAdapterUtils", "getIcsEventAsContentValue(): putting dtend based on durstr: %s", durStr);

         // Only add duration if one wasn't specified and it is a recurring event.
         // If it is a single event, the end is set instead.
        } else if (durStr == null) {

            long dtend = dtStart + DateUtils.DAY_IN_MILLIS;
            if (isRecurring) {
                // Without DTEND and DURATION the event lasts one day.
                Dur diff = new Dur(new java.util.Date(dtStart), new java.util.Date(dtend));
                vals.put(CalendarContract.Events.DURATION, diff.toString());
                Logger.debug("SyncAdapterUtils", "getIcsEventAsContentValue(): putting duration for all day event: %s", diff);
            } else {
                // The 'end' time can be found from the 'start' time + another day
                // of milliseconds.
                vals.put(CalendarContract.Events.DTEND, dtend);
            }
        }
    }

    /**
     * Constructs a Calendar Content Values from the given ical event.
     */
    public static ContentValues icsEventToContentValues(VEvent icsEvent, String syncId, String syncData, long calendarId,
            List<String> recurrenceExceptionDates, long eventId,
            HashMap<String, String> tzIdsMap, boolean isAllDayMaster,
            DtStart masterStartDate) {

        String masterTzid = ComponentProperties.getPropertyValue(icsEvent, "TZID");
        String origStartTime = ComponentProperties.getPropertyValue(icsEvent, "RECURRENCE-ID");

        // Grab event tzid.
        String dtstartTzid = null;
        String dtendTzid = null;
        // With a component-level TZID, start and end share one zone. Otherwise each is resolved
        // from its own property's TZID.
        if (masterTzid == null) {
            dtstartTzid = resolveEventTzid(icsEvent, tzIdsMap, masterTzid, "DTSTART");
            dtendTzid = resolveEventTzid(icsEvent, tzIdsMap, null, "DTEND");
        } else {
            dtendTzid = dtstartTzid = resolveOlsonTzid(tzIdsMap, masterTzid,false /* warn on fail */);
        }

        Logger.debug("SyncAdapterUtils", "getIcsEventAsContentValue(): tzid is: %s", dtstartTzid);

        ContentValues values = new ContentValues();
        boolean allDay = !(icsEvent.getStartDate().getDate() instanceof net.fortuna.ical4j.model.DateTime);
        DtStart dtStartField = icsEvent.getStartDate();

        // Check if this is an exception event.
        boolean isOverride = origStartTime != null && !origStartTime.isEmpty();
        long originalInstanceTime = 0;

        if (isOverride) {
            // If the parent is all day, the original instance time is read as a UTC date.
            if (isAllDayMaster) {
                // Only the first eight characters (yyyyMMdd) are used, read as UTC midnight, the
                // same way an all-day DTSTART is stored.
                originalInstanceTime = DateParser.parseToMillis(origStartTime.substring(0, 8), "UTC");

            } else {
                // If this event's start has a VALUE=DATE parameter and the master's dtstart is available, append
                // the time portion to the recurrence-id so the originalInstanceTime remains correct.
                Parameter dtStartValueParameter = dtStartField.getParameter("VALUE");
                // An all-day override of a timed master has only a date in its RECURRENCE-ID. The
                // master's time part is appended so the instance time matches the master's
                // instances. For example, a master value "yyyyMMddTHHmmss" yields "THHmmss".
                if( allDay && dtStartValueParameter != null  && dtStartValueParameter.getValue().equalsIgnoreCase("DATE") && masterStartDate != null) {
                    // Override does not have time component, so pull it off the start date.
                    String timePortion = masterStartDate.getValue().replaceAll(".*T", "T");
                    // replaceAll leaves the string unchanged when it has no "T", so nothing is
                    // appended for a date-only master start.
                    if(timePortion.startsWith("T")) {
                        Logger.debug("SyncAdapterUtils", "Adding %s to origStartTime %s as parent is not all day.", timePortion, origStartTime);
                        origStartTime += timePortion;
                    }
                }
                originalInstanceTime = DateParser.parseToMillis(origStartTime, dtstartTzid);
            }
            // put the start time
            values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME,originalInstanceTime);
        } else if (eventId > 0) {
            // Set the eventId if an event exists. This handles replaced events.
            values.put(CalendarContract.Events._ID, eventId);
        }

        /*
         * Is it an all day event?
         */
        long dtstart = 0;

        if (allDay) {
            // All-day starts keep only the date and are read in UTC. The timezone is then forced
            // to "UTC", because the Calendar provider requires that for all-day events.
            dtstart = DateParser.parseToMillis(dtStartField.getValue().substring(0, 8), "UTC");
            // If allDay is true, tzid needs to be set to UTC according the 'Calendar provider' documentation.
            if (dtstartTzid != null && !dtstartTzid.equals("UTC")) {
                Logger.debug("SyncAdapterUtils", "Changing tzid to UTC because allDay is true");
            }
            Logger.debug("SyncAdapterUtils", "getIcsEventAsContentValue(): calculated dtstart for allDay: %d", dtstart);
            dtstartTzid = "UTC";
        } else {
            dtstart = DateParser.parseToMillis(dtStartField.getValue(), dtstartTzid);
            Logger.debug("SyncAdapterUtils", "getIcsEventAsContentValue(): calculated dtstart: %d from raw: %s", dtstart, dtStartField);
        }

        String icsUid = ComponentProperties.getUid(icsEvent);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, dtstartTzid);
        values.put(CalendarContract.Events.DTSTART, dtstart);

        // A master gets _SYNC_ID. An override gets the same value as ORIGINAL_SYNC_ID so the
        // provider can link it to its master.
        if ( syncId != null ) {
            // Only master events get the sync id.
            if ( !isOverride ) {
                values.put(CalendarContract.Events._SYNC_ID, syncId);
            } else {
                // Overrides point to the master event's sync id.
                values.put(CalendarContract.Events.ORIGINAL_SYNC_ID, syncId);
            }
        }

        if(syncData != null) {
            values.put(CalendarContract.Events.SYNC_DATA1, syncData);
        }
        values.put(CalendarContract.Events.UID_2445, icsUid);
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);

        /*
         * Main event creation happens here.
         */
        values.put(CalendarContract.Events.TITLE, ComponentProperties.getSummary(icsEvent));
        values.put(CalendarContract.Events.EVENT_LOCATION, ComponentProperties.getPropertyValue(icsEvent, "LOCATION"));
        String altdesc = ComponentProperties.getPropertyValue(icsEvent, "X-ALT-DESC");
        if (altdesc != null) {
            values.put(CalendarContract.Events.DESCRIPTION, altdesc);
        } else {
            values.put(CalendarContract.Events.DESCRIPTION, ComponentProperties.getPropertyValue(icsEvent, "DESCRIPTION"));
        }
        values.put(CalendarContract.Events.STATUS,DateParser.toStatusValue(icsEvent.getStatus()));

        String rrule = ComponentProperties.getPropertyValue(icsEvent, "RRULE");
        if (rrule != null && !rrule.isEmpty()) {
            values.put(CalendarContract.Events.RRULE,rrule);
        }

        String rdate = ComponentProperties.getPropertyValue(icsEvent, "RDATE");
        if (rdate != null && !rdate.isEmpty()) {
            values.put(CalendarContract.Events.RDATE, rdate);
        }

        String exrule = ComponentProperties.getPropertyValue(icsEvent, "EXRULE");
        if (exrule != null && !exrule.isEmpty()) {
            values.put(CalendarContract.Events.EXRULE, exrule);
        }

        /*
         * Grab what exception dates there may be.
         */
        boolean isRecurring = (rdate != null && !rdate.isEmpty()) ||
                (rrule != null && !rrule.isEmpty());

        String eventExdates = getExdates(icsEvent, tzIdsMap);
        String recurrenceExdates = formatDateList(recurrenceExceptionDates, isRecurring, dtstartTzid);

        // EXDATE values from the event and from recurrenceExceptionDates are joined with a comma.
        // Both are already in UTC.
        if (eventExdates != null && eventExdates.length() > 0) {
            if (recurrenceExdates != null && recurrenceExdates.length() > 0) {
                // Combine all received exdates together.
                // NOTE: For recurring, only the master event should have exdates, but in case figure out either and merge.
                values.put(CalendarContract.Events.EXDATE,eventExdates + "," + recurrenceExdates);
            } else {
                values.put(CalendarContract.Events.EXDATE, eventExdates);
            }
        } else if (recurrenceExdates != null && recurrenceExdates.length() > 0) {
            values.put(CalendarContract.Events.EXDATE, recurrenceExdates);
        }

        // Requires all 'exdate' and 'rrule/rdate' settings.
        putDurationAndDtend(icsEvent, isRecurring, allDay, dtendTzid, dtstart, values);

        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        if (isAllDayMaster) {
            values.put(CalendarContract.Events.ORIGINAL_ALL_DAY, 1);
        }

        /*
         * Do we have an organizer?
         */
        String organizer = DateParser.getOrganizer(icsEvent);
        // ORGANIZER is written only for masters, so overrides keep the master's organizer.
        if (organizer != null && !isOverride) {
            values.put(CalendarContract.Events.ORGANIZER, organizer);
        }

        /*
         * Map the Yahoo event status to the availability, falling back to
         * the event's transparency.
         */
        String xstatus = ComponentProperties.getPropertyValue(icsEvent, "X-YAHOO-EVENT-STATUS");
        // -1 marks "unset", since no provider availability constant is negative. An
        // X-YAHOO-EVENT-STATUS of BUSY, FREE or TENTATIVE wins; any other value falls back to the
        // transparency check.
        Integer availability = -1;
        if(xstatus != null && !xstatus.isEmpty()) {
            if (xstatus.equalsIgnoreCase("BUSY")) {
                availability = CalendarContract.Events.AVAILABILITY_BUSY;
            } else if (xstatus.equalsIgnoreCase("FREE")) {
                availability = CalendarContract.Events.AVAILABILITY_FREE;
            } else if (xstatus.equalsIgnoreCase("TENTATIVE")) {
                availability = CalendarContract.Events.AVAILABILITY_TENTATIVE;
            }

        }
        if (availability.intValue() == -1) {
            Transp busyStatus = icsEvent.getTransparency();
            // Only a value equal to Transp.OPAQUE maps to busy. Anything else, including no value, maps
            // to free.
            if (Transp.OPAQUE.equals(busyStatus)) {
                availability = CalendarContract.Events.AVAILABILITY_BUSY;
            } else {
                availability = CalendarContract.Events.AVAILABILITY_FREE;
            }
        }

        values.put(CalendarContract.Events.AVAILABILITY,availability);

        // Mark that attendee data is present.
        values.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);

        return values;
    }

    public static String getCalendarOwner(ContentResolver cr, long calId) {
        String ownerAccount = null;
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        String where = CalendarContract.Calendars._ID + "=?";
        String[] selectionArgs = new String[] { String.valueOf(calId) };
        Cursor c = cr.query(uri, CALENDAR_PROJECTION, where, selectionArgs, null);
        try {
            // Column 2 is ACCOUNT_NAME, not OWNER_ACCOUNT at column 1. The result is null when no
            // calendar has this id.
            if (c.moveToFirst()) {
                ownerAccount = c.getString(2);
            } else {
                Logger.error("SyncAdapterUtils", "Could not find calendar for this id: %d" ,calId);
            }
        } finally {
            c.close();
        }

        return ownerAccount;
    }
    /**
     *  Called for every new or updated event to ensure the calendar owner details
     *  are always added to the attendees list according to the supplied calendar attendee detail.
     * @param attendeesList   attendees of the event
     * @param attendeeStatus  status to set for the calendar owner
     * @param attendeeDetail  email of the calendar owner
     *
     * @return true if successful meaning that attendeeDetail is not null or empty
     */
    public static boolean addCalendarOwnerToAttendees( List<ContentValues> attendeesList, long attendeeStatus, String attendeeDetail) {
        Logger.debug("SyncAdapterUtils", "addCalendarOwnerToAttendees: %d:%s",attendeeStatus,attendeeDetail);
        boolean attendeeAdded = false;
        if(attendeeDetail == null || attendeeDetail.length() == 0) {
            Logger.error("SyncAdapterUtils", "No attendee email provided");
            return false;
        }
        // for each event in the array check if the target calendar attendee is an attendee and update as necessary
        for (ContentValues calOwnerAttendee : attendeesList) {

            if (!calOwnerAttendee.containsKey(CalendarContract.Attendees.ATTENDEE_EMAIL)) continue;
            String attendeeEmail = calOwnerAttendee.getAsString(CalendarContract.Attendees.ATTENDEE_EMAIL);

            // The match ignores case and updates only the first matching entry. The email is
            // rewritten to the spelling given by attendeeDetail.
            if (attendeeEmail != null && attendeeEmail.equalsIgnoreCase(attendeeDetail)) {
                calOwnerAttendee.put(CalendarContract.Attendees.ATTENDEE_STATUS, attendeeStatus);
                calOwnerAttendee.put(CalendarContract.Attendees.ATTENDEE_EMAIL, attendeeDetail);
                attendeeAdded = true;
                break;
            }
        }

        // if calendar attendee owner detail has not been updated then create it and add to array
        if (!attendeeAdded){

            // add this new attendee to the attendees container array
            ContentValues calOwnerAttendee = new ContentValues();
            calOwnerAttendee.put(CalendarContract.Attendees.ATTENDEE_EMAIL, attendeeDetail);
            calOwnerAttendee.put(CalendarContract.Attendees.ATTENDEE_STATUS, attendeeStatus);
            calOwnerAttendee.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED);
            calOwnerAttendee.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
            attendeesList.add(calOwnerAttendee);
        }

        // Returns true whether an existing entry was updated or a new one was added.
        return true;
    }


    @Deprecated
    public static ArrayList<ContentProviderOperation> buildEventUpdateOperations(ContentResolver cr, ContentValues values, List<ContentValues> attendees, ContentValues reminder, long eventId, Account account, int backReferenceIndex) {
        ArrayList<ContentValues> listReminder = new ArrayList<ContentValues>();
        listReminder.add(reminder);
        return buildEventUpdateOperations(cr, values, attendees, listReminder, eventId, account, backReferenceIndex);
    }
    /**
     * Builds a list of ContentProviderOperations used to update an existing event, replacing
     * its attendees and reminders, that can be passed to the content resolver.
     * @param eventValues   values of the event.
     * @param attendees     values of the attendees.
     * @param reminders     values of the reminders.
     * @return              list of the operations to be applied by the content resolver.
     */
    public static ArrayList<ContentProviderOperation> buildEventUpdateOperations(ContentResolver cr, ContentValues eventValues, List<ContentValues> attendees, List<ContentValues> reminders, long eventId, Account account, int backReferenceIndex) {
        // Order matters: the event update comes first, then each child table's delete is followed
        // by its inserts. backReferenceIndex is ignored here because eventId > 0.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // Setup the operation for the event.
        operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(appendAccountParams(CalendarContract.Events.CONTENT_URI, account), eventId))
                .withValues(eventValues).withYieldAllowed(true).build());

        // Setup and create all operations for attendees.
        operations.addAll(buildAttendeeOperations(attendees,eventId, account, backReferenceIndex));
        operations.addAll(buildReminderOperations(reminders, eventId, account, backReferenceIndex));

        return operations;
    }

    /**
     * Constructs an event insert operation for the content resolver.
     * @param eventValues event values to insert
     * @param attendees list of attendee values to insert on completion
     * @param reminder   reminder for this event
     * @param account account to use for inserting events and attendees.
     * @param backReferenceIndex back reference index to use with this event.
     * @return list of contentProviderOperations.
     */
    @Deprecated
    public static ArrayList<ContentProviderOperation> buildEventInsertOperations(
            ContentResolver cr, ContentValues eventValues,
            List<ContentValues> attendees, ContentValues reminder,
            Account account, int backReferenceIndex, long eventId) {
        ArrayList<ContentValues> listReminder = new ArrayList<ContentValues>();
        listReminder.add(reminder);
        return buildEventInsertOperations(cr, eventValues, attendees, listReminder, account, backReferenceIndex, eventId);
    }
    public static ArrayList<ContentProviderOperation> buildEventInsertOperations(
                ContentResolver cr, ContentValues eventValues,
                List<ContentValues> attendeesList, List<ContentValues> reminders,
                Account account, int backReferenceIndex, long eventId) {

        boolean isOverride = eventValues.containsKey(CalendarContract.Events.ORIGINAL_INSTANCE_TIME);

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // Setup the operation for the event.
        ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(appendAccountParams(
                CalendarContract.Events.CONTENT_URI, account))
                .withValues(eventValues)
                .withYieldAllowed(true);

        // If this is an override event then also add the original_id.
        if(isOverride) {
            if (eventId > 0) {
                op.withValue(CalendarContract.Events.ORIGINAL_ID, eventId);
            } else {
                // A back reference to result 0 ties this override to whatever operation sits first
                // in the batch that is finally applied, so the master insert must come first. When
                // eventId > 0, the existing master row is referenced directly instead.
                op.withValueBackReference(CalendarContract.Events.ORIGINAL_ID,0);
            }
        }
        operations.add(op.build());

        // Setup and create all operations for attendees.
        operations.addAll(buildAttendeeOperations(attendeesList,0, account, backReferenceIndex));
        operations.addAll(buildReminderOperations(reminders, 0, account, backReferenceIndex));

        return operations;
    }

    public static ArrayList<ContentProviderOperation> buildAttendeeOperations(List<ContentValues> attendeesList, long eventId, Account account, int backReferenceIndex) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // For an existing event, every attendee row is deleted before the list is inserted, so the
        // list must be complete. A null or empty list leaves the event with no attendees.
        if (eventId > 0) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newDelete(appendAccountParams(CalendarContract.Attendees.CONTENT_URI, account));
            builder.withSelection(CalendarContract.Attendees.EVENT_ID + "=?", new String[]{ "" + eventId});
            operations.add(builder.build());
        }

        if(attendeesList != null) {
            for (ContentValues atValues : attendeesList) {
                // Setup the operation for the event.
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                        appendAccountParams(CalendarContract.Attendees.CONTENT_URI, account));

                // EVENT_ID is first set to eventId as text. When eventId is 0 or less, the back
                // reference replaces it when the batch is applied, so backReferenceIndex must be
                // the position of this event's insert in the whole batch.
                builder.withValue(CalendarContract.Attendees.EVENT_ID, "" + eventId);
                if (eventId <= 0) {
                    builder.withValueBackReference(
                            CalendarContract.Attendees.EVENT_ID, backReferenceIndex);
                }
                builder.withValues(atValues);

                operations.add(builder.build());
            }
        }
        return operations;
    }

    public static ArrayList<ContentProviderOperation> buildReminderOperations(List<ContentValues> remindersList, long eventId, Account account, int backReferenceIndex) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // As with attendees, existing reminders are deleted first. Null entries in the list are
        // skipped, so the deprecated single-reminder wrappers may pass a list holding null.
        if (eventId > 0) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newDelete(appendAccountParams(CalendarContract.Reminders.CONTENT_URI, account));
            builder.withSelection(CalendarContract.Reminders.EVENT_ID + "=?", new String[] {"" + eventId });
            operations.add(builder.build());
        }

        if(remindersList != null && !remindersList.isEmpty()) {

            for(ContentValues reminder: remindersList){
                if(reminder != null) {
                    // Setup the operation for the event.
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                            appendAccountParams(CalendarContract.Reminders.CONTENT_URI, account));

                    builder.withValue(CalendarContract.Reminders.EVENT_ID, "" + eventId);
                    if (eventId <= 0) {
                        builder.withValueBackReference(
                                CalendarContract.Reminders.EVENT_ID, backReferenceIndex);
                    }
                    builder.withValues(reminder);

                    operations.add(builder.build());
                }
            }
        }
        return operations;
    }

    /**
     * Appends the provided account information to the given uri. Account
     * information is only appended for non-null accounts.
     *
     * @param uri     Uri to append query parameters to.
     * @param account If null then nothing is appended, otherwise the name and type are appended accordingly.
     * @return the uri with the sync adapter and account parameters, or the given uri.
     */
    public static Uri appendAccountParams(Uri uri, Account account) {
        Uri retVal = uri;
        if (account != null) {
            // CALLER_IS_SYNCADAPTER lets writes set sync-adapter columns such as _SYNC_ID and
            // SYNC_DATA1. It also makes deletes remove rows instead of marking them deleted.
            retVal = uri.buildUpon()
                    .appendQueryParameter(
                            android.provider.CalendarContract.CALLER_IS_SYNCADAPTER,
                            "true")
                    .appendQueryParameter(
                            CalendarContract.Calendars.ACCOUNT_NAME,
                            account.name)
                    .appendQueryParameter(
                            CalendarContract.Calendars.ACCOUNT_TYPE,
                            account.type).build();
        }
        return retVal;
    }

  /**
    * Loads the given event instance into the prepared response and sets the
    * response method.
    * @param  cr The ContentResolver to use for the query
    * @param  preparedResponse to be set with status and event
    * @param  syncData String sync data from a model representation of an event
    * @param  instanceId event id of the instance to query.
    * @param begin Event instance's start time
    * @param end Event instance's end time
    * @param isYahoo Whether interactions with the Calendar Provider should be yahoo mode
    *                (where we write non-standard values through to the provider)
    * @param isInstigator Whether a non-organizer response is sent as a request instead of a reply.
     */
    public static void applyEventStatus( ContentResolver cr,
                                         EventResponse preparedResponse, String syncData, long instanceId,
                                         long begin, long end, boolean isYahoo, boolean isInstigator) {

        // The Instances URI must carry the begin and end millis as path segments. Only instances
        // overlapping that range are returned, and the selection then narrows to the one starting
        // at begin.
        Uri uri = CalendarContract.Instances.CONTENT_URI;
        uri = ContentUris.withAppendedId(uri, begin);
        uri = ContentUris.withAppendedId(uri, end);
        String selection = CalendarContract.Instances.EVENT_ID + "=? AND " + CalendarContract.Instances.BEGIN + "=?";
        String[] selectionArgs = new String[] { Long.toString(instanceId), Long.toString(begin) };
        try (final Cursor cursor = cr.query(uri, INSTANCE_PROJECTION, selection, selectionArgs, null)) {
            if (cursor.moveToFirst()){
                boolean isOrganizer = !cursor.isNull(13) && cursor.getInt(13) > 0;
                boolean isDeleted = !cursor.isNull(18) && cursor.getInt(18) > 0;

                // Figure out if an accept, cancel or decline was sent and the organizer.
                if(isOrganizer){
                    if (isDeleted){
                        preparedResponse.responseMethod = EventResponse.ResponseMethod.CANCEL;
                    } else {
                        preparedResponse.responseMethod = EventResponse.ResponseMethod.REQUEST;
                    }
                } else if (isInstigator) {
                    preparedResponse.responseMethod = EventResponse.ResponseMethod.REQUEST;
                } else {
                    preparedResponse.responseMethod = EventResponse.ResponseMethod.REPLY;
                }

                // Call getEventFromCursor and then put the new event to the preparedResponse
                Pair<VEvent, VTimeZone> event = getEventFromCursor(cursor, cr, null, syncData, new ArrayList<Long>(), preparedResponse, isYahoo , false, true);
                if (event != null) {
                	if(event.first != null) {
                        preparedResponse.events.add(new Pair<Boolean, VEvent>(false, event.first));
                	}
                    if (event.second != null) {
                        ((ArrayList) preparedResponse.timezones).add(event.second);
                    }
                }
            }
        }

        // If a valid response was not found, default to ResponseMethod.NONE.
        if (!preparedResponse.isValid()) {
            preparedResponse.responseMethod = EventResponse.ResponseMethod.NONE;
        }
    }

    /**
     * Loads the master event and all overrides associated with an event id. Builds up the appropriate
     * VEvent components and VTimezone component.
     */
    public static void loadEventsFromDb(ContentResolver cr, String syncData,
            long eventId, ArrayList<Long> eventIds, EventResponse preparedResponse,boolean isCancel, boolean isYahoo, boolean isInstigator) {

        String selection = "(" + CalendarContract.Events._ID + "=? OR " + CalendarContract.Events.ORIGINAL_ID + "=?)";
        if (!isCancel) {
            selection += " AND " + CalendarContract.Events.DELETED + "=0 OR "
                    + CalendarContract.Events.DELETED + " IS NULL";
        }
        String[] selectionArgs = new String[] { Long.toString(eventId),
                Long.toString(eventId) };
        String origEventTzid = null;

        // The sort puts the master first, because its ORIGINAL_INSTANCE_TIME is NULL and SQLite
        // orders NULL before any value in ascending order. The loop relies on this: it takes the
        // timezone from the first row and reuses it for the overrides that follow.
        Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION,
                                 selection, selectionArgs, CalendarContract.Events.ORIGINAL_INSTANCE_TIME);

        // Determine if this is an organizer or attendee request. Also determine if we had it canceled.
        if (cursor.moveToFirst()) {
            // The response method is decided from the first row alone (IS_ORGANIZER at 13, DELETED
            // at 18). Override rows do not change it.
            boolean isOrganizer = !cursor.isNull(13) && cursor.getInt(13) > 0;
            boolean isDeleted = !cursor.isNull(18) && cursor.getInt(18) > 0;

            // Figure out if an accept, cancel or decline was sent and the organizer.
            if(isOrganizer){
                if (isDeleted){
                    preparedResponse.responseMethod = EventResponse.ResponseMethod.CANCEL;
                } else {
                    preparedResponse.responseMethod = EventResponse.ResponseMethod.REQUEST;
                }
            } else if (isInstigator) {
                preparedResponse.responseMethod = EventResponse.ResponseMethod.REQUEST;
            } else {
                preparedResponse.responseMethod = EventResponse.ResponseMethod.REPLY;
            }

            // Call getEventFromCursor and then put the new event to the preparedResponse
            do {
                // The deleted flag of the first row is passed as isCancel for every row, so
                // overrides are treated as cancelled whenever the master is.
                Pair<VEvent, VTimeZone> event = getEventFromCursor(cursor, cr, origEventTzid, syncData, eventIds, preparedResponse, isYahoo, isDeleted);
                if (event != null) {
                	if(event.first != null) {
                        boolean isDirty = cursor.getInt(21) > 0;
                		preparedResponse.events.add(new Pair<Boolean, VEvent>(isDirty, event.first));
                	}
                    if (event.second != null) {
                        ((ArrayList) preparedResponse.timezones).add(event.second);
                        // Only the first row's TZID is remembered. Later rows with the same TZID
                        // get no timezone component of their own, so that zone is added to
                        // preparedResponse.timezones once.
                        if (cursor.isFirst()) {
                            origEventTzid = event.second.getProperty("TZID").getValue();
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // If a valid response was not found, default to ResponseMethod.NONE.
        if (!preparedResponse.isValid()) {
            preparedResponse.responseMethod = EventResponse.ResponseMethod.NONE;
        }
    }

    private static Pair<VEvent, VTimeZone> getEventFromCursor(
            Cursor cursor, ContentResolver cr, String origEventTzid,
            String syncData, ArrayList<Long> eventIds,
            EventResponse preparedResponse, boolean isYahoo, boolean isCancel) {
        return getEventFromCursor(cursor, cr, origEventTzid, syncData, eventIds, preparedResponse, isYahoo, isCancel, false);
    }

    private static Pair<VEvent, VTimeZone> getEventFromCursor(
            Cursor cursor, ContentResolver cr, String origEventTzid,
            String syncData, ArrayList<Long> eventIds,
            EventResponse preparedResponse, boolean isYahoo, boolean isCancel,
            boolean isInstanceAttendeeRequest) {

        VEvent icsEvent = new VEvent();

        // Index 8 is the event id in both projections. It is recorded in eventIds before anything
        // else and keys the attendee and reminder queries below.
        long rid = cursor.getLong(8);
        String calOwner = cursor.isNull(14) ? "" : cursor.getString(14);


        // Keep track of the event id in order to compare the override and
        // delete later.
        eventIds.add(rid);

        // Title
        String title = null;
        if (!cursor.isNull(0)) {
            title = cursor.getString(0);
            icsEvent.getProperties().add(new Summary(title));
            preparedResponse.title = title;
        }

        // Description
        if (!cursor.isNull(1)) {
            icsEvent.getProperties().add(new Description(cursor.getString(1)));
        }

        // Organizer
        String organizerStr = null;
        if (!cursor.isNull(7)) {
            organizerStr = cursor.getString(7);
            preparedResponse.organizer = organizerStr;
        }

        // Timezone
        String tzidAfterCheck;
        String tzid = cursor.getString(4);

        Logger.debug("SyncAdapterUtils", "getOneEventFromDb(): tzid: %s masterTzid: %s", tzid, origEventTzid);

        net.fortuna.ical4j.model.TimeZone tzs = null;
        VTimeZone tz = null;
        // Reuse the master's tzid when this event has the same one; no timezone component is returned then.
        if (origEventTzid != null && origEventTzid.equalsIgnoreCase(tzid)) {
            tzidAfterCheck = origEventTzid;
            tzs = TimeZoneRegistryFactory.getInstance().createRegistry().getTimeZone(tzid);

        } else {
            // check to see if timezone registry has same timezone
            tzs = TimeZoneRegistryFactory.getInstance().createRegistry().getTimeZone(tzid);
            if (tzs != null) {
                // If valid grab the tzid for the following components.
                tz = tzs.getVTimeZone();
                tzidAfterCheck = tz.getTimeZoneId().getValue();
            } else {
                Logger.warn("SyncAdapterUtils", "TimeZoneRegistry unable to match tzid: '%s'", tzid);
                tzidAfterCheck = null;
            }
        }

        Logger.debug("SyncAdapterUtils", "getOneEventFromDb(): After Check: tzid: %s icsTzid: %s", tzid, tzidAfterCheck);


        // DTSTART
        // If it is an *allDay* event we want the dtstart and dtend to have UTC.
        boolean allDay = cursor.getInt(16) == 1;
        DtStart dtstart = null;
        // All-day starts are emitted as date values with no TZID.
        if (allDay) {
            long startMillis = isInstanceAttendeeRequest ? cursor.getLong(21) : cursor.getLong(2);
            dtstart = new DtStart(new net.fortuna.ical4j.model.Date(startMillis));
            Logger.debug("SyncAdapterUtils", "getOneEventFromDb(): dtstart based on allDay: %s", dtstart);
        } else {
            long dstartTime = isInstanceAttendeeRequest ? cursor.getLong(21) : cursor.getLong(2);
            dtstart = new DtStart(new net.fortuna.ical4j.model.DateTime(dstartTime));
            dtstart.setTimeZone(tzs);

            if (tzidAfterCheck != null) {
                final net.fortuna.ical4j.model.parameter.TzId tzparam = new net.fortuna.ical4j.model.parameter.TzId(tzidAfterCheck);
                preparedResponse.tzidParameter = tzparam;
                // A UTC alias is written as a UTC time instead of a TZID parameter. Any other id
                // becomes the TZID parameter, which is also kept on preparedResponse.
                if ( !TimeZoneUtils.isUtcAlias( tzidAfterCheck )) {
                    dtstart.getParameters().replace(tzparam);
                } else {
                    Logger.debug("SyncAdapterUtils", "getOneEventFromDb(): setting UTC true for dtstart");
                    dtstart.setUtc( true );
                }
            }
            Logger.debug("SyncAdapterUtils", "getOneEventFromDb(): dtstart: %s", dtstart);
        }
        icsEvent.getProperties().add(dtstart);


        // Location
        if (!cursor.isNull(6)) {
            icsEvent.getProperties().add(new Location(cursor.getString(6)));
        }

        // For update case there are three different cases : recurring, normal
        // instance(override) and normal event.
        if (!isInstanceAttendeeRequest) { // not a attendee invite response
            if (!cursor.isNull(9)) { // The event has an RRULE.
                try {
                    RRule recur = new RRule(cursor.getString(9));
                    icsEvent.getProperties().add(recur);
                } catch (ParseException e) {
                    Logger.exception("SyncAdapterUtils", e, "Failed to parse rrule %s", cursor.getString(9));
                }

                // Stored EXDATE values are in UTC, as written by getExdates and formatDateList,
                // and are converted back to the event's zone for the response.
                if ( cursor.isNull(11) == false ) {
                    String[] exdates = cursor.getString(11).split(",");
                    for(int i=0; i < exdates.length; i++) {
                        preparedResponse.exdates.add(DateParser.convertTimezone(exdates[i], "UTC", tzidAfterCheck));
                    }
                }
            } else if (!cursor.isNull(10)) { // The event is an override of a recurring event.

                // "RECURRENCE-ID" has a VALUE=DATE attribute
                net.fortuna.ical4j.model.property.RecurrenceId recId;
                // ORIGINAL_ALL_DAY == 1 makes the RECURRENCE-ID a date value, matching an all-day
                // master.
                if (cursor.getInt(17) == 1) {
                    recId = new net.fortuna.ical4j.model.property.RecurrenceId(new net.fortuna.ical4j.model.Date(cursor.getLong(10)));
                } else {

                    net.fortuna.ical4j.model.DateTime dateTime = new net.fortuna.ical4j.model.DateTime(cursor.getLong(10));
                    dateTime.setTimeZone(tzs);
                    recId = new net.fortuna.ical4j.model.property.RecurrenceId(dateTime);
                    if (tzidAfterCheck != null) {
                        if ( !TimeZoneUtils.isUtcAlias( tzidAfterCheck ) ) {
                            recId.getParameters().replace(new net.fortuna.ical4j.model.parameter.TzId(tzidAfterCheck));
                        } else {
                            Logger.debug("SyncAdapterUtils", "getOneEventFromDb(): setting UTC true for recurrence-id");
                            recId.setUtc(true);
                        }
                    }
                }

                // A cancelled override is not sent as an event. Its RECURRENCE-ID becomes an
                // exdate, and null is returned, so no event or timezone is added for it.
                if(cursor.getInt(15) == CalendarContract.Events.STATUS_CANCELED) {
                    preparedResponse.exdates.add(recId.getValue());
                    return null;
                }

                icsEvent.getProperties().add(recId);
                preparedResponse.recurrenceIds.add(recId.getValue());
            }
        }

        // Instance queries read the end from Instances.END (22); other queries read it from DTEND
        // (3). An end of 0 or less is taken as absent and DURATION is used instead. This is how
        // recurring rows come back, since putDurationAndDtend stores DURATION rather than DTEND
        // for them.
        long dtEndMillis = cursor.getLong(isInstanceAttendeeRequest ? 22 : 3);
        if (dtEndMillis > 0) {
            addDtendProperty(dtEndMillis, allDay, tzidAfterCheck, icsEvent, tzs);

        } else {
            // duration
            String durStr = cursor.getString(5);
            Logger.debug("SyncAdapterUtils", "getOneEventFromDb(): duration: %s", durStr);
            if (durStr != null) {
                Duration duration = new Duration();
                duration.setValue(durStr);

                // In isYahoo mode a DTEND is sent instead of the DURATION property.
                if (isYahoo) {

                    long dtendMillis = dtEndMillis
                            + duration.getDuration().getTime(dtstart.getDate()).getTime();

                    Logger.debug("SyncAdapterUtils", "getOneEventFromDb(): Sending Yahoo DTEND: %d", dtendMillis);
                    addDtendProperty(dtendMillis, allDay, tzidAfterCheck, icsEvent, tzs);

                } else {
                    // normal netcalender behavior, return the event as is.
                    Logger.debug("SyncAdapterUtils", "getOneEventFromDb(): Adding Duration");
                    icsEvent.getProperties().add(duration);
                }
            }
        }

        // Status
        if (!cursor.isNull(12)) {
            Transp status = null;
            EventStatus userStatus = null;

            // Tentative uses the same transparency as busy, and any unknown value counts as free.
            // userStatus is set only in isYahoo mode, and it is used only in that mode below.
            switch (cursor.getInt(12)) {
                case CalendarContract.Events.AVAILABILITY_BUSY:
                    // Busy/Opaque time.
                    status = Transp.OPAQUE;
                    userStatus = isYahoo ? EventStatus.BUSY : null;
                    break;
                case CalendarContract.Events.AVAILABILITY_TENTATIVE:
                    // Tentative/Busy
                    status = Transp.OPAQUE;
                    userStatus = isYahoo ? EventStatus.TENTATIVE : null;
                    break;
                case CalendarContract.Events.AVAILABILITY_FREE:
                    // Available or Free time
                default:
                    // Default to transparent for free.
                    status = Transp.TRANSPARENT;
                    userStatus = isYahoo ? EventStatus.FREE : null;
            }

            icsEvent.getProperties().add(status);

            if(isYahoo) {
                icsEvent.getProperties().add(userStatus);
                icsEvent.getProperties().add(new UserStatus(userStatus.getValue()));
            }
        }

        // Sync Id
        icsEvent.getProperties().add(new Uid(syncData));

        Cursor attendees = cr.query(
                CalendarContract.Attendees.CONTENT_URI,
                ATTENDEE_PROJECTION,
                CalendarContract.Attendees.EVENT_ID + "=?",
                new String[] { "" + rid },
                null);

        // Attendees
        ArrayList<net.fortuna.ical4j.model.property.Attendee> attendeesList = new ArrayList<net.fortuna.ical4j.model.property.Attendee>();
        if (attendees.moveToFirst()) {
            do {
                String attendeeEmail = attendees.getString(0);
                String attendeeName = attendees.getString(1);
                int attendeeStatus = attendees.getInt(2);
                int attendeeType = attendees.getInt(3);

                // Check organizer.
                if (organizerStr != null && organizerStr.equalsIgnoreCase(attendeeEmail)) {

                    // Add an organizer
                    Organizer str = new Organizer(URI.create("mailto:" + attendeeEmail));

                    if (attendeeName != null && !attendeeName.isEmpty()) {
                        str.getParameters().add(
                                new net.fortuna.ical4j.model.parameter.Cn(attendeeName));
                    }

                    icsEvent.getProperties().add(str);
                } else {

                    // Store attendees for push use.
                    // Note this should only happen if the parent event is also a request, skipping for now.
                    preparedResponse.addAttendee(new Attendee(attendeeEmail, attendeeType, attendeeStatus));

                    // Create the attendee.
                    net.fortuna.ical4j.model.property.Attendee attendee = new net.fortuna.ical4j.model.property.Attendee(URI.create("mailto:" + attendeeEmail));
                    net.fortuna.ical4j.model.parameter.Role role = DateParser.toRole(attendeeType);
                    if (role != null) {
                        attendee.getParameters().add(role);
                    }

                    if (attendeeName != null && !attendeeName.isEmpty()) {
                        attendee.getParameters().add(new net.fortuna.ical4j.model.parameter.Cn(attendeeName));
                    }

                    // If the event is cancelled, clear out the response unless the calendar owner declined
                    if( true == isCancel && true == calOwner.equalsIgnoreCase(attendeeEmail) && attendeeStatus != CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED ) {
                        preparedResponse.responseMethod = EventResponse.ResponseMethod.NONE;
                    }

                    PartStat partStat = DateParser.toParticipationStatus(attendeeStatus);
                    if (partStat != null) {
                        attendee.getParameters().add(partStat);
                    }

                    Rsvp rspvParam = new Rsvp(true);
                    attendee.getParameters().add(rspvParam);

                    // The owner is matched against ACCOUNT_NAME (column 14), ignoring case. An
                    // empty owner matches nothing.
                    if (calOwner.equalsIgnoreCase(attendeeEmail)) {
                        preparedResponse.ownerAttendees.add(attendee);
                    }

                    attendeesList.add(attendee);
                }
            } while(attendees.moveToNext());

            preparedResponse.setAttendees(attendeesList);
            // if organizer is not in the list of attendees build it from the event and add it
            if(attendeesList != null && icsEvent.getProperties().getProperty("ORGANIZER") == null &&
                    organizerStr != null && !organizerStr.isEmpty()) {

                Organizer organizer = new Organizer(URI.create("mailto:" + organizerStr));

                icsEvent.getProperties().add(organizer);
            }
        }
        attendees.close();

        // Reminders
        Cursor reminders = cr.query(
                CalendarContract.Reminders.CONTENT_URI,
                new String[] { "minutes", "method" },
                CalendarContract.Reminders.EVENT_ID + "=?",
                new String[] { "" + rid },
                null);

        if(reminders.moveToFirst()) {
            do{
                int minutes = reminders.getInt(0);

                // The reminder minutes are split into days, hours and minutes. For example, 1500
                // minutes gives minute 0, hour 25 % 24 = 1 and day (25 − 1) / 24 = 1, that is 1
                // day 1 hour.
                int totalMinutes = minutes;
                int minute = totalMinutes % 60;
                int hour = (totalMinutes - minute)/60%24;
                int day = ((totalMinutes - minute)/60 - hour)/24;
                Dur p = new Dur(day, hour,minute, 0);

                net.fortuna.ical4j.model.component.VAlarm alarm = new net.fortuna.ical4j.model.component.VAlarm();
                Trigger trigger = new Trigger(p.negate());
                trigger.getParameters().add(net.fortuna.ical4j.model.parameter.Related.START);
                alarm.getProperties().add(trigger);
                alarm.getProperties().add(toAttendeeRole(reminders.getInt(1)));
                alarm.getProperties().add(new Description(TextUtils
                        .concat(title,
                                String.format(" in %d minutes.", minutes))
                        .toString()));
                // A fresh random alarm UID is generated each time, so repeated exports of the same
                // reminder never share one.
                alarm.getProperties().add(new XProperty("X-WR-ALARMUID", UUID.randomUUID().toString()));

                icsEvent.getAlarms().add(alarm);

            } while(reminders.moveToNext());
        }
        reminders.close();

        return new Pair<VEvent, VTimeZone>(icsEvent, tz);
    }

    /**
     * Only METHOD_EMAIL maps to dYN. Every other reminder method maps to dYM.
     */
    private static net.fortuna.ical4j.model.property.Action toAttendeeRole(final int type) {
        return type == CalendarContract.Reminders.METHOD_EMAIL ? net.fortuna.ical4j.model.property.Action.EMAIL : net.fortuna.ical4j.model.property.Action.DISPLAY;
    }

    /**
     * This mirrors the DTSTART handling: all-day ends are date values, and timed ends carry a TZID
     * unless the zone is a UTC alias. An end of 0 or less adds nothing.
     */
    private static void addDtendProperty(final long dtEndMillis, final boolean allDay, final String tzidAfterCheck, VEvent icsEvent, final net.fortuna.ical4j.model.TimeZone tzs) {
        if (dtEndMillis > 0) {
            DtEnd dtend = null;
            if (allDay) { // AllDay.
                dtend = new DtEnd(new net.fortuna.ical4j.model.Date(dtEndMillis));
            } else {
                dtend = new DtEnd(new net.fortuna.ical4j.model.DateTime(dtEndMillis));
                dtend.setTimeZone(tzs);

                if (tzidAfterCheck != null) {
                    if ( !TimeZoneUtils.isUtcAlias(tzidAfterCheck)) {
                        dtend.getParameters().replace(new net.fortuna.ical4j.model.parameter.TzId(tzidAfterCheck));
                    } else {
                        Logger.debug("SyncAdapterUtils", "getOneEventFromDb(): setting UTC true for dtstart");
                        dtend.setUtc( true );
                    }
                }
            }
            icsEvent.getProperties().add(dtend);
            Logger.debug("SyncAdapterUtils", "getOneEventFromDb(): dtEnd: %s", dtend);
        }
    }
}
