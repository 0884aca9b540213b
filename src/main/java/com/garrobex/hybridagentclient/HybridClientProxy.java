/*
 * Binds to the agent service in a fixed package and forwards cross-profile requests to it over
 * binder. The constructor starts the bind, and RemoteServiceConnection later stores the agent
 * interface and tells the ServiceListener. The request methods therefore need onServiceConnected
 * to have fired first. Each forwarding method catches RemoteException, prints it, and falls back
 * to void, null or false. Activity-for-result requests put a local callback binder into the Intent
 * so the result can come back to an ActivityResultListener.
 */
package com.garrobex.hybridagentclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.garrobex.hybridagent.HybridAgent;
import com.garrobex.hybridagent.HybridAgent.HybridAgentStub;
import com.garrobex.hybridagentclient.HybridActivityResultCallback.ActivityResultCallbackStub;

public class HybridClientProxy {
  /**
   * Set only in onServiceConnected. The forwarding methods use it directly, so they require a live
   * connection.
   */
  private HybridAgent service;

  private Context mContext;

  private ServiceListener listener;

  private RemoteServiceConnection connection;

  /**
   * Binder object handed to the agent. It passes results to the wrapped listener and identifies
   * this process by its pid and uid.
   */
  private class ActivityResultBridge extends ActivityResultCallbackStub {
    private final ActivityResultListener callback;

    private ActivityResultBridge(ActivityResultListener callback) {
      this.callback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      this.callback.onActivityResult(requestCode, resultCode, data);
    }

    public int getPid() {
      return Process.myPid();
    }

    public int getUid() {
      return Process.myUid();
    }
  }

  public HybridClientProxy(Context context, ServiceListener serviceListener)
      throws RemoteException {
    // The application context keeps the binding independent of the caller's activity lifetime.
    this.mContext = context.getApplicationContext();
    this.listener = serviceListener;

    Intent intent = new Intent("com.garrobex.hybridagent.client.service");
    intent.setPackage("com.garrobex.infrastructure");

    connection = new RemoteServiceConnection();
    try {
      // A false return means the service could not be bound. It is logged and rethrown to the
      // caller as RemoteException.
      if (!this.mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
        Log.i("HybridClientProxy", "Failed to connect to service.");

        throw new RemoteException("Failed to connect to Hybrid Service.");
      }
    } catch (IllegalArgumentException e) {
      // An IllegalArgumentException from bindService is only printed. The object is still built,
      // but no connection callback will set the service.
      e.printStackTrace();
    }
  }

  public void unbind() {
    // Releases the binding made in the constructor. The stored service reference keeps its value.
    this.mContext.unbindService(connection);
  }

  public void startRemoteActivity(Intent intent, int userId, int calleeUid) {
    try {
      this.service.startRemoteActivity(intent, userId, calleeUid);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  public void startRemoteService(Intent intent, int userId, int calleeUid) {
    try {
      this.service.startRemoteService(intent, userId, calleeUid);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  public void sendRemoteIntent(Intent intent, int userId, int calleeUid,String tag) {
    try {
      service.sendRemoteIntent(intent, userId, calleeUid, tag);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  public void startRemoteActivityForResult(ActivityResultListener callback,
                                           Intent intent,
                                           int requestCode, Bundle options, int calleeUid) {
    // With no explicit user id given, this targets the first other profile chosen by
    // ProxyUris.getOtherUserId.
    startRemoteActivityForResult(callback, intent, requestCode, options, ProxyUris.getOtherUserId(mContext), calleeUid);
  }

  public void startRemoteActivityForResult(ActivityResultListener callback,
                                           Intent intent,
                                           int requestCode,
                                           Bundle options,
                                           int userId,
                                           int calleeUid) {
    // The callback binder travels inside a Bundle extra, because Intent has no public binder
    // extra. The same key names both the Bundle and the binder inside it.
    Bundle bridgeBundle = new Bundle(1);
    bridgeBundle.putBinder("com.garrobex.HybridAgent.startRemoteActivityForResult.callbackBinder", new ActivityResultBridge(callback));
    intent.putExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.callbackBinder", bridgeBundle);
    intent.putExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.requestCode", requestCode);
    // When options is null its key is simply absent from the Intent.
    if (options != null) {
      intent.putExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.options", options);
    }
    try {
      service.startRemoteActivityForResult(intent, userId, calleeUid);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  public BinderPair openChannel(Intent intent, int userId, int calleeUid) {
    BinderPair binderpair = null;
    // A fresh local token that the agent receives and that becomes the second binder of the
    // returned pair.
    Binder binder = new Binder();
    try {
      IBinder ibinder = service.openChannel(intent, userId, binder, calleeUid);
      // A null reply from the agent, or a RemoteException, yields a null pair.
      if (ibinder != null) {
        binderpair = new BinderPair(ibinder, binder);
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    return binderpair;
  }

  public void closeChannel(BinderPair binderpair, int calleeUid) {
    // A null pair is ignored, so a failed openChannel result can be passed straight back.
    if (binderpair != null)
      try {
        service.closeChannel(binderpair.getFirst(), binderpair.getSecond(), calleeUid);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
  }

  @Deprecated
  public ComponentName resolveComponentLegacy(Intent intent, int userId, int calleeUid) {
    ComponentName componentname = null;
    try {
      componentname = service.resolveComponentLegacy(intent, userId, calleeUid);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    return componentname;
  }

  public ComponentName resolveComponent(Intent intent, int userId, int calleeUid) {
    ComponentName componentname = null;
    try {
      componentname = service.resolveComponent(intent, userId, calleeUid);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    return componentname;
  }

  public boolean supportsRemoteStart(Intent intent, int userId, int calleeUid) {
    return false;
  }

  public boolean canHandleIntent(Intent intent, int userId, int calleeUid) {
    boolean result = false;
    try {
      result = service.canHandleIntent(intent, userId, calleeUid);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    return result;
  }

  private class RemoteServiceConnection implements ServiceConnection {
    public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
      // Wraps the raw binder as the agent interface. From here on the forwarding methods can reach
      // the agent.
      service = HybridAgentStub.asInterface(ibinder);
      HybridClientProxy.this.listener.onServiceConnected();
    }

    public void onServiceDisconnected(ComponentName componentname) {
      // Only logs and notifies the listener. The service field keeps its old binder until the next
      // onServiceConnected.
      Log.e("HybridClientProxy", "Hybrid Agent is dead.");
      HybridClientProxy.this.listener.onDisconnected();
    }
  }
}
