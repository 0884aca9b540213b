/*
 * Writes usage reports as platform event-log entries, with no state kept between calls.
 */
package com.garrobex.common.metrics;

import android.content.Context;
import android.util.EventLog;

/**
 * Sends usage reports (a report id and its values) to the platform's event log, where the
 * device's diagnostics collect them.
 */
public final class MetricsReporter {

    private MetricsReporter() {}

    /**
     * Writes one report: the id is the event-log tag, the five values its payload.
     */
    public static void sendReport(Context context, int reportId, int value1, int value2, int value3, int value4) {
        // The report id is the event tag; the payload is the package name followed by the four
        // ints, boxed. The context supplies only that name.
        EventLog.writeEvent(reportId, new Object[] { context.getPackageName(), value1, value2, value3, value4 });
    }
}
