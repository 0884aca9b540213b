/*
 * Adds nothing to the logger; the private constructor blocks instantiation.
 */
package logging;

/**
 * The logger under this module's name; {@link com.garrobex.common.log.Logger} does the work.
 */
public final class LogUtils extends com.garrobex.common.log.Logger {

    private LogUtils() {}
}
