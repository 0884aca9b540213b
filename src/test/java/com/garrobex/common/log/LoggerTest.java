/*
 * Exercises the logging helpers through Robolectric's ShadowLog, which records each message with
 * its tag and level and lets a test set the minimum loggable level per tag. Each test sets a level
 * with setLoggable, calls helpers from several logger classes and reads the recorded messages back
 * with getLogsForTag. The tests cover level filtering before formatting, a set of short tags held
 * to INFO and above, and personal text replaced by a hash that two helpers compute alike.
 */
package com.garrobex.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.garrobex.calendar.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void messagesAreFormattedOnlyWhenTheTagLogsAtThatLevel() {
        ShadowLog.setLoggable("CoreTag", Log.INFO);
        // clear drops anything recorded earlier, so the counts below see only this test's output.
        ShadowLog.clear();
        // Below INFO nothing is formatted, so a bad format does no harm.
        com.garrobex.common.logging.Logger.debug("CoreTag", "%d", "not a number");
        com.garrobex.common.util.Logger.warning("CoreTag", "value %d", 7);
        Logger.logError("CoreTag", new IllegalStateException("boom"), "failed %s", "here");
        // Of the three calls only warning and logError reach INFO, so two entries are recorded in
        // call order: the formatted warning, then the error whose text includes the exception
        // message.
        assertEquals(2, ShadowLog.getLogsForTag("CoreTag").size());
        assertEquals("value 7", ShadowLog.getLogsForTag("CoreTag").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("CoreTag").get(1).msg.contains("boom"));
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("CoreTag").get(1).type);
    }

    @Test
    public void shortTagsLogOnlyFromInfoUp() {
        ShadowLog.setLoggable("Chatty", Log.VERBOSE);
        // With the tag set to VERBOSE, DEBUG is loggable before the tag joins shortTags.
        assertTrue(LogUtils.isLoggable("Chatty", Log.DEBUG));
        // shortTags is static and shared, so the finally block removes the tag again; otherwise
        // later tests would see it limited to INFO.
        LogUtils.shortTags.add("Chatty");
        try {
            assertFalse(logging.LogUtils.isLoggable("Chatty", Log.DEBUG));
            assertTrue(logging.LogUtil.isLoggable("Chatty", Log.INFO));
        } finally {
            LogUtils.shortTags.remove("Chatty");
        }
    }

    @Test
    public void personalTextIsHashedAndCallersAreNamed() {
        String hidden = Logger.sanitize("Tag", "ann@example.com");
        assertNotEquals("ann@example.com", hidden);
        // The same text under the same tag gives the same result from sanitize and formatAddress,
        // so logs stay comparable without showing the address.
        assertEquals(hidden, com.garrobex.common.utils.Logger.formatAddress("Tag", "ann@example.com"));
        assertEquals("", LogUtils.sanitize(""));
        // currentMethod reports its caller as simple class name, a dot and the method name.
        assertEquals("LoggerTest.personalTextIsHashedAndCallersAreNamed",
                com.garrobex.common.logging.Logger.currentMethod());
    }
}
