/*
 * Wraps the telemetry library so the calendar sends structured events under one shared application
 * identity, with consistent category, action and view labels. Each report method builds a
 * StructuredEventBuilder from enum labels plus an optional label, source, property, value or
 * attributes. It then passes the builder, with a space-joined text summary, to sendLoggedEvent,
 * which sends the event and logs failures instead of throwing. initialize sets up DdtManager and
 * isEnabled asks it whether telemetry is on. startContentSession and sendViewSession bracket the
 * time a view is shown.
 */
package com.garrobex.calendar.telemetry;

import android.app.Application;
import android.os.RemoteException;
import android.text.TextUtils;

import com.garrobex.common.log.Logger;
import com.garrobex.telemetry.event.ApplicationInfo2;
import com.garrobex.telemetry.event.EventBuilder;
import com.garrobex.telemetry.event.SessionStartEventBuilder;
import com.garrobex.telemetry.event.StructuredEventBuilder;
import com.garrobex.telemetry.errors.ErrorCodeException;
import com.garrobex.telemetry.DdtManager;

import java.util.Map;

public final class TelemetryUtils {
    /**
     * Application identity passed to every builder created in this class.
     */
    public static final ApplicationInfo2 telemetryLogger = new ApplicationInfo2("com_garrobex_calendar",
            "1.6.1.15188");

    public static void initialize(Application application) {
        DdtManager.initializeManaged(application);
    }

    public static boolean isEnabled() {
        return DdtManager.isTelemetryEnabled();
    }

    public static void startSession() {
        // 1800000 ms is 30 minutes, passed as the session timeout.
        TelemetryUtils.sendLoggedEvent(new SessionStartEventBuilder(telemetryLogger).setTimeout(1800000L),
                "startingSession");
    }

    /**
     * Gets a StructuredEventBuilder set to report when a view was open.
     *
     * @return A StructuredEventBuilder for a ContentView
     */
    public static StructuredEventBuilder startContentSession() {
        StructuredEventBuilder event = new StructuredEventBuilder(telemetryLogger,
                TelemetryUtils.TelemetryCategory.CONTENT.toString(), TelemetryUtils.TelemetryAction.VIEWED.toString());
        // The builder is resumed here and paused in sendViewSession, so the caller must keep this
        // builder and pass the same one back.
        event.resume();
        return event;
    }

    /**
     * Reports that the view has been closed, including duration time using the provided StructuredEventBuilder.
     *
     * @param event the builder returned by startContentSession
     * @param currentView the view that was shown
     */
    public static void sendViewSession(StructuredEventBuilder event, TelemetryUtils.TelemetryView currentView) {
        // The source is set to the view label before pausing, and the event is logged as "content
        // viewed <view label>".
        event.setSource(currentView.toString()).pause();
        TelemetryUtils.sendLoggedEvent(event, TelemetryUtils.join(TelemetryUtils.TelemetryCategory.CONTENT, TelemetryUtils.TelemetryAction.VIEWED, currentView));
    }

    public static String abbreviateAddress(String address) {

        if (!TextUtils.isEmpty(address)) {
            String domain = org.apache.commons.io.FilenameUtils.getExtension(address);
            String localPart = org.apache.commons.io.FilenameUtils.getBaseName(address);
            // first characters and last characters shown
            int shown = 2;
            final int length = localPart.length();

            if (length < 6) {
                shown = 1;
            }

            // Clamped at zero, so a base of length 1 gets no dots.
            int dots = Math.max(length - (shown * 2), 0);
            int lastStartIndex = length - shown;
            final StringBuilder abbrev = new StringBuilder();
            abbrev.append(localPart.substring(0, shown));
            abbrev.append(org.apache.commons.lang3.StringUtils.rightPad("", dots, "."));

            // Skips the trailing characters when they would overlap the leading ones; for "a.com",
            // lastStartIndex 0 is less than 1, so the result stays "a.com".
            if (lastStartIndex >= shown) {
                abbrev.append(localPart.substring(lastStartIndex, length));
            }

            // The domain is the text after the last dot, reattached with a dot only when
            // non-empty.
            if (!TextUtils.isEmpty(domain)) {
                abbrev.append('.');
                abbrev.append(domain);
            }

            address = abbrev.toString();
        }
        // Null or empty input is returned unchanged.
        return address;
    }

    public static void reportButtonClick(final String label, final TelemetryView source) {
        TelemetryUtils.reportEvent(TelemetryCategory.BUTTON, TelemetryAction.CLICKED, label, source);
    }

    public static void reportKeyValueEvent(final TelemetryCategory category, final TelemetryAction action, final String label,
                                           final String key, final String value) {

        // The key and value travel as an event attribute and appear in the log text as
        // "key=value".
        TelemetryUtils.sendLoggedEvent(new StructuredEventBuilder(telemetryLogger, category.toString(), action.toString()).setLabel(label)
                .withAttribute(key, value), TelemetryUtils.join(category, action, label, key + '=' + value));
    }

    public static void reportCount(String item, int count) {
        // TelemetryScheduler calls this with the items "weekDay", "weekendDay", "week" and
        // "month"; the item goes in the property and the count in the value.
        TelemetryUtils.sendLoggedEvent(new StructuredEventBuilder(telemetryLogger, TelemetryUtils.TelemetryCategory.EVENT.toString(),
                        TelemetryUtils.TelemetryAction.COUNT.toString())
                        .setProperty(item).setValue(count),
                TelemetryUtils.join(item, count));
    }

    public static void reportEvent(final TelemetryCategory category, final TelemetryAction action, final String label, final TelemetryView source) {
        TelemetryUtils.sendLoggedEvent(new StructuredEventBuilder(telemetryLogger, category.toString(), action.toString())
                        .setLabel(label).setSource(source.toString()),
                TelemetryUtils.join(category, action, label, source));
    }

    /**
     * Each map entry becomes an event attribute and a log line "\n\tkey:value", in the map's
     * iteration order. This fits maps such as the one EventTelemetry.addChangeFields fills, whose
     * keys carry a "new." prefix when a field changed.
     */
    public static void reportEventWithFields(final TelemetryCategory category, final TelemetryAction action, final Map<String, Object> fields,
                                             final TelemetryView source) {
        final EventBuilder event = new StructuredEventBuilder(telemetryLogger, category.toString(), action.toString())
                .setSource(source.toString());
        final String log = TelemetryUtils.join(category, action);
        final StringBuilder wholeLog = new StringBuilder();
        wholeLog.append(log);

        for (String key : fields.keySet()) {
            event.withAttribute(key, fields.get(key));
            wholeLog.append("\n\t").append(key).append(':').append(fields.get(key));
        }
        TelemetryUtils.sendLoggedEvent(event, wholeLog.toString());
    }

    public static void reportEventWithFieldsAndTarget(final TelemetryCategory category, final TelemetryAction action,
                                                      final Map<String, Object> fields, final String label, final TelemetryView source) {
        final EventBuilder event = new StructuredEventBuilder(telemetryLogger, category.toString(), action.toString())
                .setSource(source.toString()).setLabel(label);
        // Unlike reportEventWithFields, the log summary here also includes the label and the
        // source.
        final String log = TelemetryUtils.join(category, action, label, source);
        final StringBuilder wholeLog = new StringBuilder();
        wholeLog.append(log);

        for (String key : fields.keySet()) {
            event.withAttribute(key, fields.get(key));
            wholeLog.append("\n\t").append(key).append(':').append(fields.get(key));
        }
        TelemetryUtils.sendLoggedEvent(event, wholeLog.toString());
    }


    public static void reportSimpleEvent(final TelemetryCategory category, final TelemetryAction action, final String label) {
        TelemetryUtils.sendLoggedEvent(new StructuredEventBuilder(telemetryLogger, category.toString(), action.toString())
                .setLabel(label), TelemetryUtils.join(category, action, label));
    }

    public static void reportEventWithValue(final TelemetryCategory category, final TelemetryAction action, final String label, final String value,
                                            final TelemetryView source) {
        TelemetryUtils.sendLoggedEvent(new StructuredEventBuilder(telemetryLogger, category.toString(), action.toString())
                .setLabel(label).setProperty(value).setSource(source.toString()), TelemetryUtils.join(category, action, label, value, source));
    }

    /**
     * Uses the event's own getLog text as the failure log.
     */
    public static void sendTelemetry(final TelemetryEvent event) {
        TelemetryUtils.sendLoggedEvent(event, event.getLog());
    }

    /**
     * Helper for EventBuilder.trySend
     *
     * @param event the Telemetry event
     * @param log the text logged if sending fails
     */
    private static void sendLoggedEvent(final EventBuilder event, final String log) {
        // Every report path ends here. A false result from trySend is logged at info level, and
        // the two exceptions are logged with the summary text, so callers never see a failure.
        try {
            final boolean sendResult = event.build().trySend();
            if (!sendResult) {
                Logger.info("TelemetryUtils", "Failed to send telemetry data: %s", log);
            }
        } catch (RemoteException e1) {
            Logger.logException("TelemetryUtils", e1, "RemoteException when sending telemetry data: %s", log);
        } catch (ErrorCodeException e2) {
            Logger.logException("TelemetryUtils", e2, "EventValidationException when sending telemetry data: %s", log);
        }

    }

    /**
     * Joins each argument's string form with single spaces; the result is used only as log text.
     */
    private static String join(final Object... objects) {
        return org.apache.commons.lang3.StringUtils.join(objects, " ");
    }

    /**
     * Each toString returns the label, which is the string actually sent, so editing a label
     * changes reported data while renaming a constant does not.
     */
    public enum TelemetryAction {
        CLICKED("clicked"),
        LONG_CLICKED("longClicked"),
        CREATED("created"),
        MODIFIED("modified"),
        DELETED("deleted"),
        COUNT("count"),
        ZOOMED("viewZoomed"),
        SENT("sent"),
        VIEWED("viewed"),
        PEEKED("peeked"),
        CLOSED("closed");

        private final String label;

        private TelemetryAction(final String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum TelemetryCategory {
        MENUITEM("menuItem"),
        BUTTON("button"),
        EVENT("event"),
        SETTING("setting"),
        CONTENT("content"),
        QUERY("query");

        private final String label;

        private TelemetryCategory(final String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum TelemetryView {
        AGENDA("agendaView"),
        ALERT_POPUP("alert_popup"),
        CURRENT("currentView"),
        DAY("dayView"),
        DETAIL("detailView"),
        EDIT("editView"),
        ICS("icsView"),
        INFO("infoView"),
        INTRO_SLIDES("introSlides"),
        MONTH("monthView"),
        SEARCH("searchView"),
        UNKNOWN("unknownView"),
        WEEK("weekView"),
        WORK_WEEK("workWeekView"),
        ATTACHMENTS("attachmentsView");

        private final String label;

        private TelemetryView(final String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }


        /**
         * Maps codes 1 to 7 to views. 0 gives CURRENT and -1 gives DETAIL, both with a warning;
         * any other code gives UNKNOWN and logs an error, so the result is never null.
         */
        public static TelemetryView fromCode(final int code) {
            final TelemetryView result;

            switch (code) {
                case 1:
                    result = AGENDA;
                    break;
                case 2:
                    result = DAY;
                    break;
                case 3:
                    result = WEEK;
                    break;
                case 4:
                    result = WORK_WEEK;
                    break;
                case 5:
                    result = MONTH;
                    break;
                case 6:
                    result = EDIT;
                    break;
                case 7:
                    result = INFO;
                    break;
                case 0:
                    // this is very bad
                    Logger.warn("TelemetryUtils", "Unset source view: %d", code);
                    result = CURRENT;
                    break;
                case -1:
                    Logger.warn("TelemetryUtils", "Unset source view: %d", code);
                    // this is very bad
                    result = DETAIL;
                    break;
                default:
                    Logger.error("TelemetryUtils", "received an Unknown view type: %d", code);
                    result = UNKNOWN;
                    break;
            }

            return result;
        }
    }
}
