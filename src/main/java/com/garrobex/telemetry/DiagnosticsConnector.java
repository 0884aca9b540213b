/*
 * Connects to the diagnostics service and forwards events to it. bind first asks
 * DiagnosticServiceWrapper for the service directly and, if that yields nothing, starts an
 * asynchronous bindService whose callbacks later set or clear the service and the bound flag. send
 * reads the "cmds", "euid" and "details" attributes of an event. It then either appends commands
 * to an existing session through queryState or opens a new session through createSession. Until
 * bound is true, send returns BIND_TO_SERVICE_ERROR, which covers the gap between an asynchronous
 * bind and its connection callback.
 */
package com.garrobex.telemetry;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.garrobex.diagnostics.DiagnosticServiceWrapper;
import com.garrobex.diagnostics.IDiagnosticService;

import java.util.ArrayList;
import java.util.List;

class DiagnosticsConnector extends ContextWrapper {

    /**
     * Set by a successful direct lookup in bind or by onServiceConnected, and cleared on
     * disconnect; send refuses every event while it is false.
     */
    private boolean bound = false;
    private IDiagnosticService service = null;

    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            DdtLog.info("apiDDT", "onServiceConnected");
            // A service already obtained, for instance by the direct lookup in bind, is kept
            // rather than replaced.
            if (service == null) {
                service = IDiagnosticService.Stub.asInterface(boundService);
                bound = true;
                DdtLog.info("apiDDT", "Diagnostics app service bound");
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            DdtLog.info("apiDDT", "onServiceDisconnected");
            service = null;
            bound = false;
        }
    };

    DiagnosticsConnector(final Context context) {
        super(context);
    }

    public boolean bind() {
        // Stays true when bindService is only requested, so true does not mean the service is
        // connected yet; it turns false only when bindService throws.
        boolean result = true;


        try {
            service = DiagnosticServiceWrapper.getService();
        } catch (Exception e) {
            DdtLog.error("apiDDT", e.toString());
            // fall back to binding to the service below
        }

        if (service != null) {
            bound = true;
        } else {
            try {
                // Binding completes later on the connection callback, so bound is still false when
                // bind returns along this path.
                bindService(createServiceIntent(), connection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                DdtLog.error("apiDDT", e.toString());
                result = false;
            }
        }

        return result;
    }


    /**
     * Sends the event to the diagnostics service. An event with an "euid" attribute appends its
     * commands to that session; otherwise a new session is created and its id is set as the
     * description of the result.
     */
    public ResultCode send(TelemetryEvent event) {
        ResultCode result;
        if (event == null) {
            DdtLog.error("apiDDT", "Event is null");
            result = ResultCode.EVENT_DATA_ERROR;
        } else if (!bound) {
            DdtLog.error("apiDDT", "Diagnostics service is not bound");
            result = ResultCode.BIND_TO_SERVICE_ERROR;
        } else {

            String cmds = null;
            // The "cmds" attribute must be a String; any other type fails the whole event with
            // EVENT_DATA_ERROR.
            Object value = event.getAttribute("cmds");
            if (value != null) {
                try {
                    cmds = (String) value;
                } catch (ClassCastException e) {
                    DdtLog.error("apiDDT", e.toString());
                    return ResultCode.EVENT_DATA_ERROR;
                }
            }

            // A separate flag is used because an euid of 0 is still a valid request to append to a
            // session.
            int euidPresent = 0;
            long euid = 0;
            value = event.getAttribute("euid");
            if (value != null) {
                try {
                    // Unboxing requires a Long: an euid stored as Integer 5 throws
                    // ClassCastException here and yields EVENT_DATA_ERROR.
                    euid = (Long) value;
                    euidPresent = 1;
                } catch (ClassCastException e) {
                    DdtLog.error("apiDDT", e.toString());
                    return ResultCode.EVENT_DATA_ERROR;
                }
            }


            if (euidPresent == 1) {
                // Appending to a session needs commands, so an euid without "cmds" is rejected.
                if (cmds == null) {
                    DdtLog.error("apiDDT", "Missing command for append data");
                    result = ResultCode.EVENT_DATA_ERROR;
                } else {
                    try {
                        // Only -1 from queryState is treated as failure; any other return counts
                        // as success.
                        if (service.queryState(euid, cmds) == -1) {
                            DdtLog.error("apiDDT", "Failed to append diagnostics event");
                            result = ResultCode.SEND_EVENT_ERROR;
                        } else {
                            result = ResultCode.NO_ERROR;
                        }
                    } catch (RemoteException e) {
                        DdtLog.error("apiDDT", e.toString());
                        result = ResultCode.SEND_REMOTE_EXCEPTION_ERROR;
                    } catch (SecurityException securityException) {
                        DdtLog.error("apiDDT", securityException.toString());
                        result = ResultCode.SEND_SECURITY_EXCEPTION_ERROR;
                    } catch (Exception e) {
                        DdtLog.error("apiDDT", e.toString());
                        result = ResultCode.SEND_EVENT_ERROR;
                    }
                }
            } else {

                // All four detail values default to zero when the event has no "details"
                // attribute.
                int d0 = 0;
                int d1 = 0;
                int d2 = 0;
                int d3 = 0;
                value = event.getAttribute("details");
                if (value != null) {
                    List<Integer> details;
                    try {
                        // The cast checks only that the value is an ArrayList; the element types
                        // are not checked at this point.
                        details = (ArrayList<Integer>) value;
                    } catch (ClassCastException e) {
                        DdtLog.error("apiDDT", "Unsupported list format, use ArrayList<Integer>");
                        return ResultCode.EVENT_DATA_ERROR;
                    }
                    // A non-empty list is read at indexes 0 to 3, so it must hold at least four
                    // entries.
                    if (!details.isEmpty()) {
                        d0 = details.get(0);
                        d1 = details.get(1);
                        d2 = details.get(2);
                        d3 = details.get(3);
                    }
                }


                try {
                    // Passes the id with its flag bits stripped, this application's package name
                    // and cmds, which may be null here.
                    long euidSession = service.createSession(event.getId(), d0, d1, d2, d3, getApplicationInfo().packageName, cmds);

                    // A session id of 0 means no session was created.
                    if (euidSession == 0) {
                        DdtLog.error("apiDDT", "Failed to send diagnostics event");
                        result = ResultCode.SEND_EVENT_ERROR;
                    } else {
                        result = ResultCode.NO_ERROR;
                        // The new session id is returned through the description, e.g. session 42
                        // makes the description "42".
                        result.setDescription(Long.toString(euidSession));
                    }
                } catch (RemoteException e) {
                    DdtLog.error("apiDDT", e.toString());
                    result = ResultCode.SEND_REMOTE_EXCEPTION_ERROR;
                } catch (SecurityException securityException) {
                    DdtLog.error("apiDDT", securityException.toString());
                    result = ResultCode.SEND_SECURITY_EXCEPTION_ERROR;
                } catch (Exception e) {
                    DdtLog.error("apiDDT", e.toString());
                    result = ResultCode.SEND_EVENT_ERROR;
                }
            }
        }
        return result;
    }

    private Intent createServiceIntent() {
        Intent bindIntent = new Intent();
        final ComponentName cn = new ComponentName("com.garrobex.infrastructure", "com.garrobex.ddt.diagnostics.DiagnosticsService");
        bindIntent.setComponent(cn);
        // Lets the intent reach the diagnostics package even when that package is in the stopped
        // state.
        bindIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        return bindIntent;
    }
}
