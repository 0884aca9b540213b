/*
 * Starts TagsActivity for a contact pick and hands the picked URIs to a listener. Each helper
 * stamps its launch intent with its own random UUID and action 0, then listens for a local
 * broadcast that carries the same pair. launch registers the receiver once, sets pending, and
 * starts the activity. On a matching broadcast the receiver unregisters itself, clears pending and
 * calls deliverResult. A result that TagsActivity stored instead of broadcasting is fetched by
 * UUID through deliverPendingResult, which then takes the same deliverResult path.
 */
package com.garrobex.widget.tags.internal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * Launches the TagsActivity and delivers its results to a listener.
 */
public class ActivityHelper
{
    /**
     * Fixed for the helper's lifetime, so every launch and every broadcast check uses the same
     * UUID string.
     */
    private UUID uuid = UUID.randomUUID();
    private ResultCallback listener;
    /**
     * Set by launch and cleared only when a matching broadcast arrives; deliverPendingResult
     * leaves it unchanged.
     */
    private boolean pending = false;

    private BroadcastReceiver resultReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Action 0 is the only code launch sends; broadcasts for another helper's UUID or
            // another action are ignored and the receiver stays registered.
            if (matchesRequest(intent, 0))
            {
                // After this, later broadcasts are not received until the next launch registers
                // the receiver again.
                unregisterResultReceiver(context);
                pending = false;

                deliverResult(intent);
            }
        }
    };

    /**
     * Lets ensureReceiverRegistered register once, even if launch is called twice before a result
     * arrives.
     */
    boolean receiverRegistered = false;

    public String getUuid()
    {
        return uuid.toString();
    }

    public boolean isPending()
    {
        return pending;
    }

    /**
     * Sends the result of a pending opening of the TagsActivity to the handler registered to this helper. If no
     * result is stored for the identifier, a message will be logged and no further processing will occur.
     *
     * @param uuid the unique identifier of the pending result.
     */
    public void deliverPendingResult(String uuid)
    {
        // takePendingIntent removes the entry, so a second call with the same uuid only logs the
        // warning.
        final Intent pending = TagsActivity.takePendingIntent(uuid);
        if (pending == null)
        {
            Log.w("ActivityHelper", "Result not found for id " + uuid);
        }
        else
        {
            deliverResult(pending);
        }
    }

    /**
     * Packages up the values returned by the intent into collection of URIs and sends it to the listener.
     *
     * @param intent an intent received from the TagsActivity, which is to be processed
     */
    void deliverResult(Intent intent)
    {
        if (listener != null)
        {
            // The multi-select path wins: every element of the EXTRA_STREAM array is cast to Uri,
            // and the return skips the single-data fallback below.
            if (intent.getExtras() != null && intent.getExtras().containsKey(Intent.EXTRA_STREAM))
            {
                Parcelable[] items = intent.getExtras().getParcelableArray(Intent.EXTRA_STREAM);
                if (items != null)
                {
                    Collection<Uri> uris = new ArrayList<>(items.length);
                    for (Parcelable uri : items)
                    {
                        uris.add((Uri) uri);
                    }
                    listener.deliverUris(uris);
                    return;
                }
            }

            // If there is neither a stream array nor data, or no listener is set, nothing is
            // delivered.
            if (intent.getData() != null)
            {
                Collection<Uri> uris = new ArrayList<>(1);
                uris.add(intent.getData());
                listener.deliverUris(uris);
            }
        }
    }

    public void launch(Context context, ProfileValue profile, boolean allowMultipleSelection, boolean allowGalSelection,
                       String[] inputTypes)
    {
        // Throws IllegalArgumentException when the activity can't be resolved, before the receiver
        // is registered or pending is set.
        Intent launchIntent = createIntent(context, profile, 0);

        launchIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultipleSelection);
        launchIntent.putExtra("com.garrobex.contacts.extra.ACCEPT_GAL_RESULT", allowGalSelection);
        launchIntent.putExtra(Intent.EXTRA_MIME_TYPES, inputTypes);

        // Registered before startActivity so the broadcast sent when the picker returns has a
        // receiver.
        ensureReceiverRegistered(context);
        pending = true;
        context.startActivity(launchIntent);
    }

    private void ensureReceiverRegistered(Context context)
    {
        if (!receiverRegistered)
        {
            registerResultReceiver(context, resultReceiver);
            receiverRegistered = true;
        }
    }

    private void unregisterResultReceiver(Context context)
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);
        receiverRegistered = false;
    }

    private void registerResultReceiver(Context context, BroadcastReceiver resultReceiver)
    {
        // TagsActivity broadcasts with type ContactsContract.Contacts.CONTENT_TYPE, which equals
        // this data type, so its results pass the filter.
        IntentFilter broadcastFilter = new IntentFilter("com.garrobex.widgets.tagview.internal.activity.BROADCAST");
        try
        {
            broadcastFilter.addDataType("vnd.android.cursor.dir/contact");
        }
        catch (IntentFilter.MalformedMimeTypeException e)
        {
            // A bad type is only logged, and the receiver is still registered with the action-only
            // filter.
            Log.w("ActivityHelper", e);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(resultReceiver, broadcastFilter);
    }

    public void setListener(ResultCallback listener)
    {
        this.listener = listener;
    }

    private Intent createIntent(Context context, ProfileValue profile, int action)
    {
        Intent intent = new Intent(context, TagsActivity.class);
        intent.putExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_UUID", getUuid());
        intent.putExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_ACTION", action);
        // Lets TagsActivity start the picker in the chosen profile.
        intent.putExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_PROFILEID",
            profile.serialNumber);
        verifyActivityResolvable(context, intent);
        return intent;
    }

    private void verifyActivityResolvable(Context context, Intent intent)
    {
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo == null)
        {
            throw new IllegalArgumentException("App is Missing the tag intent from the Manifest");
        }
    }

    private boolean matchesRequest(Intent intent, int requestCode)
    {
        String intentUuid = intent.getStringExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_UUID");
        // The -1 default means a broadcast with no action extra never matches code 0.
        return intentUuid != null &&
            intentUuid.equals(getUuid()) &&
            requestCode == intent.getIntExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_ACTION", -1);
    }

    public interface ResultCallback
    {
        public void deliverUris(Collection<Uri> uris);
    }
}
