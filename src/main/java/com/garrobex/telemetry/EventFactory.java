/*
 * Builds diagnostics events from a small id, optional JSON commands and optional detail numbers.
 * createEvent relies on createEventWithId for range checking, then attaches only attributes that
 * pass validation.
 */
package com.garrobex.telemetry;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EventFactory {

        public static TelemetryEvent createEventWithId(int id) {

            // Only ids from 0 to 0x3fff are accepted; setting the most significant bit
            // marks the event as a diagnostics event
            if ((id > 0x3fff) || (id < 0)) {
                return null;
            }

            // Sets bit 31, the diagnostics flag, and leaves bit 30 clear, e.g. id 5 becomes
            // 0x80000005, a diagnostics-only event.
            return new TelemetryEvent(id | 0x80000000);
        }

        public static TelemetryEvent createEvent(int id, String cmds, List<Integer> details) {

            TelemetryEvent event = createEventWithId(id);
            if (event != null) {
                // Commands that are not a non-empty JSON array are dropped without error, and the
                // event is still returned.
                if (isValidCommandJson(cmds)) {
                    event.setAttribute("cmds", cmds);
                }
                if (details != null && !details.isEmpty()) {
                    event.setAttribute("details", details);
                }
            }

            return event;
        }

        private static boolean isValidCommandJson(String cmds) {
            if (cmds != null && !cmds.isEmpty()) {
                try {
                    JSONArray array = new JSONArray(cmds);
                    if (array.length() == 0) {
                        DdtLog.error("apiDDT", "Empty json array");
                    } else {
                        return true;
                    }
                } catch (JSONException e) {
                    DdtLog.error("apiDDT", e.toString());
                }
            }
            return false;
        }
    }
