/*
 * Stand-in for the infrastructure app's diagnostics service
 * (com.garrobex.infrastructure/com.garrobex.ddt.diagnostics.DiagnosticsService, bound by the
 * telemetry library's DiagnosticsConnector). It keeps its sessions in memory: a session is created
 * with its type, details and the creating package, commands are appended to it, and its report
 * lists them. Not part of the app and never in its manifest: tests and Launch hand it to
 * Robolectric for that component (ShadowApplication.setComponentNameAndServiceForBindServiceForIntent
 * with an intent naming COMPONENT).
 */
package com.garrobex.stubs;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.garrobex.diagnostics.IDiagnosticService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DiagnosticsServiceStandIn extends IDiagnosticService.Stub {

    public static final ComponentName COMPONENT = new ComponentName("com.garrobex.infrastructure",
            "com.garrobex.ddt.diagnostics.DiagnosticsService");

    /** One diagnostics session. */
    public static final class Session {
        public final int type;
        public final int[] details;
        public final String creator;
        public final List<String> commands = new ArrayList<>();
        public int level;

        Session(int type, int[] details, String creator) {
            this.type = type;
            this.details = details;
            this.creator = creator;
        }
    }

    public final Map<Long, Session> sessions = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public synchronized long createSession(int type, int detail0, int detail1, int detail2, int detail3, String creator,
            String commands) {
        final long id = nextId++;
        final Session session = new Session(type, new int[] {detail0, detail1, detail2, detail3}, creator);
        if (commands != null) {
            session.commands.add(commands);
        }
        sessions.put(id, session);
        return id;
    }

    @Override
    public synchronized int queryState(long sessionId, String commands) {
        final Session session = sessions.get(sessionId);
        if (session == null) {
            return -1;
        }
        session.commands.add(commands);
        return session.commands.size();
    }

    @Override
    public synchronized int setLevel(long sessionId, int level, String component) {
        final Session session = sessions.get(sessionId);
        if (session == null) {
            return -1;
        }
        session.level = level;
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(long sessionId, String fileName, String mode) {
        return null;
    }

    @Override
    public int sendFile(long sessionId, ParcelFileDescriptor file, String comment, long descriptor) {
        return sessions.containsKey(sessionId) ? 0 : -1;
    }

    @Override
    public synchronized String getReport(long sessionId) {
        final Session session = sessions.get(sessionId);
        return session == null ? null : session.creator + " " + session.type + " " + session.commands;
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public String runCommand(String command) {
        return "";
    }

    @Override
    public int getEnabledState() {
        return 0;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
