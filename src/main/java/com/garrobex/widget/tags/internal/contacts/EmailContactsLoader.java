/*
 * Runs as an AsyncTask. It builds one suggestion query URI from the account id and the active
 * addresses of the given contacts, then queries it through ProfileGateway under the helper's
 * profile. Each returned row becomes a Contact chosen by the helper's match listener. The list
 * goes to the listener on the main thread unless the task was cancelled. Cancellation is checked
 * before and after building the URI and before each row, and the rows collected so far are
 * returned.
 */
package com.garrobex.widget.tags.internal.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.contact.email.EmailContact;
import com.garrobex.widget.tags.internal.ProfileGateway;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Loads suggested contacts for the given email addresses from the analytics provider.
 */
public class EmailContactsLoader extends AsyncTask<Void, Void, List<Contact>> {

  /**
   * These column names are the ones buildContacts looks up; a column the cursor lacks gives index
   * -1.
   */
  private static final String[] PROJECTION = {
      "display_name",
      "photo_uri",
      "address",
      "address_id",
      "contact_lookup_key"
  };
  private final EmailContactsListener listener;
  private final ContactsHelper helper;
  private final Collection<EmailContact> emails;
  private final Context mContext;
  private final long accountId;

  public EmailContactsLoader(Context context, ContactsHelper helper, long accountId, EmailContactsListener listener,
                             Collection<EmailContact> emails) {
    super();
    if (context == null) {
      throw new IllegalArgumentException("missing required context");
    }
    if (helper == null) {
      throw new IllegalArgumentException("missing required ContactsHelper");
    }
    if (listener == null) {
      throw new IllegalArgumentException("missing required listener");
    }
    if (emails == null) {
      throw new IllegalArgumentException("missing required contacts list");
    }
    this.mContext = context;
    this.helper = helper;
    this.listener = listener;
    this.emails = emails;
    this.accountId = accountId;
  }

  @Override
  protected List<Contact> doInBackground(Void... params) {
    return loadContacts(params);
  }

  protected List<Contact> loadContacts(Void... params) {
    if (isCancelled()) {
      return new ArrayList<>();
    }

    // Build the uri for the suggestion query
    Uri.Builder ub = com.garrobex.analytics.provider.AnalyticsContract.Suggest.CONTENT_URI.buildUpon();

    // A negative account id leaves out the account_id parameter.
    if (accountId >= 0) {
      ub = ub.appendQueryParameter("account_id", String.valueOf(accountId));
    }

    // add search terms
    for (EmailContact contact : this.emails) {
      Contact.EmailAddress emailAddress = contact.getActiveEmailAddress();

      // Each usable address adds its own repeated parameter, so two contacts give
      // addresses=a@x&addresses=b@y; contacts with no active address, or an empty one, are
      // skipped.
      if (emailAddress != null && !TextUtils.isEmpty(emailAddress.getValue())) {
        ub = ub.appendQueryParameter("addresses", emailAddress.getValue());
      }
    }

    if (isCancelled()) {
      return new ArrayList<>();
    }

    Uri uri = ub.appendQueryParameter(
        "suggest_type",
        Integer.toString(1)).build();

    // The cursor may be null; buildContacts handles that case and takes over closing the cursor.
    Cursor cursor = ProfileGateway.getInstance().query(mContext, helper.getProfileValue(), uri, PROJECTION, null, null, null);

    return buildContacts(cursor);
  }

  /**
   * Builds contacts from the cursor rows and closes the cursor
   *
   * @param cursor the rows to reformat
   * @return a collection of the results
   */
  List<Contact> buildContacts(Cursor cursor) {
    ContactStore store = new ContactStore();
    try {
      // Called inside the try so the cursor is closed even if this throws.
      helper.checkListenerSet();

      if (cursor == null || !cursor.moveToFirst()) {
        return store.getContacts();
      }
      int lookupIdx = cursor.getColumnIndex("contact_lookup_key");
      int displayNameIdx = cursor.getColumnIndex("display_name");
      int addressIdx = cursor.getColumnIndex("address");
      int photoUriIdx = cursor.getColumnIndex("photo_uri");
      int addressIdIdx = cursor.getColumnIndex("address_id");

      // moveToFirst has already placed the cursor on a row, so the loop reads first and advances
      // at the end, stopping when moveToNext returns false.
      while (true) {
        if (isCancelled()) {
          return store.getContacts();
        }
        Contact.ContactDetails details = helper.newContactDetails();
        helper.populateDetails(cursor, lookupIdx, displayNameIdx, photoUriIdx, -1, -1, 0, details);

        //Read the row's email address and build the contact from it
        Contact.EmailAddress address = helper.readEmailAddressAt(cursor, addressIdx, -1, -1, addressIdIdx);
        // The row's address is added to the details before matchContact, which picks the Contact
        // returned for them.
        details.getEmailAddresses().add(address);
        Contact contact = helper.getMatchListener().matchContact(details, address);
        contact.setContactsHelper(helper);
        store.addContact(contact);

        if (!cursor.moveToNext()) {
          break;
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

  protected void deliverContacts(List<Contact> results) {
    // Unlike the details tasks, this task still delivers an empty list.
    if (!isCancelled()) {
      listener.onContactsLoaded(results);
    }
  }

  @SuppressWarnings("unused")
  public interface EmailContactsListener {
    /**
     * Called on the main thread with the loaded contacts
     */
    void onContactsLoaded(List<Contact> results);
  }
}
