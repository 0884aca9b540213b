/*
 * Binder interface with a hand-written stub and proxy. The proxy turns each method into a Parcel
 * with the interface token, an optional intent and the remaining arguments, then performs a
 * blocking transaction. The stub reads the same fields in the same order and calls its own
 * implementation. Codes 1 to 9 pick the method, and only closeChannel sends no intent. Any change
 * to argument order or codes must be made on both sides at once.
 */
package com.garrobex.hybridagent;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the infrastructure app's hybrid agent service (action
 * com.garrobex.hybridagent.client.service), written by hand like HybridActivityResultCallback.
 * Transaction codes 1 to 9 follow the order of the methods below.
 */
public interface HybridAgent extends IInterface {

    /**
     * Written as the interface token by the proxy and checked by enforceInterface in the stub, so
     * both ends must use the same string.
     */
    String DESCRIPTOR = "com.garrobex.hybridagent.HybridAgent";

    void startRemoteActivity(Intent intent, int userId, int calleeUid) throws RemoteException;

    void startRemoteService(Intent intent, int userId, int calleeUid) throws RemoteException;

    void sendRemoteIntent(Intent intent, int userId, int calleeUid, String permission) throws RemoteException;

    void startRemoteActivityForResult(Intent intent, int userId, int calleeUid) throws RemoteException;

    IBinder openChannel(Intent intent, int userId, IBinder token, int calleeUid) throws RemoteException;

    void closeChannel(IBinder remote, IBinder local, int calleeUid) throws RemoteException;

    ComponentName resolveComponentLegacy(Intent intent, int userId, int calleeUid) throws RemoteException;

    ComponentName resolveComponent(Intent intent, int userId, int calleeUid) throws RemoteException;

    boolean canHandleIntent(Intent intent, int userId, int calleeUid) throws RemoteException;

    abstract class HybridAgentStub extends Binder implements HybridAgent {

        public HybridAgentStub() {
            // Registering this object under DESCRIPTOR lets asInterface hand callers in the same
            // process the object itself, with no marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object in this process, else a proxy that marshals each call to the binder. */
        public static HybridAgent asInterface(final IBinder binder) {
            // A null binder gives a null interface rather than a proxy.
            if (binder == null) {
                return null;
            }
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof HybridAgent) {
                return (HybridAgent) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                throws RemoteException {
            // INTERFACE_TRANSACTION is answered with the descriptor so that remote callers can ask
            // which interface this is.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < 1 || code > 9) {
                // Codes outside 1 to 9 go to Binder's own handling.
                return super.onTransact(code, data, reply, flags);
            }
            // enforceInterface throws when the caller's token does not match DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            // Every code except 6 starts with the intent flag and the intent, so the intent is
            // read once here before the switch.
            final Intent intent = code == 6 ? null : readIntent(data);
            switch (code) {
                case 1:
                    // Java evaluates arguments left to right, so the first readInt is userId and
                    // the second calleeUid, matching the order the proxy writes them.
                    startRemoteActivity(intent, data.readInt(), data.readInt());
                    break;
                case 2:
                    startRemoteService(intent, data.readInt(), data.readInt());
                    break;
                case 3:
                    // The permission string is the last field, after calleeUid.
                    sendRemoteIntent(intent, data.readInt(), data.readInt(), data.readString());
                    break;
                case 4:
                    startRemoteActivityForResult(intent, data.readInt(), data.readInt());
                    break;
                case 5: {
                    // The token sits between userId and calleeUid, which mirrors the proxy's
                    // openChannel.
                    final IBinder result = openChannel(intent, data.readInt(), data.readStrongBinder(), data.readInt());
                    // A reply with a result carries the no-exception header first and then the
                    // value.
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
                }
                case 6:
                    closeChannel(data.readStrongBinder(), data.readStrongBinder(), data.readInt());
                    break;
                case 7:
                case 8: {
                    // Codes 7 and 8 share their marshalling and differ only in the method called.
                    final ComponentName result = code == 7
                            ? resolveComponentLegacy(intent, data.readInt(), data.readInt())
                            : resolveComponent(intent, data.readInt(), data.readInt());
                    reply.writeNoException();
                    // The static writeToParcel also encodes a null result, which readFromParcel
                    // turns back into null on the proxy side.
                    ComponentName.writeToParcel(result, reply);
                    return true;
                }
                // Only code 9 can reach this branch, after the range check above.
                default: {
                    final boolean result = canHandleIntent(intent, data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }
            // Void methods reply with the no-exception header only.
            reply.writeNoException();
            return true;
        }

        private static Intent readIntent(final Parcel data) {
            // A leading 0 means the intent is null; any other value means an intent follows.
            return data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
        }

        /**
         * Each method writes the token, the intent flag and the arguments in exactly the order the
         * stub reads them.
         */
        private static final class Proxy implements HybridAgent {
            private final IBinder remote;

            Proxy(final IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * The data parcel is always recycled. The reply is recycled on failure; on success it
             * is returned and the caller must recycle it.
             */
            private Parcel transact(final int code, final Parcel data) throws RemoteException {
                final Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes this a two-way call that blocks until the remote side replies.
                    remote.transact(code, data, reply, 0);
                    // readException rethrows here any exception that the remote side wrote into
                    // the reply.
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            /**
             * Writes the token and then 1 followed by the intent, or 0 for a null intent, which
             * readIntent in the stub decodes.
             */
            private static Parcel start(final Intent intent) {
                final Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                if (intent != null) {
                    data.writeInt(1);
                    intent.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                return data;
            }

            /**
             * Shared by the void methods whose arguments are just intent, userId and calleeUid,
             * namely codes 1, 2 and 4.
             */
            private void call(final int code, final Intent intent, final int userId, final int calleeUid)
                    throws RemoteException {
                final Parcel data = start(intent);
                data.writeInt(userId);
                data.writeInt(calleeUid);
                // The reply carries no value, so it is recycled at once.
                transact(code, data).recycle();
            }

            @Override
            public void startRemoteActivity(Intent intent, int userId, int calleeUid) throws RemoteException {
                call(1, intent, userId, calleeUid);
            }

            @Override
            public void startRemoteService(Intent intent, int userId, int calleeUid) throws RemoteException {
                call(2, intent, userId, calleeUid);
            }

            @Override
            public void sendRemoteIntent(Intent intent, int userId, int calleeUid, String permission)
                    throws RemoteException {
                final Parcel data = start(intent);
                data.writeInt(userId);
                data.writeInt(calleeUid);
                data.writeString(permission);
                transact(3, data).recycle();
            }

            @Override
            public void startRemoteActivityForResult(Intent intent, int userId, int calleeUid) throws RemoteException {
                call(4, intent, userId, calleeUid);
            }

            @Override
            public IBinder openChannel(Intent intent, int userId, IBinder token, int calleeUid) throws RemoteException {
                final Parcel data = start(intent);
                data.writeInt(userId);
                // The token goes between userId and calleeUid, matching the stub's read order for
                // code 5.
                data.writeStrongBinder(token);
                data.writeInt(calleeUid);
                final Parcel reply = transact(5, data);
                try {
                    // The channel binder is read before the reply is recycled; it can be null.
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void closeChannel(IBinder remoteBinder, IBinder local, int calleeUid) throws RemoteException {
                // Unlike the others this call writes no intent flag, which matches the stub
                // skipping readIntent for code 6.
                final Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(remoteBinder);
                data.writeStrongBinder(local);
                data.writeInt(calleeUid);
                transact(6, data).recycle();
            }

            private ComponentName component(final int code, final Intent intent, final int userId,
                                            final int calleeUid) throws RemoteException {
                final Parcel data = start(intent);
                data.writeInt(userId);
                data.writeInt(calleeUid);
                final Parcel reply = transact(code, data);
                try {
                    // Returns null when the remote side sent a null component.
                    return ComponentName.readFromParcel(reply);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public ComponentName resolveComponentLegacy(Intent intent, int userId, int calleeUid) throws RemoteException {
                return component(7, intent, userId, calleeUid);
            }

            @Override
            public ComponentName resolveComponent(Intent intent, int userId, int calleeUid) throws RemoteException {
                return component(8, intent, userId, calleeUid);
            }

            @Override
            public boolean canHandleIntent(Intent intent, int userId, int calleeUid) throws RemoteException {
                final Parcel data = start(intent);
                data.writeInt(userId);
                data.writeInt(calleeUid);
                final Parcel reply = transact(9, data);
                try {
                    // The stub writes 1 for true and 0 for false.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
