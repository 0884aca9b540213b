package com.garrobex.widget.tags.contact.email;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.widget.Toast;

import com.garrobex.widget.tags.TagResources;
import com.garrobex.widget.tags.TagSizeListener;
import com.garrobex.widget.tags.contact.BaseContactTags;
import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.internal.contacts.ContactsHelper;
import com.garrobex.widget.tags.internal.contacts.EmailDetailsTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tag field whose values are EmailContact objects. Matching is limited to email rows, and
 * related-tag suggestions are shown while the field is focused and editable.
 */
public class EmailTags extends BaseContactTags<EmailContact> {
	
    /**
     * Creates the appropriate contact
     */
    private final static ContactsHelper.ContactMatchListener contactFactory = new ContactsHelper.ContactMatchListener() {
        // When a match came from a specific email row, that row becomes the active address.
        // Otherwise index 0 is used, unless an index is already set.
        @Override
        public Contact matchContact(Contact.ContactDetails details, Contact.ContactDataItem itemType) {
            EmailContact contact = new EmailContact(details);
            // List.indexOf gives -1 if the matched item is not in the contact's address list, so
            // the active index can end up -1.
            if(itemType != null && itemType instanceof Contact.EmailAddress) {
                // This contact may have many email addresses, select the one that matched
                contact.setActiveEmailAddressIndex(contact.getEmailAddresses().indexOf(itemType));
            } else if(contact.getActiveEmailAddressIndex() < 0) { 
            	contact.setActiveEmailAddressIndex(0);
            }
            return contact;
        }

        @Override
        public Contact matchContactByLookup(String name) {
        	return new EmailContact(name); 
        }
    };

	private final EmailDetailsTask.EmailDetailsListener contactDetailsListener = new EmailDetailsTask.EmailDetailsListener() {
		
		@Override
		public void onEmailDetailsFound(Map<String, Contact.ContactDetails> details) {
			// Only contacts whose active address is a key in the result are updated. The rest keep
			// their current details.
			Collection<String> emailKeySet = details.keySet();
			for (EmailContact emailContact : getUnsortedTagValues()) {
				Contact.EmailAddress address = emailContact.getActiveEmailAddress();
				if ((address != null) && (emailKeySet.contains(address.getValue()))){
					emailContact.setDetailsOrNew(details.get(address.getValue()));
				}
			}
		}
	};

	private com.garrobex.widget.tags.contact.email.RelatedTagsAdapter relatedTagsAdapter;

	/**
	 * Find all of the email addresses lacking information and request their details.
	 */
	@Override
	protected void requestContactDetails() {
		// The refresh flag is true here and false for changed contacts.
		super.requestContactDetails();
		loadContactDetails(getUnsortedTagValues(), true);
	}

	/**
	 * Find all the changed email addresses and request their details.
	 */
	@Override
	protected void onContactsChanged(Collection changed) {
		List<EmailContact> contactsToLoad = new ArrayList<EmailContact>();
		// castTagData may return null for an item. Such items are skipped.
		for (Contact c: (Collection<Contact>) changed) {
			EmailContact toLoad = castTagData(c);
        	if (toLoad != null) {
        		contactsToLoad.add(toLoad);
        	}
		}
		loadContactDetails(contactsToLoad, false);
	}

	/**
	 * Requests the details of the active email addresses of the given contacts.
	 *
	 * @param contacts The contacts to load details for
	 * @param refresh Passed on to the contacts helper with the request
	 */
	void loadContactDetails(Collection<EmailContact> contacts, boolean refresh) {
		Set<String> addresses = new HashSet<String>();
		for (EmailContact contact : contacts) {
			// Contacts that already have details, or whose request is pending, are skipped. This
			// keeps repeat calls from queuing duplicate lookups.
			if (contact != null && !contact.hasDetails() && !contact.isDetailsRequested()) {
				Contact.EmailAddress address = contact.getActiveEmailAddress();
				if (address != null && !TextUtils.isEmpty(address.getValue())) {
					addresses.add(address.getValue());
					contact.setDetailsRequested(true);
				}
			}
		}
		// With nothing to look up, no request is sent.
		if (!addresses.isEmpty()) {
			getContactsHelper().startEmailDetailsLookup(addresses, contactDetailsListener, refresh);
		}
	}
	
    /**
     * Listens for actions performed on the items of the completions list.
     */
    private class CompletionActionListener implements TagSizeListener {

    	@Override
        public void onWidthChanged(int position) {}

        /**
         * A height change is handled the same way as a padding change: the contact is restricted.
         */
        @Override
        public void onHeightChanged(int position) {
        	onPaddingChanged(position);
        }

        @Override
        public void onSpacingChanged(int position) {}

        /**
         * Restricts the contact only if it is not restricted already.
         */
        @Override
        public void onPaddingChanged(int position) {
            EmailContact tagContact = getContactAt(position);
            if ((tagContact != null) && (!tagContact.isRestricted())) {
                banContact(tagContact);
            } 
        }

        /**
         * A restricted contact is unrestricted. An unrestricted one has its tag removed.
         */
        @Override
        public void onLayoutChanged(int position) {
        	EmailContact tagContact = getContactAt(position);
            if (tagContact != null) {
                if (tagContact.isRestricted()) {
                    unbanContact(tagContact);
                } else {
                    // Removes the tag
                    removeTagsByFlags(position);
                }
            }
        }

        /**
         * Gets the contact from completions adapter at specified position.
         * 
         * @param position  The position of the contact
         * @return The contact at the specified position or null if contact not found
         */
        private EmailContact getContactAt(int position) {
            Object completionItem = getCompletionsAdapter().getItem(position);
            return (completionItem instanceof EmailContact) ? (EmailContact) completionItem : null;
        }

        /**
         * Bans the active email address of the contact
         * 
         * @param tagContact The contact to ban
         */
        private void banContact(EmailContact tagContact) {
            Uri contactUri = null;
            final Contact.EmailAddress emailAddr = tagContact.getActiveEmailAddress();
            if (emailAddr != null) {
                final String emailValue = emailAddr.getValue();
                if ((emailValue != null) && (!emailValue.isEmpty())) {
                    contactUri = getContactsHelper().insertEmail(emailValue);
                }
            }
            // The contact and the list are updated only when insertEmail returned a URI.
            if (contactUri != null) {
                // If contact was restricted, then update display   
                tagContact.setRestricted(true);
                notifyDataSetChanged();
            }
        }

        /**
         * Unbans the active email address of the contact
         * 
         * @param tagContact The contact to unban
         */
        private void unbanContact(EmailContact tagContact) {
            int result = 0;
            final Contact.EmailAddress emailAddr = tagContact.getActiveEmailAddress();
            if (emailAddr != null) {
                final String emailValue = emailAddr.getValue();
                if ((emailValue != null) && (!emailValue.isEmpty())) {
                    result = getContactsHelper().deleteEmail(emailValue);
                }
            }
            // The contact and the list are updated only when deleteEmail reported at least one
            // removed row.
            if (result > 0) {
                // If contact was unrestricted, then update display   
                tagContact.setRestricted(false);
                notifyDataSetChanged();
            }
        }

    }
    
    public EmailTags(Context context) {
        this(context, false);
    }
    
    public EmailTags(Context context, boolean hasHeader) {
        this(context, null, hasHeader);
    }

    public EmailTags(Context context, AttributeSet attrs) {
        this(context, attrs, false);
    }

    public EmailTags(Context context, AttributeSet attrs, boolean hasHeader) {
        super(context, attrs, EmailTagView.class, EmailContact.class, hasHeader);
        // Email addresses only. Phone numbers are not selected.
        setSelectExtraEmailAddresses(true);
        setSelectExtraPhoneNumbers(false);
        setMimeTypes(new String[]{Email.CONTENT_ITEM_TYPE});
        // The helper now builds EmailContact objects for matches.
        getContactsHelper().setMatchListener(contactFactory);
        EmailCompletionsAdapter adapter = new EmailCompletionsAdapter(context);
        adapter.setSelectionHandler(new CompletionActionListener());
        setCompletionsAdapter(adapter);
        // The field is assigned here so notifyRelatedTagsChanged can reach the adapter.
        setRelatedTagsAdapter(relatedTagsAdapter = new com.garrobex.widget.tags.contact.email.RelatedTagsAdapter(getTextView()));
    }

	@Override
	protected EmailContact createTag(CharSequence token) {
		return getOrCreateContact(token);
	}

    /**
     * Creates a new EmailContact, which might be preexisting.
     * @param token The text to turn into a Contact
     */
    protected EmailContact getOrCreateContact(CharSequence token) {
    	// A null token gives a null contact.
    	if (token == null) {
    		return null;
    	}
        // A contact the helper already knows for this address is reused. A new one gets the helper
        // attached.
        EmailContact contact = findExistingContact(token);
        if (contact == null) {
            contact = new EmailContact(token.toString());
            contact.setContactsHelper(getContactsHelper());
        }
        return contact;
    }
    
    private EmailContact findExistingContact(CharSequence value) {
    	Contact contactByEmail = getContactsHelper().getContactByEmail(value.toString());
        return (contactByEmail != null) ? (EmailContact)contactByEmail : null;
    }
    
    /**
     * Parses the string for addresses, creating EmailContacts.
     * @param completionsText The string to parse
     */
    Collection<EmailContact> parseAddresses(String completionsText) {
        Rfc822Token[] recips = Rfc822Tokenizer.tokenize(completionsText);
        Collection<EmailContact> results = new ArrayList<EmailContact>(recips.length);

        for (Rfc822Token recip : recips) {
            EmailContact contact = getOrCreateContact(recip.getAddress());
            // The display name from the text is applied only when the contact is not usable.
            if(!contact.isUsable() && (recip.getName() != null)) {
                contact.setName(recip.getName());
            }
            results.add(contact);
        }

        return results;
    }
    
    /**
     * Adds the addresses parsed from a string of addresses.
     * @param addressText String that might have a lot of email addresses in it
     */
    public void addAddressText(String addressText) {
        addAll(parseAddresses(addressText));
    }

    /**
     * Collects a set of addresses, typically called with a list of parsed addresses
     * @param addressCollection Strings that might have a lot of email addresses in them
     */
    public void addAddressCollection(Collection<String> addressCollection) {
        // A null collection and null entries are ignored. All parsed contacts go into a single
        // addAll call.
        if(addressCollection != null) {
            final Collection<EmailContact> adds = new ArrayList<EmailContact>();
            for(String addressText : addressCollection) {
                if(addressText != null) {
                    adds.addAll(parseAddresses(addressText));
                }
            }
            addAll(adds);
        }
    }
    
    @Override
    protected Contact findContact(Uri uri) {
        EmailContact contact = (EmailContact) super.findContact(uri);
        if(contact == null){
        	contact = null;
        } else if (contact.getDetails().getEmailAddresses().size() == 0) {
             Toast.makeText(getContext(), TagResources.StringResources.tags_error_no_email_address, Toast.LENGTH_SHORT).show();
             contact = null;
        } else if (contact.getActiveEmailAddressIndex()== -1){
        	// The helper is detached while index 0 is chosen and reattached afterwards.
        	contact.setContactsHelper((ContactsHelper) null);
        	contact.setActiveEmailAddressIndex(0);
        	contact.setContactsHelper(getContactsHelper());
        }
        return contact;
    }

	@Override
	public void notifyRelatedTagsChanged() {
		// While read-only or unfocused, the related suggestions are cleared instead of loaded.
		if (!isReadOnly() && hasFocus()) {
			List<EmailContact> relations;
			//Are there any EmailContact in the coupled field?
			List<Object> coupledTags = getCoupledTags();
			if (coupledTags != null) {
				relations = new ArrayList<EmailContact>(coupledTags.size());
				for (Object object: coupledTags) {
					if (object instanceof EmailContact) {
						relations.add( (EmailContact)object);
					}
				}
			} else { // Use the own tag values
				// Without coupled tags, this field's own tag values are used.
				relations = getUnsortedTagValuesByFlags(1);
			}
			relatedTagsAdapter.startLoading(getContext(), getContactsHelper(), getAccountId(), relations);
		} else if (relatedTagsAdapter != null) {
			relatedTagsAdapter.clear();
		}
	}
}
