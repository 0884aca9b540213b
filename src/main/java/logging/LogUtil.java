/*
 * Adds nothing to the logger; the private constructor blocks instantiation.
 */
package logging;

/**
 * The logger under this module's name; {@link com.garrobex.common.log.Logger} does the work.
 */
public final class LogUtil extends com.garrobex.common.log.Logger {

    private LogUtil() {}
}
