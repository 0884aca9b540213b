/*
 * Wraps another adapter and, when enabled, sets soft focus on the row view at position 0 and
 * clears it on every other returned row view that implements SoftFocusable, so a recycled view
 * does not keep the highlight. It starts disabled, and getDefaultPosition reports that same
 * position 0.
 */
package com.garrobex.widget.tags;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.garrobex.widget.WrappedAdapter;

public class SoftFocusAdapter extends WrappedAdapter {

    private boolean softFocusEnabled = false;

    public SoftFocusAdapter() {
    }

    public SoftFocusAdapter(Adapter adapter) {
        super(adapter);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        if(softFocusEnabled && view instanceof SoftFocusable) {
            ((SoftFocusable)view).setSoftFocus(position == 0);
        }
        return view;
    }

    public int getDefaultPosition() {
        return 0;
    }
    public boolean getEnabled() {
        return softFocusEnabled;
    }

    public void setEnabled(boolean enabled) {
        softFocusEnabled = enabled;
    }

}
