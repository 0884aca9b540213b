/*
 * Inflates the remote search details layout and connects its RemoteSearchExpandedArea to the tag's
 * events. A delete click on the header becomes fireDeleteClick. A click on a result selects that
 * contact on the data and then fires a details-view click. The list's null-contact call, made when
 * there is exactly one result, fires only the details-view click. setData and setReadOnly pass
 * straight through to the list.
 */
package com.garrobex.widget.tags.contact.remotesearch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import com.garrobex.widget.tags.BaseTag;
import com.garrobex.widget.tags.TagResources;
import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.contact.ContactTagLayout;

/**
 * Details area of a remote search tag, listing its results.
 */
@SuppressLint("ViewConstructor")
public class RemoteSearchDetailsView extends ContactTagLayout {
    private RemoteSearchExpandedArea expandedArea;

    public RemoteSearchDetailsView(Context context, AttributeSet attrs, BaseTag tag) {
        super(context, attrs, tag, TagResources.LayoutResources.tags_remote_search_details_area);

        // The cast expects the inflated layout to hold a RemoteSearchExpandedArea under this id.
        expandedArea = (RemoteSearchExpandedArea) findViewById(TagResources.IdResources.remoteSearchExpandedArea);

        expandedArea.setOnDeleteClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fireDeleteClick();
            }
        });

        expandedArea.setOnRemoteContactClickedListener(
                new RemoteSearchExpandedArea.ContactClickListener() {
            @Override
            public void onRemoteContactClicked(Contact c) {
                // A null contact comes from the single-result notification in
                // RemoteSearchExpandedArea.update, so selection is skipped but the details click
                // still fires.
                if (c != null) {

                    if (expandedArea.getData() == null) {
                        throw new IllegalStateException("RemoteSearchData was not set when " +
                                "a result was clicked");
                    }

                    expandedArea.getData().selectContact(c);
                }
                fireDetailsViewClick();
            }
        });

        // Clears focus on rows moved to the scrap heap so that a recycled view does not bring
        // stale focus into its new position.
        expandedArea.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view.hasFocus()) {
                    view.clearFocus();
                }
            }
        });
    }

    public void setData(RemoteSearchData data) {
        expandedArea.setData(data);
    }

    public void setReadOnly(boolean readOnly) {
        expandedArea.setReadOnly(readOnly);
    }
}
