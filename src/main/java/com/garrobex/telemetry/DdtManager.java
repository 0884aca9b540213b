package com.garrobex.telemetry;

import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;

import com.garrobex.diagnostics.telemetry.profile.ProfileUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Static facade holding one diagnostics connector and per-user telemetry agents. Every public
 * entry point is synchronized on the class, so calls run one at a time.
 */
public final class DdtManager {

    private static DiagnosticsConnector diagnosticsClient = null;
    private static Context context = null;
    // maps a user id to its telemetry agent
    private static Map<Integer, TelemetryAgent> agents = new HashMap<Integer, TelemetryAgent>();
    private static boolean managed;
    private static String buildType = "unknown";


    /**
     * Initialize the DdtManager for either a managed (or unmanaged) telemetry client.
     *
     * Managed clients register a telemetry agent for the default user in addition to
     * binding to diagnostics.
     *
     * @param ctx the context of the application initializing the manager
     * @param bIsManaged whether the client is a managed telemetry client
     * @return boolean true if if no error occurred
     */
    public static synchronized boolean initialize(final Context ctx, boolean bIsManaged) {

        if (ctx == null) {
            throw new NullPointerException("Context must not be null");
        }

        // Until this runs buildType stays "unknown", so isDebugBuild returns false and DdtLog
        // falls back to per-tag log levels.
        buildType = Build.TYPE;

        // only do the partial clean out of stuff and fall through to re-init
        if (context != null) {
            DdtLog.info("apiDDT", "Re-initializing, cleanup first");
            // shutdown stops and removes every agent and clears context. The previous diagnostics
            // connector is replaced below.
            shutdown();
        }

        context = ctx;
        managed = bIsManaged;

        boolean retVal = true;

        // bind to diagnostics - both a unmanaged and managed profile will have diagnostics use this
        // connector
        diagnosticsClient = new DiagnosticsConnector(context);

        // if managed, also start and bind the telemetry agent for the default user
        if (bIsManaged) {
            TelemetryAgent defaultHander = new TelemetryAgent(context);
            defaultHander.start();

            // Integer.MAX_VALUE is the key for the default user's agent. sendEvent(event) and
            // isTelemetryEnabled look it up under this key.
            agents.put(Integer.MAX_VALUE, defaultHander);

            // The non-short-circuit | makes both bind calls run. The result is true when either of
            // them reports success.
            retVal = defaultHander.bind() | diagnosticsClient.bind();
        }
        else {
            // only bind to diagnostics
            retVal = diagnosticsClient.bind();
        }

        return retVal;
    }

    /**
     * Initialize the DdtManager for a managed telemetry client.
     *
     * Calls {@link #initialize(Context, boolean)}
     *
     * @param ctx the context of the application initializing the manager
     * @return boolean true if if no error occurred
     */
    @SuppressWarnings("unused")
    public static synchronized boolean initializeManaged(final Context ctx) {
        return initialize(ctx, true);
    }

    /**
     * True only on userdebug or eng builds, compared case-insensitively.
     */
    protected static boolean isDebugBuild() {
        return ("userdebug".equalsIgnoreCase(buildType) || "eng".equalsIgnoreCase(buildType));
    }

    /**
     * Shutdown the telemetry manager
     */
    public static synchronized void shutdown() {

        DdtLog.info("apiDDT", "Shutting down apiDDT");

        // shutdown all agents we have created - ie, those managed by this app

        Iterator<Integer> it = agents.keySet().iterator();
        while (it.hasNext()) {
            TelemetryAgent agent = agents.get(it.next());
            agent.stop();
            it.remove(); // prevents ConcurrentModificationException
        }

        // A null context marks the manager as uninitialized. The next initialize then skips
        // cleanup, and isTelemetryEnabled returns false.
        context = null;
    }


    /**
     * Sends a telemetry/diagnostic event synchronously
     *
     * @param event TelemetryEvent
     * @return {@link ResultCode}
     */
    public static synchronized ResultCode sendEvent(TelemetryEvent event) throws RemoteException {
        return sendEventForUser(event, Integer.MAX_VALUE);
    }

    /**
     * Sends a telemetry/diagnostic event synchronously to the specified user
     *
     * @param event TelemetryEvent
     * @param targetUser The user to target the event to
     * @return {@link ResultCode}
     */
     public static synchronized ResultCode sendEvent(TelemetryEvent event, UserHandle targetUser) throws RemoteException {
        // The handle's hashCode is the key looked up in agents.
        return sendEventForUser(event, targetUser.hashCode());
     }



    private static ResultCode dataErrorResult() {
        DdtLog.info("apiDDT",
                "Event is null. " + ResultCode.EVENT_DATA_ERROR.getDescription());
        return ResultCode.EVENT_DATA_ERROR;
    }

    /**
     * Only logs. It never blocks the send, and sendEventForUser checks the handlers again itself.
     */
    private static void checkHandlers(int targetUser) {

        // Log an error for each handler that has not been set up
        if (agents == null || agents.get(targetUser) == null) {
            DdtLog.error("apiDDT",
                    "Telemetry " + ResultCode.EVENT_HANDLER_ERROR.getDescription() + " userId: " + targetUser);
        }
        if (diagnosticsClient == null) {
            DdtLog.error("apiDDT",
                    "Diagnostics " + ResultCode.EVENT_HANDLER_ERROR.getDescription());
        }
    }

    private static ResultCode sendTelemetry(TelemetryAgent telemetryHandler, TelemetryEvent event) {

        ResultCode result = ResultCode.NO_ERROR;
        // Replaces the result's destination set with TELEMETRY alone.
        result.addDestination(ResultCode.Destination.TELEMETRY);

        // Unmanaged clients skip the consent check. The short-circuit also matters because
        // isTelemetryEnabled throws when the client is not managed.
        if (!managed || isTelemetryEnabled()) {
            result = telemetryHandler.send(event);
            if (result.isError()) {
                DdtLog.error("apiDDT", "Failed to send Telemetry Event - " + result.getDescription());
                result.addDestination(ResultCode.Destination.TELEMETRY);
            }
        }
        else if (managed) {
            // Reached only for managed clients whose consent check returned false.
            result = ResultCode.TELEMETRY_CONSENT_NOT_GRANTED;
            DdtLog.debug("apiDDT", "Telemetry Event not sent - " + result.getDescription());
            result.addDestination(ResultCode.Destination.TELEMETRY);
        }

        return result;
    }

    private static ResultCode sendDiagnostics(TelemetryEvent event) {
        ResultCode result = ResultCode.NO_ERROR;
        // Any Throwable from the connector becomes SEND_EVENT_ERROR, so a failing diagnostics send
        // never propagates to the caller.
        try {
            result = diagnosticsClient.send(event);
        }
        catch (Throwable t) {
            DdtLog.error("apiDDT", "Failed to send dianostics event" + t.toString());
            result = ResultCode.SEND_EVENT_ERROR;
        }

        if (result.isError()) {
            DdtLog.error("apiDDT",
                    "Failed to send dianostics event" + result.getDescription());
            result.addDestination(ResultCode.Destination.DIAGNOSTICS);
        }
        else {
            DdtLog.info("apiDDT", "Done send diag event creator id " + event.getCreatorId());
        }

        return result;
    }

    /**
     * Telemetry goes first. An authorization failure or a telemetry error returns at once, and the
     * diagnostics part is not attempted. For an event flagged for both, a successful run returns
     * the diagnostics result.
     */
    private static synchronized ResultCode sendEventForUser(TelemetryEvent event, int
            targetUser) {

        ResultCode result = ResultCode.NO_ERROR;
        if (event == null) {
            result = dataErrorResult();
        }
        else {
            // do some basic checking on the handlers -- just logs errors if a handler is null
            checkHandlers(targetUser);

            // track if valid event was sent
            boolean sent = false;

            TelemetryAgent telemetryAgent = agents == null ? null : agents.get(targetUser);

            if (telemetryAgent != null && event.isTelemetryEvent()) {

                // Authorization is only checked for telemetry events
                if (!telemetryAgent.isAuthorized()) {
                    DdtLog.error("apiDDT", "Not authorized to send telemetry events");
                    return ResultCode.SEND_SECURITY_EXCEPTION_ERROR;
                }
                result = sendTelemetry(telemetryAgent, event);
                if (result.isError()) {
                    return result;
                }
                sent = true;
            }
            if (diagnosticsClient != null && event.isDiagnosticsEvent()) {
                result = sendDiagnostics(event);
                if (result.isError()) {
                    return result;
                } else {
                    sent = true;
                }
            }

            // Also reached when the matching handler is missing, e.g. a telemetry-only event for a
            // user without an agent, or an event with neither flag bit set.
            if (!sent) {
                // handle case where event doesn't match telemetry or diagnostics
                result = ResultCode.EVENT_DATA_ERROR;
                DdtLog.info("apiDDT",
                        "Event was not a valid handled Event: " + result.getDescription());
            }
        }

        return result;
    }

    /**
     * Checked if the telemetry consent has been accepted
     *
     * @return boolean
     * @throws IllegalStateException if the manager was not initialized for a managed client
     */
    public static synchronized boolean isTelemetryEnabled() {

        boolean telemetryEnabled = false;

        // Consent is only tracked by managed clients, which own the default-user agent.
        if (!managed) {
            throw new IllegalStateException("API only available for managed telemetry agents");
        }

        // Returns false rather than throwing when called before initialize or after shutdown.
        if (context == null) {
            // safty net for situations where we access status w/o initializing the DDT
            DdtLog.info("apiDDT", "init DDT to query status");
        } else {

            final TelemetryAgent defaultHandler = agents == null ? null : agents.get(Integer.MAX_VALUE);
            if (defaultHandler != null) {

                // A pending consent reads as disabled, whatever consent is stored.
                if (defaultHandler.isConsentPending()) {
                    telemetryEnabled = false;
                } else {

                    // A value of 1 makes work profiles require both user and managed consent. A
                    // missing setting reads as 0.
                    int consentAccessed = Settings.Secure.getInt(
                            context.getContentResolver(),
                            "bbry_telemetry_consent_accessed",
                            0);

                    // if a work profile and not accessed, report using managed consent
                    boolean workProfile = ProfileUtils.isManagedProfile(context);
                    if (workProfile) {
                        DdtLog.debug("apiDDT", "Checking if telemetry is enabled for a managed profile");
                        if (consentAccessed == 1) {
                            // App consent and managed consent
                            telemetryEnabled = defaultHandler.hasUserConsent() && defaultHandler.hasManagedConsent();
                        } else {
                            // Managed consent only
                            telemetryEnabled = defaultHandler.hasManagedConsent();
                        }
                    } else {
                        DdtLog.debug("apiDDT", "Checking if telemetry is enabled for an un-managed profile");
                        // if in a full profile use the normal user consent
                        telemetryEnabled = defaultHandler.hasUserConsent();
                    }
                }
            }
            else {
                // telemetryEnabled stays false here.
                DdtLog.error("apiDDT", "There is no agent for the DEFAULT_USER");
            }

            DdtLog.debug("apiDDT", "Telemetry enabled = " + telemetryEnabled);
        }

        return telemetryEnabled;
    }

}
