/*
 * Inherits every static method of Logger under the LogUtils name; it cannot be instantiated.
 */
package com.garrobex.common.log;

/**
 * The logger under this module's name; {@link Logger} does the work.
 */
public final class LogUtils extends Logger {

    private LogUtils() {}
}
