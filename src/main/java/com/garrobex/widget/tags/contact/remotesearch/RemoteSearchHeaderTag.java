/*
 * Header row of the remote search list, whose background switches to the error color when the
 * search found no match. setIsSearchError stores the flag and re-applies the custom colors so that
 * the getBackgroundColor override is read again; otherwise the inherited background is kept.
 */
package com.garrobex.widget.tags.contact.remotesearch;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.widget.tags.ListItemView;
import com.garrobex.widget.tags.TagResources;

public class RemoteSearchHeaderTag extends ListItemView {

    boolean searchError = false;

    public RemoteSearchHeaderTag(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteSearchHeaderTag(Context context) {
        this(context, null);
    }

    /* package */ void setIsSearchError (boolean isSearchError) {
        searchError = isSearchError;
        applyCustomColors();
    }

    @Override
    protected int getBackgroundColor() {
        if (searchError) {
            return getResources().getColor(TagResources.ColorResources.tags_basetag_error_color);
        }

        return super.getBackgroundColor();
    }
}
