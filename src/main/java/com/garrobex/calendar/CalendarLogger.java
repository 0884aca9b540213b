/*
 * A private constructor keeps it from being created; it adds no members.
 */
package com.garrobex.calendar;

/**
 * The logger under this module's name; {@link com.garrobex.common.log.Logger} does the work.
 */
public final class CalendarLogger extends com.garrobex.common.log.Logger {

    private CalendarLogger() {}
}
