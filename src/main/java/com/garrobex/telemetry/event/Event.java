package com.garrobex.telemetry.event;

import com.garrobex.telemetry.TelemetryEvent;

/**
 * Description:
 * Holds the Event Types supported by the Telemetry API. Each Event Type has an ID and the
 * name of the callback used to send events of that type.
 */
public final class Event {


    public enum EventType {
        /**
         * Send a custom named event.
         */
        CUSTOM(1, "onCustomEvent"),

        /**
         * Send an application start event.
         */
        APPLICATION_START(2, "onApplicationStart"),

        /**
         * Send an application end event.
         */
        APPLICATION_END(3, "onApplicationEnd"),

        /**
         * Send an application foreground event.
         */
        APPLICATION_FOREGROUND(4, "onApplicationForeground"),

        /**
         * Send an application background event.
         */
        APPLICATION_BACKGROUND(5, "onApplicationBackground"),

        /**
         * Send an application error event.
         */
        APPLICATION_ERROR(6, "onApplicationError"),

        /**
         * Send an application installed event.
         */
        APPLICATION_INSTALLED(7, "onApplicationInstalled"),

        /**
         * Send an application uninstalled event.
         */
        APPLICATION_UNINSTALLED(8, "onApplicationUninstalled"),

        /**
         * Send an application statechanged event.
         */
        APPLICATION_CHANGED(9, "onApplicationChanged"),

        /**
         * A structured type of Event that makes it easier to communicate information about user
         * and system interactions with software applications.
         */
        STRUCTURED(10, "onStructuredEvent"),

        /**
         * Send an activity start event.
         */
        ACTIVITY_START(11, "onActivityStart"),

        /**
         * Send an activity end event.
         */
        ACTIVITY_END(12, "onActivityEnd"),

        /**
         * Send an activity pause event.
         */
        ACTIVITY_PAUSE(13, "onActivityPause"),

        /**
         * Send a session start event.
         */
        SESSION_START(14, "sessionStartEvent"),

        /**
         * Send a session end event.
         */
        SESSION_END(15, "sessionEndEvent"),

        /**
         * Invalid event.
         */
        INVALID(Integer.MAX_VALUE, "invalid");

        private TelemetryEvent _telemetry;
        private String callbackName;

        /**
         * The first argument is the numeric type id, not a source. Flagging it means CUSTOM's 1
         * becomes 0x40000001.
         */
        EventType(int source, String callbackName) {
            this.callbackName = callbackName;
            source |= 0x40000000; // mark the id as an event
            _telemetry = new TelemetryEvent(source);
        }

        /**
         * Retrieve the ID associated with this EventType
         *
         * @return An integer identifying this Event Type
         */
        public int getId() {
            return _telemetry.getId();
        }

        /**
         * Retrieve the name of the callback we should use to send this event.
         *
         * @return The name of the callback to use
         */
        public String getCallbackName() {
            return callbackName;
        }
    }
}
