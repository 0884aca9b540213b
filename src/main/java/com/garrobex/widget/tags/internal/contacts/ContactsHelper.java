package com.garrobex.widget.tags.internal.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Patterns;

import com.garrobex.analytics.contact.ContactContract;
import com.garrobex.analytics.provider.AnalyticsContract;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.provider.AccountContract;
import com.garrobex.provider.ContactsUris;
import com.garrobex.widget.tags.contact.BaseContactTags.OnEmailAddressIsExternalListener;
import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.contact.Contact.ContactDataItem;
import com.garrobex.widget.tags.internal.ProfileGateway;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Runs contact queries through ProfileGateway for the set profile and turns cursor rows into
 * Contact objects through the match listener. It also keeps a map of directory IDs to names for
 * the set account.
 */
public class ContactsHelper {
    private static final String TAG = "ContactsHelper";

	/**
	 * An interface that must be implemented in order to match from one contact
	 * representation to some other representation.
	 */
	public interface ContactMatchListener {
		/**
		 * Creates a contact object by matching the ContactDetails and
		 * ContactDataItem in whatever way is appropriate for the application.
		 * 
		 * @param details
		 *            the contact details
		 * @param dataItem
		 *            the data item that matched
		 * @return a contact object, or null if one wasn't able to be generated
		 */
		public Contact matchContact(Contact.ContactDetails details,
				ContactDataItem dataItem);

		/**
		 * Creates a contact object using the given lookup string
		 * 
		 * @param extra
		 *            the lookup string
		 * @return the contact, or null
		 */
		public Contact matchContactByLookup(String extra);
	}

	private final Context mContext;
	private boolean cancelled = false;
	/**
	 * This caps both the provider's limit parameter and the number of contacts that
	 * filterContactsInDirectory returns.
	 */
	private int maxResults = 20;
	/**
	 * Holds only non-default, visible directories, because refreshDirectories skips DEFAULT and
	 * LOCAL_INVISIBLE. It is cleared and refilled on every refresh.
	 */
	private LongSparseArray<String> directoryNames = new LongSparseArray<String>();

	private ContactMatchListener matchListener;
	private OnEmailAddressIsExternalListener externalListener;
	private boolean selectExtraEmails;
	private boolean selectExtraPhones;
	/**
	 * Only the last task started with cancelPrevious is tracked. The weak reference does not keep
	 * a finished task alive.
	 */
	private WeakReference<EmailDetailsTask> filterTask = new WeakReference<EmailDetailsTask>(
			null);
	private WeakReference<ContactDetailsTask> lookupTask = new WeakReference<ContactDetailsTask>(
			null);
	/**
	 * -1 means no account. refreshDirectories then lists directories without an account filter.
	 */
	private long accountId = -1L;

    /**
     * Queries pass this field as it stands, even when null. Only getProfileValue substitutes the
     * current profile.
     */
    private ProfileValue profileValue;

    /**
	 * Creates a new contacts helper
	 * 
	 * @param context
	 */
    public ContactsHelper(Context context) {
        // Keeps the application context, so tasks holding this helper do not retain an Activity.
        mContext = context.getApplicationContext();
	}

	/**
	 * Checks if this helper has been cancelled. This is checked at points in
	 * the build process to abort the operation to avoid delayed UI changes
	 * 
	 * @return true if cancelled, false otherwise
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Gets the contact match listener used to resolve arguments to contacts
	 * 
	 * @return the OnContactMatched listener
	 */
	public ContactMatchListener getMatchListener() {
		return matchListener;
	}

	/**
	 * Sets the OnContactMatched listener used to resolve arguments to contacts.
	 * This MUST be set before any contact lookup.
	 * 
	 * @param listener
	 *            the OnContactMatched listener
	 */
	public void setMatchListener(ContactMatchListener listener) {
		this.matchListener = listener;
	}

	public OnEmailAddressIsExternalListener getExternalListener() {
		return externalListener;
	}

	public void setOnEmailAddressIsExternalListener(
			OnEmailAddressIsExternalListener externalListener) {
		this.externalListener = externalListener;
	}

	/**
	 * Indicates whether additional email addresses should be queried for the
	 * selected contacts.
	 * 
	 * @return true if all email addresses should be resolved
	 */
	public boolean getSelectExtraEmailAddresses() {
		return selectExtraEmails;
	}

	/**
	 * Sets whether to query for additional email addresses for the selected
	 * contacts. By default this flag is false.
	 * 
	 * @param all
	 *            true to resolve all email addresses, false otherwise
	 */
	public void setSelectExtraEmailAddresses(boolean all) {
		this.selectExtraEmails = all;
	}

	/**
	 * Indicates whether additional phone numbers should be queried for the
	 * selected contacts.
	 * 
	 * @return true if all phone numbers should be resolved
	 */
	public boolean getSelectExtraPhoneNumbers() {
		return selectExtraPhones;
	}

	/**
	 * Sets whether to query for additional phone numbers for the selected
	 * contacts. By default this flag is false.
	 * 
	 * @param all
	 *            true to resolve all phone numbers, false otherwise
	 */
	public void setSelectExtraPhoneNumbers(boolean all) {
		this.selectExtraPhones = all;
	}

	/**
	 * Builds a filter URI using the given base URI, and flags to exclude
	 * certain data
	 * 
	 * @param baseUri
	 *            the base URI to append to
	 * @param query
	 *            the query
	 * @param limitName
	 *            the name of the limit query parameter
	 * @param tagged
	 *            true if this is a recent e-mail query
	 * @param directoryId
	 *            the directory
	 * @return the constructed URI
	 */
	Uri buildFilterUri(Uri baseUri, String query, String limitName,
			boolean tagged, long directoryId) {
		// The query becomes a path segment, followed by the limit, the blacklist flag and the
		// directory. For example, "ann" with maxResults 20 and directory 5 gives
		// .../filter/ann?limit=20&directory=5.
		Uri.Builder builder = baseUri.buildUpon().appendPath(query).appendQueryParameter(limitName,
                    String.valueOf(maxResults));
		if (tagged) {
			builder.appendQueryParameter(
					"blacklistFilter",
                    Integer.toString(3));
		}
		// Directory 0 is the default contacts database, so no directory parameter is sent for it.
		if (directoryId != 0) {
			builder.appendQueryParameter("directory",
					String.valueOf(directoryId));
		}
		return builder.build();
	}

    /**
     * Queries the recent e-mail contacts filter URI with the blacklist filter applied.
     *
     * @param filter     the string that will be used as a filter of email addresses
     * @return the cursor, or null
     */
	Cursor queryTaggedContacts(String filter) {
		ContentResolver resolver = this.mContext.getContentResolver();

        final String[] projection = new String[]{
                "contact_id",
                "contact_lookup_key",
                "display_name",
                "address",
                "address_type",
                "address_type_label",
                "photo_uri",
                "address_id",
                "timestamp"
        };

		Uri uri = buildFilterUri(ContactContract.RecentEmailContacts.filterUri,
				filter.trim(), "limit", true, 0L);
        return ProfileGateway.getInstance().query(mContext, profileValue, uri, projection, null, null, null);
	}

    /**
     * Queries on {@link android.provider.ContactsContract.CommonDataKinds.Email#CONTENT_FILTER_URI}.
     *
     * @param filter     the string that will be used as a filter on both display names and email addresses
     * @param directoryId  the directory to query in. 0 indicates the default contacts db
     * @return the cursor, or null
     */
	Cursor queryEmailFilter(String filter, long directoryId) {
		ContentResolver resolver = this.mContext.getContentResolver();
		final List<String> projection = new ArrayList<String>(8);
		projection.add(Email._ID);
		projection.add(Email.LOOKUP_KEY);
		projection.add(Contacts.DISPLAY_NAME);
		projection.add(Email.DATA);
		projection.add(Email.TYPE);
		projection.add(Email.LABEL);
		projection.add(Email.CONTACT_ID);
        // The thumbnail column is projected only where isPhotoThumbSupported allows it, and the
        // index reads must tolerate its absence.
        if (isPhotoThumbSupported()) {
			projection.add(Email.PHOTO_THUMBNAIL_URI);
		}

		Uri uri = buildFilterUri(Email.CONTENT_FILTER_URI, filter.trim(),
				"limit", false, directoryId);
        return ProfileGateway.getInstance().query(mContext, profileValue, uri, projection.toArray(new String[projection.size()]), null, null, null);
	}

	/**
	 * Filters this contact helper using the given filter term. Addresses that
	 * have been tagged are included in the list, followed by results obtained
	 * from the Contacts Contracts ContentResolver.
	 * 
	 * @param filter
	 *            the filter term
	 * @return a list of contact objects (results are limited to the max results
	 *         size)
	 */
	public List<Contact> filterContacts(String filter) throws LookupException {
		return filterContactsInDirectory(filter, 0L);
	}

	/**
	 * Filters this contact helper using the given filter term. Addresses that
	 * have been tagged are included in the list, followed by results obtained
	 * from the Contacts Contracts ContentResolver, limited to a particular
	 * directory.
	 * 
	 * @param filter
	 *            the filter term
	 * @param directoryId
	 *            the directory ID to query
	 * @return a list of contact objects (results are limited to the max results
	 *         size)
	 */
	public List<Contact> filterContactsInDirectory(String filter,
			long directoryId) throws LookupException {
		checkListenerSet();

		// Non-default directories need a current directory map before the query runs.
		if (isDirectoryId(directoryId)) {
			// poll for any available directories
			refreshDirectories();
		}

		ContactStore resultBuilder = newResultBuilder();
		// Inits cursors indexes for query
		Cursor c = null;
		int lookupColIdx = -1;
		int displayNameColIdx = -1;
		int thumbColIdx = -1;
		int contactIdColIdx = -1;
		int dataColIdx = -1;
		int typeColIdx = -1;
		int labelColIdx = -1;
        int entryIdColidx = -1;
        int contactLastUpdatedIdx = -1;
        try {
			// 1st query on tagged contacts
			if (directoryId == 0L)
				c = queryTaggedContacts(filter);
			if (c != null) {
				Log.v("EmailTags", "Contact Filter Complete");

                lookupColIdx = c.getColumnIndex("contact_lookup_key");
                displayNameColIdx = c.getColumnIndex("display_name");
                thumbColIdx = c.getColumnIndex("photo_uri");
                contactIdColIdx = c.getColumnIndex("contact_id");
                dataColIdx = c.getColumnIndex("address");
                typeColIdx = c.getColumnIndex("address_type");
                labelColIdx = c.getColumnIndex("address_type_label");
                entryIdColidx = c.getColumnIndex("address_id");
                contactLastUpdatedIdx = c.getColumnIndex("timestamp");
            } else {
				// 2nd query on filter

				c = queryEmailFilter(filter, directoryId);
				Log.v("EmailTags", "Contact Filter Complete");

				// A null cursor here escapes as LookupException. A SecurityException is logged
				// instead, and whatever was gathered is returned.
				if (c == null) {
					throw new LookupException(
							"Query on content resolver returned null cursor");
				}

				lookupColIdx = c.getColumnIndex(Email.LOOKUP_KEY);
				displayNameColIdx = c.getColumnIndex(Contacts.DISPLAY_NAME);
				// Below the thumbnail SDK level this column is not projected, so the index is -1.
				// populateDetails then takes the contact photo URI instead.
				thumbColIdx = c.getColumnIndex(Email.PHOTO_THUMBNAIL_URI);
				contactIdColIdx = c.getColumnIndex(Email.CONTACT_ID);
				dataColIdx = c.getColumnIndex(Email.DATA);
				typeColIdx = c.getColumnIndex(Email.TYPE);
				labelColIdx = c.getColumnIndex(Email.LABEL);
				entryIdColidx = c.getColumnIndex(Email._ID);
                contactLastUpdatedIdx = c.getColumnIndex(Email.CONTACT_LAST_UPDATED_TIMESTAMP);
			}

			// Rows are read until the cursor runs out or maxResults contacts are collected. Rows
			// that share a lookup key fold into one contact, so more rows than maxResults may be
			// read.
			if (c.getCount() > 0) {
                // One slot is reserved beyond the row count.
                resultBuilder.reserveCapacity(c.getCount() + 1);
                do {
                    if (!c.moveToNext())
                        break;

                    // Cancelling returns the partial list. The finally block still closes the
                    // cursor.
                    if (isCancelled()) {
                        return resultBuilder.getContacts();
                    }

                    String lookupString = c.getString(lookupColIdx);
                    Contact.ContactDetails workingDetails = resolveDetails(resultBuilder,
                            lookupString, directoryId, c, lookupColIdx, displayNameColIdx,
                            thumbColIdx, contactIdColIdx, contactLastUpdatedIdx);
                    Contact.EmailAddress worker = readEmailAddressAt(c, dataColIdx, typeColIdx,
                            labelColIdx, entryIdColidx);
                    workingDetails.getEmailAddresses().add(worker);
                    // the helper is detached from the details while matching
                    workingDetails.setContactsHelper(null);
                    Contact workingContact = matchListener.matchContact(workingDetails, worker);
                    workingDetails.setContactsHelper(this);
                    resultBuilder.addContact(workingContact);
                } while (resultBuilder.getContacts().size() < maxResults);
            }
		} catch (SecurityException e) {
			Log.w(TAG, e);
		} finally {
			closeCursor(c);
		}

        return resultBuilder.getContacts();
	}

    public Uri insertEmail(String emailAddress) {
        Uri insert;
        try {
            ContentValues values = new ContentValues();
            values.put("email", emailAddress);
            // profileValue must be set here. If it is not, the dereference throws, the catch-all
            // logs it, and null is returned.
            insert = ProfileGateway.getInstance().insert(mContext, profileValue.serialNumber, AnalyticsContract.Blacklist.CONTENT_URI, values);
        } catch (Exception e) {
            Log.w(TAG, e);
            insert = null;
        }
        return insert;

    }

    public int deleteEmail(String emailAddress) {
        int numberDeleted;
        try {
            // Deletes only rows whose email matches exactly. Any failure reports 0 deleted.
            String where = "email=?";
            String[] selectionArgs = new String[] { emailAddress };
            numberDeleted = ProfileGateway.getInstance().delete(mContext, profileValue.serialNumber, AnalyticsContract.Blacklist.CONTENT_URI, where, selectionArgs);
        } catch (Exception e) {
            Log.w(TAG, e);
            numberDeleted = 0;
        }
        return numberDeleted;
	}

    /**
	 * Performs a named query, starting a named query on a background thread
	 * using a {@link RemoteContactsLoader}. This is not guaranteed to return
	 * immediately, callbacks made to the listener will be performed on the UI
	 * thread.
	 * 
	 * @param filter
	 *            the filter query
	 * @param queryTypes
	 *            types of queries to perform
	 * @param listener
	 *            the listener to call on the UI thread
	 */
	public void startRemoteQuery(final String filter,
			EnumSet<RemoteQuery.QueryType> queryTypes,
			RemoteContactsLoader.RemoteContactsListener listener) {
		// Refreshes first, so queries target only the directories that exist now. The default
		// directory is never among them.
		refreshDirectories();

		List<RemoteQuery> allQueries = new ArrayList<RemoteQuery>();
		// Builds one query per directory per type; for example, 2 directories with EMAIL and PHONE
		// give 4 queries. With no directories, the loader gets an empty list.
		for (int i = 0; i < directoryNames.size(); ++i) {
			long code = directoryNames.keyAt(i);
			for (RemoteQuery.QueryType queryType : queryTypes) {
				Uri queryUri;
				if (queryType.equals(RemoteQuery.QueryType.EMAIL)) {
					queryUri = buildFilterUri(Email.CONTENT_FILTER_URI,
							filter.trim(),
							"limit", false, code);
				} else if (queryType.equals(RemoteQuery.QueryType.PHONE)) {
					queryUri = buildFilterUri(Phone.CONTENT_FILTER_URI,
							filter.trim(),
							"limit", false, code);
				} else {
					// Any type other than EMAIL or PHONE aborts before the loader starts.
					throw new UnsupportedOperationException(
							"Unsupported RemoteQueryType");
				}

				allQueries.add(new RemoteQuery(queryUri, code, queryType));
			}
		}

		RemoteContactsLoader loader = new RemoteContactsLoader(this.mContext,
				this, allQueries, listener);
		loader.execute();
	}

	/**
	 * Searches the database for a contact matching the given lookup key, and
	 * obtains the URI of the contact. This is a blocking operation, and may take
	 * some time to complete.
	 * 
	 * @param urlString
	 *            the key to look for
	 * @return the contact URI, or null if it could not be obtained
	 */
	public Uri lookupContactUri(Context context, String urlString) {
		Uri ciUri = Uri
				.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, urlString);
		// This uses the given context's resolver directly, not ProfileGateway, so profileValue
		// does not apply to it.
		Uri contactUri = Contacts.lookupContact(context.getContentResolver(),
				ciUri);
		return contactUri;
	}

	/**
	 * Obtains the contact data URI from the contact group URI
	 * 
	 * @param contactUri
	 *            a contact URI
	 * @return contact URI + content directory (i.e. 'data')
	 */
	public Uri getDataUri(Uri contactUri) {
		return Uri.withAppendedPath(contactUri,
				Contacts.Data.CONTENT_DIRECTORY);
	}

	/**
	 * Looks up contact URI for contact details
	 * 
	 * @param lookupKeys
	 *            Key to lookup
	 * @param listener
	 *            Callbacks for this listener after a successful query
	 */
	public void startContactLookup(final Collection<String> lookupKeys,
			ContactDetailsTask.ContactDetailsListener listener, boolean cancelPrevious) {
		// The new task always runs. Without cancelPrevious it is not tracked, and a later
		// cancelling call will not reach it.
		ContactDetailsTask task = new ContactDetailsTask(this.mContext, this,
				lookupKeys, listener);
		if (cancelPrevious) {
			ContactDetailsTask oldTask = lookupTask.get();
			if (oldTask != null) {
				// cancel(false) does not request interruption of work already running.
				oldTask.cancel(false);
			}
			lookupTask = new WeakReference<ContactDetailsTask>(task);
		}
		task.execute();
	}

	/**
	 * Looks up email contact details for given email addresses (without
	 * filtering on tagged mail)
	 * 
	 * @param emails
	 *            Emails to lookup
	 * @param listener
	 *            Callbacks for this listener after a successful query
	 */
	public void startEmailDetailsLookup(final Collection<String> emails,
			EmailDetailsTask.EmailDetailsListener listener, boolean cancelPrevious) {
		// Same rules as startContactLookup, tracked separately in filterTask.
		EmailDetailsTask task = new EmailDetailsTask(this.mContext, this,
				emails, listener);
		if (cancelPrevious) {
			EmailDetailsTask oldTask = filterTask.get();
			if (oldTask != null) {
				oldTask.cancel(false);
			}
			filterTask = new WeakReference<EmailDetailsTask>(task);
		}
		task.execute();
	}

	/**
	 * Gets the contact details from the given uri.
	 * 
	 * @param contactUri
	 *            the URI for a contact (should be a CONTACT_CONTENT type)
	 * @param getAllEmails
	 *            true to read all rows, false to stop once an e-mail address
	 *            has been read
	 * @return the details from the contact, or null
	 */
	Contact.ContactDetails loadDetailsFromUri(Uri contactUri, boolean getAllEmails) {
		Contact.ContactDetails details = null;

		List<String> projCols = new ArrayList<String>(10);
		projCols.add(Data._ID);
		projCols.add(Data.LOOKUP_KEY);
		projCols.add(Data.DISPLAY_NAME);
		projCols.add(Data.MIMETYPE);
		projCols.add(Data.DATA1);
		projCols.add(Data.DATA2);
		projCols.add(Data.DATA3);
		projCols.add(Data.CONTACT_ID);
		projCols.add(Data.CONTACT_LAST_UPDATED_TIMESTAMP);

		if (isPhotoThumbSupported()) {
			projCols.add(Data.PHOTO_THUMBNAIL_URI);
		}

		// The data directory is appended unless the path already contains it anywhere. For
		// example, .../contacts/lookup/KEY/12 becomes .../contacts/lookup/KEY/12/data.
		if (!contactUri.getPath().contains(Contacts.Data.CONTENT_DIRECTORY)) {
			contactUri = getDataUri(contactUri);
		}

        Cursor cursor = ProfileGateway.getInstance().query(mContext, profileValue, contactUri, projCols.toArray(new String[projCols.size()]), null, null, null);
		if (cursor == null) {
			return details;
		}

		int lookupIdx = cursor.getColumnIndex(Data.LOOKUP_KEY);
		int displayNameIdx = cursor.getColumnIndex(Data.DISPLAY_NAME);
		int photoIdx = cursor.getColumnIndex(Data.PHOTO_THUMBNAIL_URI);
		int contactIdIdx = cursor.getColumnIndex(Data.CONTACT_ID);
		int timestampIx = cursor.getColumnIndex(Data.CONTACT_LAST_UPDATED_TIMESTAMP);

		try {
			if (cursor.moveToFirst()) {
                details = newContactDetails();
                populateDetails(cursor, lookupIdx, displayNameIdx, photoIdx,
                        contactIdIdx, timestampIx, 0L, details);

                // Without getAllEmails, rows are read until the first email address appears. Phone
                // rows met before it are still added.
                do {
                    readDataRow(cursor, details);
                } while ((getAllEmails || details.getEmailAddresses().size() == 0) && cursor.moveToNext());

                // Details count as saved only when every row was read.
                if (getAllEmails) {
                    details.markSaved();
                }
                details.setContactsHelper(this);
            }
        } finally {
			closeCursor(cursor);
		}

		return details;
	}

	/**
	 * Searches the database for the contact that matches the given URI.
	 * 
	 * @param uri
	 *            the URI to search in
	 * @return the contact, or null
	 */
	public Contact getContactByUri(Uri uri) {
		checkListenerSet();

        // Any non-zero directory is loaded through the entity directory instead of the data rows.
        if (parseDirectory(uri) != 0L) {
			return loadContactEntities(uri);
		}

        boolean isBbFromSelfContactsProvider = "com.garrobex.unified.contacts.provider".equals(uri.getHost());

        Contact.ContactDetails details = null;
        ContactDataItem match = null;
        if (isBbFromSelfContactsProvider) {
            // This provider host is resolved through its lookup key, not by reading the URI's data
            // rows. When the URI is a data URI, the row's _ID and raw contact ID narrow the
            // result.
            LookupTarget lookupTarget = queryLookupTarget(uri);
            if (lookupTarget == null) {
                return null;
            }
            details = loadDetailsByLookup(lookupTarget.lookupKey, lookupTarget.rawContactId);
            // For data URIs, contactId holds the data row's _ID; otherwise it is -1 and no item is
            // matched. An email address with that ID wins over a phone number with the same ID.
            if (details != null && lookupTarget.contactId >= 0) {
                for (Contact.EmailAddress address : details.getEmailAddresses()) {
                    if (address.getId() != lookupTarget.contactId) {
                        continue;
                    }
                    match = address;
                    break;
                }
                if (match == null) {
                    for (Contact.PhoneNumber phoneNumber : details.getPhoneNumbers()) {
                        if (phoneNumber.getId() != lookupTarget.contactId) {
                            continue;
                        }
                        match = phoneNumber;
                    }
                }
            }
        } else {
            details = loadDetailsFromUri(uri, false);
        }

        if (details != null) {
            details.setContactsHelper(null);
            // match stays null when no email address or phone number carries the requested ID.
            Contact contact = this.matchListener.matchContact(details, match);
            details.setContactsHelper(this);
            return contact;
        }
        return null;
	}

    private LookupTarget queryLookupTarget(Uri uri) {
        List<String> projection = new ArrayList<String>(3);
        projection.add(Contacts.LOOKUP_KEY);

        // Only data URIs expose _ID and RAW_CONTACT_ID. Other URIs get both IDs as -1, and the
        // lookup then spans every raw contact under the key.
        if (uri.toString().startsWith(ContactsUris.DATA_URI.toString())) {

            projection.add(ContactsContract.Data._ID);
            projection.add(ContactsContract.Data.RAW_CONTACT_ID);
        }

        ProfileGateway pg = ProfileGateway.getInstance();
        Cursor cursor = pg.query(mContext, profileValue, uri, projection.toArray(new String[projection.size()]), null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // More than one row is logged but tolerated; only the first row is used.
            if (cursor.getCount() != 1) {
                Log.w(TAG, "Expected exactly 1 row but received " +
                        cursor.getCount());
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            int iLookupKey = cursor.getColumnIndex(Contacts.LOOKUP_KEY);
            int iId = cursor.getColumnIndex(ContactsContract.Data._ID);
            int iRawContactId = cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
            long contactId = iId >= 0 ? cursor.getLong(iId) : -1;
            long rawContactId = iRawContactId >= 0 ? cursor.getLong(iRawContactId) : -1;
            return new LookupTarget(cursor.getString(iLookupKey), contactId, rawContactId);
        } finally {
            cursor.close();
        }
    }

    Contact.ContactDetails loadDetailsByLookup(String lookupKey, long rawContactId) {
        Contact.ContactDetails details = null;

        List<String> projCols = new ArrayList<String>(10);
        projCols.add(ContactsContract.Data._ID);
        projCols.add(Contacts.LOOKUP_KEY);
        projCols.add(Contacts.DISPLAY_NAME);
        projCols.add(ContactsContract.Data.MIMETYPE);
        projCols.add(ContactsContract.Data.DATA1);
        projCols.add(ContactsContract.Data.DATA2);
        projCols.add(ContactsContract.Data.DATA3);
        projCols.add(ContactsContract.Data.CONTACT_ID);
        projCols.add(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP);

        if (isPhotoThumbSupported()) {
            projCols.add(Contacts.PHOTO_THUMBNAIL_URI);
        }

        String selection = null;
        String[] selectionArgs = null;
        // A raw contact ID of 0 or more restricts the rows to that raw contact. With -1, every
        // data row under the lookup key is read.
        if (rawContactId >= 0) {
            selection = ContactsContract.Data.LOOKUP_KEY + " = ?" + " AND " +
                    ContactsContract.Data.RAW_CONTACT_ID + " = ?";
            selectionArgs = new String[] { lookupKey, String.valueOf(rawContactId) };
        }
        else {
            selection = ContactsContract.Data.LOOKUP_KEY + " = ?";
            selectionArgs = new String[] { lookupKey };
        }

        Cursor cursor = ProfileGateway.getInstance().query(mContext, profileValue, ContactsUris.DATA_URI, projCols.toArray(new String[projCols.size()]), selection,
                selectionArgs, null);

        if (cursor == null) {
            return details;
        }

        int lookupIdx = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
        int displayNameIdx = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
        int photoIdx = cursor.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI);
        int contactIdIdx = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
        int timestampIx = cursor.getColumnIndex(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP);

        try {
            if (cursor.moveToFirst()) {
                details = newContactDetails();
                populateDetails(cursor, lookupIdx, displayNameIdx, photoIdx,
                        contactIdIdx, timestampIx, 0L, details);

                do {
                    readDataRow(cursor, details);
                } while (cursor.moveToNext());

                details.markSaved();
                details.setContactsHelper(this);
            }
        } finally {
            closeCursor(cursor);
        }

        return details;
    }

    /**
     * Loads a contact from a contact group URI.
     *
     * @param uri
     *            a CONTACT_CONTENT contact URI
     * @return the contact, or null
     */
	Contact loadContactEntities(Uri uri) {
		Contact.ContactDetails details = null;
		Contact contact = null;

		String[] projCols = new String[] {
				ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.DATA1,
				ContactsContract.CommonDataKinds.Email.DATA2,
				ContactsContract.CommonDataKinds.Email.DATA3,
				ContactsContract.CommonDataKinds.Contactables.MIMETYPE,
				ContactsContract.CommonDataKinds.Contactables._ID, };
		Uri entityUri = Uri.withAppendedPath(uri, Contacts.Entity.CONTENT_DIRECTORY);
        Cursor cursor = ProfileGateway.getInstance().query(mContext, profileValue, entityUri, projCols, null, null, null);
        if (cursor == null) {
			return contact;
		}

		int displayNameIdx = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
		try {
			if (cursor.getCount() > 0) {

				details = this.newContactDetails();
				// The directory ID goes into the contact ID field, the same way populateDetails
				// stores it.
				details.setContactId(parseDirectory(uri));

                // lookup URIs carry the lookup key as their third path segment
                if (uri.toString().startsWith(
                        ContactsContract.Contacts.CONTENT_LOOKUP_URI.toString())) {
                    details.setLookupKey(Uri.encode(uri.getPathSegments().get(2)));
                }

                // The cursor starts before the first row, so moveToNext also reads row one.
                while (cursor.moveToNext()) {
                    if (details.getName().isEmpty() && !cursor.isNull(displayNameIdx)) {
                        details.setName(cursor.getString(displayNameIdx));
                    }

                    ContactDataItem worker = readDataRow(cursor, details);
                    details.setContactsHelper(null);
                    // Only the first row's data item is passed to matchContact. Later rows only
                    // extend the details.
                    if (contact == null) {
                        contact = this.matchListener.matchContact(details, worker);
                    }
                    details.setContactsHelper(this);
				}
			}
		} finally {
			closeCursor(cursor);
		}
		return contact;
	}

    /**
     * Reads a given row, at it's cursor position.  If a phone number or e-mail address
     * is at the position, it is added as a constituent of the details.  Otherwise no
     * information is added to 'details'.
     *
     * @param cursor
     *            the cursor to read from
     * @param details
     *            the details to populate
     * @return the posted data item, or null
     */
	ContactDataItem readDataRow(Cursor cursor, Contact.ContactDetails details) {
		int typeIdx = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
		ContactDataItem worker = null;
		// Without a MIMETYPE column, nothing is read and null is returned.
		if (typeIdx >= 0) {
			String type = cursor.getString(typeIdx);
			if (type
					.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
				worker = readEmailAddress(cursor,
						ContactsContract.Data.DATA1,
						ContactsContract.Data.DATA2,
						ContactsContract.Data.DATA3,
						ContactsContract.Data._ID);
				// Items equal to one already held are not added again, yet the freshly read item
				// is still returned.
				if (!details.getEmailAddresses().contains(worker))
					details.getEmailAddresses().add((Contact.EmailAddress) worker);
			} else if (type
					.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
				worker = readPhoneNumber(cursor,
						ContactsContract.Data.DATA1,
						ContactsContract.Data.DATA2,
						ContactsContract.Data.DATA3);
				if (!details.getPhoneNumbers().contains(worker))
					details.getPhoneNumbers().add((Contact.PhoneNumber) worker);
			}
		}

		return worker;
	}

    Cursor queryAddressesByEmail(String email) {
        final String[] projection = new String[]{
                "display_name",
                "address",
                "address_type",
                "address_type_label",
                "photo_uri",
                "contact_lookup_key",
                "contact_id",
                "address_id"};
        Uri queryUri = Uri.withAppendedPath(ContactContract.RecentEmailContacts.lookupUri,
                Uri.encode(email));
        ProfileGateway pg = ProfileGateway.getInstance();
        return pg.query(mContext, profileValue, queryUri, projection, null, null, null);
    }

    Cursor queryEmailDataRows(String email) {
        List<String> projection = new ArrayList<String>(9);
        projection.add(Data._ID);
        projection.add(Data.LOOKUP_KEY);
        projection.add(Data.DISPLAY_NAME);
        projection.add(Email.DATA);
        projection.add(Email.TYPE);
        projection.add(Email.LABEL);
        projection.add(Email.CONTACT_ID);
        projection.add(Email.CONTACT_LAST_UPDATED_TIMESTAMP);

        if (isPhotoThumbSupported()) {
            projection.add(Data.PHOTO_THUMBNAIL_URI);
        }

        Uri uriEmail = Uri.withAppendedPath(ContactsUris.EMAIL_LOOKUP_URI, Uri.encode(email));
        ProfileGateway pg = ProfileGateway.getInstance();
        return pg.query(mContext, profileValue, uriEmail, projection.toArray(new String[projection.size()]),
                null, null, null);
    }

    Contact.ContactDetails loadContactByEmail(String emailAddress) {
        Contact.ContactDetails details = null;
        Cursor cursor = null;
        Matcher emailMatcher = Patterns.EMAIL_ADDRESS.matcher(emailAddress);

        // Input that is not a whole email address returns null without any query.
        if (!emailMatcher.matches()) {
            return details;
        }
        try {
            int lookupIdx, displayNameIdx, photoIdx, contactIdIdx, emailIdIdx, typeIdx, labelIdx, entryIdIdx, timestampIdx;

            cursor = queryEmailDataRows(emailAddress);

            // Contact data rows are tried first. A null or empty result falls back to the
            // recent-address lookup, which uses its own column names.
            if (cursor != null && cursor.moveToFirst()) {
                lookupIdx = cursor.getColumnIndex(Data.LOOKUP_KEY);
                displayNameIdx = cursor.getColumnIndex(Data.DISPLAY_NAME);
                photoIdx = cursor.getColumnIndex(Data.PHOTO_THUMBNAIL_URI);
                contactIdIdx = cursor.getColumnIndex(Data.CONTACT_ID);
                emailIdIdx = cursor.getColumnIndex(Email.DATA);
                typeIdx = cursor.getColumnIndex(Email.TYPE);
                labelIdx = cursor.getColumnIndex(Email.LABEL);
                entryIdIdx = cursor.getColumnIndex(Data._ID);
                timestampIdx = cursor.getColumnIndex(Email.CONTACT_LAST_UPDATED_TIMESTAMP);
            } else {
                // The first cursor is closed before the variable is reused, so only the second one
                // reaches the finally block.
                closeCursor(cursor);
                cursor = queryAddressesByEmail(emailAddress);

                if (cursor == null) {
                    return details;
                }

                lookupIdx = cursor.getColumnIndex("contact_lookup_key");
                displayNameIdx = cursor.getColumnIndex("display_name");
                photoIdx = cursor.getColumnIndex("photo_uri");
                contactIdIdx = cursor.getColumnIndex("contact_id");
                emailIdIdx = cursor.getColumnIndex("address");
                typeIdx = cursor.getColumnIndex("address_type");
                labelIdx = cursor.getColumnIndex("address_type_label");
                entryIdIdx = cursor.getColumnIndex("address_id");
                timestampIdx = cursor.getColumnIndex("timestamp");
            }

            // Only the first row is used, and it adds a single email address.
            if (cursor.moveToFirst()) {
                details = newContactDetails();

                populateDetails(cursor, lookupIdx, displayNameIdx, photoIdx,
                        contactIdIdx, timestampIdx, 0L, details);

                Contact.EmailAddress dataItem = readEmailAddressAt(cursor, emailIdIdx, typeIdx,
                        labelIdx, entryIdIdx);
                details.getEmailAddresses().add(dataItem);

                details.setContactsHelper(this);
            }
        } finally {
            closeCursor(cursor);
        }
        return details;
    }

    /**
     * Gets the contact from an email
     *
     * @param emailAddress
     *            the email address of the contact
     * @return the contact, or null
     */
    public Contact getContactByEmail(String emailAddress) {
        Contact contact = null;
        checkListenerSet();

        Contact.ContactDetails details = loadContactByEmail(emailAddress);
        if (details != null) {
            details.setContactsHelper(null);
            contact = this.matchListener.matchContact(details, null);
            details.setContactsHelper(this);
        }
        return contact;
    }

    /**
	 * Creates a new, empty instance of contact details.
	 * 
	 * @return the new contact details
	 */
	Contact.ContactDetails newContactDetails() {
		return new Contact.ContactDetails();
	}

	/**
	 * Parses the "directory" query parameter of the given URI.
	 * 
	 * @param uri
	 *            the Uri
	 * @return the directory ID, or 0 if it is missing or not a number
	 */
	long parseDirectory(Uri uri) {
		long directory = 0L;

		String dirStr = uri.getQueryParameter("directory");
		if (dirStr != null) {
			try {
				directory = Long.parseLong(dirStr);
			} catch (NumberFormatException number) {
				// not a number; keep the default directory
			}
		}

		return directory;
	}

	/**
	 * Queries by lookup key for the contact. This will use the
	 * OnContactMatched listener to resolve the contact details.
	 * 
	 * @param extra
	 *            an optional string used to help differentiate between values
	 *            required from the experience.
	 * @return the contact
	 */
	public Contact getContactByLookup(String extra) {
		checkListenerSet();

		Contact contact = this.matchListener.matchContactByLookup(extra);
		// The listener may return null when the lookup string cannot be resolved.
		if (contact != null) {
			contact.setContactsHelper(this);
		}
		return contact;
	}

	/**
	 * Obtains all details from the contact, and adds them to the existing
	 * details
	 * 
	 * @param details
	 *            the details to populate
	 */
	public void fillDetails(Contact.ContactDetails details) {
		// Extra rows are fetched from the default store by lookup key. Details without a key, or
		// from a directory, are left unchanged.
		if (TextUtils.isEmpty(details.getLookupKey()) || details.isDirectory())
			return;

		addExtraEmails(details);
		addExtraPhones(details);
	}

	/**
	 * Adds extra email addresses, if requested
	 * 
	 * @param details
	 *            the details to add to
	 */
	void addExtraEmails(Contact.ContactDetails details) {
		if (this.selectExtraEmails) {
			ContentResolver resolver = this.mContext.getContentResolver();
			final String[] projection = new String[] {
					ContactsContract.CommonDataKinds.Email.CONTACT_ID,
					ContactsContract.CommonDataKinds.Email.DATA,
					ContactsContract.CommonDataKinds.Email.TYPE,
					ContactsContract.CommonDataKinds.Email.LABEL,
					ContactsContract.CommonDataKinds.Email._ID };

			String[] lookupKey = new String[] { details.getLookupKey() };
			Cursor results = null;
            results = ProfileGateway.getInstance().query(mContext, profileValue, ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, "lookup = ?",
                      lookupKey, null);
			if (results == null) {
				Log.w(TAG, "E-mail query failed");
			} else {
				try {
					if (results.getCount() > 0) {
						while (results.moveToNext()) {
							Contact.EmailAddress workingEmail = readEmailAddress(
									results,
									ContactsContract.CommonDataKinds.Email.DATA,
									ContactsContract.CommonDataKinds.Email.TYPE,
									ContactsContract.CommonDataKinds.Email.LABEL,
									ContactsContract.CommonDataKinds.Email._ID);
							boolean found = false;
							List<Contact.EmailAddress> addresses = details
									.getEmailAddresses();
							// An address with the same ID is refreshed in place and keeps its
							// description. Unmatched addresses are appended.
							for (Contact.EmailAddress address : addresses) {
								if (address.getId() == workingEmail.getId()) {
									workingEmail.setDescription(address
											.getDescription());
									address.copyFrom(workingEmail);
									found = true;
									break;
								}
							}
							if (!found) {
								addresses.add(workingEmail);
							}
						}
					}
				} finally {
					closeCursor(results);
				}
			}
		}
	}

	/**
	 * Obtains an e-mail address at the current position of the cursor.
	 * 
	 * @param results
	 *            the cursor to read
	 * @param dataName
	 *            the data column name
	 * @param typeName
	 *            the type column name
	 * @param labelName
	 *            the label column name
	 * @param entryIdName
	 *            the data ID column name
	 * @return the e-mail address information
	 */
	Contact.EmailAddress readEmailAddress(Cursor results, String dataName,
			String typeName, String labelName, String entryIdName) {
		int dataIdx = results.getColumnIndex(dataName);
		int typeIdx = results.getColumnIndex(typeName);
        int labelIdx = results.getColumnIndex(labelName);
        int entryIdIdx = results.getColumnIndex(entryIdName);
        return readEmailAddressAt(results, dataIdx, typeIdx, labelIdx, entryIdIdx);
	}

	/**
	 * Obtains an e-mail address at the current position of the cursor.
	 * 
	 * @param results
	 *            the cursor to read
	 * @param dataIdx
	 *            the data column index
	 * @param typeIdx
	 *            the type column index
	 * @param labelIdx
	 *            the label column index
	 * @param entryIdIdx
	 *            the data ID column index
	 * @return the e-mail address information
	 */
	Contact.EmailAddress readEmailAddressAt(Cursor results, int dataIdx,
			int typeIdx, int labelIdx, int entryIdIdx) {
		Contact.EmailAddress workingEmail = new Contact.EmailAddress();
		// dataIdx is not checked and must be a valid column.
		workingEmail.setValue(results.getString(dataIdx));
		if (typeIdx >= 0) {
			workingEmail.setType(results.getInt(typeIdx));
		}
		if (labelIdx >= 0) {
			workingEmail.setLabel(results.getString(labelIdx));
		}
		if (labelIdx >= 0) {
			workingEmail.setId(results.getInt(entryIdIdx));
		}
		// Without an external listener, the primary and preferred flags keep their defaults.
		if ((getExternalListener() != null)) {
			workingEmail.setPrimary(getExternalListener()
					.isExternalEmailAddress(workingEmail.getValue()));
			workingEmail.setPreferred(getExternalListener()
					.isExternalPhoneNumber(workingEmail.getValue()));
		}
		return workingEmail;
	}

	/**
	 * Obtains a phone number at the current position of the cursor.
	 * 
	 * @param results
	 *            the cursor to read
	 * @param dataName
	 *            the data column name
	 * @param typeName
	 *            the type column name
	 * @param labelName
	 *            the label column name
	 * @return the phone number information
	 */
	Contact.PhoneNumber readPhoneNumber(Cursor results, String dataName,
			String typeName, String labelName) {
		int dataIdx = results.getColumnIndex(dataName);
		int typeIdx = results.getColumnIndex(typeName);
		int labelIdx = results.getColumnIndex(labelName);
		return readPhoneNumberAt(results, dataIdx, typeIdx, labelIdx);
	}

	/**
	 * Obtains a phone number at the current position of the cursor.
	 * 
	 * @param results
	 *            the cursor to read
	 * @param dataIdx
	 *            the data column index
	 * @param typeIdx
	 *            the type column index
	 * @param labelIdx
	 *            the label column index
	 * @return the phone number information
	 */
	Contact.PhoneNumber readPhoneNumberAt(Cursor results, int dataIdx,
			int typeIdx, int labelIdx) {
		Contact.PhoneNumber workingPhone = new Contact.PhoneNumber();
		workingPhone.setValue(results.getString(dataIdx));
		// None of these indexes are checked, so all three columns must be present.
		workingPhone.setType(results.getInt(typeIdx));
		workingPhone.setLabel(results.getString(labelIdx));
		return workingPhone;
	}

	/**
	 * Adds extra phone numbers, if requested
	 * 
	 * @param details
	 *            the details to add to
	 */
	void addExtraPhones(Contact.ContactDetails details) {
		if (this.selectExtraPhones) {
			ContentResolver resolver = this.mContext.getContentResolver();
			final String[] projection = new String[] {
					ContactsContract.CommonDataKinds.Phone._ID,
					ContactsContract.CommonDataKinds.Phone.DATA,
					ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.LABEL };

			String[] lookupKey = new String[] { details.getLookupKey() };
			Cursor results = null;
            results = ProfileGateway.getInstance().query(mContext, profileValue, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, "lookup = ?",
                    lookupKey, null);
			if (results == null) {
				Log.w(TAG, "Phone query failed");
			} else {
				try {
					if (results.getCount() > 0) {
						while (results.moveToNext()) {
							Contact.PhoneNumber workingPhone = readPhoneNumber(
									results,
									ContactsContract.CommonDataKinds.Phone.DATA,
									ContactsContract.CommonDataKinds.Phone.TYPE,
									ContactsContract.CommonDataKinds.Phone.LABEL);
							// Numbers equal to one already held are skipped.
							if (!details.getPhoneNumbers().contains(
									workingPhone))
								details.getPhoneNumbers().add(workingPhone);
						}
					}
				} finally {
					closeCursor(results);
				}
			}
		}
	}

	/**
	 * Closes the given cursor, if not null.
	 * 
	 * @param cursor
	 *            the cursor to close
	 */
	private void closeCursor(Cursor cursor) {
		if (cursor != null)
			cursor.close();
	}

	/**
	 * Resolves contact details from the current position of the cursor. This
	 * looks up the ContactDetails provided by the results index by lookup key,
	 * and populates them if they have no lookup key yet.
	 * 
	 * @param resultBuilder
	 *            the builder used to resolve unique contacts
	 * @param lookupString
	 *            the lookup key for the current row
	 * @param cursor
	 *            the cursor
	 * @return the contact details
	 */
	Contact.ContactDetails resolveDetails(ContactStore resultBuilder,
			String lookupString, long directoryId, Cursor cursor,
			int lookupIdx, int displayNameIdx, int photoIdx,
			int contactIdIdx, int timestampIx) {
		Contact.ContactDetails details = resultBuilder.findContactDetails(
				lookupString, directoryId);
		// An empty lookup key marks details that have just been created. Only the first row for a
		// contact fills them, and later rows only add addresses.
		if (TextUtils.isEmpty(details.getLookupKey())) {
            populateDetails(cursor, lookupIdx, displayNameIdx, photoIdx,
                    contactIdIdx, timestampIx, directoryId, details);
        }
		return details;
	}

	/**
	 * Populates simple fields into the given details. This includes name,
	 * lookup, photo URI, and other high-level information.
	 * 
	 * @param cursor
	 *            the cursor for the current row
	 * @param lookupIdx
	 *            index of lookup key
	 * @param displayNameIdx
	 *            index of display name
	 * @param photoIdx
	 *            index of photo URI
	 * @param contactIdIdx
	 *            index of contact ID
	 * @param timestampIx
	 *            index of last updated timestamp
	 * @param directoryId
	 *            the directory ID
	 * @param details
	 *            the details to populate
	 */
	void populateDetails(Cursor cursor, int lookupIdx, int displayNameIdx,
			int photoIdx, int contactIdIdx, int timestampIx,
			long directoryId, Contact.ContactDetails details) {
		details.setLookupKey(cursor.getString(lookupIdx));
		details.setName(cursor.getString(displayNameIdx));
        // The last-updated timestamp is stored as the details' source string.
        if (timestampIx >= 0)
            details.setSource(cursor.getString(timestampIx));
        details.setContactId(directoryId);
        // When thumbnails are supported and the column exists, a null photo leaves the photo
        // unset. The contact photo URI is used only when the column is unavailable.
        if (isPhotoThumbSupported() && photoIdx >= 0) {
			String photoUri = cursor.getString(photoIdx);
			if (photoUri != null) {
				details.setPhotoUriFromString(photoUri);
			}
		} else if (contactIdIdx >= 0) {
			// fall back to the contact's photo URI
			long contactId = cursor.getLong(contactIdIdx);
			details.setPhotoUri(getPhotoUri(contactId));
		}
	}

	/**
	 * Obtains the photo URI for the given contact.
	 * 
	 * @param contactId
	 *            the contact ID
	 * @return the photo URI
	 */
	Uri getPhotoUri(long contactId) {
		Uri baseUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
				contactId);

		return Uri.withAppendedPath(baseUri, Contacts.Photo.CONTENT_DIRECTORY);
	}

	/**
	 * Checks that a match listener has been registered.
	 */
	void checkListenerSet() {
		// Every lookup that calls matchContact needs the listener first.
		if (matchListener == null)
			throw new IllegalStateException(
					"An OnContactMatched listener MUST be registered");
	}

    /**
     * Returns the {@link ProfileValue} used for querying contact data.
     * @return the {@link ProfileValue} used for querying contact data or the
     * current profile if it wasn't set by {@link #setProfileValue(ProfileValue)}
     * which defaults to null.
     */
    public ProfileValue getProfileValue() {
        // Falls back to the current profile only for callers; the queries still use the raw field.
        if (profileValue == null) {
            return ProfileManager.getCurrentProfile(mContext);
        }
        return profileValue;
    }

    /**
     * Sets the {@link ProfileValue} to be used for querying contact data.
     * This will result in the content provider being hosted by the given
     * {@link ProfileValue} being queried to retrieve contact data.
     * @param profileValue The profile holding backing data required to present
     * contact information.
     */
    public void setProfileValue(ProfileValue profileValue) {
        this.profileValue = profileValue;
        // Directories belong to the profile's provider, so the map is rebuilt for the new profile.
        refreshDirectories();
    }

    /**
     * Sets the account ID to be used when resolving directories.
     * @param accountId the ID of the account
     */
    public void setAccountId(long accountId) {
        // Refreshes only on a real change, which avoids two queries for a repeated ID.
        if (this.accountId != accountId) {
            this.accountId = accountId;
            refreshDirectories();
        }
    }

    /**
     * Checks if this helper has any known directories.
     * @return true if non-default directories are available
     */
    public boolean hasDirectories() {
        return directoryNames.size() > 0;
    }

    /**
     * Clears any known directories and searches
     * <pre>{@link ContactsContract.Directory#CONTENT_URI}</pre>
     * for a directory matching the currently set {@link #accountId}.
     * Any non-default directories will be added to a list used for resolving searches
     * to associated directories.
     *
     * @see #setAccountId(long)
     */
    public void refreshDirectories() {
        String where = null;
        String[] whereArgs = null;
        // Cleared first, so a failed directory query leaves no directories rather than stale ones.
        directoryNames.clear();

        if (accountId >= 0) {
            Cursor accountCursor = null;
            try {
                String[] accountProj = new String[] {
                        "_id",
                        "name",
                        "type" };

                String[] accountWhereArgs = new String[] {
                        String.valueOf(accountId) };
                accountCursor = ProfileGateway.getInstance().query(mContext, profileValue, AccountContract.AccountsContract.CONTENT_URI, accountProj,
                        "_id = ?",
                        accountWhereArgs, null);
                // If the account row is missing, where stays null and every directory is listed.
                if (accountCursor != null && accountCursor.moveToFirst()) {
                    String accountName = accountCursor.getString(accountCursor
                            .getColumnIndex("name"));
                    String accountType = accountCursor.getString(accountCursor
                            .getColumnIndex("type"));
                    where = ContactsContract.Directory.ACCOUNT_NAME + " = ? AND "
                            + ContactsContract.Directory.ACCOUNT_TYPE + " = ?";
                    whereArgs = new String[] { accountName, accountType };
                }
            } finally {
                closeCursor(accountCursor);
            }
        }

        String[] projection = new String[] { ContactsContract.Directory._ID, ContactsContract.Directory.DISPLAY_NAME };
        Uri directoryCodesUri = ContactsContract.Directory.CONTENT_URI;

        Cursor cursor = ProfileGateway.getInstance().query(mContext, profileValue, directoryCodesUri, projection, where, whereArgs, null);
        if (cursor != null) {
            try {
                int codeIdx = cursor.getColumnIndex(ContactsContract.Directory._ID);
                int nameIdx = cursor.getColumnIndex(ContactsContract.Directory.DISPLAY_NAME);
                while (cursor.moveToNext()) {
                    long code = cursor.getLong(codeIdx);
                    // The default and hidden local directories are skipped, so the map and
                    // hasDirectories cover remote directories only.
                    if (code == ContactsContract.Directory.LOCAL_INVISIBLE || code == ContactsContract.Directory.DEFAULT) {
                        continue;
                    }
                    String name = cursor.getString(nameIdx);
                    directoryNames.put(code, name);
                }
            } finally {
                closeCursor(cursor);
            }
        }
    }

    /**
     * Obtains the name of the directory matching the given ID. This does not
     * refresh the list of available directories, so if one is required one
     * should first be obtained with {@link #refreshDirectories}
     *
     * @param code
     *            the code to match
     * @return the name, or null
     */
    public String getDirectoryName(long code) {
        // Returns null for codes not in the last refresh.
        return directoryNames.get(code);
    }

	/**
	 * Determines if the given ID refers to a directory other than the default
	 * contacts database.
	 * 
	 * @param directory
	 *            the directory ID
	 * @return true if the ID is non-zero
	 */
	public static boolean isDirectoryId(long directory) {
		// 0 is the default contacts database; every other ID counts as a directory.
		return directory != 0 ? true : false;
	}
	
    ContactStore newResultBuilder() {
        return new ContactStore();
    }

    /**
     * The thumbnail column is used only from the minimum SDK upward. The two version getters feed
     * this check and can be overridden in the package.
     */
    boolean isPhotoThumbSupported() {
        return getSdkVersion() >= getThumbMinSdkVersion();
	}
    
    int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
    
    int getThumbMinSdkVersion() {
        return Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * IDs are -1 when the source URI did not expose them.
     */
    private class LookupTarget {
        private final String lookupKey;
        private final long contactId;
        private final long rawContactId;

        public LookupTarget(String lookupKey, long contactId, long rawContacId) {
            this.lookupKey = lookupKey;
            this.contactId = contactId;
            this.rawContactId = rawContacId;
        }
    }
}
