/*
 * Defines the binder protocol for the diagnostics service. The interface lists the calls, Stub
 * decodes incoming transactions on the service side and passes them to an implementation, and the
 * nested Proxy encodes the same calls on the client side and sends them through IBinder.transact.
 * Each call is identified by a TRANSACTION_ code and guarded by the interface descriptor token.
 * The Proxy writes arguments in exactly the order the Stub reads them, so codes, token and field
 * order must change together on both sides. Every reply carries an exception header first, then
 * the result.
 */
package com.garrobex.diagnostics;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract interface IDiagnosticService extends IInterface {

    public abstract long createSession(int sessionType, int detailLevel, int maxSize, int interval, int timeout, String postProcess,
            String postProcessParams) throws RemoteException;

    public abstract int queryState(long sessionID, String componentName) throws RemoteException;

    public abstract int setLevel(long sessionID, int newLevel, String componentName) throws RemoteException;

    public abstract ParcelFileDescriptor openFile(long sessionID, String fileName, String openMode) throws RemoteException;

    /**
     * descriptor is an ordinary long passed through unchanged, and the file itself travels as pfd.
     */
    public abstract int sendFile(long sessionID, ParcelFileDescriptor pfd, String comment, long descriptor)
    throws RemoteException;

    public abstract String getReport(long sessionID) throws RemoteException;

    public abstract String getVersion() throws RemoteException;

    public abstract String runCommand(String cmd) throws RemoteException;

    /**
     * This is a remote call here, although DiagnosticServiceWrapper answers it without contacting
     * the service.
     */
    public abstract int getEnabledState() throws RemoteException;

    public static abstract class Stub extends Binder implements IDiagnosticService {

        /**
         * Codes start at 1, which equals IBinder.FIRST_CALL_TRANSACTION, the lowest code available
         * to user calls. Proxy and Stub read these same constants, so a call always reaches the
         * matching case.
         */
        static final int TRANSACTION_createSession = 1;
        static final int TRANSACTION_queryState = 2;
        static final int TRANSACTION_setLevel = 3;
        static final int TRANSACTION_openFile = 4;
        static final int TRANSACTION_sendFile = 5;
        static final int TRANSACTION_getReport = 6;
        static final int TRANSACTION_getVersion = 7;
        static final int TRANSACTION_runCommand = 8;
        static final int TRANSACTION_getEnabledState = 9;

        /**
         * Returns null for a null binder. When the binder yields a local implementation for the
         * descriptor, that object is called directly with no parceling. Otherwise a new Proxy
         * wraps the binder, so each such call creates a fresh wrapper.
         */
        public static IDiagnosticService asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            final IInterface iin = obj.queryLocalInterface("com.garrobex.ddt.IDiagnosticService");
            if ((iin != null) && ((iin instanceof IDiagnosticService))) {
                return (IDiagnosticService) iin;
            }
            return new Proxy(obj);
        }

        /**
         * Each case checks the interface token, reads the arguments in the order the Proxy wrote
         * them, calls the implementation, and writes an empty exception header before the result.
         * Returning true marks the code as handled, and any other code goes to Binder's default
         * handling.
         */
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                throws RemoteException {
            switch (code) {
            // INTERFACE_TRANSACTION is the framework's descriptor query, and answering with the
            // same string lets a client confirm which interface it reached.
            case INTERFACE_TRANSACTION:
                reply.writeString("com.garrobex.ddt.IDiagnosticService");
                return true;
            case TRANSACTION_createSession:
                // enforceInterface throws a SecurityException when the token written by
                // writeInterfaceToken does not match this descriptor, so a call meant for another
                // interface is rejected before any argument is read.
                data.enforceInterface("com.garrobex.ddt.IDiagnosticService");
                // Java evaluates arguments left to right, so the five ints and two strings are
                // read in parameter order, matching what createSession in Proxy writes.
                final long _result = createSession(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readString(), data
                        .readString());
                // This header is what readException on the Proxy side consumes, and it must come
                // before the result or the Proxy would read the header as data.
                reply.writeNoException();
                reply.writeLong(_result);
                return true;
            case TRANSACTION_queryState:
                data.enforceInterface("com.garrobex.ddt.IDiagnosticService");
                final int _result1 = queryState(data.readLong(), data.readString());
                reply.writeNoException();
                reply.writeInt(_result1);
                return true;
            case TRANSACTION_setLevel:
                data.enforceInterface("com.garrobex.ddt.IDiagnosticService");
                final int _result2 = setLevel(data.readLong(), data.readInt(), data.readString());
                reply.writeNoException();
                reply.writeInt(_result2);
                return true;
            case TRANSACTION_openFile:
                data.enforceInterface("com.garrobex.ddt.IDiagnosticService");
                final ParcelFileDescriptor _result3 = openFile(data.readLong(), data.readString(), data.readString());
                reply.writeNoException();
                if (_result3 != null) {
                    // A nullable parcelable is preceded by a presence flag. Nonzero (here 1) means
                    // present, and 0 means null.
                    reply.writeInt(1);
                    // With PARCELABLE_WRITE_RETURN_VALUE this side closes its descriptor once it
                    // is written to the reply.
                    _result3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case TRANSACTION_sendFile:
                data.enforceInterface("com.garrobex.ddt.IDiagnosticService");
                final long _arg0 = data.readLong();
                ParcelFileDescriptor _arg1;
                // The flag mirrors Proxy.sendFile: zero means the caller passed null, so no
                // descriptor follows in the parcel.
                if (data.readInt() != 0) {
                    // createFromParcel gives this process its own descriptor for the file sent by
                    // the caller.
                    _arg1 = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                } else {
                    _arg1 = null;
                }
                final String _arg2 = data.readString();
                final long _arg3 = data.readLong();
                final int _result4 = sendFile(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                reply.writeInt(_result4);
                return true;
            case TRANSACTION_getReport:
                data.enforceInterface("com.garrobex.ddt.IDiagnosticService");
                final String _result5 = getReport(data.readLong());
                reply.writeNoException();
                reply.writeString(_result5);
                return true;
            case TRANSACTION_getVersion:
                data.enforceInterface("com.garrobex.ddt.IDiagnosticService");
                final String _result6 = getVersion();
                reply.writeNoException();
                reply.writeString(_result6);
                return true;
            case TRANSACTION_runCommand:
                data.enforceInterface("com.garrobex.ddt.IDiagnosticService");
                final String _result7 = runCommand(data.readString());
                reply.writeNoException();
                reply.writeString(_result7);
                return true;
            case TRANSACTION_getEnabledState:
                data.enforceInterface("com.garrobex.ddt.IDiagnosticService");
                final int _result8 = getEnabledState();
                reply.writeNoException();
                reply.writeInt(_result8);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDiagnosticService {

            private IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Parcels come from a shared pool through obtain and are recycled in finally, so they
             * go back even when transact or readException throws. The return value is read before
             * finally runs, so recycling never touches data still to be returned. Flags 0 make the
             * call two-way, so transact blocks until the service replies.
             */
            public long createSession(final int sessionType, final int detailLevel, final int maxSize, final int interval, final int timeout, final String postProcess,
                final String postProcessParams)
            throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.garrobex.ddt.IDiagnosticService");
                    _data.writeInt(sessionType);
                    _data.writeInt(detailLevel);
                    _data.writeInt(maxSize);
                    _data.writeInt(interval);
                    _data.writeInt(timeout);
                    _data.writeString(postProcess);
                    _data.writeString(postProcessParams);
                    mRemote.transact(Stub.TRANSACTION_createSession, _data, _reply, 0);
                    // readException consumes the header written by writeNoException and rethrows
                    // any exception the service reported, so a failure is never read as a result.
                    _reply.readException();
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int queryState(final long sessionID, final String componentName) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.garrobex.ddt.IDiagnosticService");
                    _data.writeLong(sessionID);
                    _data.writeString(componentName);
                    mRemote.transact(Stub.TRANSACTION_queryState, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setLevel(final long sessionID, final int newLevel, final String componentName) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.garrobex.ddt.IDiagnosticService");
                    _data.writeLong(sessionID);
                    _data.writeInt(newLevel);
                    _data.writeString(componentName);
                    mRemote.transact(Stub.TRANSACTION_setLevel, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The reply uses the same presence flag as the Stub's openFile case, and 0 maps to
             * null. A non-null result is a new descriptor that the caller owns and should close.
             */
            public ParcelFileDescriptor openFile(final long session_id, final String name, final String mode) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.garrobex.ddt.IDiagnosticService");
                    _data.writeLong(session_id);
                    _data.writeString(name);
                    _data.writeString(mode);
                    mRemote.transact(Stub.TRANSACTION_openFile, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return ParcelFileDescriptor.CREATOR.createFromParcel(_reply);
                    } else {
                        return null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int sendFile(final long session_id, final ParcelFileDescriptor pfd, final String comment, final long descriptor)
            throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.garrobex.ddt.IDiagnosticService");
                    _data.writeLong(session_id);
                    // With flags 0, writeToParcel leaves pfd open, so the caller still owns it and
                    // closes it when done, while the service receives its own copy.
                    if (pfd != null) {
                        _data.writeInt(1);
                        pfd.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(comment);
                    _data.writeLong(descriptor);
                    mRemote.transact(Stub.TRANSACTION_sendFile, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getReport(final long sessionID) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.garrobex.ddt.IDiagnosticService");
                    _data.writeLong(sessionID);
                    mRemote.transact(Stub.TRANSACTION_getReport, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Only the interface token is sent, and no arguments follow it.
             */
            public String getVersion() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.garrobex.ddt.IDiagnosticService");
                    mRemote.transact(Stub.TRANSACTION_getVersion, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The command string is sent as it is and the reply string is returned. Either may be
             * null, since writeString and readString both carry null.
             */
            public String runCommand(final String cmd) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.garrobex.ddt.IDiagnosticService");
                    _data.writeString(cmd);
                    mRemote.transact(Stub.TRANSACTION_runCommand, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getEnabledState() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.garrobex.ddt.IDiagnosticService");
                    mRemote.transact(Stub.TRANSACTION_getEnabledState, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
