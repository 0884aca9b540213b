package com.garrobex.widget.tags.internal.contacts;

import android.content.Context;
import android.os.AsyncTask;

import com.garrobex.widget.tags.contact.Contact;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the contact details for each of the given email addresses in the background. Addresses
 * for which no details are found are left out of the results.
 */
public class EmailDetailsTask extends AsyncTask<Void, Void, Map<String, Contact.ContactDetails>> {

  private final Context mContext;
  private final ContactsHelper helper;
  private final EmailDetailsListener listener;
  private final Collection<String> emails;

  EmailDetailsTask(Context context, ContactsHelper helper, Collection<String> emails, EmailDetailsListener listener) {
    // Fails at construction rather than when results arrive.
    if (listener == null) {
      throw new IllegalStateException("An OnEmailContactsFoundListener listener MUST be registered");
    }
    this.mContext = context;
    this.helper = helper;
    this.listener = listener;
    this.emails = emails;
  }

  @Override
  protected Map<String, Contact.ContactDetails> doInBackground(Void... params) {
    return queryEmailDetails(params);
  }

  protected Map<String, Contact.ContactDetails> queryEmailDetails(Void... params) {
    Map<String, Contact.ContactDetails> results = new HashMap<>();
    for (String email : emails) {
      // Cancelling stops the loop, and deliverResult discards the partial map.
      if (isCancelled()) {
        break;
      }
      Contact.ContactDetails details = helper.loadContactByEmail(email);

      // Addresses without details get no entry, so a run with no matches yields an empty map that
      // is never delivered.
      if (details != null) {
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
    if (!isCancelled() && !result.isEmpty()) {
      listener.onEmailDetailsFound(result);
    }
  }


  public interface EmailDetailsListener {
    /**
     * Called on the main thread when the results are not empty
     */
    void onEmailDetailsFound(Map<String, Contact.ContactDetails> results);
  }
}
