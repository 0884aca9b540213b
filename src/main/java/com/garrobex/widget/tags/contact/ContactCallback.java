package com.garrobex.widget.tags.contact;

/**
 * Callback for when the state of a contact has changed
 */
public interface ContactCallback {
	
	/**
	 * Called when the state of a contact has changed
	 * @param valid Whether the contact is valid or not
	 */
	void onStateChanged(final boolean valid);
}
