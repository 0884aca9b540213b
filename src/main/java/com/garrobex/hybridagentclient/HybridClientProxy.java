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

/**
 * Client for the hybrid agent service. The service binder is set only in onServiceConnected, so
 * remote calls belong after ServiceListener.onServiceConnected. Remote failures are logged and
 * give null, false or no result.
 */
public class HybridClientProxy {
  private HybridAgent service;

  private Context mContext;

  private ServiceListener listener;

  private RemoteServiceConnection connection;

  /**
   * Binder sent to the agent so that a result from the other profile reaches the caller's
   * listener. getPid and getUid report this process's own ids.
   */
  private class ActivityResultBridge extends ActivityResultCallbackStub {
    private final ActivityResultListener callback;

    private ActivityResultBridge(ActivityResultListener paramIActivityResultListener) {
      this.callback = paramIActivityResultListener;
    }

    public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
      this.callback.onActivityResult(paramInt1, paramInt2, paramIntent);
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
    // The application context is used both here and in unbind, because unbindService must be
    // called on the same context and connection that bound.
    this.mContext = context.getApplicationContext();
    this.listener = serviceListener;

    // The explicit package makes this an explicit intent. From Lollipop on, bindService rejects
    // implicit service intents with IllegalArgumentException.
    Intent intent = new Intent("com.garrobex.hybridagent.client.service");
    intent.setPackage("com.garrobex.infrastructure");

    connection = new RemoteServiceConnection();
    try {
      // A false result becomes a RemoteException for the caller. An IllegalArgumentException is
      // only logged, and the constructor then returns without a binding.
      if (!this.mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
        Log.i("HybridClientProxy", "Failed to connect to service.");

        throw new RemoteException("Failed to connect to Hybrid Service.");
      }
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
  }

  public void unbind() {
    this.mContext.unbindService(connection);
  }

  public void startRemoteActivity(Intent paramIntent, int paramInt1, int paramInt2) {
    try {
      this.service.startRemoteActivity(paramIntent, paramInt1, paramInt2);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  public void startRemoteService(Intent intent, int i, int j) {
    try {
      this.service.startRemoteService(intent, i, j);
    } catch (RemoteException remoteexception) {
      remoteexception.printStackTrace();
    }
  }

  public void sendRemoteIntent(Intent intent, int i, int j,String s) {
    try {
      service.sendRemoteIntent(intent, i, j, s);
    } catch (RemoteException remoteexception) {
      remoteexception.printStackTrace();
    }
  }

  /**
   * Targets the first other user profile, as picked by getOtherUserId.
   */
  public void startRemoteActivityForResult(ActivityResultListener callback,
                                           Intent paramIntent,
                                           int requestCode, Bundle paramBundle, int calleeUid) {
    startRemoteActivityForResult(callback, paramIntent, requestCode, paramBundle, ProxyUris.getOtherUserId(mContext), calleeUid);
  }

  public void startRemoteActivityForResult(ActivityResultListener callback,
                                           Intent paramIntent,
                                           int requestCode,
                                           Bundle paramBundle,
                                           int userId,
                                           int calleeUid) {
    // Intent has no public putExtra for an IBinder, so the bridge travels inside a one-entry
    // Bundle. The caller's intent is modified in place.
    Bundle localBundle = new Bundle(1);
    localBundle.putBinder("com.garrobex.HybridAgent.startRemoteActivityForResult.callbackBinder", new ActivityResultBridge(callback));
    paramIntent.putExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.callbackBinder", localBundle);
    paramIntent.putExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.requestCode", requestCode);
    // The options extra is added only when options are given.
    if (paramBundle != null) {
      paramIntent.putExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.options", paramBundle);
    }
    try {
      service.startRemoteActivityForResult(paramIntent, userId, calleeUid);
    } catch (RemoteException remoteexception) {
      remoteexception.printStackTrace();
    }
  }

  /**
   * A fresh local Binder is sent as this side's token. The result is null when the agent returns
   * no binder or the call fails. Keep the pair for closeChannel.
   */
  public BinderPair openChannel(Intent intent, int i, int j) {
    BinderPair binderpair = null;
    Binder binder = new Binder();
    try {
      IBinder ibinder = service.openChannel(intent, i, binder, j);
      if (ibinder != null) {
        binderpair = new BinderPair(ibinder, binder);
      }
    } catch (RemoteException remoteexception) {
      remoteexception.printStackTrace();
    }
    return binderpair;
  }

  /**
   * A null pair is ignored.
   */
  public void closeChannel(BinderPair binderpair, int i) {
    if (binderpair != null)
      try {
        service.closeChannel(binderpair.getFirst(), binderpair.getSecond(), i);
      } catch (RemoteException remoteexception) {
        remoteexception.printStackTrace();
      }
  }

  @Deprecated
  public ComponentName resolveComponentLegacy(Intent intent, int i, int j) {
    ComponentName componentname = null;
    try {
      componentname = service.resolveComponentLegacy(intent, i, j);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    return componentname;
  }

  public ComponentName resolveComponent(Intent intent, int i, int j) {
    ComponentName componentname = null;
    try {
      componentname = service.resolveComponent(intent, i, j);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    return componentname;
  }

  /**
   * Always false; the agent is not asked.
   */
  public boolean supportsRemoteStart(Intent paramIntent, int paramInt1, int paramInt2) {
    return false;
  }

  /**
   * False also when the remote call fails.
   */
  public boolean canHandleIntent(Intent paramIntent, int paramInt1, int paramInt2) {
    boolean result = false;
    try {
      result = service.canHandleIntent(paramIntent, paramInt1, paramInt2);
    } catch (RemoteException localThrowable) {
      localThrowable.printStackTrace();
    }
    return result;
  }

  private class RemoteServiceConnection implements ServiceConnection {
    /**
     * bindService callbacks arrive on the main thread.
     */
    public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
      service = HybridAgentStub.asInterface(ibinder);
      HybridClientProxy.this.listener.onServiceConnected();
    }

    public void onServiceDisconnected(ComponentName componentname) {
      Log.e("HybridClientProxy", "Hybrid Agent is dead.");
      HybridClientProxy.this.listener.onDisconnected();
    }
  }
}
