package com.garrobex.widget.tags.contact;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.provider.ContactsUris;
import com.garrobex.widget.tags.BaseTagData;
import com.garrobex.widget.tags.contact.BaseContactTags.OnEmailAddressIsExternalListener;
import com.garrobex.widget.tags.internal.EmailValidator;
import com.garrobex.widget.tags.internal.contacts.ContactList;
import com.garrobex.widget.tags.internal.contacts.ContactsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact data type that includes details from the contacts provider.
 */
public class Contact extends BaseTagData {

	/**
	 * Contact never creates its own details after construction. setDetails and setDetailsOrNew are
	 * the only ways to replace them, and both keep detailsListener attached to the current
	 * instance.
	 */
	private ContactDetails details;

	// Text that warns that this recipient is external
	private CharSequence externalWarningText = "";

	// Text that warns about this recipient, limited to 500 characters
	private CharSequence internalWarningText = "";


	/**
	 * This listener forwards any change in the attached details, including changes reported by
	 * their email and phone lists, as a state change of this tag.
	 */
	private final ContactDetails.ContactDetailsListener detailsListener = new ContactDetails.ContactDetailsListener() {
		@Override
		public void onContactChanged() {
			notifyStateChanged();
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match Contact(Parcel): base data, details, external text, then
		// internal text.
		super.writeToParcel(dest, flags);
		dest.writeValue(details);
		TextUtils.writeToParcel(externalWarningText, dest, flags);
		TextUtils.writeToParcel(internalWarningText, dest, flags);
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	public Contact() {
		setDetails(new ContactDetails());
	}

	public Contact(ContactDetails details) {
		setDetails(details);
	}

	protected Contact(Parcel in) {
		super(in);
		// This goes through setDetails rather than assigning the field, so detailsListener is
		// attached to the unparcelled details just as it would be on a newly built contact.
		setDetails((ContactDetails) in.readValue(ContactDetails.class.getClassLoader()));
		externalWarningText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
		internalWarningText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
	}

	public ContactDetails getDetails() {
		return details;
	}

	/**
	 * Passing the instance already held does nothing, so no listener moves and no notification
	 * fires. Otherwise the listener is taken off the old details before the swap, so they stop
	 * notifying this contact.
	 */
	public void setDetails(ContactDetails details) {
		if (details != this.details) {
			if (this.details != null) {
				this.details.removeListener(detailsListener);
			}
			this.details = details;
			if (this.details != null) {
				this.details.addListener(detailsListener);
			}
			notifyStateChanged();
		}
	}

	public boolean hasLookupKey() {
		return details.hasLookupKey();
	}

	public String getLookupKey() {
		return details.getLookupKey();
	}

	public long getContactId() {
		return details.getContactId();
	}

	public String getName() {
		return details.getName();
	}

	public void setName(String name) {
		details.setName(name);
	}

	public Uri getPhotoUri() {
		return details.getPhotoUri();
	}

	public String getLabel() {
		final String label = details.getLabel();
		return TextUtils.isEmpty(label) ? "" : label;
	}

	/**
	 * The details are filled first, so the list is complete on return whenever a contacts helper
	 * is set.
	 */
	public ArrayList<EmailAddress> getEmailAddresses() {
		details.saveIfNeeded();
		return details.getEmailAddresses();
	}

	public ArrayList<PhoneNumber> getPhoneNumbers() {
		details.saveIfNeeded();
		return details.getPhoneNumbers();
	}

	@Override
	public String toString() {
		return getLabel();
	}

	public boolean isUsable() {
		// Usable only with a lookup key and when not a directory contact
		return hasLookupKey() && !details.isDirectory();
	}

	public boolean isDirectory() {
		return details.isDirectory();
	}

	public boolean isAvailable() {
		return false;
	}

	public ContactsHelper getContactsHelper() {
		return details.getContactsHelper();
	}

	public void setContactsHelper(ContactsHelper contactsHelper) {
		// The helper is stored before the email addresses are read, so the lazy fill triggered by
		// getEmailAddresses can already use it. Flags are only recomputed when the helper has an
		// external listener, and null entries are skipped.
		details.setContactsHelper(contactsHelper);
		final OnEmailAddressIsExternalListener listener = (contactsHelper != null) ? contactsHelper.getExternalListener() : null;
		if (listener != null) {
			for (EmailAddress email : getEmailAddresses()) {
				if (email != null) {
					email.setPrimary(listener.isExternalEmailAddress(email.getValue()));
					email.setPreferred(listener.isExternalPhoneNumber(email.getValue()));
				}
			}
		}
	}



	// -------------- WARNING TEXT MANAGEMENT ---------------

	/**
	 * Return the text that warns the user that this email address is external
	 */
	public CharSequence getExternalWarningText() {
		return externalWarningText;
	}

	/** True if the warning text is nonempty
	 */
	public boolean hasExternalWarningText() {
		return externalWarningText.length() > 0;
	}

	/**
	 * Set the internal warning text, truncated to 500 characters. Null clears it.
	 */
	public void setInternalWarningText(CharSequence text) {
		// Null becomes "" so the length checks in hasInternalWarningText never see null. A
		// 620-character text keeps only characters 0 to 499.
		if (text == null) {
			internalWarningText = "";
		} else if (text.length() <= 500) {
			internalWarningText = text;
		} else {
			internalWarningText = text.subSequence(0, 500);
		}
	}

	/**
	 * Clear the internal warning text.
	 */
	public void clearInternalWarningText() {
		setInternalWarningText("");
	}

	/**
	 * Get the internal warning text as a standard String
	 */
	public String getInternalWarningString() {
		return internalWarningText.toString();
	}

	/**
	 * Return the internal warning text
	 * May be a Spannable String, if you have a CharSequence applied
	 */
	public CharSequence getInternalWarningText() {
		return internalWarningText;
	}

	/** True if the internal warning text is nonempty
	 */
	public boolean hasInternalWarningText() {
		return internalWarningText.length() > 0;
	}

	/**
	 * True if either warning text field is nonempty
	 */
	public boolean hasWarningText() {
		return hasInternalWarningText() || hasExternalWarningText();
	}

	/** Return the source of this contact */
	public String getSource() {
		return details.getSource();
	}

	/** Replace this contact's details with newDetails, or with a blank set of details if newDetails are null */
	public void setDetailsOrNew (Contact.ContactDetails newDetails) {
		if (newDetails == null) {
			setDetails(new ContactDetails());
		} else {
			setDetails(newDetails);
		}
	}

	public Uri getDefaultPhotoUri() {
		return null;
	}


	/**
	 * Contains all the details for a contact, including name, photo uri, contact ID etc.
	 */
	public static class ContactDetails implements Parcelable {
		private String lookupKey = "";
		private long contactId;
		private String mName = "";

		private Uri photoUri;
		private String source;
		
		private List<ContactDetailsListener> listeners = new ArrayList<ContactDetailsListener>();
		private final ContactDataItem.ContactDataItemListener emailListener = new ContactDataItem.ContactDataItemListener() {
			@Override
			public void onDataItemChanged(ContactDataItem item) {
				notifyListeners();
			}
		};
		/**
		 * The email and phone lists are given the same item listener, so changes from either list
		 * reach notifyListeners.
		 */
		private ArrayList<EmailAddress> emailAddresses = new ContactList<EmailAddress>(emailListener);
		private ArrayList<PhoneNumber> phoneNumbers = new ContactList<PhoneNumber>(emailListener);

		private ContactsHelper contactsHelper;

		// This flag indicates whether the emails and phones still need to be filled in
		private volatile boolean needsSave = true;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The field order here must match ContactDetails(Parcel). needsSave travels with the
			// data, so details that were already filled are not filled again after unparcelling.
			dest.writeString(lookupKey);
			dest.writeLong(contactId);
			dest.writeString(mName);
			dest.writeValue(photoUri);
			dest.writeList(emailAddresses);
			dest.writeList(phoneNumbers);
			dest.writeInt(needsSave ? 1 : 0);
			dest.writeString(source);
		}

		public static final Parcelable.Creator<ContactDetails> CREATOR = new Parcelable.Creator<ContactDetails>() {
			public ContactDetails createFromParcel(Parcel in) {
				return new ContactDetails(in);
			}

			public ContactDetails[] newArray(int size) {
				return new ContactDetails[size];
			}
		};

		public ContactDetails() {}

		protected ContactDetails(Parcel in) {
			lookupKey = in.readString();
			contactId = in.readLong();
			mName = in.readString();
			photoUri = (Uri) in.readValue(Uri.class.getClassLoader());
			// The data is read into the existing lists so they keep the item listener set up at
			// construction.
			in.readList(emailAddresses, EmailAddress.class.getClassLoader());
			in.readList(phoneNumbers, PhoneNumber.class.getClassLoader());
			needsSave = in.readInt() != 0;
			source = in.readString();
		}

		public boolean hasLookupKey() {
			return !TextUtils.isEmpty(getLookupKey());
		}

		public String getLookupKey() {
			return lookupKey;
		}

		public void setLookupKey(String lookupKey) {
			this.lookupKey = lookupKey;
		}

		public long getContactId() {
			return contactId;
		}

		public void setContactId(long contactId) {
			this.contactId = contactId;
		}

		public String getName() {
			return mName;
		}

		public void setName(String name) {
			mName = name;
		}

		/**
		 * The stored URI is hidden while the lookup key is null or empty.
		 */
		public Uri getPhotoUri() {
			// Without a lookup key there is no photo
			return TextUtils.isEmpty(lookupKey) ? null : photoUri;
		}

		public void setPhotoUri(Uri photoUri) {
			this.photoUri = photoUri;
		}

		public void setPhotoUriFromString(String photoUri) {
			this.photoUri = Uri.parse(photoUri);
		}

		public String getSource() {
			return source;
		}

		public void setSource(String source) {
			this.source = source;
		}


		/**
		 * A null or empty name yields "", never null.
		 */
		public String getLabel() {
			return !TextUtils.isEmpty(mName) ? mName : "";
		}

		public ArrayList<EmailAddress> getEmailAddresses() {
			return emailAddresses;
		}

		public ArrayList<PhoneNumber> getPhoneNumbers() {
			return phoneNumbers;
		}

		public ContactsHelper getContactsHelper() {
			return contactsHelper;
		}

		public void setContactsHelper(ContactsHelper contactsHelper) {
			this.contactsHelper = contactsHelper;
		}

		public boolean isDirectory() {
			return ContactsHelper.isDirectoryId(getContactId());
		}

		/**
		 * Null listeners are ignored and each listener is held at most once, so onContactChanged
		 * fires once per change for each one.
		 */
		public void addListener(ContactDetailsListener listener) {
			if (listener != null) {
				if (!listeners.contains(listener)) {
					listeners.add(listener);
				}
			}
		}

		public boolean removeListener(ContactDetailsListener listener) {
			return listeners.remove(listener);
		}

		protected void notifyListeners() {
			for (final ContactDetailsListener listener : listeners) {
				listener.onContactChanged();
			}
		}

		/** Mark this contact's details as already filled. Prevents the next saveIfNeeded recall from querying all data items */
		public synchronized void markSaved() {
			needsSave = false;
		}

		/** Fill in the details if needed, synchronously */
		private synchronized void saveContact() {
			// fillDetails is expected to populate this object. Marking it saved afterwards stops
			// later calls from querying again.
			if (needsSave) {
				contactsHelper.fillDetails(this);
				markSaved();
			}
		}

		/**
		 * Fill in the details if needed and a helper is set, synchronously
		 */
		void saveIfNeeded() {
			// Without a helper this does nothing and needsSave stays true, so a fill can still
			// happen once a helper is set.
			if (needsSave && contactsHelper != null) {
				saveContact();
			}
		}

		public interface ContactDetailsListener {
			void onContactChanged();
		}

		@Override
		public boolean equals(Object obj) {
			boolean ret = true;
			if (this == obj) {
				ret = true;
			} else if (obj == null || getClass() != obj.getClass()) {
				ret = false;
			} else {
				final ContactDetails contact = (ContactDetails) obj;
				// Distinct instances are equal only when the lookup key is non-empty, the keys
				// match and the contact ids match. Two details with empty keys are never equal
				// unless they are the same object.
				if (TextUtils.isEmpty(getLookupKey()) || !TextUtils.equals(getLookupKey(), contact.getLookupKey())
						|| getContactId() != contact.getContactId()) {
					ret = false;
				}
			}
			return ret;
		}

		@Override
		public int hashCode() {
			// Only the lookup key is hashed, which keeps details that are equal under equals in
			// the same bucket.
			return (lookupKey != null) ? lookupKey.hashCode() : 0;
		}
	}

	/**
	 * Base class for data items like phone numbers or email addresses
	 */
	public abstract static class ContactDataItem implements Parcelable {
		private String mValue;
		/**
		 * -1 means no type has been set.
		 */
		private int type = -1;
		private String label;
		private List<ContactDataItemListener> listeners = new ArrayList<ContactDataItemListener>();
		/**
		 * Note that this is a _child_ id, not the contact id
		 */
		private int id = -1;

		public ContactDataItem() {
		}

		public ContactDataItem(String value) {
			mValue = value;
		}

		protected ContactDataItem(Parcel in) {
			mValue = in.readString();
			type = in.readInt();
			label = in.readString();
			id = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mValue);
			dest.writeInt(type);
			dest.writeString(label);
			dest.writeInt(id);
		}

		public String getValue() {
			return mValue;
		}

		public void setValue(String value) {
			mValue = value;
		}

		/**
		 * Often a subtype of a data item, like WORK, HOME, MOBILE etc.
		 */
		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		/**
		 * True if the item is valid. This doesn't really mean anything without context, so it's left to the subclasses to define
		 */
		public boolean isValid() {
			return false;
		}

		public interface ContactDataItemListener {
			void onDataItemChanged(ContactDataItem dataItem);
		}

		public void addListener(ContactDataItemListener listener) {
			if (listener != null) {
				if (!listeners.contains(listener)) {
					listeners.add(listener);
				}
			}
		}

		public boolean removeListener(ContactDataItemListener listener) {
			return listeners.remove(listener);
		}

		protected void notifyListeners() {
			for (final ContactDataItemListener listener : listeners) {
				listener.onDataItemChanged(this);
			}
		}

		/**
		 * Copy details from another object to this one, only copies values from derived classes as well if they are of this class' type.
		 */
		public void copyFrom(Object item) {
			// Listeners are notified only after all fields are copied. Anything other than a
			// ContactDataItem is rejected before any field changes.
			if (item instanceof ContactDataItem) {
				final ContactDataItem child = (ContactDataItem) item;
				this.mValue = child.mValue;
				this.label = child.label;
				this.type = child.type;
				this.id = child.id;
				notifyListeners();
			} else {
				throw new IllegalArgumentException("Can only copy other ContactDataItems");
			}
		}

		@Override
		public boolean equals(Object obj) {
			boolean ret = true;
			if (this == obj) {
				ret = true;
			} else if (obj == null || getClass() != obj.getClass()) {
				ret = false;
			} else {
				final ContactDataItem that = (ContactDataItem) obj;
				// Items are compared by type, then value, then label; id is not part of equality.
				if (type != that.type) {
					ret = false;
				} else {
					if (mValue != null ? !mValue.equals(that.mValue) : that.mValue != null) {
						ret = false;
					} else {
						ret = (label != null ? label.equals(that.label) : that.label == null);
					}
				}
			}
			return ret;

		}

		@Override
		public int hashCode() {
			int result = mValue != null ? mValue.hashCode() : 0;
			result = 31 * result + type;
			result = 31 * result + (label != null ? label.hashCode() : 0);
			return result;
		}

		/**
		 * Set the ID for this data item. Note that this is the child ID, not the contact's ID. Do not
		 * call this unless you know what you're doing.
		 *
		 * @param id
		 * 		The id of this item
		 */
		public void setId(int id) {
			this.id = id;
		}

		/**
		 * Get the ID for this data item. Note that this is the child ID, not the contact's ID. Do not
		 * call this unless you know what you're doing.
		 */
		public int getId() {
			return id;
		}
		public Uri getContentUri() {
			final Uri ret;
			if (id == -1) {
				ret = null;
			} else {
				// For example, id 42 gives DATA_URI with "42" appended as the last path segment.
				ret = Uri.withAppendedPath(ContactsUris.DATA_URI, String.valueOf(id));
			}
			return ret;
		}
	}


	public static class EmailAddress extends ContactDataItem {
		private boolean primary;
		private boolean preferred = false;
		private CharSequence description = null;

		public EmailAddress() {
			super();
		}

		protected EmailAddress(Parcel in) {
			super(in);
			primary = in.readInt() != 0;
			preferred = in.readInt() != 0;
			description = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
		}

		public EmailAddress(String value) {
			super(value);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(primary ? 1 : 0);
			dest.writeInt(preferred ? 1 : 0);
			TextUtils.writeToParcel(description, dest, flags);
		}

		public static final Parcelable.Creator<EmailAddress> CREATOR = new Parcelable.Creator<EmailAddress>() {
			public EmailAddress createFromParcel(Parcel in) {
				return new EmailAddress(in);
			}

			public EmailAddress[] newArray(int size) {
				return new EmailAddress[size];
			}
		};

		@Override
		public boolean isValid() {
			return EmailValidator.isValidEmail(getValue());
		}

		public boolean isPrimary() {
			return primary;
		}

		public void setPrimary(boolean primary) {
			this.primary = primary;
		}

		/** True if this email has been marked as external */
		public boolean isPreferred() {
			return preferred;
		}

		/** Mark this email as external or not */
		public void setPreferred(boolean preferred) {
			this.preferred = preferred;
		}

		/** An optional description for this email address. */
		public CharSequence getDescription() {
			return description;
		}

		/** Set the description for this email address and notify listeners. */
		public void setDescription(CharSequence description) {
			this.description = description;
			notifyListeners();
		}

		/**
		 * Copy details from another EmailAddress to this one.
		 *
		 * @param item
		 * 		The item to copy from
		 */
		@Override
		public void copyFrom(Object item) {
			final EmailAddress email;
			// The type is checked before any field is touched, so a rejected argument leaves this
			// item unchanged. The base copy runs last so its listener notification sees the new
			// primary and description.
			if (item instanceof EmailAddress) {
				email = (EmailAddress) item;
			} else {
				throw new IllegalArgumentException("Can only copy other EmailAddresses");
			}
			this.primary = email.primary;
			this.description = email.description;
			super.copyFrom(item);
		}

		@Override
		public boolean equals(Object obj) {
			boolean ret;
			if (this == obj) {
				ret = true;
			} else if (obj == null || getClass() != obj.getClass()) {
				ret = false;
			} else if (!super.equals(obj)) {
				ret = false;
			} else {
				final EmailAddress that = (EmailAddress) obj;
				// Beyond the base fields, equality covers primary and description; the preferred
				// flag does not take part.
				ret = primary == that.primary &&
						((description == null && that.description == null) || (description != null && description.equals(that.description)));
			}
			return ret;
		}

		@Override
		public int hashCode() {
			int result = super.hashCode();
			result = 31 * result + (primary ? 1 : 0);
			result = 31 * result + (description != null ? description.hashCode() : 0);
			return result;
		}
	}

	public static class PhoneNumber extends ContactDataItem {
		public PhoneNumber() {
			super();
		}

		protected PhoneNumber(Parcel in) {
			super(in);
		}

		public static final Parcelable.Creator<PhoneNumber> CREATOR = new Parcelable.Creator<PhoneNumber>() {
			public PhoneNumber createFromParcel(Parcel in) {
				return new PhoneNumber(in);
			}

			public PhoneNumber[] newArray(int size) {
				return new PhoneNumber[size];
			}
		};


		@Override
		public boolean isValid() {
			// Phone numbers always count as valid, unlike the base default of false.
			return true;
		}
	}


}
