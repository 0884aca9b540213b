/*
 * Module-named logger. Its private constructor means no instance is ever created.
 */
package com.garrobex.common.util;

/**
 * The logger under this module's name; {@link com.garrobex.common.log.Logger} does the work.
 */
public final class Logger extends com.garrobex.common.log.Logger {

    private Logger() {}
}
