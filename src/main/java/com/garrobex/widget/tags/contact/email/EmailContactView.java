/*
 * Photo-tag view for one email contact that decides which of the contact's addresses to show and
 * colours itself by the contact's state. The chosen address feeds the title, description and
 * information texts, each falling back to the parent when there is nothing email-specific to show.
 * State 2 (warning) changes the text and icon colours, and states 2 and 3 (error) change the
 * background. A restricted contact shows a banned message instead of the parent's normal update.
 */
package com.garrobex.widget.tags.contact.email;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.widget.tags.TagResources;
import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.contact.ContactPhotoTag;

/**
 * Displays information of a contact with an email address.
 */
public class EmailContactView extends ContactPhotoTag {
    
    /** The selected email address */
	private Contact.EmailAddress selectedAddress = null;
	

    public EmailContactView(Context context) {
        this(context, null);
    }
    
    public EmailContactView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

    @Override
    public void setContact(Contact contact) {
        if(contact instanceof EmailContact) {
            // Uses the contact's own active address; setContactWithAddress lets a caller pick
            // another one.
            selectedAddress = ((EmailContact) contact).getActiveEmailAddress();
            super.setContact(contact);
        } else {
            throw new IllegalArgumentException("contact must be an EmailContact");
        }
    }

    /**
     * Sets the contact to display together with the email address of the contact to show.
     * @param contact The EmailContact
     * @param address the address of the EmailContact to use
     */
    public void setContactWithAddress(EmailContact contact, Contact.EmailAddress address) {
        // Stored before handing the contact to the parent, so the address is in place before the
        // parent has the contact.
        selectedAddress = address;
        super.setContact(contact);
    }
    
    @Override
    public void setDarkTheme(boolean darkTheme) {
    	super.setDarkTheme(darkTheme);
    }
    
    @Override
    public boolean getDarkTheme() {
    	return super.getDarkTheme();
    }
    
    @Override
    protected String getContactName() {
        EmailContact contact = (EmailContact) getContact();
        // Title order: name, then the selected address, then the parent's text. With an empty name
        // and address "a@b", the title is "a@b".
        if(!TextUtils.isEmpty(contact.getName())) {
            return contact.getName().toString();
        } else if(selectedAddress != null) {
            return selectedAddress.getValue();
        } else {
            return super.getContactName();
        }
    }
    
    @Override
    protected String getContactDescription() {
        EmailContact contact = (EmailContact) getContact();
        // The address goes in the description only when the name holds the title, so a nameless
        // contact does not show its address twice.
        if(selectedAddress != null && !TextUtils.isEmpty(contact.getName())) {
            return selectedAddress.getValue();
        } else {
            return super.getContactDescription();
        }
    }

    @Override
    protected CharSequence getContactInformation() {
        // The address's own description, when not empty, replaces the parent's information text.
        if(selectedAddress != null && !TextUtils.isEmpty(selectedAddress.getDescription())) {
            return selectedAddress.getDescription();
        } else {
            return super.getContactInformation();
        }
    }
    
    @Override
    protected void update() {
    	// Restricted contacts show the banned message and skip the parent's update; otherwise the
    	// message is hidden before the parent updates.
    	if (((EmailContact)getContact()).isRestricted()) {
    		setMessage(getContext().getResources().getString(TagResources.StringResources.tags_contact_banned));
    		setMessageVisibility(View.VISIBLE);
    	} else {
    		setMessageVisibility(View.GONE);
    		super.update();
    	}
    }
    
    @Override
    protected int getBackgroundColor() {
    	int color;
        // Only states 2 and 3 change the background; every other state uses the parent's colour.
        switch(((EmailContact)getContact()).getState()){
        case 2: // warning state
        	color =getResources().getColor(TagResources.ColorResources.tags_email_warning_background);
        	break;
        case 3: // error state
        	color = getResources().getColor(TagResources.ColorResources.tags_email_error_background);
            break;
        default:
        	color =  super.getBackgroundColor();
        	break;
        }
        return color;
    }
    
    @Override
    protected int getTitleTextColor() {
        // The colour overrides from here down apply only to state 2, so in the error state the
        // text keeps the parent's colours on the error background.
        return (((EmailContact)getContact()).getState() == 2) ?
        		getResources().getColor(android.R.color.black) : super.getTitleTextColor();
    }
    
    @Override
    protected int getDescriptionTextColor() {
    	return (((EmailContact)getContact()).getState() == 2) ? 
    			getResources().getColor(TagResources.ColorResources.tags_email_warning_text) : super.getDescriptionTextColor();
    }
    
    @Override
    protected int getInformationTextColor() {
        return (((EmailContact)getContact()).getState() == 2) ?
        		getResources().getColor(TagResources.ColorResources.tags_email_warning_text) : super.getInformationTextColor();
    }

    @Override
    protected int getViewDetailsTextColor() {
        return (((EmailContact)getContact()).getState() == 2) ?
        		getResources().getColor(android.R.color.black) : super.getViewDetailsTextColor();
    }

    @Override
    protected int getDeleteButtonColor() {
    	return (((EmailContact)getContact()).getState() == 2) ? 
    			getResources().getColor(TagResources.ColorResources.tags_email_warning_text) : super.getDeleteButtonColor();
    }

	@Override
	protected int getLeftImageColor() {
        return (((EmailContact)getContact()).getState() == 2) ?
        		getResources().getColor(TagResources.ColorResources.tags_email_warning_text) : super.getLeftImageColor();
	}
    
}
