/*
 * Tag view that the email tags widget uses for an email contact or a remote search entry. For an
 * EmailContact it shows the formatted active address and opens an EmailContactDetailsView as its
 * custom view. Its background and text colour follow the contact's state. Other data falls back to
 * the parent contact tag, and remote queries are limited to email.
 */
package com.garrobex.widget.tags.contact.email;

import android.view.View;

import com.garrobex.widget.tags.TagResources;
import com.garrobex.widget.tags.contact.ContactTag;
import com.garrobex.widget.tags.contact.remotesearch.RemoteSearchData;
import com.garrobex.widget.tags.internal.contacts.RemoteQuery;

import java.util.EnumSet;

/**
 * This is used by instances of {@link EmailTags} to display an EmailContact or
 * an email address.
 */
public class EmailTagView extends ContactTag {

	private static final int[] externalStateSet = {TagResources.StateResources.state_email_external};

	@Override
	protected String getText() {
		Object data = getData();
		if (data instanceof EmailContact) {
			// The formatted active address replaces the parent's text for email contacts.
			return ((EmailContact)data).getFormattedActiveAddress();
		}
		return super.getText();
	}

	@Override
	public View createCustomView() {
		Object data = getData();
		if (data instanceof EmailContact) {
			// The details view gets the tag's read-only flag before its contact.
			EmailContactDetailsView detailsView = new EmailContactDetailsView(getContext(), null, this);
			detailsView.setReadOnly(isReadOnly());
			detailsView.setContact(((EmailContact)data));
			return detailsView;
		}
		return super.createCustomView();

	}

    @Override
	public int getBackgroundResource() {
        int res;
        Object data = getData();
		if (data instanceof EmailContact) {
			// State 2 and state 3 get their own drawables; any other state gets the normal
			// background for the current theme.
			switch(((EmailContact) data).getState()){
			case 2: // warning state
				res =TagResources.DrawableResources.tags_email_warning_background;
				break;
			case 3: // error state
				res = TagResources.DrawableResources.tags_email_error_background;
				break;
			default:
				res = isDarkTheme() ? TagResources.DrawableResources.tags_email_normal_dark_background 
						: TagResources.DrawableResources.tags_email_normal_background;
			}
		} else if (data instanceof RemoteSearchData) {
		    // Remote search entries have no state, so they always use the normal email background
		    // for the theme.
		    res = isDarkTheme() ? TagResources.DrawableResources.tags_email_normal_dark_background 
                    : TagResources.DrawableResources.tags_email_normal_background;
		} else {
			res = super.getBackgroundResource();
		}
		return res;
	}

	@Override
	public int getTextColor() {
		// Holds a colour resource id, not a resolved colour; the parent's value is returned the
		// same way.
		final int resId;
		Object data = getData();
		if (data instanceof EmailContact) {
		    switch(((EmailContact)data).getState()){
		    case 2: // warning state
		        resId = TagResources.ColorResources.tags_email_warning_text;
		        break;
		    case 3: // error state
		        // The error state uses white text on its error background.
		        resId =android.R.color.white;
		        break;
		    default:
		        resId = TagResources.ColorResources.tags_basetag_text_color;
		    }
        } else {
        	resId = super.getTextColor();
        }
		return resId;
	}

	@Override
	protected EnumSet<RemoteQuery.QueryType> getSupportedFlags() {
		// Remote queries made for this tag are limited to email.
		return EnumSet.of(RemoteQuery.QueryType.EMAIL);
	}

}
