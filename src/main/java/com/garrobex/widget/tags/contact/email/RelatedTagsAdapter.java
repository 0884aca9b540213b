/*
 * List adapter that shows related contacts as grey tag images and lets a click put that contact
 * into the tag text view. startLoading cancels any earlier loader still held and starts a new
 * EmailContactsLoader with this adapter as its listener. Results arrive in onContactsLoaded, which
 * replaces the list and notifies every registered observer. clear empties the list the same way.
 */
package com.garrobex.widget.tags.contact.email;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;

import com.garrobex.widget.tags.BaseTag;
import com.garrobex.widget.tags.TagTextView;
import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.internal.contacts.ContactsHelper;
import com.garrobex.widget.tags.internal.contacts.EmailContactsLoader;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelatedTagsAdapter implements View.OnClickListener, Adapter, EmailContactsLoader.EmailContactsListener {

	private TagTextView tagTextView;
	/**
	 * A set, so an observer registered twice is stored and notified once.
	 */
	private Set<DataSetObserver> observers = new HashSet<DataSetObserver>();
	/**
	 * Null until results arrive and after clear; the count and item methods treat null as empty.
	 */
	private List<Contact> contacts;
	/**
	 * Held weakly, so get() can return null once the loader is collected, and then nothing is
	 * cancelled.
	 */
	private WeakReference<EmailContactsLoader> loadTask = new WeakReference<EmailContactsLoader>(null);


	public RelatedTagsAdapter(TagTextView tagTextView) {
		this.tagTextView = tagTextView;
	}

	public void startLoading(Context context, ContactsHelper helper, long account, List<EmailContact> related) {
		EmailContactsLoader current = loadTask.get();
		if (current != null) {
			// The older request is cancelled before the newer one starts.
			current.cancel(false);
		}
		EmailContactsLoader task = new EmailContactsLoader(context, helper, account, this, related);
		loadTask = new WeakReference<EmailContactsLoader>(task);
		task.execute();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	@Override
	public int getCount() {
		return (contacts != null) ? contacts.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (contacts != null) ? contacts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, which is why hasStableIds reports false.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		Context context = tagTextView.getContext();
		Contact contact = contacts.get(position);
		GrayscaleTagView tag = new GrayscaleTagView();
		BaseTag.TagLayout tagDimensions = tagTextView.getBaseTagDimensions();
		tagDimensions.darkBackground = tagTextView.getDarkTheme();
		tag.initialize(context, contact, null, Integer.MAX_VALUE, tagDimensions);
		ImageView view = new ImageView(context);
		view.setImageDrawable(tag.getDrawable());
		// The contact is stored on the view so onClick can recover it.
		view.setTag(contact);
		view.setOnClickListener(this);
		return view;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 0;
	}

	@Override
	public boolean isEmpty() {
		return (contacts == null || contacts.isEmpty());
	}

	@Override
	public void onContactsLoaded(List<Contact> result) {
		// Replaces the whole list; observers then re-query count and views.
		contacts = result;
		for (DataSetObserver o: observers) {
			o.onChanged();
		}
	}

	@Override
	public void onClick(View v) {
		final Object tag = v.getTag();
		if (tag instanceof Contact) {
			// Clicking a related contact replaces the text being composed with that contact.
			tagTextView.replaceComposingWithItem(tag);
		}
	}

	public void clear() {
		// Setting the list to null makes getCount return 0 and isEmpty return true for the
		// notified observers.
		contacts = null;
		for (DataSetObserver o: observers) {
			o.onChanged();
		}
	}
}
