/*
 * Runs as an AsyncTask. In the background each key is resolved to contact details, first by a
 * direct lookup and then through a lookup URI and its data URI. The resulting map goes to the
 * listener on the main thread. Only the listener is checked at construction; the other arguments
 * are stored as given.
 */
package com.garrobex.widget.tags.internal.contacts;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.garrobex.widget.tags.contact.Contact;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the contact details for each of the given keys in the background. Keys for which no
 * contact is found are mapped to null.
 */
public class ContactDetailsTask extends AsyncTask<Void, Void, Map<String, Contact.ContactDetails>> {

  private final Context mContext;
  private final ContactsHelper helper;
  private final ContactDetailsListener listener;
  private final Collection<String> emails;

  ContactDetailsTask(Context context, ContactsHelper helper, Collection<String> contacts,
                     ContactDetailsListener listener) {
    if (listener == null) {
      throw new IllegalStateException("An OnContactUpdatesRetrievedListener listener MUST be registered");
    }
    this.mContext = context;
    this.helper = helper;
    this.listener = listener;
    this.emails = contacts;
  }

  @Override
  protected Map<String, Contact.ContactDetails> doInBackground(Void... params) {
    return queryDetails(params);
  }

  protected Map<String, Contact.ContactDetails> queryDetails(Void... params) {
    Map<String, Contact.ContactDetails> results = new HashMap<>();
    // A key listed twice yields one map entry, since the later lookup overwrites the earlier one.
    for (String email : emails) {
      // Checked before each key, so a cancelled task returns the entries gathered so far.
      if (isCancelled()) {
        break;
      }
      Contact.ContactDetails details = helper.loadDetailsByLookup(email, -1L);

      if (details == null) {
        Uri lookupUri = helper.lookupContactUri(this.mContext, email);
        if (lookupUri != null) {
          Uri dataUri = helper.getDataUri(lookupUri);
          results.put(email, helper.loadDetailsFromUri(dataUri, true));
        } else {
          results.put(email, null);
        }
      } else {
        results.put(email, details);
      }
    }
    return results;
  }

  @Override
  protected void onPostExecute(Map<String, Contact.ContactDetails> result) {
    deliverResult(result);
  }

  protected void deliverResult(Map<String, Contact.ContactDetails> result) {
    // Because unresolved keys still get a null entry, the map is empty only when no key was
    // processed, for example with an empty collection or a cancellation before the first key.
    if (!isCancelled() && !result.isEmpty()) {
      listener.onContactDetailsLoaded(result);
    }
  }

  public interface ContactDetailsListener {
    /**
     * Called on the main thread when the results are not empty
     */
    void onContactDetailsLoaded(Map<String, Contact.ContactDetails> results);
  }
}
