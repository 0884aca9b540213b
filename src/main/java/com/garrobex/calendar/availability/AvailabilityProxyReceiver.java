package com.garrobex.calendar.availability;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that will receive suggest times requests and proxy them to the correct place.
 */
public class AvailabilityProxyReceiver extends BroadcastReceiver {

    /**
     * This functions as an actual proxy for suggest times requests.
     * It creates a new Intent with the suggest times action, copies the
     * extras of the incoming Intent into it and broadcasts it to receivers
     * holding the internal permission.
     *
     * @param context The context the receiver is running in.
     * @param intent The Intent being delivered to the receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The new Intent carries only this action and the copied extras; the incoming action, data
        // and component are not passed on.
        Intent suggestTimesIntent = new Intent("com.garrobex.calendar.suggestTimes");

        // All extras of the incoming Intent are copied as they are, with nothing added or removed.
        suggestTimesIntent.putExtras(intent);

        // Rebroadcast to internal receivers only.
        context.getApplicationContext().sendBroadcast(suggestTimesIntent, "com.garrobex.pim.permission.INTERNAL");
    }
}
