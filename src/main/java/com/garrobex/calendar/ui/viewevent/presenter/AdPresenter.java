/*
 * Shows, refreshes and removes a banner ad in the view-event fragment's ad container. setEventMode
 * picks the ad screen kind, and showAd and hideAd set the loaded flag that records whether an ad
 * is wanted. loadAd asks AdUtils for an ad view and passes this object as the callback, so
 * onAdLoaded reveals the container and onAdFailedToLoad tears it down. Every visibility change
 * ends with controller.updateBodyBottomPadding so the body can make room for the ad.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.R;
import com.garrobex.calendar.util.AdUtils;
import com.garrobex.calendar.ui.viewevent.ViewEventFragmentView;
import com.garrobex.common.log.Logger;
import com.garrobex.common.ui.util.Preconditions;

public class AdPresenter implements AdUtils.AdCallback {

    private static final String TAG = "AdPresenter";

    private final Context mContext;
    private final ViewGroup adContainer;
    private final ViewEventFragmentView controller;

    /**
     * Null until setEventMode runs; loadAd treats null as "no ad" and removes any ad already
     * shown.
     */
    private AdUtils.AdScreen adType;

    /**
     * True between showAd and hideAd. It lets setEventMode reload only while an ad is wanted.
     */
    private boolean loaded = false;

    private com.google.android.gms.ads.AdView adView;

    public AdPresenter(final Context context, final View rootView, final ViewEventFragmentView controller) {
        Preconditions.checkNotNull(context, "AdPresenter: context is null");
        Preconditions.checkNotNull(rootView, "AdPresenter: root view is null");

        mContext = context;

        this.controller = controller;

        adContainer = (ViewGroup)rootView.findViewById(R.id.view_event_fragment_ad_container);
        Preconditions.checkNotNull(adContainer, "AdPresenter: ad container is null");
    }

    public void setEventMode(final boolean isEvent) {
        if (isEvent) {
            adType = AdUtils.AdScreen.VIEW_EVENT;
        } else {
            adType = AdUtils.AdScreen.VIEW_ICS;
        }


        // With an ad view already present, this reload passes no override, so loadAd keeps the
        // existing ad rather than fetching one for the new screen kind.
        if (loaded) {
            loadAd(false);
        }
    }

    public void showAd(final boolean overrideLoadedCheck) {
        loaded = true;
        loadAd(overrideLoadedCheck);
    }

    public void hideAd() {
        loaded = false;
        removeAd();
    }

    /**
     * Hides the container first, then detaches and destroys any ad view and clears the reference,
     * so the next loadAd starts from nothing.
     */
    private void removeAd() {
        adContainer.setVisibility(View.GONE);

        if (adView != null) {
            adContainer.removeView(adView);
            adView.destroy();
            adView = null;
        }

        controller.updateBodyBottomPadding();
    }

    public void pauseAd() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resumeAd() {
        if (adView != null) {
            adView.resume();
        }
    }

    private void loadAd(final boolean overrideLoadedCheck) {
        if (adType == null) {
            Logger.log(TAG, "689931282");
            removeAd();
        } else if (AdUtils.isSupported(adType)) {
            if (adView != null) {
                // Without the override an existing ad stays as it is; with it the old view is
                // destroyed before a new one is requested.
                if (!overrideLoadedCheck) {
                    return;
                }

                removeAd();
            }

            adView = AdUtils.loadAd(mContext, adContainer, adType, this);
        } else {
            // Ads are not supported for this screen
            removeAd();
        }
    }

    /**
     * A failed load is handled like hiding, but loaded stays true, so a later setEventMode call
     * requests a new ad.
     */
    @Override
    public void onAdFailedToLoad(final int errorCode) {
        removeAd();
    }

    @Override
    public void onAdLoaded() {
        // The container is shown only while an ad view is held.
        if (adView == null) {
            Logger.log(TAG, "cannot measure null");
        } else {
            adContainer.setVisibility(View.VISIBLE);
            controller.updateBodyBottomPadding();
        }
    }

}
