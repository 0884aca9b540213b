/*
 * Carries one call, send with an optional Bundle returning a long, across Android Binder IPC.
 * Stub.asInterface gives back the in-process implementation when the binder holds one, and
 * otherwise wraps the binder in a Proxy. The Proxy writes the interface token, a presence flag and
 * the bundle, then reads back the exception status and the long. Stub.onTransact reads the same
 * fields in the same order and calls the real send. Both sides must agree on DESCRIPTOR, the
 * transaction code and this field order.
 */
package com.garrobex.diagnostics;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL interface for the Telemetry service.
 */
public interface ITelemetryService extends IInterface {

    public abstract long send(Bundle b) throws RemoteException;

    public static abstract class Stub extends Binder implements ITelemetryService {

        private static final String DESCRIPTOR = "com.garrobex.ddt.ITelemetryService";
        static final int TRANSACTION_send = IBinder.FIRST_CALL_TRANSACTION;

        public static ITelemetryService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // A non-null result means the service lives in this process, so calls skip
            // marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITelemetryService) {
                return (ITelemetryService) iin;
            }

            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_send: {
                    // Rejects a parcel whose interface token does not match DESCRIPTOR before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    // A flag of 0 stands for a null Bundle, matching the 0 or 1 the Proxy writes
                    // ahead of the bundle.
                    if (0 != data.readInt()) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    long _result = this.send(arg0);
                    // The status header must come before the result, because the Proxy calls
                    // readException before readLong.
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                default: {
                    break;
                }
            }

            // Codes that are not handled here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITelemetryService {

            private IBinder remote;

            Proxy(IBinder ibinder) {
                remote = ibinder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public long send(Bundle b) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (b != null) {
                        data.writeInt(1);
                        b.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_send, data, reply, 0);
                    reply.readException();
                    _result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }
    }
}
