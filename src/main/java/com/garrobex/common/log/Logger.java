/*
 * Routes every logging call, whatever its alias name, into one private println. That method asks
 * com.garrobex.calendar.LogUtils whether the tag is loggable at that priority, builds the message
 * only then, and writes it with android.util.Log.println. The public names differ only in the
 * priority they pass (VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT) and in whether a Throwable comes
 * before the format. The class keeps no state of its own. Beside logging, it offers lookup of the
 * caller's name from the stack, and sanitizing and PrintWriter output; the last two are handed to
 * the calendar LogUtils.
 */
package com.garrobex.common.log;

import android.util.Log;

import com.garrobex.calendar.LogUtils;

import java.io.PrintWriter;

/**
 * The logger under the names that the modules call it by. {@link LogUtils} does the work: the
 * level check comes first and a message is formatted only when the tag is loggable at that level.
 * The other logger names (common.logging, common.util, common.utils, logging.LogUtil(s),
 * CalendarLog) extend this class.
 */
public class Logger {

    /**
     * Protected so that common.log.LogUtils and common.logging.Logger can extend it; both keep
     * private constructors of their own.
     */
    protected Logger() {}

    /**
     * Every public logging name ends here, so any change to the check, formatting or output
     * belongs in this one method; tag and priority go unchanged to both the check and Log.println.
     */
    private static void println(final int priority, final String tag, final Throwable t,
            final String format, final Object... args) {
        // Checking first means a filtered-out call costs no String.format and no stack-trace
        // rendering, though the caller still builds the varargs array and boxes any primitives.
        if (LogUtils.isLoggable(tag, priority)) {
            // With no arguments the format is taken literally, so d(tag, "50% done") logs "50%
            // done" instead of failing on the stray %; with arguments, d(tag, "%d items", 3) logs
            // "3 items", and a format that does not fit its arguments throws from String.format.
            final String message = args.length == 0 ? format : String.format(format, args);
            // A Throwable is appended after a newline as its full stack trace, so a single
            // Log.println call carries the message and the trace together.
            Log.println(priority, tag, t == null ? message : message + '\n' + Log.getStackTraceString(t));
        }
    }

    /**
     * VERBOSE level; v and trace below are the same call under other names.
     */
    public static void verbose(final String tag, final String format, final Object... args) {
        println(Log.VERBOSE, tag, null, format, args);
    }

    /**
     * The Throwable must come before the format: v(tag, "failed", ex) picks the other overload and
     * makes ex a format argument; since "failed" has no specifier, the exception never reaches the
     * line.
     */
    public static void verbose(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.VERBOSE, tag, t, format, args);
    }

    public static void v(final String tag, final String format, final Object... args) {
        println(Log.VERBOSE, tag, null, format, args);
    }

    public static void v(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.VERBOSE, tag, t, format, args);
    }

    public static void trace(final String tag, final String format, final Object... args) {
        println(Log.VERBOSE, tag, null, format, args);
    }

    public static void trace(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.VERBOSE, tag, t, format, args);
    }

    /**
     * DEBUG level; d, log and logMessage below are identical to it.
     */
    public static void debug(final String tag, final String format, final Object... args) {
        println(Log.DEBUG, tag, null, format, args);
    }

    public static void debug(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.DEBUG, tag, t, format, args);
    }

    public static void d(final String tag, final String format, final Object... args) {
        println(Log.DEBUG, tag, null, format, args);
    }

    public static void d(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.DEBUG, tag, t, format, args);
    }

    public static void log(final String tag, final String format, final Object... args) {
        println(Log.DEBUG, tag, null, format, args);
    }

    public static void log(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.DEBUG, tag, t, format, args);
    }

    public static void logMessage(final String tag, final String format, final Object... args) {
        println(Log.DEBUG, tag, null, format, args);
    }

    public static void logMessage(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.DEBUG, tag, t, format, args);
    }

    /**
     * INFO level; i and logInfo behave the same.
     */
    public static void info(final String tag, final String format, final Object... args) {
        println(Log.INFO, tag, null, format, args);
    }

    public static void info(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.INFO, tag, t, format, args);
    }

    public static void i(final String tag, final String format, final Object... args) {
        println(Log.INFO, tag, null, format, args);
    }

    public static void i(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.INFO, tag, t, format, args);
    }

    public static void logInfo(final String tag, final String format, final Object... args) {
        println(Log.INFO, tag, null, format, args);
    }

    public static void logInfo(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.INFO, tag, t, format, args);
    }

    /**
     * WARN level; w, warning, logWarning, warnWithThrowable and warnException below all pass
     * Log.WARN and differ only by name.
     */
    public static void warn(final String tag, final String format, final Object... args) {
        println(Log.WARN, tag, null, format, args);
    }

    public static void warn(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.WARN, tag, t, format, args);
    }

    public static void w(final String tag, final String format, final Object... args) {
        println(Log.WARN, tag, null, format, args);
    }

    public static void w(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.WARN, tag, t, format, args);
    }

    public static void warning(final String tag, final String format, final Object... args) {
        println(Log.WARN, tag, null, format, args);
    }

    public static void warning(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.WARN, tag, t, format, args);
    }

    public static void logWarning(final String tag, final String format, final Object... args) {
        println(Log.WARN, tag, null, format, args);
    }

    public static void logWarning(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.WARN, tag, t, format, args);
    }

    /**
     * Like every overload without a Throwable parameter, this one logs the message alone.
     */
    public static void warnWithThrowable(final String tag, final String format, final Object... args) {
        println(Log.WARN, tag, null, format, args);
    }

    public static void warnWithThrowable(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.WARN, tag, t, format, args);
    }

    public static void warnException(final String tag, final String format, final Object... args) {
        println(Log.WARN, tag, null, format, args);
    }

    public static void warnException(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.WARN, tag, t, format, args);
    }

    /**
     * ERROR level; the nine names after it, from e through errorException, pass Log.ERROR the same
     * way.
     */
    public static void error(final String tag, final String format, final Object... args) {
        println(Log.ERROR, tag, null, format, args);
    }

    public static void error(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.ERROR, tag, t, format, args);
    }

    public static void e(final String tag, final String format, final Object... args) {
        println(Log.ERROR, tag, null, format, args);
    }

    public static void e(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.ERROR, tag, t, format, args);
    }

    public static void failure(final String tag, final String format, final Object... args) {
        println(Log.ERROR, tag, null, format, args);
    }

    public static void failure(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.ERROR, tag, t, format, args);
    }

    public static void logError(final String tag, final String format, final Object... args) {
        println(Log.ERROR, tag, null, format, args);
    }

    public static void logError(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.ERROR, tag, t, format, args);
    }

    public static void logException(final String tag, final String format, final Object... args) {
        println(Log.ERROR, tag, null, format, args);
    }

    public static void logException(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.ERROR, tag, t, format, args);
    }

    public static void logThrowable(final String tag, final String format, final Object... args) {
        println(Log.ERROR, tag, null, format, args);
    }

    public static void logThrowable(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.ERROR, tag, t, format, args);
    }

    public static void exception(final String tag, final String format, final Object... args) {
        println(Log.ERROR, tag, null, format, args);
    }

    public static void exception(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.ERROR, tag, t, format, args);
    }

    public static void errorWithThrowable(final String tag, final String format, final Object... args) {
        println(Log.ERROR, tag, null, format, args);
    }

    public static void errorWithThrowable(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.ERROR, tag, t, format, args);
    }

    public static void errorWithException(final String tag, final String format, final Object... args) {
        println(Log.ERROR, tag, null, format, args);
    }

    public static void errorWithException(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.ERROR, tag, t, format, args);
    }

    public static void errorException(final String tag, final String format, final Object... args) {
        println(Log.ERROR, tag, null, format, args);
    }

    public static void errorException(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.ERROR, tag, t, format, args);
    }

    /**
     * ASSERT level written through Log.println, so it produces an ASSERT-priority line and never
     * goes through Log.wtf; fatal below is the same.
     */
    public static void wtf(final String tag, final String format, final Object... args) {
        println(Log.ASSERT, tag, null, format, args);
    }

    public static void wtf(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.ASSERT, tag, t, format, args);
    }

    public static void fatal(final String tag, final String format, final Object... args) {
        println(Log.ASSERT, tag, null, format, args);
    }

    public static void fatal(final String tag, final Throwable t, final String format, final Object... args) {
        println(Log.ASSERT, tag, t, format, args);
    }

    /**
     * The same check that println applies, so callers can skip building costly arguments when it
     * returns false.
     */
    public static boolean isLoggable(final String tag, final int priority) {
        return LogUtils.isLoggable(tag, priority);
    }

    /**
     * Logs a label and a value at DEBUG.
     */
    public static void logValues(final String tag, final String label, final Object value) {
        // Label and value are joined with nothing between them: logValues(tag, "count=", 3) logs
        // "count=3", and a null value prints as "null".
        println(Log.DEBUG, tag, null, "%s%s", label, value);
    }

    /**
     * Personal text (names, addresses, ids) is logged only as a hash.
     */
    public static String sanitize(final String tag, final String value) {
        // The tag is not passed on; the result is whatever the calendar LogUtils.sanitize returns
        // for the value, and formatName and formatAddress below return the same.
        return LogUtils.sanitize(value);
    }

    public static String formatName(final String tag, final String name) {
        return sanitize(tag, name);
    }

    public static String formatAddress(final String tag, final String address) {
        return sanitize(tag, address);
    }

    /**
     * The "Class.method" of the code that asks, for messages such as "%s - null cursor".
     */
    public static String getCallerName() {
        // Frame 0 of a fresh Throwable is this method. The loop walks past every frame declared in
        // Logger, including an alias such as getMethodName. Static calls made through a subclass
        // name still run in Logger's frames, so they are skipped too.
        final StackTraceElement[] stack = new Throwable().getStackTrace();
        // Skips this class's own frames (the alias names add one).
        int i = 0;
        while (i < stack.length && stack[i].getClassName().equals(Logger.class.getName())) {
            i++;
        }
        // Reached only when no frame outside Logger exists, as with a VM that returns an empty
        // stack trace.
        if (i >= stack.length) {
            return "unknown";
        }
        final StackTraceElement caller = stack[i];
        final String className = caller.getClassName();
        // A nested class keeps its $ form: a call from com.garrobex.common.Outer$Task.run yields
        // "Outer$Task.run".
        return className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName();
    }

    /**
     * These three aliases each add one Logger frame, which the skip loop removes, so they report
     * the same caller as getCallerName.
     */
    public static String getMethodName() {
        return getCallerName();
    }

    public static String callerName() {
        return getCallerName();
    }

    public static String currentMethod() {
        return getCallerName();
    }

    /**
     * Writes to the given writer through the calendar LogUtils, with no loggable check in this
     * class.
     */
    public static void print(final PrintWriter writer, final String format, final Object... args) {
        LogUtils.printFormatted(writer, format, args);
    }
}
