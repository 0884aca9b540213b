/*
 * Hosts an upgrade slide show and provides version helpers for choosing which per-version slides
 * to show. SlideBuilder collects slide resources keyed by version string, keeps the versions above
 * minVersion and up to maxVersion in numeric order, and starts this activity with five parallel
 * integer lists as extras. The activity is a controller listener only between onResume and
 * onPause, finds its fragment by a fixed tag, and finishes when the slide show reports it is done.
 */
package com.garrobex.pim.slideshow.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import slidehost.SlideHostActivity;

import slidekit.SlideController;
import slidekit.SlideFragment;
import slidekit.SlideshowDelegate;

import upgradekit.UpgradeSlideFragment;
import upgradekit.UpgradeSlideResources;

public class UpgradeSlideActivity
    extends SlideHostActivity
    implements SlideController.Listener
{
    /**
     * Log tag used by getCurrentVersion.
     */
    private static final String TAG = "UpgradeSlideActivity";

    /**
     * The five extras are parallel lists: index i in each holds the resource for the same selected
     * version.
     */
    private static final String K_UPGRADE_SLIDE_LAYOUTS = "UpgradeSlideActivity_layout_resources";

    private static final String K_UPGRADE_SLIDE_BACKGROUNDS = "UpgradeSlideActivity_background_resources";

    private static final String K_UPGRADE_SLIDE_IMAGES = "UpgradeSlideActivity_image_resources";

    private static final String K_UPGRADE_SLIDE_TITLES = "UpgradeSlideActivity_title_resources";

    private static final String K_UPGRADE_SLIDE_SUBTITLES = "UpgradeSlideActivity_subtitle_resources";

    /**
     * Utility method to retrieve current version of the application
     *
     * @param context context to use for grabbing current version
     * @return current version of the application or an empty string if it can not be found
     */
    public static String getCurrentVersion(final Context context)
    {
        // Looks up this app's own package with no extra flags, only to read its version name.
        try {
            PackageInfo pinfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getCurrentVersion(): got exception", e);
        }
        // Reached only when the package lookup throws.
        return "";
    }

    public static String getVersionPrefix(final String versionName)
    {
        // 4.2.1.96 => 4.2.1
        // 5.4 => 5.4
        // 5 => 5
        return truncateVersion(versionName, 3);
    }
    /**
     * Splits on dots and dashes and rejoins the first partCount parts with dots, so dashes turn
     * into dots: "5.0-beta" with 3 gives "5.0.beta". A partCount of 0 or less gives "".
     */
    public static String truncateVersion(final String version, final int partCount)
    {
        final String[] split = version.split("[\\.-]");
        final StringBuilder truncated = new StringBuilder("");
        final int subSpanSize = Math.min(split.length, partCount);

        for (int i = 0; i < subSpanSize; i++) {
            if (i != 0) {
                truncated.append('.');
            }
            truncated.append(split[i]);
        }
        return truncated.toString();
    }

    /**
     * Keeps the versions whose parsed value is above startVersion and at most stopVersion,
     * ascending. Example: ["4.1", "5.0", "4.3"] with start "4.1" and stop "5.0" gives ["4.3",
     * "5.0"], since 4001000 is not above the start.
     */
    public static List<String> filterVersionsBetween(
        final List<String> versions,
        final String stopVersion,
        final String startVersion)
    {
        final List<String> filteredVersions = new ArrayList<>();
        // Parsed values are sorted, and the SparseArray maps each value back to the string it came
        // from.
        final List<Integer> versionsInts = new ArrayList<>();
        final SparseArray<String> versionByInt = new SparseArray<>();
        final int upgradeToFeatureVersion = parseVersion(stopVersion);
        final int upgradeFromFeatureVersion = parseVersion(startVersion);

        for (String version : versions) {
            int versionInt = parseVersion(version);
            if (versionInt > upgradeFromFeatureVersion
                && versionInt <= upgradeToFeatureVersion) {
                versionsInts.add(versionInt);
                versionByInt.put(versionInt, version);
            }
        }

        // Numeric order puts "4.9" (4009000) before "4.10" (4010000), the reverse of string order.
        Collections.sort(versionsInts);
        for (Integer versionsInt : versionsInts) {
            filteredVersions.add(versionByInt.get(versionsInt));
        }

        return filteredVersions;
    }

    /**
     * Drops everything from the first dash or space and reads up to three dot-separated parts as
     * base-1000 digits, missing parts counting as 0: "4.2.1-beta" gives 4002001 and "4.2" gives
     * 4002000. Further parts are ignored. Any other non-digit throws NumberFormatException.
     */
    public static int parseVersion(final String version)
    {
        // An empty string leaves one empty part, which Integer.parseInt rejects with
        // NumberFormatException.
        final String versionString = version.split("[- ]")[0];
        final String[] parts = versionString.split("\\.");
        int result = 0;
        for (int i = 0; i < 3; i++) {
            // A part of 1000 or more carries into the next higher place: "1.1000" and "2.0" both
            // give 2000000.
            result = result * 1000 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
        }
        return result;
    }

    /**
     * Null until initDelegate runs.
     */
    protected SlideshowDelegate slideDelegate;

    @Override
    protected Fragment createFragment()
    {
        return UpgradeSlideFragment.newInstance(this, this.getIntent());
    }

    @Override
    protected void initDelegate()
    {
        // The delegate is stored and handed to the host before the host's own initDelegate runs.
        this.setSlideDelegate(this.slideDelegate = this.createDelegate());
        super.initDelegate();
    }

    /**
     * Hook for supplying a delegate implementation
     *
     * @return new delegate for this activity
     */
    protected SlideshowDelegate createDelegate()
    {
        return new SlideshowDelegate(this);
    }

    @Override
    public void onSlideFinished(final boolean completed)
    {
        // Finishes whether or not the slide show was completed.
        finish();
    }

    @Override
    protected void onPause()
    {
        // Unregistering here, and registering again in onResume, means slide-finished callbacks
        // reach this activity only while it is resumed.
        final Fragment fragment = this.getSupportFragmentManager()
            .findFragmentByTag(this.getFragmentTag());
        if (fragment instanceof SlideFragment) {
            final SlideController controller = ((SlideFragment) fragment).getController();
            if (controller != null) {
                controller.removeListener(this);
            }
        }

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        final Fragment fragment = this.getSupportFragmentManager()
            .findFragmentByTag(this.getFragmentTag());
        if (fragment instanceof SlideFragment) {
            final SlideController controller = ((SlideFragment) fragment).getController();
            if (controller != null) {
                // The listener is registered before controller.resume() is called.
                controller.addListener(this);
                controller.resume();
            }
        }
    }

    @Override
    protected String getFragmentTag()
    {
        // onPause and onResume use this tag to look up the slide fragment.
        return "UpgradeSlideFragment";
    }

    /**
     * Five maps share the same version keys; addSlide writes to all of them together and launch
     * reads them back in filtered order.
     */
    public static class SlideBuilder
    {
        protected final Map<String, Integer> layoutResources;

        protected final Map<String, Integer> backgroundResources;

        protected final Map<String, Integer> imageResources;

        protected final Map<String, Integer> titleResources;

        protected final Map<String, Integer> subtitleResources;

        protected final String maxVersion;

        protected final String minVersion;

        /**
         * Null means launch starts the activity without asking for a result.
         */
        protected Integer requestCode;

        public SlideBuilder(
            final String maxVersion,
            final String minVersion)
        {
            this.layoutResources = new HashMap<>();
            this.backgroundResources = new HashMap<>();
            this.imageResources = new HashMap<>();
            this.titleResources = new HashMap<>();
            this.subtitleResources = new HashMap<>();
            this.maxVersion = maxVersion;
            this.minVersion = minVersion;
        }

        public void launch(final Activity activity)
        {
            // Only layoutResources keys are considered; minVersion is the exclusive lower bound
            // and maxVersion the inclusive upper one. If no version falls in that range, nothing
            // is started.
            final List<String> versions =
                filterVersionsBetween(new ArrayList<>(this.layoutResources.keySet()),
                                      this.maxVersion,
                                      this.minVersion);
            if (versions.isEmpty()) {
                return;
            }

            final ArrayList<Integer> layoutList = new ArrayList<>();
            final ArrayList<Integer> backgroundList = new ArrayList<>();
            final ArrayList<Integer> imageList = new ArrayList<>();
            final ArrayList<Integer> titleList = new ArrayList<>();
            final ArrayList<Integer> subtitleList = new ArrayList<>();

            // Each list gets one entry per selected version in the same order, keeping the five
            // lists aligned.
            for (final String version : versions) {
                layoutList.add(this.layoutResources.get(version));
                backgroundList.add(this.backgroundResources.get(version));
                imageList.add(this.imageResources.get(version));
                titleList.add(this.titleResources.get(version));
                subtitleList.add(this.subtitleResources.get(version));
            }

            final Intent launchIntent = new Intent(activity, UpgradeSlideActivity.class);
            launchIntent.putIntegerArrayListExtra(K_UPGRADE_SLIDE_LAYOUTS,
                                                  layoutList);
            launchIntent.putIntegerArrayListExtra(K_UPGRADE_SLIDE_BACKGROUNDS,
                                                  backgroundList);
            launchIntent.putIntegerArrayListExtra(K_UPGRADE_SLIDE_IMAGES,
                                                  imageList);
            launchIntent.putIntegerArrayListExtra(K_UPGRADE_SLIDE_TITLES,
                                                  titleList);
            launchIntent.putIntegerArrayListExtra(K_UPGRADE_SLIDE_SUBTITLES,
                                                  subtitleList);
            if (this.requestCode == null) {
                activity.startActivity(launchIntent);
            } else {
                activity.startActivityForResult(launchIntent, this.requestCode);
            }
        }

        /**
         * Adding the same version string again overwrites all five entries; "4.2" and "4.2.0" are
         * separate keys.
         */
        public SlideBuilder addSlide(
            final String version,
            final UpgradeSlideResources slideResources)
        {
            this.layoutResources.put(version, slideResources.layout);
            this.backgroundResources.put(version, slideResources.background);
            this.imageResources.put(version, slideResources.image);
            this.titleResources.put(version, slideResources.title);
            this.subtitleResources.put(version, slideResources.subtitle);
            return this;
        }

        /**
         * Once set, launch uses startActivityForResult with this code.
         */
        public SlideBuilder setRequestCode(final int code)
        {
            this.requestCode = code;
            return this;
        }
    }
}
