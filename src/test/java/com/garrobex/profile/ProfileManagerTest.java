/*
 * Exercises ProfileManager.startService across user profiles under Robolectric. The test adds a
 * work profile to the user manager. It registers a provider under the HybridAgentStandIn authority
 * that answers every call with an enabled cross-profile state. It then binds a HybridAgentStub,
 * which records the service intents it is asked to start, as the agent service of the
 * infrastructure package. Finally it asks for a service in the work profile, runs the main looper,
 * and expects the agent to have received exactly one intent, for that component. releaseAgent
 * undoes the connection and the state after each test.
 */
package com.garrobex.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;

import com.garrobex.hybridagent.HybridAgent;
import com.garrobex.hybridagentclient.CrossProfileState;
import com.garrobex.stubs.HybridAgentStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/** Calls into the app's other profile, through the infrastructure's hybrid agent (ProfileManager). */
@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

    @After
    public void releaseAgent() {
        // The connector and the cross-profile state are shared by the whole process.
        ProfileServiceConnector.instance.onDisconnected();
        ProfileManager.resetCrossProfileState();
    }

    @Test
    public void serviceStartedInTheOtherProfileIsStartedThere() {
        final Application app = RuntimeEnvironment.getApplication();
        // addUserProfile returns the new profile's serial number, which
        // ProfileValue.fromSerialNumber turns into the target profile below.
        final long work = Shadows.shadowOf(app.getSystemService(UserManager.class)).addUserProfile(UserHandle.of(10));
        ProfileManager.resetCrossProfileState();
        ShadowContentResolver.registerProviderInternal(HybridAgentStandIn.AUTHORITY, new HybridAgentStandIn() {
            @Override
            public Bundle call(String method, String arg, Bundle extras) {
                final Bundle reply = new Bundle();
                reply.putSerializable("com.garrobex.HybridAgent.getCrossProfileState.result", CrossProfileState.ENABLED);
                return reply;
            }
        });
        final List<Intent> started = new ArrayList<>();
        final HybridAgent.HybridAgentStub agent = new HybridAgent.HybridAgentStub() {
            // The other agent methods do nothing or echo the intent's component, and
            // canHandleIntent accepts everything, so only startRemoteService leaves a trace in
            // started.
            public void startRemoteActivity(Intent intent, int userId, int calleeUid) { }
            public void startRemoteService(Intent intent, int userId, int calleeUid) { started.add(intent); }
            public void sendRemoteIntent(Intent intent, int userId, int calleeUid, String permission) { }
            public void startRemoteActivityForResult(Intent intent, int userId, int calleeUid) { }
            public IBinder openChannel(Intent intent, int userId, IBinder token, int calleeUid) { return null; }
            public void closeChannel(IBinder remote, IBinder local, int calleeUid) { }
            public ComponentName resolveComponentLegacy(Intent intent, int userId, int calleeUid) { return intent.getComponent(); }
            public ComponentName resolveComponent(Intent intent, int userId, int calleeUid) { return intent.getComponent(); }
            public boolean canHandleIntent(Intent intent, int userId, int calleeUid) { return true; }
        };
        // Binding with the agent client action in the infrastructure package now hands back this
        // stub as the service binder.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent("com.garrobex.hybridagent.client.service").setPackage("com.garrobex.infrastructure"),
            new ComponentName("com.garrobex.infrastructure", "com.garrobex.hybridagent.HybridAgentService"), agent);

        final Intent sync = new Intent().setComponent(new ComponentName(app, "com.garrobex.calendar.SomeService"));
        // The main looper is run before the recorded intents are counted, so any work the call
        // posts to the main thread also takes place first.
        assertTrue(ProfileManager.startService(app, ProfileValue.fromSerialNumber(work), sync));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, started.size());
        assertEquals(sync.getComponent(), started.get(0).getComponent());
    }
}
