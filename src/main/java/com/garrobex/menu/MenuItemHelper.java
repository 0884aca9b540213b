/*
 * Comparison helpers that MenuItemDetails uses when choosing a merged item's label, plus a copier
 * that attaches a dispatcher to each item in a list. The MenuItemDetails getters they call may
 * first resolve a blank item from the infrastructure.
 */
package com.garrobex.menu;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

public final class MenuItemHelper {

	static boolean hasSameSourceAndType(Context context, MenuItemDetails server1, MenuItemDetails details) {
		// A null MIME type or a null source package on either side makes the items count as
		// different, even when both values are null.
		return server1.getIntent().getType() != null && details.getIntent().getType() != null && server1.getSourcePackage(context) != null && details.getSourcePackage(context) != null && TextUtils.equals(server1.getSourcePackage(context), details.getSourcePackage(context)) && TextUtils.equals(server1.getIntent().getType(), details.getIntent().getType());
	}
	
	static boolean hasSameNonLocalizedLabel(MenuItemDetails server1, MenuItemDetails details) {
		return server1.getNonLocalizedLabel() != null && details != null && TextUtils.equals(server1.getNonLocalizedLabel(), details.getNonLocalizedLabel());
	}
	
	static boolean hasSameLabelResource(Context context, MenuItemDetails server1, MenuItemDetails details) {
		return server1 != null && details != null && server1.getLabelResource(context) == details.getLabelResource(context);
	}
	
	public static ArrayList<MenuItemDetails> copyWithObserver(ArrayList<MenuItemDetails> input, MenuItemClickDispatcher dispatcher) {
		ArrayList<MenuItemDetails> copy = new ArrayList<MenuItemDetails>(input.size());
		for (MenuItemDetails details : input) {
			if (details != null) {
				// addListener runs on the original, and the copy shares its dispatcher, so both
				// end up with this observer. Null entries are skipped, so the copy can be shorter
				// than the input.
				details.addListener(dispatcher);
				copy.add(new MenuItemDetails(details));
			}
		}
		
		return copy;
	}

}
