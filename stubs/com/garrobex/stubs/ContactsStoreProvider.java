/*
 * Stand-in for the device's contacts store (the host provider behind android.provider.ContactsContract),
 * served under the authorities com.android.contacts and com.garrobex.unified.contacts.provider.
 * Not part of the app and never in its manifest: tests and Launch register it (see the test helper
 * com.garrobex.stubs.Hosts). Keeps contacts, raw contacts and Data rows in SQLite and serves the paths
 * the app reads: data, data/emails[/lookup/*|/filter/*], data/phones[/filter/*], contacts[/#],
 * contacts/lookup/*[/#], raw_contacts[/#] and directories (the two local ones). Inserting a raw
 * contact makes its contact; a StructuredName row names both. Every change notifies the changed path
 * under both authorities.
 */
package com.garrobex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

/**
 * Each path maps to a table or view, and its own filter is ANDed onto the caller's selection, with
 * its arguments appended, through StandInStore; writes change the tables and then notify. The
 * database has no name, so it lives in memory and starts empty for each provider instance, unlike
 * the device's contacts store, which persists.
 */
public class ContactsStoreProvider extends ContentProvider {

    /** Both authorities this store answers to, in the form a ProviderInfo takes them. */
    public static final String AUTHORITIES = "com.android.contacts;com.garrobex.unified.contacts.provider";

    private static final int DATA = 1, DATA_ID = 2, EMAILS = 3, EMAILS_LOOKUP = 4, EMAILS_FILTER = 5, PHONES = 6,
        PHONES_FILTER = 7, CONTACTS = 8, CONTACTS_ID = 9, CONTACTS_LOOKUP = 10, CONTACTS_LOOKUP_ID = 11,
        RAW_CONTACTS = 12, RAW_CONTACTS_ID = 13, DIRECTORIES = 14;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        for (final String authority : AUTHORITIES.split(";")) {
            matcher.addURI(authority, "data", DATA);
            matcher.addURI(authority, "data/#", DATA_ID);
            matcher.addURI(authority, "data/emails", EMAILS);
            matcher.addURI(authority, "data/emails/lookup/*", EMAILS_LOOKUP);
            matcher.addURI(authority, "data/emails/filter/*", EMAILS_FILTER);
            matcher.addURI(authority, "data/phones", PHONES);
            matcher.addURI(authority, "data/phones/filter/*", PHONES_FILTER);
            matcher.addURI(authority, "contacts", CONTACTS);
            matcher.addURI(authority, "contacts/#", CONTACTS_ID);
            matcher.addURI(authority, "contacts/lookup/*", CONTACTS_LOOKUP);
            matcher.addURI(authority, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
            matcher.addURI(authority, "raw_contacts", RAW_CONTACTS);
            matcher.addURI(authority, "raw_contacts/#", RAW_CONTACTS_ID);
            matcher.addURI(authority, "directories", DIRECTORIES);
        }
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                db.execSQL(StandInStore.createTable("contacts", "display_name TEXT", "lookup TEXT",
                    "photo_uri TEXT", "photo_thumb_uri TEXT", "photo_id INTEGER", "starred INTEGER DEFAULT 0",
                    "has_phone_number INTEGER DEFAULT 0", "times_contacted INTEGER DEFAULT 0"));
                db.execSQL(StandInStore.createTable("raw_contacts", "contact_id INTEGER", "account_name TEXT",
                    "account_type TEXT", "sourceid TEXT", "deleted INTEGER DEFAULT 0"));
                final StringBuilder data = new StringBuilder();
                for (int i = 1; i <= 15; i++) {
                    data.append(i == 1 ? "" : ",").append("data").append(i).append(" TEXT");
                }
                db.execSQL(StandInStore.createTable("data", ("raw_contact_id INTEGER,mimetype TEXT,"
                    + "is_primary INTEGER DEFAULT 0,is_super_primary INTEGER DEFAULT 0," + data).split(",")));
                final StringBuilder dataColumns = new StringBuilder();
                for (int i = 1; i <= 15; i++) {
                    dataColumns.append(", data.data").append(i).append(" AS data").append(i);
                }
                db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, data.raw_contact_id AS raw_contact_id,"
                    + " data.mimetype AS mimetype, data.is_primary AS is_primary,"
                    + " data.is_super_primary AS is_super_primary" + dataColumns
                    + ", raw_contacts.contact_id AS contact_id, raw_contacts.account_name AS account_name,"
                    + " raw_contacts.account_type AS account_type, contacts.display_name AS display_name,"
                    + " contacts.lookup AS lookup, contacts.photo_uri AS photo_uri,"
                    + " contacts.photo_thumb_uri AS photo_thumb_uri, contacts.photo_id AS photo_id,"
                    + " contacts.starred AS starred, contacts.times_contacted AS times_contacted"
                    + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                    + " JOIN contacts ON raw_contacts.contact_id = contacts._id WHERE raw_contacts.deleted = 0");
                // the device's own two directories; remote ones come with accounts that sync them
                db.execSQL(StandInStore.createTable("directories", "displayName TEXT", "accountName TEXT",
                    "accountType TEXT", "packageName TEXT", "typeResourceId INTEGER", "exportSupport INTEGER DEFAULT 0",
                    "shortcutSupport INTEGER DEFAULT 2", "photoSupport INTEGER DEFAULT 3"));
                db.execSQL("INSERT INTO directories (_id, displayName) VALUES (0, 'Default'), (1, 'Local invisible')");
                db.execSQL("CREATE VIEW view_raw_contacts AS SELECT raw_contacts.*,"
                    + " contacts.display_name AS display_name FROM raw_contacts"
                    + " JOIN contacts ON raw_contacts.contact_id = contacts._id");
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        final List<String> segments = uri.getPathSegments();
        final String email = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
        final String phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        String table = "view_data";
        String where = selection;
        String[] args = selectionArgs;
        switch (matcher.match(uri)) {
            case DATA:
                break;
            case DATA_ID:
                where = StandInStore.and(where, "_id=?");
                args = StandInStore.args(args, uri.getLastPathSegment());
                break;
            case EMAILS:
                where = StandInStore.and(where, "mimetype=?");
                args = StandInStore.args(args, email);
                break;
            case EMAILS_LOOKUP:
                where = StandInStore.and(where, "mimetype=? AND data1 = ? COLLATE NOCASE");
                args = StandInStore.args(args, email, uri.getLastPathSegment());
                break;
            case EMAILS_FILTER:
                where = StandInStore.and(where, "mimetype=? AND (data1 LIKE ? OR display_name LIKE ?)");
                args = StandInStore.args(args, email, "%" + uri.getLastPathSegment() + "%",
                    "%" + uri.getLastPathSegment() + "%");
                break;
            case PHONES:
                where = StandInStore.and(where, "mimetype=?");
                args = StandInStore.args(args, phone);
                break;
            case PHONES_FILTER:
                where = StandInStore.and(where, "mimetype=? AND data1 LIKE ?");
                // Only numbers are matched here; the platform's phone filter also matches display
                // names.
                args = StandInStore.args(args, phone, "%" + uri.getLastPathSegment() + "%");
                break;
            case CONTACTS:
                table = "contacts";
                break;
            case CONTACTS_ID:
            case CONTACTS_LOOKUP_ID:
                table = "contacts";
                where = StandInStore.and(where, "_id=?");
                args = StandInStore.args(args, uri.getLastPathSegment());
                break;
            case CONTACTS_LOOKUP:
                table = "contacts";
                where = StandInStore.and(where, "lookup=?");
                args = StandInStore.args(args, segments.get(2));
                break;
            case RAW_CONTACTS:
                table = "view_raw_contacts";
                break;
            case RAW_CONTACTS_ID:
                table = "view_raw_contacts";
                where = StandInStore.and(where, "_id=?");
                args = StandInStore.args(args, uri.getLastPathSegment());
                break;
            case DIRECTORIES:
                table = "directories";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        final Cursor cursor = StandInStore.query(db, table, projection, where, args, sortOrder, null);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        switch (matcher.match(uri)) {
            case CONTACTS:
                return ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS:
                return ContactsContract.RawContacts.CONTENT_TYPE;
            case DATA:
                return ContactsContract.Data.CONTENT_TYPE;
            // Data by id, emails, phones, raw contacts by id and directories get null here, though
            // the platform provider reports MIME types for them.
            default:
                return null;
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        final long id;
        switch (matcher.match(uri)) {
            case DIRECTORIES: // a remote directory, as an account that syncs one adds it
                id = db.insert("directories", null, StandInStore.known(db, "directories", values));
                break;
            case RAW_CONTACTS: {
                final ContentValues contact = new ContentValues();
                contact.put("lookup", "standin-" + System.nanoTime());
                // Every raw contact gets a new contact of its own; the platform instead aggregates
                // raw contacts that look alike into one contact.
                final long contactId = db.insert("contacts", null, contact);
                final ContentValues row = StandInStore.known(db, "raw_contacts", values);
                row.put("contact_id", contactId);
                id = db.insert("raw_contacts", null, row);
                notifyChange("raw_contacts");
                notifyChange("contacts");
                break;
            }
            case DATA: {
                final ContentValues row = StandInStore.known(db, "data", values);
                id = db.insert("data", null, row);
                final String mimetype = row.getAsString("mimetype");
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    db.execSQL("UPDATE contacts SET display_name=? WHERE _id=(SELECT contact_id FROM raw_contacts"
                        + " WHERE _id=?)", new Object[]{row.getAsString("data1"), row.getAsLong("raw_contact_id")});
                } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    db.execSQL("UPDATE contacts SET has_phone_number=1 WHERE _id=(SELECT contact_id FROM"
                        + " raw_contacts WHERE _id=?)", new Object[]{row.getAsLong("raw_contact_id")});
                }
                notifyChange("data");
                notifyChange("contacts");
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        final int count;
        switch (matcher.match(uri)) {
            case DATA:
                count = db.delete("data", selection, selectionArgs);
                break;
            case DATA_ID:
                count = db.delete("data", StandInStore.and(selection, "_id=?"),
                    StandInStore.args(selectionArgs, uri.getLastPathSegment()));
                break;
            case RAW_CONTACTS_ID: {
                // The raw contact and its data rows are removed outright and its contact row
                // stays; for callers that are not sync adapters, the platform only marks the raw
                // contact deleted, and it drops a contact once no raw contacts are left.
                final String[] id = {uri.getLastPathSegment()};
                db.delete("data", "raw_contact_id=?", id);
                count = db.delete("raw_contacts", "_id=?", id);
                break;
            }
            // Deleting whole contacts, or raw contacts without an id, throws here, while the
            // platform provider supports these deletes.
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        if (count > 0) {
            notifyChange("data");
            notifyChange("contacts");
        }
        return count;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        final int count;
        switch (matcher.match(uri)) {
            case DATA:
                count = db.update("data", StandInStore.known(db, "data", values), selection, selectionArgs);
                break;
            case DATA_ID:
                count = db.update("data", StandInStore.known(db, "data", values), StandInStore.and(selection, "_id=?"),
                    StandInStore.args(selectionArgs, uri.getLastPathSegment()));
                break;
            // Only data rows can be updated; the platform also updates contacts and raw contacts,
            // for example to star a contact.
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        if (count > 0) {
            notifyChange("data");
            notifyChange("contacts");
        }
        return count;
    }

    private void notifyChange(final String path) {
        for (final String authority : AUTHORITIES.split(";")) {
            getContext().getContentResolver().notifyChange(Uri.parse("content://" + authority + "/" + path), null, false);
        }
    }
}
