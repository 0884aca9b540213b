/*
 * Receives connect and disconnect events for the proxy's agent binding.
 */
package com.garrobex.hybridagentclient;

public abstract interface ServiceListener {

  public abstract void onServiceConnected();

  public abstract void onDisconnected();
}
