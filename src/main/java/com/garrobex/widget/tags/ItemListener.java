/*
 * Callbacks for items of type T being added, removed or updated.
 */
package com.garrobex.widget.tags;

public interface ItemListener<T> {
    public void onItemAdded(T item);
    public void onItemRemoved(T item);
    public void onItemUpdated(T item);
}
