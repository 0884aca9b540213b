/*
 * Gives callers an IDiagnosticService that forwards each call to the system service registered as
 * "diagnostics", which it finds through ServiceManager. The binder proxy is cached in a static
 * field that every instance shares. Each forwarding method first calls ensureBound, which looks
 * the service up only while the cache is empty and throws RemoteException if it is still missing,
 * so a lookup that failed earlier is retried on the next call. getEnabledState is answered locally
 * and never reaches the service.
 */
package com.garrobex.diagnostics;

import android.content.Context;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.garrobex.security.DdtTokenChecker;

public class DiagnosticServiceWrapper implements IDiagnosticService {

    private static final String TAG = DiagnosticServiceWrapper.class.getName();

    /**
     * Once set, the cached proxy is kept for the life of the process, and nothing here clears it.
     */
    private static IDiagnosticService diagnosticService = null;
    private static Context mContext = null;
    private static String boundName = null;

    @Override
    public IBinder asBinder() {
        // Only reports the cached binder. Unlike the forwarding methods it never triggers a
        // lookup, so it returns null until some lookup has succeeded.
        if (isBound()) {
            return diagnosticService.asBinder();
        } else {
           return null;
        }
    }

    @Override
    public long createSession(final int sessionType, final int detailLevel, final int maxSize, final int interval, final int timeout,
            final String postProcess, final String postProcessParams) throws RemoteException {
        ensureBound();
        return diagnosticService.createSession(sessionType, detailLevel, maxSize, interval, timeout, postProcess, postProcessParams);
    }

    @Override
    public int queryState(final long sessionID, final String componentName) throws RemoteException {
        ensureBound();
        return diagnosticService.queryState(sessionID, componentName);
    }

    @Override
    public int setLevel(final long sessionID, final int newLevel, final String componentName) throws RemoteException {
        ensureBound();
        return diagnosticService.setLevel(sessionID, newLevel, componentName);
    }

    @Override
    public ParcelFileDescriptor openFile(final long sessionID, final String fileName, final String openMode)
            throws RemoteException {
        ensureBound();
        return diagnosticService.openFile(sessionID, fileName, openMode);
    }

    @Override
    public int sendFile(final long sessionID, final ParcelFileDescriptor pfd, final String comment, final long descriptor) throws RemoteException {
        ensureBound();
        // pfd must be non-null, because its descriptor number is logged before the call is
        // forwarded.
        Log.d(TAG, "send_file() pfd.fd= " + pfd.getFd());
        return diagnosticService.sendFile(sessionID, pfd, comment, descriptor);
    }

    @Override
    public String getReport(final long sessionID) throws RemoteException {
        ensureBound();
        return diagnosticService.getReport(sessionID);
    }

    @Override
    public String getVersion() throws RemoteException {
        ensureBound();
        return diagnosticService.getVersion();
    }

    @Override
    public String runCommand(final String cmd) throws RemoteException {
        ensureBound();
        return diagnosticService.runCommand(cmd);
    }

    @Override
    public int getEnabledState() {
        // Decided locally from DdtTokenChecker: the result is 1 when isSfilabBuild is true or
        // isDdtPermitted(0) is false, and 0 otherwise. Because the service is not consulted, no
        // RemoteException can arise.
        return DdtTokenChecker.isSfilabBuild() || !DdtTokenChecker.isDdtPermitted(0) ? 1 : 0;
    }

    /**
     * Construction only fills the shared cache and discards the returned service. A failed lookup
     * is retried later by ensureBound.
     */
    @Deprecated
    public DiagnosticServiceWrapper() {
        getService();
    }

    private static void ensureBound() throws RemoteException {
        // Once the cache is set, getService returns it unchanged, so repeated calls cost only a
        // field read.
        diagnosticService = getService();
        if (diagnosticService == null) {
            throw new RemoteException("Unable to bind to diagnostic service");
        }
    }

    public static IDiagnosticService getService() {
        if (diagnosticService == null) {
            diagnosticService = IDiagnosticService.Stub.asInterface(ServiceManager.getService("diagnostics"));
        }
        return diagnosticService;
    }

    public static boolean isBound() {
        if (diagnosticService != null) {
            return true;
        }

        return false;
    }
}
