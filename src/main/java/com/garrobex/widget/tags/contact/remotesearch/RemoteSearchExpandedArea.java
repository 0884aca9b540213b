/*
 * A ListView that shows one RemoteSearchData: row 0 is a header carrying the query and a delete
 * button, and each later row shows one result as either a warning row or a ContactPhotoTag. It
 * registers itself as the data's update listener, so results that arrive later refresh the
 * adapter. Read-only mode hides the delete button and ignores row clicks, and clicks on contact
 * rows are passed to the ContactClickListener.
 */
package com.garrobex.widget.tags.contact.remotesearch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.garrobex.widget.tags.TagResources;
import com.garrobex.widget.tags.WarningFrameLayout;
import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.contact.ContactPhotoTag;

public class RemoteSearchExpandedArea extends ListView {
    private RemoteSearchData data;
    private BaseAdapter adapter;
    private boolean readOnly = false;
    private View.OnClickListener deleteClickListener;
    private ContactClickListener contactClickListener;

    public RemoteSearchExpandedArea(Context context, AttributeSet attrs) {
        super(context, attrs);

        adapter = new ResultsAdapter();

        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header and warning rows are not ContactPhotoTag, so only contact rows pass;
                // contactClickListener is called without a null check and has to be set before
                // such a click.
                if (!(view instanceof ContactPhotoTag) || isReadOnly()) {
                    return;
                }

                Contact contact = ((ContactPhotoTag)view).getContact();
                contactClickListener.onRemoteContactClicked(contact);
            }
        });

        setAdapter(adapter);

        // We don't want any divider; we want it to look like a "flat list"
        setDivider(null);
        setDividerHeight(0);
    }

    public RemoteSearchExpandedArea(Context context) {
        this(context, null);
    }

    public RemoteSearchData getData() { return this.data; }

    public void setData(RemoteSearchData data) {
        // Setting the same instance is a no-op; when the data is swapped, the old data's update
        // listener is cleared so its late results no longer refresh this list.
        if (data != this.data) {
            if (this.data != null) {
                this.data.setUpdateListener(null);
            }

            this.data = data;

            if (this.data != null) {
                this.data.setUpdateListener(new RemoteSearchData.UpdateListener() {
                    @Override
                    public void onResultsUpdated() {
                        update();
                    }
                });
            }

            update();
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        // Refreshes only on a real change, because update may also notify the click listener.
        if (readOnly != this.readOnly) {
            this.readOnly = readOnly;
            update();
        }
    }

    public View.OnClickListener getOnDeleteClickListener() {
        return deleteClickListener;
    }

    public void setOnDeleteClickListener(View.OnClickListener l) {
        deleteClickListener = l;
    }

    public void setOnRemoteContactClickedListener(ContactClickListener l) {
        contactClickListener = l;
    }

    /**
     * Runs on every data change, read-only change and results arrival, so the single-result null
     * notification can be sent more than once for the same data.
     */
    private void update() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // With exactly one result, notify the click listener without a contact
        if (data != null && data.getResults() != null && data.getResults().size() == 1
                && contactClickListener != null) {
            contactClickListener.onRemoteContactClicked(null);
        }
    }

    interface ContactClickListener {
        void onRemoteContactClicked(Contact c);
    }

    /**
     * Row 0 is always the header and result i appears at position i + 1, e.g. no data gives 0
     * rows, a pending search gives 1 (header only), and 3 results give 4.
     */
    private class ResultsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (data == null) {
                return 0;
            } else if (data.getResults() == null) {
                return 1;
            } else {
                // Add one tag, to display the header
                return data.getResults().size() + 1;
            }
        }

        /**
         * Items and ids are not used; the click handler reads the contact from the row view
         * instead.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;

            if (data == null) {
                // Nothing to display
            } else if (position == 0) {
                // First tag is a header, informing the user of a remote lookup
                RemoteSearchHeaderTag tag;
                // Header views are reused only on an exact class match, so a different row type is
                // never cast to the header.
                if (convertView != null && convertView.getClass() == RemoteSearchHeaderTag.class) {
                    // Reuse the convert view
                    tag = (RemoteSearchHeaderTag) convertView;
                    view = tag;
                } else {
                    tag = new RemoteSearchHeaderTag(
                            parent.getContext());
                }

                String searchMsg = String.format(
                        getContext().getResources().getString(
                                TagResources.StringResources.tags_remote_search_header),
                        data.getQuery());

                tag.setTitle(searchMsg);

                // Delete button is only visible when readonly is disabled.
                if (isReadOnly()) {
                    tag.getDeleteImageView().setVisibility(View.GONE);
                    tag.getDeleteImageView().setOnClickListener(null);
                } else {
                    tag.getDeleteImageView().setVisibility(View.VISIBLE);
                    tag.getDeleteImageView().setOnClickListener(getOnDeleteClickListener());
                }

                tag.getLeftImageView().setVisibility(View.VISIBLE);

                // Hide the description field
                tag.setDescriptionVisibility(View.GONE);

                // If there is no match, the row shows the error color
                tag.setIsSearchError(data.getMatchCount() == 0);

                view = tag;
            } else if (!data.getResults().get(position - 1).hasLookupKey()
                    && data.getResults().get(position - 1).hasInternalWarningText()) {

                WarningFrameLayout tag;
                if (convertView != null && convertView.getClass() == WarningFrameLayout.class) {
                    tag = (WarningFrameLayout) convertView;
                    view = tag;
                } else {
                    tag = new WarningFrameLayout(
                            parent.getContext(), TagResources.LayoutResources.tags_internal_warning_details_item);
                }
                tag.setState(3);
                tag.setInternalWarningText(data.getResults().get(position - 1).getInternalWarningString());

                view = tag;
            } else {
                // Other tags are matches
                ContactPhotoTag tag;
                // instanceof lets subclasses of ContactPhotoTag be reused as well.
                if (convertView != null && convertView instanceof ContactPhotoTag) {
                    tag = (ContactPhotoTag) convertView;
                    view = tag;
                } else {
                    tag = new ContactPhotoTag(
                            parent.getContext());
                }

                final Contact contact = data.getResults().get(position - 1);
                tag.setContact(contact);
                // The description prefers the first email address, then the first phone number; if
                // the contact has neither, the description is not set here.
                if (tag.getContact().getEmailAddresses().size() > 0) {
                    tag.setDescription(tag.getContact().getEmailAddresses().get(0).getValue());
                } else if (tag.getContact().getPhoneNumbers().size() > 0) {
                    tag.setDescription(tag.getContact().getPhoneNumbers().get(0).getValue());
                }

                tag.getLeftImageView().setVisibility(View.VISIBLE);

                view = tag;
            }

            return view;
        }
    }
}
