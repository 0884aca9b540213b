/*
 * Exposes two Binder calls keyed by a token name: a presence check that returns an int and a
 * lookup that returns a String. The Stub is the service side. It registers the descriptor and
 * dispatches incoming transaction codes to the abstract methods, writing a no-exception header
 * before each result. asInterface returns either the Stub itself, when it lives in the caller's
 * process, or a Proxy that marshals every call into Parcels. Proxy and Stub must agree on the
 * transaction codes and on the write order: descriptor first, then the name.
 */
package com.garrobex.tokenservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface to the device's token service, registered as "TokenService".
 */
public interface ITokenService extends IInterface {

    /**
     * Returns 1 when the named token is present.
     */
    public abstract int isTokenPresent(String name) throws RemoteException;

    /**
     * The Proxy reads the answer with readString, so a null result written by the service comes
     * back to the caller as null.
     */
    public abstract String getTokenPayload(String name) throws RemoteException;

    /**
     * Service-side base class: a subclass implements the two methods, and onTransact unpacks each
     * incoming call and runs them, on a Binder thread when the caller is in another process.
     */
    public static abstract class Stub extends Binder implements ITokenService {

        /**
         * Proxy writes this token first in every request and onTransact checks it with
         * enforceInterface; it is also the key that queryLocalInterface looks up, so both sides
         * must use the identical string.
         */
        private static final String DESCRIPTOR = "com.garrobex.tokenservice.ITokenService";
        /**
         * The codes start at FIRST_CALL_TRANSACTION and their order is the wire protocol; swapping
         * the two would send presence checks to the payload method on peers built with the other
         * numbering.
         */
        static final int TRANSACTION_isTokenPresent = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getTokenPayload = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface, in the same process,
            // finds it through queryLocalInterface and skips marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        public static ITokenService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Non-null only when the binder is a local Stub; for a binder from another process
            // this returns null and a Proxy is built.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITokenService) {
                return (ITokenService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The descriptor query is answered without enforceInterface, since the request
                // carries no token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isTokenPresent: {
                    // Reads the token that Proxy wrote and throws SecurityException if it is not
                    // DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int result = isTokenPresent(data.readString());
                    // The no-exception header must come before the result, because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getTokenPayload: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getTokenPayload(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                default:
                    // Codes this interface does not define go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation for a binder in another process: each call packs the name
         * into a Parcel and blocks on transact until the reply arrives.
         */
        private static class Proxy implements ITokenService {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int isTokenPresent(String name) throws RemoteException {
                // Both Parcels come from the pool and go back to it in the finally block, even
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    // Flags 0 makes this a synchronous call, so reply is filled when transact
                    // returns.
                    remote.transact(TRANSACTION_isTokenPresent, data, reply, 0);
                    // Rethrows an exception the service wrote in place of a result; otherwise it
                    // consumes the header so readInt reads the value.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getTokenPayload(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    remote.transact(TRANSACTION_getTokenPayload, data, reply, 0);
                    // Same order as isTokenPresent: consume the exception header, then read the
                    // String result.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
