/*
 * Holds bit masks tested against an integer status; only the cancelled bit has a test here.
 */
package com.garrobex.calendar;

/**
 * Bit flags the calendar reads from event extended properties.
 */
public final class CalendarFlags {

    private CalendarFlags() {
    }

    /**
     * Bits of the MEETING_STATUS extended property (as ActiveSync MeetingStatus: 1 meeting,
     * 2 received, 4 cancelled).
     */
    public static final class AvailabilityFlags {
        public static final int MEETING = 0x1;
        public static final int RECEIVED = 0x2;
        public static final int CANCELLED = 0x4;

        private AvailabilityFlags() {
        }

        /** Whether the status marks the meeting cancelled. */
        public static boolean isAvailabilityFlagSet(final int status) {
            // Other bits are ignored: 5 (meeting and cancelled) gives true, 3 gives false.
            return (status & CANCELLED) != 0;
        }
    }
}
