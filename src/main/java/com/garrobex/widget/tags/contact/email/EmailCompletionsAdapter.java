/*
 * Extends the contact completions adapter so that email contacts in the suggestion list get their
 * own row view, with a delete tray shown when the contact is available. The adapter also installs
 * a search source that combines filtered contacts with one extra lookup on the normalized query.
 * The view-type methods reserve one extra type index for email rows, so the list keeps those rows
 * apart from the parent's rows when it recycles views. The search source is an inner class, so it
 * uses this adapter's contacts helper.
 */
package com.garrobex.widget.tags.contact.email;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.widget.tags.TagResources;
import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.contact.ContactCompletionsAdapter;
import com.garrobex.widget.tags.internal.contacts.LookupException;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the completions adapter used with instances of {@link EmailTags}
 */
public class EmailCompletionsAdapter extends ContactCompletionsAdapter {

    /**
     * Base constructor
     * @param context
     */
    public EmailCompletionsAdapter(Context context) {
        super(context);
        // Every search made through this adapter goes through ContactSearchProvider below.
        setSearchSource(new ContactSearchProvider());
    }

    @Override
    public int getItemViewType(int position) {
        // The parent's view-type count is one past its highest index, so it is a free index for
        // email rows: with two parent types (0 and 1), email rows get 2.
        return (getItem(position) instanceof EmailContact) ? super.getViewTypeCount() : super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // One more than the parent, matching the extra index handed out in getItemViewType.
        return super.getViewTypeCount() + 1;
    }
    
    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        Object item = getItem(i);
        if(item instanceof EmailContact) {
            final EmailContact emailContact = (EmailContact) item;
            EmailContactView emailContactDetails;
            // A recycled row may have had its title hidden by the previous-item check below, so
            // the title is made visible again before reuse.
            if(view != null && view instanceof EmailContactView) {
                emailContactDetails = (EmailContactView) view;
                emailContactDetails.setTitleVisibility(View.VISIBLE);
            } else {
                emailContactDetails = new EmailContactView(viewgroup.getContext());
            }
            
            // If the item position is not 0 and the item at position - 1 is the same contact don't show the title area
            if(i > 0) {
                Object prevItem = getItem(i - 1);
                // Consecutive rows whose contacts compare equal, such as several addresses of one
                // contact, show the title only on the first row.
                if(prevItem instanceof Contact && emailContact.equals((Contact) prevItem)) {
                    emailContactDetails.setTitleVisibility(View.GONE);
                }
            }

            emailContactDetails.hideViewDetails();
            emailContactDetails.setContact(emailContact);
            emailContactDetails.bindTag(getSelectionHandler(), i);
            // Available contacts get the delete icon and swipe colour on both sides; otherwise the
            // images are cleared so a recycled row does not keep icons from an earlier contact.
            if(emailContact.isAvailable()) {
                BitmapDrawable trayDrawable = (BitmapDrawable) getContext().getResources().getDrawable(TagResources.DrawableResources.tags_ic_delete_white_24dp);  
                Bitmap trayIcon = trayDrawable.getBitmap(); 
                int trayColour = getContext().getResources().getColor(TagResources.ColorResources.tags_email_swipe);
                emailContactDetails.setImagesAndColors(trayIcon, trayIcon, trayColour, trayColour);
            } else {
                emailContactDetails.setImages((Bitmap) null, (Bitmap) null);
            }
            emailContactDetails.setDarkTheme(getDarkTheme());
            // The same side margin is applied left and right, with no top or bottom margin.
            int margins = getContext().getResources().getDimensionPixelSize(TagResources.DimenResources.tags_completions_margins);
            emailContactDetails.setTitleMargins(margins, 0, margins, 0);
            emailContactDetails.setDescriptionMargins(margins, 0, margins, 0);
            view = emailContactDetails;
        } else {
            // Rows that are not email contacts are built by the parent adapter.
            view = super.getView(i, view, viewgroup);
        }

        return view;
    }
    
    private class ContactSearchProvider implements ContactCompletionsAdapter.ContactSearchSource {

        @Override
        public List<Contact> searchContacts(String query) {
            List<Contact> contacts = null;
            try {
                // Starts from the helper's filtered contacts, then appends the lookup result when
                // the normalized query is not empty.
                contacts = getContactsHelper().filterContacts(query);
                String lookup = normalizeQuery(query);
                if (!TextUtils.isEmpty(lookup)) {
                    contacts.add(getContactsHelper().getContactByLookup(lookup));
                }
            } catch (LookupException pcle) {
                // A LookupException from either call replaces the whole result with an empty list,
                // dropping any contacts already filtered.
                contacts = new ArrayList<Contact>();
            }
            return contacts;
        }
    }

}
