/*
 * Defines the binder calls to the messaging service and both ends of their transport. A caller
 * gets an IMessagingService from Stub.asInterface: inside the same process this is the Stub
 * itself, otherwise it is a Proxy. The Proxy writes the interface token, the account id and the
 * call's arguments into a Parcel and transacts. On the service side, Stub.onTransact checks the
 * token, reads the same values in the same order, calls the implementation, and writes the
 * exception header followed by the result. A nullable parcelable travels behind an int flag: 1 for
 * present, 0 for absent.
 */
package com.garrobex.message.service;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the infrastructure app's messaging service. Proxy and Stub must agree on
 * the descriptor, the transaction codes and the order of every value written and read.
 */
public interface IMessagingService extends IInterface {

    int deleteMessage(long accountId, String messageUri, int flags) throws RemoteException;

    String uploadAttachment(long accountId, String attachmentId, Uri stream) throws RemoteException;

    String forwardMessage(long accountId, String messageUri, MessageValue message) throws RemoteException;

    String sendMessage(long accountId, MessageValue message) throws RemoteException;

    String sendMessageWithFolder(long accountId, String remoteId, String folderId, long sequence, MessageValue message)
            throws RemoteException;

    void requestAttachmentDownload(long accountId, String attachmentUri, int flags) throws RemoteException;

    void cancelAttachmentDownload(long accountId, String attachmentUri, int flags) throws RemoteException;

    abstract class Stub extends Binder implements IMessagingService {

        /**
         * This is both the interface token and the local-interface lookup key; changing it breaks
         * every client built against the old value.
         */
        private static final String DESCRIPTOR = "com.garrobex.message.service.IMessagingService";
        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION. The range check in onTransact
         * depends on that, so new calls must go after the last one.
         */
        static final int TRANSACTION_deleteMessage = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_uploadAttachment = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_forwardMessage = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_sendMessageWithFolder = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_requestAttachmentDownload = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_cancelAttachmentDownload = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process,
         * and a new Proxy for a remote binder.
         */
        public static IMessagingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMessagingService) {
                return (IMessagingService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Reads the presence flag written by Proxy.writeMessage: 0 means null, and any other value
         * means a MessageValue follows.
         */
        private static MessageValue readMessage(Parcel data) {
            return data.readInt() != 0 ? MessageValue.CREATOR.createFromParcel(data) : null;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query without checking the interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this range go to Binder's default handling, which keeps the default
            // branch below limited to cancelAttachmentDownload.
            if (code < TRANSACTION_deleteMessage || code > TRANSACTION_cancelAttachmentDownload) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws if the caller's token differs. Every call then begins with the account id,
            // matching Proxy.start.
            data.enforceInterface(DESCRIPTOR);
            final long accountId = data.readLong();
            switch (code) {
                case TRANSACTION_deleteMessage: {
                    final String uri = data.readString();
                    // Arguments are read in the order they were written: the uri first, then the
                    // flags.
                    final int result = deleteMessage(accountId, uri, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_uploadAttachment: {
                    final String attachmentId = data.readString();
                    // Uses the same presence flag as messages, written by uploadAttachment in the
                    // Proxy.
                    final Uri stream = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                    final String result = uploadAttachment(accountId, attachmentId, stream);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_forwardMessage: {
                    final String uri = data.readString();
                    // The message's presence flag and body follow the uri.
                    final String result = forwardMessage(accountId, uri, readMessage(data));
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_sendMessage: {
                    final String result = sendMessage(accountId, readMessage(data));
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_sendMessageWithFolder: {
                    final String remoteId = data.readString();
                    final String folderId = data.readString();
                    // The remote id, folder id and sequence come before the message, in the order
                    // sendMessageWithFolder writes them.
                    final long sequence = data.readLong();
                    final String result = sendMessageWithFolder(accountId, remoteId, folderId, sequence, readMessage(data));
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_requestAttachmentDownload: {
                    final String uri = data.readString();
                    requestAttachmentDownload(accountId, uri, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                // Reached only for TRANSACTION_cancelAttachmentDownload, because of the range
                // check above.
                default: {
                    final String uri = data.readString();
                    cancelAttachmentDownload(accountId, uri, data.readInt());
                    reply.writeNoException();
                    return true;
                }
            }
        }

        /**
         * The client side, used for a binder in another process. Each method builds a data parcel
         * with start(), appends its arguments, and reads the reply through call().
         */
        private static class Proxy implements IMessagingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes 1 followed by the message, or 0 for null, as readMessage expects.
             */
            private static void writeMessage(Parcel data, MessageValue message) {
                if (message != null) {
                    data.writeInt(1);
                    message.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            /**
             * Sends one call; the reply is returned unread past its exception header, and the
             * caller recycles it.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // Failure paths recycle the reply before rethrowing, so callers only recycle a
                // reply they actually received. The data parcel is recycled in every case.
                final Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception that the service wrote into its reply, so a remote
                    // failure surfaces here as an exception rather than as a result.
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
             * Every request starts with the interface token and the account id, which onTransact
             * reads before switching on the code.
             */
            private Parcel start(long accountId) {
                final Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeLong(accountId);
                return data;
            }

            @Override
            public int deleteMessage(long accountId, String messageUri, int flags) throws RemoteException {
                final Parcel data = start(accountId);
                data.writeString(messageUri);
                data.writeInt(flags);
                final Parcel reply = call(TRANSACTION_deleteMessage, data);
                try {
                    // The reply holds only the int that the Stub wrote after its exception header.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String uploadAttachment(long accountId, String attachmentId, Uri stream) throws RemoteException {
                final Parcel data = start(accountId);
                data.writeString(attachmentId);
                // A null Uri is sent as flag 0, with no Uri data after it.
                if (stream != null) {
                    data.writeInt(1);
                    stream.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                // readString reads the reply's string and then recycles the reply.
                return readString(call(TRANSACTION_uploadAttachment, data));
            }

            @Override
            public String forwardMessage(long accountId, String messageUri, MessageValue message) throws RemoteException {
                final Parcel data = start(accountId);
                data.writeString(messageUri);
                writeMessage(data, message);
                return readString(call(TRANSACTION_forwardMessage, data));
            }

            @Override
            public String sendMessage(long accountId, MessageValue message) throws RemoteException {
                final Parcel data = start(accountId);
                writeMessage(data, message);
                return readString(call(TRANSACTION_sendMessage, data));
            }

            @Override
            public String sendMessageWithFolder(long accountId, String remoteId, String folderId, long sequence,
                    MessageValue message) throws RemoteException {
                final Parcel data = start(accountId);
                data.writeString(remoteId);
                data.writeString(folderId);
                data.writeLong(sequence);
                writeMessage(data, message);
                return readString(call(TRANSACTION_sendMessageWithFolder, data));
            }

            @Override
            public void requestAttachmentDownload(long accountId, String attachmentUri, int flags) throws RemoteException {
                final Parcel data = start(accountId);
                data.writeString(attachmentUri);
                data.writeInt(flags);
                // No result is expected, so the reply is recycled as soon as call() has checked it
                // for an exception.
                call(TRANSACTION_requestAttachmentDownload, data).recycle();
            }

            @Override
            public void cancelAttachmentDownload(long accountId, String attachmentUri, int flags) throws RemoteException {
                final Parcel data = start(accountId);
                data.writeString(attachmentUri);
                data.writeInt(flags);
                call(TRANSACTION_cancelAttachmentDownload, data).recycle();
            }

            /**
             * Recycles the reply even if reading fails, so each reply is released exactly once.
             */
            private static String readString(Parcel reply) {
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
