package com.garrobex.concierge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.garrobex.concierge.ConciergeDialog.DialogCallback;
import com.garrobex.concierge.ConciergeDialog.EmptyDialogCallback;
import com.garrobex.concierge.DependencyReport.DependencyGroup;
import com.garrobex.runtimepermissions.PermissionManager;

import java.util.HashSet;
import java.util.Set;

/**
 * This abstract class can be used for quick and easy Dependency checks. If the app uses this class
 * checking for Concierge Dependencies is as easy as creating an instance of the class and calling
 * checkDependencies() when the app is ready to check. It is not required to be used but
 * it is useful if the app does not do any special processing for the different Dependency types.
 */
public abstract class SimpleConciergeCheck implements DialogCallback {

    /**
     * The log tag to use for all log messages.
     */
    private final String logTag;

    private final Context mContext;
    /**
     * Each entry is "group:name". Entries are only parsed on the first lookup, so a malformed
     * entry fails there, not in the constructor.
     */
    private final Set<String> softDependencies;
    /**
     * True while a prompt for a hard dependency is outstanding. Cancel, or the enable action,
     * clears it and reports onUnmetDependencies once.
     */
    private boolean pendingHardDependency;
    /**
     * Built lazily from softDependencies by isSoftDependency and never rebuilt afterwards.
     */
    private Set<String> softKeys;

    /**
     * Default constructor that initializes this simple concierge check.
     * @param context a non-null Context.
     * @param logTag the tag to use in the logs to represent this class instance.
     * @param softDependencies a string Set with one entry per soft dependency.
     */
    public SimpleConciergeCheck(final Context context, final String logTag,
                                final Set<String> softDependencies) {
        // softDependencies may be null; only context and logTag are checked here. With a null set,
        // every missing dependency is handled as a hard one.
        if (context == null || logTag == null) {
            throw new IllegalArgumentException("context and logTag cannot be null.");
        }

        // The suffix keeps log lines from this check apart from the app's own, e.g. "MyApp"
        // becomes "MyApp.ConciergeSimpleCheck".
        this.logTag = logTag + ".ConciergeSimpleCheck";
        this.mContext = context;
        this.softDependencies = softDependencies;
        this.pendingHardDependency = false;
    }

    /**
     * Checks the app's Dependencies and prompts the user when needed.
     */
    public final void checkDependencies() {

        DependencyReport report = ConciergeManager.getInstance().getDependencyReport(mContext);

        // On this path the groups are not evaluated here. The outcome arrives later through the
        // listener, as either onDependenciesMet or onUnmetDependencies.
        if (report.requiresServiceCheck()) {
            // We need to check to make sure services are available and we have permission to
            // use the APIs.
            ConciergeManager.getInstance().checkPermissionsAsync(mContext, createCheckListener());
        } else {
            evaluateGroups(report);
        }
    }

    /**
     * Creates an instance of the DependencyListener, used in the checkWithListener call.
     * @return a DependencyListener.
     */
    private DependencyListener createCheckListener() {
        return new DependencyListener() {

            @Override
            public void onResult(ConciergePermissionCheckResult result) {
                if (result.isGranted()) {
                    Log.i(logTag, "All dependencies and permissions met");
                    onDependenciesMet();
                } else {
                    // Send the user to the permission activity so they can grant permissions.
                    PermissionManager.launchPermissionActivity(mContext);
                    // Runs after the permission activity launch has been requested, so the
                    // subclass is notified once the user has been sent elsewhere.
                    onUnmetDependencies();
                }
            }
        };
    }

    /**
     * The dependency that is provided by this method is a hard dependency that must be installed
     * (e.g. BlackBerry Services). The default implementation shows a dialog to the user. The
     * behavior of this method can be changed by overriding it in the subclass.
     * @param dependency the dependency that is considered missing and is a hard dependency.
     */
    protected void handleHardDependency(final Dependency dependency) {
        // The default always prompts for the services package, whichever dependency was missing;
        // the dependency itself is only logged.
        Log.i(logTag, "BlackBerry Services must be updated. (Hard dependency:  "
                  + dependency.getGroup()
                  + ":"
                  + dependency.getName()
                  + ")");
        showDialogFor("com.garrobex.infrastructure",
                      mContext.getResources().getString(R.string.apiconcierge_blackberry_services_name));
    }

    /**
     * Shows the startup dialog for BlackBerry Services. Its action opens the device's autostart
     * or application settings.
     */
    protected final void showServicesUpdateDialog() {
        // Shows nothing, and no callback fires, once the dev-ignore flag is set.
        ConciergeDialog.showStartupDialog(mContext,
                                          "com.garrobex.infrastructure",
                                          mContext.getResources()
                                                  .getString(R.string.apiconcierge_blackberry_services_name),
                                          new EmptyDialogCallback() {

                                              @Override
                                              public void onIgnore() {
                                                  // Forwarded so that a subclass override of onIgnore
                                                  // receives the dev-ignore press.
                                                  SimpleConciergeCheck.this.onIgnore();
                                              }

                                              @Override
                                              public void onCancel() {
                                                  // If this was in an Activity then may want to just finish
                                                  if (mContext instanceof Activity) {
                                                      ((Activity) mContext).finish();
                                                  }
                                              }

                                              @Override
                                              public void onAction(final String packageName) {
                                                  try {
                                                      // A manufacturer-specific component may not exist on
                                                      // this device. Resolving it first avoids starting an
                                                      // unresolvable intent, and the app list is used
                                                      // instead.
                                                      if (createAutoStartIntent().resolveActivityInfo(mContext.getPackageManager(), 0) != null) {
                                                          mContext.startActivity(createAutoStartIntent());
                                                      } else {
                                                          mContext.startActivity(createAppSettingsIntent());
                                                      }
                                                  } catch (ActivityNotFoundException e) {
                                                      // General settings page
                                                      mContext.startActivity(createGeneralSettingsIntent());
                                                  }


                                                  // If this was in an Activity then may want to just finish.
                                                  if (mContext instanceof Activity) {
                                                      ((Activity) mContext).finish();
                                                  }
                                              }
                                          });

    }


    /**
     * Creates the correct intent to launch the autostart/ battery settings screen
     * depending on the device manufacturer.
     * For other manufacturers it returns the app settings page's intent.
     * @return Intent to displays the autostart/ battery settings screen
     */
    private Intent createAutoStartIntent() {

        // Explicit components are picked by Build.BRAND and Build.DEVICE, compared
        // case-insensitively. Any component may be absent on a given build, which is why callers
        // resolve the intent before starting it.
        Intent intent = new Intent();

        if (Build.BRAND.equalsIgnoreCase("xiaomi")) {
            intent.setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        } else if (Build.BRAND.equalsIgnoreCase("oneplus")) {
            // OnePlus 3
            if (Build.DEVICE.equalsIgnoreCase("oneplus3") || Build.DEVICE.equalsIgnoreCase("oneplus3t")) {
                intent.setComponent(new ComponentName("com.oneplus.security",
                        "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
            } else {
                intent.setComponent(new ComponentName("com.android.settings",
                        "com.android.settings.Settings$BgOptimizeSwitchActivity"));
            }
        } else {
            if (Build.BRAND.equalsIgnoreCase("oppo")) {
                intent.setComponent(new ComponentName("com.colorossafecenter","com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if (Build.BRAND.equalsIgnoreCase("vivo")) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager","com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            }
            intent = createAppSettingsIntent();
        }
        return intent;
    }

    /**
     * Creates an intent to launch the application settings screen.
     * @return Intent to displays the applications settings screen
     */
    private Intent createAppSettingsIntent() {
        Intent intent = new Intent();
        // Opens the list of installed applications, not this app's details page.
        intent.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        return intent;
    }

    /**
     * Creates an intent to launch the settings screen.
     * @return Intent to displays the settings screen
     */
    private Intent createGeneralSettingsIntent() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_SETTINGS);
        return intent;
    }

    /**
     * Called when all Dependencies are met and the application can continue.
     */
    protected void onDependenciesMet() {
        // default does nothing
    }

    /**
     * Called when the Dependencies are not met and the app should not continue.
     */
    protected abstract void onUnmetDependencies();

    /**
     * By default every missing hard dependency is gathered for one prompt. Returning false instead
     * calls onUnmetDependencies immediately for that dependency, and the evaluation keeps going.
     * It can therefore fire more than once in one pass.
     */
    protected boolean canIgnoreMissing(Dependency dependency) {
        return true;
    }

    /**
     * By default soft dependencies are only logged. Returning true prompts for the group, but with
     * pendingHardDependency false, so cancelling does not report unmet dependencies.
     */
    protected boolean isBlockingSoftDependency(Dependency dependency) {
        return false;
    }

    /**
     * Chooses the dialog from the package's state: install if absent, enable if disabled by the
     * user, otherwise update. Install and update use this instance as the callback, so their
     * action opens the market.
     */
    protected final void showDialogFor(String packageName, String displayName) {
        if (!ConciergeDialog.isPackageInstalled(mContext, packageName)) {
            ConciergeDialog.showInstallDialog(mContext, packageName, displayName, this);
        } else if (ConciergeDialog.isPackageDisabled(mContext, packageName)) {
            ConciergeDialog.showEnableDialog(mContext, packageName, displayName,
                                             new EmptyDialogCallback() {
                                                 @Override
                                                 public void onIgnore() {
                                                     SimpleConciergeCheck.this.onIgnore();
                                                 }

                                                 @Override
                                                 public void onAction(String packageName) {
                                                     // The enable dialog has no cancel button, so its
                                                     // action is the only place a pending hard dependency
                                                     // is reported here.
                                                     if (pendingHardDependency) {
                                                         pendingHardDependency = false;
                                                         onUnmetDependencies();
                                                     }
                                                 }
                                             });
        } else {
            ConciergeDialog.showUpdateDialog(mContext, packageName, displayName, this);
        }
    }

    /**
     * Reached through the "Dev Ignore" button. The default ends the flow without reporting met or
     * unmet dependencies.
     */
    @Override
    public void onIgnore() {
        // intentionally does nothing
    }

    @Override
    public void onAction(String packageName) {
        // The boolean result of openMarket is ignored, so a device without a market handler gets
        // no further feedback.
        ConciergeDialog.openMarket(mContext, packageName);
    }

    @Override
    public void onCancel() {
        // Cleared before the callback, so a pending hard dependency is reported at most once.
        if (pendingHardDependency) {
            pendingHardDependency = false;
            onUnmetDependencies();
        }
    }

    /**
     * Looks at all report groups and determines if the user should be prompted to install,
     * enable or update a module.
     *
     * @param report the dependency report for this group.
     */
    private void evaluateGroups(DependencyReport report) {
        // The local softDependencies shadows the field of the same name; the field is read below
        // as this.softDependencies.
        final Set<DependencyGroup> hardDependencies = new HashSet<DependencyGroup>();
        final Set<DependencyGroup> softDependencies = new HashSet<DependencyGroup>();
        // Accumulates "group:name " pairs, each followed by a space, e.g. "g:a g:b ".
        final StringBuilder missingOptionalDeps = new StringBuilder();

        for (DependencyGroup group : report.getGroups()) {
            // One group that is not started aborts the whole evaluation. No later group is
            // examined and no met or unmet callback is made.
            if (!group.isStarted()) {
                // if we don't have core BB SDK dependencies, show the BB Services startup dialog.
                showServicesUpdateDialog();
                return;
            }

            for (Dependency dependency : group.getDependencies()) {
                // The key uses the same "group:name" form that isSoftDependency builds from the
                // configured entries.
                if (this.softDependencies != null
                        && isSoftDependency(dependency.getGroup() + ":" + dependency.getName())) {
                    if (isBlockingSoftDependency(dependency)) {
                        softDependencies.add(group);
                    } else {
                        missingOptionalDeps.append(dependency.getGroup())
                                .append(':')
                                .append(dependency.getName()).append(' ');
                    }
                } else {
                    // A missing dependency in the services package short-circuits to
                    // handleHardDependency, before canIgnoreMissing is consulted.
                    if ("com.garrobex.infrastructure".equals(group.packageName)) {
                        pendingHardDependency = true;
                        handleHardDependency(dependency);
                        return;
                    }
                    if (canIgnoreMissing(dependency)) {
                        // Groups are collected in a set, so a group with several missing
                        // dependencies is prompted for only once.
                        hardDependencies.add(group);
                    } else {
                        // Throw hands up
                        Log.e(logTag,
                              "Cannot igornore missing hard dependency: "
                                      + dependency.getGroup()
                                      + "."
                                      + dependency.getName());
                        onUnmetDependencies();
                    }
                }
            }

        }

        // This path never calls onDependenciesMet, even when nothing is missing.
        promptForModules(hardDependencies, softDependencies, missingOptionalDeps);
    }

    private void promptForModules(Set<DependencyGroup> hardDependencies, Set<DependencyGroup> softDependencies, StringBuilder missingOptionalDeps) {
        // With nothing blocking, missing optional modules are only logged and no callback is made.
        if (softDependencies.isEmpty() && hardDependencies.isEmpty()) {
            if (missingOptionalDeps.length() > 0) {
                Log.i(logTag,
                      "Missing support for one or more modules, application can continue to run. Missing: "
                              + missingOptionalDeps.toString());
            }
        } else {
            // Prompt only once, for the first missing module; hard dependencies take precedence.
            DependencyGroup first;
            // HashSet iteration order is unspecified, so when several groups qualify, which one is
            // prompted for is not defined.
            if (hardDependencies.isEmpty()) {
                pendingHardDependency = false;
                first = softDependencies.iterator().next();
            } else {
                // Set so that cancelling, or the enable action, reports onUnmetDependencies for
                // this hard dependency.
                pendingHardDependency = true;
                first = hardDependencies.iterator().next();
            }

            // check to see if the first dependency needs installation
            if (!first.isInstalled()) {
                Log.i(logTag, "An APK needs to be installed. (" + first.packageName + ")");
                ConciergeDialog.showInstallDialog(mContext, first.packageName, first.displayName,
                                                  SimpleConciergeCheck.this);
            } else if (first.isDisabled()) {
                Log.i(logTag, "An APK needs to be enabled. (" + first.packageName + ")");
                ConciergeDialog.showEnableDialog(mContext, first.packageName, first.displayName,
                                                 new EmptyDialogCallback() {
                                                     @Override
                                                     public void onAction(String packageName) {
                                                         if (pendingHardDependency) {
                                                             pendingHardDependency = false;
                                                             onUnmetDependencies();
                                                         }
                                                     }
                                                 });
            } else {
                Log.i(logTag, "An APK needs to be updated. (" + first.packageName + ")");
                ConciergeDialog.showUpdateDialog(mContext, first.packageName, first.displayName,
                                                 SimpleConciergeCheck.this);
            }
        }
    }

    private boolean isSoftDependency(String key) {
        if (softKeys == null) {
            softKeys = new HashSet<String>();
            for (String dep : softDependencies) {
                // Entries are split at each colon, and String.split drops trailing empty parts.
                // "a:b:c" gives key "a:b", ":b" gives key ":b", and "a:" yields one part and
                // throws.
                String[] values = dep.split("\\:");
                if (values.length < 2) {
                    throw new IllegalArgumentException("Invalid soft dependency string " +
                                                               "found. Must be specified as " +
                                                               "group:name.");
                }

                String searchKey = values[0] + ":" + values[1];
                softKeys.add(searchKey);
            }
        }

        return softKeys.contains(key);
    }

}
