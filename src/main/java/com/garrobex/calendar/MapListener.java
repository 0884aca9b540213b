/*
 * Callback that receives a finished map from string keys to integer values.
 */
package com.garrobex.calendar;

import java.util.HashMap;

public interface MapListener {
	public void onMapReady(HashMap<String, Integer> dayMap);
}
