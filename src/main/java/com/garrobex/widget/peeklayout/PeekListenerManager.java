/*
 * Tracks whether a peek is in progress and passes reveal events on to registered listeners.
 * dispatchReveal opens a peek on the first positive size, sends each update to all listeners, and
 * closes the peek once the size drops to zero or below. Every method that changes state is
 * synchronized on the instance.
 */
package com.garrobex.widget.peeklayout;

import android.util.Log;

import java.util.ArrayList;

class PeekListenerManager {
    private boolean mStarted;
    private int mRevealedSize;
    private float mRevealFraction;
    private float mRevealFractionMax;
    private final String TAG = "PeekListenerManager";
    private ArrayList<PeekLayout.PeekListener> mListeners;

    public PeekListenerManager() {
        mListeners = new ArrayList<PeekLayout.PeekListener>();
    }
    public synchronized void addListener(PeekLayout.PeekListener listener) {
        mListeners.add(listener);
        // A listener added during a peek catches up: it gets the open event and, if the size is
        // nonzero, the last recorded reveal.
        if(mStarted) {
            listener.onPeekOpened();
            if(mRevealedSize != 0) {
                listener.onPeekScrolled(mRevealedSize, mRevealFraction, mRevealFractionMax);
            }
        }
    }

    public synchronized void dispatchReveal(int revealedSize, float revealFraction, float revealFractionMax) {
        // These are stored before the start check, so an ignored zero event still overwrites them.
        mRevealedSize = revealedSize;
        mRevealFraction = revealFraction;
        mRevealFractionMax = revealFractionMax;
        if(!mStarted) {
            if(revealedSize <= 0) {
                Log.d(TAG, "Ignoring revealedSize=0 event when no peek is in progress.");
                return;
            }
            else {
                notifyStarted();
            }
        }

        for (PeekLayout.PeekListener listener : mListeners) {
            listener.onPeekScrolled(revealedSize, revealFraction, revealFractionMax);
        }
        // Listeners see the final scroll before the close. For example, sizes 30 then 0 give open,
        // scroll 30, scroll 0, close.
        if(revealedSize <= 0) {
            notifyEnded();
        }

    }

    synchronized void notifyStarted() {

        // A repeated start only logs, so listeners never get a second open without a close.
        if(mStarted) {
            Log.w(TAG, "Ignoring notifyStarted() when peek is already in progress.");
        }
        else {
            mStarted = true;
            for (PeekLayout.PeekListener listener : mListeners) {
                listener.onPeekOpened();
            }
        }
    }

    synchronized void notifyEnded() {
        if(!mStarted) {
            Log.w(TAG, "Ignoring notifyEnded() when no peek is in progress.");
        }
        else {
            for (PeekLayout.PeekListener listener : mListeners) {
                listener.onPeekClosed();
            }
            mStarted = false;
        }
    }
}
