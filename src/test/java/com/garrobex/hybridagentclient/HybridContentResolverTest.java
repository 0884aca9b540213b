/*
 * Checks that the cross-profile state is read from the hybrid agent's provider. It is UNKNOWN
 * while no provider is registered and DISABLED once Hosts.register() installs one, and that
 * provider also reports a named component as not enabled across profiles.
 */
package com.garrobex.hybridagentclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ComponentName;
import android.content.Context;

import com.garrobex.stubs.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HybridContentResolverTest {

    @Test
    public void crossProfileStateComesFromTheAgentAndIsUnknownWithoutIt() {
        final Context context = RuntimeEnvironment.getApplication();
        // Called before Hosts.register(), so no provider is there to answer the query.
        assertEquals(CrossProfileState.UNKNOWN, HybridContentResolver.getCrossProfileState(10, context, 0));

        Hosts.register();
        assertEquals(CrossProfileState.DISABLED, HybridContentResolver.getCrossProfileState(10, context, 0));
        assertFalse(HybridContentResolver.isCrossProfilePackageEnabled(context,
            new ComponentName(context, "x.Y"), 10, 0));
    }
}
