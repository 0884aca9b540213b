/*
 * Outcome codes for sending events, with a description and the destinations a result refers to.
 * Negative codes are errors.
 */
package com.garrobex.telemetry;

import java.util.EnumSet;

public enum ResultCode {
    EVENT_QUEUED(2, "Event Queued"),
    NO_ERROR(0, "No error"),
    SEND_EVENT_ERROR(-1, "An error occurred attempting to send an event to the Service"),
    BIND_TO_SERVICE_ERROR(-2, "Failed to bind to the Service"),
    SEND_REMOTE_EXCEPTION_ERROR(-3, "Remote Exception occurred during sending event"),
    EVENT_DATA_ERROR(-4, "Invalid Event data"),
    EVENT_HANDLER_ERROR(-5, "Event Handler not instantiated"),
    SEND_SECURITY_EXCEPTION_ERROR(-6, "Security Exception occurred during sending event"),
    TELEMETRY_CONSENT_NOT_GRANTED(-7, "Telemetry consent has not been granted"),
    INVALID(-8, "Invalid error");


    private int code;
    private EnumSet sources;
    private String description;

    ResultCode(int code, String description) {
        this.code = code;
        // Each constant starts with every destination in its set.
        this.sources = EnumSet.allOf(Destination.class);
        this.description = description;
    }

    /**
     * Non-negative codes, including EVENT_QUEUED (2) and NO_ERROR (0), count as success.
     */
    public boolean isError() {
        return code < 0;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        if (description != null) {
            this.description = description;
        }
    }

    /**
     * Replaces the whole set with the single given destination rather than adding to it.
     */
    void addDestination(Destination addDestination) {
        sources = EnumSet.noneOf(Destination.class);
        sources.add(addDestination);
    }

    public enum Destination {
        DIAGNOSTICS, TELEMETRY
    }
}
