/*
 * Passes a single menu-item click or view click on to every listener in its lists. It also keeps a
 * separate list of MenuItemObserver objects that MenuItemDetails attaches and merges. One
 * dispatcher can be shared by several MenuItemDetails copies, so all of them see changes to its
 * observer list.
 */
package com.garrobex.menu;

import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;

import java.util.ArrayList;
import java.util.List;

public class MenuItemClickDispatcher implements OnMenuItemClickListener, OnClickListener, MenuItemDetails.MenuItemObserver {

	private ArrayList<OnMenuItemClickListener> menuItemClickListeners = null;
	private ArrayList<OnClickListener> clickListeners = null;
	private ArrayList<MenuItemDetails.MenuItemObserver> detailsObservers = null;
	
	public MenuItemClickDispatcher() {
		menuItemClickListeners = new ArrayList<OnMenuItemClickListener>();
		clickListeners = new ArrayList<OnClickListener>();
		detailsObservers = new ArrayList<MenuItemDetails.MenuItemObserver>();
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		for (OnMenuItemClickListener listener : menuItemClickListeners) {
			listener.onMenuItemClick(item);
		}

		// Returning false reports the click as not consumed, whatever the listeners returned.
		return false;
	}

	@Override
	public void onClick(View v) {
		for (OnClickListener listener : clickListeners) {
			listener.onClick(v);
		}
	}
	
	public void addObserver(MenuItemDetails.MenuItemObserver observer) {
		detailsObservers.add(observer);
	}
	
	public List<MenuItemDetails.MenuItemObserver> getObservers() {
		// Returns the field itself rather than a copy, so callers that add to or clear the result
		// change this dispatcher.
		return detailsObservers;
	}
	
	public void clearObservers() {
		detailsObservers.clear();
	}
	

}
