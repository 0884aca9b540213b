/*
 * Builds the list of calendar accounts for a profile by joining two providers. queryAccounts reads
 * the account provider and queryVisibleCalendars reads visible, syncing calendars.
 * mergeAccountsWithCalendars then keys both by name and type and emits one row per account that
 * owns at least one such calendar. getAccountInfoMap and getSyncedAccounts wrap those rows in
 * AccountInfo and keep only accounts with a given capability bit. Smaller helpers pick a default
 * account name, test account types and email domains, tint images, and read or flip one bit of an
 * account's flags in the email services provider.
 */
package com.garrobex.calendar.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.garrobex.calendar.AfwUtils;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.R;
import com.garrobex.common.log.Logger;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.provider.AccountContract;
import com.garrobex.theme.ThemeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AccountUtils {

    private static final String LOG_TAG = "AccountUtils";

    private static final String KEY_DIVIDER = "_";

    // Account contract info
    public static final String[] ACCOUNT_PROJECTION = {
            "_id",
            "display_name",
            "name",
            "color",
            "type",
            "capabilities"
    };

    // Calendar contract info
    public static final String[] CALENDAR_PROJECTION = {
            Calendars._ID,
            Calendars.ACCOUNT_NAME,
            Calendars.ACCOUNT_TYPE,
            Calendars.OWNER_ACCOUNT,
            Calendars.SYNC_EVENTS,
            Calendars.CALENDAR_COLOR
    };

    /**
     * Returns the first account of the unified email type if any exists, otherwise the first
     * account of the second listed type, otherwise a fixed placeholder address; "first" follows
     * the order AccountManager returns.
     */
    public static String getDefaultAccountName(Context context) {
        Preconditions.checkNotNull(context);
        AccountManager accountManager = AccountManager.get(context);
        final String defaultEmail;
        Account[] accounts = accountManager.getAccountsByType("com.garrobex.email.unified");
        if (accounts.length > 0) {
            Account account = accounts[0];
            defaultEmail = account.name;
        } else {
            accounts = accountManager.getAccountsByType("com.google");
            if (accounts.length > 0) {
                Account account = accounts[0];
                defaultEmail = account.name;
            } else {
                defaultEmail = "default.user@mail.example";
            }
        }
        return defaultEmail;
    }

    /**
     * Test to see whether the selected account is Exchange account, or not.
     *
     * @param accountType string of account type
     */
    public static boolean isEasAccountType(String accountType) {
        // Comparison ignores case; a null type gives false.
        return ((accountType != null) &&
                (accountType.equalsIgnoreCase("com.garrobex.eas")));
    }

    public static boolean isYahooOrRogersEmail(String email) {
        boolean containKeyword = false;

        if (email != null) {
            // Lower-casing with Locale.ROOT keeps the match independent of the device language.
            String processedEmail = email.toLowerCase(Locale.ROOT);

            if (processedEmail.contains("@yahoo.")
                    || processedEmail.contains("@ymail.")
                    || processedEmail.contains("@rogers.")) {
                containKeyword = true;
            }
        }

        return containKeyword;
    }

    public static Cursor queryVisibleCalendars(Context context, ProfileValue profile) {

        Preconditions.checkNotNull(context, "Missing context!");
        final Uri queryUri = AfwUtils.buildCalendarUri(context, Calendars.CONTENT_URI);

        final String [] projection = CALENDAR_PROJECTION;

        // Keeps calendars that sync events, grant at least contributor access and are visible; the
        // three "?" are bound in that order.
        final String selectionClause = Calendars.SYNC_EVENTS + "=? AND " +
                Calendars.CALENDAR_ACCESS_LEVEL + ">= ? AND " + Calendars.VISIBLE + "=?";

        final String [] selectionArgs = new String[]{
                "1",
                String.valueOf(Calendars.CAL_ACCESS_CONTRIBUTOR),
                "1"
        };

        Cursor c = null;
        try {
            c = ProfileManager.query(context, profile, queryUri, projection, selectionClause,
                    selectionArgs, null);
        } catch (SecurityException e) {
            Logger.logException(LOG_TAG, e, "Missing permissions");
        }

        return c;
    }

    public static Cursor queryAccounts(Context context, ProfileValue profile) {

        Preconditions.checkNotNull(context, "Missing context!");
        Uri queryUri;
        final String [] projection = ACCOUNT_PROJECTION;
        final String selectionClause = null;
        final String [] selectionArgs= null;
        final String sortOrder= null;

        // Returns null without querying when isBbciInstalled reports false, which in turn makes
        // queryAllCalendars return null.
        if (!CalendarUtils2.isBbciInstalled(context)) {
            Logger.logMessage(LOG_TAG, "Cannot use AccountContract without BBCI installed");
            return null;
        }

        Cursor c = null;
        try {
            queryUri = AccountContract.AccountsContract.CONTENT_URI;
            queryUri = AfwUtils.buildAccountUri(context, queryUri);
            c = ProfileManager.query(context, profile, queryUri, projection,
                    selectionClause, selectionArgs,
                    sortOrder);
        } catch (SecurityException e) {
            Logger.logException(LOG_TAG, e, "Missing permissions");
        }

        return c;
    }

    public static Cursor mergeAccountsWithCalendars(Context context, Cursor accounts, Cursor calendars) {
        // Check out input values
        Preconditions.checkNotNull(accounts, "accounts cursor can not be null");
        Preconditions.checkNotNull(calendars, "synced calendars cursor can not be null");

        // The result we are going to build
        MatrixCursor result = new MatrixCursor(ACCOUNT_PROJECTION);

        Map<String, Integer> colorMap = new HashMap<>();
        // Colour used for accounts that have calendars but no row in the account cursor.
        final int defaultColor = context.getResources().getColor(R.color.primary);
        Map<String, String> displayNameMap = new HashMap<>();
        Map<String, Long> capabilitiesMap = new HashMap<>();
        Map<String, Long> idMap = new HashMap<>();

        try {
            // If several account rows share a key, the first row's values win in every map.
            if (accounts.moveToFirst()) {
                do {
                    String accountKey = makeAccountKey(accounts.getString(2), accounts.getString(4));

                    if (!colorMap.containsKey(accountKey)) {
                        colorMap.put(accountKey, accounts.getInt(3));
                    }

                    if (!displayNameMap.containsKey(accountKey)) {
                        displayNameMap.put(accountKey, accounts.getString(1));
                    }

                    if (!capabilitiesMap.containsKey(accountKey)) {
                        capabilitiesMap.put(accountKey, accounts.getLong(5));
                    }

                    if (!idMap.containsKey(accountKey)) {
                        idMap.put(accountKey, accounts.getLong(0));
                    }


                } while (accounts.moveToNext());
            }
        } finally {
            // Both input cursors are closed here, so callers must not use them afterwards.
            accounts.close();
        }

        try {
            if (calendars.moveToFirst()) {
                // Emits one row per account key, in the order the key first appears among
                // calendars. A calendar whose account has no account row still yields a row with
                // id -1, the default colour, capabilities 0 and the calendar's owner account as
                // display name.
                Set<String> processedAccounts = new HashSet<>();
                do {
                    String accountName = calendars.getString(1);
                    String accountType = calendars.getString(2);
                    String accountKey = makeAccountKey(accountName, accountType);

                    if (!processedAccounts.contains(accountKey)) {
                        MatrixCursor.RowBuilder row = result.newRow();
                        processedAccounts.add(accountKey);
                        int accountColor = colorMap.containsKey(accountKey) ? colorMap.get(accountKey) : defaultColor;
                        String displayName;
                        if (displayNameMap.containsKey(accountKey)) {
                            displayName = displayNameMap.get(accountKey);
                        } else {
                            displayName = calendars.getString(3);
                        }
                        long capabilities = capabilitiesMap.containsKey(accountKey) ? capabilitiesMap.get(accountKey) : 0;
                        row.add("_id", idMap.containsKey(accountKey) ? idMap.get(accountKey) : -1);
                        row.add("display_name", displayName);
                        row.add("name", accountName);
                        row.add("color", accountColor);
                        row.add("type", accountType);
                        row.add("capabilities", capabilities);
                    }

                } while (calendars.moveToNext());
            }
        } finally {
            calendars.close();
        }

        return result;
    }

    /**
     * Queries for all accounts and visible calendars in the given profile represented by profile serial number.
     */

    public static Cursor queryCalendarsByProfileId(Context context, long profileSerialNumber) {
        // Converts the serial number to a ProfileValue and runs the same account and calendar
        // join.
        return queryAllCalendars(context, ProfileValue.fromSerialNumber(profileSerialNumber));
    }

    public static Cursor queryAllCalendars(Context context, ProfileValue profile) {
        Cursor accountCursor = queryAccounts(context, profile);
        Cursor calendarCursor = queryVisibleCalendars(context, profile);

        // Returns null when either query returned null.
        if (accountCursor != null && calendarCursor != null) {
            return mergeAccountsWithCalendars(context, accountCursor, calendarCursor);
        }

        return null;
    }

    public static Map<String, AccountInfo> getAccountInfoMap(Context context, long profileSerialNumber) {
        Map<String, AccountInfo> result = new HashMap<>();

        // try-with-resources closes the merged cursor; a null cursor is allowed and simply skips
        // the loop.
        try (Cursor c = queryCalendarsByProfileId(context, profileSerialNumber)) {
            if (c != null && c.moveToFirst()) {
                do {
                    // Columns 2 and 4 are name and type in the merged cursor, so this key matches
                    // the merge key.
                    String key = makeAccountKey(c.getString(2), c.getString(4));
                    if (!result.containsKey(key)) {
                        result.put(key, new AccountInfo(c));
                    }
                } while (c.moveToNext());
            }
        }
        return result;
    }

    public static String makeAccountKey(String name, String type) {
        return name + KEY_DIVIDER + type;
    }

    public static class AccountInfo {
        public String key;
        public long id;
        public String displayName;
        public String name;
        public String type;
        public int color;
        public long capabilities;

        /**
         * Reads the cursor's current row only and does not move it; columns follow
         * ACCOUNT_PROJECTION.
         */
        public AccountInfo(Cursor accountRow) {
            Preconditions.checkNotNull(accountRow, "Null accountRow, cannot create AccountInfo object");
            id = accountRow.getLong(0);
            displayName = accountRow.getString(1);
            name = accountRow.getString(2);
            type = accountRow.getString(4);
            color = accountRow.getInt(3);
            capabilities = accountRow.getLong(5);
            key = makeAccountKey(name, type);
        }
    }

    /**
     * The theme's primary text colour is only a fallback, used when color is -1.
     */
    public static void tintImage(ImageView imageView, int color, Context context) {
        int defaultColor = ThemeManager.getInstance(context).getThemeColor(
                context,
                R.attr.commonui_textColourPrimary,
                R.color.commonui_light_textColourPrimary);
        applyColorFilter(imageView, color, defaultColor);
    }

    /**
     * Shows the drawable in the image view, tinted with the colour.
     */
    public static void applyColorFilter(ImageView imageView, Drawable drawable, int color) {
        // A null image view is ignored.
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
            imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
    }

    public static void applyColorFilter(ImageView imageView, int color, int defaultColor) {
        if (imageView != null) {
            // -1 means no colour was given and selects the default.
            imageView.setColorFilter(color != -1 ? color : defaultColor);
        }
    }

    public static List<AccountInfo> getSyncedAccounts(Context context) {
        // With cross-profile enabled the profile with the lowest serial number is used, otherwise
        // the current one.
        ProfileValue profile = ProfileManager.isCrossProfileEnabled(context)
                ? ProfileManager.getLowestSerialProfile(context)
                : ProfileManager.getCurrentProfile(context);

        List<AccountInfo> accountsList = new ArrayList<AccountInfo>();

        // Capability bit required for an account to be listed
        long flag = 0x100000000000L;

        Map<String, AccountInfo> allAccounts = AccountUtils.getAccountInfoMap(context, profile.serialNumber);

        for (AccountInfo info : allAccounts.values()) {
            if ((info.capabilities & flag) != 0) {
                accountsList.add(info);
            }
        }

        return accountsList;
    }

    public static long getAccountFlags (Context context, AccountInfo accountInfo) {
        ContentResolver contentResolver = context.getContentResolver();

        // Reads the flags column of the account row with this id; returns 0 when there is no
        // cursor or no row.
        String uri="content://com.garrobex.emailservices.provider/account";
        Uri accountUri = Uri.parse(uri);

        String selection = "_id=?";
        String accountId = String.valueOf(accountInfo.id);
        String[] selectionArgs = new String[]{accountId};
        String[] projection = new String[]{"flags"};

        // The cursor is closed by try-with-resources, on the return path as well.
        try(Cursor cursor = contentResolver.query(accountUri, projection, selection, selectionArgs, null)){
            if(cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            } else {
                return 0;
            }
        }
    }

    public static void toggleAccountFlag(Context context, AccountInfo accountInfo) {
        long flags = getAccountFlags(context, accountInfo);
        // XOR flips only that one bit, e.g. 0x101 becomes 0x001 and 0x001 becomes 0x101.
        long newFlags = flags ^ 0x100;

        String uri="content://com.garrobex.emailservices.provider/account";
        Uri accountUri = Uri.parse(uri);
        String selection = "_id=?";
        String id = String.valueOf(accountInfo.id);
        String[] selectionArgs = new String[] {id};
        ContentValues values = new ContentValues();
        values.put("_id", accountInfo.id);
        values.put("flags", newFlags);

        ContentResolver contentResolver = context.getContentResolver();
        // Writes the new flags back to the row whose _id matches.
        contentResolver.update(accountUri, values, selection, selectionArgs);
    }

    public static boolean hasAccountNamed(String accountName, Context context) {
        // Only accounts passing the capability filter are checked, and the name match is exact and
        // case-sensitive; null names are skipped.
        for (AccountInfo acct : getSyncedAccounts(context)) {
            if (acct.name != null && acct.name.equals(accountName)) {
                return true;
            }
        }
        return false;
    }
}
