/*
 * Shows a title made from the lookup format string filled with the query of the assigned data;
 * setData refreshes at once, and update reads the query, so the data passed in must not be null.
 */
package com.garrobex.widget.tags.contact.remotesearch;

import android.content.Context;

import com.garrobex.widget.tags.ListItemView;
import com.garrobex.widget.tags.TagResources;

/**
 * Displays the lookup title for the query of a remote search.
 */
public class RemoteSearchLookupTag extends ListItemView {

    private RemoteSearchData data;

    public RemoteSearchLookupTag(Context context) {
        super(context);
    }

    public RemoteSearchData getData() {
        return data;
    }

    public void setData(RemoteSearchData data) {
        this.data = data;
        update();
    }

    private void update() {
        String label =
            String.format(getResources().getString(TagResources.StringResources.tags_lookup)
            , data.getQuery());
        setTitle(label);
    }
}
