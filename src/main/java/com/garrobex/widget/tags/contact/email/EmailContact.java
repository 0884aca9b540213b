package com.garrobex.widget.tags.contact.email;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.garrobex.widget.tags.BaseTagData;
import com.garrobex.widget.tags.TagResources;
import com.garrobex.widget.tags.contact.Contact;

import java.util.ArrayList;

/**
 * Represents a contact and the e-mail address we have chosen to talk to him
 * with
 */
public class EmailContact extends Contact {

    public static final Parcelable.Creator<EmailContact> CREATOR = new Parcelable.Creator<EmailContact>() {

        @Override
        public EmailContact createFromParcel(Parcel source) {

            return new EmailContact(source);
        }

        @Override
        public EmailContact[] newArray(int size) {

            return new EmailContact[size];
        }
    };

    /// The active email address of the contact
    private EmailAddress activeEmailAddress = null;

    private boolean restricted = false;

    // Set while a details lookup for the active address is pending; not parcelled.
    private boolean detailsRequested = false;

    /**
     * Fields are read in the order writeToParcel writes them: base fields, the active address
     * index (-1 for none), then the restricted flag. The index is resolved against the addresses
     * the base constructor has just restored.
     */
    protected EmailContact(Parcel source) {

        // Deserialise base class fields
        super(source);

        // Create local fields
        int addressIndex = source.readInt();

        if (addressIndex != -1) {

            setActiveEmailAddressIndex(addressIndex);
        }

        // Any non-zero value reads as restricted.
        restricted = (source.readInt() == 0 ? false : true);
    }

    public EmailContact() {

        super();
    }

    public EmailContact(ContactDetails details) {

        super(details);
    }

    /**
     * A typed-in address is neither primary nor preferred, and it becomes the active address at
     * index 0.
     */
    public EmailContact(String emailAddress) {

        EmailAddress email = new EmailAddress(emailAddress);

        // Manual entry email address
        email.setPrimary(false);
        email.setPreferred(false);

        getEmailAddresses().add(email);
        setActiveEmailAddressIndex(0);
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Serialise base class fields
        super.writeToParcel(dest, flags);

        // Serialise local fields
        dest.writeInt(getActiveEmailAddressIndex());
        // Written as 1 or 0 to match the read in the Parcel constructor.
        dest.writeInt((restricted ? 1 : 0));
    }

    @Override
    public String getLabel() {

        String label = super.getLabel();

        // An empty label falls back to the active address value, then to "".
        if (TextUtils.isEmpty(label)) {

            EmailAddress address = getActiveEmailAddress();

            if (address != null) {

                label = address.getValue();
            } else {

                label = "";
            }
        }

        return label;
    }

    /**
     * Get the active e-mail address index for this contact
     * 
     * @return The active e-mail address index for this contact or -1 if not set
     */
    public int getActiveEmailAddressIndex() {
        // -1 both when no address is set and when the stored address is no longer in the details'
        // list.
        return activeEmailAddress != null
                ? getDetails().getEmailAddresses().indexOf(activeEmailAddress)
                : -1;
    }

    /**
     * Set the active e-mail address index for this contact
     * 
     * @param emailIndex The e-mail index to set as active
     */
    public void setActiveEmailAddressIndex(int emailIndex) {

        EmailAddress old = activeEmailAddress;

        // Any out-of-range index, including -1, clears the active address. Listeners are notified
        // only when the selected object actually changes.
        if (emailIndex >= 0 && emailIndex < getEmailAddresses().size()) {

            activeEmailAddress = getEmailAddresses().get(emailIndex);
            
        } else {
            activeEmailAddress = null;
        }
        
        if (old != activeEmailAddress) {
            notifyStateChanged();
        }
    }

    /**
     * Get the active e-mail address for this contact
     * 
     * @return The active e-mail address for this contact or null if not set
     */
    public EmailAddress getActiveEmailAddress() {

        // Returns null if the stored address has been removed from the details, even though the
        // field is still set.
        return (hasActiveEmailAddress() ? activeEmailAddress : null);
    }

    @Override
    public int getState() {

        int state = super.getState();

        // Don't allow restricted e-mail addresses to be chosen
        if (state != 3) {

            if (activeEmailAddress == null || !activeEmailAddress.isValid()) {

                // Contact doesn't have a valid active e-mail address
                state = 3;
            } else if (activeEmailAddress.isPrimary() && activeEmailAddress.isPreferred()) {

                state = 3;
            } else if (state == 2 || activeEmailAddress.isPrimary()) {

                state = 2;
            }
        }

        return state;
    }

    @Override
    public boolean isAvailable() {

        // Available only when the contact is neither usable nor restricted.
        return (!isUsable() && !isRestricted());
    }

    /**
     * Determine whether this contact has an active e-mail address or not
     * 
     * @return Whether the active e-mail address is set and still among the
     *         contact's e-mail addresses
     */
    private boolean hasActiveEmailAddress() {
        return (activeEmailAddress != null &&
                getDetails().getEmailAddresses().contains(activeEmailAddress));
    }

    public String getFormattedActiveAddress() {

        return formatAddress(getActiveEmailAddress());
    }

    public String formatAddress(EmailAddress address) {

        String email = "";

        if (address != null) {

            // Produces "Name <value>", or "<value>" when the name is empty. A null address gives
            // "".
            email = (!TextUtils.isEmpty(getName()) ? getName() + " " : "") + "<" + address.getValue() + ">";
        }

        return email;
    }

    /**
     * Update the warning text associated with this contact based on it's active
     * email address
     * 
     * @param context The context to use when fetching string resources
     */
    public void updateWarningText(final Context context) {

        // Cleared first, so an active address that is not primary ends up with no warning.
        clearInternalWarningText();

        // Add warning if e-mail is 'external' or 'restricted'
        if (activeEmailAddress != null && activeEmailAddress.isPrimary()) {

            // Primary and preferred gives the restricted warning; primary alone gives the external
            // one.
            setInternalWarningText(activeEmailAddress.isPreferred() ?
                    context.getString(TagResources.string.tags_restricted_address_warning) : context.getString(TagResources.string.tags_external_address_warning));
        }
    }

    public boolean isRestricted() {
        return restricted;
    }

    /**
     * Whether the details come from the contacts store, that is, whether they carry a lookup key.
     */
    public boolean hasDetails() {
        return getDetails() != null && hasLookupKey();
    }

    public boolean isDetailsRequested() {
        return detailsRequested;
    }

    public void setDetailsRequested(boolean detailsRequested) {
        this.detailsRequested = detailsRequested;
    }

    public void setRestricted(boolean restricted) {

        // Notifies only on an actual change.
        if (this.restricted != restricted) {
            this.restricted = restricted;
            notifyStateChanged();
        }
    }

    @Override
    public void setDetailsOrNew(ContactDetails details) {
        detailsRequested = false;
        EmailAddress activeAddress = getActiveEmailAddress();
        if (activeAddress == null) {
            super.setDetailsOrNew(details);
        } else {
            // the new details may hold other EmailAddress instances - find the active one by comparing e-mail strings
            EmailAddress address = null;
            if (details != null) {
                ArrayList<EmailAddress> addresses = details.getEmailAddresses();
                for (int i = 0; i < addresses.size(); i++) {
                    EmailAddress current = addresses.get(i);
                    // The first address whose string value matches the active one wins.
                    if (TextUtils.equals(activeAddress.getValue(), current.getValue())) {
                        address = addresses.get(i);
                        break;
                    }
                }
            }
            // With no match, the old active address object is kept in fresh details as their only
            // address, so its index becomes 0. Restricted is reset.
            if (details == null || address == null) {
                // no matching address - create new details holding the active address
                ContactDetails newDetails = new ContactDetails();
                newDetails.getEmailAddresses().add(activeAddress);
                newDetails.setContactsHelper(getContactsHelper());
                setDetails(newDetails);

                setRestricted(false);
            } else {
                // valid EmailAddress object
                // set listener to null because we want to send one notification,
                // not one for each address + one for details
                BaseTagData.StateListener stateListener = getStateListener();
                setStateListener((BaseTagData.StateListener) null);
                super.setDetailsOrNew(details);
                // The index is looked up in the new details, whose list now holds the matching
                // object.
                setActiveEmailAddressIndex(getEmailAddresses().indexOf(address));
                setStateListener(stateListener);

                // The single notification sent after the listener has been restored.
                notifyStateChanged();
            }

        }
    }

    /**
     * Content Uri to use for showing the default dialog when clicking on the
     * photo
     * 
     * @return Content Uri or null
     */
    @Override
    public Uri getDefaultPhotoUri() {

        Uri photoUri = null;

        if (activeEmailAddress == null) {

            // We can't determine a photo if no e-mail address is active
            photoUri = null;
        } else if (isUsable()) {

            // Return the content URI regardless of whether it is valid or not
            photoUri = activeEmailAddress.getContentUri();
        } else {

            // The current e-mail address is not associated with a contact, so build an e-mail
            // URI carrying the address, type and display name as query parameters
            Uri.Builder builder = ContactsContract.CommonDataKinds.Email.CONTENT_URI.buildUpon()
                    .appendQueryParameter("data1", activeEmailAddress.getValue());
            final int type = activeEmailAddress.getType();
            // A negative type is left out of the query.
            if (type >= 0) {
                builder.appendQueryParameter("data2", String.valueOf(type));
            }
            // Add display name if known
            String displayName = getName();
            if (displayName != null && !displayName.isEmpty()) {
                builder.appendQueryParameter("data4", displayName);
            }
            photoUri = builder.build();
        }

        return photoUri;
    }
}
