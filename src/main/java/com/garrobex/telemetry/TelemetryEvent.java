package com.garrobex.telemetry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The int given to the constructor holds the id plus flags. Bit 31 marks a diagnostics event and
 * bit 30 a telemetry event, and both may be set.
 */
public final class TelemetryEvent {

    private int flags = 0;
    private Map<String, Object> attributes = null;

    /**
     * TelemetryEvent constructor that represents a Diagnostics event when id is flagged as a Diagnostics event.
     * No range checking is done here.
     *
     * @param id event id including its flag bits
     */
    public TelemetryEvent(int id) {
        flags = id;
    }


    /**
     * Gets whether event is a Diagnostics event based on it's id.
     *
     * @return true if is a Diagnostics event, false if not
     */
    public boolean isDiagnosticsEvent() {
        // 1 << 31 equals Integer.MIN_VALUE, so this is true exactly when bit 31 is set.
        return (flags & (1 << 31)) == Integer.MIN_VALUE;
    }


    /**
     * Gets whether event is a Telemetry event based on it's id.
     *
     * @return true if is a Telemetry event, false if not
     */

    public boolean isTelemetryEvent() {
        return (flags & (1 << 30)) == 1 << 30;
    }

    /**
     * Gets the event id with the Diagnostics and Telemetry flag bits removed.
     *
     * @return event id value
     */
    public int getId() {

        boolean isDiag = isDiagnosticsEvent();
        boolean isTele = isTelemetryEvent();

        // XOR clears these bits only because each is known to be set here. Example: 0xC0000005 and
        // 0x80000005 both give 5.
        if (isDiag && isTele) {
            // Strip off both flags
            return this.flags ^ (1 << 31) ^ (1 << 30);
        } else { // Just Diagnostics or Telemetry event
            if (isDiag) {
                return this.flags ^ (1 << 31);
            } else if (isTele) {
                return this.flags ^ (1 << 30);
            }
        }

        return this.flags;
    }


    /*
     * No creator id is tracked, so this always returns null.
    */
    public String getCreatorId() {

        return null;
    }


    /**
     * Gets the user defined value for the given attribute.
     *
     * @param attribute attribute name
     * @return value that was set for the attribute, null if attribute
     * name was not found
     */
    public Object getAttribute(String attribute) {

        if (attributes != null && attribute != null) {
            return attributes.get(attribute);
        }
        return null;
    }

    /**
     * Sets the value for the specified attribute name, cannot be null.
     *
     * @param attribute attribute name, cannot be null
     * @param value     user value for the attribute
     */
    public void setAttribute(String attribute, Object value) {
        // Null names and null values are ignored, so setting null can't clear an attribute.
        if (attribute != null && value != null) {
            if (attributes == null) {
                // Created on first use. LinkedHashMap keeps attributes in insertion order.
                attributes = new LinkedHashMap<String, Object>();
            }
            attributes.put(attribute, value);
        }
    }


    /**
     * Gets internal representation of attributes, which are defined by the user.
     * If no attribute was set, a new empty map is returned.
     *
     * @return the attributes
     */
    public Map<String, Object> getAttributes() {
        // Once any attribute exists this returns the live map, so changes made through it affect
        // the event. For an event without attributes, the empty map returned is not kept.
        return attributes == null ? new LinkedHashMap<String, Object>() : attributes;
    }
}
