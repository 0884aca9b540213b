/*
 * Checks BbmcParser's reading of conference JSON into a BbmcInfo: the dial string, the primary
 * number, the labelled number list and the access codes. It also covers its handling of missing
 * parts and buildDialString's rules for pause and wait characters.
 */
package com.garrobex.bbmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Conference dial-in details (BbmcParser, with the labels whose ids TollNumberResources pins). */
@RunWith(RobolectricTestRunner.class)
public class BbmcParserTest {

    @Test
    public void findsNumbersLabelsAndAccessCodes() {
        // Labels are loaded before parsing so that label codes resolve to names.
        BbmcParser.loadLabels(RuntimeEnvironment.getApplication());
        BbmcInfo info = BbmcParser.parse("{\"PD\":{\"PN\":\"+1 (555) 010-0199\",\"AC\":\"1234 5678\"},"
                + "\"ED\":{\"PC\":\"111\",\"MC\":\"12345678\"},"
                + "\"NL\":[\"+1 555 010 0199\",\"+44 20 7946 0000\",\"+33 1 00 00\"],\"LL\":[\"0\",\"7\"],"
                + "\"CL\":[\"111\",\"1234-5678\"]}");

        // The expected dial string is the number, a comma pause, the access code as written, then
        // "#".
        assertEquals("+1 (555) 010-0199,1234 5678#", info.dialString);
        // Only digits are kept: "+1 (555) 010-0199" becomes "15550100199".
        assertEquals("15550100199", info.primaryNumber.digits);
        assertEquals("0", info.primaryNumber.code);
        // The lists are read in parallel: the third number has no label code and is dropped.
        assertEquals(2, info.numbers.size());
        assertEquals("US Toll Free", info.numbers.get(0).label);
        assertEquals("UK Toll Free", info.numbers.get(1).label);
        // Each entry of the code list gets its own type, and the selected accessCode is expected
        // to be the type-2 one.
        assertEquals(1, info.accessCodes.get(0).type);
        assertEquals(2, info.accessCodes.get(1).type);
        assertEquals(2, info.accessCode.type);
    }

    @Test
    public void missingRequiredPartsGiveAnEmptyResult() {
        // With no number or label lists, the result has no primary number and no numbers, but it
        // is still built.
        BbmcInfo noLists = BbmcParser.parse("{\"PD\":{\"PN\":\"5550100\",\"AC\":\"42\"},\"ED\":{}}");
        assertNull(noLists.primaryNumber);
        assertEquals(0, noLists.numbers.size());
        // Empty input returns a result with a null dial string rather than throwing.
        assertNull(BbmcParser.parse("").dialString);

        // Without a code list, the primary access code is the only one.
        BbmcInfo noCodes = BbmcParser.parse("{\"PD\":{\"PN\":\"5550100\",\"AC\":\"42\"},\"ED\":{},\"NL\":[],\"LL\":[]}");
        assertEquals(1, noCodes.accessCodes.size());
        assertEquals("42", noCodes.accessCodes.get(0).text);
    }

    @Test
    public void dialStringPausesBeforeDigitCodesAndMapsPauseAndWaitLetters() {
        // A plain digit code gets a comma pause, a leading "p" is replaced by that comma, and a
        // leading "w" becomes ";", the standard wait character.
        assertEquals("5550100,1234#", BbmcParser.buildDialString("5550100", "1234"));
        assertEquals("5550100,1234#", BbmcParser.buildDialString("5550100", "p1234"));
        assertEquals("5550100;99#", BbmcParser.buildDialString("5550100", "w99"));
        // A code that starts with "#" is appended directly, with no separator and no trailing "#".
        assertEquals("5550100#0", BbmcParser.buildDialString("5550100", "#0"));
    }
}
