/*
 * Asks Android to run a calendar sync for one account, handing the sync adapter the time window,
 * the contacts and a fresh random query ID as extras, so each request carries its own ID.
 */
package com.garrobex.g.profilesync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

import java.util.List;
import java.util.UUID;

public class CalendarSyncRequester {
    private static Bundle buildSyncExtras(
            long startTime, long endTime, List<String> contacts) {

        Bundle syncBundle = new Bundle();
        syncBundle.putLong("ResolveRecipientsAvailability", 1);
        syncBundle.putLong("__startTime__", startTime);
        syncBundle.putLong("__endTime__", endTime);
        StringBuilder sb = new StringBuilder();
        for (String contact : contacts) {
            // Each contact is followed by a semicolon, so contacts a and b become "a;b;".
            sb.append(contact).append(";");
        }
        syncBundle.putString("__contacts__", sb.toString());
        syncBundle.putString("QueryID", UUID.randomUUID().toString());
        return syncBundle;
    }

    public static void requestCalendarSync(String email, String type, long startTime, long endTime, List<String> contacts) {
        Account account = new Account(email, type);
        ContentResolver.requestSync(account, "com.android.calendar", buildSyncExtras(startTime, endTime, contacts));
    }
}
