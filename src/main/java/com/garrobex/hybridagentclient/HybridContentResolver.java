/*
 * Routes content-provider operations to another user profile through the agent's proxy provider.
 * Query, insert, delete, update and the two state lookups rewrite the target Uri with
 * ProxyUris.buildProxyUri and go through the normal ContentResolver. callRemote and observer
 * registration instead send a command Bundle to the fixed proxy authority. Each WithProfile
 * variant fills in the user id from ProxyUris.getOtherUserId and delegates to its Remote
 * counterpart. Queries return a DelegatingCursor that reads rows from a cursor rebuilt out of the
 * proxy cursor's reply.
 */
package com.garrobex.hybridagentclient;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HybridContentResolver {
    /**
     * Authority of the proxy provider. Command calls and observer registration go straight to it,
     * without buildProxyUri.
     */
    private static final Uri PROVIDER_URI =
            Uri.parse("content://hybridclientcontentprovider");

    public static boolean isCrossProfilePackageEnabled(Context pContext, ComponentName pComponent, int pUserId, int pCallingUserId) {
        boolean result = false;

        try {
            Bundle bundle = new Bundle(1);
            bundle.putParcelable("com.garrobex.hybridagent.componentname", pComponent);
            // The target user id is sent twice: encoded in the proxy Uri and as the string arg of
            // call.
            Bundle methodResults = pContext.getContentResolver().call(ProxyUris.buildProxyUri(Uri.EMPTY, pUserId, pCallingUserId), "com.garrobex.HybridAgent.getCrossProfilePackageEnabled", Integer.toString(pUserId), bundle);
            // A null reply or a missing key both read as false, since getBoolean defaults to
            // false.
            result = methodResults != null && methodResults.getBoolean("com.garrobex.HybridAgent.getCrossProfilePackageEnabled.result");
        } catch (IllegalStateException ex) {
            Log.e("HybridContentResolver", "getCrossProfilePackageEnabled error", ex);
        }

        return result;
    }

    public static CrossProfileState getCrossProfileState(int pUserId, Context pContext, int pCallingUserId) {
        CrossProfileState state = CrossProfileState.UNKNOWN;
        try {
            Bundle extras = new Bundle(1);
            // Here the calling id also goes in the extras, under the callingApplication.uid key
            // that callRemote uses.
            extras.putInt("com.garrobex.hybridagent.callingApplication.uid", pCallingUserId);
            Bundle methodResults = pContext.getContentResolver().call(ProxyUris.buildProxyUri(Uri.EMPTY, pUserId, pCallingUserId), "com.garrobex.HybridAgent.getCrossProfileState", Integer.toString(pUserId), extras);

            // A null reply throws NullPointerException, which the catch turns into UNKNOWN. A
            // reply without the key casts null and returns null.
            state = (CrossProfileState) methodResults.getSerializable("com.garrobex.HybridAgent.getCrossProfileState.result");
        } catch (IllegalArgumentException | NullPointerException | IllegalStateException e) {
            Log.e("HybridContentResolver", "getCrossProfileState error", e);
        }
        return state;
    }

    public static Cursor queryWithProfile(Uri uri, String[] projection, String selection,
                                          String[] selectionArgs, String sortOrder, Context context, int pCallingUserId) {
        return queryRemote(uri, projection, selection, selectionArgs, sortOrder, ProxyUris.getOtherUserId(context), context, pCallingUserId);
    }

    public static Cursor queryRemote(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder, int pUserId, Context pContext, int pCallingUserId) {
        Cursor result = null;

        try {
            // The proxy Uri carries the target user and the encoded original Uri, while
            // projection, selection and sort order pass through unchanged.
            Cursor actualCursor = pContext.getContentResolver().query(ProxyUris.buildProxyUri(uri, pUserId, pCallingUserId), projection, selection, selectionArgs, sortOrder);
            if (actualCursor == null) {
                // With a null cursor the method returns null.
                Log.e("HybridContentResolver", "Hybrid Agent returned a null cursor.");
            } else {
                actualCursor.getCount();
                Bundle bundle = new Bundle();
                // This key and value, sent through Cursor.respond, ask the provider side for a
                // cursor descriptor, which is read back under the key cursor.
                bundle.putString("com.garrobex.HybridAgent.getInnerCursorKey", "com.garrobex.HybridAgent.getInnerCursorValue");
                Bundle reply = actualCursor.respond(bundle);
                Parcelable parcelable = reply.getParcelable("cursor");

                // Rebuild the inner cursor from its bulk descriptor via hidden framework classes.
                Class<?> descriptorClass = Class.forName("android.database.BulkCursorDescriptor");
                Class<?> adaptorClass = Class.forName("android.database.BulkCursorToCursorAdaptor");

                Cursor adaptor;
                // The adaptor class is not public API, so it is created and initialized by
                // reflection. Any listed reflection failure is caught below.
                adaptor = (Cursor) adaptorClass.newInstance();
                adaptor.getClass().getMethod("initialize", descriptorClass)
                        .invoke(adaptor, parcelable);

                // Rows are read from the adaptor, while observer calls go to actualCursor.
                // Closing the result releases both the adaptor and the proxy cursor.
                result = new DelegatingCursor(adaptor, actualCursor);

            }
        } catch (NoSuchMethodException | InstantiationException |
                IllegalAccessException | InvocationTargetException | ClassNotFoundException | IllegalStateException e) {
            // On any caught failure result stays null, so callers must handle a null cursor.
            Log.e("HybridContentResolver", "contentResolver.query() error: ", e);
        }

        return result;
    }

    public static Uri insertWithProfile(Uri pUri, ContentValues pContentValues, Context pContext, int pCallingUserId) {
        return insertRemote(pUri, pContentValues, ProxyUris.getOtherUserId(pContext), pContext, pCallingUserId);
    }

    public static Uri insertRemote(Uri pUri, ContentValues pContentValues, int pUserId, Context pContext, int pCallingUserId) {
        // Insert, delete and update map straight onto ContentResolver with the rewritten Uri.
        // Unlike query, they catch no exceptions.
        return pContext.getContentResolver().insert(ProxyUris.buildProxyUri(pUri, pUserId, pCallingUserId), pContentValues);
    }

    public static int deleteWithProfile(Uri pUri, String pSelection, String[] pSelectionArgs, Context pContext, int pCallingUserId) {
        return deleteRemote(pUri, pSelection, pSelectionArgs, ProxyUris.getOtherUserId(pContext), pContext, pCallingUserId);
    }

    public static int deleteRemote(Uri pUri, String pSelection, String[] pSelectionArgs, int pUserId, Context pContext, int pCallingUserId) {

        return pContext.getContentResolver().delete(ProxyUris.buildProxyUri(pUri, pUserId, pCallingUserId), pSelection, pSelectionArgs);
    }

    public static int updateWithProfile(Uri pUri, ContentValues pContentValues, String pSelection, String[] pSelectionArgs, Context pContext, int pCallingUserId) {
        return updateRemote(pUri, pContentValues, pSelection, pSelectionArgs, ProxyUris.getOtherUserId(pContext), pContext, pCallingUserId);
    }

    public static int updateRemote(Uri pUri, ContentValues pContentValues, String pSelection, String[] pSelectionArgs, int pUserId, Context pContext, int pCallingUserId) {
        return pContext.getContentResolver().update(ProxyUris.buildProxyUri(pUri, pUserId, pCallingUserId), pContentValues, pSelection, pSelectionArgs);
    }

    public static Bundle callWithProfile(Uri pAuthority, String pMethod, String pArg, Bundle pBundle, Context pContext, int pCallingUserId) throws RemoteException {
        return callRemote(pAuthority, pMethod, pArg, pBundle, ProxyUris.getOtherUserId(pContext), pContext, pCallingUserId);
    }

    public static Bundle callRemote(Uri pAuthority, String pMethod, String pArg, Bundle pBundle, int pUserId, Context pContext, int pCallingUserId) throws RemoteException {
        // Checked up front because the authority is turned into a string for the command below.
        if (pAuthority == null) {
            throw new NullPointerException("Authority can not be null.");
        }
        // The original authority, method, arg, extras and calling id travel inside one command
        // Bundle, because the call itself always targets the fixed proxy provider.
        Bundle command = new Bundle(5);
        command.putString("com.garrobex.hybridagent.method", pMethod);
        command.putString("com.garrobex.hybridagent.arg", pArg);
        command.putBundle("com.garrobex.hybridagent.extras", pBundle);
        command.putString("com.garrobex.hybridagent.authority", pAuthority.toString());
        command.putInt("com.garrobex.hybridagent.callingApplication.uid", pCallingUserId);

        ContentProviderClient contentProvider = null;
        Bundle bundle;
        try {
            // An unstable client keeps this process alive if the provider process dies. It is
            // released in finally on every path, including a propagating RemoteException.
            contentProvider = pContext.getContentResolver().acquireUnstableContentProviderClient(PROVIDER_URI);
            if (contentProvider != null) {
                bundle =  contentProvider.call("com.garrobex.hybridagent.callCommand", Integer.toString(pUserId), command);
            } else {
                // Without a provider, and on IllegalStateException, the caller gets an empty
                // Bundle.
                bundle = new Bundle();
            }
        } catch (IllegalStateException e) {
            bundle = new Bundle();
            Log.e("HybridContentResolver", "ContentResolver.call() error: ", e);
        }finally {
            if(contentProvider!=null) {
                contentProvider.release();
            }
        }

        return bundle;
    }

    public static void registerObserverWithProfile(ContentObserver observer, Uri uri,
                                                   boolean notifyForDescendants, Context context, int pCallingUserId) {
        registerRemoteObserver(observer, uri, notifyForDescendants,
                ProxyUris.getOtherUserId(context), context, pCallingUserId);
    }

    public static void registerRemoteObserver(ContentObserver pObserver, Uri pUri,
                                              boolean pNotifyForDescendents, int pUserId,
                                              Context pContext, int pCallingUserId) {
        try {
            // Obtain the observer's binder through the hidden getContentObserver() method.
            Method method = pObserver.getClass().getMethod("getContentObserver");
            Object iObserver = method.invoke(pObserver);

            Bundle extras = new Bundle(5);
            // The observer object is cast to IContentObserver and then stored as an IBinder. A
            // ClassCastException is not among the caught exceptions.
            Class<?> clazz = Class.forName("android.database.IContentObserver");
            extras.putBinder("com.garrobex.hybridagent.remoteContentObserver.iContentObserver", (IBinder) clazz.cast(iObserver));
            // The Uri, descendant flag and both ids go in the extras, and the target user is also
            // sent as the string arg.
            extras.putString("com.garrobex.hybridagent.remoteContentObserver.uri", pUri.toString());
            extras.putBoolean("com.garrobex.hybridagent.remoteContentObserver.notifyForDecedents", pNotifyForDescendents);
            extras.putInt("com.garrobex.hybridagent.remoteContentObserver.uid", pUserId);
            extras.putInt("com.garrobex.hybridagent.callingApplication.uid", pCallingUserId);
            pContext.getContentResolver().call(PROVIDER_URI,
                    "com.garrobex.hybridagent.remoteContentObserver.method", Integer.toString(pUserId), extras);
        } catch (InvocationTargetException | NoSuchMethodException | ClassNotFoundException | IllegalAccessException e) {
            // Reflection failures are printed and no registration command is sent.
            e.printStackTrace();
        }
    }

    public static void unregisterObserver(ContentObserver observer, Context context, int pCallingUserId) {
        // Only the local ContentResolver unregistration is performed, and nothing is sent to the
        // proxy provider.
        context.getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Reads data from the wrapped cursor, but sends all observer and notification calls to the
     * other cursor. Close releases both cursors.
     */
    private static class DelegatingCursor extends CursorWrapper {
        private Cursor delegate;

        public DelegatingCursor(Cursor cIn, Cursor o) {
            // The rebuilt adaptor is the wrapped cursor, so every row read and move goes to it.
            super(cIn);
            delegate = o;
        }

        public void close() {
            // The adaptor is closed first, then the proxy cursor.
            super.close();
            delegate.close();
        }

        public void registerContentObserver(ContentObserver observer) {
            delegate.registerContentObserver(observer);
        }

        public void unregisterContentObserver(ContentObserver observer) {
            delegate.unregisterContentObserver(observer);
        }

        public void registerDataSetObserver(DataSetObserver observer) {
            delegate.registerDataSetObserver(observer);
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            delegate.unregisterDataSetObserver(observer);
        }

        public void setNotificationUri(ContentResolver cr, Uri uri) {
            // The notification Uri goes to the proxy cursor, and the wrapped adaptor never
            // receives one.
            delegate.setNotificationUri(cr, uri);
        }
    }
}
