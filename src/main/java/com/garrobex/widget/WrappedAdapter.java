package com.garrobex.widget;

import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * This is a simple adapter that can wrap another adapter. The new class can be
 * extended upon so that modifications can be made on top of an existing
 * Adapter. This base class does not modify the wrapped Adapter's data.
 */
public class WrappedAdapter extends BaseAdapter implements Filterable {
	/**
	 * May be null. Every method then returns an empty result or BaseAdapter's default.
	 */
	private Adapter wrappedAdapter = null;

	/**
	 * @param wrappedAdapter
	 *            the wrappedAdapter to set
	 */
	public void setAdapter(Adapter wrappedAdapter) {
		this.wrappedAdapter = wrappedAdapter;

		if (this.wrappedAdapter != null) {
			// Forwards the wrapped adapter's events, so views observing this adapter refresh when
			// the wrapped data changes.
			this.wrappedAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		// This is called even when the adapter is set to null, so attached views drop the old
		// rows.
		notifyDataSetChanged();
	}

	/**
	 * Default constructor that creates it without a wrapped adapter.
	 */
	public WrappedAdapter() {
	}

	/**
	 * Constructor that wraps an Adapter
	 * 
	 * @param adapter
	 *            The adapter to wrap
	 */
	public WrappedAdapter(Adapter adapter) {
		setAdapter(adapter);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// With no wrapped adapter the count is 0, so views do not ask for items or views.
		return (wrappedAdapter != null) ? wrappedAdapter.getCount() : 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int arg0) {
		return (wrappedAdapter != null) ? wrappedAdapter.getItem(arg0) : null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int arg0) {
		return (wrappedAdapter != null) ? wrappedAdapter.getItemId(arg0) : 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		// Views rely on this to match rows across changes, so it must mirror the wrapped adapter.
		return (wrappedAdapter != null) ? wrappedAdapter.hasStableIds() : super.hasStableIds();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		return (wrappedAdapter != null) ? wrappedAdapter.getView(arg0, arg1, arg2) : null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		return (wrappedAdapter != null) ? wrappedAdapter.getViewTypeCount() : super
				.getViewTypeCount();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return (wrappedAdapter != null) ? wrappedAdapter.isEmpty() : super.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
		return (wrappedAdapter != null) ? wrappedAdapter.getItemViewType(position) : super
				.getItemViewType(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#areAllItemsEnabled()
	 */
	@Override
	public boolean areAllItemsEnabled() {
		// Without a ListAdapter, all items count as disabled, unlike BaseAdapter's default.
		if (wrappedAdapter != null && wrappedAdapter instanceof ListAdapter) {
			return ((ListAdapter) wrappedAdapter).areAllItemsEnabled();
		}

		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position) {
		// Same rule as areAllItemsEnabled: without a ListAdapter, no position is enabled.
		if (wrappedAdapter != null && wrappedAdapter instanceof ListAdapter) {
			return ((ListAdapter) wrappedAdapter).isEnabled(position);
		}

		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.BaseAdapter#getDropDownView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Only a SpinnerAdapter supplies drop-down views. Otherwise null is returned.
		if (wrappedAdapter != null && wrappedAdapter instanceof SpinnerAdapter) {
			return ((SpinnerAdapter) wrappedAdapter).getDropDownView(position, convertView, parent);
		}

		return null;
	}

	@Override
	public Filter getFilter() {
		// instanceof is false for null, so no wrapped adapter also gives a null filter.
		if (wrappedAdapter instanceof Filterable) {
			return ((Filterable) wrappedAdapter).getFilter();
		} else {
			return null;
		}
	}

	/**
	 * Adds no fields, so the parcel carries only the superclass state.
	 */
	protected static class BaseSavedState extends AbsSavedState {
		/**
		 * Constructor that reads from a parcel. Reads the state of the
		 * superclass.
		 * 
		 * @param source
		 *            Parcel to read from
		 */
		public BaseSavedState(Parcel source) {
			super(source);
		}

		/** The creator. */
		public static final Parcelable.Creator<BaseSavedState> CREATOR = new Parcelable.Creator<BaseSavedState>() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
			 */
			@Override
			public BaseSavedState createFromParcel(Parcel source) {
				return new BaseSavedState(source);
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.os.Parcelable.Creator#newArray(int)
			 */
			@Override
			public BaseSavedState[] newArray(int size) {
				return new BaseSavedState[size];
			}
		};
	}
}
