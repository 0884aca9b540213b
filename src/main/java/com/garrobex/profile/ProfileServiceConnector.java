/*
 * Forwards service starts, activity launches, component lookups and service bindings to another
 * profile through one shared HybridClientProxy held by a single instance. Each public call wraps
 * its arguments in a Request. If the proxy has already reported a connection, the request is
 * delivered at once. Otherwise it is queued in a list for its kind, ensureConnected creates the
 * proxy, and onServiceConnected later drains the queues. Every delivery resolves the target user
 * id and checks that cross-profile use is enabled before calling the proxy. Bound channels stay in
 * boundConnections until they are unbound or their binder dies; once that map empties, the proxy
 * is released and state is reset.
 */
package com.garrobex.profile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.hybridagentclient.BinderPair;
import com.garrobex.hybridagentclient.HybridClientProxy;
import com.garrobex.hybridagentclient.ServiceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides access to a handful of profile-targeted services in the infrastructure client.
 */
public class ProfileServiceConnector implements ServiceListener {

    /**
     * Sole instance; the constructor is private, so every caller shares the same queues, bindings
     * and proxy.
     */
    public static final ProfileServiceConnector instance = new ProfileServiceConnector();

    /**
     * Set by onServiceConnected and cleared on disconnect or when the last binding is released; it
     * decides whether a public call is delivered now or queued.
     */
    private boolean connected = false;
    /**
     * Created lazily by ensureConnected and set back to null in performUnbind once no bindings
     * remain; while it is null every deliver method does nothing.
     */
    private HybridClientProxy agentClient;
    /**
     * Requests made before the connection came up, one list per kind; onServiceConnected delivers
     * each list and then clears it.
     */
    private List<BoundConnection> pendingBinds = new ArrayList<BoundConnection>();
    private List<Request> pendingStops = new ArrayList<Request>();
    private List<Request> pendingStarts = new ArrayList<Request>();
    private List<Request> pendingChecks = new ArrayList<Request>();
    private List<Request> pendingResolves = new ArrayList<Request>();
    private List<Request> pendingQueries = new ArrayList<Request>();
    private List<Request> pendingVerifies = new ArrayList<Request>();
    private List<Request> pendingDispatches = new ArrayList<Request>();
    /**
     * Live channels keyed by BoundConnection. Request does not override equals, so keys match by
     * identity, and binding the same ServiceConnection twice yields two entries.
     */
    private Map<BoundConnection, BinderPair> boundConnections = new HashMap<BoundConnection, BinderPair>();

    /**
     * Holds one call's arguments so a queued call can be replayed after connecting. The shorter
     * constructors default requestCode to 0 and extras and tag to null.
     */
    private static class Request {

        public final Context mContext;
        public final ProfileValue profileValue;
        public final Intent intent;
        public final int requestCode;
        public final Bundle extras;
        public final String tag;

        public Request(Context context, ProfileValue pv, Intent intent) {
            this(context, pv, intent, 0, null, null);
        }
        public Request(Context context, ProfileValue pv, Intent intent, String tag) {
            this(context, pv, intent, 0, null, tag);
        }

        public Request(Context context, ProfileValue pv, Intent intent, int requestCode, Bundle extras) {
            this(context, pv, intent, requestCode, extras, null);
        }
        public Request(Context context, ProfileValue pv, Intent intent, int requestCode, Bundle extras, String tag) {
            mContext = context;
            profileValue = pv;
            this.intent = intent;
            this.requestCode = requestCode;
            this.extras = extras;
            this.tag = tag;
        }
    }

    /**
     * Request that also carries the caller's ServiceConnection, which receives the connect and
     * disconnect callbacks from bindConnection and performUnbind.
     */
    private static class BoundConnection extends Request {
        public final ServiceConnection connection;
        /**
         * Set only after linkToDeath succeeds, so it stays null when linking failed and
         * unlinkDeathRecipient then skips the unlink.
         */
        public IBinder.DeathRecipient deathRecipient;

        public BoundConnection(Context context, ProfileValue pv, Intent intent, ServiceConnection connection) {
            super(context, pv, intent);
            this.connection = connection;
        }
    };

    private ProfileServiceConnector() {
        // can't construct
    }

    /**
     * Protected so a subclass can change the cross-profile gate; every deliver method and
     * bindConnection consult it before using the proxy.
     */
    protected boolean isEnabled(Context context) {
        return ProfileManager.isCrossProfileEnabled(context);
    }

    /**
     * Drains the queues in a fixed order: stops, starts, dispatches, legacy queries, resolves,
     * checks, verifies, then binds. Results of the lookup deliveries are not used here. An
     * exception from any delivery ends the pass and is only logged.
     */
    @Override
    public synchronized void onServiceConnected() {
        connected = true;

        try {
            // execute pending stops
            for (Request r : pendingStops) {
                deliverStop(r);
            }
            pendingStops.clear();

            // execute pending starts
            for (Request r : pendingStarts) {
                deliverStart(r);
            }
            pendingStarts.clear();

            // execute pending activity dispatches
            for (Request r : pendingDispatches) {
                deliverDispatch(r);
            }
            pendingDispatches.clear();

            // query pending activity resolutions
            for (Request r : pendingQueries) {
                deliverResolveLegacy(r);
            }
            pendingQueries.clear();

            // resolve pending activities
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                for (Request r : pendingResolves) {
                    deliverResolve(r);
                }

                pendingResolves.clear();
            }

            // check pending activities
            for (Request r : pendingChecks) {
                deliverCheck(r);
            }

            pendingChecks.clear();

            // check pending activities
            for (Request r : pendingVerifies) {
                deliverCanHandle(r);
            }

            pendingVerifies.clear();

            // process pending binds
            for (BoundConnection connection : pendingBinds) {
                bindConnection(connection);
            }

            pendingBinds.clear();
        } catch (Exception e) {
            Log.w("PSC", e.toString());
        }
    }

    /**
     * Passing null for both filters makes performUnbind close every binding, which empties the map
     * and so also releases the proxy.
     */
    @Override
    public synchronized void onDisconnected() {
        connected = false;
        performUnbind(null, null);
    }

    /**
     * A non-empty tag makes deliverStart send the intent with sendRemoteIntent instead of starting
     * it as a service.
     */
    public synchronized void startService(Context context, ProfileValue profileValue, Intent intent, String tag) {
        Request r = new Request(context, profileValue, intent, tag);
        if (connected) {
            deliverStart(r);
        } else {
            pendingStarts.add(r);
            // Creates the proxy only if none exists; the queued request runs when
            // onServiceConnected is called.
            ensureConnected(context);
        }
    }

    /**
     * Does nothing without a proxy; the other deliver methods below follow the same shape.
     */
    private void deliverStart(Request r) {
        if (agentClient != null) {
            int userId = ProfileManager.getUserId(r.mContext, r.profileValue);
            int uid = Binder.getCallingUid();
            // A user id of -1 means the profile could not be mapped to a user, so the call is
            // skipped silently, as it is when cross-profile use is disabled.
            if (userId != -1 && isEnabled(r.mContext)) {
                try {
                    if (TextUtils.isEmpty(r.tag)) {
                        agentClient.startRemoteService(r.intent, userId, uid);
                    } else {
                        agentClient.sendRemoteIntent(r.intent, userId, uid, r.tag);
                    }
                } catch (SecurityException e) {
                    // service can't be started
                }
            }
        }
    }

    /**
     * Queued as a stop, so it is replayed before any queued starts.
     */
    public synchronized void stopService(Context context, ProfileValue profileValue, Intent intent) {
        Request r = new Request(context, profileValue, intent);
        if (connected) {
            deliverStop(r);
        } else {
            pendingStops.add(r);
            ensureConnected(context);
        }
    }

    private void deliverStop(Request r) {
        if (agentClient != null) {
            int userId = ProfileManager.getUserId(r.mContext, r.profileValue);
            int uid = Binder.getCallingUid();
            if (userId != -1 && isEnabled(r.mContext)) {
                try {
                    agentClient.startRemoteActivity(r.intent, userId, uid);
                } catch (SecurityException e) {
                    // service can't be stopped
                }
            }
        }
    }

    /**
     * options travel in Request.extras.
     */
    public synchronized void dispatchWithExtras(Context context, ProfileValue profileValue, Intent intent, int requestCode, Bundle options) {
        Request r = new Request(context, profileValue, intent, requestCode, options);
        if (connected) {
            deliverDispatch(r);
        } else {
            pendingDispatches.add(r);
            ensureConnected(context);
        }
    }

    /**
     * The target user id only decides whether to proceed; the proxy call itself receives the
     * result dispatcher, request code, extras and calling uid.
     */
    private void deliverDispatch(Request r) {
        if (agentClient != null) {
            int userId = ProfileManager.getUserId(r.mContext, r.profileValue);
            int uid = Binder.getCallingUid();
            if (userId != -1 && isEnabled(r.mContext)) {
                try {
                    // A new dispatcher is built for each launch from the request's own context.
                    ActivityResultDispatcher dispatcher = new ActivityResultDispatcher(r.mContext);
                    agentClient.startRemoteActivityForResult(dispatcher, r.intent, r.requestCode, r.extras, uid);
                } catch (SecurityException e) {
                    // activity can't be started
                }
            }
        }
    }

    /**
     * When connected, reports whether the legacy lookup found a component. Otherwise the lookup is
     * queued, and the return value only says whether a proxy exists, not whether a component was
     * found.
     */
    @Deprecated
    public synchronized boolean hasComponent(Context context, ProfileValue profileValue, Intent intent) {
        Request r = new Request(context, profileValue, intent);
        if (connected) {
            ComponentName name = deliverResolveLegacy(r);
            return name != null;
        } else {
            pendingQueries.add(r);
            return ensureConnected(context);
        }
    }

    /**
     * Returns null when there is no proxy, the user id is -1, cross-profile use is off, or the
     * proxy throws SecurityException.
     */
    private ComponentName deliverResolveLegacy(Request r) {
        ComponentName name = null;
        if (agentClient != null) {
            int userId = ProfileManager.getUserId(r.mContext, r.profileValue);
            int uid = Binder.getCallingUid();
            if (userId != -1 && isEnabled(r.mContext)) {
                try {
                    name = agentClient.resolveComponentLegacy(r.intent, userId, uid);
                } catch (SecurityException e) {
                    // service can't be resolve
                }
            }
        }
        return name;
    }

    /**
     * Same gating as deliverResolveLegacy but calls resolveComponent; queued resolves only reach
     * it on Android O and above.
     */
    private ComponentName deliverResolve(Request r) {
        ComponentName name = null;
        if (agentClient != null) {
            int userId = ProfileManager.getUserId(r.mContext, r.profileValue);
            int uid = Binder.getCallingUid();
            if (userId != -1 && isEnabled(r.mContext)) {
                try {
                    name = agentClient.resolveComponent(r.intent, userId, uid);
                } catch (SecurityException e) {
                    // service can't be resolve
                }
            }
        }
        return name;
    }

    /**
     * False unless the proxy confirms; every failure path, including SecurityException, yields
     * false.
     */
    private boolean deliverCheck(Request r) {
        boolean can = false;
        if (agentClient != null) {
            int userId = ProfileManager.getUserId(r.mContext, r.profileValue);
            int uid = Binder.getCallingUid();
            if (userId != -1 && isEnabled(r.mContext)) {
                try {
                    can = agentClient.supportsRemoteStart(r.intent, userId, uid);
                } catch (SecurityException e) {
                    // service can't be resolve
                }
            }
        }
        return can;
    }
    /**
     * Same pattern as deliverCheck, asking canHandleIntent instead.
     */
    private boolean deliverCanHandle(Request r) {
        boolean can = false;
        if (agentClient != null) {
            int userId = ProfileManager.getUserId(r.mContext, r.profileValue);
            int uid = Binder.getCallingUid();
            if (userId != -1 && isEnabled(r.mContext)) {
                try {
                    can = agentClient.canHandleIntent(r.intent, userId, uid);
                } catch (SecurityException e) {
                    // service can't be resolve
                }
            }
        }
        return can;
    }

    /**
     * Returns true when bound immediately. When queued, the result only reflects whether a proxy
     * exists, and the ServiceConnection hears back later through bindConnection.
     */
    public synchronized boolean bindService(Context context, ProfileValue profileValue, Intent intent,
                                            ServiceConnection serviceConnection) {
        BoundConnection connection = new BoundConnection(context, profileValue, intent, serviceConnection);
        if (connected) {
            bindConnection(connection);
            return true;
        } else {
            pendingBinds.add(connection);
            return ensureConnected(context);
        }
    }

    /**
     * A failed createClient leaves the proxy null and returns false; the request stays queued, and
     * the next public call tries to create the proxy again.
     */
    private boolean ensureConnected(Context context) {
        if (agentClient == null) {
            agentClient = createClient(context);
        }
        return agentClient != null;
    }

    /**
     * Returns null when the proxy constructor throws RemoteException; passing this registers the
     * connector as the proxy's ServiceListener.
     */
    protected HybridClientProxy createClient(Context context) {
        HybridClientProxy proxy = null;
        try {
            proxy = new HybridClientProxy(context, this);
        } catch (RemoteException e) {
            // failed to connect to the infra
        }
        return proxy;
    }

    /**
     * Opens a channel for the request. On success, the first binder of the returned pair goes to
     * the caller's onServiceConnected and the pair is recorded. A disabled profile, a user id of
     * -1 or a null pair is reported through onServiceDisconnected instead.
     */
    private void bindConnection(final BoundConnection connection) {
        int userId = ProfileManager.getUserId(connection.mContext, connection.profileValue);
        int uid = Binder.getCallingUid();
        // The name given to the callbacks comes from the intent and is null for an implicit
        // intent.
        ComponentName name = connection.intent.getComponent();
        if (userId != -1 && isEnabled(connection.mContext)) {
            BinderPair pair = null;
            try {
                pair = agentClient.openChannel(connection.intent, userId, uid);
            } catch (SecurityException e) {
                // service can't be resolve
            }
            if (pair != null) {
                IBinder binder = pair.getFirst();
                // The caller is notified before the death link is attempted, so a failed link
                // still leaves a usable binding, only without automatic cleanup.
                connection.connection.onServiceConnected(name, binder);
                try {
                    final BoundConnection boundConnection = connection;
                    // When the remote binder dies, this unbinds every entry with the same profile
                    // serial number and the same ServiceConnection, through the synchronized
                    // public path.
                    IBinder.DeathRecipient deathRecipient = () -> unbindService(boundConnection.profileValue, boundConnection.connection);
                    binder.linkToDeath(deathRecipient, 0);
                    connection.deathRecipient = deathRecipient;
                } catch (RemoteException e) {
                    Log.e("PSC", "failed to link to binder death", e);
                }
                // Recorded whether or not linking succeeded, so performUnbind can later close the
                // channel.
                boundConnections.put(connection, pair);
            } else {
                connection.connection.onServiceDisconnected(name);
            }
        } else {
            connection.connection.onServiceDisconnected(name);
        }
    }

    /**
     * Both arguments must be non-null; the null-as-wildcard form of performUnbind is only reached
     * from onDisconnected.
     */
    public synchronized void unbindService(ProfileValue profileValue, ServiceConnection serviceConnection) {
        if (profileValue != null && serviceConnection != null) {
            performUnbind(profileValue, serviceConnection);
        }
    }

    /**
     * A null profileValue matches any profile and a null serviceConnection matches any connection.
     * Example: with one binding each for profiles 1 and 2, unbinding profile 1 removes one entry
     * and keeps the proxy; unbinding profile 2 then empties the map and releases it.
     */
    private void performUnbind(ProfileValue profileValue, ServiceConnection serviceConnection) {
        if (agentClient != null) {
            // weed out bindings for the specified profile (or all)
            Iterator<Map.Entry<BoundConnection, BinderPair>> iter = boundConnections.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<BoundConnection, BinderPair> entry = iter.next();
                BoundConnection key = entry.getKey();
                // Profiles are matched by serialNumber compared with ==, and connections by
                // reference.
                if ((profileValue == null || key.profileValue.serialNumber == profileValue.serialNumber) &&
                        (serviceConnection == null || key.connection == serviceConnection)) {
                    // shut down connection to this profile
                    BinderPair value = entry.getValue();
                    // Unlinking before closing means the death recipient no longer fires for this
                    // binder.
                    unlinkDeathRecipient(value.getFirst(), key);
                    try {
                        agentClient.closeChannel(value, Binder.getCallingUid());
                    } catch (SecurityException e) {
                        // service can't be resolved
                    }

                    // close the connection
                    key.connection.onServiceDisconnected(key.intent.getComponent());

                    // remove this entry
                    iter.remove();
                }
            }

            // Once nothing is bound, the proxy is unbound and dropped and cross-profile state is
            // reset, so the next request creates a new proxy and queues until it connects. This
            // also runs when no binding was ever made.
            if (boundConnections.isEmpty()) {
                try {
                    agentClient.unbind();
                } catch (SecurityException e) {
                    // service can't be resolved
                }
                agentClient = null;
                connected = false;
                ProfileManager.resetCrossProfileState();
            }
        }
    }

    /**
     * Skips binders whose link never succeeded, since deathRecipient is then null.
     */
    private void unlinkDeathRecipient(IBinder binder, BoundConnection connection) {
        if (binder != null && connection.deathRecipient != null) {
            binder.unlinkToDeath(connection.deathRecipient, 0);
        }
    }
}
