/*
 * Checks that a freshly built AnalyticsMeetingHistoryValue equals another one, and likewise for
 * AnalyticsContactValue. It also checks that two such equal rows collapse into one HashSet entry,
 * which only happens when hashCode agrees with equals for rows with no fields set.
 */
package com.garrobex.analytics.provider;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;

/** The analytics rows the app hands to the analytics provider. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsValuesTest {

    @Test
    public void equalRowsWithoutFieldsAreOneInAHashSet() {
        assertEquals(new AnalyticsMeetingHistoryValue(), new AnalyticsMeetingHistoryValue());
        assertEquals(1, new HashSet<>(List.of(new AnalyticsMeetingHistoryValue(), new AnalyticsMeetingHistoryValue())).size());
        assertEquals(new AnalyticsContactValue(), new AnalyticsContactValue());
        assertEquals(1, new HashSet<>(List.of(new AnalyticsContactValue(), new AnalyticsContactValue())).size());
    }
}
