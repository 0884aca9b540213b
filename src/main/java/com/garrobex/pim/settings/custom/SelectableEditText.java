/*
 * An EditText that passes every selection change to its SelectionListeners, in list order, before
 * the superclass handles it.
 */
package com.garrobex.pim.settings.custom;

import android.content.Context;
import android.util.AttributeSet;

import android.support.v7.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

public class SelectableEditText extends AppCompatEditText {

    private List<SelectionListener>selectionListeners = new ArrayList<>();

    public interface SelectionListener {
        public void onSelectionChanged(int selStart,int selEnd);
    }

    public SelectableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Field initializers run only after the superclass constructor returns, so a selection
        // callback made during that constructor would find the list still null.
        if (selectionListeners != null)
            for (SelectionListener listener:selectionListeners)
                listener.onSelectionChanged(selStart,selEnd);
        super.onSelectionChanged(selStart, selEnd);
    }
}
