package com.garrobex.calendar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.Pair;

import com.garrobex.calendar.event.EditEventActivity;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.common.log.Logger;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

/**
 * Controls the actions in the calendar. One instance is kept per
 * {@link Context}, obtained through {@link CalendarController#getInstance(Context)}.
 */
public class CalendarController {

    // All consumers of this class need to implement this interface
    public static interface EventHandler {

        /**
         * Called when an event occurs that matches getEventMask.
         *
         * @param context the application's context
         * @param eventInfo the information about the current event
         */
        public void handleEvent(Context context, EventInfo eventInfo);

        /**
         * Returns the event type or types that this handler handles, as a bit
         * mask.
         *
         * @return the bit mask of the eventType handled by the handler
         */
        public long getEventMask();

        public void onDeregistered();
    }

    /**
     * One instance is built per event and handed to every matching handler in turn, so changes a
     * handler makes are seen by later handlers and by the launch fallback.
     */
    public static class EventInfo {
        /**
         * Which event occurred, as a bit field of event types.
         */
        public long eventType;

        /**
         * The type of view to show.
         */
        public int eventViewType;

        /**
         * The profile id associated with that event.
         */
        public long profileId;

        /**
         * The event id associated with that event.
         */
        public long id;

        /**
         * The extra data passed around by the view.
         */
        public String extraData;

        /**
         * The start time that this event should effect.
         */
        public Calendar startTime;

        /**
         * The end time that this event should effect.
         */
        public Calendar endTime;

        /**
         * The currently "selected" time.
         */
        public Calendar selectedTime;

        /**
         * Passed as the calendar id when a new event is created.
         */
        public long extraId;

        /**
         * The title of the event if available.
         */
        public String title;

        /**
         * The component the event info originated from.
         */
        public ComponentName app;

        /**
         * The location where the event was triggered.
         */
        public int x;
        public int y;

        /**
         * Attendee response bits (low byte) and the all day bit (0x100)
         * packed into a long.
         */
        public long attendeeStatus;

        /**
         * Check if All day event was sent through this Event Info.
         * @return true if all day.
         */
        public boolean isAllDay() {
            boolean isAllDay = false;
            // Only valid for an event type of exactly 0x2. Any other type, including one with 0x2
            // among other bits, logs an error and reports false.
            if (eventType != 0x2L) {
                Logger.error("CalendarController", "illegal call to isAllDay , wrong event type %d", eventType);
            } else {
                isAllDay = (attendeeStatus & 0x100L) != 0L;
            }
            return isAllDay;
        }

        /**
         * Get attendee response from the bit field event info.
         * @return the attendee response
         */
        public int getResponse() {
            int response = 0;
            if (eventType != 0x2L) {
                Logger.error("CalendarController", "illegal call to getResponse , wrong event type %d", eventType);
            } else {
                // The low byte holds one bit per response: 1, 2, 4 and 8 decode to 0, 1, 2 and 4,
                // the reverse of buildResponseFlags. Any other byte logs an error and decodes to
                // 1.
                int responseCode = (int) (attendeeStatus & 0xffL);
                switch (responseCode) {
                    case 1:
                        break;
                    case 2:
                        response = 1;
                        break;
                    case 4:
                        response = 2;
                        break;
                    case 8:
                        response = 4;
                        break;
                    default:
                        Logger.error("CalendarController", "Unknown attendee response %d", responseCode);
                        response = 1;
                        break;
                }
            }
            return response;
        }

        @Override
        public String toString() {
            StringBuilder type = new StringBuilder(128);
            String eventType;
            // Bits are tested in this fixed order and the first one set names the event, so 0x21
            // prints as "Go to time/event".
            if ((this.eventType & 0x20L) != 0) {
                eventType = "Go to time/event";
            } else if ((this.eventType & 0x800L) != 0) {
                eventType = "Go to previous";
            } else if ((this.eventType & 0x1L) != 0) {
                eventType = "New event";
            } else if ((this.eventType & 0x2L) != 0) {
                eventType = "View event";
            } else if ((this.eventType & 0x4L) != 0) {
                eventType = "View details";
            } else if ((this.eventType & 0x8L) != 0) {
                eventType = "Edit event";
            } else if ((this.eventType & 0x10L) != 0) {
                eventType = "Delete event";
            } else if ((this.eventType & 0x40L) != 0) {
                eventType = "Launch settings";
            } else if ((this.eventType & 0x80L) != 0) {
                eventType = "Refresh events";
            } else if ((this.eventType & 0x100L) != 0) {
                eventType = "Search";
            } else if ((this.eventType & 0x200L) != 0) {
                eventType = "Gone home";
            } else if ((this.eventType & 0x400L) != 0) {
                eventType = "Update title";
            } else if ((this.eventType & 0x2000L) != 0) {
                eventType = "Search complete";
            } else {
                eventType = "Unknown";
            }
            type.append(eventType + ": id=" + id).append(", profileId=" + profileId);
            type.append(", selected=" + (selectedTime == null ? "null" : selectedTime.getTime().toString()));
            type.append(", start=" + (startTime == null ? "null" : startTime.getTime().toString()));
            type.append(", end=" + (endTime == null ? "null" : endTime.getTime().toString()));
            type.append(", viewType=" + eventViewType);
            type.append(", x=" + x);
            type.append(", y=" + y);
            return type.toString();
        }

        /**
         * Build the long attendee view flags from response code and all day information.
         * @param response the attendee response code.
         * @param isAllDay is the event all day one.
         * @return a long bitmap holding the response and all day information.
         */
        public static long buildResponseFlags(int response, boolean isAllDay) {
            // Example: response 2 with all day gives 0x100 | 0x4 = 0x104, which isAllDay and
            // getResponse read back as true and 2. An unknown response is stored as 0x1, the bit
            // for response 0.
            long responseFlag;
            // All day is in the same flag
            if (isAllDay) {
                responseFlag = 0x100L;
            } else {
                responseFlag = 0L;
            }
            switch (response) {
                case 0:
                    responseFlag |= 0x1L;
                    break;
                case 1:
                    responseFlag |= 0x2L;
                    break;
                case 2:
                    responseFlag |= 0x4L;
                    break;
                case 4:
                    responseFlag |= 0x8L;
                    break;
                default:
                    Logger.error("CalendarController", "Unknown attendee response %d", response);
                    responseFlag |= 0x1L;
                    break;
            }
            return responseFlag;
        }
    }

    public interface DateRangeListener {
        public void onRangeChanged(Calendar startRange, Calendar endRange);
    }

    /**
     * Values are weak as well as keys. Each controller holds its Context strongly, so a strong
     * value would keep the key reachable and the entry would never be cleared. As a result, a
     * controller nobody else holds can be collected, and the next getInstance builds a fresh one
     * with default state.
     */
    private static WeakHashMap<Context, WeakReference<CalendarController>> instances = new WeakHashMap<>();

    private final Context mContext;

    /* The map of the event handlers */
    private final LinkedHashMap<Integer, EventHandler> eventHandlers = new LinkedHashMap<>(5);

    /* The list of identifiers of the handlers we want to deregister */
    private final LinkedList<Integer> removedHandlers = new LinkedList<>();

    /* The event handlers waiting to be added once dispatching is over */
    private final LinkedHashMap<Integer, EventHandler> pendingHandlers = new LinkedHashMap<>();

    private Pair<Integer, EventHandler> primaryHandler;
    private Pair<Integer, EventHandler> pendingPrimaryHandler;

    /* Depth of nested event dispatches; handler changes are deferred while non-zero */
    private volatile int dispatchDepth = 0;
    private final WeakHashMap<Object, Long> suppressedEvents = new WeakHashMap<>(1);

    private final Calendar currentTime;
    private int viewType = -1;

    /**
     * The view type used when an event asks for the default view.
     */
    private int defaultViewType = -1;

    /**
     * The view type before the last event was sent.
     */
    private int previousViewType = -1;

    private long eventId = -1L;

    private long eventProfileId = -1L;

    private boolean expanded = true;

    private long selectedTime = 0L;

    private DateRangeListener rangeListener;

    private CalendarController(Context context) {
        mContext = context;
        // currentTime is still null here, so the updater's null check leaves this call with
        // nothing to change. The zone is given on the next line.
        timeZoneUpdater.run();
        currentTime = new GregorianCalendar(UserTimezone.getCurrentOrCreate(mContext).getTimeZone());
        currentTime.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
        // The preferred detailed view, or 2 when the preference is unset.
        defaultViewType = CalendarUtils2.getIntPreference(mContext, "preferred_detailedView", 2);
    }

    /**
     * Gets the calendar controller instance for the given context, creating
     * it if needed.
     *
     * @return the instance for the context
     */
    public static CalendarController getInstance(Context context) {
        // Lookup and insert happen under one lock so two threads asking for the same Context get
        // the same controller.
        synchronized (instances) {
            CalendarController controller = null;
            WeakReference<CalendarController> weakRef = instances.get(context);
            if (weakRef != null) {
                controller = weakRef.get();
            }
            if (controller == null) {
                controller = new CalendarController(context);
                instances.put(context, new WeakReference<>(controller));
            }
            return controller;
        }
    }

    /**
     * Removes the instance associated with this context.
     *
     * @param context Context used to get to the controller.
     */
    public static void removeInstance(Context context) {
        instances.remove(context);
    }

    /**
     * Helper method for building and dispatching an event with default
     * attendee flags.
     *
     * @param sender The object that is sending the event
     * @param eventType The type of the event
     * @param localProfileId The profile id the event lives in
     * @param eventId The event ID
     * @param startMillis
     * @param endMillis
     * @param x
     * @param y
     * @param selectTime
     */
    public void postEvent(Object sender, long eventType, long localProfileId, long eventId, long startMillis,
                          long endMillis, int x, int y, long selectTime) {
        // buildResponseFlags(0, false) is 0x1: response 0, not all day.
        postEventWithFlags(sender, eventType, localProfileId, eventId, startMillis, endMillis, x, y,
            EventInfo.buildResponseFlags(0, false), selectTime);
    }

    /**
     * Helper method for building and dispatching an event with extra attributes
     *
     * @param sender The object that is sending the event
     * @param eventType The type of the event
     * @param localProfileId The profile id the event lives in
     * @param eventId The event ID
     * @param startMillis
     * @param endMillis
     * @param x
     * @param y
     * @param flags Attendee response and allDay status flags
     * @param selectedTime
     */
    public void postEventWithFlags(Object sender, long eventType, long localProfileId, long eventId, long startMillis,
                                   long endMillis, int x, int y, long flags, long selectedTime) {
        buildAndPostEvent(sender, eventType, localProfileId, eventId, startMillis, endMillis, x, y, flags, selectedTime,
                null, -1L);
    }

    public void buildAndPostEvent(Object sender, long eventType, long localProfileId, long eventId, long startMillis,
                                  long endMillis, int x, int y, long flags, long selectedTime, String title, long extraId) {
        EventInfo info = new EventInfo();
        info.eventType = eventType;
        if (eventType == 0x8L || eventType == 0x4L) {
            // edit and view details keep the current view type
            info.eventViewType = 0;
        }
        info.id = eventId;
        info.profileId = localProfileId;
        info.startTime = new GregorianCalendar();
        info.startTime.setTimeZone(TimeZone.getTimeZone(CalendarUtils2.getTimeZone(mContext, timeZoneUpdater)));
        info.startTime.setTimeInMillis(startMillis);
        // With -1 the selected time is the same object as startTime, not a copy.
        if (selectedTime != -1) {
            info.selectedTime = new GregorianCalendar();
            info.selectedTime.setTimeZone(TimeZone.getTimeZone(CalendarUtils2.getTimeZone(mContext, timeZoneUpdater)));
            info.selectedTime.setTimeInMillis(selectedTime);
        } else {
            info.selectedTime = info.startTime;
        }
        info.endTime = new GregorianCalendar();
        info.endTime.setTimeZone(TimeZone.getTimeZone(CalendarUtils2.getTimeZone(mContext, timeZoneUpdater)));
        info.endTime.setTimeInMillis(endMillis);
        info.x = x;
        info.y = y;
        info.attendeeStatus = flags;
        info.title = title;
        info.extraId = extraId;
        sendEvent(sender, info);
    }

    /**
     * Posts an event with the given start and end {@link Calendar}s; the start
     * is used as the selected time.
     *
     * @param sender
     * @param eventType The event type
     * @param localProfileId The profile id in which the event lives in
     * @param eventId The eventId
     * @param startTime The start time
     * @param endTime The end time
     * @param viewType The view type
     */
    public void postEventForCalendars(Object sender, long eventType, long localProfileId, long eventId, Calendar startTime, Calendar endTime, int viewType) {
        // Flags 2L decode through getResponse to response 1, not all day.
        postFullEvent(sender, eventType, localProfileId, eventId, startTime, endTime, startTime, viewType, 2L, null, null);
    }

    /**
     * Posts an event without times.
     *
     * @param sender
     * @param eventType
     * @param localProfileId The profile id the event lives in
     * @param eventId
     * @param viewType
     */
    public void postEventWithType(Object sender, long eventType, long localProfileId, long eventId, int viewType) {
        postEventWithComponentAndType(sender, eventType, localProfileId, eventId, viewType, 2L, null, null);
    }

    /**
     * Posts an event with no event or profile id.
     *
     * @param sender The object that is sending the event
     * @param eventType The type of event that we post
     * @param viewType
     */
    public void postEventSimple(Object sender, long eventType, int viewType) {
        postEventWithComponentAndType(sender, eventType, -1L, -1L, viewType, 2L, null, null);
    }

    /**
     * Posts an event with the given start and end {@link Calendar}s; the start
     * is used as the selected time.
     *
     * @param sender
     * @param eventType
     * @param localProfileId The profile id the event lives in
     * @param eventId
     * @param startTime
     * @param endTime
     * @param viewType
     * @param flags
     * @param extraData
     * @param app
     */
    public void postEventWithComponent(Object sender, long eventType, long localProfileId, long eventId, Calendar startTime, Calendar endTime, int viewType,
                                       long flags, String extraData, ComponentName app) {
        postFullEvent(sender, eventType, localProfileId, eventId, startTime, endTime, startTime, viewType, flags, extraData, app);
    }

    /**
     * Posts an event without times.
     *
     * @param sender
     * @param eventType
     * @param localProfileId The profile id the event lives in
     * @param eventId
     * @param viewType
     * @param flags
     * @param extraData
     * @param app
     */
    public void postEventWithComponentAndType(Object sender, long eventType, long localProfileId, long eventId, int viewType, long flags, String extraData, ComponentName app) {
        postFullEvent(sender, eventType, localProfileId, eventId, null, null, null, viewType, flags, extraData, app);
    }

    /**
     * Builds an event with the given start, end and selected
     * {@link Calendar}s and sends it.
     *
     * @param sender
     * @param eventType
     * @param localProfileId The profile id the event lives in
     * @param eventId
     * @param localStartTime
     * @param localEndTime
     * @param localSelectedTime
     * @param viewType
     * @param flags
     * @param extraData
     * @param app
     */
    public void postFullEvent(Object sender, long eventType, long localProfileId, long eventId, Calendar localStartTime, Calendar localEndTime, Calendar localSelectedTime,
                              int viewType, long flags, String extraData, ComponentName app) {
        EventInfo info = new EventInfo();
        info.eventType = eventType;
        info.startTime = localStartTime;
        info.selectedTime = localSelectedTime;
        info.endTime = localEndTime;
        info.id = eventId;
        info.profileId = localProfileId;
        info.eventViewType = viewType;
        info.extraData = extraData;
        info.app = app;
        info.attendeeStatus = flags;
        sendEvent(sender, info);
    }

    public String formatDateOrNull(Calendar time) {
        return time != null ? formatDate(time) : "null";
    }

    /**
     * Sends an event to all the event handlers whose mask matches it. If no
     * handler takes it, the matching activity is launched.
     *
     * @param sender The object that is sending the event
     * @param info The event information
     */
    public void sendEvent(Object sender, EventInfo info) {
        Logger.debug("CalendarController", "sendEvent: %s", info);
        // Suppression is checked per sender. If any bit of the event type is in the sender's mask,
        // the event is dropped before any view type, time or id is touched.
        Long filteredEvents = suppressedEvents.get(sender);
        if (filteredEvents != null && (filteredEvents & info.eventType) != 0) {
            Logger.debug("CalendarController", "Event suppressed");
            return;
        }

        // Saved on every event that is not suppressed, even when the view type ends up unchanged,
        // so after two events with the same view both values are equal.
        previousViewType = viewType;
        // -1 asks for the default view and 0 keeps the current one. 6 passes through without
        // changing viewType or the default. Any other value becomes the current view. Only 1 and
        // 2, plus 3 or 4 while multi-day view is enabled, also become the default; 5, for
        // instance, changes the view but not the default.
        switch (info.eventViewType) {
            case -1:
                // use the default view
                info.eventViewType = defaultViewType;
                viewType = defaultViewType;
                break;
            case 0:
                // keep the current view
                info.eventViewType = viewType;
                break;
            case 6:
                break;
            default:
                viewType = info.eventViewType;
                if (info.eventViewType == 1
                        || info.eventViewType == 2
                        || (CalendarUtils2.isMultiDayViewEnabled() && info.eventViewType == 3)
                        || (CalendarUtils2.isMultiDayViewEnabled() && info.eventViewType == 4)) {
                    defaultViewType = viewType;
                }
                break;
        }

        Logger.info(
                "CalendarController",
                "sendEvent: start: %s end: %s select: %s mTime: %s",
                formatDateOrNull(info.startTime), formatDateOrNull(info.endTime),
                formatDateOrNull(info.selectedTime), formatDateOrNull(currentTime));

        // The range follows viewType after the switch above, not the event's own view type, so an
        // event with view type 6 reports the range of the view already shown. Fields are read in
        // startTime's zone, but the new calendars are built at midnight in the default zone.
        if (rangeListener != null && info.startTime != null) {
            Calendar start = null;
            Calendar end = null;
            switch (viewType) {
                case 1:
                case 2:
                    start = new GregorianCalendar(info.startTime.get(Calendar.YEAR), info.startTime.get(Calendar.MONTH), info.startTime.get(Calendar.DAY_OF_MONTH));
                    // The following day is the exclusive end. The lenient calendar rolls day 32
                    // over, so the last day of a month ends at the first of the next month.
                    end = new GregorianCalendar(info.startTime.get(Calendar.YEAR), info.startTime.get(Calendar.MONTH), info.startTime.get(Calendar.DAY_OF_MONTH) + 1);
                    break;
                case 3:
                    start = new GregorianCalendar(info.startTime.get(Calendar.YEAR), info.startTime.get(Calendar.MONTH), info.startTime.get(Calendar.DAY_OF_MONTH));
                    end = new GregorianCalendar(info.startTime.get(Calendar.YEAR), info.startTime.get(Calendar.MONTH), info.startTime.get(Calendar.DAY_OF_MONTH));
                    // Seven days counting the start, so the end is six days after it.
                    end.add(Calendar.DATE, 6);
                    break;
                case 4:
                    start = new GregorianCalendar(info.startTime.get(Calendar.YEAR), info.startTime.get(Calendar.MONTH), info.startTime.get(Calendar.DAY_OF_MONTH));
                    end = new GregorianCalendar(info.startTime.get(Calendar.YEAR), info.startTime.get(Calendar.MONTH), info.startTime.get(Calendar.DAY_OF_MONTH));
                    end.add(Calendar.DATE, Preferences.getWorkWeekDayCount(mContext));
                    break;
                case 5:
                    // the whole month
                    start = new GregorianCalendar(info.startTime.get(Calendar.YEAR), info.startTime.get(Calendar.MONTH), 1);
                    // For December, month plus one wraps into January of the next year. Stepping
                    // back a day then gives the last day of the current month, e.g. 31 for
                    // January.
                    end = new GregorianCalendar(info.startTime.get(Calendar.YEAR), info.startTime.get(Calendar.MONTH) + 1, 1);
                    end.add(Calendar.DATE, -1);
                    break;
                default:
                    break;
            }
            // Other view types report no range.
            if (start != null) {
                rangeListener.onRangeChanged(start, end);
            }
        }

        long eventStartMillis = 0;
        if (info.startTime != null) {
            eventStartMillis = info.startTime.getTimeInMillis();
        }

        // A selected time of 0 counts as no selection, and a start of 0 as no start, so the epoch
        // itself is never kept as a selection or a start.
        if (info.selectedTime == null || info.selectedTime.getTimeInMillis() == 0) {
            /*
             * Move the current time to the start of the event if it lies
             * outside the event.
             */
            if (eventStartMillis != 0) {
                long selectTimeInMillis = currentTime.getTimeInMillis();
                if (selectTimeInMillis < eventStartMillis || info.endTime != null && selectTimeInMillis > info.endTime.getTimeInMillis()) {
                    // currentTime moves only when it lies outside the event's span, so an event
                    // that contains the current time leaves it alone.
                    currentTime.setTimeInMillis(info.startTime.getTimeInMillis());
                }
            }

            /*
             * The selected time is by default the current time
             */
            info.selectedTime = currentTime;
        } else if (info.eventType != 0x400L && info.eventType != 0x1L) {
            // neither "update title" nor "new event"
            currentTime.setTimeInMillis(info.selectedTime.getTimeInMillis());
        }

        // "update title" events carry the selected time in the flags
        if (info.eventType == 0x400L) {
            selectedTime = info.attendeeStatus;
        }

        if (eventStartMillis == 0) {
            // The event now holds the controller's own currentTime object, and selectedTime may
            // hold it too. A handler that changes either one moves the controller's time;
            // getCurrentTime hands out a copy instead.
            info.startTime = currentTime;
        }

        // new event, view details or edit event
        if ((info.eventType & 0xdL) != 0) {
            // 0xd is 0x1 | 0x4 | 0x8. Ids of zero or below are stored as -1.
            this.eventId = info.id > 0 ? info.id : -1;
            eventProfileId = info.profileId > 0 ? info.profileId : -1;
        }

        boolean handled = false;
        // Handlers run under this lock, which is reentrant, so a handler may call sendEvent again
        // on the same thread. dispatchDepth counts those nested dispatches. While it is above
        // zero, register and deregister calls only queue their changes, because changing
        // eventHandlers during the loop below would throw ConcurrentModificationException.
        synchronized (this) {
            dispatchDepth++;
            Logger.debug("CalendarController", "sendEvent: start: %s handlers: %d",
                    formatDateOrNull(info.startTime), eventHandlers.size());
            // Dispatch to the primary handler before the others.
            if (primaryHandler != null) {
                EventHandler handler = primaryHandler.second;
                // A handler queued for removal during this dispatch is skipped at once, even
                // though it stays in the map until the outermost dispatch ends.
                if (handler != null && (handler.getEventMask() & info.eventType) != 0 && !removedHandlers.contains(primaryHandler.first)) {
                    handler.handleEvent(mContext, info);
                    handled = true;
                }
            }
            // The remaining handlers run in registration order. The primary key is skipped so it
            // never gets the same event twice. handled becomes true for any handler whose mask
            // overlaps the event type, whatever the handler does with the event.
            for (Map.Entry<Integer, EventHandler> mHandler : eventHandlers.entrySet()) {
                int key = mHandler.getKey();
                if (primaryHandler != null && key == primaryHandler.first) {
                    // Already handled.
                    continue;
                }
                EventHandler eventHandler = mHandler.getValue();
                if (eventHandler != null && (eventHandler.getEventMask() & info.eventType) != 0 && !removedHandlers.contains(key)) {
                    eventHandler.handleEvent(mContext, info);
                    handled = true;
                }
            }
            dispatchDepth--;
            // Queued changes are applied only when the outermost dispatch ends. Removals go first,
            // then the pending primary, then pending handlers. So a key that is deregistered and
            // registered again during one dispatch ends up registered with the newer handler.
            if (dispatchDepth == 0) {
                if (!removedHandlers.isEmpty()) {
                    for (Integer handlerId : removedHandlers) {
                        eventHandlers.remove(handlerId);
                        if (primaryHandler != null && handlerId.equals(primaryHandler.first)) {
                            primaryHandler = null;
                        }
                    }
                    removedHandlers.clear();
                }
                if (pendingPrimaryHandler != null) {
                    primaryHandler = pendingPrimaryHandler;
                    pendingPrimaryHandler = null;
                }
                if (!pendingHandlers.isEmpty()) {
                    for (Map.Entry<Integer, EventHandler> mHandler : pendingHandlers.entrySet()) {
                        eventHandlers.put(mHandler.getKey(), mHandler.getValue());
                    }
                    pendingHandlers.clear();
                }
            }
        }

        // The fallback launches only when no handler's mask matched. It compares the type exactly,
        // so a type with several bits set launches nothing. startTime is never null here because a
        // missing start was replaced by currentTime above.
        if (!handled) {
            if (info.eventType == 0x40L) {
                launchPreferences();
            } else {
                long endMillis = 0;
                if (info.endTime == null) {
                    // -1 stands for no end time in the launched intents.
                    endMillis = -1;
                } else {
                    endMillis = info.endTime.getTimeInMillis();
                }

                if (info.eventType == 0x1L) {
                    launchNewEventActivity(info.startTime.getTimeInMillis(), endMillis, info.attendeeStatus == 16L, info.title, info.extraId);
                } else if (info.eventType == 0x2L) {
                    launchViewEvent(info.profileId, info.id, info.startTime.getTimeInMillis(), endMillis, info.getResponse());
                } else if (info.eventType == 0x8L) {
                    launchEditEvent(info.profileId, info.id, info.startTime.getTimeInMillis(), endMillis, true);
                } else if (info.eventType == 0x4L) {
                    launchEditEvent(info.profileId, info.id, info.startTime.getTimeInMillis(), endMillis, false);
                } else if (info.eventType == 0x10L) {
                    launchDeleteEvent(info.profileId, info.id, info.startTime.getTimeInMillis(), endMillis);
                }
            }
        }
    }

    /**
     * Posts a new event starting at the default new event start time.
     */
    public void postNewEvent(Object sender) {
        // End 0 and select -1 are passed, so the selected time shares the start calendar.
        postEvent(sender, 0x1L, -1L, -1L, getNewEventStartTime(), 0L, 0, 0, -1L);
    }

    private static String formatDate(Calendar time) {
        // A new formatter is made per call, as SimpleDateFormat is not safe to share between
        // threads. setCalendar makes it print in the zone of the given calendar.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
        formatter.setCalendar(time);
        return formatter.format(time.getTime());
    }

    /**
     * Adds an event handler under the given key, replacing any handler
     * already registered under it.
     *
     * @param key An identifier for the handler
     * @param eventHandler The handler to add
     */
    public void registerHandler(int key, EventHandler eventHandler) {
        synchronized (this) {
            // During a dispatch the handler waits in pendingHandlers, so it gets none of the
            // events of the running dispatch. In both cases a handler already under the same key
            // is replaced.
            if (dispatchDepth > 0) {
                pendingHandlers.put(key, eventHandler);
            } else {
                eventHandlers.put(key, eventHandler);
            }
        }
    }

    /**
     * Adds an event handler and makes it the primary one, which gets events
     * before the others.
     *
     * @param key An identifier for the handler
     * @param eventHandler The handler to add
     */
    public void registerPrimaryHandler(int key, EventHandler eventHandler) {
        synchronized (this) {
            // The lock is reentrant, so the nested registerHandler call and the primary change
            // happen under one hold. Only one primary exists; a previous primary with another key
            // stays registered as an ordinary handler.
            registerHandler(key, eventHandler);
            if (dispatchDepth > 0) {
                pendingPrimaryHandler = new Pair<>(key, eventHandler);
            } else {
                primaryHandler = new Pair<>(key, eventHandler);
            }
        }
    }

    /**
     * Removes an event handler from the list based on the key identifier
     *
     * @param key An identifier for the handler
     */
    public void deregisterHandler(Integer key) {
        Logger.verbose("CalendarController", "deregister event handler %d", key);
        synchronized (this) {
            // The removal takes effect after the outermost dispatch, but the dispatch loops
            // already skip the key.
            if (dispatchDepth > 0) {
                removedHandlers.add(key);
            } else {
                eventHandlers.remove(key);
                if (primaryHandler != null && primaryHandler.first.equals(key)) {
                    primaryHandler = null;
                }
            }
        }
    }

    /**
     * Removes all of the handlers.
     */
    public void deregisterAllHandlers() {
        Logger.verbose("CalendarController", "deregister all event handlers");
        synchronized (this) {
            if (dispatchDepth > 0) {
                // Only keys registered so far are queued. Handlers and a primary still pending
                // from this dispatch are added afterwards.
                removedHandlers.addAll(eventHandlers.keySet());
            } else {
                eventHandlers.clear();
                primaryHandler = null;
            }
        }
    }

    private final Runnable timeZoneUpdater = new Runnable() {
        @Override
        public void run() {
            // The null check is needed because the constructor runs this before currentTime is
            // assigned.
            if (CalendarController.this.currentTime != null) {
                CalendarController.this.currentTime.setTimeZone(
                        UserTimezone.getCurrentOrCreate(CalendarController.this.mContext).getTimeZone());
            }
        }
    };

    /**
     * Get a copy of the current time.
     *
     * @return The current time.
     */
    public Calendar getCurrentTime() {
        // Returns a copy so callers can't move the controller's time.
        Calendar cal = new GregorianCalendar(currentTime.getTimeZone());
        cal.setTimeInMillis(currentTime.getTimeInMillis());
        return cal;
    }

    /**
     * @return The time last passed with an "update title" event
     */
    public long getSelectedTime() {
        // Zero until the first "update title" event arrives.
        return selectedTime;
    }

    /**
     * Sets the current time.
     *
     * @param time The new time in milliseconds
     */
    public void setTime(long time) {
        currentTime.setTimeInMillis(time);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public long getEventId() {
        return eventId;
    }

    public int getViewType() {
        return viewType;
    }

    public int getPreviousViewType() {
        return previousViewType;
    }

    // For use in handleEvent
    private void launchPreferences() {
        Logger.verbose("CalendarController", "launchCalendarPreferencesActivity");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(mContext, com.garrobex.calendar.ui.settings.MainSettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("CalendarController", e, "CalendarPreferencesActivity not found");
        }
    }

    // For use in handleEvent
    private void launchNewEventActivity(long startMillis, long endMillis, boolean allDay, String title, long calendarId) {
        Logger.verbose("CalendarController", "launchEditEventActivity");
        Intent intent = prepareEventIntent(startMillis, endMillis, allDay, title, calendarId);
        intent.setClass(mContext, EditEventActivity.class);
        // A new event has no id yet, so the remembered ids are cleared.
        this.eventId = -1;
        this.eventProfileId = -1;

        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("CalendarController", e, "EditEventActivity not found");
        }
    }

    private Intent prepareEventIntent(long startMillis, long endMillis, boolean allDay, String title, long calendarId) {
        if (Logger.isLoggable("CalendarController", Log.VERBOSE)) {
            DateFormat df = SimpleDateFormat.getDateTimeInstance();
            Logger.verbose("CalendarController", "+prepareEventIntent: \n\tbeginTime: %s\n\tendTime: %s\n\tallDay: %b\n\tcalendarId: %d\n\ttitle: %s",
                    df.format(new Date(startMillis)), df.format(new Date(endMillis)), allDay, calendarId, title);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay);
        // Receives extraId; postEventWithFlags and the helpers it serves pass -1.
        intent.putExtra("calendar_id", calendarId);
        intent.putExtra("title", title);
        return intent;
    }

    public void launchHomeActivity(long profileId) {
        Intent intent = CalendarUtils2.getHomeIntent(mContext);
        try {
            AfwUtils.startActivity(mContext, profileId, intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("CalendarController", e, "HomeActivityDeprecated activity not found");
        }
    }

    // For use in handleEvent
    public void launchViewEvent(long profileId, long eventId, long startMillis, long endMillis,
                                int attendeeResponse) {
        Logger.debug("CalendarController", "launch View Event activity");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        intent.setData(eventUri);
        intent.setClass(mContext, HomeActivityDeprecated.class);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
        // Holds the decoded response (0, 1, 2 or 4), not the raw flag bits.
        intent.putExtra("attendeeStatus", attendeeResponse);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            AfwUtils.startActivity(mContext, profileId, intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("CalendarController", e, "HomeActivityDeprecated activity not found");
        }
    }

    // For use in handleEvent
    private void launchEditEvent(long profileId, long eventId, long startMillis, long endMillis, boolean editMode) {
        Logger.info("CalendarController", "launch EditEvent activity");
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        Intent intent = new Intent(Intent.ACTION_EDIT, uri);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
        intent.setClass(mContext, EditEventActivity.class);
        intent.putExtra("editMode", editMode);
        intent.putExtra("com.garrobex.extras.profile.id", profileId);
        // Add the origin of this event for easier detection in the launched activity
        intent.putExtra("ORIGIN_PROFILE_ID", AfwUtils.getCurrentProfileId(mContext));
        this.eventId = eventId;
        // Compares against the previous profile id, so it must stay before the assignment below.
        if (CalendarUtils2.isMultiProfile(mContext) && eventProfileId != profileId) {
            Logger.warn("CalendarController", "launchEditEvent called for an event on profile %d while we are currently on %d",
                    profileId, eventProfileId);
        }
        this.eventProfileId = profileId;
        try {
            // eventProfileId now equals profileId.
            AfwUtils.startActivity(mContext, eventProfileId, intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("CalendarController", e, "EditEventActivity activity not found");
        }
    }

    // For use in handleEvent
    private void launchDeleteEvent(long profileId, long eventId, long startMillis, long endMillis) {
        deleteEventActivity(null, profileId, eventId, startMillis, endMillis, -1);
    }

    private void deleteEventActivity(Activity parentActivity, long profileId, long eventId,
                                     long startMillis, long endMillis, int finishActivity) {
        Logger.debug("CalendarController", "launch DeleteEvent activity");
        // With no parent activity the third argument is false.
        EventRemover remover = new EventRemover(mContext, parentActivity, parentActivity != null);
        remover.delete(profileId, eventId, startMillis, endMillis, finishActivity);
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setEventIds(long profileId, long eventId) {
        this.eventId = eventId;
        this.eventProfileId = profileId;
    }

    /**
     * Gets the default start time for a new event based on the current time:
     * the next full hour when it is today, otherwise the start of the working
     * hours of that day.
     *
     * @return The start time for a new event
     */
    public long getNewEventStartTime() {
        Calendar originalTime = new GregorianCalendar();
        originalTime.setTimeInMillis(currentTime.getTimeInMillis());
        Calendar newStartTime;

        // Checks currentTime, but a today result is then based on now, not on currentTime. isToday
        // works in the device's default zone, which may differ from currentTime's zone.
        if (DateUtils.isToday(currentTime.getTimeInMillis())) {
            Logger.debug("CalendarController", "setting new event start time to next nearest hour");
            // if the given time is today then default to the next hour
            newStartTime = new GregorianCalendar();

            // Rounds up only when the minute is non-zero: 14:20 becomes 15:00, while 14:00 keeps
            // its seconds. At 23:30 the hour becomes 24, which the lenient calendar rolls over to
            // midnight of the next day.
            if (newStartTime.get(Calendar.MINUTE) > 0) {
                newStartTime.set(Calendar.HOUR_OF_DAY, newStartTime.get(Calendar.HOUR_OF_DAY) + 1);
                newStartTime.set(Calendar.MINUTE, 0);
                newStartTime.set(Calendar.SECOND, 0);
                newStartTime.set(Calendar.MILLISECOND, 0);
            }
        } else {
            Logger.debug("CalendarController", "setting new event start time to start of working hour");
            newStartTime = originalTime;

            // The working-hours start is computed on a Time in the default zone. toMillis(true)
            // ignores the DST flag and works it out again.
            Time time = new Time();
            time.set(originalTime.getTimeInMillis());
            CalendarUtils2.setToWorkingHoursStart(time, mContext);
            newStartTime.setTimeInMillis(time.toMillis(true));
        }
        long newStartTimeInMillis = newStartTime.getTimeInMillis();
        Logger.debug("CalendarController", "event start time set to %d", newStartTimeInMillis);
        return newStartTimeInMillis;
    }

}
