/*
 * Holds the two binders that identify an open channel. openChannel puts the agent's returned
 * binder first and its own local token second, and closeChannel sends both back.
 */
package com.garrobex.hybridagentclient;

import android.os.IBinder;

public class BinderPair {
    private IBinder first;

    private IBinder second;

    public BinderPair(IBinder first, IBinder second) {
        this.first = first;
        this.second = second;
    }

    public IBinder getSecond() {
        return second;
    }

    public IBinder getFirst() {
        return first;
    }
}
