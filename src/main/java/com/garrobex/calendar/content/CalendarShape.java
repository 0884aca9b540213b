package com.garrobex.calendar.content;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import com.garrobex.pim.contentloader.ContentDependency;
import com.garrobex.pim.contentloader.ContentKey;
import com.garrobex.pim.contentloader.ContentQuery;
import com.garrobex.pim.contentloader.ContentShape;
import com.garrobex.pim.contentloader.ContentValuesKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import contract.Accounts;
import contract.Delegates;
import contract.FolderContract;
import contract.UriHelper;

/**
 * This ContentShape defines how CalendarEntity ContentValues are loaded.
 */
public class CalendarShape extends ContentShape {

    // -------------------- ContentQueries & ContentDependencies --------------------

    // ContentQuery #0: synced Calendars.
    // ContentQuery #1: Accounts for the Calendars.
    // ContentQuery #2: Folders for the Calendars and their Accounts.
    // ContentQuery #3: Delegates for the Accounts and Folders.

    /**
     * The Uri used to access Calendars.
     */
    public static final Uri calendarsUri = CalendarContract.Calendars.CONTENT_URI;

    /**
     * The Uri used to query Calendars.
     */
    public static final Uri syncUri = UriHelper.toQueryUri(calendarsUri);

    /**
     * The key associated with the ContentQuery used to load Calendars.
     */
    public static final ContentKey calendarsKey = new ContentKey(calendarsUri, Calendars._ID);

    /**
     * The projection used to access Calendars.
     */
    public static final String[] calendarProjection = {
        Calendars._ID,
        Calendars._SYNC_ID,
        Calendars.CALENDAR_COLOR,
        Calendars.CALENDAR_DISPLAY_NAME,
        Calendars.OWNER_ACCOUNT,
        Calendars.ACCOUNT_NAME,
        Calendars.ACCOUNT_TYPE,
        Calendars.SYNC_EVENTS,
        Calendars.VISIBLE,
        Calendars.IS_PRIMARY,
        CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
    };

    /**
     * The selection arguments matching synced Calendars.
     */
    protected static final String[] syncedSelectionArgs = {
        "1",
    };

    /**
     * The Uri used to access Accounts.
     */
    public static final Uri accountsUri = Accounts.CONTENT_URI;

    /**
     * The key associated with the ContentQuery used to load the Accounts for calendars owned by the user.
     */
    public static final ContentKey accountsKey = new ContentKey(accountsUri, "_id");

    /**
     * The projection used to access these Accounts.
     */
    public static final String[] accountsProjection = {
        "_id",
        "name",
        "type",
        "color",
        "display_name",
        "capabilities",
    };

    /**
     * The Uri used to access Folders.
     */
    public static final Uri foldersUri = FolderContract.Folders.CONTENT_URI;

    /**
     * The key associated with the ContentQuery used to load Folders.
     */
    public static final ContentKey foldersKey = new ContentKey(foldersUri, "_id");

    /**
     * The projection to use for Folders.
     */
    public static final String[] foldersProjection = {
        "_id",
        "remote_id",
        "account_id",
        "capabilities",
    };

    /**
     * The Uri used to access Delegates.
     */
    public static final Uri delegatesUri = Delegates.CONTENT_URI;

    /**
     * The key associated with the ContentQuery used to load Delegates.
     */
    public static final ContentKey delegatesKey = new ContentKey(delegatesUri, "_id");

    /**
     * The projection to use for Delegates.
     */
    public static final String[] delegatesProjection = {
        "_id",
        "account_key",
        "pim_type",
    };

    // -------------------- Parcelable Creator --------------------

    /**
     * Parcelable Creator for a CalendarShape.
     */
    public static final Parcelable.Creator<CalendarShape> CREATOR = new Parcelable.Creator<CalendarShape>() {
        public CalendarShape createFromParcel(Parcel in) {
            return new CalendarShape(in);
        }

        public CalendarShape[] newArray(int size) {
            return new CalendarShape[size];
        }
    };

    // -------------------- ContentShape implementation --------------------

    /**
     * Chooses the owner Account when two Accounts are associated to the same Calendar.
     * If both Accounts can sync Calendars, the Unified Email Account is preferred, otherwise the first one;
     * if only one of them can sync Calendars, that one is chosen.
     *
     * @param keyA The ContentValuesKey for the first Account.
     * @param valuesA ContentValues constituting the first Account.
     * @param keyB The ContentValuesKey for the second Account.
     * @param valuesB ContentValues constituting the second Account.
     * @return The ContentValuesKey that best represents our owner Account from the two provided Account ContentValues.
     */
    public static ContentValuesKey resolveAccountKey(ContentValuesKey keyA, ContentValues valuesA, ContentValuesKey keyB, ContentValues valuesB) {
        // Bit 1 of capabilities marks calendar support. For example, capabilities 3 passes and 2
        // fails.
        final long calendarsCapabilities = 1L;

        // Both Accounts must carry capabilities; a missing value is null and throws when unboxed
        // for the bitwise test.
        boolean isAValid = (calendarsCapabilities & valuesA.getAsLong("capabilities")) != 0;
        boolean isBValid = (calendarsCapabilities & valuesB.getAsLong("capabilities")) != 0;

        // With no calendar-capable Account, no owner is chosen and construction of the entity
        // fails.
        if (!isAValid && !isBValid) {
            // Neither Account has calendar support capabilities.
            throw new IllegalArgumentException("CalendarShape.resolveAccountContentValues: got 2 Accounts for this CalendarEntity with the same email address and neither are Calendar capable");
        }

        if (isAValid && isBValid) {
            // Check for Account types.
            final String A_TYPE = valuesA.getAsString("type");
            final String B_TYPE = valuesB.getAsString("type");

            // The unified email type wins over any other type. When neither is unified, A, the
            // Account resolved earlier, is kept.
            if ("com.garrobex.email.unified".equals(A_TYPE)) {
                return keyA;
            } else if ("com.garrobex.email.unified".equals(B_TYPE)) {
                return keyB;
            } else {
                return keyA;
            }
        } else if (isBValid) {
            // Only B is calendar capable.
            return keyB;
        }

        // Only A is calendar capable.
        return keyA;
    }

    /**
     * Build a CalendarShape.
     *
     * @param queries A List of ContentQueries used to load Calendars, Accounts, Folders and Delegates.
     * @param deps A List of ContentDependencies used to load Accounts, Folders and Delegates.
     * @param millis A time value in milliseconds handed to the ContentShape.
     */
    protected CalendarShape(List<ContentQuery> queries, List<ContentDependency> deps, long millis) {
        super(queries, deps, millis);
    }

    @Override
    protected boolean shouldRefresh(ContentKey key, ContentValues data, ContentValues value) {
        // A refresh is requested only for Accounts rows with a non-null value. All other keys
        // return false.
        if (key.equals(accountsKey) && (value != null)) {
            if ("com.google".equals(value.getAsString("account_type"))) {
                // data must be non-null here. Only the two DAV types trigger a refresh for a
                // com.google calendar.
                String type = data.getAsString("type");

                // A Google calendar whose Account is a DAV account.
                return ("com.garrobex.dav.caldav".equals(type) || "com.garrobex.dav.carddav".equals(type));
            }
        }

        return false;
    }

    @Override
    protected boolean shouldUpdateDependency(ContentDependency dep, ContentValues data, Map<ContentValuesKey, ContentValues> deps) {
        // A Folder is only kept when its account type matches the type of the Account loaded with it.
        if (dep.getDependentQuery().getKey().equals(foldersKey)) {
            // The first Accounts entry found in deps is used; any others are ignored.
            ContentValues dependent = null;

            for (Map.Entry<ContentValuesKey, ContentValues> entry : deps.entrySet()) {
                ContentKey key = entry.getKey().getKey();

                if (key.equals(accountsKey)) {
                    dependent = entry.getValue();
                    break;
                }
            }

            // No update when the Folder's account_type equals the Account's type. A missing
            // Account or a differing type gives true. data must carry account_type.
            if (dependent != null && data.getAsString("account_type").equals(dependent.getAsString("type"))) {
                return false;
            }

            return true;
        } else {
            // Non-Folder dependencies follow the base rule.
            return super.shouldUpdateDependency(dep, data, deps);
        }
    }

    // -------------------- Parcelable implementation --------------------

    /**
     * Construct a new CalendarShape object from a Parcel.
     *
     * @param in The Parcel that contains the information required to build the new CalendarShape.
     */
    protected CalendarShape(Parcel in) {
        super(in);
    }

    // -------------------- CalendarShapeBuilder --------------------

    public static class CalendarShapeBuilder extends ContentShape.Builder<CalendarShapeBuilder> {

        /**
         * Each dependent query below names only keys of queries declared before it: Calendars,
         * then Accounts, Folders and Delegates.
         */
        public CalendarShapeBuilder() {
            super(calendarsKey, calendarProjection);

            /*
             * Only load Calendars that are synced.
             */
            withUri(syncUri);
            // The "1" argument keeps only calendars with SYNC_EVENTS switched on.
            withSelection(CalendarContract.Calendars.SYNC_EVENTS + "=?", syncedSelectionArgs);

            /*
             * Define how Calendars are to be sorted.
             */
            String sort = Calendars.ACCOUNT_NAME + " COLLATE LOCALIZED";
            // Localized collation orders calendars by account name in the user's language.
            withSortOrder(sort);

            // -------------------- Define ContentQueries and ContentDependencies for Accounts --------------------

            List<ContentKey> dependentKeys = Collections.singletonList(calendarsKey);
            // The from and to column lists pair by index with dependentKeys:
            // Calendars.ACCOUNT_NAME matches Accounts.name.
            List<String[]> fromColumns = Collections.singletonList(new String[] { Calendars.ACCOUNT_NAME });
            List<String[]> toColumns = Collections.singletonList(new String[] { "name" });

            withDependentQueryOnly(accountsKey, accountsProjection, dependentKeys, fromColumns, toColumns);

            // -------------------- Define ContentQueries and ContentDependencies for Folders --------------------

            dependentKeys = Arrays.asList(calendarsKey, accountsKey);

            // A Calendar's _SYNC_ID matches a Folder's remote_id, and an Account's _id matches its
            // account_id.
            fromColumns = Arrays.asList(
                new String[] { Calendars._SYNC_ID },
                new String[] { "_id" }
            );

            toColumns = Arrays.asList(
                new String[] { "remote_id" },
                new String[] { "account_id" }
            );

            withDependentQueryOnly(foldersKey, foldersProjection, dependentKeys, fromColumns, toColumns);

            // -------------------- Define ContentQueries and ContentDependencies for Delegates --------------------

            final String[] selectionArgs = new String[] { "delegate" };
            // Only delegate rows are loaded, the same pim_type value CalendarEntity.isDelegate
            // tests for.
            final String selection = "pim_type=?";

            dependentKeys = Arrays.asList(accountsKey, foldersKey);

            // A Delegate's account_key matches either an Account's _id or a Folder's account_id.
            fromColumns = Arrays.asList(
                new String[] { "_id" },
                new String[] { "account_id" }
            );

            toColumns = Arrays.asList(
                new String[] { "account_key" },
                new String[] { "account_key" }
            );

            withDependentQuery(delegatesKey, delegatesProjection, selection, selectionArgs, dependentKeys, fromColumns, toColumns);
        }

        @Override
        protected CalendarShapeBuilder self() {
            return this;
        }

        @Override
        public ContentShape buildShape() {
            // The builder's timestamp becomes the shape's millis value.
            return new CalendarShape(queries, dependencies, timestamp);
        }
    }
}
