/*
 * Keeps an ordered list of contacts and drops nulls on add. findContactDetails scans linearly for
 * a contact whose lookup key and contact id both match. It returns fresh empty details instead of
 * null when nothing matches or the key is empty. getContacts exposes the live list, not a copy.
 */
package com.garrobex.widget.tags.internal.contacts;

import android.text.TextUtils;

import com.garrobex.widget.tags.contact.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactStore {

  ArrayList<Contact> contacts;

  public ContactStore() {
    contacts = new ArrayList<>(0);
  }

  public void reserveCapacity(int positions) {
    contacts.ensureCapacity(positions);
  }

  public Contact.ContactDetails findContactDetails(String lookupKey, long directoryId) {
    if (!TextUtils.isEmpty(lookupKey)) {
      for (Contact contact : contacts) {
        //compare based on directoryIds
        if (TextUtils.equals(lookupKey, contact.getLookupKey()) && contact.getContactId() == directoryId) {
          return contact.getDetails();
        }
      }
    }
    return new Contact.ContactDetails();
  }

  public void addContact(Contact contact) {
    if (contact != null) {
      contacts.add(contact);
    }
  }

  List<Contact> getContacts() {
    return contacts;
  }
}
