/*
 * Acts as a trampoline between the caller and the system contact picker. On first creation with
 * action 0, it builds an ACTION_PICK on contacts, copies the caller's extras onto it and starts it
 * through ProfileGateway in the requested profile with request code 1001. An OK result is
 * repackaged with the caller's UUID and action. When the activity was recreated from saved state,
 * that result is stored in a static map for ActivityHelper.deliverPendingResult; otherwise it is
 * sent as a local broadcast. In every case the result code is forwarded and the activity finishes.
 * When no picker exists, a warning dialog is shown, and dismissing it finishes the activity with
 * RESULT_OK.
 */
package com.garrobex.widget.tags.internal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.tags.internal.ProfileGateway;
import com.garrobex.widget.tags.TagResources;

import java.util.HashMap;
import java.util.Map;

/**
 * A helper activity that launches the contact picker and forwards its result, either as a local broadcast or as a
 * pending result stored by UUID when the activity was recreated.
 */
public class TagsActivity extends Activity
{
    /**
     * Static, so it outlives a recreated instance within the process; each UUID holds at most one
     * intent, and a later store replaces the earlier one.
     */
    static Map<String, Intent> pendingIntents = new HashMap<>();

    /**
     * True once the picker was started without ActivityNotFoundException. It is saved across
     * recreation so onActivityResult knows whether to handle results.
     */
    boolean activityFound;
    /**
     * Set only when restoring from saved state with action 0, and makes broadcastResult store the
     * result instead of broadcasting it.
     */
    boolean deferResult;

    AlertDialog warningDialog = null;

    static Intent takePendingIntent(String uuid)
    {
        Intent pending = null;
        // An unknown uuid returns null, and a found entry is removed, so each result can be taken
        // only once.
        if (pendingIntents.containsKey(uuid))
        {
            pending = pendingIntents.get(uuid);
            pendingIntents.remove(uuid);
        }
        return pending;
    }

    static void storePendingIntent(Intent intent)
    {
        // The key is the UUID that broadcastResult copied from the launching intent.
        String uuid = intent.getStringExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_UUID");

        pendingIntents.put(uuid, intent);
    }

    private boolean isEmailRequest(Intent intent)
    {
        String[] mimeTypes = intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
        // Only a single requested type counts; null, an empty array or several types fall back to
        // the general contacts type.
        if (mimeTypes != null && mimeTypes.length == 1)
        {
            return mimeTypes[0].equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing action reads as -1 and lands in the default branch, which cancels and
        // finishes.
        int action = intent.getIntExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_ACTION", -1);

        // Without a profile extra, the current profile's serial number is used.
        long profileSerialNumber = intent.getLongExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_PROFILEID",
            ProfileManager.getCurrentProfile(this).serialNumber);
        ProfileValue profile = ProfileValue.fromSerialNumber(profileSerialNumber);

        // On recreation the picker is not started again; only the flag is restored, and
        // deferResult routes the coming result to the static map.
        if (savedInstanceState != null)
        {
            activityFound = savedInstanceState.getBoolean("TagsActivity:savedWasActivityFound", false);
            deferResult = activityFound && action == 0;
        }
        else
        {
            switch (action)
            {
            case 0:
                // Launch the contact picker with the extras received from the app.
                activityFound = true;

                Intent pickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                if (isEmailRequest(intent))
                {
                    // Removed before the extras are copied, so the picker gets the email type
                    // through setType rather than through the MIME extra.
                    intent.removeExtra(Intent.EXTRA_MIME_TYPES);
                    pickIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                }
                else
                {
                    pickIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                }
                // Copies every extra from the caller's intent, including EXTRA_ALLOW_MULTIPLE and
                // the UUID, action and profile keys.
                pickIntent.putExtras(intent);
                try
                {
                    // Request code 1001 is the only one onActivityResult broadcasts for.
                    ProfileGateway.getInstance().startActivity(this, 
                        profile, 
                        pickIntent, 
                        1001, 
                        null);
                }
                catch (ActivityNotFoundException e)
                {
                    Log.w("TagsActivity", "Contact picker activity not found", e);
                    // With the flag false, onActivityResult ignores results, and the dialog's
                    // dismiss listener finishes the activity instead.
                    activityFound = false;
                    String errorMsg = getPickerErrorMessage(action);
                    showWarningDialog(errorMsg);
                }
                break;

            default:
                // Unknown action: cancel and exit.
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to tell whether a picker was already started before recreation.
        outState.putBoolean("TagsActivity:savedWasActivityFound", activityFound);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (warningDialog != null)
        {
            // Clearing the reference lets showWarningDialog build a new dialog if it is called
            // again.
            warningDialog.dismiss();
            warningDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only handle results of an activity that was actually launched.
        if (activityFound)
        {
            // If the resultCode is OK then broadcast the data to our internal receiver.
            if (resultCode == Activity.RESULT_OK)
            {
                switch (requestCode)
                {
                case 1001:
                    // UUID and action come from the launching intent, while the URIs come from the
                    // picker's result.
                    broadcastResult(getIntent(), data, ContactsContract.Contacts.CONTENT_TYPE);
                    break;

                default:
                    Log.w("TagsActivity", "Unexpected request code " + requestCode);
                    break;
                }
            }

            // Forward our result onto the original caller.
            setResult(resultCode);
            // Runs for any result code, including a cancel, which sends no broadcast and stores
            // nothing.
            finish();
        }
    }

    private void broadcastResult(Intent originalIntent, Intent forwarded, String mimeType)
    {
        Intent broadcast = new Intent("com.garrobex.widgets.tagview.internal.activity.BROADCAST");
        // The type is always Contacts.CONTENT_TYPE, even for email picks, which keeps it matching
        // the helper's filter; the data may be null when only a stream array is returned.
        broadcast.setDataAndType(forwarded.getData(), mimeType);
        // Null when the picker returned no array, so the helper falls back to the data URI.
        broadcast.putExtra(Intent.EXTRA_STREAM, forwarded.getParcelableArrayExtra(Intent.EXTRA_STREAM));
        broadcast.putExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_UUID",
            originalIntent.getStringExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_UUID"));
        broadcast.putExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_ACTION",
            originalIntent.getIntExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_ACTION", -1));
        if (deferResult)
        {
            storePendingIntent(broadcast);
        }
        else
        {
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    private String getPickerErrorMessage(int action)
    {
        int resId;
        switch (action)
        {
        case 0:
            // Action 0 is the only action with its own message; any other action gets the generic
            // string.
            resId = TagResources.string.tags_no_contact_picker;
            break;

        default:
            resId = TagResources.string.tags_no_error_string;
            break;
        }

        return getResources().getString(resId);
    }

    /**
     * Show an alert dialog for the passed in message. The dialog will be dismissed when OK button is pressed and when
     * the dialog is dismissed the activity result will be set to OK and the activity finished.
     *
     * @param message The message text to be displayed by the dialog.
     */
    private void showWarningDialog(String message)
    {
        // While a dialog exists, further calls do nothing, so only one warning is shown.
        if (warningDialog == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            builder.setTitle(TagResources.string.tags_no_activity_warning_title);
            builder.setIcon(android.R.drawable.stat_sys_warning);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancelling dismisses the dialog, which runs the dismiss listener below.
                    dialog.cancel();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Any dismissal, by button or otherwise, ends with RESULT_OK and no broadcast.
                    TagsActivity.this.setResult(Activity.RESULT_OK);
                    TagsActivity.this.finish();
                }
            });

            warningDialog = builder.create();
            warningDialog.show();
        }
    }
}
