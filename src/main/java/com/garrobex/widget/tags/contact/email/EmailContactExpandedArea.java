/*
 * Shows the expanded card for an email contact as one list: a warning header over the contact's
 * addresses, followed by action items. setContact refreshes the warning text, builds the
 * concatenated adapter and then hands the contact to the base view, and update refreshes the
 * action adapter before the base update. The address adapter lists the active address first;
 * clicking another address row makes it active and refreshes the list, while action rows run their
 * menu item. A shared spinner animates the active row when the contact is busy, and dismissal
 * closes the warning dialog, unregisters from the dismiss listener set and stops the spinner.
 */
package com.garrobex.widget.tags.contact.email;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.widget.tags.DismissListener;
import com.garrobex.widget.tags.LoadingIndicator;
import com.garrobex.widget.tags.TagResources;
import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.contact.ContactDetailsView;
import com.garrobex.widget.tags.internal.ProfileGateway;

/**
 * Represents a contact card shown when a contact tag is expanded.
 */
public class EmailContactExpandedArea extends ContactDetailsView implements DismissListener {

    private EmailContact emailContact;
    private ActionListAdapter adapterModel;
    AlertDialog noActivityDialog;
    /**
     * One spinner for the whole list; bindItem gives it only to the row at position 0 and takes it
     * away from the other rows.
     */
    LoadingIndicator spinnerAnimator;
    DismissListenerSet expandedAreaListener;

    private AdapterView.OnItemClickListener itemClickListener = new EmailItemClickListener();

    public EmailContactExpandedArea(Context context) {
        this(context, null);
    }

    public EmailContactExpandedArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(itemClickListener);
        Drawable drawable = context.getDrawable(TagResources.drawable.tags_spinner_white_76);
        spinnerAnimator = new LoadingIndicator(drawable,null);

    }

    @Override
    public void setContact(Contact contact) {
        if (contact instanceof EmailContact) {
            emailContact = (EmailContact) contact;
            // The warning text is recomputed from the current active address before the adapters
            // are built.
            emailContact.updateWarningText(getContext());

            // Hook up the model adapter
            adapterModel = new ActionListAdapter();
            setAdapter(new ConcatenatedAdapter(new WarningHeaderAdapter(createAddressAdapter()), adapterModel));
            super.setContact(contact);
        } else {
            // Only email contacts are accepted; any other Contact, or null, throws.
            throw new IllegalArgumentException("contact must be an EmailContact");
        }
    }

    @Override
    public void update() {

        // adapterModel is null until setContact runs, so an update before then reaches only the
        // base view.
        if (adapterModel != null) {
            adapterModel.update();
        }

        super.update();
    }

    public void setExpandedAreaListener(DismissListenerSet expandedAreaListener) {
        this.expandedAreaListener = expandedAreaListener;
        // Registers this view so the set can call onDismiss, which removes it again.
        this.expandedAreaListener.addListener(this);
    }

    @Override
    public void onDismiss() {
        if (noActivityDialog != null) {
            noActivityDialog.dismiss();
        }
        
        if (expandedAreaListener != null) {
            expandedAreaListener.removeListener(this);
        }

        spinnerAnimator.stop();
    }
    
    void showNoActivityWarning(Context context) {
        
        // At most one warning dialog exists at a time; the dialog's button handler clears the
        // field so a later failure can show a new one.
        if (noActivityDialog == null) {
            // Show a warning
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle(TagResources.string.tags_no_activity_warning_title);
            alertBuilder.setIcon(android.R.drawable.stat_sys_warning);
            alertBuilder.setMessage(TagResources.string.tags_no_view_details_activity);
            alertBuilder.setPositiveButton(android.R.string.yes, dialogClickListener);
            noActivityDialog = alertBuilder.create();
            noActivityDialog.show();
        }
    }

    /**
     * Changes the active address on the contact, then refreshes the action list and the base view
     * through update.
     */
    private void setActiveEmailAddressIndex(int index) {

        emailContact.setActiveEmailAddressIndex(index);
        update();
    }

    EmailAddressAdapter createAddressAdapter() {
        return new EmailAddressAdapter();
    }

    class EmailAddressAdapter extends BaseAdapter {

    @Override
    public int getCount() {

        int count = 0;

        if (emailContact != null && emailContact.getEmailAddresses() != null) {

            count = emailContact.getEmailAddresses().size();

            // Read-only cards list only the first, active, address, so the count is capped at 1.
            if (isReadOnly()) {
                count = Math.min(count, 1);
            }
        }

        return count;
    }

    @Override
    public Object getItem(int position) {

        Object o = null;

        if (emailContact != null &&
                emailContact.getEmailAddresses() != null &&
                position < emailContact.getEmailAddresses().size()) {

            if (position == 0) {

                // Asking for position 0 with no active address makes the first address active, so
                // getItem can trigger update as a side effect.
                if (emailContact.getActiveEmailAddress() == null) {

                    // Default to the first e-mail address if we have not set one
                    setActiveEmailAddressIndex(0);
                }

                o = emailContact.getActiveEmailAddress();
            } else {

                // Offset the rest of the array as we've already got the active e-mail address in the first index
                int offset = (position <= emailContact.getActiveEmailAddressIndex() ? position - 1 : position);
                // Positions up to and including the active index shift down by one to skip the
                // active address: with addresses a, b, c and active index 1, position 1 maps to a
                // (index 0) and position 2 maps to c (index 2). With no active address the index
                // is -1 and positions map directly.
                o = emailContact.getEmailAddresses().get(offset);
            }
        }

        return o;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public int getViewTypeCount() {

        return 1;
    }

    @Override
    public int getItemViewType(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (emailContact == null) {

            Log.e("EmailContactExpArea", "Requesting a view with no contact set!");
            view = createEmptyView(parent);
        } else {

            EmailContactView emailContactView = null;

            if (convertView != null && convertView instanceof EmailContactView) {

                // Reuse if we can
                emailContactView = (EmailContactView)convertView;
                // A recycled row has its swap flag cleared here, and createItemView sets it to
                // true again before binding.
                emailContactView.setSwapImageViews(false);
            } else {

                // Create a new view
                emailContactView = new EmailContactView(parent.getContext());
            }

            view = createItemView(position, parent, emailContactView);
        }

        return view;
    }

    View createItemView(int position, ViewGroup parent, EmailContactView emailContactView) {
        // New and recycled rows alike get the swap flag set before they are bound.
        emailContactView.setSwapImageViews(true);

        if (isReadOnly()) {
            // Read-only rows bind the whole contact rather than a chosen address, and never offer
            // delete.
            bindReadOnlyItem(emailContactView);
        } else {
            bindItem(position, emailContactView);
        }

        applyItemState(position, emailContactView, parent.getContext());
        return emailContactView;
    }

    private View createEmptyView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(
                TagResources.layout.tags_empty_contact_details_list_item, parent, false);
    }

    private void bindItem(int position, EmailContactView emailContactView) {
        // getItem resolves the position through the active-first ordering, so position 0 is always
        // the active address.
        final Contact.EmailAddress email = (Contact.EmailAddress) getItem(position);
        emailContactView.setContactWithAddress(emailContact, email);

        // Only the first (active) item can be deleted and shows the busy animation
        if (position == 0) {
            emailContactView.getDeleteImageView().setVisibility(View.VISIBLE);
            emailContactView.getDeleteImageView()
                    .setOnClickListener(getOnDeleteClickListener());
            emailContactView.setRotateAnimator(spinnerAnimator);
        } else {
            emailContactView.getDeleteImageView().setVisibility(View.GONE);
            emailContactView.getDeleteImageView().setOnClickListener(null);
            // A recycled row that once sat at position 0 gives up the shared spinner here.
            emailContactView.setRotateAnimator(null);
        }
    }

    private void bindReadOnlyItem(EmailContactView emailContactView) {
        emailContactView.setContact(emailContact);
        emailContactView.getDeleteImageView().setVisibility(View.GONE);
        emailContactView.getDeleteImageView().setOnClickListener(null);
    }

    private void applyItemState(int position, EmailContactView emailContactView,
            Context context) {
        // Apply the theme
        emailContactView.applyLightTheme();

        // Rows after the first hide their title and View Details, leaving the first row as the
        // full entry.
        if (position > 0) {
            // Compress the other items in the list
            emailContactView.setTitleVisibility(View.GONE);
            emailContactView.hideViewDetails();
        } else {
            emailContactView.setTitleVisibility(View.VISIBLE);
            // View Details is offered only for a usable contact, since its click opens the contact
            // by its lookup key.
            if (emailContact.isUsable()) {

                // Show View Details when contact exists
                emailContactView.showViewDetails();
                emailContactView.setViewDetailsOnClickListener(
                        createViewDetailsListener());
            } else {

                emailContactView.hideViewDetails();
            }

            emailContactView.applyCustomColors();
        }

        // Show/hide information
        if (!TextUtils.isEmpty(emailContactView.getInformation())) {
            emailContactView.setInformationVisibility(View.VISIBLE);
        } else {
            emailContactView.setInformationVisibility(View.GONE);
        }
    }

    ViewDetailsClickListener createViewDetailsListener() {
        return new ViewDetailsClickListener();
    }

    class ViewDetailsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // View the contact by its lookup key
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                            emailContact.getDetails().getLookupKey()));
            // The viewer is started through ProfileGateway with the contacts helper's profile
            // value; if no activity handles the intent, the failure is logged and the warning
            // dialog is shown instead.
            try {
                ProfileGateway.getInstance()
                        .startService(v.getContext(),
                                emailContact.getContactsHelper().getProfileValue(), intent);
            } catch (ActivityNotFoundException ex) {
                Log.w("EmailContactExpArea", "View Details activity not found", ex);
                showNoActivityWarning(v.getContext());
            }
        }
    }
    }

    class EmailItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = getAdapter();
        // The view type from the concatenated adapter picks the handler: 0 is handled as an
        // address row and 2 as an action row, and any other type only reports the click.
        int type = adapter.getItemViewType(position);

        switch (type) {

            case 0:
                // Set the active email address to the selected item
                int index = emailContact.getEmailAddresses().indexOf(adapter.getItem(position));

                // indexOf returns -1 when the clicked item isn't one of the contact's addresses,
                // and then the active address stays as it was.
                if (index >= 0) {
                    setActiveEmailAddressIndex(index);
                }

                break;

            case 2: // Action items type
                MenuItemDetails itemDetails = (MenuItemDetails) adapter.getItem(position);
                itemDetails.execute(getContext());
                break;
            default:
                break;
        }

        // Listeners hear about every click, including header rows and clicks that change nothing.
        fireExpandedAreaItemClicked();
    }
    }

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clearing the field lets showNoActivityWarning build a new dialog the next time it is
        // needed.
        dialog.cancel();
        noActivityDialog = null;
    }
    };

}
