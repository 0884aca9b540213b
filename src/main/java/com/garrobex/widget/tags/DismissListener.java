/*
 * Lets several popup dismiss listeners share one PopupWindow slot. DismissListenerSet is itself a
 * DismissListener that keeps a duplicate-free list and passes each dismiss to the members in the
 * order they were added.
 */
package com.garrobex.widget.tags;

import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

public interface DismissListener extends PopupWindow.OnDismissListener {

    public static class DismissListenerSet implements DismissListener {
        List<DismissListener> listeners = new ArrayList<DismissListener>();

        public void addListener(DismissListener listener) {
            if(!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(DismissListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void onDismiss() {
            // Iterates over a copy, so a listener may add or remove listeners during the callback
            // without disturbing the loop.
            ArrayList<DismissListener> callbackList = new ArrayList<DismissListener>(listeners);
            for(DismissListener listener : callbackList) {
                listener.onDismiss();
            }
        }
    }
}
