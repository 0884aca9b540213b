/*
 * Offers only load and failure callbacks; the real AdListener also has onAdOpened, onAdClosed and
 * onAdClicked.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener: the callbacks an AdView makes.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
