package com.garrobex.calendar;

import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.garrobex.common.ui.util.Preconditions;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility methods for logging
 */
public final class LogUtils {

    /**
     * Formatting happens only after the level check, so arguments are not formatted when the tag
     * is filtered out.
     */
    public static void verbose(final String tag, final String format, final Object... args) {
        if (isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, String.format(format, args));
        }
    }

    public static void debug(final String tag, final String format, final Object... args) {
        if (isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(format, args));
        }
    }

    public static void debug(final String tag, final Throwable t, final String format, final Object... args) {
        if (isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(format, args), t);
        }
    }

    public static void info(final String tag, final String format, final Object... args) {
        if (isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format(format, args));
        }
    }

    public static void warn(final String tag, final String format, final Object... args) {
        if (isLoggable(tag, Log.WARN)) {
            Log.w(tag, String.format(format, args));
        }
    }

    public static void warnWithThrowable(final String tag, final Throwable t,
            final String format, final Object... args) {
        if (isLoggable(tag, Log.WARN)) {
            Log.w(tag, String.format(format, args), t);
        }
    }

    public static void error(final String tag, final String format, final Object... args) {
        if (isLoggable(tag, Log.ERROR)) {
            Log.e(tag, String.format(format, args));
        }
    }

    public static void errorWithThrowable(final String tag, final Throwable t,
            final String format, final Object... args) {
        if (isLoggable(tag, Log.ERROR)) {
            Log.e(tag, String.format(format, args), t);
        }
    }

    public static void wtf(final String tag, final String format, final Object... args) {
        if (isLoggable(tag, Log.ASSERT)) {
            Log.wtf(tag, String.format(format, args));
        }
    }

    /**
     * Tags for which only messages of INFO priority and above may be logged.
     */
    public static final Set<String> shortTags = new HashSet<String>();

    /**
     * An override of {@link android.util.Log#isLoggable} that truncates tags that are too long on
     * older releases and restricts tags in {@link #shortTags} to INFO priority and above.
     *
     * @param tag
     * @param priority
     * @return Whether the message should be logged
     */
    public static boolean isLoggable(final String tag, final int priority) {
        String checkedTag = tag;
        // Older releases reject tags longer than 23 characters.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && checkedTag.length() > 23) {
            checkedTag = checkedTag.substring(0, 22);
        }

        final boolean isLoggable;
        // Entries must match the tag as checked, cut on older releases. Priorities below INFO are
        // rejected for these tags even if Log.isLoggable would allow them.
        if (shortTags.contains(checkedTag)) {
            isLoggable = (priority >= Log.INFO) && Log.isLoggable(checkedTag, priority);
        } else {
            isLoggable = Log.isLoggable(checkedTag, priority);
        }
        return isLoggable;
    }

    public static String sha1Base64(final String input) {
        // The input must be non-empty. Failures below return marker strings instead of throwing.
        Preconditions.checkNotEmptyString(input);
        final String UNHASHED_SHA1_NO_SUCH_ALGORITHM = "unhashed-NoSuchAlgorithm";
        final String SHA1_ALGORITHM = "SHA-1";
        final String UNHASHED_SHA1_UNSUPPORTED_ENCODING = "unhashed-UnsupportedEncoding";
        MessageDigest md;
        String result;
        try {
            md = MessageDigest.getInstance(SHA1_ALGORITHM);
            // Preset so that the encoding failure below returns this marker.
            result = UNHASHED_SHA1_UNSUPPORTED_ENCODING;
        } catch (final NoSuchAlgorithmException e) {
            return UNHASHED_SHA1_NO_SUCH_ALGORITHM;
        }

        try {
            // Characters outside ASCII become the charset's replacement byte, so inputs differing
            // only in such characters hash alike.
            md.update(input.getBytes("ASCII"));
        } catch (final UnsupportedEncodingException e) {
            return result;
        }
        final byte[] hash = md.digest();
        // The 20-byte digest encodes to 28 characters ending in one '='. Flag 0 also appends a
        // line terminator.
        result = Base64.encodeToString(hash, 0, hash.length, 0 /* default flag */);
        return result;
    }

    /**
     * Generate a readable string description from measure specs for debugging purpose.
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     * @return string description of the measure specs
     */
    public static String describeMeasureSpecs(final int widthMeasureSpec, final int heightMeasureSpec) {
        // For example, EXACTLY 300 by AT_MOST 500 gives "onMeasure widthSize=300 heightSize=500
        // widthMode=EXACTLY heightMode=AT_MOST".
        final int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY -> android:layout_width or android:layout_height are set a fixed value
        // or "match_parent" - (fill up the space of parent)
        // AT_MOST -> wrap_content - cannot be bigger than this given size
        // UNSPECIFIED -> cannot set this mode by XML file
        final String widthModeString = (widthSpecMode == View.MeasureSpec.EXACTLY ?
                "widthMode=EXACTLY" : widthSpecMode == View.MeasureSpec.AT_MOST ?
                "widthMode=AT_MOST" : "widthMode=UNSPECIFIED");
        final String heightModeString = (heightSpecMode == View.MeasureSpec.EXACTLY ?
                "heightMode=EXACTLY" : heightSpecMode == View.MeasureSpec.AT_MOST ?
                "heightMode=AT_MOST" : "heightMode=UNSPECIFIED");

        // The mode strings contain no '%', so concatenating them into the format string is
        // harmless. Only the two sizes are substituted.
        final String arg = "onMeasure widthSize=%d heightSize=%d " + widthModeString + " " +
                heightModeString;

        return String.format(arg, widthSize, heightSize);
    }

    public static void printFormatted(final PrintWriter writer, final String format, final Object... args) {
        writer.println(String.format(format, args));
    }

    public static void v(final String tag, final String format, final Object... args) {
        verbose(tag, format, args);
    }

    public static void w(final String tag, final String format, final Object... args) {
        warn(tag, format, args);
    }

    public static void e(final String tag, final String format, final Object... args) {
        error(tag, format, args);
    }

    /**
     * Hides personal text (titles, names, addresses) in logs: a null or empty value is shown as
     * given, any other as its SHA-1 hash.
     */
    public static String sanitize(final String value) {
        return (value == null || value.isEmpty()) ? String.valueOf(value) : sha1Base64(value).trim();
    }
}
