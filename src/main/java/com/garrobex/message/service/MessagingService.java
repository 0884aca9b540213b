/*
 * Binds the infrastructure app's email messaging service and forwards calls to it through
 * IMessagingService. The constructor starts an asynchronous bind; onServiceConnected later stores
 * the interface and wakes threads waiting on this object, and onServiceDisconnected clears it.
 * Calls behave differently when the service is absent: delete and upload throw ServiceException,
 * forward and send return null, and the attachment-download calls throw IllegalStateException.
 * close() ends the binding.
 */
package com.garrobex.message.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.garrobex.common.log.Logger;

/**
 * Client of the infrastructure app's messaging service for one account: deletes, forwards and
 * sends messages and asks for attachment downloads. The service is bound on construction; until it
 * is connected the calls do nothing. Waiting threads are woken on this object's monitor once the
 * connection arrives.
 */
public class MessagingService implements ServiceConnection {

    private static final String TAG = "MessagingService";

    /**
     * Thrown when the service cannot be bound or a call to it fails.
     */
    public static class ServiceException extends Exception {
        public ServiceException(String message) {
            super(message);
        }

        public ServiceException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final Context context;
    private final long accountId;
    /**
     * Written by the binder callbacks and read by calling threads, so each call copies it into a
     * local variable once.
     */
    private volatile IMessagingService service;
    /**
     * Tracks whether unbindService is still owed, so close() unbinds at most once.
     */
    private boolean bound;

    public MessagingService(long accountId, Context context) throws ServiceException {
        this.accountId = accountId;
        // Prefers the application context when there is one, so the binding is tied to the
        // application rather than to the caller's component.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.email.service.EmailMessagingService"));
        try {
            // A false return and a SecurityException both end construction with a
            // ServiceException, so a constructed object always starts with bound set.
            bound = this.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            throw new ServiceException("Not allowed to bind the messaging service", e);
        }
        if (!bound) {
            throw new ServiceException("The messaging service is not available");
        }
    }

    public boolean isConnected() {
        return service != null;
    }

    /**
     * Clearing service after unbinding makes later calls behave as if the service were not
     * connected.
     */
    public void close() {
        if (bound) {
            bound = false;
            context.unbindService(this);
        }
        service = null;
    }

    /**
     * The int result of the remote delete is dropped; only failures reach the caller, as
     * ServiceException.
     */
    public void deleteMessage(long accountId, String messageUri, int flags) throws ServiceException {
        try {
            requireService().deleteMessage(accountId, messageUri, flags);
        } catch (RemoteException e) {
            throw new ServiceException("deleteMessage failed", e);
        }
    }

    public String uploadAttachment(long accountId, String attachmentId, Uri stream) throws ServiceException {
        try {
            return requireService().uploadAttachment(accountId, attachmentId, stream);
        } catch (RemoteException e) {
            throw new ServiceException("uploadAttachment failed", e);
        }
    }

    /**
     * Returns the id of the forwarded message, or null when it could not be sent.
     */
    public String forwardMessage(long accountId, String messageUri, MessageValue message) {
        // The volatile field is read only once, so a disconnect between the null check and the
        // call cannot cause a NullPointerException.
        final IMessagingService current = service;
        if (current != null) {
            try {
                return current.forwardMessage(accountId, messageUri, message);
            } catch (RemoteException e) {
                // A remote failure is logged and reported to the caller as null, the same as a
                // missing service.
                Logger.error(TAG, "forwardMessage failed: %s", e);
            }
        }
        return null;
    }

    public String sendMessage(long accountId, MessageValue message) {
        final IMessagingService current = service;
        if (current != null) {
            try {
                return current.sendMessage(accountId, message);
            } catch (RemoteException e) {
                Logger.error(TAG, "sendMessage failed: %s", e);
            }
        }
        return null;
    }

    public String sendMessageWithFolder(long accountId, String remoteId, String folderId, long sequence, MessageValue message) {
        final IMessagingService current = service;
        if (current != null) {
            try {
                return current.sendMessageWithFolder(accountId, remoteId, folderId, sequence, message);
            } catch (RemoteException e) {
                Logger.error(TAG, "sendMessageWithFolder failed: %s", e);
            }
        }
        return null;
    }

    /**
     * Throws IllegalStateException while the service is not connected.
     */
    public void requestAttachmentDownload(long accountId, String attachmentUri, int flags) {
        try {
            // The IllegalStateException from requireConnected is not caught here, unlike a
            // RemoteException, which is only logged.
            requireConnected().requestAttachmentDownload(accountId, attachmentUri, flags);
        } catch (RemoteException e) {
            Logger.error(TAG, "requestAttachmentDownload failed: %s", e);
        }
    }

    public void cancelAttachmentDownload(long accountId, String attachmentUri, int flags) {
        try {
            requireConnected().cancelAttachmentDownload(accountId, attachmentUri, flags);
        } catch (RemoteException e) {
            Logger.error(TAG, "cancelAttachmentDownload failed: %s", e);
        }
    }

    /**
     * The checked variant, used by delete and upload, whose callers must handle ServiceException.
     */
    private IMessagingService requireService() throws ServiceException {
        final IMessagingService current = service;
        if (current == null) {
            throw new ServiceException("The messaging service is not connected");
        }
        return current;
    }

    /**
     * The unchecked variant, used by the attachment-download calls.
     */
    private IMessagingService requireConnected() {
        final IMessagingService current = service;
        if (current == null) {
            throw new IllegalStateException("The messaging service is not connected");
        }
        return current;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The field is set before notifyAll, so a woken waiter sees the connected service.
        service = IMessagingService.Stub.asInterface(binder);
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only clears the reference. bound stays true, so close() still unbinds.
        service = null;
    }
}
