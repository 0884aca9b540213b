package com.garrobex.widget.tags.internal.contacts;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.internal.ProfileGateway;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads contacts for the given remote queries.
 * <p>
 *   Contacts without a lookup key get a warning text made of the directory name, if any,
 *   and the contact's name.
 * </p>
 */
public class RemoteContactsLoader extends AsyncTask<Void, Void, List<Contact>> {

  private final Context mContext;
  private final ContactsHelper helper;
  private final RemoteContactsListener listener;
  private final List<RemoteQuery> queries;

  RemoteContactsLoader(Context context, ContactsHelper helper, List<RemoteQuery> queries, RemoteContactsListener
      listener) {
    if (listener == null) {
      throw new IllegalStateException("An OnRemoteContactsRetrieved listener MUST be registered");
    }
    this.mContext = context;
    this.helper = helper;
    this.listener = listener;
    this.queries = queries;
  }

  @Override
  protected List<Contact> doInBackground(Void... params) {
    return loadContacts(params);
  }

  /**
   * A single unresolved result goes to index 0 unless its account matches the last one placed
   * there; in that case it is dropped. For accounts 1, 1, 2, each with one unresolved contact, the
   * result is [account 2's, account 1's]. Only the last placed account is remembered, so accounts
   * 1, 2, 1 place all three. All other results are appended in query order behind every
   * front-placed contact.
   */
  protected List<Contact> loadContacts(Void... params) {
    List<Contact> results = new ArrayList<>();
    long lastAccountId = -1;

    for (RemoteQuery query : queries) {
      List<Contact> queryResults = queryRemote(query);

      //A single unresolved contact is put in front, once per account.
      //Any other result is appended.
      if (isSingleUnresolved(queryResults) && lastAccountId != query.getAccountId()) {
        lastAccountId = query.getAccountId();
        results.addAll(0, queryResults);
      } else if (!isSingleUnresolved(queryResults)) {
        results.addAll(queryResults);
      }
    }
    return results;
  }

  /**
   * Queries query.getUri() and builds a contact for each row.
   *
   * @param query the query object
   * @return a list of Contact instances
   */
  protected List<Contact> queryRemote(RemoteQuery query) {
    ContactStore store = new ContactStore();
    // Declared outside the try so the finally block can close it on every exit.
    Cursor cursor = null;
    try {
      cursor = ProfileGateway.getInstance().query(this.mContext, helper.getProfileValue(), query.getUri(), RemoteQuery.getProjection(), null, null, null);

      if (cursor == null) {
        return store.getContacts();
      }
      int displayIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
      int lookupIdx = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
      int data1 = cursor.getColumnIndex(ContactsContract.Data.DATA1);
      int data2 = cursor.getColumnIndex(ContactsContract.Data.DATA2);
      int data3 = cursor.getColumnIndex(ContactsContract.Data.DATA3);
      int idx = cursor.getColumnIndex(ContactsContract.Data._ID);

      if (cursor.getCount() > 0) {
        store.reserveCapacity(cursor.getCount() + 1);
        // Starting before the first row, moveToNext visits every row.
        while (cursor.moveToNext()) {
          if (isCancelled()) {
            return store.getContacts();
          }
          Contact.ContactDetails details = new Contact.ContactDetails();
          helper.populateDetails(cursor, lookupIdx, displayIdx, -1, -1, -1, query.getAccountId(), details);
          // Any other type throws, which fails the whole task from doInBackground.
          if (query.getType() == RemoteQuery.QueryType.EMAIL) {
            Contact.EmailAddress email = helper.readEmailAddressAt(cursor, data1, data2, data3, idx);
            details.getEmailAddresses().add(email);
          } else if (query.getType() == RemoteQuery.QueryType.PHONE) {
            Contact.PhoneNumber phone = helper.readPhoneNumberAt(cursor, data1, data2, data3);
            details.getPhoneNumbers().add(phone);
          } else {
            throw new UnsupportedOperationException("Unsupported RemoteQueryType");
          }

          Contact contact = new Contact(details);
          details.setContactsHelper(helper);
          // For example, directory "Sales" and name "Lee" give "Sales: Lee"; without a directory
          // name the text is just "Lee".
          if (!contact.hasLookupKey()) {
            String warningText = helper.getDirectoryName(query.getAccountId());
            if (warningText != null) {
              contact.setInternalWarningText(warningText + ": " + contact.getName());
            } else {
              contact.setInternalWarningText(contact.getName());
            }
          }
          store.addContact(contact);
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return store.getContacts();
  }

  @Override
  protected void onPostExecute(List<Contact> result) {
    deliverContacts(result);
  }

  /**
   * There is no cancel or empty check here, so an empty list is delivered.
   */
  protected void deliverContacts(List<Contact> results) {
    this.listener.onRemoteContactsLoaded(results);
  }

  /**
   * Whether the results hold exactly one contact and that contact has no lookup key.
   *
   * @param results to check
   * @return whether they match the above comment.
   */
  public static boolean isSingleUnresolved(List<Contact> results) {
    return (results.size() == 1) && !results.get(0).hasLookupKey();
  }

  public interface RemoteContactsListener {
    /**
     * Called on the main thread with the loaded contacts
     */
    void onRemoteContactsLoaded(List<Contact> results);
  }
}
