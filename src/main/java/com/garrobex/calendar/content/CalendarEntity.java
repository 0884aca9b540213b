package com.garrobex.calendar.content;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.text.TextUtils;

import com.garrobex.calendar.R;
import com.garrobex.pim.contentloader.ContentEntity;
import com.garrobex.pim.contentloader.ContentKey;
import com.garrobex.pim.contentloader.ContentValuesKey;

import java.util.Map;

import contract.Delegates;

/**
 * A CalendarEntity contains the elements necessary to represent a calendar: the calendar itself,
 * the account it is synced with, the folder for that account that represents the calendar, plus
 * any delegates that can act on behalf of the owner.
 */
public class CalendarEntity extends ContentEntity {

    /**
     * Key of the delegate ContentValues attached to this CalendarEntity.
     */
    protected final ContentKey idKey = new ContentKey(Delegates.CONTENT_URI, "_id");
    /**
     * Null when no Accounts ContentValues were loaded. getColor then returns 0 and getDisplayName
     * falls back to the account name.
     */
    protected final ContentValuesKey accountKey;    // the Account that synced this Calendar, if any
    protected final ContentValuesKey folderKey;     // the Folder containing this calendar, if any
    /**
     * The Parcel constructor throws if this was written as null, so a parcelled entity always has
     * a name to fall back on.
     */
    protected final String defaultCalendarName;     // a name used when we need to derive a display name for this calendar

    /**
     * A custom Loader for CalendarEntities.
     */
    public static class CalendarEntityLoader extends ContentEntity.AbstractEntityBuilder<CalendarEntityLoader, CalendarEntity> {

        /**
         * @param context The context used to access resources and content
         * @param key     The key of the ContentValues that will be used to load this CalendarEntity.
         * @param data    The ContentValues of the Calendar that is to be loaded.
         */
        public CalendarEntityLoader(Context context, ContentValuesKey key, ContentValues data) {
            super(context, key, data);
        }

        @Override
        public CalendarEntity build() {
            // The fallback name is the events string, read from the loader's context each time an
            // entity is built.
            return new CalendarEntity(baseKey, values, context.getString(R.string.events));
        }

        @Override
        protected CalendarEntityLoader self() {
            return this;
        }
    }

    // -------------------- Parcelable Creator --------------------

    /**
     * Parcelable Creator for a CalendarEntity.
     */
    public static final Parcelable.Creator<CalendarEntity> CREATOR = new Parcelable.Creator<CalendarEntity>() {
        public CalendarEntity createFromParcel(Parcel in) {
            return new CalendarEntity(in);
        }

        public CalendarEntity[] newArray(int size) {
            return new CalendarEntity[size];
        }
    };

    // -------------------- CalendarEntity constructors --------------------

    /**
     * Constructs a CalendarEntity from an existing CalendarEntity.
     *
     * @param stale The CalendarEntity to copy.
     */
    public CalendarEntity(CalendarEntity stale) {
        // The key fields refer to the same key objects as stale; only the references are assigned.
        super(stale);

        accountKey = stale.accountKey;
        folderKey = stale.folderKey;
        defaultCalendarName = stale.defaultCalendarName;
    }

    /**
     * Constructs a new CalendarEntity out of the provided ContentValues.
     *
     * @param key The ContentValuesKey for the Calendar ContentValues.
     * @param b A Map of all the required ContentValues for a CalendarEntity, keyed to their respective ContentValuesKeys.
     * @param defaultCalendarName a name to be used if there isn't one associated with the actual calendar
     */
    protected CalendarEntity(ContentValuesKey key, Map<ContentValuesKey, ContentValues> b, String defaultCalendarName) {
        super(key, b);

        // Derive our Account and Folder keys.
        ContentValuesKey resolvedAccountKey = null;
        ContentValuesKey resolvedFolderKey = null;
        Uri uri;

        // Every loaded ContentValues set is scanned. Entries whose Uri is neither Accounts nor
        // Folders, such as Calendars or Delegates rows, are skipped here.
        for (Map.Entry<ContentValuesKey, ContentValues> entry : b.entrySet()) {
            ContentValuesKey entryKey = entry.getKey();
            uri = entryKey.getKey().getUri();

            // Is this an Account?
            if (uri.equals(CalendarShape.accountsUri)) {
                // With a second Account, resolveAccountKey picks the owner. With three or more,
                // each new Account is compared against the current winner.
                if (resolvedAccountKey != null) {
                    // We have two Accounts!
                    final ContentValues existing = b.get(resolvedAccountKey);

                    // The map must hold values for the key already chosen; without them the two
                    // Accounts cannot be compared.
                    if (existing == null) {
                        throw new IllegalArgumentException("CalendarEntity.ctor: previous ContentValues is null");
                    }

                    entryKey = CalendarShape.resolveAccountKey(resolvedAccountKey, existing, entryKey, entry.getValue());
                }

                resolvedAccountKey = entryKey;
            } else if (uri.equals(CalendarShape.foldersUri)) {
                // Is this a Folder?
                // At this point, we can have at most one Folder that defines this CalendarEntity.
                if (resolvedFolderKey == null) {
                    resolvedFolderKey = entryKey;
                } else {
                    // Unlike Accounts, a second Folder is never resolved and always rejected.
                    throw new IllegalArgumentException("CalendarEntity.ctor: got multiple sets of Folder ContentValues for this CalendarEntity, there should only be 1");
                }
            }
        }

        // Either key stays null when no entry with a matching Uri was present.
        accountKey = resolvedAccountKey;
        folderKey = resolvedFolderKey;
        this.defaultCalendarName = defaultCalendarName;
    }

    /**
     * Constructs a new CalendarEntity from a Parcel.
     *
     * @param in The Parcel that contains the information required to build the new CalendarEntity.
     */
    protected CalendarEntity(Parcel in) {
        super(in);

        final ClassLoader loader = ContentValuesKey.class.getClassLoader();

        // Read order must match writeToParcel: accountKey, then folderKey, then the default name.
        accountKey = in.readParcelable(loader);
        folderKey = in.readParcelable(loader);

        String s = in.readString();

        if (s == null) {
            throw new IllegalArgumentException("CalendarEntity.ctor: couldn't read the default calendar name from the Parcel");
        }

        defaultCalendarName = s;
    }

    // -------------------- CalendarEntity public functions --------------------

    /**
     * @return An integer representing the ID of the Calendar this Entity represents.
     */
    public long getId() {
        Long l = getLong(baseKey, Calendars._ID);

        // A missing _ID is reported as -1.
        return (l == null) ? -1 : l;
    }

    /**
     * @return A String representing the account that owns the Calendar this CalendarEntity represents.
     */
    public String getOwnerAccount() {
        // Non-primary Google calendars report the account name instead of ownerAccount.
        if (!isPrimary() && "com.google".equalsIgnoreCase(getAccountType())) {
            return getAccountName();
        } else {
            return getString(baseKey, Calendars.OWNER_ACCOUNT);
        }
    }

    /**
     * @return Whether or not the user can edit the Calendar this CalendarEntity represents.
     */
    public boolean canEdit() {
        Integer i = getInteger(baseKey, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL);
        // Missing access level means not editable. For example, 200 (read) gives false and 700
        // (owner) gives true.
        return (i != null && (i >= Calendars.CAL_ACCESS_CONTRIBUTOR));
    }

    /**
     * @return Whether or not this CalendarEntity is the primary calendar.
     */
    public boolean isPrimary() {
        return isTrue(baseKey, Calendars.IS_PRIMARY);
    }

    /**
     * @return Whether or not this CalendarEntity is for a delegate on an Account.
     */
    public boolean isDelegate() {
        // True if any attached delegate row has pim_type "delegate"; no rows gives false.
        for (ContentValues delegate : getValuesByContentKey(idKey)) {
            if ("delegate".equals(delegate.getAsString("pim_type"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return Whether or not this CalendarEntity is to be synced.
     */
    public boolean isSyncEvents() {
        return isTrue(baseKey, Calendars.SYNC_EVENTS);
    }

    /**
     * @return Whether or not the CalendarEntity is visible to the user.
     */
    public boolean isVisible() {
        return isTrue(baseKey, Calendars.VISIBLE);
    }

    /**
     * Set the calendar visibility to the supplied value.
     *
     * @param visible Whether the calendar is visible.
     */
    public void setVisible(final boolean visible) {
        setBooleanValue(baseKey, Calendars.VISIBLE, visible);
    }

    /**
     * @return The color associated with the Account that this CalendarEntity belongs to.
     */
    public int getColor() {
        // The color comes from the Account row, not from the calendar; see getCalendarColor for
        // the calendar's own color.
        if (accountKey == null) {
            return 0;
        }

        Integer i = getInteger(accountKey, "color");

        return (i != null) ? i : 0;
    }

    /**
     * @return The Account name that this CalendarEntity this belongs to.
     */
    public String getAccountName() {
        return getString(baseKey, Calendars.ACCOUNT_NAME);
    }

    /**
     * @return The Account type of the Account that owns the Calendar this CalendarEntity represents.
     */
    public String getAccountType() {
        return getString(baseKey, Calendars.ACCOUNT_TYPE);
    }

    /**
     * @return The color value associated with the Calendar that this CalendarEntity represents.
     */
    public int getCalendarColor() {
        Integer i = getInteger(baseKey, Calendars.CALENDAR_COLOR);

        return (i != null) ? i : 0;
    }

    /**
     * @return The "display name" associated with the Calendar that this CalendarEntity represents.
     */
    public String getCalendarDisplayName() {
        String accountName = getAccountName();

        String calendarDisplayName = getString(baseKey, Calendars.CALENDAR_DISPLAY_NAME);

        // A display name that is empty or equal to the account name is replaced by
        // defaultCalendarName.
        if (!TextUtils.isEmpty(calendarDisplayName) && !calendarDisplayName.equals(accountName)) {
            return calendarDisplayName;
        }

        return defaultCalendarName;
    }

    /**
     * @return The "display name" associated with this CalendarEntity.
     */
    public String getDisplayName() {
        String accountName = getAccountName();
        // The Account's display_name is preferred. Without an Account, or with an empty
        // display_name, the account name is used.
        if (accountKey == null) {
            return accountName;
        }

        String displayName = getString(accountKey, "display_name");

        if (TextUtils.isEmpty(displayName)) {
            return accountName;
        }

        return displayName;
    }

    /**
     * @return The data used to provide logging information for this CalendarEntity.
     */
    @Override
    public String toString() {
        // Produces "[profileId,calendarId] name (accountName)", e.g. "[1,5] Work (acct)". The name
        // part is left out when empty.
        long profileId = getProfileId();
        long calendarId = getId();
        String calendarName = getCalendarDisplayName();

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        sb.append(profileId);
        sb.append(',');
        sb.append(calendarId);
        sb.append(']');

        if (!TextUtils.isEmpty(calendarName)) {
            sb.append(' ');
            sb.append(calendarName);
        }

        sb.append(" (");
        sb.append(getAccountName());
        sb.append(')');

        return sb.toString();
    }

    // -------------------- Parcelable functions --------------------

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must mirror the Parcel constructor. A null key is written and read back as
        // null.
        super.writeToParcel(out, flags);
        out.writeParcelable(accountKey, 0);
        out.writeParcelable(folderKey, 0);
        out.writeString(defaultCalendarName);
    }
}
