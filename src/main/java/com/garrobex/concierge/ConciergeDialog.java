package com.garrobex.concierge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.garrobex.concierge.PackageChangeReceiver.PackageListener;

/**
 * This class supports user interaction when using the ConciergeManager API. It is provided to show a
 * dialog to the user if a Dependency is not met.
 */
public final class ConciergeDialog {

    /**
     * Static, so only one concierge dialog is tracked across all contexts. Each new dialog
     * dismisses the previous one first.
     */
    private static AlertDialog activeDialog = null;

    // Dialog What Dependency is missing type
    private enum DialogType {
        STARTUP,
        INSTALL,
        UPDATE,
        ENABLE
    }

    /**
     * Interface to listen to dialog action callbacks. There is a EmptyDialogCallback class
     * provided that implements this interface and provides empty callback logic.
     */
    public interface DialogCallback {

        /**
         * Called if the action button is pressed.
         * @param packageName the package name for the user action.
         */
        void onAction(String packageName);

        /**
         * Called if the Cancel button is pressed.
         */
        void onCancel();

        /**
         * Called if the Ignore button is pressed.
         */
        void onIgnore();
    }

    /**
     * A default implementation of the callback interface provided as an easy way to not implement
     *  all of the interface methods.
     */
    public static class EmptyDialogCallback implements DialogCallback {
        @Override
        public void onAction(String packageName) {}

        @Override
        public void onCancel() {}

        @Override
        public void onIgnore() {}
    }

    /**
     * @return True if the package in question is installed on the device, false otherwise.
     */
    public static boolean isPackageInstalled(final Context context, final String packageName) {
        boolean exists = false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent; that is the
            // only signal used.
            context.getPackageManager().getPackageInfo(packageName, 0);
            exists = true;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing. Package not installed.
        }
        return exists;
    }

    /**
     * Checks to see if a package is disabled by the user in the package manager.
     * @param context a non-null Context.
     * @param packageName a non-empty String representing the package name.
     * @return true if disabled, false otherwise.
     */
    public static boolean isPackageDisabled(final Context context, final String packageName) {
        boolean disabled = false;
        try {
            final int appDisable =
                    context.getPackageManager().getApplicationEnabledSetting(packageName);
            // Only a user-initiated disable counts. Every other enabled state is reported as not
            // disabled.
            if (appDisable == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                disabled = true;
            }
        } catch (final IllegalArgumentException iae) {
            // do nothing, this package does not exist
        }
        return disabled;
    }

    /**
     * This forwards the user to the Google Play Store to update a package. The app needs to handle
     * the "results" of the action however that works best for it.
     * @param context a non-null Context.
     * @param packageName the package to install.
     * @return true if the Google Play Store was launched, false otherwise.
     */
    public static boolean openMarket(Context context, String packageName) {
        boolean success = false;
        try {
            // Starting the market intent with no app to handle it throws. The general catch turns
            // that into a false return.
            context.startActivity(new Intent(Intent.ACTION_VIEW)
                                          .setData(Uri.parse("market://details?id="
                                                                     + packageName)));
            success = true;
        } catch (Exception e) {
            // Log error and set success to false
            Log.e("ConciergeSupport", "Error installing package "+packageName, e);
            success = false;
        }

        return success;
    }

    /**
     * This is the initial dialog to describe the steps the user must take to meet a dependency.
     * The app can pass in an additional description of the missing module. The dialog warns the
     * user and provides options.
     * @param context The application context.
     * @param packageName The name of the package that is missing.
     * @param displayName The human readable name of the package that is missing.
     * @param callback The interface to invoke the callback.
     */
    static void showStartupDialog(Context context, String packageName, String displayName, DialogCallback callback) {
        // Once dev ignore is set, all four dialogs return here without showing anything or
        // invoking the callback.
        if (ConciergeManager.getInstance().devIgnored) {
            return;
        }
        final Resources resources = context.getResources();
        // The title resource is a format string that receives displayName.
        final String title = String.format(resources.getString(R.string.apiconcierge_startup_dlg_title), displayName);

        final String learnMore = resources.getString(R.string.apiconcierge_permission_dialog_learn_more);
        final String kb = resources.getString(R.string.apiconcierge_permission_dialog_kb_link);
        String message = String.format(resources.getString(R.string.apiconcierge_startup_dlg_msg), displayName);
        final String ok = resources.getString(R.string.apiconcierge_startup_dlg_ok_btn_lbl);
        final String cancel = resources.getString(R.string.apiconcierge_dlg_cancel_btn_lbl);

        // 2 paragraphs with text and a link to click on
        message = String.format("%s<p><a href=\"%s\">%s</a>", message, kb, learnMore);

        final Spanned mesg = Html.fromHtml(message);
        showDialog(DialogType.STARTUP, context, packageName, callback, title, mesg, ok, cancel);
    }

    /**
     * This dialog will display to the user a description of the missing module and allow the user
     * to fix the problem by launching Google Play.
     * @param context The application context.
     * @param packageName The name of the package that is missing.
     * @param displayName The human readable name of the package that is missing.
     * @param callback The interface to invoke the callback.
     */
    static void showInstallDialog(Context context, final String packageName,
                                  final String displayName, final DialogCallback callback) {
        if (ConciergeManager.getInstance().devIgnored) {
            return;
        }
        final Resources resources = context.getResources();
        final String title = String.format(resources.getString(R.string.apiconcierge_install_dlg_title), displayName);
        final String message = String.format(resources.getString(R.string.apiconcierge_install_dlg_msg), displayName);
        final String ok = resources.getString(R.string.apiconcierge_install_dlg_ok_btn_lbl);
        final String cancel = resources.getString(R.string.apiconcierge_dlg_cancel_btn_lbl);

        showDialog(DialogType.INSTALL, context, packageName, callback, title, message, ok, cancel);
    }

    /**
     * This dialog will display to the user a description of the old version of the module and
     * allow the user to fix the problem by launching Google Play and upgrading the module.
     * @param context The application context.
     * @param packageName The name of the package that needs upgrading.
     * @param displayName The human readable name of the package that is missing.
     * @param callback The interface to invoke the callback.
     */
    static void showUpdateDialog(Context context, final String packageName,
                                 final String displayName, final DialogCallback callback) {
        if (ConciergeManager.getInstance().devIgnored) {
            return;
        }
        final Resources resources = context.getResources();
        final String title = String.format(resources.getString(R.string.apiconcierge_update_dlg_title), displayName);
        final String message = String.format(resources.getString(R.string.apiconcierge_update_dlg_msg), displayName);
        final String ok = resources.getString(R.string.apiconcierge_update_dlg_ok_btn_lbl);
        final String cancel = resources.getString(R.string.apiconcierge_dlg_cancel_btn_lbl);

        showDialog(DialogType.UPDATE, context, packageName, callback, title, message, ok, cancel);
    }

    /**
     * This dialog will display to the user a description of the missing module and allow the user
     * to fix the problem by launching the settings menu so they can enable the module.
     * @param context The application context.
     * @param packageName The name of the package that is missing.
     * @param displayName The human readable name of the package that is missing.
     * @param callback The interface to invoke the callback.
     */
    static void showEnableDialog(Context context, String packageName, String displayName,
                                 DialogCallback callback) {
        if (ConciergeManager.getInstance().devIgnored) {
            return;
        }
        final Resources resources = context.getResources();
        final String title = String.format(resources.getString(R.string.apiconcierge_enable_dlg_title), displayName);
        final String message = String.format(resources.getString(R.string.apiconcierge_enable_dlg_msg), displayName);
        final String ok = resources.getString(R.string.apiconcierge_dlg_ok_btn_lbl);

        // A null cancel label means createDialog adds no negative button, leaving only the action
        // and the optional dev-ignore button.
        showDialog(DialogType.ENABLE, context, packageName, callback, title, message, ok, null);
    }

    private static void showDialog(final DialogType type, final Context context, final String packageName, final DialogCallback callback, final String title, final CharSequence message, final String ok, final String cancel) {
        if (activeDialog != null) {
            try {
                // The previous dialog's window may already be gone; the IllegalArgumentException
                // that dismiss then throws is swallowed.
                activeDialog.dismiss();
            } catch (IllegalArgumentException iae) {
                // do nothing here
            }
        }
        // Register broadcast listeners for following install or update actions
        DialogInterface.OnDismissListener listener;
        // Only install and update dialogs watch for package broadcasts, so they close themselves
        // once the package is added or replaced.
        if (type == DialogType.INSTALL || type == DialogType.UPDATE) {
            final PackageChangeReceiver receiver =  new PackageChangeReceiver(packageName);
            listener = new DialogInterface.OnDismissListener() {

                // Called when the dialog has been dismissed for any reason
                // we need to unregister our receiver in this case
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        // Unregistering runs on every dismissal, whatever its cause.
                        // unregisterReceiver throws IllegalArgumentException for a receiver that
                        // is not registered.
                        context.unregisterReceiver(receiver);
                    } catch (IllegalArgumentException iae) {
                        // do nothing, the receiver is no longer registered
                    } finally {
                        // may be a newer dialog so let that activeDialog be to keep
                        // dialog leaks out.
                        if (activeDialog == dialog) {
                            activeDialog = null;
                        }
                    }
                }
            };
            receiver.addListener(new PackageListener() {

                // Called when the module package that is targetted for this receiver is
                // changed.
                @Override
                public void onPackageChanged(final String packageName) {
                    // get rid of the dialog asking them to upgrade/install
                    activeDialog.dismiss();
                }
            });
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            iFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            // Package broadcasts carry "package:" data URIs. A filter with no data scheme matches
            // only intents without data, so these broadcasts would never arrive.
            iFilter.addDataScheme("package");
            context.registerReceiver(receiver, iFilter);
        } else { // the receiver isn't needed for startup or enable
            listener = null;
        }

        // Assigned before show(), so the dismiss listener's identity check and the receiver's
        // dismiss both refer to this dialog.
        activeDialog = createDialog(context, packageName, callback, title, message, ok, cancel, listener);
        activeDialog.show();
        // The message view exists only after show(). LinkMovementMethod makes the HTML link in the
        // startup message clickable.
        if (type == DialogType.STARTUP && message instanceof Spanned) {
            TextView messageView = (TextView) activeDialog.findViewById(android.R.id.message);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private static AlertDialog createDialog(final Context context, final String packageName, final DialogCallback callback, final String title, final CharSequence message, final String ok, final String cancel, final OnDismissListener listener) {
        AlertDialog.Builder bldr = new AlertDialog.Builder(context);
        if (title != null) {
            bldr.setTitle(title);
        }
        bldr.setMessage(message);
        // Back presses and outside touches do not close the dialog; only a button, a newer dialog
        // or a package broadcast does.
        bldr.setCancelable(false);
        bldr.setPositiveButton(ok, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onAction(packageName);
            }
        });
        if (cancel != null) {
            bldr.setNegativeButton(cancel, new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onCancel();
                }
            });
        }

        // The dev-ignore button appears only when allowed. It sets the global flag before calling
        // back, so every later show call is a no-op.
        if (ConciergeManager.getInstance().isDevIgnoreAllowed(context)) {
            bldr.setNeutralButton("Dev Ignore", new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ConciergeManager.getInstance().devIgnored = true;
                    callback.onIgnore();
                }
            });
        }

        // Only install and update dialogs carry a dismiss listener; the others pass null.
        if (listener != null) {
            bldr.setOnDismissListener(listener);
        }
        return bldr.create();
    }
}
