/*
 * Shows the expanded details of an email contact inside a contact tag layout. It forwards most
 * work to an EmailContactExpandedArea found in the inflated layout. Delete and item clicks from
 * that area are re-raised through the layout's fire methods. Contact, read-only state, dismiss
 * listeners and updates are all passed straight through to the area.
 */
package com.garrobex.widget.tags.contact.email;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import com.garrobex.widget.tags.BaseTag;
import com.garrobex.widget.tags.DismissListener;
import com.garrobex.widget.tags.TagResources;
import com.garrobex.widget.tags.contact.ContactTagLayout;

/**
 * View that displays {@link EmailContact} details.
 */
@SuppressLint("ViewConstructor")
public class EmailContactDetailsView extends ContactTagLayout {
    /**
     * Inner area that holds the contact and handles display and clicks; every method below
     * delegates to it.
     */
    private EmailContactExpandedArea detailsArea;

    /**
     * Creates an <code>EmailContactDetailsView</code>
     * 
     * @param context The <code>Context</code>
     * @param attrs The <code>AttributeSet</code>
     * @param basetag The tag whose details are shown
     */
    public EmailContactDetailsView(Context context, AttributeSet attrs, BaseTag basetag) {

        super(context, attrs, basetag, TagResources.LayoutResources.tags_email_contact_details_area);
        // The lookup right after the super call needs the parent constructor to have put the
        // layout resource in place; otherwise the area would be null.
        detailsArea = (EmailContactExpandedArea) findViewById(TagResources.IdResources.emailContactExpandedArea);
        detailsArea.setOnDeleteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireDeleteClick();
            }
        });
        detailsArea.setOnExpandedAreaItemClicked(new BaseTag.ClickListener() {
            @Override
            public void onClick() {
                fireDetailsViewClick();
            }
        });
        // The theme is copied from the tag once, at construction.
        detailsArea.setDarkTheme(basetag.isDarkTheme());
        // Views moved to the scrap heap drop their focus, so a recycled row does not come back
        // still focused.
        detailsArea.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view.hasFocus())
                    view.clearFocus();
            }
        });
    }

    void setContact(EmailContact tagContact) {
        detailsArea.setContact(tagContact);
    }

    EmailContact getContact() {
    	// The cast holds as long as contacts only arrive through setContact, which takes an
    	// EmailContact.
    	return (EmailContact) detailsArea.getContact();
    }

    void setReadOnly(boolean readOnly) {
        detailsArea.setReadOnly(readOnly);
    }
    
	@Override
	public void setDismissListenerSet(DismissListener.DismissListenerSet set) {
		detailsArea.setExpandedAreaListener(set);
	}

	@Override
	public void update() {
		detailsArea.update();
	}

}
