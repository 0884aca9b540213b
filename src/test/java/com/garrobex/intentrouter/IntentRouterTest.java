/*
 * Checks the two paths of IntentRouter.route. An intent whose component is in this app's package
 * is started as a service directly. One aimed at the infrastructure package is not started; it is
 * carried as EXTRA_INTENT in a broadcast to that package's StartServiceReceiver.
 */
package com.garrobex.intentrouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class IntentRouterTest {

    @Test
    public void ownServicesStartDirectlyAndInfrastructureOnesGoThroughItsReceiver() {
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowApplication shadow = Shadows.shadowOf(app);
        // The shadow keeps started services and broadcasts across calls on the same application,
        // so both queues are emptied first; getNextStartedService and get(0) below then see only
        // this test's intents.
        shadow.clearStartedServices();
        shadow.clearBroadcastIntents();

        final Intent own = new Intent().setComponent(new ComponentName(app, "com.garrobex.calendar.SomeService"));
        IntentRouter.route(app, null, own);
        assertEquals(own, shadow.getNextStartedService());

        final Intent remote = new Intent().setComponent(
            new ComponentName("com.garrobex.infrastructure", "com.garrobex.email.Service"));
        IntentRouter.route(app, null, remote);
        // Nothing new is started for the remote component; it is reached only through the
        // broadcast read next.
        assertNull(shadow.getNextStartedService());
        final Intent sent = shadow.getBroadcastIntents().get(0);
        assertEquals("com.garrobex.infrastructure.receiver.StartServiceReceiver", sent.getComponent().getClassName());
        assertEquals(remote, sent.getParcelableExtra(Intent.EXTRA_INTENT));
    }
}
