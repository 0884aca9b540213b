package com.garrobex.calendar.util;

import android.content.Context;
import android.view.ViewGroup;

import com.garrobex.calendar.R;
import com.garrobex.calendar.telemetry.TelemetryUtils;
import com.garrobex.calendar.telemetry.TelemetryUtils.TelemetryAction;
import com.garrobex.calendar.telemetry.TelemetryUtils.TelemetryCategory;
import com.garrobex.calendar.telemetry.TelemetryUtils.TelemetryView;
import com.garrobex.common.log.Logger;
import com.garrobex.common.ui.concierge.ConciergeUtils;
import com.garrobex.concierge.NagState;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Handles displaying of advertisements.
 */
public class AdUtils {

  private static final String TAG = "AdUtils";

  /**
   * A listener for various ad events.
   */
  public interface AdActions extends ConciergeUtils.StateListener {
    void onAdRequested();

    void onAdDismissed();

    void onAdExpanded();

    boolean isAdEnabled();
  }

  /**
   * A callback for certain ad events
   */
  public interface AdCallback {
    /**
     * Called by an ad when it successfully loads an advertisement
     */
    void onAdLoaded();

    /**
     * Called by an ad when it fails to load an advertisement
     */
    void onAdFailedToLoad(int errorCode);
  }

  /** Forces ads to be shown regardless of the nag state */
  public static boolean adsForced = false;

  /**
   * Ads are allowed only when the nag state is NOT_PAID, unless adsForced overrides the nag state.
   */
  public static boolean canShowAds(NagState nagState) {
    return nagState == NagState.NOT_PAID || adsForced;
  }

  public enum AdScreen {
    EDIT_EVENT,
    VIEW_EVENT,
    VIEW_ICS
  }

  /**
   * Every current AdScreen returns true. A constant added later returns false until it is listed
   * here, and loadAd then returns null for it. The screen must not be null, because a switch on a
   * null enum throws NullPointerException.
   */
  public static boolean isSupported(AdScreen screen) {
    switch (screen) {
      case EDIT_EVENT:
      case VIEW_EVENT:
      case VIEW_ICS:
        return true;
      default:
        return false;
    }
  }

  public static void initAds(Context context) {
    // currently this does nothing
  }

  /**
   * Maps each screen to its ad unit id string resource. An unlisted screen yields "", which loadAd
   * treats as "no ad".
   */
  private static String getAdUnitId(Context context, AdScreen screen) {
    warmUp(context);

    String id;
    switch (screen) {
      case EDIT_EVENT:
        id = context.getString(R.string.calendar_production_edit_event_ad_unit_id);
        break;
      case VIEW_EVENT:
        id = context.getString(R.string.calendar_production_view_event_ad_unit_id);
        break;
      case VIEW_ICS:
        id = context.getString(R.string.calendar_production_view_ics_ad_unit_id);
        break;
      default:
        // shouldn't happen
        Logger.wtf(TAG, "689931282: %s", screen.name());
        id = "";
    }

    return id;
  }

  private static String cachedValue1;
  private static String cachedValue2;
  private static String cachedValue3;

  private static void warmUp(Context context) {
  }

  /**
   * Adds an ad view to the container and starts loading an ad into it.
   *
   * @return the ad view, or null if no ad can be shown
   */
  public static AdView loadAd(Context context, ViewGroup container, AdScreen screen, final AdCallback callback) {

    // These checks run before any view is created, so the container is only changed once an ad
    // will really be requested.
    if (!isSupported(screen)) {
      Logger.info(TAG, "1199232050: %s", screen.name());
      return null;
    }

    if (context == null) {
      Logger.warn(TAG, "null context provided");
      return null;
    }

    if (container == null) {
      Logger.warn(TAG, "null container provided");
      return null;
    }

    final String unitId = getAdUnitId(context, screen);
    // An empty id stops here before the AdView is built, so nothing is added to the container.
    if (unitId == null || unitId.isEmpty()) {
      Logger.warn(TAG, "1764029219: %s", screen.name());
      return null;
    }

    final AdView adView = new AdView(context);
    adView.setAdUnitId(unitId);
    adView.setAdSize(AdSize.BANNER);
    // The view is attached before loading starts. The caller gets it back and decides when to
    // remove it.
    container.addView(adView);

    AdRequest request = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();

    // The listener is set before loadAd so that events from this request reach it. The callback
    // may be null, and each path checks for that.
    adView.setAdListener(new AdListener() {
      @Override
      public void onAdFailedToLoad(int e) {
        super.onAdFailedToLoad(e);
        Logger.error(TAG, "1851911066: %d", e);

        if (callback != null) {
          callback.onAdFailedToLoad(e);
        }
      }

      @Override
      public void onAdLoaded() {
        super.onAdLoaded();

        // Telemetry is sent only from onAdLoaded(), before the caller's onAdLoaded. A failed load reports
        // nothing to telemetry.
        reportAdViewed(unitId, screen);

        if (callback != null) {
          callback.onAdLoaded();
        }
      }
    });

    adView.loadAd(request);

    return adView;
  }

  /**
   * Reports to telemetry that the ad was viewed
   *
   * @param unitId Ad Unit ID
   * @param screen Ad screen location
   */
  private static void reportAdViewed(String unitId, AdScreen screen) {
    // Unlisted screens are still reported, under TelemetryView.UNKNOWN, rather than dropped.
    TelemetryView telemetryView;
    switch (screen) {
      case EDIT_EVENT:
        telemetryView = TelemetryView.EDIT;
        break;
      case VIEW_EVENT:
        telemetryView = TelemetryView.INFO;
        break;
      case VIEW_ICS:
        telemetryView = TelemetryView.ICS;
        break;
      default:
        // shouldn't happen
        Logger.warn(TAG, "689931282: %s", screen.name());
        telemetryView = TelemetryView.UNKNOWN;
    }

    // The unit id goes through Logger.sanitize before it is sent.
    TelemetryUtils.reportEventWithValue(TelemetryCategory.CONTENT, TelemetryAction.VIEWED, "568902561",
        Logger.sanitize(TAG, unitId), telemetryView);
  }

}
